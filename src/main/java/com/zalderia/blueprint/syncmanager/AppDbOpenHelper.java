package com.zalderia.blueprint.syncmanager;

import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.appmanager.db.AppInfoDB;
import com.zalderia.blueprint.background.BackgroundTaskController;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.storage.wrapper.ISqliteDatabaseOpenHelper;
import com.zalderia.blueprint.storage.wrapper.SQLiteWrapperOfCipher;
import com.zalderia.blueprint.util.ContextUtil;

import java.io.File;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens one user's database (SQLCipher, keyed with the host's sqlite key) and creates the SDK's
 * own tables in it: the app records, the ajax cache and the background tasks. The sync tables and
 * the apps' model tables are created by DBController and AppUtil.
 */
public class AppDbOpenHelper extends SQLiteOpenHelper implements ISqliteDatabaseOpenHelper {

    public static final int DB_VERSION = 1;

    public String dbname;

    public AppDbOpenHelper(String dbname) {
        super(BpInstance.context(), dbname, null, DB_VERSION);
        this.dbname = dbname;
    }

    /**
     * A file that cannot be opened with the key is deleted and created again, as for the config
     * database.
     */
    @Override
    public ISQLiteDatabase2 openDatabase() {
        ISQLiteDatabase2 sqliteWrapper;
        try {
            sqliteWrapper = new SQLiteWrapperOfCipher(getWritableDatabase(Hoster.getHost().getSqliteKey()));
        } catch (SQLException e) {
            File file = new File(ContextUtil.getContext().getDatabasePath(dbname).getPath());
            if (file.exists()) {
                DBUtil.deleteFile(file);
            }
            sqliteWrapper = new SQLiteWrapperOfCipher(getWritableDatabase(Hoster.getHost().getSqliteKey()));
        }
        return sqliteWrapper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AppInfoDB.CREATE_TABLE_SQL);
        db.execSQL(AjaxDriverCache.CREATE_TABLE_SQL);
        db.execSQL(BackgroundTaskController.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
