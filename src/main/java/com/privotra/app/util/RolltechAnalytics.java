/*
 * Sends screens, events, purchases and user traits to Segment through static methods. Until
 * initialize has built and installed the Segment singleton, screen, event and purchase calls only
 * log at verbose level and trackNewUser does nothing. initialize must therefore run first for
 * anything to be sent.
 */
package com.privotra.app.util;

import android.content.Context;
import android.util.Log;

import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import java.util.Enumeration;
import java.util.Properties;

public class RolltechAnalytics {
    private static final String TAG = RolltechAnalytics.class.getSimpleName();
    /**
     * Static and false until initialize runs; nothing resets it.
     */
    private static boolean initialized;

    public static void initialize(Context context, String apiKey) {
        Analytics analytics = new Analytics.Builder(context, apiKey).logLevel(Analytics.LogLevel.BASIC).build();
        Analytics.setSingletonInstance(analytics);
        initialized = true;
    }

    public static void trackScreen(Context c, com.privotra.app.constants.Analytics.Screen screen) {
        trackScreen(c, screen.name);
    }

    public static void trackScreen(Context c, String screenName) {
        if (initialized) {
            Analytics.with(c).screen(null, screenName);
        } else {
            Log.v(TAG, "Screen: " + screenName);
        }
    }

    public static void trackNewUser(Context c, String id, String firstName, String lastName, String email) {
        if (initialized) {
            Analytics.with(c).identify(id, new Traits().putFirstName(firstName).putLastName(lastName).putEmail(email), null);
        }
    }

    public static void trackPurchase(Context c, String extra) {
        if (initialized) {
            // The extra is part of the event name, so purchases with different extras arrive as
            // separate events, with no properties.
            Analytics.with(c).track("Purchase: " + extra, null);
        } else {
            Log.v(TAG, "Event: " + extra);
        }
    }

    public static void trackEvent(Context c, com.privotra.app.constants.Analytics.Event event) {
        trackEvent(c, event, null);
    }

    public static void trackEvent(Context c, com.privotra.app.constants.Analytics.Event event, Properties properties) {
        if (initialized) {
            // Enum events send their name field, and a null Properties sends no properties.
            Analytics.with(c).track(event.name, flattenProperties(properties));
        } else {
            Log.v(TAG, "Event: " + event.name);
        }
    }

    // Copies java.util.Properties into Segment properties; null stays null
    private static com.segment.analytics.Properties flattenProperties(Properties properties) {
        com.segment.analytics.Properties segmentProperties = new com.segment.analytics.Properties();

        if (properties == null) {
            segmentProperties = null;
        } else {
            // propertyNames also lists keys found only in the defaults, but get reads only the
            // table itself, so such a key is sent with a null value.
            Enumeration<?> propertyNames = properties.propertyNames();

            while (propertyNames.hasMoreElements()) {
                String key = (String) propertyNames.nextElement();
                segmentProperties.put(key, properties.get(key));
            }
        }

        return segmentProperties;
    }
}
