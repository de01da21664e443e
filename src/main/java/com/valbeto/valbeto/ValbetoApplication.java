/*
 * Process-wide setup at start. It initialises Realm with a default configuration that allows
 * writes on the UI thread, then hands the application context to the API and cache singletons.
 */
package com.valbeto.valbeto;

import android.app.Application;

import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class ValbetoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .build());
        ApiManager.getInstance().setApplicationContext(this);
        CacheManager.getInstance().setApplicationContext(this);
    }
}
