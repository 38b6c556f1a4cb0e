/*
 * Holds one process-wide Room database: init builds it from an application context under a fixed
 * file name, and getDB hands that same instance to every caller.
 */
package com.velbevio.accuprobe.native_module.db;

import android.content.Context;

import androidx.room.Room;

public class NAPDBManager {
    private static final String DB_NAME = "com.velbevio.accuprobe.db";
    private static final NAPDBManager instance = new NAPDBManager();

    private NAPDatabase database;

    // private constructor to force singleton
    private NAPDBManager() {
    }

    private static NAPDBManager getInstance() {
        return instance;
    }

    public static void init(Context applicationContext) {
        getInstance().database = Room.databaseBuilder(applicationContext,
                NAPDatabase.class, DB_NAME).build();
    }

    /**
     * Returns null until init has run at least once.
     */
    public static NAPDatabase getDB() {
        return getInstance().database;
    }
}
