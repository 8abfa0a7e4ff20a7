// Stand-in for Google Play services' Api (the library is not served here).
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built with. The stand-in client needs nothing from it.
 */
public final class Api {
}
