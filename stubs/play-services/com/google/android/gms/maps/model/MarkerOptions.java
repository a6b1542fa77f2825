// Stand-in for the Google Play services maps class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.maps.model;

/**
 * Marker description. The stand-in map draws no markers, so nothing is kept.
 */
public final class MarkerOptions
{
    public MarkerOptions position(LatLng position)
    {
        return this;
    }

    public MarkerOptions title(String title)
    {
        return this;
    }
}
