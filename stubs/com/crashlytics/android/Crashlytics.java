// Stand-in for Crashlytics (the library is not served here): reports go to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}
}
