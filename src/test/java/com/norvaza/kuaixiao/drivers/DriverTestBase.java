/*
 * Base for the driver tests. Before each test a fresh AppHarness launches the app and the
 * Application is kept for shadows, and after each test AppHarness.reset clears the harness's
 * shared state. ok and fails wrap h.call for drivers that answer at once, while await pairs with
 * h.start for drivers that wait on another screen.
 */
package com.norvaza.kuaixiao.drivers;

import android.app.Application;

import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.AppHarness.Answer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The app launched as the launcher does; each test calls drivers as the page does. */
public abstract class DriverTestBase {

    protected AppHarness h;
    protected Application app;

    @Before
    public void launch() {
        h = new AppHarness();
        h.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** The answer of a call started with h.start, waited for. */
    protected static Answer await(Answer[] answer) throws Exception {
        // Polls for up to 20000 ms until the driver fills the holder's first slot. On a timeout
        // the slot stays null, and the next assertion fails with "no answer".
        AppHarness.waitFor(() -> answer[0] != null, 20000);
        assertNotNull("no answer", answer[0]);
        return answer[0];
    }

    protected JSONObject ok(String sign, String args) throws Exception {
        return ok(h.call(sign, args));
    }

    protected static JSONObject ok(Answer answer) {
        assertEquals("success", answer.status);
        return answer.json();
    }

    protected void fails(String sign, String args, String message) throws Exception {
        Answer answer = h.call(sign, args);
        assertEquals("fail", answer.status);
        // String.valueOf turns a null value into "null", so a failure that carries no value can be
        // matched by the text "null".
        assertEquals(message, String.valueOf(answer.value));
    }
}
