/*
 * Room database whose only DAO is AntivirusPackageInfoDao.
 */
package com.brarilia.mavapi.apc.db;

import androidx.room.RoomDatabase;

public abstract class APCDatabase extends RoomDatabase
{
    public abstract AntivirusPackageInfoDao getAntivirusPackageInfoDao();
}
