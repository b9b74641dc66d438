/*
 * Application entry point that, on process start, configures ConfigManager, stores itself and its
 * context in static fields, loads the saved user session, creates a shared Gson and runs
 * AppInitializer. The static getters return null until onCreate has run, so callers must not use
 * them earlier.
 */
package com.android.dk.yingerjian;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import config.ConfigManager;
import config.ConfigOptions;

import app.util.AppUtils;
import user.UserSession;

import util.AppInitializer;

public class DKApplication extends MultiDexApplication {
    private static DKApplication instance;
    public static Context appContext;
    private static Context applicationContext;

    public Gson gson;
    @Override
    public void onCreate() {
        super.onCreate();
        //Config配置对象
        ConfigOptions configOptions = new ConfigOptions.Builder(this).setMaxSize(100).setPlaceholder(R.color.main_color).build();
        //初始化
        ConfigManager.getInstance().init(configOptions);

        instance = this;
        appContext = getApplicationContext();
        applicationContext = this;

        UserSession.initialize();
        UserSession.getInstance().load();
        gson = new Gson();
        // Any exception from AppInitializer is only printed, so a failing init step never stops
        // the application from starting.
        try {
            AppInitializer.getInstance().init(getApplicationContext());
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    public static   void  showToast(String msg){
        // AppUtils posts it to the main thread when called from another thread.
        AppUtils.showToast(msg);
    }

    public static Context getInstance() {
        return instance;
    }
    public static Context getAppContext(){
        return appContext;
    }


}
