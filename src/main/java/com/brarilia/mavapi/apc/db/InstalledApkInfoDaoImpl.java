/*
 * Stores and reads AntivirusPackageInfo records in the SQLite table installed_apk_info using
 * Room's adapter and statement helpers. The constructor builds each SQL adapter once against the
 * given RoomDatabase, and the DAO methods reuse those adapters. Inserts go through an INSERT OR
 * REPLACE adapter, deletes go through either a per-entity adapter or a shared single-parameter
 * statement, and getAll maps every cursor row back into an entity. Each write method wraps its
 * work in its own transaction, so a batch either commits whole or is rolled back if an exception
 * escapes before it is marked successful. countRaw runs a caller-built query and reads a single
 * integer from its result.
 */
package com.brarilia.mavapi.apc.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is final and assigned once in the constructor. Every adapter is bound to the same
 * RoomDatabase that the read methods query and the write methods open transactions on.
 */
public class InstalledApkInfoDaoImpl implements AntivirusPackageInfoDao {
    private final RoomDatabase database;
    /**
     * Compiles the 18-placeholder insert statement. Its bind method fills the placeholders in the
     * same order as the column list.
     */
    private final EntityInsertionAdapter<AntivirusPackageInfo> insertionAdapter;

    /**
     * A single reusable delete statement. Callers borrow it with acquire and return it with
     * release instead of compiling new SQL on each call.
     */
    private final SharedSQLiteStatement deleteByPackageStatement;

    /**
     * Rewrites every column of the row whose package_name equals the entity's package name, using
     * 18 SET placeholders plus one WHERE placeholder.
     */
    private final EntityDeletionOrUpdateAdapter<AntivirusPackageInfo> updateAdapterAntivirusPackageInfo;

    /**
     * Deletes by entity, matching only on package_name.
     */
    private final EntityDeletionOrUpdateAdapter<AntivirusPackageInfo> deletionAdapter;

    public InstalledApkInfoDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<AntivirusPackageInfo>(database) {
            public String createQuery() {
                // On a conflict with a unique or primary-key constraint, OR REPLACE makes SQLite
                // delete the old row and insert the new one. Writing the same package again
                // therefore refreshes its row instead of failing.
                return "INSERT OR REPLACE INTO `installed_apk_info`(`package_name`,`version_name`,`version_code`,`package_installer`,`home_activity`,`launcher_activity`,`launcher_icon_present`,`device_admin`,`system_app`,`sdk_min_version`,`sdk_target_version`,`sha256`,`certificate_hash`,`dex_size`,`size`,`apc_detection`,`apc_category`,`apc_ttl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AntivirusPackageInfo value) {
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.versionName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.versionName);
                }
                if (value.versionCode == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.versionCode);
                }
                if (value.packageInstaller == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.packageInstaller);
                }
                if (value.homeActivity == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.homeActivity);
                }
                if (value.launcherActivity == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.launcherActivity);
                }
                if (value.launcherIconPresent == null) {
                    stmt.bindNull(7);
                } else {
                    // launcherIconPresent, deviceAdmin and systemApp are stored as integers. Each
                    // non-null value is widened to long for bindLong, so a flag of 1 is stored as
                    // the integer 1.
                    stmt.bindLong(7, value.launcherIconPresent);
                }
                if (value.deviceAdmin == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.deviceAdmin);
                }
                if (value.systemApp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.systemApp);
                }
                if (value.sdkMinVersion == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.sdkMinVersion);
                }
                if (value.sdkTargetVersion == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.sdkTargetVersion);
                }
                if (value.sha256 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.sha256);
                }
                if (value.certificateHash == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.certificateHash);
                }
                if (value.dexSize == null) {
                    stmt.bindNull(14);
                } else {
                    // dexSize and size go through bindLong unchanged, so byte counts beyond the
                    // int range are kept.
                    stmt.bindLong(14, value.dexSize);
                }
                if (value.size == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.size);
                }
                if (value.apcDetection == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.apcDetection);
                }
                if (value.apcCategory == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindLong(17, value.apcCategory);
                }
                if (value.apcTtl == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, value.apcTtl);
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AntivirusPackageInfo>(database) {
            public String createQuery() {
                // Only the package name identifies a row here; every other field of the entity is
                // ignored.
                return "DELETE FROM `installed_apk_info` WHERE `package_name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AntivirusPackageInfo value) {
                // A null package name binds NULL. Because NULL = NULL is not true in SQL, such an
                // entity deletes nothing.
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }

            }
        };
        this.updateAdapterAntivirusPackageInfo = new EntityDeletionOrUpdateAdapter<AntivirusPackageInfo>(database) {
            public String createQuery() {
                // OR ABORT makes a constraint violation undo this statement's changes and raise an
                // error. The SET list also writes package_name, using the same value that the
                // WHERE clause matches on.
                return "UPDATE OR ABORT `installed_apk_info` SET `package_name` = ?,`version_name` = ?,`version_code` = ?,`package_installer` = ?,`home_activity` = ?,`launcher_activity` = ?,`launcher_icon_present` = ?,`device_admin` = ?,`system_app` = ?,`sdk_min_version` = ?,`sdk_target_version` = ?,`sha256` = ?,`certificate_hash` = ?,`dex_size` = ?,`size` = ?,`apc_detection` = ?,`apc_category` = ?,`apc_ttl` = ? WHERE `package_name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AntivirusPackageInfo value) {
                // Placeholders 1 to 18 are bound exactly as in the insertion adapter. Placeholder
                // 19, at the end, supplies the WHERE key.
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.versionName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.versionName);
                }
                if (value.versionCode == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.versionCode);
                }
                if (value.packageInstaller == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.packageInstaller);
                }
                if (value.homeActivity == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.homeActivity);
                }
                if (value.launcherActivity == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.launcherActivity);
                }
                if (value.launcherIconPresent == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.launcherIconPresent);
                }
                if (value.deviceAdmin == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.deviceAdmin);
                }
                if (value.systemApp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.systemApp);
                }
                if (value.sdkMinVersion == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.sdkMinVersion);
                }
                if (value.sdkTargetVersion == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.sdkTargetVersion);
                }
                if (value.sha256 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.sha256);
                }
                if (value.certificateHash == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.certificateHash);
                }
                if (value.dexSize == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, value.dexSize);
                }
                if (value.size == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.size);
                }
                if (value.apcDetection == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.apcDetection);
                }
                if (value.apcCategory == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindLong(17, value.apcCategory);
                }
                if (value.apcTtl == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, value.apcTtl);
                }
                // The WHERE key must stay the last index. Adding a column to the SET list shifts
                // it, for example to 20.
                if (value.packageName == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.packageName);
                }

            }
        };
        this.deleteByPackageStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Unlike the entity adapters, this statement is bound by deleteByPackageName
                // directly from a raw package name string.
                final String query = "DELETE FROM installed_apk_info WHERE package_name=?";
                return query;
            }
        };
    }

    @Override
    public int countRaw(SupportSQLiteQuery query) {
        // Runs whatever query the caller built, outside any transaction, and treats the first
        // column of the first row as the answer. For SELECT COUNT(*) that is the row count.
        final Cursor cur = this.database.query(query);
        try {
            // moveToFirst returns false when the result has no rows, and that case yields 0 rather
            // than an error.
            if (cur.moveToFirst()) {
                return cur.getInt(0);
            } else {
                return 0;
            }
        } finally {
            // Closing in finally frees the cursor even when getInt throws.
            cur.close();
        }
    }

    @Override
    public List<AntivirusPackageInfo> getAll() {
        final String sql = "SELECT * FROM installed_apk_info";
        // Zero bind arguments, because the SQL has no placeholders. The pooled query object is
        // handed back in the finally block.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 0);
        final Cursor cur = this.database.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop, so the table's
            // physical column order does not matter. If a column is missing, getColumnIndexOrThrow
            // throws IllegalArgumentException before any row is read.
            int _columnIndexOfPackageName = cur.getColumnIndexOrThrow("package_name");
            int _columnIndexOfVersionName = cur.getColumnIndexOrThrow("version_name");
            int _columnIndexOfVersionCode = cur.getColumnIndexOrThrow("version_code");
            int _columnIndexOfPackageInstaller = cur.getColumnIndexOrThrow("package_installer");
            int _columnIndexOfHomeActivity = cur.getColumnIndexOrThrow("home_activity");
            int _columnIndexOfLauncherActivity = cur.getColumnIndexOrThrow("launcher_activity");
            int _columnIndexOfLauncherIconPresent = cur.getColumnIndexOrThrow("launcher_icon_present");
            int _columnIndexOfDeviceAdmin = cur.getColumnIndexOrThrow("device_admin");
            int _columnIndexOfSystemApp = cur.getColumnIndexOrThrow("system_app");
            int _columnIndexOfSdkMinVersion = cur.getColumnIndexOrThrow("sdk_min_version");
            int _columnIndexOfSdkTargetVersion = cur.getColumnIndexOrThrow("sdk_target_version");
            int _columnIndexOfSha256 = cur.getColumnIndexOrThrow("sha256");
            int _columnIndexOfCertificateHash = cur.getColumnIndexOrThrow("certificate_hash");
            int _columnIndexOfDexSize = cur.getColumnIndexOrThrow("dex_size");
            int _columnIndexOfSize = cur.getColumnIndexOrThrow("size");
            int _columnIndexOfApcDetection = cur.getColumnIndexOrThrow("apc_detection");
            int _columnIndexOfApcCategory = cur.getColumnIndexOrThrow("apc_category");
            int _columnIndexOfApcTtl = cur.getColumnIndexOrThrow("apc_ttl");
            // The list is presized to the cursor's row count, so an empty table returns an empty
            // list.
            final List<AntivirusPackageInfo> _result = new ArrayList<AntivirusPackageInfo>(cur.getCount());
            // A fresh cursor sits before the first row, so moveToNext visits every row exactly
            // once, the first one included.
            while (cur.moveToNext()) {
                final AntivirusPackageInfo _item;
                final String _tmpPackageName;
                // Text columns need no isNull check, because getString returns null for a NULL
                // column.
                _tmpPackageName = cur.getString(_columnIndexOfPackageName);
                final String _tmpVersionName;
                _tmpVersionName = cur.getString(_columnIndexOfVersionName);
                final Integer _tmpVersionCode;
                // Numeric columns are checked with isNull first because getInt cannot return null.
                // Without the check, a NULL version code would come back as a number instead of
                // null.
                if (cur.isNull(_columnIndexOfVersionCode)) {
                    _tmpVersionCode = null;
                } else {
                    _tmpVersionCode = cur.getInt(_columnIndexOfVersionCode);
                }
                final String _tmpPackageInstaller;
                _tmpPackageInstaller = cur.getString(_columnIndexOfPackageInstaller);
                final String _tmpHomeActivity;
                _tmpHomeActivity = cur.getString(_columnIndexOfHomeActivity);
                final String _tmpLauncherActivity;
                _tmpLauncherActivity = cur.getString(_columnIndexOfLauncherActivity);
                final Integer _tmpLauncherIconPresent;
                if (cur.isNull(_columnIndexOfLauncherIconPresent)) {
                    _tmpLauncherIconPresent = null;
                } else {
                    _tmpLauncherIconPresent = cur.getInt(_columnIndexOfLauncherIconPresent);
                }
                final Integer _tmpDeviceAdmin;
                if (cur.isNull(_columnIndexOfDeviceAdmin)) {
                    _tmpDeviceAdmin = null;
                } else {
                    _tmpDeviceAdmin = cur.getInt(_columnIndexOfDeviceAdmin);
                }
                final Integer _tmpSystemApp;
                if (cur.isNull(_columnIndexOfSystemApp)) {
                    _tmpSystemApp = null;
                } else {
                    _tmpSystemApp = cur.getInt(_columnIndexOfSystemApp);
                }
                final Integer _tmpSdkMinVersion;
                if (cur.isNull(_columnIndexOfSdkMinVersion)) {
                    _tmpSdkMinVersion = null;
                } else {
                    _tmpSdkMinVersion = cur.getInt(_columnIndexOfSdkMinVersion);
                }
                final Integer _tmpSdkTargetVersion;
                if (cur.isNull(_columnIndexOfSdkTargetVersion)) {
                    _tmpSdkTargetVersion = null;
                } else {
                    _tmpSdkTargetVersion = cur.getInt(_columnIndexOfSdkTargetVersion);
                }
                final String _tmpSha256;
                _tmpSha256 = cur.getString(_columnIndexOfSha256);
                final String _tmpCertificateHash;
                _tmpCertificateHash = cur.getString(_columnIndexOfCertificateHash);
                // dexSize, size and apcTtl are read with getLong, matching the bindLong writes, so
                // 64-bit values round-trip intact.
                final Long _tmpDexSize;
                if (cur.isNull(_columnIndexOfDexSize)) {
                    _tmpDexSize = null;
                } else {
                    _tmpDexSize = cur.getLong(_columnIndexOfDexSize);
                }
                final Long _tmpSize;
                if (cur.isNull(_columnIndexOfSize)) {
                    _tmpSize = null;
                } else {
                    _tmpSize = cur.getLong(_columnIndexOfSize);
                }
                final String _tmpApcDetection;
                _tmpApcDetection = cur.getString(_columnIndexOfApcDetection);
                final Integer _tmpApcCategory;
                if (cur.isNull(_columnIndexOfApcCategory)) {
                    _tmpApcCategory = null;
                } else {
                    _tmpApcCategory = cur.getInt(_columnIndexOfApcCategory);
                }
                final Long _tmpApcTtl;
                if (cur.isNull(_columnIndexOfApcTtl)) {
                    _tmpApcTtl = null;
                } else {
                    _tmpApcTtl = cur.getLong(_columnIndexOfApcTtl);
                }
                // The constructor is positional. The argument order must match its parameter list,
                // or values land in the wrong fields without any error.
                _item = new AntivirusPackageInfo(_tmpPackageName, _tmpVersionName, _tmpVersionCode, _tmpPackageInstaller, _tmpHomeActivity, _tmpLauncherActivity, _tmpLauncherIconPresent, _tmpDeviceAdmin, _tmpSystemApp, _tmpSdkMinVersion, _tmpSdkTargetVersion, _tmpSha256, _tmpCertificateHash, _tmpDexSize, _tmpSize, _tmpApcDetection, _tmpApcCategory, _tmpApcTtl);
                _result.add(_item);
            }
            return _result;
        } finally {
            cur.close();
            // Releasing returns the query object to Room's pool. The cursor is closed first
            // because it was produced from that query.
            _statement.release();
        }
    }

    @Override
    public void deleteByPackageName(String packageName) {
        // The shared statement is acquired before the transaction starts. It is released only
        // after endTransaction so that another caller never rebinds it mid-delete.
        final SupportSQLiteStatement stmt = this.deleteByPackageStatement.acquire();
        this.database.beginTransaction();
        try {
            // A null name binds NULL, which matches no row under SQL equality, so nothing is
            // deleted.
            if (packageName == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, packageName);
            }
            // The affected-row count is discarded, so deleting a package that is not stored is
            // silently a no-op.
            stmt.executeUpdateDelete();
            // This line is reached only if the delete did not throw. Otherwise endTransaction
            // rolls the transaction back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByPackageStatement.release(stmt);
        }
    }

    @Override
    public void insertAll(List<AntivirusPackageInfo> list) {
        this.database.beginTransaction();
        try {
            // Each element runs through the INSERT OR REPLACE statement inside one transaction. If
            // element 3 of 5 throws, elements 1 and 2 are rolled back as well. An empty list
            // commits an empty transaction.
            this.insertionAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insert(AntivirusPackageInfo... list) {
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    // Runs the delete adapter on every entry
    @Override
    public void delete(List<AntivirusPackageInfo> packageInfo) {
        this.database.beginTransaction();
        try {
            // handleMultiple binds each entity's package name in turn and executes the delete.
            // Entities with no matching row contribute zero affected rows.
            this.deletionAdapter.handleMultiple(packageInfo);
            this.database.setTransactionSuccessful();
        } finally {
            // Without the earlier setTransactionSuccessful call, ending the transaction discards
            // every delete in the batch.
            this.database.endTransaction();
        }
    }
}
