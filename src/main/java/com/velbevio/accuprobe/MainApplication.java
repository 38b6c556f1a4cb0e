package com.velbevio.accuprobe;

import android.app.Application;

import com.velbevio.accuprobe.native_module.db.NAPDBManager;

/**
 * The Application named in the manifest. The database is opened here, before the service, the
 * receivers or the module can use it.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NAPDBManager.init(getApplicationContext());
    }
}
