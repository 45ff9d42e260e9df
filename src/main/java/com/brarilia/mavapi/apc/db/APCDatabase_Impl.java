/*
 * Room database implementation for the installed_apk_info table. createOpenHelper wires a
 * RoomOpenHelper whose delegate creates, drops and validates the schema at version 1 and forwards
 * create and open events to any registered callbacks, and the resulting helper opens the database
 * named in the configuration. The invalidation tracker watches installed_apk_info, clearAllTables
 * empties it, and the DAO is built on first request and then reused.
 */
package com.brarilia.mavapi.apc.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public class APCDatabase_Impl extends APCDatabase
{
  private volatile AntivirusPackageInfoDao _antivirusPackageInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version; the two trailing strings are the identity and legacy hashes that
    // RoomOpenHelper compares with the stored hash to detect a schema change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // package_name is the only NOT NULL column and the primary key, so the table holds one row
        // per package; IF NOT EXISTS keeps a rerun from failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `installed_apk_info` (`package_name` TEXT NOT NULL, `version_name` TEXT, `version_code` INTEGER, `package_installer` TEXT, `home_activity` TEXT, `launcher_activity` TEXT, `launcher_icon_present` INTEGER, `device_admin` INTEGER, `system_app` INTEGER, `sdk_min_version` INTEGER, `sdk_target_version` INTEGER, `sha256` TEXT, `certificate_hash` TEXT, `dex_size` INTEGER, `size` INTEGER, `apc_detection` TEXT, `apc_category` INTEGER, `apc_ttl` INTEGER, PRIMARY KEY(`package_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row holding the identity hash, which
        // RoomOpenHelper reads back on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"df8060537711e59999e0f59c0d45c17c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the data table is dropped; the master row stays.
        _db.execSQL("DROP TABLE IF EXISTS `installed_apk_info`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was registered, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the opened database and starts change tracking on it before the registered
        // callbacks hear of the open.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected schema of 18 columns; in Column(name, type, notNull,
        // primaryKeyPosition), true and 1 mark package_name as NOT NULL and first key column,
        // while false and 0 mark a nullable non-key column.
        final HashMap<String, TableInfo.Column> _columnsInstalledApkInfo = new HashMap<String, TableInfo.Column>(18);
        _columnsInstalledApkInfo.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1));
        _columnsInstalledApkInfo.put("version_name", new TableInfo.Column("version_name", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("version_code", new TableInfo.Column("version_code", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("package_installer", new TableInfo.Column("package_installer", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("home_activity", new TableInfo.Column("home_activity", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("launcher_activity", new TableInfo.Column("launcher_activity", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("launcher_icon_present", new TableInfo.Column("launcher_icon_present", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("device_admin", new TableInfo.Column("device_admin", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("system_app", new TableInfo.Column("system_app", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("sdk_min_version", new TableInfo.Column("sdk_min_version", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("sdk_target_version", new TableInfo.Column("sdk_target_version", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("sha256", new TableInfo.Column("sha256", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("certificate_hash", new TableInfo.Column("certificate_hash", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("dex_size", new TableInfo.Column("dex_size", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("size", new TableInfo.Column("size", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("apc_detection", new TableInfo.Column("apc_detection", "TEXT", false, 0));
        _columnsInstalledApkInfo.put("apc_category", new TableInfo.Column("apc_category", "INTEGER", false, 0));
        _columnsInstalledApkInfo.put("apc_ttl", new TableInfo.Column("apc_ttl", "INTEGER", false, 0));
        // The expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysInstalledApkInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInstalledApkInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInstalledApkInfo = new TableInfo("installed_apk_info", _columnsInstalledApkInfo, _foreignKeysInstalledApkInfo, _indicesInstalledApkInfo);
        // Reads the table as it actually exists in the opened file.
        final TableInfo _existingInstalledApkInfo = TableInfo.read(_db, "installed_apk_info");
        // Any difference, e.g. a missing apc_ttl column or a changed column type, throws, so a
        // migration that leaves the table off this schema fails at open.
        if (! _infoInstalledApkInfo.equals(_existingInstalledApkInfo)) {
          throw new IllegalStateException("Migration didn't properly handle installed_apk_info(com.brarilia.mavapi.apc.db.AntivirusPackageInfo).\n"
                  + " Expected:\n" + _infoInstalledApkInfo + "\n"
                  + " Found:\n" + _existingInstalledApkInfo);
        }
      }
    }, "df8060537711e59999e0f59c0d45c17c", "c0b05b1114e1820ddb4aea2d3fd0268a");
    // Passes the context, the database name and the open callback to the helper configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides the concrete SQLite helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change notifications cover only installed_apk_info.
    return new InvalidationTracker(this, "installed_apk_info");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call when it runs on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction and counts only once marked successful.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `installed_apk_info`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if the delete throws; the WAL checkpoint and VACUUM follow
      // outside the transaction, since SQLite cannot VACUUM inside one, hence the inTransaction
      // check.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AntivirusPackageInfoDao getAntivirusPackageInfoDao() {
    // Double-checked: the volatile field lets later calls skip the lock, and the second null check
    // inside the lock stops two threads from each creating a DAO.
    if (_antivirusPackageInfoDao != null) {
      return _antivirusPackageInfoDao;
    } else {
      synchronized(this) {
        if(_antivirusPackageInfoDao == null) {
          _antivirusPackageInfoDao = new InstalledApkInfoDaoImpl(this);
        }
        return _antivirusPackageInfoDao;
      }
    }
  }
}
