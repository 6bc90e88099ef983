/*
 * Runs the app's own jobs from their entry points: app start, the crash handler, a recreated
 * activity, WeChat login and share, QR scanning, push notifications and the app update. Each test
 * sets up what the outside party does (WeChat's reply, the scanner's result, a push message, a
 * newer package on the server) and then asserts how the app responds. Replies that arrive while a
 * blocking h.call waits are scheduled beforehand with then(). AppHarness.reset runs after each
 * test, and tests that change server records or Build fields put them back in finally blocks.
 */
package com.norvaza.kuaixiao.session;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.nextbetter.android.umengpush.UPushInstance;
import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.KXApplication;
import com.norvaza.kuaixiao.KXConstant;
import com.norvaza.kuaixiao.MainActivity;
import com.norvaza.kuaixiao.driver.QRCodeScanActivity;
import com.norvaza.kuaixiao.net.KXServerNetMaintainer;
import com.norvaza.kuaixiao.updateapk.UpdateAppUtil;
import com.norvaza.kuaixiao.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.umeng.message.entity.UMessage;
import com.zalderia.blueprint.appmanager.AppDownloadAction;
import com.zalderia.blueprint.capture.driver.base.DriverHolder;
import com.zalderia.blueprint.net.message.core.channelv2.IChannel;
import com.zalderia.blueprint.net.message.core.channelv2.IProtocolListener;
import com.zalderia.blueprint.net.message.core.channelv2.ISendTask;
import com.zalderia.blueprint.net.message.core.protocol.GdpPackage;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.MD5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.server.DataOperations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the app's own jobs, from its entry points (page calls, push service, WeChat, the scanner). */
@RunWith(RobolectricTestRunner.class)
public class KXAppJobsTest {

    /**
     * WeChat's package name. It is used to make WeChat resolvable and to check where the share
     * intent is sent.
     */
    static final String WECHAT = "com.tencent.mm";

    /**
     * The harness is created but not launched. Tests that need the running app call h.launch()
     * first.
     */
    final AppHarness h = new AppHarness();
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** What the device or another app does once the page call has started it. */
    static void then(Runnable action) {
        // The action is posted to the main looper 50 ms ahead, so it runs after h.call has sent
        // the page call and while that call waits.
        new Handler(Looper.getMainLooper()).postDelayed(action, 50);
    }

    /** A device where starting an activity nobody handles fails; with WeChat installed or not. */
    void weChatInstalled(boolean installed) {
        // checkActivities(true) makes startActivity throw when no activity matches, so WeChat
        // counts as absent unless its component is added. Clearing earlier intents keeps
        // nextStarted from returning a stale one.
        shadowOf(app).checkActivities(true);
        shadowOf(app).clearNextStartedActivities();
        if (installed) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                    new ComponentName(WECHAT, WECHAT + ".plugin.base.stub.WXEntryActivity"));
        }
    }

    /** WeChat answering the app: it starts {package}.wxapi.WXEntryActivity through the SDK's channel. */
    WXEntryActivity weChatAnswers(BaseResp resp) {
        // The response is packed into a bundle and sent with MMessageActV2 addressed to this app.
        // The send starts an activity, and that intent is built into a WXEntryActivity so the
        // app's entry activity handles the response.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // setup() runs the activity through create, start and resume, so it has handled the
        // response before the tests check that it is finishing.
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails the test when nothing was started instead of returning null.
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void appInitRegistersEverythingAndReachesServer() throws Exception {
        h.launch();
        assertTrue(app instanceof KXApplication);
        // The app is pointed at the local server that AppHarness runs, on that server's port.
        assertEquals("127.0.0.1", KXConstant.serverHost);
        assertEquals(AppHarness.server().getPort(), KXConstant.serverPort);
        // Each of these signs must have a driver in DriverHolder once the app has started.
        for (String sign : new String[]{"login", "logout", "sendMessage", "wxOauthCode", "scanQRCode", "sendWX", "getLocation"}) {
            assertNotNull(sign, DriverHolder.getInstance().getDriver(sign));
        }
        // The push service's device token is set during app start.
        assertNotNull(UPushInstance.getInstance().deviceToken);
        // Waits up to 10 s for the session channel that the update check opens.
        assertTrue("the update check reached the stand-in server",
                AppHarness.waitFor(() -> KXServerNetMaintainer.getInstance().isSessionChannelConnected(), 10000));
        AppHarness.idle(300);
        // The server's app version is not newer, so no update dialog appears.
        assertNull("the app is up to date: no update offer", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedToPreviousHandler() {
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Starting the app installs LogUncaughtException as the default handler. A recording
        // handler is set next, so the instance built below takes it as the handler before its own.
        assertTrue(appHandler instanceof KXApplication.LogUncaughtException);
        // the handler before the app's (on a device the one that ends the process) only records here
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
        try {
            Thread.UncaughtExceptionHandler handler = ReflectionHelpers.callConstructor(
                    KXApplication.LogUncaughtException.class, ClassParameter.from(KXApplication.class, app));
            RuntimeException crash = new IllegalStateException("crash");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handed);
            // Exactly one .log file is written to the dump directory for the crash.
            assertEquals(1, new File(LantuFileLocationConfig.newInstance().getDumpDir()).list((dir, name) -> name.endsWith(".log")).length);
        } finally {
            // The app's handler is restored, so later tests run with it.
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
    }

    @Test
    public void mainActivityRecreatedOnlyNewOneTakesLogin() throws Exception {
        h.launch();
        // The old activity and its user id are kept, to check after the login that they did not
        // change.
        MainActivity old = h.activity;
        String before = old.getUserUniId();
        // recreate() destroys the old activity and returns the new one, which the harness then
        // uses.
        h.activity = h.controller.recreate().get();
        assertTrue(h.call("login", "{\"token\":\"tk-u10001-0001\"}").ok());
        assertTrue(AppHarness.waitFor(() -> "zhangsan@0.blueprint".equals(h.activity.getUserUniId()), 10000));
        AppHarness.idle(200);
        // The old activity still holds its earlier user id, so only the new activity took the
        // login.
        assertEquals("the destroyed activity no longer takes login events", before, old.getUserUniId());
    }

    @Test
    public void wxOauthCodeAnswersPage() throws Exception {
        h.launch();
        // With no WeChat installed the call fails at once.
        weChatInstalled(false);
        assertEquals("fail", h.call("wxOauthCode", "{}").status);

        weChatInstalled(true);
        // Runs while the call waits: it checks the scope of the auth request sent to WeChat, then
        // answers with a code, and the entry activity finishes once it has passed the code on.
        then(() -> {
            assertEquals("snsapi_userinfo", nextStarted().getStringExtra("_wxapi_sendauth_req_scope"));
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "wx-code-1";
            resp.state = "wechat_sdk_demo_test";
            assertTrue(weChatAnswers(resp).isFinishing());
        });
        AppHarness.Answer answer = h.call("wxOauthCode", "{}");
        assertTrue(answer.ok());
        // The code from WeChat's reply is handed back to the page.
        assertEquals("wx-code-1", answer.json().getString("code"));
    }

    @Test
    public void sendWXHandsMessageToWeChat() throws Exception {
        h.launch();
        String share = "{\"target\":1,\"msgType\":1,\"title\":\"今日特价\",\"description\":\"全场八折\",\"content\":\"快来看看\"}";
        weChatInstalled(false);
        assertEquals("fail", h.call("sendWX", share).status);

        weChatInstalled(true);
        assertTrue(h.call("sendWX", share).ok());
        // The send intent goes to WeChat's package.
        Intent toWeChat = nextStarted();
        assertEquals(WECHAT, toWeChat.getComponent().getPackageName());
        // The request is rebuilt from the intent's extras to check what WeChat would receive: the
        // target given as 1 comes back as scene 1.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(1, req.scene);
        assertEquals("全场八折", req.message.description);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The reply carries the request's transaction, which ties it to this send.
        resp.transaction = req.transaction;
        assertTrue("the share result ends the send", weChatAnswers(resp).isFinishing());
    }

    @Test
    public void scanQRCodeAndMakeCode() throws Exception {
        h.launch();
        // Granting CAMERA makes the driver's permission checks pass, so it opens the scanner
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answers the scanner, once it has started, with a result string.
        then(() -> scanned(Activity.RESULT_OK, new Intent().putExtra("resultStr", "https://kx.example/o/1")));
        AppHarness.Answer answer = h.call("scanQRCode", "{}");
        assertTrue(answer.ok());
        assertEquals("https://kx.example/o/1", answer.json().getString("resultStr"));
        then(() -> scanned(Activity.RESULT_CANCELED, null));
        // A cancelled scan makes the call fail.
        assertFalse(h.call("scanQRCode", "{}").ok());

        answer = h.call("makeCode", "{\"codeValue\":\"https://kx.example/o/1\"}");
        assertTrue(answer.ok());
        // localId is a URI naming a file that is not empty.
        assertTrue(new File(Uri.parse(answer.json().getString("localId")).getPath()).length() > 0);
        // Without codeValue the call fails.
        assertFalse(h.call("makeCode", "{}").ok());
    }

    void scanned(int resultCode, Intent result) {
        // The scanner must be QRCodeScanActivity, and its result goes back to the page activity.
        ShadowActivity.IntentForResult scan = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(h.activity).receiveResult(scan.intent, resultCode, result);
    }

    /**
     * The builder id is written into msg_id, the text and builder_id. extra is raw JSON text
     * inserted as it is.
     */
    static UMessage push(int builderId, String extra) throws Exception {
        return new UMessage(new JSONObject("{\"msg_id\":\"m" + builderId + "\",\"display_type\":\"notification\","
                + "\"body\":{\"title\":\"新订单\",\"text\":\"订单 " + builderId + " 已付款\",\"builder_id\":" + builderId
                + ",\"after_open\":\"go_custom\",\"custom\":\"\"},\"extra\":" + extra + "}"));
    }

    @Test
    public void pushArrivalShowsNotificationWithSoundAndBadge() throws Exception {
        // MANUFACTURER is a static field shared by all tests, so its value is saved here and put
        // back in finally.
        String maker = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        try {
            h.launch();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // For each builder id 1 to 3: the expected notification channel id and the resource id
            // of that channel's sound.
            String[][] expected = {{"1001", "2131689473"}, {"1002", "2131689475"}, {"1003", "2131689474"}};
            for (int builderId = 1; builderId <= 3; builderId++) {
                Notification n = shadowOf(nm).getNotification(
                        UPushInstance.getInstance().receiveMessage(push(builderId, "{\"badge\":\"" + builderId + "\"}")));
                assertEquals(expected[builderId - 1][0], n.getChannelId());
                assertEquals("新订单", n.extras.getString(Notification.EXTRA_TITLE));
                assertEquals("订单 " + builderId + " 已付款", n.extras.getString(Notification.EXTRA_TEXT));
                Uri sound = nm.getNotificationChannel(n.getChannelId()).getSound();
                assertEquals("android.resource://com.norvaza.kuaixiao/" + expected[builderId - 1][1], sound.toString());
                // The sound URI's last path segment is a resource id. It must name a raw resource
                // that can be opened and read.
                int soundId = Integer.parseInt(sound.getLastPathSegment());
                assertEquals("raw", app.getResources().getResourceTypeName(soundId));
                try (InputStream in = app.getResources().openRawResource(soundId)) {
                    assertTrue(in.read() >= 0);
                }
                // The newest broadcast is the badge update, and its count equals the message's
                // badge extra.
                Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
                assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
                assertEquals(builderId, badge.getIntExtra("badge_count", -1));
            }
            int broadcasts = shadowOf(app).getBroadcastIntents().size();
            // A badge of "many" is not a number.
            UPushInstance.getInstance().receiveMessage(push(1, "{\"badge\":\"many\"}"));
            // The notification is still posted: three from the loop plus this one make four.
            assertEquals(4, shadowOf(nm).size());
            // No badge broadcast is added for it.
            assertEquals("a bad badge is left off", broadcasts, shadowOf(app).getBroadcastIntents().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void pushClickOpensMainActivityAndPageClickPush() throws Exception {
        h.launch();
        // The page-finished message is posted first, as it would be for a loaded page.
        h.webView().getPluginManager().postMessage("onPageFinished", "http://localhost/");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = UPushInstance.getInstance().receiveMessage(push(2, "{\"orderId\":\"o-17\"}"));
        // Clearing the queue means the intent checked below is the one started by the tap.
        shadowOf(app).clearNextStartedActivities();
        // Sending the content intent acts as a tap on the notification.
        shadowOf(nm).getNotification(id).contentIntent.send();
        AppHarness.idle(100);
        Intent open = nextStarted();
        assertEquals("com.norvaza.kuaixiao.MainActivity", open.getComponent().getClassName());
        // The message's extra reaches MainActivity as the appExtraData JSON string.
        assertEquals("{\"orderId\":\"o-17\"}", open.getStringExtra("appExtraData"));
        // The intent is delivered to the running activity as a new intent.
        h.controller.newIntent(open);
        WebView page = (WebView) h.webView().getView();
        // The page gets clickPush with the extra JSON passed as one string argument, so its quotes
        // are escaped.
        assertTrue(AppHarness.waitFor(() -> AppHarness.pageGot(page, "window.ltn.clickPush(\"{\\\"orderId\\\":\\\"o-17\\\"}\")"), 3000));
        // Umeng's default click action (go_app) opens the app
        UMessage goApp = new UMessage(new JSONObject(push(3, "{}").getRaw().toString().replace("go_custom", "go_app")));
        shadowOf(nm).getNotification(UPushInstance.getInstance().receiveMessage(goApp)).contentIntent.send();
        AppHarness.idle(100);
        assertEquals("com.norvaza.kuaixiao.MainActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void updateCheckWaitsPastProgressForTheAnswer() throws Exception {
        // The app's record on the server is raised to version 2 and set back to 0 in finally.
        JSONObject onServer = AppHarness.server().getState().findApp("YOUR_APP_ID");
        onServer.put("version", 2);
        // a transport that reports part of each answer as received before the whole answer comes
        KXServerNetMaintainer.instance = new KXServerNetMaintainer("kuaixiao", KXConstant.serverHost, KXConstant.serverPort) {
            @Override
            public ISendTask sendPackage(GdpPackage request, IProtocolListener listener, int[] timeout, IChannel.Type channelType) {
                listener.onProcess(request, 0.5);
                return super.sendPackage(request, listener, timeout, channelType);
            }
        };
        try {
            // toBlocking().value() waits for the query's single result. The progress report comes
            // first and must not end the wait.
            AppDownloadAction action = KXServerNetMaintainer.getInstance().queryAppDownloadAction().toBlocking().value();
            assertNotNull("the newer app is offered", action);
            assertEquals(2, action.getAppInfo().getVersion());
        } finally {
            onServer.put("version", 0);
        }
    }

    @Test
    public void newerAppOnServerIsOfferedDownloadedAndInstalled() throws Exception {
        // nanoTime makes the package bytes, and so their MD5, different on each run.
        byte[] apk = ("kuaixiao 2 " + System.nanoTime()).getBytes("UTF-8");
        DataOperations.of(AppHarness.server()).putResource("kx-apk-2", "kuaixiao-2.apk", UpdateAppUtil.APK_MIME_TYPE, apk);
        JSONObject onServer = AppHarness.server().getState().findApp("YOUR_APP_ID");
        // The record names the new resource and carries the MD5 of exactly these bytes.
        onServer.put("version", 2).put("packageResourceId", "kx-apk-2").put("packageSign", MD5Util.bytesMd5(apk));
        try {
            h.launch();
            // The update offer comes as an alert dialog once the check has answered.
            assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            // Yes before anyone has logged in: the package comes once a user logs in
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHarness.idle(200);
            // After Yes, no progress dialog appears while no one is logged in.
            assertFalse("no spinner waits for a session", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(h.call("login", "{\"token\":\"tk-u10001-0001\"}").ok());

            // After login the app asks for the right to install packages, as an activity started
            // for a result.
            assertTrue(AppHarness.waitFor(() -> shadowOf(h.activity).peekNextStartedActivityForResult() != null, 10000));
            ShadowActivity.IntentForResult ask = shadowOf(h.activity).getNextStartedActivityForResult();
            assertEquals(UpdateAppUtil.REQUEST_INSTALL_PERMISSION, ask.requestCode);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
            // Installs are allowed before the result arrives, and the result is delivered as
            // cancelled. The install intent still follows, so the permission state and not the
            // result code decides.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(h.activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
            Intent install = shadowOf(h.activity).getNextStartedActivity();
            assertEquals(UpdateAppUtil.APK_MIME_TYPE, install.getType());
            assertEquals("com.norvaza.kuaixiao.fileprovider", install.getData().getAuthority());
            // The package is stored under the resource id with a name built from its version.
            File downloaded = LantuFileLocationConfig.newInstance().getFile("kx-apk-2", "update-2.apk");
            assertTrue(install.getData().getPath().endsWith(downloaded.getName()));
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        } finally {
            // Puts the server record back, so other tests see no newer package.
            onServer.put("version", 0).remove("packageResourceId");
        }
    }
}
