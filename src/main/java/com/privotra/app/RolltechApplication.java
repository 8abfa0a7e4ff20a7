/*
 * Fills the static instance and sessionManager fields in onCreate, and every static getter reads
 * them. Called before the application is created, getInstance and getSessionManager return null,
 * while getAppContext and the version lookups throw NullPointerException. Both version getters go
 * through getPackageInfo, which asks the PackageManager about this package and falls back when the
 * lookup fails.
 */
package com.privotra.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.privotra.app.core.session.SessionManager;
import com.privotra.app.util.RolltechAnalytics;

/**
 * The application: holds the context, the one SessionManager and the package's version, and sets
 * up the image loader and analytics before any screen starts.
 */
public class RolltechApplication extends Application {
    private static final String TAG = RolltechApplication.class.getSimpleName();
    private static final String ANALYTICS_KEY = "YOUR_ANALYTICS_KEY";

    private static RolltechApplication instance;
    private static SessionManager sessionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: Api reads the context when its class is loaded.
        instance = this;
        // Created once per process; getSessionManager always hands out this same object.
        sessionManager = new SessionManager(this);
        ImageLoader.getInstance().init(getUILConfig(this));
        RolltechAnalytics.initialize(this, ANALYTICS_KEY);
    }

    public static Context getAppContext() {
        // Dereferences instance, so it fails until onCreate has stored it.
        return instance.getApplicationContext();
    }

    public static RolltechApplication getInstance() {
        return instance;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static ImageLoaderConfiguration getUILConfig(Context context) {
        // Only the builder's defaults, with no options set.
        return new ImageLoaderConfiguration.Builder(context).build();
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // If the lookup fails, getPackageInfo returns null and this yields 0 rather than throwing;
        // getVersionName yields "" in that case.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flags 0 ask for no extra package data; callers read only versionCode and
            // versionName.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info not found", e);
            return null;
        }
    }
}
