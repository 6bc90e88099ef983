/*
 * Runs the storage calls the way the page sends them through AppHarness: global data, the `data`
 * driver on the customer model, the `database` SQL batch, `sqlQuery` and `autoData`. Tests that
 * touch model tables call logIn first, which launches the app and waits until the user id is set
 * and the customer table exists. The `data` and `customer` helpers build the call's JSON by
 * concatenating text. Page notifications are read back from the last URL loaded into the WebView,
 * and tearDown resets the harness after each test.
 */
package com.zalderia.blueprint.storage;

import android.webkit.WebView;

import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.FlavorAppConfig;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.util.RxBus;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage jobs from the app's start, through the drivers as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /**
     * The user the login below must produce; it is checked against the activity, the saved
     * settings and the dataChanged event.
     */
    static final String USER = "zhangsan@0.blueprint";
    /**
     * The table behind the page's "customer" model: the model id "kx_customer", then "&", then the
     * app id with its domain.
     */
    static final String CUSTOMER = "kx_customer&" + FlavorAppConfig.appIdWithDomain;

    final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** Logs in through the page's login driver; the page then has its user, the user the app's model tables. */
    private void logIn() throws Exception {
        h.launch();
        assertTrue(h.call("login", "{\"loginName\":\"13800000001\",\"password\":\"zhangsan123\","
                + "\"salt\":\"k7Qp2x\",\"domainId\":\"0.blueprint\"}").ok());
        // Both conditions are needed: a set user id alone does not mean the model tables exist
        // yet, and `data` calls would fail without them.
        assertTrue(AppHarness.waitFor(() -> USER.equals(h.activity.getUserUniId())
                && DBUtil.tableExists(DBController.getInstance().getUserDatabase(USER), CUSTOMER), 20000));
    }

    /** A `data` call on the customer model that must succeed; its answer as text. */
    private String data(String operateType, String rest) throws Exception {
        // Nothing is escaped, so `rest` must be empty or ready-made JSON members starting with a
        // comma.
        AppHarness.Answer answer = h.call("data", "{\"tableName\":\"customer\",\"operateType\":\"" + operateType + "\"" + rest + "}");
        // The answer text is the assertion message, so a failure shows what the driver said.
        assertTrue(String.valueOf(answer), answer.ok());
        return String.valueOf(answer.value);
    }

    private void customer(String guid, String name, int level) throws Exception {
        // For example, ("g1", "A", 2) sends operateDatas {"_guid":"g1","name":"A","level":2} as an
        // insert.
        data("insert", ",\"operateDatas\":{\"_guid\":\"" + guid + "\",\"name\":\"" + name + "\",\"level\":" + level + "}");
    }

    private String lastPageCall() {
        // Gives posted page calls time to run before the last URL is read.
        AppHarness.idle(100);
        return String.valueOf(shadowOf((WebView) h.webView().getView()).getLastLoadedUrl());
    }

    @Test
    public void globalDataIsSetReadAndRemoved() throws Exception {
        h.launch();
        // No login is needed; global data works once the app is launched.
        assertTrue(h.call("setGlobalData", "{\"key\":\"greeting\",\"value\":\"你好\"}").ok());
        assertEquals("success 你好", h.call("getGlobalData", "{\"key\":\"greeting\"}").toString());
        // A set with no value clears the key, so the next get answers "success null".
        assertTrue(h.call("setGlobalData", "{\"key\":\"greeting\"}").ok());
        assertEquals("success null", h.call("getGlobalData", "{\"key\":\"greeting\"}").toString());
        // An empty key is refused with the driver's own message.
        assertEquals("fail key为空！", h.call("getGlobalData", "{\"key\":\"\"}").toString());
    }

    @Test
    public void dataDriverKeepsTheModelsAndTellsThePage() throws Exception {
        logIn();
        // the login is kept in the settings
        assertEquals(USER, DBController.getInstance().getSettings().getString("userUniId", null));
        // a change of another user's data does not reach this user's page
        RxBus.getInstance().post(AppDataChangeAction.newInstance("lisi@0.blueprint", CUSTOMER));
        assertFalse(lastPageCall().contains("dataChanged"));
        customer("g1", "A", 2);
        // The first insert must load a javascript: URL naming the changed model and this user.
        String event = lastPageCall();
        assertTrue(event, event.startsWith("javascript:") && event.contains("window.ltn.dataChanged({")
                && event.contains("\"models\":[\"kx_customer\"]") && event.contains("\"userUniId\":\"" + USER + "\""));
        customer("g2", "B", 3);
        customer("g3", "C", 3);
        data("update", ",\"operateDatas\":{\"name\":\"A2\"},\"whereClause\":{\"_guid\":\"g1\"}");
        // The rows left are g1 (A2, level 2) and g2 (B, level 3); g3 is gone.
        data("delete", ",\"whereClause\":{\"name\":\"C\"}");
        // a command that is not JSON fails and deletes nothing; a select that fails is a failure
        assertFalse(h.call("data", "{\"tableName\":\"customer\",\"operateType\":\"delete\",\"command\":\"{name:\"}").ok());
        // "nope" is not a column, so the select fails and the call is not ok.
        assertFalse(h.call("data", "{\"tableName\":\"customer\",\"operateType\":\"select\",\"orderBy\":\"nope\"}").ok());
        // Both rows have level >= 2; "level DESC" puts B (3) before A2 (2).
        assertEquals("{\"data\":[{\"name\":\"B\",\"level\":3},{\"name\":\"A2\",\"level\":2}]}", data("select",
                ",\"columns\":[\"name\",\"level\"],\"whereClause\":{\"level\":{\"$gte\":2}},\"orderBy\":\"level DESC\""));
        // Grouping by level gives one row per level, each with a count of 1 under the nickname
        // "n".
        assertEquals("{\"data\":[{\"n\":1,\"level\":2},{\"n\":1,\"level\":3}]}", data("select",
                ",\"groupColumns\":[\"level\"],\"calcColumns\":[{\"type\":\"count\",\"column\":\"_guid\",\"nickName\":\"n\"}]"));
        // "merge" is not an operation the driver knows.
        assertFalse(h.call("data", "{\"tableName\":\"customer\",\"operateType\":\"merge\"}").ok());
    }

    @Test
    public void databaseDriverRunsASqlBatchWithParameters() throws Exception {
        h.launch();
        // The answer's "data" array has one result per statement, at the same index as in "sqls".
        JSONArray results = h.call("database", "{\"sqls\":[{\"sql\":\"CREATE TABLE t (a INTEGER, b TEXT)\"},"
                + "{\"sql\":\"INSERT INTO t VALUES (?, ?)\",\"params\":[1,\"x\"]},"
                + "{\"sql\":\"SELECT nope FROM t\"},"
                + "{\"sql\":\"SELECT b FROM t WHERE a = ?\",\"params\":[1]}]}").json().getJSONArray("data");
        assertEquals(1, results.getJSONObject(1).getJSONObject("result").getInt("rowsAffected"));
        // a bad statement answers an error; the ones after it still run
        assertEquals("error", results.getJSONObject(2).getString("type"));
        // The statement after the failed one still runs and finds the row inserted at index 1.
        assertEquals("[{\"b\":\"x\"}]", results.getJSONObject(3).getJSONObject("result").getJSONArray("rows").toString());
    }

    @Test
    public void sqlQueryReadsTheAppDbWithParameters() throws Exception {
        logIn();
        customer("g1", "A", 2);
        customer("g2", "B", 3);
        // The table name holds "&", so it is double-quoted in the SQL; the ? takes 2 and only A
        // matches.
        assertEquals("success {\"data\":[{\"name\":\"A\"}]}", h.call("sqlQuery",
                "{\"sql\":\"SELECT name FROM \\\"" + CUSTOMER + "\\\" WHERE level = ?\",\"params\":[2]}").toString());
        assertEquals("fail 参数为空!", h.call("sqlQuery", "{}").toString());
    }

    @Test
    public void autoDataReadsADownSyncedModelLocally() throws Exception {
        logIn();
        customer("g1", "A", 2);
        // Only g1 has level 2, and only the requested _guid column comes back.
        assertEquals("success {\"data\":[{\"_guid\":\"g1\"}]}", h.call("autoData",
                "{\"tableName\":\"customer\",\"columns\":[\"_guid\"],\"whereClause\":{\"level\":2}}").toString());
        assertFalse(h.call("autoData", "{}").ok());
    }
}
