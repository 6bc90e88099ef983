/*
 * Keeps the user's app records in step with a server and derives what the host's app list shows
 * from each app's local data. syncAppInfo is the main path: it gathers the local versions of the
 * matching apps, sends the 2103 request, completes each returned id, fetches settings through
 * syncAppSettings, saves each record and posts an AppDataChangeAction on RxBus. getLatestMessage
 * and getUnreadCount both start from getMessageModels, which reads the models of the newest local
 * package, and then query AppDB model by model, so one failing model does not stop the rest. The
 * network calls block the calling thread.
 */
package com.zalderia.blueprint.syncmanager;

import android.text.TextUtils;

import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.appmanager.db.AppInfoDB;
import com.zalderia.blueprint.appmanager.protocol.model.AppInfoSynchByIdRequest;
import com.zalderia.blueprint.appmanager.protocol.model.AppInfoSynchResponse;
import com.zalderia.blueprint.appmanager.protocol.model.AppSettingsSyncRequest;
import com.zalderia.blueprint.appmanager.protocol.model.AppSettingsSyncResponse;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.apppackage.model.AppSyncCtl;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.database.AppConfigModel;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.database.AppInfo;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.datamanager.protocol.DataProtocol;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's apps as the server knows them (app info 2103, app settings 2104), and what the
 * host's app list shows of each app's local data (latest message, unread count).
 */
public class AppManager {

    /**
     * Created eagerly; it holds no fields, so sharing it carries no state from one call to the
     * next.
     */
    private static final AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Syncs one app of the user from its server.
     */
    public void syncApp(String userId, String appIdWithDomainServer) {
        // A one-item list, so only this app is asked for; its server id is parsed from the same
        // string.
        List<String> appIds = new ArrayList<>();
        appIds.add(appIdWithDomainServer);
        syncAppInfo(userId, AppID.fromFormatString(appIdWithDomainServer).getServerID(), appIds);
    }

    /**
     * Asks the server (2103) for the user's apps on it — those in appIds, or all when appIds is
     * null — sending the versions held locally; then their settings (2104). The records are saved
     * and an AppDataChangeAction tells the pages. Blocks until done.
     *
     * @return the apps the server returned (ids completed), or null when a request failed
     */
    public List<AppInfo> syncAppInfo(String userId, String serverId, List<String> appIds) {
        AppInfoDB appInfoDB = AppUtil.getAppInfoStorage(userId);
        List<AppSyncCtl> syncCtls = new ArrayList<>();
        // Only local apps of this server go into the sync controls; with appIds null, every local
        // app of the server is included with its version.
        for (BpApp app : appInfoDB.getApps()) {
            AppID appID = AppID.fromFormatString(app.getAppId());
            if (sameServer(appID.getServerID(), serverId) && (appIds == null || appIds.contains(app.getAppId()))) {
                syncCtls.add(new AppSyncCtl(appID.getAppId(), appID.getDomain(), appID.getServerID(), app.getVersion()));
            }
        }
        AppInfoSynchByIdRequest request = new AppInfoSynchByIdRequest();
        request.setAccountId(userId);
        request.setServerId(serverId);
        // A null appIds is sent as an empty array rather than null.
        request.setAppIds(appIds == null ? new String[0] : appIds.toArray(new String[0]));
        request.setAppSyncCtls(syncCtls.toArray(new AppSyncCtl[0]));
        NetResponse response = DataProtocol.requestBlocking(request, AppInfoSynchResponse.class);
        // A successful response of another type is treated as a failure too; returning null lets
        // callers tell failure apart from an empty list.
        if (!response.isSuccess() || !(response instanceof AppInfoSynchResponse)) {
            LogUtil.warn("BLUEPRINT_NET", "app info sync failed: " + response.getStateDesc());
            return null;
        }
        List<AppInfo> infos = ((AppInfoSynchResponse) response).getAppInfoList();
        // A missing list is treated as empty: the settings step is skipped, nothing is saved and
        // an action with count 0 is still posted.
        if (infos == null) {
            infos = new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        for (AppInfo info : infos) {
            // Ids must be completed first, because the settings request and the settings map both
            // use appIdWithDomainServer.
            completeIds(info, serverId);
            ids.add(info.getAppIdWithDomainServer());
        }
        if (!ids.isEmpty()) {
            // Settings are written into these same AppInfo objects, so the save below stores them;
            // if the settings request fails, the records are saved with whatever settings the
            // server returned.
            syncAppSettings(userId, serverId, ids, infos);
        }
        for (AppInfo info : infos) {
            AppInfo local = appInfoDB.getAppInfo(info.getAppIdWithDomainServer());
            // When the server sends no role tags (null), the local ones are kept; only a non-null
            // value from the server replaces them.
            if (local != null && info.getUserRoleTags() == null) {
                info.setUserRoleTags(local.getUserRoleTags());
            }
            appInfoDB.save(info);
        }
        // Posted after every successful 2103 answer, even when it held no apps.
        AppDataChangeAction action = AppDataChangeAction.newInstance(userId, null);
        action.setAppInfoChanged(infos.size());
        RxBus.getInstance().post(action);
        return infos;
    }

    /**
     * 2104: the settings of the apps, put into their infos. A failed request leaves the settings
     * as they are.
     */
    public void syncAppSettings(String userId, String serverId, List<String> appIds, List<AppInfo> infos) {
        AppSettingsSyncRequest request = new AppSettingsSyncRequest();
        request.setAccountId(userId);
        request.setServerId(serverId);
        request.setAppIdList(appIds.toArray(new String[0]));
        NetResponse response = DataProtocol.requestBlocking(request, AppSettingsSyncResponse.class);
        if (!response.isSuccess() || !(response instanceof AppSettingsSyncResponse)) {
            LogUtil.warn("BLUEPRINT_NET", "app settings sync failed: " + response.getStateDesc());
            return;
        }
        Map<String, List<AppConfigModel>> settings = ((AppSettingsSyncResponse) response).getAppSettings();
        if (settings == null) {
            return;
        }
        // Counts only the infos the map has settings for; for example, 3 infos with 2 keys in the
        // map give 2, and the third keeps its settings.
        int changed = 0;
        for (AppInfo info : infos) {
            List<AppConfigModel> appSettings = settings.get(info.getAppIdWithDomainServer());
            if (appSettings != null) {
                info.setAppSettings(appSettings);
                changed++;
            }
        }
        // Posted even when changed is 0, but not after a failed request or a null map.
        AppDataChangeAction action = AppDataChangeAction.newInstance(userId, null);
        action.setAppSettingChanged(changed);
        RxBus.getInstance().post(action);
    }

    /**
     * Fills in appIdWithDomain / appIdWithDomainServer from appId, domain and the server asked.
     */
    public static void completeIds(AppInfo info, String serverId) {
        // The full id is preferred when present; otherwise appId is parsed, and the missing parts
        // are filled below.
        AppID appID = AppID.fromFormatString(TextUtils.isEmpty(info.getAppIdWithDomainServer())
                ? info.getAppId() : info.getAppIdWithDomainServer());
        // The info's domain is used only when the parsed id has none, and serverId only when the
        // parsed server is empty.
        if (!appID.isAppIdWithDomain()) {
            appID.setDomain(info.getDomain());
        }
        if (TextUtils.isEmpty(appID.getServerID())) {
            appID.setServerID(serverId);
        }
        info.setAppId(appID.getAppId());
        info.setDomain(appID.getDomain());
        info.setAppIdWithDomain(appID.getAppIdWithDomain());
        info.setAppIdWithDomainServer(appID.getAppIdWithDomainServer());
    }

    public static boolean sameServer(String serverId1, String serverId2) {
        // Empty strings count as null, so sameServer("", null) is true, while "a" against "" is
        // false.
        return TextUtils.equals(TextUtils.isEmpty(serverId1) ? null : serverId1,
                TextUtils.isEmpty(serverId2) ? null : serverId2);
    }

    /**
     * The app's newest data row (by _updateTime) among its message models (types 1 and 2), or
     * null. The row's _updateTime and _message are what the app list shows.
     */
    public JSONObject getLatestMessage(String userId, String appIdWithDomainServer) {
        List<AppDataModelInfo.ModelInfo> models = getMessageModels(userId, appIdWithDomainServer);
        // With no message models, null is returned without opening the user's database.
        if (models.isEmpty()) {
            return null;
        }
        AppDB appDB = new AppDB(userId, DBController.getInstance().getUserDatabase(userId));
        JSONObject latest = null;
        for (AppDataModelInfo.ModelInfo model : models) {
            try {
                JSONObject row = appDB.getLastModel(appIdWithDomainServer, model);
                // Strictly greater, so on a tie the row of the earlier model is kept; a missing
                // _updateTime reads as 0 through optLong.
                if (row != null && (latest == null || row.optLong("_updateTime") > latest.optLong("_updateTime"))) {
                    latest = row;
                }
            } catch (Exception e) {
                // A failing model is skipped, and the other models are still compared.
                ExceptionHandler.getInstance().handle(e);
            }
        }
        return latest;
    }

    /**
     * Unread rows (_read = 0) of the app's message models.
     */
    public int getUnreadCount(String userId, String appIdWithDomainServer) {
        List<AppDataModelInfo.ModelInfo> models = getMessageModels(userId, appIdWithDomainServer);
        if (models.isEmpty()) {
            return 0;
        }
        AppDB appDB = new AppDB(userId, DBController.getInstance().getUserDatabase(userId));
        int count = 0;
        for (AppDataModelInfo.ModelInfo model : models) {
            try {
                // Counts are summed across the models; a model that throws adds nothing.
                count += appDB.countUnread(appIdWithDomainServer, model.getModelId());
            } catch (Exception e) {
                ExceptionHandler.getInstance().handle(e);
            }
        }
        return count;
    }

    /**
     * Models of types 1 and 2 in the dataModel.json of the app's newest local version.
     */
    public List<AppDataModelInfo.ModelInfo> getMessageModels(String userId, String appIdWithDomainServer) {
        List<AppDataModelInfo.ModelInfo> result = new ArrayList<>();
        int version = AppUtil.getLocalVersion(userId, appIdWithDomainServer);
        // A negative version means no local package, so there are no models to read.
        if (version < 0) {
            return result;
        }
        ApplicationResManager resManager = AppUtil.getAppResManager(userId, appIdWithDomainServer, version);
        // A missing resource manager, data model info or model list leaves the result empty.
        AppDataModelInfo dataModelInfo = resManager == null ? null : resManager.getDataModelInfo();
        if (dataModelInfo != null && dataModelInfo.getModels() != null) {
            for (AppDataModelInfo.ModelInfo model : dataModelInfo.getModels()) {
                if (model.getType() == AppDataModelInfo.MODEL_TYPE_DYNAMIC
                        || model.getType() == AppDataModelInfo.MODEL_TYPE_STATIC) {
                    result.add(model);
                }
            }
        }
        return result;
    }
}
