// Stand-in for the Google Play services maps class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map without a renderer: every call is accepted and has no effect.
 */
public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    GoogleMap()
    {
    }

    public void setMyLocationEnabled(boolean enabled)
    {
    }

    public void moveCamera(CameraUpdate update)
    {
    }

    public void addMarker(MarkerOptions options)
    {
    }
}
