/*
 * Sets up shared state at process start. It publishes itself as a static instance and builds an
 * app key from a manifest channel value. It then sends a two-stage install report, starts
 * FileService and hands the ad id arrays to AdManager. It also owns the lazily created database
 * singleton.
 */
package com.dalritro.play;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.dalritro.play.config.DebugConfig;
import com.dalritro.play.db.AppDatabase;
import com.dalritro.play.service.FileService;
import com.dalritro.play.util.FileUtils;
import com.dalritro.play.util.GoogleIdHelper;
import com.dalritro.play.util.StatsRepository;
import com.smart.adlibrary.AdManager;

public class App extends Application {

    /**
     * Set first in onCreate. The background report and getDatabase both read it, so neither works
     * before onCreate has run.
     */
    public static App instance;
    private static AppDatabase database;
    static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DebugConfig.enabled = false;
        FileUtils.init(this);
        String channel = FileUtils.getMetaData(this, "UMENG_CHANNEL", null);
        String appKey = "YOUR_APP_KEY";
        if (!TextUtils.isEmpty(channel)) {
            // With a channel value such as "store", the key becomes YOUR_APP_KEY@store; with no
            // channel the plain key is kept. The same key goes to both the report and AdManager.
            appKey += "@"+channel;
        }
        reportAppInfo(appKey);
        startService(new Intent(this, FileService.class));
        AdManager.init(this, appKey, "YOUR_ADMOB_APP_ID", AdIds.fbIdsPair, AdIds.fbIdsPairAlt, AdIds.fbIdsSingle, AdIds.fbIdsPrimary, AdIds.fbIdsBackup, AdIds.admobIdsAlt, AdIds.admobIds);
    }

    private final void reportAppInfo(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // The same ContentValues is reported twice. First it goes at once with only appId and
        // package name, then again from the executor after the Google id and device id are added
        // to it.
        final ContentValues values = new ContentValues();
        values.put("appId", appId);
        values.put("appPkgName", getPackageName());
        StatsRepository.report(values);
        AdIds.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String gId = GoogleIdHelper.getGoogleId(instance);
                    String androidId = FileUtils.getDeviceId(instance);
                    values.put("gId", gId);
                    values.put("androidId", androidId);
                    StatsRepository.report(values);
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    public static final synchronized AppDatabase getDatabase() {
        // The first caller builds AppDatabase from the static instance, and every later caller
        // gets that same object.
        synchronized (lock) {
            if(database == null) {
                database = new AppDatabase(instance);
            }
            return database;
        }
    }
}
