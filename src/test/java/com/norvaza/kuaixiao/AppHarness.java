package com.norvaza.kuaixiao;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.framework.ui.util.LtSDKCordovaPlugin;
import com.zalderia.blueprint.net.message.core.channelv2.buz.GDChannelMaintainer;
import com.zalderia.blueprint.db.ConfigDBOpenHelper;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.remoteresource.download.FileDownUploader;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.norvaza.kuaixiao.wxapi.AbsWXEntryActivity;
import com.nextbetter.android.umengpush.UPushInstance;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import blueprint.capturewx.WXSender;
import standin.server.GdpStandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests and in the start (AppStart): the stand-in backend on the manifest's
 * server_host/server_port, MainActivity launched as the launcher would, and page calls handed to the
 * `ltsdk` plugin exactly as the page's cordova.exec("ltsdk", action, [arg]) does.
 */
public class AppHarness {

    private static GdpStandInServer server;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** An answer to the page: Cordova's status ("success" for OK, "fail" otherwise) and value. */
    public static class Answer {
        public final String status;
        public final Object value;

        Answer(PluginResult result) {
            this.status = result.getStatus() == PluginResult.Status.OK.ordinal() ? "success" : "fail";
            Object v = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
            this.value = v;
        }

        public boolean ok() {
            return "success".equals(status);
        }

        public JSONObject json() {
            try {
                return new JSONObject(String.valueOf(value));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return status + " " + value;
        }
    }

    /** The stand-in backend, one per JVM, on the address the app reads from its manifest. */
    public static synchronized GdpStandInServer server() {
        if (server == null) {
            server = GdpStandInServer.start(KXConstant.serverPort);
        }
        return server;
    }

    /** Starts the app's launcher activity with the permissions a user grants, and waits for the page. */
    public MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        return activity;
    }

    public CordovaWebView webView() {
        return ReflectionHelpers.getField(activity, "appView");
    }

    public LtSDKCordovaPlugin plugin() {
        return (LtSDKCordovaPlugin) webView().getPluginManager().getPlugin(LtSDKCordovaPlugin.PLUGIN_NAME);
    }

    /** A page call: cordova.exec("ltsdk", "nativeCall", [{sign, args, host}]). */
    public Answer call(String sign, JSONObject args) throws Exception {
        final Answer[] answer = start(sign, args);
        waitFor(() -> answer[0] != null, 20000);
        return answer[0];
    }

    public Answer call(String sign, String argsJson) throws Exception {
        return call(sign, argsJson == null ? null : new JSONObject(argsJson));
    }

    /** Any ltsdk action with its one argument; waits up to timeoutMs for the answer (null if none). */
    public Answer action(String action, Object arg, long timeoutMs) throws Exception {
        final Answer[] answer = send(action, arg);
        waitFor(() -> answer[0] != null, timeoutMs);
        return answer[0];
    }

    /** A page call that is not waited for: its answer lands in the returned holder when it comes. */
    public Answer[] start(String sign, JSONObject args) throws Exception {
        JSONObject data = new JSONObject();
        data.put("sign", sign);
        data.put("args", args == null ? new JSONObject() : args);
        data.put("host", "");
        return send("nativeCall", data);
    }

    private Answer[] send(String action, Object arg) throws Exception {
        final Answer[] answer = new Answer[1];
        CallbackContext context = new CallbackContext("test" + System.nanoTime(), webView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                answer[0] = new Answer(pluginResult);
            }
        };
        JSONArray args = new JSONArray();
        if (arg != null) {
            args.put(arg);
        }
        plugin().execute(action, new CordovaArgs(args), context);
        return answer;
    }

    /** Whether the web view was told to load a URL holding all the texts, at any time: later loads don't hide it. */
    public static boolean pageGot(android.webkit.WebView view, String... texts) {
        for (String url : ((RecordingWebView) Shadow.extract(view)).loadedUrls) {
            boolean all = true;
            for (String text : texts) {
                all &= url.contains(text);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Lets the main looper run for ms of its clock while background threads run in real time. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits (driving the main looper) until the condition holds or timeoutMs passes. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            idle(20);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    /**
     * Robolectric makes a new Application for each test but keeps static state: drop the SDK's
     * one-time set-up so that the next test's Application starts it again, as a fresh process does.
     */
    public static void reset() {
        // Robolectric's web view never finishes loading a page, so each page's Cordova load timer
        // would show its "Application Error" alert 20 s on, in whatever test runs then: the timers
        // stop here, as they do when a page finishes loading.
        for (Stage stage : Stage.values()) {
            for (Activity page : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (page instanceof CordovaActivity) {
                    CordovaWebView appView = ReflectionHelpers.getField(page, "appView");
                    if (appView != null) {
                        appView.stopLoading();
                    }
                }
            }
        }
        KXServerNetMaintainer maintainer = KXServerNetMaintainer.instance;
        if (maintainer != null) {
            maintainer.close();
        }
        KXServerNetMaintainer.instance = null;
        if (BpSDKInstance.getInstance() != null) {
            AccountManager.getInstance().removeAllAccount();
        }
        GDChannelMaintainer.shared().stopHeartbeat();
        BpSDKInstance.INSTANCE = null;
        BpInstance.lantuInstance = null;
        DBController.instance = null;
        ConfigDBOpenHelper.instance = null;
        ReflectionHelpers.setStaticField(LantuFileLocationConfig.class, "instance", null);
        com.zalderia.blueprint.capture.util.VoicePlayer.instance = null;
        com.zalderia.blueprint.capture.util.VoiceSensorUtil.audioManager = null;    // and its headset state
        com.zalderia.blueprint.capture.util.VoiceSensorUtil.bluetoothAdapter = null;
        // FileProvider keeps each authority's roots, and every test has its own data dir
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // the app packages' resources, cached with the folder of the test that first read them
        ApplicationResManager.clearInstances();
        // push, WeChat: registered with (or waiting for) the previous test's Application
        UPushInstance.getInstance().clickReceiver = null;
        UPushInstance.getInstance().deviceToken = null;
        WXSender.wxApi = null;
        AbsWXEntryActivity.callback = null;
        FileDownUploader.getInstance().statuses.clear();
    }
}
