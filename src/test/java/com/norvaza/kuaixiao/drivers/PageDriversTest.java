/*
 * Tests the bridge between page and drivers: unknown signs, the routing of activity results by
 * request code, and drivers that act on the page's activity, window and web view. Every call goes
 * through the harness. Results from screens started for a result are delivered with the activity
 * shadow and then awaited.
 */
package com.norvaza.kuaixiao.drivers;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;

import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.AppHarness.Answer;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bridge (unknown signs, activity results) and the drivers that act on the page itself. */
@RunWith(RobolectricTestRunner.class)
public class PageDriversTest extends DriverTestBase {

    @Test
    public void unknownSignAnswersNotRegistered() throws Exception {
        Answer answer = h.call("noSuchDriver", "{}");
        assertEquals("fail", answer.status);
        // An unknown sign is answered with fail and a msg field rather than being dropped.
        assertEquals("not register handler!", answer.json().getString("msg"));
    }

    @Test
    public void activityResultsGoToTheDriverThatStartedThem() throws Exception {
        Answer[] file = h.start("exploreFile", null);
        IntentForResult picker = shadowOf(h.activity).getNextStartedActivityForResult();
        Answer[] nfc = h.start("checkNFC", null);
        IntentForResult reader = shadowOf(h.activity).getNextStartedActivityForResult();
        // Each driver starts its screen with its own request code, and a result reaches only the
        // driver whose code matches.
        assertEquals(11017, picker.requestCode);
        assertEquals(11008, reader.requestCode);

        shadowOf(h.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("fail", await(file).status);
        // The main looper gets 200 ms, so a result that reached the wrong driver would already
        // have filled nfc before the check below.
        AppHarness.idle(200);
        assertNull(nfc[0]);
        shadowOf(h.activity).receiveResult(reader.intent, Activity.RESULT_OK, new Intent().putExtra("nfcid", "04A1"));
        assertEquals("04A1", ok(await(nfc)).getString("nfcid"));
    }

    @Test
    public void logWritesThePageLine() throws Exception {
        ok("log", "{\"message\":\"cart saved\",\"level\":\"warn\",\"tag\":\"PAGE\"}");
        // The tag comes from the args, and level warn is written at Log.WARN.
        ShadowLog.LogItem line = ShadowLog.getLogsForTag("PAGE").get(0);
        assertEquals(Log.WARN, line.type);
        assertEquals("cart saved", line.msg);
        // A page call without args: the driver is given {}.
        assertEquals("success", h.action("nativeCall", new JSONObject().put("sign", "log"), 5000).status);
    }

    @Test
    public void closeWindowFinishesThePage() throws Exception {
        ok("closeWindow", "{}");
        // isFinishing turns true once the driver has called finish on the page activity.
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void openWindowOpensTheAskedPage() throws Exception {
        // dataObject travels to the new CordovaAppActivity as a JSON string in the appExtraData
        // extra.
        ok("openWindow", "{\"url\":\"detail.html?id=7\",\"dataObject\":{\"id\":7}}");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CordovaAppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"id\":7}", next.getStringExtra("appExtraData"));
        // The activity is built from the started intent and the looper runs for 500 ms, so the web
        // view has loaded its URL before it is read.
        CordovaAppActivity page = Robolectric.buildActivity(CordovaAppActivity.class, next).setup().get();
        AppHarness.idle(500);
        CordovaWebView web = ReflectionHelpers.getField(page, "appView");
        // The relative url keeps its query string and is resolved under the page's base path.
        assertTrue(web.getUrl(), web.getUrl().endsWith("/1/detail.html?id=7"));

        // Without a url the call fails even when actionType is given.
        fails("openWindow", "{\"actionType\":\"NewPage\"}", "参数为空!");
    }

    @Test
    public void statusBarColor() throws Exception {
        ok("statusBarColor", "{\"color\":\"#FF336699\"}");
        // An eight-digit #AARRGGBB string is applied as is to the window's status bar.
        assertEquals(Color.parseColor("#FF336699"), h.activity.getWindow().getStatusBarColor());
        // Five hex digits fit neither #RRGGBB nor #AARRGGBB, so the color is refused.
        fails("statusBarColor", "{\"color\":\"#12345\"}", "颜色格式错误!");
    }

    @Test
    public void notifyEventReachesThePage() throws Exception {
        ok("notifyEvent", "{\"type\":\"orderChanged\",\"data\":{\"id\":7}}");
        // The script reaches the WebView through the main looper, so the looper runs before the
        // page is checked.
        AppHarness.idle(200);
        // The event type becomes a function name under window.ltn, and data becomes its argument.
        assertTrue(AppHarness.pageGot((WebView) h.webView().getView(), "window.ltn.orderChanged({\"id\":7})"));
        // Without a type the call fails even when data is present.
        fails("notifyEvent", "{\"data\":{}}", "参数为空！");
    }
}
