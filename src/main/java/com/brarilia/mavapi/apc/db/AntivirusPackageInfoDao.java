/*
 * Data access operations for AntivirusPackageInfo rows; APCDatabase_Impl creates one instance and
 * reuses it.
 */
package com.brarilia.mavapi.apc.db;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public interface AntivirusPackageInfoDao
{
    List<AntivirusPackageInfo> getAll();

    int countRaw(SupportSQLiteQuery query);

    void insert(AntivirusPackageInfo... items);

    void delete(List<AntivirusPackageInfo> infos);

    void deleteByPackageName(String packageName);

    void insertAll(List<AntivirusPackageInfo> infos);
}
