// Stand-in for Google Play services' location LocationListener (the library is not served here).
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes asked for through FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
