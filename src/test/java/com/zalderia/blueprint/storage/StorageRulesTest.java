/*
 * Checks storage rules by calling AppDB, DBUtil, the settings and DownSyncControlDB directly,
 * without the page. installedApp copies the bundled asset package into the app's package file for
 * USER and APP, version 1, unzips it and creates its model tables. It then hands back an AppDB
 * over the user's database. Model tables are named "model&appId", as CUSTOMER shows. tearDown
 * resets the harness after each test.
 */
package com.zalderia.blueprint.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvaza.kuaixiao.AppHarness;
import com.norvaza.kuaixiao.KXSettingDB;
import com.zalderia.blueprint.appmanager.AppUtil;
import com.zalderia.blueprint.apppackage.model.AppDataModelInfo;
import com.zalderia.blueprint.database.AppDataChangeAction;
import com.zalderia.blueprint.database.DataModelStore;
import com.zalderia.blueprint.database.DownSyncControl;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.datamanager.db.DownSyncControlDB;
import com.zalderia.blueprint.db.ConfigDBOpenHelper;
import com.zalderia.blueprint.storage.wrapper.SQLException;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.RxBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** Rules of the local storage, through its own entry points in the app started by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    static final String USER = "u1@d1";
    static final String APP = "shop@d1#s1";
    /**
     * The table name for kx_customer in APP; raw SQL must double-quote it.
     */
    static final String CUSTOMER = "kx_customer&" + APP;

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /** As the app installs a package: its zip in the app's folder, unzipped, its data models made tables. */
    private static AppDB installedApp() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("app/1.zip")) {
            // Files.copy with no options throws if the target file already exists, so this runs
            // once per test.
            Files.copy(in, AppUtil.getPackageFile(USER, APP, 1).toPath());
        }
        AppUtil.unzipApp(USER, APP, 1);
        AppUtil.initAppDB(USER, APP, 1);
        // The AppDB wraps the same user database the tables were created in.
        return new AppDB(USER, DBController.getInstance().getUserDatabase(USER));
    }

    private static JSONArray rows(Cursor cursor) {
        try {
            return DBUtil.cursorToJson(cursor);
        } finally {
            // The cursor is closed even when the conversion throws.
            cursor.close();
        }
    }

    @Test
    public void appDbGetsTheTablesOfDataModelJson() throws Exception {
        AppDB appDB = installedApp();
        // The six columns starting with "_" come first, then the model's properties in order.
        assertEquals(Arrays.asList("_guid", "_modelId", "_status", "_updateTime", "_read", "_message",
                "name", "phone", "address", "level"), appDB.getColumns(APP, "kx_customer"));
        assertEquals(10, appDB.getColumns(APP, "kx_sales_order").size());
        // a newer package's property is added to the table, its rows kept
        appDB.insertModel(APP, "kx_customer", new JSONObject("{\"_guid\":\"g1\",\"level\":2}"));
        AppDataModelInfo newer = JsonUtil.fromJson("{\"models\":[{\"modelId\":\"kx_customer\",\"type\":1,"
                + "\"properties\":[{\"name\":\"name\",\"type\":1},{\"name\":\"vip\",\"type\":4}]}]}", AppDataModelInfo.class);
        // The newer model declares "vip", which the existing table lacks.
        AppUtil.createModelTables(appDB.getDb(), APP, newer);
        // The old row keeps its level, and the added column is null for it; "level" stays although
        // the newer model no longer lists it.
        assertEquals("[{\"level\":2,\"vip\":null}]",
                appDB.queryJsonArray("SELECT level, vip FROM \"" + CUSTOMER + "\"", null).toString());
    }

    @Test
    public void appDbWritesAndReadsWithWhereAndParameters() throws Exception {
        AppDB appDB = installedApp();
        // The extra key "notAColumn" does not make the insert fail.
        appDB.insertModel(APP, "kx_customer", new JSONObject("{\"_guid\":\"g1\",\"name\":\"A\",\"level\":2,\"notAColumn\":1}"));
        appDB.insertModel(APP, "kx_customer", new JSONObject("{\"_guid\":\"g2\",\"name\":\"B\",\"level\":5}"));
        appDB.insertModel(APP, "kx_customer", new JSONObject("{\"_guid\":\"g3\",\"name\":\"C\",\"level\":9}"));
        ContentValues values = new ContentValues();
        values.put("name", "B2");
        // Of levels 2, 5 and 9, only 5 lies between 3 and 6, so one row is renamed B2.
        assertEquals(1, appDB.updateValues(APP, "kx_customer", values, "level > ? AND level < ?", new String[]{"3", "6"}));
        assertEquals(1, appDB.deleteWhere(APP, "kx_customer", "_guid = ?", new String[]{"g3"}));
        // the data driver's where clause: values become parameters
        SqlWhere where = DBUtil.parseWhere(new JSONObject("{\"level\":{\"$gte\":2},\"$or\":[{\"name\":\"A\"},{\"name\":\"B2\"}]}"));
        // Values become parameters in order: the $gte value first, then each $or branch's value.
        assertEquals(Arrays.asList("2", "A", "B2"), Arrays.asList(where.selectionArgs));
        // The rows left are A (level 2) and B2 (level 5); "level DESC" gives B2 first.
        assertEquals("[{\"name\":\"B2\"},{\"name\":\"A\"}]", rows(appDB.queryModel(APP, "kx_customer",
                new String[]{"name"}, where.selection, where.selectionArgs, null, "level DESC", null)).toString());
        // LIKE '%' matches every non-null name, and two rows remain.
        assertEquals("[{\"n\":2}]", appDB.queryJsonArray(
                "SELECT count(*) n FROM \"" + CUSTOMER + "\" WHERE name LIKE ?", new String[]{"%"}).toString());
    }

    @Test
    public void markAllReadTellsOfTheChangedModel() throws Exception {
        AppDB appDB = installedApp();
        appDB.insertModel(APP, "kx_customer", new JSONObject("{\"_guid\":\"g1\",\"_read\":0}"));
        List<Object> posted = new ArrayList<>();
        // Collects every bus post until the unsubscribe, so only posts made during markAllRead are
        // seen.
        Subscription subscription = RxBus.getInstance().toObservable().subscribe(posted::add);
        AppDataModelInfo info = JsonUtil.fromJson("{\"models\":[{\"modelId\":\"kx_customer\",\"type\":1}]}", AppDataModelInfo.class);
        // One row had _read 0, so one row is marked.
        assertEquals(1, appDB.markAllRead(APP, APP, info.getModels()));
        subscription.unsubscribe();
        assertEquals(0, appDB.countUnread(APP, "kx_customer"));
        AppDataChangeAction action = (AppDataChangeAction) posted.get(0);
        // filterByApp runs before getModels, so the models listed belong to APP.
        action.filterByApp(APP);
        assertEquals(Arrays.asList("kx_customer"), action.getModels());
    }

    @Test
    public void settingsSurviveAReopen() {
        KXSettingDB.getInstance().saveUserUniId(USER);
        // The cached helper, config database and settings are all dropped, so getSettings must
        // reopen them from storage.
        ConfigDBOpenHelper.instance = null;
        DBController.getInstance().configDatabase = null;
        DBController.getInstance().settings = null;
        assertEquals(USER, DBController.getInstance().getSettings().getString("userUniId", null));
    }

    @Test
    public void aFailedSaveReachesTheCallerAsTheStorageSqlException() throws Exception {
        AppDB appDB = installedApp();
        // A store record whose data names a model that has no table.
        DataModelStore ds = DataModelStore.fromJsonObject(new JSONObject("{\"guid\":\"s1\",\"appId\":\"" + APP
                + "\",\"data\":{\"_guid\":\"g1\",\"_modelId\":\"noSuchModel\"}}"));
        try {
            // The failure arrives as the storage package's own SQLException.
            appDB.saveDataModelStore(APP, ds.getData(), ds);
            fail("no table for the model");
        } catch (SQLException expected) {
            // nothing of it was kept
            assertNull(appDB.getDataModelStoreDB().findByGuid("s1"));
        }
        // uploaded, but its row cannot be kept: the record stays unsynced
        appDB.getDataModelStoreDB().save(ds);
        try {
            // Applying the synced record fails because the model row cannot be written.
            appDB.applySyncedDataModelStore(ds.getData(), ds);
            fail("no table for the model");
        } catch (SQLException expected) {
            // The record is still listed, so it stays unsynced.
            assertEquals(1, appDB.getDataModelStores().size());
        }
    }

    @Test
    public void downSyncControlRecords() {
        DownSyncControlDB controls = new DownSyncControlDB(DBController.getInstance().getUserDatabase(USER));
        controls.save(new DownSyncControl(CUSTOMER, 7, null));
        // A second save for the same table replaces the first, since 9 is read back.
        controls.save(new DownSyncControl(CUSTOMER, 9, null));
        controls.save(new DownSyncControl("orders&#s2", 3, null));
        assertEquals(9, controls.findByTableName(CUSTOMER).getPLogId());
        assertNull(controls.findByTableName("none&#s1"));
        // Only CUSTOMER ends in "#s1"; its two saves leave one record.
        assertEquals(1, controls.queryByServerId("s1").size());
        assertEquals("orders&#s2", controls.queryByTableNameSuffix("#s2").get(0).getTableName());
    }
}
