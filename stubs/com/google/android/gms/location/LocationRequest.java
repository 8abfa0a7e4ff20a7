// Stand-in for Google Play services' LocationRequest (the library is not served here).
package com.google.android.gms.location;

/**
 * How often updates are wanted. The stand-in passes the interval on to the LocationManager.
 */
public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval;
	private long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
