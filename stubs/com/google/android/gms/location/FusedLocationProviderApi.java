// Stand-in for Google Play services' FusedLocationProviderApi (the library is not served here).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes its fixes from the device's own LocationManager: the newest last known fix of the enabled
 * providers, and the updates those providers report.
 */
public class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = getManager(client);
		Location best = null;

		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}

		return best;
	}

	/**
	 * Forwards the updates of every enabled provider (the passive one aside) to the listener
	 * until the client disconnects. A known fix is handed over first, as the fused provider does.
	 */
	public PendingResult requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		final LocationManager manager = getManager(client);
		final Forwarder forwarder = new Forwarder(listener);
		List<String> providers = new ArrayList<>(manager.getProviders(true));
		providers.remove(LocationManager.PASSIVE_PROVIDER);

		for (String provider : providers) {
			manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, Looper.getMainLooper());
		}

		client.addDisconnectAction(new Runnable() {
			@Override
			public void run() {
				forwarder.active = false;
				manager.removeUpdates(forwarder);
			}
		});

		final Location last = getLastLocation(client);
		if (last != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					forwarder.onLocationChanged(last);
				}
			});
		}

		return new PendingResult();
	}

	private static LocationManager getManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static class Forwarder implements android.location.LocationListener {
		private final LocationListener listener;
		boolean active = true;

		Forwarder(LocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (active) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
