// Stand-in for the Tapstream SDK (the library is not served here): it only keeps the config.
package com.tapstream.sdk;

import android.app.Application;

public class Tapstream {
	private static Tapstream instance;

	private final Config config;

	private Tapstream(Config config) {
		this.config = config;
	}

	public static synchronized void create(Application app, String accountName, String developerSecret, Config config) {
		instance = new Tapstream(config);
	}
}
