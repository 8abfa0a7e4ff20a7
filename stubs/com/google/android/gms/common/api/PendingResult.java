// Stand-in for Google Play services' PendingResult (the library is not served here).
package com.google.android.gms.common.api;

/**
 * Returned by calls that the stand-in completes at once.
 */
public class PendingResult {
}
