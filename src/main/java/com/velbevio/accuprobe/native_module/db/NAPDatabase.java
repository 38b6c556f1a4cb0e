/*
 * Room database type whose dao accessor hands out the NAPDao.
 */
package com.velbevio.accuprobe.native_module.db;

import androidx.room.RoomDatabase;

public abstract class NAPDatabase extends RoomDatabase {
    public abstract NAPDao dao();
}
