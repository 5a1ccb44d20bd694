// Stand-in for Google Play services' ConnectionResult (the ads' service, not rebuilt): only the codes the app and the stand-in use.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
