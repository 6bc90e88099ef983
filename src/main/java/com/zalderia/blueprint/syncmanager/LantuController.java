package com.zalderia.blueprint.syncmanager;

import android.database.sqlite.SQLiteDatabase;

import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.apppackage.ApplicationResManager;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.apppackage.model.BpApp;
import com.zalderia.blueprint.buz.ControllerHolder;
import com.zalderia.blueprint.database.AppDBUtil;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.database.DataModelStore;
import com.zalderia.blueprint.database.DownSyncControl;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.datamanager.db.DownSyncControlDB;
import com.zalderia.blueprint.datamanager.protocol.DataProtocol;
import com.zalderia.blueprint.datamanager.protocol.model.DownSynchDataRequest;
import com.zalderia.blueprint.datamanager.protocol.model.DownSynchDataResponse;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpBehaviorDataResponse;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.util.AppID;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.RxBus;
import com.zalderia.blueprint.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Data sync of one user with one server: uploads the behaviour records not yet synced (6101),
 * then downloads the changed rows of the down-synced tables into the user's database (3103).
 */
public class LantuController {

    /**
     * Rows per table per down-sync request.
     */
    public static final int SYNC_COUNT = 100;
    public static final int MAX_SYNC_ROUNDS = 1000;

    /**
     * The sync running for a user and server; a second sync() meanwhile joins it, and the running
     * sync then makes one more pass, so records saved since it started go up too.
     */
    public static final Map<String, Observable<NetResponse>> runningSyncs = new HashMap<>();
    public static final Set<String> syncsToRepeat = new HashSet<>();

    public final String userId;
    public final String serverId;

    public LantuController(String userId, String serverId) {
        this.userId = userId;
        this.serverId = serverId;
    }

    public static LantuController create(String userId, String serverId) {
        return new LantuController(userId, serverId);
    }

    /**
     * The user's controller of the server, kept by ControllerHolder.
     */
    public static LantuController getInstance(String userId, String serverId) {
        return ControllerHolder.getController(userId, serverId);
    }

    /**
     * The user's app database.
     */
    public AppDB getAppDB() {
        return new AppDB(userId, DBController.getInstance().getUserDatabase(userId));
    }

    /**
     * Starts the sync at once, whether or not anybody subscribes, and returns its result: the last
     * server answer, or the first failed one. Late subscribers get the result too.
     */
    public Observable<NetResponse> sync() {
        final String key = ControllerHolder.keyOf(userId, serverId);
        final AsyncSubject<NetResponse> subject;
        synchronized (runningSyncs) {
            Observable<NetResponse> running = runningSyncs.get(key);
            if (running != null) {
                syncsToRepeat.add(key);
                return running;
            }
            subject = AsyncSubject.create();
            runningSyncs.put(key, subject.asObservable());
        }
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                NetResponse response;
                boolean repeat;
                do {
                    try {
                        response = syncNow();
                    } catch (Exception e) {
                        ExceptionHandler.getInstance().handle(e);
                        response = new NetResponse(NetResponse.STATE_CODE_NET_ERR, "同步失败！");
                    }
                    synchronized (runningSyncs) {
                        repeat = syncsToRepeat.remove(key);
                        if (!repeat) {
                            runningSyncs.remove(key);
                        }
                    }
                } while (repeat);
                subject.onNext(response);
                subject.onCompleted();
            }
        });
        return subject.asObservable();
    }

    /**
     * The sync on the calling thread.
     */
    public NetResponse syncNow() {
        LogUtil.info("BLUEPRINT_NET", "sync " + userId + " / " + serverId);
        NetResponse response = uploadDataModelStores();
        if (!response.isSuccess()) {
            return response;
        }
        return downSync();
    }

    /**
     * Uploads the user's unsynced records of this server in order, stopping at the first failure.
     * Each uploaded record is marked synced and its row (as the server stored it) saved locally.
     */
    public NetResponse uploadDataModelStores() {
        AppDB appDB = getAppDB();
        UploaderController uploader = new UploaderController(ContextUtil.getContext(), userId, serverId,
                LantuFileLocationConfig.newInstance());
        for (DataModelStore ds : appDB.getDataModelStores()) {
            if (!AppManager.sameServer(ds.getServerId(), serverId)) {
                continue;
            }
            NetResponse response = uploader.uploadNow(ds);
            if (!response.isSuccess()) {
                return response;
            }
            JSONObject vData = ds.getData();
            if (response instanceof UpBehaviorDataResponse && ((UpBehaviorDataResponse) response).getData() != null) {
                vData = ((UpBehaviorDataResponse) response).getData();
            }
            ds.setState(DataModelStore.STATE_SYNCED);
            if (vData == null) {
                appDB.getDataModelStoreDB().markSynced(ds.getGuid());
                continue;
            }
            ds.setData(vData);
            appDB.applySyncedDataModelStore(vData, ds);
            RxBus.getInstance().post(AppDataChangeAction.newInstance(userId,
                    AppDBUtil.getModelDataId(ds.getAppIdWithDomainServer(), ds.doGetDataModelId())));
        }
        return new NetResponse(NetResponse.STATE_CODE_SUCCESS, "");
    }

    /**
     * Asks the server for the rows changed since each table's last pLogId, until it has no more:
     * the down-synced models of the user's apps on this server, and the tables synced before.
     * Updated rows replace local ones (by _guid), deleted ones are removed, and the new pLogId is
     * kept with them in one transaction per table.
     */
    public NetResponse downSync() {
        ISQLiteDatabase2 db = DBController.getInstance().getUserDatabase(userId);
        DownSyncControlDB controlDB = new DownSyncControlDB(db);
        Map<String, DownSyncControl> controls = new LinkedHashMap<>();
        for (DownSyncControl control : controlDB.queryByServerId(serverId)) {
            controls.put(control.getTableName(), control);
        }
        for (DownSyncControl control : getModelControls(controlDB)) {
            if (!controls.containsKey(control.getTableName())) {
                controls.put(control.getTableName(), control);
            }
        }
        NetResponse response = new NetResponse(NetResponse.STATE_CODE_SUCCESS, "");
        if (controls.isEmpty()) {
            return response;
        }
        for (int round = 0; round < MAX_SYNC_ROUNDS; round++) {
            DownSynchDataRequest request = new DownSynchDataRequest();
            request.setAccountId(userId);
            request.setServerId(serverId);
            request.setSynControl(new ArrayList<>(controls.values()));
            request.setCount(SYNC_COUNT);
            request.setUserUniId(userId);
            response = DataProtocol.requestBlocking(request, DownSynchDataResponse.class);
            if (!response.isSuccess()) {
                return response;
            }
            if (!(response instanceof DownSynchDataResponse)) {
                return NetResponse.fail(DownSynchDataResponse.class);
            }
            List<DownSynchDataResponse.DataInfo> data = ((DownSynchDataResponse) response).getData();
            boolean more = false;
            if (data != null) {
                for (DownSynchDataResponse.DataInfo info : data) {
                    DownSyncControl control = controls.get(info.getTableName());
                    if (control == null) {
                        control = new DownSyncControl(info.getTableName(), 0);
                        controls.put(info.getTableName(), control);
                    }
                    long lastPLogId = control.getPLogId();
                    if (applyDataInfo(db, controlDB, control, info) > 0) {
                        RxBus.getInstance().post(AppDataChangeAction.newInstance(userId, info.getTableName()));
                    }
                    if (info.hasData() && info.getPLogId() > lastPLogId) {
                        more = true;
                    }
                }
            }
            if (!more) {
                break;
            }
        }
        return response;
    }

    /**
     * Controls of the down-synced models in the newest local package of each of the user's apps
     * on this server (pLogId 0 for a table never synced).
     */
    public List<DownSyncControl> getModelControls(DownSyncControlDB controlDB) {
        List<DownSyncControl> result = new ArrayList<>();
        for (BpApp app : AppUtil.getAppList(userId)) {
            if (!AppManager.sameServer(AppID.fromFormatString(app.getAppId()).getServerID(), serverId)) {
                continue;
            }
            int version = AppUtil.getLocalVersion(userId, app.getAppId());
            ApplicationResManager resManager = version < 0 ? null : AppUtil.getAppResManager(userId, app.getAppId(), version);
            AppDataModelInfo dataModelInfo = resManager == null ? null : resManager.getDataModelInfo();
            if (dataModelInfo == null || dataModelInfo.getModels() == null) {
                continue;
            }
            for (AppDataModelInfo.ModelInfo model : dataModelInfo.getModels()) {
                if (!model.isDownSync() || model.getType() == AppDataModelInfo.MODEL_TYPE_NO_TABLE) {
                    continue;
                }
                String dataId = AppDBUtil.getModelDataId(app.getAppId(), model.getModelId());
                DownSyncControl control = controlDB.findByTableName(dataId);
                if (control == null) {
                    String parent = model.getParentModelId() == null ? null
                            : AppDBUtil.getModelDataId(app.getAppId(), model.getParentModelId());
                    control = new DownSyncControl(dataId, 0, parent);
                }
                result.add(control);
            }
        }
        return result;
    }

    /**
     * Writes one table's changes and its new pLogId in a transaction.
     *
     * @return the number of rows changed
     */
    public int applyDataInfo(ISQLiteDatabase2 db, DownSyncControlDB controlDB, DownSyncControl control,
                             DownSynchDataResponse.DataInfo info) {
        String table = info.getTableName();
        int changed = 0;
        db.beginTransaction();
        try {
            if (info.getUpdates() != null) {
                for (JSONObject row : info.getUpdates()) {
                    if (row == null) {
                        continue;
                    }
                    ensureColumns(db, table, row);
                    if (DBUtil.insertJson(db, table, row, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                        changed++;
                    }
                }
            }
            if (info.getDeletes() != null) {
                for (Object guid : info.getDeletes()) {
                    if (guid != null && DBUtil.tableExists(db, table)) {
                        changed += db.delete(AppDBUtil.getTableName(table), "_guid=?", new String[]{String.valueOf(guid)});
                    }
                }
            }
            control.setPLogId(info.getPLogId());
            controlDB.save(control);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    /**
     * Creates the table of a synced row when there is none yet (a server collection), and adds
     * the columns the row has and the table lacks.
     */
    public static void ensureColumns(ISQLiteDatabase2 db, String table, JSONObject row) {
        List<String> columns = DBUtil.getColumnNames(db, table);
        Iterator<String> keys = row.keys();
        if (columns.isEmpty()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(AppDBUtil.getTableName(table)).append(" (_guid TEXT PRIMARY KEY");
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"_guid".equals(key)) {
                    sql.append(", ").append(AppDBUtil.quoteName(key));
                }
            }
            db.execSQL(sql.append(')').toString());
            return;
        }
        while (keys.hasNext()) {
            String key = keys.next();
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + AppDBUtil.getTableName(table) + " ADD COLUMN " + AppDBUtil.quoteName(key));
                columns.add(key);
            }
        }
    }
}
