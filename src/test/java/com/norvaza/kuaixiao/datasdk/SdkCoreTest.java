/*
 * Drives the SDK singleton through its public calls the way a host app would. Each test first
 * launches the app through AppHarness, and most then log in and add the host account USER through
 * hostWithAccount. Sync work the SDK asks for shows up as started BluePrintService intents, which
 * runStartedServices drains and runs by hand. Tests therefore clear the started-services queue
 * before the calls whose services they count. Results that arrive later are polled with
 * AppHarness.waitFor, and pages are checked through their WebView or through the TextView texts
 * gathered from an activity's view tree.
 */
package com.norvaza.kuaixiao.datasdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.FlavorAppConfig;
import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.IPageContext;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.capture.capture.ITransferMessage;
import com.zalderia.blueprint.capture.driver.base.AbsDriver;
import com.zalderia.blueprint.capture.driver.base.DriverCallback;
import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.framework.debug.DebugActivity;
import com.zalderia.blueprint.framework.debug.DebugAuthActivity;
import com.zalderia.blueprint.framework.ui.activity.AppSettingActivity;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.host.model.BpAccount;
import com.zalderia.blueprint.host.model.NotifyAppAction;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.ui.service.BluePrintService;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.RxBus;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: the SDK's public calls as a host app makes them (BpSDKInstance), with the app started
 * and logged in to the stand-in backend; the host's own account is USER.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    /**
     * The part after @ is the domain that getAppList and isAppAvailable fall back to when an app
     * id carries none: a bare "visit" resolves in 0.blueprint, while a bare "notice" (an app in
     * 1.partner) does not.
     */
    static final String USER = "wangwu@0.blueprint";
    /**
     * Full id of the visit app in USER's domain, as getAllAppList lists it and as openAppPage2
     * passes it in the appIdWithDomainServer extra.
     */
    static final String VISIT = "visit@0.blueprint";

    /**
     * JUnit makes a new test instance for every test method, so h and sdk never carry state from
     * one test into the next.
     */
    final AppHarness h = new AppHarness();
    BpSDKInstance sdk;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the next test's harness starts from the
        // reset state.
        AppHarness.reset();
    }

    /**
     * The app started (which inits the SDK) and logged in; the host, which keeps app-list sync on
     * (the KX app turns it off), adds its account USER.
     */
    private BpSDKInstance hostWithAccount() throws Exception {
        // The launch inside loggedIn initialises the SDK, so getInstance is only read after it;
        // initAndAccounts asserts it is non-null after a launch.
        ServerDataJobsTest.loggedIn(h);
        // Set before any syncAppList call; with the launched app's own setting,
        // theAppsOwnUserHasItsAppAndNoServerAppList shows a sync leaves only the app's own entry.
        BpInstance.getInstance().syncAppList = true;
        sdk = BpSDKInstance.getInstance();
        assertTrue(sdk.addAccount(BpAccount.newInstanceFromUserId(USER)));
        // Drops the services that login and addAccount started, so a later runStartedServices
        // counts only what the test's own calls request, e.g. exactly 1 after one syncAppList.
        shadowApp().clearStartedServices();
        return sdk;
    }

    private static ShadowApplication shadowApp() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** Runs the sync services the SDK asked for, as the system would; returns how many. */
    private static int runStartedServices() {
        int count = 0;
        // Pops intents until the queue is empty, then stops. Each one must target BluePrintService
        // and is run on a fresh service instance, with startId 1, 2, … in the order the intents
        // were taken.
        for (Intent in; (in = shadowApp().getNextStartedService()) != null; count++) {
            assertEquals(BluePrintService.class.getName(), in.getComponent().getClassName());
            Robolectric.buildService(BluePrintService.class, in).create().startCommand(0, count + 1);
        }
        return count;
    }

    private static List<String> ids(List<BpApp> apps) {
        List<String> ids = new ArrayList<>();
        for (BpApp app : apps) {
            ids.add(app.getAppId());
        }
        // Sorted so that assertions compare against a fixed list whatever order the SDK returns
        // apps in.
        Collections.sort(ids);
        return ids;
    }

    /** The host opens the visit app; the page runs until its package is installed. */
    private CordovaAppActivity openVisit() throws Exception {
        // The bare appId "visit" is completed with the user's domain to VISIT. The parameters
        // object becomes the appExtraData extra, with a source of type 0 added next to "from".
        sdk.openAppPage2(h.activity, USER, "{\"appId\":\"visit\",\"parameters\":{\"from\":\"host\"}}");
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(CordovaAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(USER, started.getStringExtra("userId"));
        assertEquals(VISIT, started.getStringExtra("appIdWithDomainServer"));
        assertEquals("{\"from\":\"host\",\"source\":{\"type\":0}}", started.getStringExtra("appExtraData"));
        // setup() takes the page through create, start and resume; the package install is not
        // finished when it returns, hence the wait below.
        CordovaAppActivity page = Robolectric.buildActivity(CordovaAppActivity.class, started).setup().get();
        // Directory of version 2 of the visit package for this user; index.html appearing there
        // counts as the install being done, polled for up to 10 s.
        File version = LantuFileLocationConfig.newInstance().getApplicationDirFile(USER, VISIT, 2);
        assertTrue(AppHarness.waitFor(() -> new File(version, "index.html").isFile(), 10000));
        return page;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starting at the decor view gathers every TextView in the window, depth first.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Subclasses such as Button and CheckBox pass this test as well, so their labels are
        // collected too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check in the loop condition ends the recursion at leaf views, where the
        // loop body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void initAndAccounts() throws Exception {
        // Launch only, no login: the SDK already exists, and accounts can be added without a
        // logged-in user.
        h.launch();
        sdk = BpSDKInstance.getInstance();
        assertNotNull("the app's start inits the SDK", sdk);
        assertTrue(sdk.addAccount(BpAccount.newInstanceFromUserId(USER)));
        assertTrue(sdk.addAccount(BpAccount.newInstanceFromUserId("lisi@0.blueprint")));
        assertTrue(sdk.hasAccount(USER));
        sdk.removeAccount(USER);
        assertFalse(sdk.hasAccount(USER));
        assertTrue(sdk.hasAccount("lisi@0.blueprint"));
        sdk.removeAllAccount();
        assertFalse(sdk.hasAccount("lisi@0.blueprint"));
        // An account built with no user id is refused.
        assertFalse(sdk.addAccount(new BpAccount()));
    }

    @Test
    public void appListsComeFromTheServerAndFollowTheUsersDomain() throws Exception {
        withServerApps();
        assertEquals(Arrays.asList("notice@1.partner", "report@0.blueprint", VISIT), ids(sdk.getAllAppList(USER)));
        assertEquals(Arrays.asList("report@0.blueprint", VISIT), ids(sdk.getAppList(USER)));
        // An account that was never added gets an empty list, not null or an exception.
        assertTrue(sdk.getAllAppList("nobody@0.blueprint").isEmpty());
    }

    /** The host's account has the server's apps (synced as syncAppList asks). */
    private void withServerApps() throws Exception {
        // syncAppList only asks for a service; the list fills once runStartedServices has run it
        // and its work ends, hence the wait for three apps.
        hostWithAccount().syncAppList(USER);
        assertEquals(1, runStartedServices());
        assertTrue(AppHarness.waitFor(() -> sdk.getAllAppList(USER).size() == 3, 10000));
    }

    @Test
    public void theAppsOwnUserHasItsAppAndNoServerAppList() throws Exception {
        // The login's own user, not USER: at login the launched app registers its own app for that
        // user.
        String user = ServerDataJobsTest.loggedIn(h);
        sdk = BpSDKInstance.getInstance();
        String app = FlavorAppConfig.appIdWithDomain;
        assertEquals(Collections.singletonList(app), ids(sdk.getAppList(user)));
        assertTrue(sdk.isAppAvailable(user, app));
        // The message goes to the launched app's page, which receives it as a call to
        // window.ltn.onPing with the data passed as one JSON string argument.
        assertTrue(sdk.notifyApp(app, "{\"x\":1}", "onPing", user));
        WebView webView = (WebView) h.webView().getView();
        // The expected script holds the payload {"x":1} quoted and escaped as a JavaScript string
        // literal.
        assertTrue(AppHarness.waitFor(() -> AppHarness.pageGot(webView, "window.ltn.onPing(\"{\\\"x\\\":1}\")"), 3000));
        // the app turns app-list sync off: a sync brings the user's data, not the server's apps
        shadowApp().clearStartedServices();
        // Both sync calls are made; the loop then calls handle directly with each queued intent,
        // and the list is checked afterwards with no wait.
        sdk.startSync(user);
        sdk.syncAppList(user);
        for (Intent in; (in = shadowApp().getNextStartedService()) != null; ) {
            Robolectric.buildService(BluePrintService.class, in).create().get().handle(in);
        }
        // The server has three apps for this domain (see withServerApps), yet the list still holds
        // only the app's own one.
        assertEquals(Collections.singletonList(app), ids(sdk.getAllAppList(user)));
    }

    @Test
    public void setAppListThenTheAppsAreAvailable() throws Exception {
        // Keyed by domain, each value a list of app JSON strings; here one app, "visit", in
        // 0.blueprint.
        Map<String, List<String>> apps = new HashMap<>();
        apps.put("0.blueprint", Collections.singletonList("{\"appId\":\"visit\"}"));
        hostWithAccount().setAppList(USER, apps);
        // Not yet available: setAppList only queued the service that stores the infos, which runs
        // on the next line.
        assertFalse(sdk.isAppAvailable(USER, VISIT));
        assertEquals(1, runStartedServices());
        assertTrue(AppHarness.waitFor(() -> sdk.isAppAvailable(USER, VISIT), 10000));
        // The host server info keeps the bare app id, without the domain.
        assertEquals("visit", AppUtil.getHostServerInfos(USER).get(0).getAppId());
        // with server infos from the host, the host shows its own list
        assertTrue(sdk.getAppList(USER).isEmpty());
    }

    @Test
    public void isAppAvailableTakesTheDomainFromTheArgumentOrTheUser() throws Exception {
        withServerApps();
        // A bare app id takes the user's domain, while an explicit domain argument overrides it.
        // So "visit" fails in 1.partner and "notice" needs 1.partner given.
        assertTrue(sdk.isAppAvailable(USER, "visit"));
        assertTrue(sdk.isAppAvailable(USER, "visit", "0.blueprint"));
        assertFalse(sdk.isAppAvailable(USER, "visit", "1.partner"));
        assertTrue(sdk.isAppAvailable(USER, "notice", "1.partner"));
        assertFalse(sdk.isAppAvailable(USER, "notice"));
        assertTrue("the domain in the id stays", sdk.isAppAvailable(USER, "notice@1.partner"));
        List<NotifyAppAction> notified = new ArrayList<>();
        // Listens for NotifyAppAction events on the RxBus, and only for the length of the one
        // notifyApp call.
        Subscription watch = RxBus.getInstance().toObservable().ofType(NotifyAppAction.class).subscribe(notified::add);
        assertTrue(sdk.notifyApp("notice@1.partner", "{}", "onPing", USER, Collections.singletonMap("source", new JSONObject())));
        watch.unsubscribe();
        assertEquals("notice@1.partner#1.partner", notified.get(0).getAppId());
        // A '#' server suffix in the argument stays part of the id, so no app matches it.
        assertFalse("the server part stays", sdk.isAppAvailable(USER, "visit#s9"));
        assertFalse("a user of another domain", sdk.isAppAvailable("lisi@1.partner", "visit"));
    }

    @Test
    public void updateAppTopMarksTheApp() throws Exception {
        withServerApps();
        assertTrue(sdk.updateAppTop(USER, "report@0.blueprint", true, 1000L));
        BpApp first = sdk.getAllAppList(USER).get(0);
        assertEquals("report@0.blueprint", first.getAppId());
        assertTrue(first.isTop());
        // An id the user does not have returns false and changes nothing.
        assertFalse(sdk.updateAppTop(USER, "nope@0.blueprint", true, 1000L));
    }

    @Test
    public void execFuncGivesTheAppInfoInTheLanguage() throws Exception {
        withServerApps();
        // A one-slot array lets the lambda store the callback's value. The value is read straight
        // after execFunc returns, with no wait.
        final Object[] result = new Object[1];
        // With type -1 and userId, appId, appDomain and lang, the callback gets the app's info:
        // its name in the requested language ("en" gives "Visit") and its appSettings values.
        assertTrue(sdk.execFunc(-1, "{\"userId\":\"" + USER + "\",\"appId\":\"visit\",\"appDomain\":\"0.blueprint\",\"lang\":\"en\"}",
                r -> result[0] = r));
        JSONObject info = (JSONObject) result[0];
        assertEquals("Visit", info.getString("name"));
        assertEquals("blue", info.getJSONArray("appSettings").getJSONObject(0).getString("value"));
        // Given only userId, execFunc still returns true, but the callback gets an error string
        // instead of a JSONObject.
        assertTrue(sdk.execFunc(-1, "{\"userId\":\"" + USER + "\"}", r -> result[0] = r));
        assertEquals("参数错误", result[0]);
        // Type 5 is not handled, so execFunc returns false.
        assertFalse(sdk.execFunc(5, "{}", r -> result[0] = r));
    }

    @Test
    public void openAppPage2InstallsThePackageAndNotifyAppReachesThePage() throws Exception {
        hostWithAccount();
        CordovaAppActivity page = openVisit();
        // the app DB is made from the package's dataModel.json
        List<String> columns = DBUtil.getColumnNames(DBController.getInstance().getUserDatabase(USER),
                AppDBUtil.getTableName(VISIT, "kx_visit"));
        // The failure message carries the actual column list; the _guid and _read columns sit next
        // to the model's own fields.
        assertTrue(columns.toString(), columns.containsAll(Arrays.asList("_guid", "_read", "customerId", "note", "visitTime")));
        assertTrue(sdk.notifyApp(VISIT, "{\"x\":1}", "onPing", USER));
        // appView is a private field of the page, read by reflection to reach its WebView.
        CordovaWebView appView = ReflectionHelpers.getField(page, "appView");
        WebView webView = (WebView) appView.getView();
        assertTrue(AppHarness.waitFor(() -> AppHarness.pageGot(webView, "window.ltn.onPing(\"{\\\"x\\\":1}\")"), 3000));
        // An app the user does not have cannot be notified.
        assertFalse(sdk.notifyApp("nope@0.blueprint", "{}", "onPing", USER));
    }

    @Test
    public void openAppPage3StartsTheRightScreenWithTheRightExtras() throws Exception {
        hostWithAccount();
        // An appAddress sends the host to DebugAuthActivity with that address in debugUrl, not to
        // the Cordova page.
        sdk.openAppPage3(h.activity, USER, "{\"appId\":\"visit\",\"appAddress\":\"http://127.0.0.1:9/index.html\"}", null);
        Intent debug = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(DebugAuthActivity.class.getName(), debug.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/index.html", debug.getStringExtra("debugUrl"));
        Map<String, Object> config = new HashMap<>();
        // appDomain in the config map overrides the user's own domain for a bare appId.
        config.put("appDomain", "1.partner");
        sdk.openAppPage3(h.activity, USER, "{\"appId\":\"notice\"}", config);
        Intent page = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(CordovaAppActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("notice@1.partner#1.partner", page.getStringExtra("appIdWithDomainServer"));
        // A domain already in the id is kept, so no appDomain config is needed.
        sdk.openAppPage3(h.activity, USER, "{\"appId\":\"notice@1.partner\"}", Collections.singletonMap("source", new JSONObject()));
        assertEquals("notice@1.partner#1.partner", shadowOf(h.activity).getNextStartedActivity().getStringExtra("appIdWithDomainServer"));
        // A plain string that is not JSON starts no activity at all.
        sdk.openAppPage3(h.activity, USER, "visit", null);
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    @Test
    public void registeredDriverAndCaptureAnswerThePage() throws Exception {
        h.launch();
        sdk = BpSDKInstance.getInstance();
        // The page reaches a driver by its sign, used as the action name; this one hands its
        // arguments straight back as success.
        sdk.registerDriver(new AbsDriver() {
            @Override
            public String getSign() {
                return "hostEcho";
            }

            @Override
            public void exec(IPageContext con, JSONObject args, DriverCallback callback) {
                callback.onSuccess(args);
            }
        });
        assertEquals("success {\"a\":1}", h.call("hostEcho", "{\"a\":1}").toString());
        // Until a capture is registered, transferMess fails.
        assertEquals("fail 宿主不支持!", h.call("transferMess", "{\"a\":1}").toString());
        final JSONObject[] got = new JSONObject[1];
        sdk.registerCapture((ITransferMessage) (activity, message) -> got[0] = message);
        try {
            assertTrue(h.call("transferMess", "{\"a\":2}").ok());
            assertEquals("{\"a\":2}", String.valueOf(got[0]));
        } finally {
            // The cast picks the ITransferMessage overload for null. Clearing in finally means the
            // capture does not outlive this test even when an assertion fails.
            sdk.registerCapture((ITransferMessage) null);
        }
    }

    @Test
    public void startSyncRunsOnlyInTheForegroundAndBringsUnreadCounts() throws Exception {
        hostWithAccount();
        openVisit();
        // In the background, startSync and syncAppList start no services. The requests are still
        // honoured: coming back to the foreground starts at least one.
        sdk.onAppForeToBack();
        shadowApp().clearStartedServices();
        sdk.startSync(USER);
        sdk.syncAppList(USER);
        assertEquals(0, runStartedServices());
        sdk.onAppBackToFore();
        assertTrue(runStartedServices() >= 1);
        // The unread count reaches 2 only once that sync has run; the JSON form is searched as
        // text rather than parsed.
        assertTrue(AppHarness.waitFor(() -> JsonUtil.toJson(sdk.queryUnreadCount(USER)).contains("\"unreadCount\":2"), 10000));
        // Back in the foreground, startSync starts exactly one service at once.
        sdk.startSync(USER);
        assertEquals(1, runStartedServices());
    }

    @Test
    public void aPackageWhoseSignatureDoesNotMatchIsRefused() throws Exception {
        hostWithAccount();
        // The report package's signature does not match, so downloadApp returns STATUS_SIGN_ERROR
        // and leaves no version-1 package file. The visit package, downloaded next, is accepted.
        assertEquals(AppUtil.STATUS_SIGN_ERROR, AppUtil.downloadApp(USER, "report@0.blueprint", false));
        assertFalse(AppUtil.getPackageFile(USER, "report@0.blueprint", 1).exists());
        assertEquals(AppUtil.STATUS_DOWNLOADED, AppUtil.downloadApp(USER, VISIT, false));
    }

    @Test
    public void expressionValueRoundTrip() throws Exception {
        h.launch();
        // [v$shop] can be set and reads back the same value; setting [u$name] fails.
        assertTrue(h.call("setExpressionValue", "{\"expression\":\"[v$shop]\",\"value\":\"华联\"}").ok());
        assertEquals("success 华联", h.call("getExpressionValue", "{\"expression\":\"[v$shop]\"}").toString());
        assertEquals("fail 表达式不可设置!", h.call("setExpressionValue", "{\"expression\":\"[u$name]\",\"value\":1}").toString());
    }

    @Test
    public void settingAndDebugScreensOpen() throws Exception {
        withServerApps();
        sdk.openAppSettingPage(h.activity, USER, VISIT);
        Activity setting = Robolectric.buildActivity(AppSettingActivity.class, shadowOf(h.activity).getNextStartedActivity()).setup().get();
        // The settings screen fills in after setup, so its "label: value" text for the theme
        // setting is polled for.
        assertTrue(AppHarness.waitFor(() -> texts(setting).contains("主题: blue"), 3000));
        sdk.openDebugActivity(h.activity, USER, true);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, shadowOf(h.activity).getNextStartedActivity()).setup().get();
        // Passing true opens the debug screen with its debug checkbox ticked, and the screen's
        // texts include USER.
        assertTrue(((CheckBox) debug.debugBox).isChecked());
        assertTrue(texts(debug).toString(), texts(debug).toString().contains(USER));
        // a debug address saved here is what an app page loads, package or not
        debug.urlEdit.setText("http://127.0.0.1:9/debug.html");
        debug.save();
        sdk.openAppPage(h.activity, USER, "report@0.blueprint");
        CordovaAppActivity debugPage = Robolectric.buildActivity(CordovaAppActivity.class, shadowOf(h.activity).getNextStartedActivity()).setup().get();
        WebView debugView = (WebView) ((CordovaWebView) ReflectionHelpers.getField(debugPage, "appView")).getView();
        // The URL is loaded after setup returns, so the last loaded URL is polled; it is the saved
        // debug address, not anything from report's package.
        assertTrue(AppHarness.waitFor(() -> "http://127.0.0.1:9/debug.html".equals(shadowOf(debugView).getLastLoadedUrl()), 5000));
        // An appAddress without an appId goes through DebugAuthActivity first. allow() then opens
        // the Cordova page, and the appid query parameter resolves to VISIT.
        sdk.openAppPage2(h.activity, USER, "{\"appAddress\":\"http://127.0.0.1:9/index.html?appid=visit\"}");
        Intent auth = shadowOf(h.activity).getNextStartedActivity();
        DebugAuthActivity authScreen = Robolectric.buildActivity(DebugAuthActivity.class, auth).setup().get();
        assertTrue(texts(authScreen).toString().contains("http://127.0.0.1:9/index.html?appid=visit"));
        authScreen.allow();
        Intent opened = shadowOf(authScreen).getNextStartedActivity();
        assertEquals(CordovaAppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(VISIT, opened.getStringExtra("appIdWithDomainServer"));
    }
}
