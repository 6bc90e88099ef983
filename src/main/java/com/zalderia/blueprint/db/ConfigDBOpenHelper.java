/*
 * Opens the process-wide configuration database, a SQLCipher file encrypted with the host's SQLite
 * key, and returns it wrapped as an ISQLiteDatabase2. getInstance lazily builds one shared helper.
 * openDatabase opens the file writable; if the key cannot open the existing file, it deletes the
 * file and opens a new one. Opening a new file runs onCreate, which builds the CoreFileInfo and
 * _setting tables.
 */
package com.zalderia.blueprint.db;

import com.zalderia.blueprint.BpInstance;
import com.zalderia.blueprint.host.Hoster;
import com.zalderia.blueprint.storage.DBUtil;
import com.zalderia.blueprint.storage.wrapper.ISQLiteDatabase2;
import com.zalderia.blueprint.storage.wrapper.ISqliteDatabaseOpenHelper;
import com.zalderia.blueprint.storage.wrapper.SQLiteWrapperOfCipher;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.LantuFileLocationConfig;

import java.io.File;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ConfigDBOpenHelper extends SQLiteOpenHelper implements
        ISqliteDatabaseOpenHelper {

    public static ConfigDBOpenHelper instance;

    /**
     * Synchronized so that concurrent first calls still create only one helper.
     */
    public static synchronized ConfigDBOpenHelper getInstance() {
        if (instance == null) {
            instance = new ConfigDBOpenHelper();
        }
        return instance;
    }

    /**
     * Holds the same name passed to the superclass; openDatabase turns it into a full path with
     * getDatabasePath before deleting the file.
     */
    public String configDbPath;

    public ConfigDBOpenHelper() {
        super(BpInstance.context(), LantuFileLocationConfig.newInstance().getConfigDB(), null,
                2);
        configDbPath = LantuFileLocationConfig.newInstance().getConfigDB();
    }

    @Override
    public ISQLiteDatabase2 openDatabase() {
        ISQLiteDatabase2 sqliteWrapper = null;
        try {
            sqliteWrapper = new SQLiteWrapperOfCipher(getWritableDatabase(Hoster.getHost().getSqliteKey()));
        } catch (SQLException e) {
            // The database file cannot be opened with the key: delete it and create it again
            String dbPath = ContextUtil.getContext().getDatabasePath(configDbPath).getPath();
            File file = new File(dbPath);
            if (file.exists()) {
                DBUtil.deleteFile(file);
            }
            // This retry is not guarded by a try, so a second SQLException reaches the caller.
            // After the delete, all CoreFileInfo and _setting rows are gone.
            sqliteWrapper = new SQLiteWrapperOfCipher(getWritableDatabase(Hoster.getHost().getSqliteKey()));
        }
        return sqliteWrapper;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // pid is the table's own key; id, type and version are plain columns without uniqueness,
        // so the same id can appear in several rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS CoreFileInfo ( pid INTEGER PRIMARY KEY AUTOINCREMENT "
                + ", id INTEGER , type INTEGER , version INTEGER , resourceId TEXT , createTime INTEGER "
                + ", updateTime INTEGER , downloadStatus INTEGER  );");

        // _setting keeps one value per key because key is the primary key.
        db.execSQL("CREATE TABLE if not exists _setting (key TEXT primary key, value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
