package com.segment.analytics;

/**
 * Robolectric starts the application anew for every test in one JVM; Android starts it once per
 * process. This forgets the analytics client of the previous test's process.
 */
public class AnalyticsProcess {
    public static void restart() {
        Analytics.singleton = null;
        Analytics.INSTANCES.clear();
    }
}
