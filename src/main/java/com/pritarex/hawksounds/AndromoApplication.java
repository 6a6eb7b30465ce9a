/*
 * Application subclass that enables multidex before anything else runs. In onCreate it caches the
 * application resources and context in static fields for code without a Context, then forces early
 * creation of the settings, ad and service singletons.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private RefWatcher refWatcher;
    private static Resources resources;
    private static Context context;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes in secondary dex files loadable by the
        // startup code.
        MultiDex.install(this);
    }


    /**
     * Returns null until onCreate has run, since the static fields are only assigned there.
     */
    static Context getAppContext() {
        return context;
    }

    static Resources getAppResources() {
        return resources;
    }

    @Override public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        context = getApplicationContext();
        // Reading the singleton instances makes sure they are created at startup.
        AppSettings appSettings = AppSettings.Holder.INSTANCE;
        AdController.init();
        ServiceRegistry serviceRegistry = ServiceRegistry.Holder.INSTANCE;
    }
}
