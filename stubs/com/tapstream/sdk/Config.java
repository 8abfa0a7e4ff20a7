// Stand-in for the Tapstream SDK's Config (the library is not served here).
package com.tapstream.sdk;

/**
 * Settings for Tapstream.create. The app sets none.
 */
public class Config {
}
