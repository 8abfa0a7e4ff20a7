/*
 * Resolves the launcher activity through the package manager and starts it with a config link
 * carrying the API server's port. Once it runs, the intro video is handed a surface, and the
 * window's visible tree is walked and printed flat. The walk prints visible text, or the resource
 * names of leaf views that have ids.
 */
package com.privotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * Starts the app as Android does here: the host launches the manifest's launcher activity, pointed
 * at the stand-in servers through its own ?config= link, and prints what the first screen shows.
 * Run with: mvn -B test -Dtest=AppStart
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first match is used; if no launcher activity resolves, get(0) throws and the
        // test fails.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Naming the class makes the intent explicit, and the data URI passes the server's port to
        // the launcher activity through its config parameter.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)
                .setData(Uri.parse("app://start?config=127.0.0.1:" + api.getPort()));
        // The host's media player knows the intro video, and the screen's surface becomes available.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity first;
        try {
            // The class comes from the resolved name, so the test never names the launcher
            // activity itself; start runs the full lifecycle and then drains the main looper.
            first = start((Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name), launcher);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        TextureView video = (TextureView) first.findViewById(R.id.textureView);
        // The first screen may have no video view, in which case the surface step is skipped.
        if (video != null) {
            // The listener is called directly with a 1080 by 1920 surface, and the looper is idled
            // so that work it posts runs before the print.
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reading the environment URL after start shows which host the config link left the app
        // using.
        System.out.println("First screen: " + first.getClass().getSimpleName() + ", API host " + com.privotra.app.constants.Api.getEnvironmentUrl());
        print(first.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text and an id falls to the next branch, so it prints as its
        // resource entry name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() > 0 && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            // Children keep the same indent, so the output is a flat list in drawing order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
