/*
 * Stand-in for the data, file and app part of the app's own backend (see GdpStandInServer): the
 * data collections it keeps (query by model 3101, by command 3104, statistics SQL 3112, down-sync
 * 3103 with a change log), behaviour records (6101), resource files (query 1103, partitioned upload
 * 1101 + completion 1102, download in chunks 1104) and the blueprint apps with their packages and
 * settings (2103, 2104). Seeded from data.json in the data folder: {collections:{name:[rows]},
 * resources:[{resourceId, fileName, mimeType, text}], apps:[{appId, domain, name, version, settings,
 * package:{file: text}, packageSign?}]}; an app's package is zipped from its files and signed with
 * its MD5 unless the file records a (stale) packageSign. SQL runs on an in-memory SQLite database
 * filled from the collections for each request (Robolectric's SQLite; the stand-in runs under it).
 */
package standin.server;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.SqlWhere;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.Base64Util;
import com.zalderia.blueprint.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.GdpStandInServer.Reply;
import standin.server.GdpStandInServer.Request;

public class DataOperations {

    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_CHECK_FAILED = 409;
    public static final int RESOURCE_STATUS_NORMAL = 0;
    public static final int RESOURCE_STATUS_MISSING = 1;

    private static final Map<GdpStandInServer, DataOperations> INSTANCES = new WeakHashMap<>();

    /** A stored row: its values and the change-log id of its last change (deleted rows stay as tombstones). */
    static class Row {
        JSONObject values;
        long logId;
        boolean deleted;
    }

    /** A stored file (or partition "id@n"). */
    static class Resource {
        String resourceId;
        String fileName;
        String mimeType;
        byte[] bytes;
        long createTime = System.currentTimeMillis();
    }

    private final Map<String, LinkedHashMap<String, Row>> collections = new LinkedHashMap<>();
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    private final Map<String, JSONObject> apps = new LinkedHashMap<>();
    private long logSeq;

    /** The data part of a server (null when it has none). */
    public static synchronized DataOperations of(GdpStandInServer server) {
        return INSTANCES.get(server);
    }

    public static void register(GdpStandInServer server) {
        final DataOperations data = new DataOperations();
        data.load(new File(server.getState().dataDir, "data.json"));
        synchronized (DataOperations.class) {
            INSTANCES.put(server, data);
        }
        server.registerOperation(3101, true, data::queryData);
        server.registerOperation(3103, true, data::downSync);
        server.registerOperation(3104, true, data::queryByCommand);
        server.registerOperation(3112, true, data::queryStatistics);
        server.registerOperation(6101, true, data::upBehaviorData);
        server.registerOperation(1101, true, data::upPartition);
        server.registerOperation(1102, true, data::upComplete);
        server.registerOperation(1103, true, data::queryResources);
        server.registerOperation(1104, true, data::download);
        server.registerOperation(2103, true, data::appInfos);
        server.registerOperation(2104, true, data::appSettings);
    }

    // ------------------------------------------------------------------ seed

    private void load(File file) {
        if (!file.isFile()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject seed = json.optJSONObject("collections");
            for (Iterator<String> names = seed == null ? null : seed.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                JSONArray rows = seed.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    putRow(name, rows.getJSONObject(i));
                }
            }
            JSONArray files = json.optJSONArray("resources");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject r = files.getJSONObject(i);
                putResource(r.getString("resourceId"), r.optString("fileName"), r.optString("mimeType", null),
                        r.optString("text").getBytes(StandardCharsets.UTF_8));
            }
            JSONArray appList = json.optJSONArray("apps");
            for (int i = 0; appList != null && i < appList.length(); i++) {
                JSONObject app = appList.getJSONObject(i);
                String appIdWithDomain = AppID.build(app.getString("appId"), app.optString("domain"), null).getAppIdWithDomain();
                JSONObject pkg = app.optJSONObject("package");
                if (pkg != null) {
                    byte[] zip = zip(pkg);
                    String resourceId = "pkg-" + app.getString("appId") + "-" + app.optInt("version");
                    putResource(resourceId, app.optInt("version") + ".zip", "application/zip", zip);
                    app.put("packageResourceId", resourceId);
                    if (!app.has("packageSign")) {
                        app.put("packageSign", MD5Util.bytesMd5(zip));
                    }
                    app.remove("package");
                }
                app.put("appIdWithDomain", appIdWithDomain);
                app.put("appIdWithDomainServer", appIdWithDomain);
                apps.put(appIdWithDomain, app);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data " + file.getAbsolutePath() + ": " + e, e);
        }
    }

    private static byte[] zip(JSONObject files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Iterator<String> names = files.keys(); names.hasNext(); ) {
                String name = names.next();
                zip.putNextEntry(new ZipEntry(name));
                zip.write(files.getString(name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ state (also for tests)

    /** Stores (adds or replaces by _guid) a row; it gets the next change-log id and an _updateTime. */
    public synchronized JSONObject putRow(String collection, JSONObject values) throws JSONException {
        JSONObject row = new JSONObject(values.toString());
        if (!row.has("_guid")) {
            row.put("_guid", "s-" + (logSeq + 1));
        }
        row.put("_updateTime", System.currentTimeMillis());
        Row stored = new Row();
        stored.values = row;
        stored.logId = ++logSeq;
        rows(collection).put(row.getString("_guid"), stored);
        return row;
    }

    /** Deletes a row; down-sync then hands out its _guid as deleted. */
    public synchronized boolean deleteRow(String collection, String guid) {
        Row row = rows(collection).get(guid);
        if (row == null || row.deleted) {
            return false;
        }
        row.deleted = true;
        row.logId = ++logSeq;
        return true;
    }

    /** The live rows of a collection. */
    public synchronized List<JSONObject> getRows(String collection) {
        List<JSONObject> result = new ArrayList<>();
        for (Row row : rows(collection).values()) {
            if (!row.deleted) {
                result.add(row.values);
            }
        }
        return result;
    }

    public synchronized void putResource(String resourceId, String fileName, String mimeType, byte[] bytes) {
        Resource resource = new Resource();
        resource.resourceId = resourceId;
        resource.fileName = fileName;
        resource.mimeType = mimeType;
        resource.bytes = bytes;
        resources.put(resourceId, resource);
    }

    /** The bytes of a stored file or partition, or null. */
    public synchronized byte[] getResource(String resourceId) {
        Resource resource = resources.get(resourceId);
        return resource == null ? null : resource.bytes;
    }

    private LinkedHashMap<String, Row> rows(String collection) {
        LinkedHashMap<String, Row> rows = collections.get(collection);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            collections.put(collection, rows);
        }
        return rows;
    }

    // ------------------------------------------------------------------ data

    /** 3101 {appId, domain, modelId, conditions, limitId} -> {result:[rows], version}. */
    private synchronized Reply queryData(Request request) throws Exception {
        String modelId = text(request.json, "modelId");
        if (modelId == null) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "缺少模型");
        }
        SqlWhere where = DBUtil.parseWhere(request.json.optJSONObject("conditions"));
        JSONArray result = select(modelId, "SELECT * FROM " + DBUtil.quoteName(modelId)
                + (where.selection == null ? "" : " WHERE " + where.selection), where.selectionArgs);
        long version = 0;
        for (Row row : rows(modelId).values()) {
            version = Math.max(version, row.logId);
        }
        return Reply.ok().put("result", result).put("version", version);
    }

    /**
     * 3104 {collectionName, columns[], calcColumns[{type, column, nickName}], groupColumns[],
     * sortColumns[{column, type}], command (where clause as JSON text), offset, limit}
     * -> {result:[rows], total (rows matched before offset/limit)}.
     */
    private synchronized Reply queryByCommand(Request request) throws Exception {
        JSONObject json = request.json;
        String collection = text(json, "collectionName");
        if (collection == null) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "缺少集合名");
        }
        String command = text(json, "command");
        SqlWhere where = DBUtil.parseWhere(command == null ? null : new JSONObject(command));
        String table = DBUtil.quoteName(collection);
        String whereSql = where.selection == null ? "" : " WHERE " + where.selection;
        List<String> columns = new ArrayList<>();
        JSONArray names = json.optJSONArray("columns");
        for (int i = 0; names != null && i < names.length(); i++) {
            columns.add(DBUtil.quoteName(names.getString(i)));
        }
        JSONArray calc = json.optJSONArray("calcColumns");
        for (int i = 0; calc != null && i < calc.length(); i++) {
            JSONObject c = calc.getJSONObject(i);
            String type = c.getString("type");
            if (!type.matches("[A-Za-z]+")) {
                return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "计算列类型错误: " + type);
            }
            columns.add(type + "(" + DBUtil.quoteName(c.getString("column")) + ") AS " + DBUtil.quoteName(c.getString("nickName")));
        }
        List<String> groups = new ArrayList<>();
        JSONArray group = json.optJSONArray("groupColumns");
        for (int i = 0; group != null && i < group.length(); i++) {
            groups.add(DBUtil.quoteName(group.getString(i)));
        }
        columns.addAll(groups);
        List<String> sorts = new ArrayList<>();
        JSONArray sort = json.optJSONArray("sortColumns");
        for (int i = 0; sort != null && i < sort.length(); i++) {
            JSONObject s = sort.getJSONObject(i);
            sorts.add(DBUtil.quoteName(s.getString("column")) + ("DESC".equalsIgnoreCase(s.optString("type")) ? " DESC" : " ASC"));
        }
        String body = " FROM " + table + whereSql + (groups.isEmpty() ? "" : " GROUP BY " + DBUtil.join(groups, ","));
        int limit = json.optInt("limit", 0);
        int offset = json.optInt("offset", 0);
        String sql = "SELECT " + (columns.isEmpty() ? "*" : DBUtil.join(columns, ",")) + body
                + (sorts.isEmpty() ? "" : " ORDER BY " + DBUtil.join(sorts, ","))
                + " LIMIT " + (limit > 0 ? limit : -1) + " OFFSET " + Math.max(offset, 0);
        JSONArray result = select(collection, sql, where.selectionArgs);
        JSONArray count = select(collection, "SELECT COUNT(*) AS n FROM (SELECT 1" + body + ")", where.selectionArgs);
        return Reply.ok().put("result", result).put("total", count.getJSONObject(0).getInt("n"));
    }

    /** 3112 {appId, domain, sql} -> {data:[rows], duration (ms), state:[column names]}; read-only SQL over all collections. */
    private synchronized Reply queryStatistics(Request request) throws Exception {
        String sql = text(request.json, "sql");
        if (sql == null) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "缺少查询语句");
        }
        if (!sql.trim().toLowerCase().startsWith("select")) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "只支持查询语句");
        }
        long start = System.currentTimeMillis();
        JSONArray state = new JSONArray();
        JSONArray data;
        try {
            data = select(null, sql, null, state);
        } catch (RuntimeException e) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "查询语句错误: " + e.getMessage());
        }
        return Reply.ok().put("data", data).put("duration", System.currentTimeMillis() - start).put("state", state);
    }

    /**
     * 3103 {synControl:[{tableName, pLogId, parentTableName}], count, userUniId} -> {data:[{tableName,
     * hasData, updates:[rows], deletes:[guid], pLogId}]}: per table the changes after its pLogId, at
     * most count, oldest first. A table is "modelId&AppID" or "collection&AppID"; its rows are those of
     * the collection before '&'.
     */
    private synchronized Reply downSync(Request request) throws Exception {
        JSONArray controls = request.json.optJSONArray("synControl");
        int count = request.json.optInt("count", 100);
        JSONArray data = new JSONArray();
        for (int i = 0; controls != null && i < controls.length(); i++) {
            JSONObject control = controls.getJSONObject(i);
            String tableName = control.getString("tableName");
            long after = control.optLong("pLogId");
            int amp = tableName.indexOf('&');
            List<Row> changed = new ArrayList<>();
            for (Row row : rows(amp < 0 ? tableName : tableName.substring(0, amp)).values()) {
                if (row.logId > after) {
                    changed.add(row);
                }
            }
            changed.sort((a, b) -> Long.compare(a.logId, b.logId));
            JSONArray updates = new JSONArray();
            JSONArray deletes = new JSONArray();
            long last = after;
            for (Row row : changed.subList(0, Math.min(count, changed.size()))) {
                if (row.deleted) {
                    deletes.put(row.values.getString("_guid"));
                } else {
                    updates.put(row.values);
                }
                last = row.logId;
            }
            data.put(new JSONObject().put("tableName", tableName).put("hasData", !changed.isEmpty())
                    .put("updates", updates).put("deletes", deletes).put("pLogId", last));
        }
        return Reply.ok().put("data", data);
    }

    /** 6101 {data: behaviour record {guid, appId, …, data:{_guid, _modelId, …}}} -> {data: the row as stored}. */
    private synchronized Reply upBehaviorData(Request request) throws Exception {
        JSONObject record = request.json.optJSONObject("data");
        JSONObject row = record == null ? null : record.optJSONObject("data");
        String modelId = text(row, "_modelId");
        if (modelId == null) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "行为数据缺少模型");
        }
        if (row.optInt("_status") == 1 && row.has("_guid")) {
            deleteRow(modelId, row.getString("_guid"));
            return Reply.ok().put("data", row);
        }
        return Reply.ok().put("data", putRow(modelId, row));
    }

    // ------------------------------------------------------------------ resources

    /** 1103 {idList, type} -> {dataInfoList}: one info per id, {resourceId, status:1} for an unknown one. */
    private synchronized Reply queryResources(Request request) throws Exception {
        JSONArray ids = request.json.optJSONArray("idList");
        JSONArray infos = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Resource resource = resources.get(ids.getString(i));
            infos.put(resource == null
                    ? new JSONObject().put("resourceId", ids.getString(i)).put("status", RESOURCE_STATUS_MISSING)
                    : info(resource));
        }
        return Reply.ok().put("dataInfoList", infos);
    }

    /** 1101 {resourceId "base@n", md5} + the partition's bytes as attachment -> {resourceInfo}. */
    private synchronized Reply upPartition(Request request) throws Exception {
        String resourceId = text(request.json, "resourceId");
        byte[] bytes = request.attachment;
        if (resourceId == null || resourceId.indexOf('@') < 0 || bytes == null || bytes.length == 0) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "分片参数错误");
        }
        if (!MD5Util.bytesMd5(bytes).equalsIgnoreCase(text(request.json, "md5"))) {
            return Reply.error(CODE_CHECK_FAILED, "分片校验失败: " + resourceId);
        }
        putResource(resourceId, null, null, bytes);
        return Reply.ok().put("resourceInfo", info(resources.get(resourceId)));
    }

    /** 1102 {resourceId, fileName, partResourceIdList, md5, mimeType, thumbnail, behaviorParams} -> {resourceInfo}. */
    private synchronized Reply upComplete(Request request) throws Exception {
        String resourceId = text(request.json, "resourceId");
        JSONArray parts = request.json.optJSONArray("partResourceIdList");
        if (resourceId == null || parts == null || parts.length() == 0) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "缺少分片");
        }
        Set<String> partIds = new LinkedHashSet<>();
        for (int i = 0; i < parts.length(); i++) {
            partIds.add(parts.getString(i));
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (String partId : partIds) {
            Resource part = resources.get(partId);
            if (part == null) {
                return Reply.error(CODE_NOT_FOUND, "分片不存在: " + partId);
            }
            whole.write(part.bytes);
        }
        byte[] bytes = whole.toByteArray();
        if (!MD5Util.bytesMd5(bytes).equalsIgnoreCase(text(request.json, "md5"))) {
            return Reply.error(CODE_CHECK_FAILED, "文件校验失败: " + resourceId);
        }
        putResource(resourceId, text(request.json, "fileName"), text(request.json, "mimeType"), bytes);
        return Reply.ok().put("resourceInfo", info(resources.get(resourceId)));
    }

    /** 1104 {resourceId, offset, length} -> {resourceInfo:{…, content: base64 of that chunk}}. */
    private synchronized Reply download(Request request) throws Exception {
        String resourceId = text(request.json, "resourceId");
        Resource resource = resourceId == null ? null : resources.get(resourceId);
        if (resource == null || resourceId.indexOf('@') >= 0) {
            return Reply.error(CODE_NOT_FOUND, "资源不存在: " + resourceId);
        }
        long offset = request.json.optLong("offset");
        int length = request.json.optInt("length");
        if (offset < 0 || offset > resource.bytes.length || length <= 0) {
            return Reply.error(GdpStandInServer.CODE_BAD_REQUEST, "下载范围错误");
        }
        byte[] chunk = Arrays.copyOfRange(resource.bytes, (int) offset, (int) Math.min(resource.bytes.length, offset + length));
        return Reply.ok().put("resourceInfo", info(resource).put("content", Base64Util.encode(chunk)));
    }

    private static JSONObject info(Resource resource) throws JSONException {
        return new JSONObject().put("resourceId", resource.resourceId).put("fileName", resource.fileName)
                .put("mimeType", resource.mimeType).put("size", resource.bytes.length)
                .put("md5", MD5Util.bytesMd5(resource.bytes)).put("status", RESOURCE_STATUS_NORMAL)
                .put("createTime", resource.createTime);
    }

    // ------------------------------------------------------------------ apps

    /**
     * 2103 {appIds[], appSyncCtls[{appId, domain, serverId, version}]} -> {appInfoList, timestamp,
     * hasUpdate}: the apps asked for (all when appIds is empty); hasUpdate 1 when one is newer than
     * the version the client holds.
     */
    private synchronized Reply appInfos(Request request) throws Exception {
        JSONArray ids = request.json.optJSONArray("appIds");
        Map<String, Integer> held = new LinkedHashMap<>();
        JSONArray ctls = request.json.optJSONArray("appSyncCtls");
        for (int i = 0; ctls != null && i < ctls.length(); i++) {
            JSONObject ctl = ctls.getJSONObject(i);
            held.put(AppID.build(ctl.optString("appId"), ctl.optString("domain"), null).getAppIdWithDomain(), ctl.optInt("version"));
        }
        JSONArray list = new JSONArray();
        boolean newer = false;
        for (JSONObject app : apps.values()) {
            String id = app.getString("appIdWithDomain");
            if (ids != null && ids.length() > 0 && !contains(ids, id)) {
                continue;
            }
            JSONObject info = new JSONObject(app.toString());
            info.remove("settings");
            list.put(info);
            newer |= !held.containsKey(id) || held.get(id) < app.optInt("version");
        }
        return Reply.ok().put("appInfoList", list).put("timestamp", System.currentTimeMillis()).put("hasUpdate", newer ? 1 : 0);
    }

    /** 2104 {appIdList} -> {appSettings:{<id as asked>:[{key, name, value}]}}. */
    private synchronized Reply appSettings(Request request) throws Exception {
        JSONArray ids = request.json.optJSONArray("appIdList");
        JSONObject settings = new JSONObject();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject app = apps.get(AppID.fromFormatString(ids.getString(i)).getAppIdWithDomain());
            if (app != null) {
                settings.put(ids.getString(i), app.optJSONArray("settings") == null ? new JSONArray() : app.getJSONArray("settings"));
            }
        }
        return Reply.ok().put("appSettings", settings);
    }

    private static boolean contains(JSONArray ids, String appIdWithDomain) {
        for (int i = 0; i < ids.length(); i++) {
            if (AppID.fromFormatString(ids.optString(i)).getAppIdWithDomain().equals(appIdWithDomain)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ SQL over the collections

    private JSONArray select(String collection, String sql, String[] args) {
        return select(collection, sql, args, null);
    }

    /**
     * Runs one query on a fresh in-memory database holding the collection (all when null) as tables
     * named after it; columnNames, when given, receives the result's column names.
     */
    private JSONArray select(String collection, String sql, String[] args, JSONArray columnNames) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Cursor cursor = null;
        try {
            for (Map.Entry<String, LinkedHashMap<String, Row>> entry : collections.entrySet()) {
                if (collection == null || collection.equals(entry.getKey())) {
                    createTable(db, entry.getKey(), entry.getValue());
                }
            }
            if (collection != null && !collections.containsKey(collection)) {
                createTable(db, collection, new LinkedHashMap<String, Row>());
            }
            cursor = db.rawQuery(sql, args);
            for (int i = 0; columnNames != null && i < cursor.getColumnCount(); i++) {
                columnNames.put(cursor.getColumnName(i));
            }
            return DBUtil.cursorToJson(cursor);
        } finally {
            DBUtil.closeCursor(cursor);
            db.close();
        }
    }

    private static void createTable(SQLiteDatabase db, String name, Map<String, Row> rows) {
        // a column whose values are all numbers gets NUMERIC affinity (so "level = '2'" matches 2), else TEXT
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("_guid", "TEXT");
        for (Row row : rows.values()) {
            for (Iterator<String> keys = row.values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.values.opt(key);
                boolean number = value instanceof Number || value instanceof Boolean || value == JSONObject.NULL;
                if (!"TEXT".equals(columns.get(key))) {
                    columns.put(key, number ? "NUMERIC" : "TEXT");
                }
            }
        }
        List<String> quoted = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            quoted.add(DBUtil.quoteName(column.getKey()) + " " + column.getValue());
        }
        db.execSQL("CREATE TABLE " + DBUtil.quoteName(name) + " (" + DBUtil.join(quoted, ",") + ")");
        for (Row row : rows.values()) {
            if (!row.deleted) {
                ContentValues values = new ContentValues();
                DBUtil.jsonToContentValues(row.values, values);
                db.insert(DBUtil.quoteName(name), null, values);
            }
        }
    }

    private static String text(JSONObject json, String key) {
        return json == null || json.isNull(key) || json.optString(key).isEmpty() ? null : json.optString(key);
    }
}
