/*
 * Exercises the web container under Robolectric, from the launcher's start through to calls made
 * by the page. AppHarness.launch() installs the bundled package and loads its home page. The tests
 * then inspect the IonicWebViewEngine, the cover view, permission requests and the URLs the web
 * view was told to load. Page calls reach the ltsdk Cordova plugin through h.call and h.action and
 * through the JSBridge JavaScript interface. Answers come back as results or as javascript: URLs
 * handed to the page. Helpers read the activity's private appView by reflection and call the web
 * view client's shouldInterceptRequest directly to see what a page would be served. Rhino runs the
 * served scripts to check what the bundled page itself passes to cordova.exec. AppHarness.reset()
 * runs after every test.
 */
package com.zalderia.blueprint.framework.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ionicframework.cordova.webview.IonicWebViewEngine;
import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.MainActivity;
import com.norvaza.kuaixiao.RecordingWebView;
import com.zalderia.blueprint.BpSDKInstance;
import com.zalderia.blueprint.accountmanager.AccountManager;
import com.zalderia.blueprint.apppackage.AppFileUtil;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.framework.ui.util.JSBridge;
import com.zalderia.blueprint.framework.ui.util.LtSDKCordovaPlugin;
import com.zalderia.blueprint.framework.ui.view.LoadMoreScrollListener;
import com.zalderia.blueprint.framework.ui.view.RecyclerViewWrapper;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.syncmanager.AppManager;
import com.zalderia.blueprint.util.FileUtil;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web container as the launcher starts it: package install, page load, the ltsdk plugin and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {
    static final String ZS = "{\"loginName\":\"13800000001\",\"password\":\"zhangsan123\",\"salt\":\"k7Qp2x\"}";
    final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** The last URL the activity's web view was told to load ("null" for none). */
    static String lastUrl(CordovaActivity activity) {
        // appView is a field of CordovaActivity read by reflection. String.valueOf turns a missing
        // last URL into the text "null", which basePermissionsAreAskedBeforeThePageLoads compares
        // against.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return String.valueOf(shadowOf((WebView) appView.getView()).getLastLoadedUrl());
    }

    /** Waits until the page is given a javascript: URL holding the text. */
    void assertPageGot(String text) throws Exception {
        WebView view = (WebView) h.webView().getView();
        // The wait's result is ignored so that the assertion below, on timeout, can report the
        // last loaded URL as its message.
        AppHarness.waitFor(() -> AppHarness.pageGot(view, text), 5000);
        assertTrue(lastUrl(h.activity), AppHarness.pageGot(view, text));
    }

    @Test
    public void launcherInstallsThePackageAndShowsItsHomePage() throws Exception {
        h.launch();
        // The package's version 1 is unpacked into a folder named 1 under the app dir, with 1.zip
        // kept beside it.
        File versionDir = new File(h.activity.getPresenter().getAppDir(), "1");
        assertTrue(new File(versionDir.getParent(), "1.zip").isFile());
        assertTrue(new File(versionDir, "index.html").isFile());
        // In LIKE the underscore matches any one character, so this pattern is a little wider than
        // the literal table-name prefix. Exactly one match is expected after install.
        try (Cursor c = DBController.getInstance().getUserDatabase(null)
                .rawQuery("select name from sqlite_master where name like 'kx_customer&%'", null)) {
            assertEquals(1, c.getCount());
        }
        IonicWebViewEngine engine = (IonicWebViewEngine) h.webView().getEngine();
        assertEquals(versionDir.getPath(), engine.getServerBasePath());
        assertEquals("http://localhost", lastUrl(h.activity));
        // Once the home page is shown, the cover is gone and the fragment container is visible.
        assertEquals(View.GONE, h.activity.coverView.getVisibility());
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.bp_fragment).getVisibility());
    }

    @Test
    public void openAppPageShowsAPackageOnTheDeviceAndHidesTheCoverOnceLoaded() throws Exception {
        h.launch();
        // The call's answer is not checked. The wait below on the activity's user id is what shows
        // the login took effect.
        h.call("login", ZS); // the page first asks the server for the user's apps
        assertTrue(AppHarness.waitFor(() -> "zhangsan@0.blueprint".equals(h.activity.getUserUniId()), 10000));
        String user = "zhangsan@0.blueprint", app = "kx_other@0.blueprint";
        // the app's package is on the device, where a download leaves it
        File appDir = new File(LantuFileLocationConfig.newInstance().getApplicationDir(user, app));
        // The zip is placed in the app's folder by hand, where the container expects a downloaded
        // package to be.
        FileUtil.copyFile(h.activity.getAssets().open("app/1.zip"), new FileOutputStream(new File(appDir, "1.zip")), true);
        BpSDKInstance.getInstance().openAppPage(h.activity, user, app, java.util.Collections.singletonMap("orderId", "o-1"));
        // The page activity is built from the intent openAppPage started, so it receives the same
        // extras, including the orderId start parameter.
        CordovaAppActivity page = Robolectric.buildActivity(CordovaAppActivity.class,
                shadowOf(h.activity).getNextStartedActivity()).setup().get();
        // Waits for any file: URL, then requires it to be index.html inside the version folder 1.
        assertTrue(AppHarness.waitFor(() -> lastUrl(page).startsWith("file:"), 5000));
        assertEquals(Uri.fromFile(new File(appDir, "1/index.html")).toString(), lastUrl(page));
        // the page's environment carries what it was opened with
        String script = served(page, Uri.fromFile(new File(appDir, "1/js/jlantu-env.js")).toString());
        assertEquals("o-1", host(script).getJSONObject("startParameters").getString("orderId"));
        // With no page events for 1.5 s the cover stays up, so its hiding depends on the page
        // loading rather than on time passing.
        AppHarness.idle(1500);
        assertEquals(View.VISIBLE, page.coverView.getVisibility());
        CordovaWebView appView = ReflectionHelpers.getField(page, "appView");
        WebView view = (WebView) appView.getView();
        // The web view client's page-start and page-finish callbacks are fired by hand here, after
        // which the cover is expected to hide within the next idle.
        shadowOf(view).getWebViewClient().onPageStarted(view, lastUrl(page), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, lastUrl(page));
        AppHarness.idle(200);
        assertEquals(View.GONE, page.coverView.getVisibility());

        // An app id that has no package is expected to finish the new page at once and show the
        // no-match toast.
        BpSDKInstance.getInstance().openAppPage(h.activity, user, "kx_none@0.blueprint");
        CordovaAppActivity none = Robolectric.buildActivity(CordovaAppActivity.class,
                shadowOf(h.activity).getNextStartedActivity()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.bp_app_no_match_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openAppPageOfASyncedAppWithoutItsPackageDownloadsIt() throws Exception {
        h.launch();
        h.call("login", ZS);
        String user = "zhangsan@0.blueprint", visit = "visit@0.blueprint";
        assertTrue(AppHarness.waitFor(() -> user.equals(h.activity.getUserUniId()), 10000));
        // the server's version 2 of the app is synced; its package is not on the device yet
        AppManager.getInstance().syncApp(user, visit);
        assertEquals(2, AppUtil.getAppInfo(user, visit).getVersion());
        BpSDKInstance.getInstance().openAppPage(h.activity, user, visit);
        CordovaAppActivity page = Robolectric.buildActivity(CordovaAppActivity.class,
                shadowOf(h.activity).getNextStartedActivity()).setup().get();
        File home = new File(LantuFileLocationConfig.newInstance().getApplicationDir(user, visit), "2/index.html");
        WebView view = (WebView) ((CordovaWebView) ReflectionHelpers.getField(page, "appView")).getView();
        // The RecordingWebView shadow keeps every URL loaded, not only the last, so a load of
        // version 2's home page is found even if other URLs followed.
        RecordingWebView loads = Shadow.extract(view);
        assertTrue(AppHarness.waitFor(() -> loads.loadedUrls.contains(Uri.fromFile(home).toString()), 10000));
        // The page stays open while its package is fetched, unlike the no-match case in the
        // previous test.
        assertFalse(page.isFinishing());
    }

    @Test
    public void basePermissionsAreAskedBeforeThePageLoads() {
        AppHarness.server();
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the activity requests permissions with request code 12000, and the web view has
        // loaded nothing yet.
        assertEquals(12000, shadowOf(granted).getLastRequestedPermission().requestCode);
        assertEquals("null", lastUrl(granted));
        String[] asked = shadowOf(granted).getLastRequestedPermission().requestedPermissions;
        granted.onRequestPermissionsResult(12000, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHarness.idle(300);
        assertEquals("http://localhost", lastUrl(granted));

        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A denial shows the base-permission alert, its positive button finishes the activity, and
        // no page is ever loaded.
        denied.onRequestPermissionsResult(12000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(denied.getString(R.string.bp_base_permission_denied_alert), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(10);
        assertTrue(denied.isFinishing());
        assertEquals("null", lastUrl(denied));
    }

    @Test
    public void ltsdkActions() throws Exception {
        h.launch();
        // Action results print as status followed by payload. syncData fails before any server
        // login and succeeds after one.
        assertEquals("success {}", h.action("initApp", null, 1000).toString());
        assertEquals("fail 同步失败！", h.action("syncData", null, 1000).toString());
        // The login action needs a userId: with one it adds that account, and without one it fails
        // with "fail failed".
        assertEquals("success {}", h.action("login", new JSONObject("{\"userId\":\"u7@0.blueprint\",\"name\":\"王\"}"), 3000).toString());
        assertTrue(AccountManager.getInstance().hasAccount("u7@0.blueprint"));
        assertEquals("fail failed", h.action("login", new JSONObject("{\"name\":\"无号\"}"), 3000).toString());
        assertEquals("success {}", h.action("logout", new JSONObject(), 1000).toString());
        assertFalse(AccountManager.getInstance().hasAccount("u7@0.blueprint"));

        h.call("login", ZS);
        assertTrue(AppHarness.waitFor(() -> AccountManager.getInstance().getCurrentUserId() != null, 10000));
        assertEquals("success {}", h.action("syncData", null, 10000).toString());
    }

    /** The screen a driver opened is left with back: the driver is told it was cancelled. */
    void cancelScreen() {
        // The short idle lets the driver start its screen before the test looks for it.
        AppHarness.idle(50);
        Intent screen = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        // Returning RESULT_CANCELED with no data plays a back press on the screen.
        shadowOf(h.activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void pageCallsReachTheirDriversAndAreAnsweredOnBothBridgePaths() throws Exception {
        // Location permissions are granted before launch, ahead of the displayLocation calls
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        h.launch();
        // cordova.exec("ltsdk", "nativeCall", ...): a cancel comes to the page's fail callback
        AppHarness.Answer[] pending = h.start("displayLocation", new JSONObject("{\"latitude\":39.9,\"longitude\":116.4}"));
        cancelScreen();
        assertTrue(AppHarness.waitFor(() -> pending[0] != null && !pending[0].ok(), 3000));
        // window.JSBridge.postMessage: answered with its callbackId and status
        JSBridge bridge = (JSBridge) shadowOf((WebView) h.webView().getView()).getJavascriptInterface("JSBridge");
        // setGlobalData through the JSBridge is answered by dispatching a JSON string to the page,
        // with the request's callbackId as responseId and status success. The expected text
        // escapes the quotes because the JSON sits inside a JavaScript string literal.
        bridge.postMessage("{\"callbackId\":\"cb1\",\"data\":{\"sign\":\"setGlobalData\",\"args\":{\"key\":\"k\",\"value\":\"v\"}}}");
        assertPageGot("LanxinJSBridge._dispatchMessageFromNative('{\\\"responseData\\\":{},\\\"responseId\\\":\\\"cb1\\\",\\\"status\\\":\\\"success\\\"}');");
        bridge.postMessage("{\"callbackId\":\"cb2\",\"data\":{\"sign\":\"displayLocation\",\"args\":{\"latitude\":39.9,\"longitude\":116.4}}}");
        cancelScreen();
        // A cancelled screen on the bridge path yields status cancel, whereas the cordova.exec
        // path above reached the fail callback.
        assertPageGot("{\\\"responseId\\\":\\\"cb2\\\",\\\"status\\\":\\\"cancel\\\"}");
    }

    @Test
    public void connectionChangesAndServerRequestsReachWindowLtn() throws Exception {
        h.launch();
        // A connectivity broadcast is expected to be forwarded to the page as
        // window.ltn.connectionChanged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertPageGot("window.ltn.connectionChanged({\"connected\":true,\"isConnected\":true,\"type\":");
        h.call("login", ZS);
        assertTrue(AppHarness.waitFor(() -> "zhangsan@0.blueprint".equals(h.activity.getUserUniId()), 10000));
        // A server push with any code and a JSON body is handed to the page as
        // window.ltn.serverPush(code, body).
        AppHarness.server().push("zhangsan@0.blueprint", 5999, "{\"a\":1}");
        assertPageGot("window.ltn.serverPush(5999,{\"a\":1})");
    }

    @Test
    public void everyCallFailsWithoutTheAppKey() throws Exception {
        h.launch();
        // Removes bpAppKey from the live package metadata after launch. After that, each call
        // shown answers "fail error!".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.remove("bpAppKey");
        assertEquals("fail error!", h.call("setGlobalData", "{\"key\":\"k\",\"value\":\"v\"}").toString());
        assertEquals("fail error!", h.call("getGlobalData", "{\"key\":\"k\"}").toString());
    }

    /** Cordova's exec() bridge opens to the app's own pages (local server, package files, the address opened), not to a frame of another site. */
    @Test
    public void theBridgeOpensToTheAppsOwnPagesAlone() {
        h.launch();
        // Sets debugUrl, then asks Cordova's plugin manager whether each URL may use the exec()
        // bridge.
        org.apache.cordova.PluginManager plugins = h.webView().getPluginManager();
        h.activity.getPresenter().debugUrl = "http://127.0.0.1:8100/index.html";
        assertTrue(plugins.shouldAllowBridgeAccess("http://localhost/"));
        assertTrue(plugins.shouldAllowBridgeAccess(Uri.fromFile(new File(h.activity.getPresenter().getAppDir(), "1/index.html")).toString()));
        // A different page on the same host and port as debugUrl is allowed, while the external
        // https address is refused.
        assertTrue(plugins.shouldAllowBridgeAccess("http://127.0.0.1:8100/list.html"));
        assertFalse(plugins.shouldAllowBridgeAccess("https://maps.example.com/embed"));
    }

    @Test
    public void aPackagesScriptConfigIsRead() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        // readJsScriptConfig is expected to return the file's text unchanged.
        java.nio.file.Files.write(new File(folder, "nativeScriptConfig.json").toPath(), "{\"onLoad\":[\"a.js\"]}".getBytes());
        assertEquals("{\"onLoad\":[\"a.js\"]}", AppFileUtil.readJsScriptConfig(folder));
    }

    /** A fling that ends at the list's last item sends several scroll events: one load. */
    @Test
    public void loadMoreFiresOncePerReachingTheEnd() {
        // The list is laid out at 100 by 500 pixels with three items, so the listener has a real
        // last position to compare against.
        RecyclerViewWrapper list = new RecyclerViewWrapper(RuntimeEnvironment.getApplication(), null);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 3; }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        // An array, so the lambda can increment a count declared outside it.
        int[] loads = {0};
        list.setLoadScrollListener(() -> loads[0]++);
        // The listener is built on the list and driven by direct onScrolled calls of 10 pixels
        // each, without any real fling.
        LoadMoreScrollListener listener = new LoadMoreScrollListener(list);
        for (int i = 0; i < 3; i++) {
            listener.onScrolled(list, 0, 10);
        }
        // Three scroll events at the end must give exactly one load.
        assertEquals(1, loads[0]);
    }

    /** What the page's web view gets for a request of the page (null: the web view loads it itself). */
    static String served(CordovaActivity page, String url) {
        CordovaWebView appView = ReflectionHelpers.getField(page, "appView");
        WebView view = (WebView) appView.getView();
        // A minimal GET request for a sub-resource, with no headers, which is all
        // shouldInterceptRequest is given here.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // A null response means the client leaves the request to the web view, and served()
        // returns null for it.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
        return response == null ? null : IoUtils.readString(response.getData());
    }

    /** The window.host a served jlantu-*.js ends with. */
    static JSONObject host(String script) throws Exception {
        // "window.host=" is 12 characters long, so adding 12 starts the substring at the opening
        // brace. trim() drops whitespace after the object.
        return new JSONObject(script.substring(script.indexOf("window.host={") + 12).trim());
    }

    @Test
    public void thePagesScriptsComeWithItsHostAndCordovaFromTheBuild() throws Exception {
        h.launch();
        h.call("login", ZS);
        assertTrue(AppHarness.waitFor(() -> "zhangsan@0.blueprint".equals(h.activity.getUserUniId()), 10000));
        File versionDir = new File(h.activity.getPresenter().getAppDir(), "1");
        String script = served(h.activity, "http://localhost/js/jlantu-env.js");
        // The served script begins with the package's own file content, and the host object is
        // appended after it.
        assertTrue(script.startsWith(IoUtils.readString(new java.io.FileInputStream(new File(versionDir, "js/jlantu-env.js")))));
        JSONObject host = host(script);
        // The host object carries the device's app key, the app's unique id and the logged-in
        // user.
        assertEquals("kuaixiao", host.getJSONObject("device").getString("appKey"));
        assertEquals("YOUR_BLUEPRINT_APP_ID@0.blueprint", host.getJSONObject("appEnv").getString("uniqueAppId"));
        assertEquals("zhangsan@0.blueprint", host.getJSONObject("user").getString("userId"));
        // cordova.js is cordova-android's own, from the build's assets/www; the package has none
        assertFalse(new File(versionDir, "cordova.js").exists());
        assertEquals(IoUtils.readString(h.activity.getAssets().open("www/cordova.js")), served(h.activity, "http://localhost/cordova.js"));
        assertTrue(served(h.activity, "http://localhost/cordova_plugins.js").contains("cordova/plugin_list"));
        // The home page served at the root is expected to define window.lt.
        assertTrue(served(h.activity, "http://localhost/").contains("window.lt"));
    }

    /**
     * The bundled page run as its web view runs it (Rhino for the web view's JS): its scripts as the
     * engine serves them, each cordova.exec("ltsdk", action, args) then handed to the plugin.
     */
    @Test
    public void thePageSendsItsHostAndWhatTheActionsRead() throws Exception {
        h.launch();
        // The account is added first, so the replayed logout at the end can be seen removing it.
        assertEquals("success {}", h.action("login", new JSONObject("{\"userId\":\"u7@0.blueprint\"}"), 3000).toString());
        String page = served(h.activity, "http://localhost/");
        // A Rhino Context is bound to this thread, and exit() in the finally block releases it
        // even if a script throws.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        JSONArray execs;
        try {
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            org.mozilla.javascript.Scriptable window = js.initStandardObjects();
            // Gives the scripts a window, a no-op document and a cordova.exec that only records
            // service, action and args into execs.
            js.evaluateString(window, "var window = this, execs = [];"
                    + "var document = {addEventListener: function () {}, getElementById: function () { return {}; }};"
                    + "var cordova = {exec: function (ok, fail, service, action, args) { execs.push([service, action, args]); }};", "host", 1, null);
            // The env script is run first, so window.host exists before the page's code reads it.
            js.evaluateString(window, served(h.activity, "http://localhost/js/jlantu-env.js"), "jlantu-env.js", 1, null);
            // "<script>" is 8 characters, so this takes the body of the last inline script in
            // index.html.
            js.evaluateString(window, page.substring(page.lastIndexOf("<script>") + 8, page.lastIndexOf("</script>")), "index.html", 1, null);
            js.evaluateString(window, "lt.call('setGlobalData', {key: 'k', value: 'v'}); lt.action('logout');", "calls", 1, null);
            // JSON.stringify carries the recorded calls out of Rhino as a string that org.json can
            // parse.
            execs = new JSONArray((String) js.evaluateString(window, "JSON.stringify(execs)", "execs", 1, null));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // The first recorded exec must be ltsdk nativeCall, with the host object's app key in its
        // first argument.
        assertEquals("ltsdk nativeCall", execs.getJSONArray(0).getString(0) + " " + execs.getJSONArray(0).getString(1));
        JSONObject call = execs.getJSONArray(0).getJSONArray(2).getJSONObject(0);
        assertEquals("kuaixiao", call.getString("host"));
        // Replaying the recorded nativeCall and logout arguments through the plugin shows that
        // what the page sends is what the actions accept.
        assertEquals("success {}", h.action("nativeCall", call, 3000).toString());
        JSONArray logout = execs.getJSONArray(1);
        assertEquals("logout", logout.getString(1));
        assertEquals("success {}", h.action("logout", logout.getJSONArray(2).opt(0), 1000).toString());
        assertFalse(AccountManager.getInstance().hasAccount("u7@0.blueprint"));
    }
}
