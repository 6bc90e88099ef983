/*
 * Handles a user's apps end to end: app records in the user database, host-set server infos in the
 * settings store, package files with their unpacked version directories, and the model tables each
 * app's data model needs. Server sync goes through AppManager. downloadApp and checkApps compare
 * its result with getLocalVersion and call downloadPackage, which keeps version.zip only after its
 * MD5 matches packageSign and then saves the record. After that, unzipApp unpacks the version and
 * initAppDB reads dataModel.json through getAppResManager, creating or widening tables with
 * createModelTables.
 */
package com.zalderia.blueprint.appmanager;

import android.text.TextUtils;

import com.zalderia.blueprint.appmanager.db.AppInfoDB;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.host.model.BpAppServerInfo;
import com.zalderia.blueprint.remoteresource.download.ResourceDownloadTask;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.syncmanager.AppManager;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.IoUtils;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MD5Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 应用管理：用户的应用记录、宿主设置的应用服务信息、应用包（下载、签名校验、解压）和应用数据库。
 * <p>
 * 应用目录（LantuFileLocationConfig.getApplicationDir）中，版本 n 的应用包为 n.zip，解压后为目录 n/。
 */
public class AppUtil {

    public static final String TAG = "BLUEPRINT_APP";

    /**
     * downloadApp / downloadPackage 的结果
     */
    public static final int STATUS_NO_UPDATE = 0;
    public static final int STATUS_DOWNLOADED = 1;
    /**
     * Also returned when the record has no package resource or the downloaded file cannot be moved
     * into place, not only for network faults.
     */
    public static final int STATUS_NET_ERROR = -1;
    public static final int STATUS_SIGN_ERROR = -2;

    /**
     * 宿主设置的应用服务信息存在配置库 settings 中，键为此前缀 + userId
     */
    public static final String SETTING_HOST_SERVER_INFOS = "bp_host_server_infos_";

    // ------------------------------------------------------------------ 应用记录

    /**
     * 用户的应用记录（用户数据库的 _appInfo 表）
     */
    public static AppInfoDB getAppInfoStorage(String userId) {
        // Each call wraps the user's database in a new AppInfoDB; nothing is cached here.
        return new AppInfoDB(DBController.getInstance().getUserDatabase(userId));
    }

    /**
     * 用户已有的应用记录，没有时为 null
     */
    public static AppInfo getAppInfo(String userId, String appIdWithDomainServer) {
        // An empty id returns before the user database is opened.
        if (TextUtils.isEmpty(appIdWithDomainServer)) {
            return null;
        }
        return getAppInfoStorage(userId).getAppInfo(appIdWithDomainServer);
    }

    /**
     * 应用信息的 JSON（name 按 lang 取值），没有该应用时为 null
     */
    public static Object getAppInfo(String userId, String appIdWithDomainServer, String lang) {
        AppInfo info = getAppInfo(userId, appIdWithDomainServer);
        if (info == null) {
            return null;
        }
        // If the record cannot be turned into JSON, null is returned, just as for a missing app.
        JSONObject json = JsonUtil.toJSONObject(info);
        if (json != null) {
            JsonUtil.put(json, "name", getAppName(info.getName(), lang));
        }
        return json;
    }

    /**
     * 用户的全部应用（未排序）
     */
    public static List<BpApp> getAppList(String userId) {
        return getAppInfoStorage(userId).getApps();
    }

    /**
     * 置顶或取消置顶；没有该应用时返回 false
     */
    public static boolean updateAppTop(String userId, String appIdWithDomainServer, boolean isTop, long topTime) {
        return getAppInfoStorage(userId).updateTop(appIdWithDomainServer, isTop, topTime);
    }

    /**
     * 应用显示的名称。名称可以是按语言给出的 JSON（如 {"zh":"..","en":".."}），取当前语言的；
     * 没有名称时为 ""。
     */
    public static String getAppName(AppInfo info) {
        return getAppName(info == null ? null : info.getName(), Locale.getDefault().getLanguage());
    }

    /**
     * Plain text comes back unchanged and untrimmed. Text starting with { that does not parse, or
     * parses to {}, also comes back as is. Example: {"zh":"A","en":"B"} with lang en gives B; with
     * lang fr or an empty lang it falls back to the value of the first key that keys() yields.
     */
    public static String getAppName(String name, String lang) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String text = name.trim();
        if (!text.startsWith("{")) {
            return name;
        }
        JSONObject names = JsonUtil.toJSONObject(text);
        if (names == null || names.length() == 0) {
            return name;
        }
        if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(names.optString(lang))) {
            return names.optString(lang);
        }
        // names is non-empty here, so keys.next() always has a key.
        Iterator<String> keys = names.keys();
        return names.optString(keys.next());
    }

    // ------------------------------------------------------------------ 宿主设置的应用服务信息

    /**
     * 宿主为用户设置的应用服务信息（BpSDKInstance.setAppList），没有时为空表
     */
    public static List<BpAppServerInfo> getHostServerInfos(String userId) {
        // The list is stored as JSON under the prefix plus userId. A missing value, an empty one,
        // or one parseList cannot read all give a new empty list, so callers never get null.
        String json = DBController.getInstance().getSettings().getString(SETTING_HOST_SERVER_INFOS + userId, null);
        List<BpAppServerInfo> infos = TextUtils.isEmpty(json) ? null : JsonUtil.parseList(json, BpAppServerInfo.class);
        return infos == null ? new ArrayList<BpAppServerInfo>() : infos;
    }

    public static void saveAppServerInfos(String userId, List<BpAppServerInfo> serverInfos) {
        // A null list is stored as an empty JSON list, so reading it back gives an empty list.
        DBController.getInstance().getSettings().putString(SETTING_HOST_SERVER_INFOS + userId,
                JsonUtil.toJson(serverInfos == null ? new ArrayList<BpAppServerInfo>() : serverInfos));
    }

    // ------------------------------------------------------------------ 应用包

    /**
     * 应用包文件：应用目录下的 version.zip
     */
    public static File getPackageFile(String userId, String appIdWithDomainServer, int version) {
        // Example: version 3 gives <appDir>/3.zip.
        String appDir = LantuFileLocationConfig.newInstance().getApplicationDir(userId, appIdWithDomainServer);
        return new File(appDir, version + ".zip");
    }

    /**
     * 应用目录中最高的版本（n.zip 或目录 n），没有时为 -1
     */
    public static int getLocalVersion(String userId, String appIdWithDomainServer) {
        String appDir = LantuFileLocationConfig.newInstance().getApplicationDir(userId, appIdWithDomainServer);
        String[] names = new File(appDir).list();
        int latest = -1;
        if (names != null) {
            for (String name : names) {
                // Example: entries 3.zip, 4, 4.unzip and 3.zip.download give 3 and 4 and skip the
                // rest, so the result is 4. A bare zip counts as a local version even before it is
                // unpacked.
                String version = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
                try {
                    latest = Math.max(latest, Integer.parseInt(version));
                } catch (NumberFormatException e) {
                    // 其它文件
                }
            }
        }
        return latest;
    }

    /**
     * 把 version.zip 解压到版本目录。解压失败时返回 false（不留下不完整的目录）；没有应用包时
     * 没有可解压的，返回 true，版本目录仍不存在（调用者再去下载）。
     */
    public static boolean unzipApp(String userId, String appIdWithDomainServer, int version) {
        File zip = getPackageFile(userId, appIdWithDomainServer, version);
        File target = LantuFileLocationConfig.newInstance().getApplicationDirFile(userId, appIdWithDomainServer, version);
        if (!zip.isFile()) {
            LogUtil.warn(TAG, "no package " + zip);
            return true;
        }
        // Unpacking goes to a sibling <n>.unzip directory, cleared first so leftovers from an
        // earlier failed run are not mixed in. The live version directory is deleted only after
        // the whole archive has extracted.
        File temp = new File(target.getParentFile(), target.getName() + ".unzip");
        deleteDir(temp);
        try {
            unzip(zip, temp);
            deleteDir(target);
            // A failed rename throws into the catch below, which reports it and removes the temp
            // directory.
            if (!temp.renameTo(target)) {
                throw new IOException("rename failed: " + temp);
            }
            return true;
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
            deleteDir(temp);
            return false;
        }
    }

    public static void unzip(File zip, File targetDir) throws IOException {
        // The trailing separator makes the prefix check exact. With target /a/3, an entry
        // resolving to /a/30/x, or to /a/4/x via ../4/x, does not start with /a/3/ and stops the
        // whole extraction with an IOException.
        String rootPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are made here because an archive may list files without
                // separate directory entries.
                file.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    int n;
                    // read returns only the current entry's bytes and -1 at its end, so each file
                    // gets exactly its own content.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    IoUtils.closeQuietly(out);
                }
            }
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static void deleteDir(File file) {
        // A null or missing path is a no-op.
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        // Children go first, depth first, since File.delete does not remove a non-empty directory.
        // Failed deletes are ignored.
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    /**
     * 应用某个版本的资源（app.json、dataModel.json…），版本目录无效时为 null
     */
    public static ApplicationResManager getAppResManager(String userId, String appIdWithDomainServer, int version) {
        File dir = LantuFileLocationConfig.newInstance().getApplicationDirFile(userId, appIdWithDomainServer, version);
        return ApplicationResManager.obtain(appIdWithDomainServer, version, dir.getAbsolutePath());
    }

    // ------------------------------------------------------------------ 应用数据库

    /**
     * 按应用某个版本的 dataModel.json 在用户数据库中建好模型表（已有的表补上新增的列）。
     * 没有数据模型时什么也不做；建表失败抛出异常。
     */
    public static void initAppDB(String userId, String appIdWithDomainServer, int version) {
        ApplicationResManager resManager = getAppResManager(userId, appIdWithDomainServer, version);
        // A null resource manager leaves the database untouched.
        if (resManager != null) {
            createModelTables(DBController.getInstance().getUserDatabase(userId), appIdWithDomainServer,
                    resManager.getDataModelInfo());
        }
    }

    /**
     * 用已加载的应用资源为用户建好模型表（例如先打开应用、后登录的用户）
     */
    public static void initAppRes(String userId, ApplicationResManager resManager, String appIdWithDomainServer) {
        if (resManager == null || TextUtils.isEmpty(appIdWithDomainServer)) {
            return;
        }
        createModelTables(DBController.getInstance().getUserDatabase(userId), appIdWithDomainServer,
                resManager.getDataModelInfo());
    }

    /**
     * 每个有表的模型一张表（AppDBUtil.getTableName）：系统列 _guid（主键）、_modelId、_status（1 为已删除）、
     * _updateTime、_read、_message，加上模型的属性列。
     */
    public static void createModelTables(ISQLiteDatabase2 db, String appIdWithDomainServer, AppDataModelInfo dataModelInfo) {
        // Models without an id, or of type MODEL_TYPE_NO_TABLE, get no table. A missing table is
        // created with the system columns plus the model's properties. An existing one only gains
        // columns for properties it lacks; columns are never dropped or retyped here.
        if (dataModelInfo == null || dataModelInfo.getModels() == null) {
            return;
        }
        for (AppDataModelInfo.ModelInfo model : dataModelInfo.getModels()) {
            if (model == null || TextUtils.isEmpty(model.getModelId())
                    || model.getType() == AppDataModelInfo.MODEL_TYPE_NO_TABLE) {
                continue;
            }
            String table = AppDBUtil.getTableName(appIdWithDomainServer, model.getModelId());
            // An empty column list is taken to mean the table does not exist yet.
            List<String> columns = DBUtil.getColumnNames(db, table);
            if (columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                        .append(" (_guid TEXT PRIMARY KEY, _modelId TEXT, _status INTEGER DEFAULT 0, ")
                        .append("_updateTime INTEGER DEFAULT 0, _read INTEGER DEFAULT 0, _message TEXT");
                // Seeded with the system columns so that a property named like one of them, or
                // listed twice, is not declared a second time.
                List<String> created = new ArrayList<>(SYSTEM_COLUMNS);
                if (model.getProperties() != null) {
                    for (AppDataModelInfo.ModelProperty property : model.getProperties()) {
                        if (property != null && !TextUtils.isEmpty(property.getName())
                                && !created.contains(property.getName())) {
                            created.add(property.getName());
                            sql.append(", ").append(AppDBUtil.quoteName(property.getName()))
                                    .append(' ').append(columnType(property.getType()));
                        }
                    }
                }
                sql.append(')');
                db.execSQL(sql.toString());
            } else if (model.getProperties() != null) {
                for (AppDataModelInfo.ModelProperty property : model.getProperties()) {
                    if (property != null && !TextUtils.isEmpty(property.getName())
                            && !columns.contains(property.getName())) {
                        // Adding the name here stops a property listed twice from producing a
                        // second ALTER. Example: a table with the system columns and title, and
                        // properties title, count, count, gets one ALTER for count.
                        columns.add(property.getName());
                        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + AppDBUtil.quoteName(property.getName())
                                + ' ' + columnType(property.getType()));
                    }
                }
            }
        }
    }

    /**
     * Must list the same names as the CREATE statement above, since it is used to skip properties
     * that clash with them.
     */
    public static final List<String> SYSTEM_COLUMNS = Collections.unmodifiableList(Arrays.asList(
            "_guid", "_modelId", "_status", "_updateTime", "_read", "_message"));

    /**
     * Long, boolean and date properties map to INTEGER and double to REAL. Every other value,
     * including unknown types, maps to TEXT.
     */
    public static String columnType(int propertyType) {
        switch (propertyType) {
            case AppDataModelInfo.MODEL_PROPERTY_TYPE_LONG:
            case AppDataModelInfo.MODEL_PROPERTY_TYPE_BOOLEAN:
            case AppDataModelInfo.MODEL_PROPERTY_TYPE_DATE:
                return "INTEGER";
            case AppDataModelInfo.MODEL_PROPERTY_TYPE_DOUBLE:
                return "REAL";
            default:
                return "TEXT";
        }
    }

    // ------------------------------------------------------------------ 服务器

    /**
     * 从服务器同步用户在该服务器上的应用（appIds 为 null 时为全部），并下载本地还没有的应用包。
     * 网络失败时什么也不做。
     */
    public static void checkApps(String userId, String serverId, List<String> appIds) {
        // A null list means the sync failed. Only apps with no local version (-1) are downloaded
        // here, and download results are not checked. Newer versions of installed apps are left to
        // downloadApp.
        List<AppInfo> infos = AppManager.getInstance().syncAppInfo(userId, serverId, appIds);
        if (infos == null) {
            return;
        }
        for (AppInfo info : infos) {
            String appId = info.getAppIdWithDomainServer();
            if (getLocalVersion(userId, appId) < 0) {
                downloadPackage(userId, info);
            }
        }
    }

    /**
     * 服务器上有更新的版本（refresh 时版本相同也重新下载）就下载它的应用包。
     *
     * @return 1 下载了新的应用包，0 本地已是最新（或服务器没有该应用），-1 网络错误或下载失败，-2 签名校验失败
     */
    public static int downloadApp(String userId, String appIdWithDomainServer, boolean refresh) {
        AppID appID = AppID.fromFormatString(appIdWithDomainServer);
        List<String> appIds = new ArrayList<>();
        appIds.add(appIdWithDomainServer);
        // The server id comes from the formatted app id, and only this one app is asked for.
        List<AppInfo> infos = AppManager.getInstance().syncAppInfo(userId, appID.getServerID(), appIds);
        if (infos == null) {
            return STATUS_NET_ERROR;
        }
        AppInfo serverInfo = null;
        // If the server lists the app more than once, the last match wins.
        for (AppInfo info : infos) {
            if (TextUtils.equals(info.getAppIdWithDomainServer(), appIdWithDomainServer)) {
                serverInfo = info;
            }
        }
        if (serverInfo == null) {
            return STATUS_NO_UPDATE;
        }
        int localVersion = getLocalVersion(userId, appIdWithDomainServer);
        // Example: local 3 and server 4 downloads; server 3 downloads only with refresh; server 2
        // never does. With nothing local (-1), any server version of 0 or more downloads.
        if (serverInfo.getVersion() < localVersion || (!refresh && serverInfo.getVersion() == localVersion)) {
            return STATUS_NO_UPDATE;
        }
        return downloadPackage(userId, serverInfo);
    }

    /**
     * 下载应用包（资源 packageResourceId）为 version.zip。只有与 packageSign 一致（MD5）的包才保留，
     * 并保存应用记录。
     *
     * @return 1 成功，-1 下载失败，-2 签名校验失败
     */
    public static int downloadPackage(String userId, AppInfo info) {
        String appIdWithDomainServer = info.getAppIdWithDomainServer();
        if (TextUtils.isEmpty(info.getPackageResourceId())) {
            LogUtil.warn(TAG, "no package resource for " + appIdWithDomainServer);
            return STATUS_NET_ERROR;
        }
        File zip = getPackageFile(userId, appIdWithDomainServer, info.getVersion());
        // The download goes to <n>.zip.download, deleted first so a stale partial file is not
        // taken for a fresh one. The real zip is replaced only after the check passes.
        File temp = new File(zip.getParentFile(), zip.getName() + ".download");
        temp.delete();
        String serverId = AppID.fromFormatString(appIdWithDomainServer).getServerID();
        ResourceDownloadTask task = new ResourceDownloadTask(userId, serverId, info.getPackageResourceId(),
                temp.getAbsolutePath());
        // run executes on the calling thread, so this method blocks until the download ends.
        // Success is judged only by the temp file existing.
        task.run();
        if (!temp.isFile()) {
            return STATUS_NET_ERROR;
        }
        String md5 = MD5Util.fileMd5(temp);
        // An empty packageSign fails the check. The comparison ignores case, so upper- and
        // lower-case hex digests match.
        if (TextUtils.isEmpty(info.getPackageSign()) || !info.getPackageSign().equalsIgnoreCase(md5)) {
            LogUtil.warn(TAG, "package sign mismatch: " + appIdWithDomainServer + " v" + info.getVersion());
            temp.delete();
            return STATUS_SIGN_ERROR;
        }
        zip.delete();
        if (!temp.renameTo(zip)) {
            temp.delete();
            return STATUS_NET_ERROR;
        }
        // The record is saved only once the package is in place, so a failed download leaves any
        // previous record as it was.
        getAppInfoStorage(userId).save(info);
        return STATUS_DOWNLOADED;
    }

    /**
     * 描述一个可下载的新版本（AppDownloadAction.download 执行下载）
     */
    public static AppDownloadAction createDownloadAction(String storage, AppInfo appInfo) {
        // Builds the action without downloading; the blocking work happens later, when the caller
        // invokes download.
        return new AppDownloadAction(storage, appInfo);
    }
}
