package com.zalderia.blueprint.framework.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ionicframework.cordova.webview.IonicWebViewEngine;

import java.io.IOException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewClient;

/**
 * The IonicWebView engine (config.xml's "webview"), whose page requests the plugins may remap
 * first (CordovaPlugin.remapUri), as Cordova's own engine lets them: the ltsdk plugin sends a
 * page's jlantu-*.js with window.host appended, and cordova.js and the plugins' scripts from
 * assets/www. Requests no plugin remaps go to the IonicWebView local server as before.
 */
public class BpWebViewEngine extends IonicWebViewEngine {

    public BpWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
                     final CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        // The IonicWebView client keeps the page callbacks; this one asks the plugins first.
        final WebViewClient server = webView.getWebViewClient();
        webView.setWebViewClient(new SystemWebViewClient(this) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri remapped = resourceApi.remapUri(request.getUrl());
                if (remapped.equals(request.getUrl())) {
                    return server.shouldInterceptRequest(view, request);
                }
                try {
                    CordovaResourceApi.OpenForReadResult result = resourceApi.openForRead(remapped, true);
                    return new WebResourceResponse(result.mimeType, "UTF-8", result.inputStream);
                } catch (IOException e) {
                    // Results in a 404.
                    return new WebResourceResponse("text/plain", "UTF-8", null);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                server.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                server.onPageFinished(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                server.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }
}
