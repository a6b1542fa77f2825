// Stand-in for the Google Play services class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
    private GooglePlayServicesUtil()
    {
    }

    /**
     * The stand-in services are part of the app, so they are always available.
     */
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
