// Stand-in for Google Play services' ConnectionResult (the library is not served here).
package com.google.android.gms.common;

/**
 * Outcome of a connection attempt. The stand-in client always connects, so only SUCCESS is used.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
