// Stand-in for Google Play services' GoogleApiClient (the library is not served here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once: connect() marks the client connected and calls onConnected on the main
 * thread, as the real client reports its connection.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addApiIfAvailable(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/**
		 * The stand-in never fails to connect, so the listener is not kept.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<Runnable> disconnectActions = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = new ArrayList<>(callbacks);
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected) {
			return;
		}
		connected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					return;
				}
				for (ConnectionCallbacks callback : callbacks) {
					callback.onConnected(null);
				}
			}
		});
	}

	/**
	 * Stops whatever was started through this client (location updates).
	 */
	public void disconnect() {
		connected = false;
		for (Runnable action : new ArrayList<>(disconnectActions)) {
			action.run();
		}
		disconnectActions.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Stand-in only: runs the action when this client disconnects.
	 */
	public void addDisconnectAction(Runnable action) {
		disconnectActions.add(action);
	}
}
