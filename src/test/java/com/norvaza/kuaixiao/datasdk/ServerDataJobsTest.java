/*
 * Calls each data job the way the page does, through AppHarness.call, after loggedIn has launched
 * the app and logged the page in. The jobs cover remote queries, statistics SQL, sync, file
 * download and upload, behaviour uploads, tasks and ajax. An answer prints as "success …" or "fail
 * …", and json() gives its payload. Server state is read and changed through DataOperations on the
 * harness's server, and local state through the user's app database, where AppDBUtil names a table
 * per app and model. loggedIn and login are static so SdkCoreTest logs in the same way.
 */
package com.norvaza.kuaixiao.datasdk;

import android.util.Base64;
import android.webkit.WebView;

import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.AppHarness.Answer;
import com.sun.net.httpserver.HttpServer;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.server.DataOperations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: server data, sync and files, each job called as the page calls it, logged in, against
 * the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataJobsTest {

    /**
     * The app that login registers for the user; local tables and behaviour records are keyed by
     * it.
     */
    static final String APP = "YOUR_BLUEPRINT_APP_ID@0.blueprint";
    /**
     * Sent unchanged as the page's login call.
     */
    static final String LOGIN = "{\"loginName\":\"13800000001\",\"password\":\"zhangsan123\",\"salt\":\"k7Qp2x\"}";

    final AppHarness h = new AppHarness();

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** Launches the app and logs in as the page does; returns the page's user. */
    static String loggedIn(AppHarness h) throws Exception {
        h.launch();
        return login(h);
    }

    static String login(AppHarness h) throws Exception {
        // The answer is ignored; only the wait below, up to 15 s, decides whether the login
        // worked.
        h.call("login", LOGIN);
        // logged in once the page has the user and the app's record is registered for it
        assertTrue(AppHarness.waitFor(() -> h.activity.getUserUniId() != null
                && AppUtil.getAppInfo(h.activity.getUserUniId(), APP) != null, 15000));
        return h.activity.getUserUniId();
    }

    static DataOperations data() {
        return DataOperations.of(AppHarness.server());
    }

    /** A behaviour record of the page's app: one row of a model. */
    static JSONObject record(String modelId, String json) throws Exception {
        // _modelId goes inside data next to the row's own fields, while appId at the top level is
        // always APP.
        return new JSONObject().put("appId", APP).put("data", new JSONObject(json).put("_modelId", modelId));
    }

    static JSONArray localRows(String userId, String modelId) {
        // Sorted by _guid so that the string checks always see the same row order.
        return DBUtil.queryJsonArray(DBController.getInstance().getUserDatabase(userId),
                "SELECT * FROM " + AppDBUtil.getTableName(APP, modelId) + " ORDER BY _guid", null);
    }

    static byte[] pageFile(Answer answer, String key) throws Exception {
        // The answer holds a file URI under key, which is turned into a path and read whole.
        return Files.readAllBytes(new File(FileUtil.uriToPath(answer.json().getString(key))).toPath());
    }

    @Test
    public void remoteDataQueriesServerCollectionsAndModels() throws Exception {
        loggedIn(h);
        // Filters level 2, keeps the name column, sorts by name descending and limits to 1. One
        // row comes back, while total still counts both matching rows.
        Answer byCommand = h.call("remoteData", "{\"collectionName\":\"kx_customer\",\"whereClause\":{\"level\":2},"
                + "\"columns\":[\"name\"],\"sortColumns\":[{\"column\":\"name\",\"type\":\"DESC\"}],\"limit\":1}");
        assertEquals("好又多", byCommand.json().getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(2, byCommand.json().getInt("total"));
        // tableName names a model instead of a collection, and the filter on phone matches one
        // row.
        Answer byModel = h.call("remoteData", "{\"tableName\":\"customer\",\"whereClause\":{\"phone\":\"021-5550101\"}}");
        JSONArray rows = byModel.json().getJSONArray("data");
        assertEquals(1, rows.length());
        assertEquals("c-001", rows.getJSONObject(0).getString("_guid"));
        // With neither collectionName nor tableName, the job fails.
        assertEquals("fail 参数为空!", h.call("remoteData", "{}").toString());
    }

    @Test
    public void queryStatisticsDataRunsTheSqlOnTheServer() throws Exception {
        loggedIn(h);
        // The SQL runs on the server, and the grouped SUM for c-001 comes back as 200.5.
        Answer answer = h.call("queryStatisticsData", "{\"querySql\":\"SELECT customerId, SUM(amount) AS total "
                + "FROM kx_sales_order WHERE customerId = 'c-001' GROUP BY customerId\"}");
        assertEquals(200.5, answer.json().getJSONArray("data").getJSONObject(0).getDouble("total"), 0.001);
        // state lists the result's column names in SELECT order.
        assertEquals("[\"customerId\",\"total\"]", answer.json().getJSONArray("state").toString());
        // Malformed SQL fails with a message that starts with the query-error text.
        Answer bad = h.call("queryStatisticsData", "{\"querySql\":\"SELECT FROM\"}");
        assertFalse(bad.ok());
        assertTrue(bad.toString(), String.valueOf(bad.value).startsWith("查询语句错误"));
    }

    @Test
    public void syncDataBringsServerChangesIntoTheAppDbAndTellsThePage() throws Exception {
        h.launch();
        // Before login there is no user or app info, so syncData fails.
        assertEquals("fail 未登录或没有应用信息!", h.call("syncData", "{}").toString());
        String user = login(h);
        // The row is added on the server after login, so the first sync must bring it down.
        data().putRow("kx_customer", new JSONObject("{\"_guid\":\"c-sync-1\",\"_modelId\":\"kx_customer\",\"name\":\"新客户\",\"level\":3}"));
        assertTrue(h.call("syncData", "{}").ok());
        assertTrue(localRows(user, "kx_customer").toString().contains("\"c-sync-1\""));
        WebView page = (WebView) h.webView().getView();
        // The page is told through window.ltn.dataChanged, with the model id in the call.
        assertTrue(AppHarness.waitFor(() -> AppHarness.pageGot(page, "window.ltn.dataChanged(", "kx_customer"), 3000));
        // only what changed on the server after the last sync comes down (c-002, dropped here, stays away)
        DBController.getInstance().getUserDatabase(user).delete(AppDBUtil.getTableName(APP, "kx_customer"),
                "_guid=?", new String[]{"c-002"});
        // A server-side delete counts as a change, so the next sync removes the local copy.
        data().deleteRow("kx_customer", "c-sync-1");
        assertTrue(h.call("syncData", "{}").ok());
        String rows = localRows(user, "kx_customer").toString();
        assertFalse(rows.contains("\"c-sync-1\"") || rows.contains("\"c-002\""));
        // c-003, untouched on both sides, is kept.
        assertTrue(rows.contains("\"c-003\""));
    }

    @Test
    public void downloadFileComesFromTheServerThenFromTheLocalCopy() throws Exception {
        loggedIn(h);
        String id = "{\"resourceId\":\"res-price-list\"}";
        // Not downloaded yet, so fileExist reports false.
        assertFalse(h.call("fileExist", id).json().getBoolean("exist"));
        byte[] onServer = data().getResource("res-price-list");
        Answer first = h.call("downloadFile", id);
        assertArrayEquals(onServer, pageFile(first, "file"));
        Answer exist = h.call("fileExist", id);
        assertTrue(exist.json().getBoolean("exist"));
        assertEquals(onServer.length, exist.json().getLong("totalSize"));
        // The server copy changes. The second download still returns the first file's path and old
        // bytes, because the local copy is used.
        data().putResource("res-price-list", "price-list.txt", "text/plain", "changed".getBytes(StandardCharsets.UTF_8));
        try {
            Answer second = h.call("downloadFile", id);
            assertEquals(first.json().getString("file"), second.json().getString("file"));
            assertArrayEquals(onServer, pageFile(second, "file"));
        } finally {
            // Restores the original bytes even if an assertion fails, so the server resource is
            // back as it was.
            data().putResource("res-price-list", "price-list.txt", "text/plain", onServer);
        }
        // a resource the server does not have: the download fails and the page is told so
        assertEquals("fail 操作失败!", h.call("downloadFile", "{\"resourceId\":\"res-missing\"}").toString());
        // A failed download leaves no local file behind to report.
        assertFalse(h.call("fileExist", "{\"resourceId\":\"res-missing\"}").json().getBoolean("exist"));
    }

    @Test
    public void uploadBehaviorDataImmediateAndCached() throws Exception {
        String user = loggedIn(h);
        JSONObject now = record("kx_sales_order", "{\"_guid\":\"o-ub-1\",\"customerId\":\"c-002\",\"amount\":42}");
        // With immediatelyCommit, the row is already on the server when the answer arrives, so no
        // wait is needed.
        Answer immediate = h.call("uploadBehaviorData", new JSONObject().put("behavior", now).put("immediatelyCommit", true));
        assertEquals("success {\"result\":true}", immediate.toString());
        assertTrue(serverHas("kx_sales_order", "o-ub-1"));
        // the local row is the server's (it carries the server's _updateTime)
        assertTrue(localRows(user, "kx_sales_order").toString().contains("\"o-ub-1\""));
        assertTrue(localRows(user, "kx_sales_order").toString().contains("_updateTime"));
        // two records in a row: the second is saved while the first one's sync runs
        JSONObject later = record("kx_sales_order", "{\"_guid\":\"o-ub-2\",\"customerId\":\"c-002\",\"amount\":43}");
        JSONObject next = record("kx_sales_order", "{\"_guid\":\"o-ub-3\",\"customerId\":\"c-002\",\"amount\":44}");
        // Without immediatelyCommit each call returns at once and the upload happens later, so the
        // server is polled for up to 10 s.
        assertTrue(h.call("uploadBehaviorData", new JSONObject().put("behavior", later)).ok());
        assertTrue(h.call("uploadBehaviorData", new JSONObject().put("behavior", next)).ok());
        assertTrue(AppHarness.waitFor(() -> serverHas("kx_sales_order", "o-ub-2") && serverHas("kx_sales_order", "o-ub-3"), 10000));
        // No behavior object, so the job fails.
        assertFalse(h.call("uploadBehaviorData", "{\"immediatelyCommit\":true}").ok());
    }

    static boolean serverHas(String collection, String guid) {
        // Plain text search for the quoted guid over all rows of the collection.
        return data().getRows(collection).toString().contains("\"" + guid + "\"");
    }

    @Test
    public void aLocalFileGoesUpInPartitionsAndArrivesWhole() throws Exception {
        loggedIn(h);
        // Two full 204800-byte parts plus 1234 bytes makes three parts, the last one short.
        byte[] bytes = new byte[2 * 204800 + 1234];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(bytes);
        // nanoTime keeps the guid unique, so no resource from an earlier run can match.
        String guid = "img-part-" + System.nanoTime();
        assertTrue(h.call("saveDataURL", new JSONObject().put("guid", guid)
                .put("dataURL", "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))).ok());
        // The record names the saved file by its guid in customerId, and uploading the record also
        // uploads that file.
        JSONObject visit = record("kx_sales_order", "{\"_guid\":\"o-file-1\",\"customerId\":\"" + guid + "\"}");
        assertEquals("success {\"result\":true}", h.call("uploadBehaviorData",
                new JSONObject().put("behavior", visit).put("immediatelyCommit", true)).toString());
        assertArrayEquals(bytes, data().getResource(guid));
        // The third part is stored under guid@3 and holds bytes 409600 to the end, 1234 bytes in
        // all; the whole file under guid is the parts joined.
        assertArrayEquals(Arrays.copyOfRange(bytes, 2 * 204800, bytes.length), data().getResource(guid + "@3"));
    }

    @Test
    public void executeTaskImmediateAndQueued() throws Exception {
        loggedIn(h);
        // One task wrapping a behaviour record. With immediately true, the answer holds success
        // and per-task results carrying the saved row.
        JSONObject task = new JSONObject().put("immediately", true).put("tasks", new JSONArray()
                .put(new JSONObject().put("behavior", record("kx_sales_order", "{\"_guid\":\"o-task-1\",\"amount\":7}"))));
        Answer immediate = h.call("executeTask", task);
        assertTrue(immediate.json().getBoolean("success"));
        assertEquals("o-task-1", immediate.json().getJSONArray("results").getJSONObject(0).getJSONObject("data").getString("_guid"));
        // The same task object is reused, with immediately switched off and the behaviour replaced
        // by one with a new guid.
        task.put("immediately", false).getJSONArray("tasks").getJSONObject(0)
                .put("behavior", record("kx_sales_order", "{\"_guid\":\"o-task-2\",\"amount\":8}"));
        assertTrue(h.call("executeTask", task).ok());
        assertTrue(AppHarness.waitFor(() -> serverHas("kx_sales_order", "o-task-2"), 10000));
        // An empty task list fails.
        assertFalse(h.call("executeTask", "{\"immediately\":true,\"tasks\":[]}").ok());
    }

    @Test
    public void ajaxSendsTheRequestAndAnswersTheResponse() throws Exception {
        loggedIn(h);
        // Port 0 takes a free port, read back below to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/echo", exchange -> {
            // Echoes the method and the raw request body as JSON, and copies the request's
            // Content-Type into X-Echo, so the answer shows what the ajax job sent.
            byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"got\":"
                    + com.zalderia.blueprint.util.IoUtils.readString(exchange.getRequestBody()) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("Content-Type"));
            // Status 201 with the exact body length, so the response is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
            JSONObject answer = h.call("ajax", new JSONObject().put("url", url).put("method", "post")
                    .put("data", new JSONObject().put("sku", "可乐"))).json();
            assertEquals(201, answer.getInt("status"));
            // The method "post" arrives upper-cased, and data is sent as the JSON body.
            assertEquals("{\"method\":\"POST\",\"got\":{\"sku\":\"可乐\"}}", answer.getString("data"));
            // The echoed Content-Type shows a JSON UTF-8 body; the slash appears escaped inside
            // the JSON text.
            assertTrue(answer.getJSONObject("headers").toString().contains("application\\/json;charset=UTF-8"));
        } finally {
            // Stopped in finally so the server is closed even when an assertion fails.
            http.stop(0);
        }
        // Without a url the job fails.
        assertEquals("fail url为空！", h.call("ajax", "{}").toString());
    }
}
