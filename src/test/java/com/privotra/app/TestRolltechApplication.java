package com.privotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ProgressBar;

import com.privotra.app.util.DataStore;
import com.segment.analytics.AnalyticsProcess;

import java.lang.reflect.Field;

/**
 * The app under Robolectric: the device grants the install-time permissions that the manifest asks
 * for before the application starts, as Android does at install, and each test is a new process.
 */
public class TestRolltechApplication extends RolltechApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.GET_ACCOUNTS);
        AnalyticsProcess.restart();
        forget(DataStore.class, "sharedPreferences");
        super.onCreate();
        // Under Robolectric AppCompat's tinted resources find the progress drawable's class only
        // once the app's own resources have loaded it; a device has it from the start.
        new ProgressBar(this);
    }

    /**
     * A static that a new process would not have.
     */
    private static void forget(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
