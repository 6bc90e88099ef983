package com.norvaza.kuaixiao;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's web view that keeps every URL it is told to load (robolectric.properties puts it
 * in every test): the last loaded URL alone loses a page call that a later javascript: URL follows.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> loadedUrls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loadedUrls.add(url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}
