// Stand-in for the Google Play services maps class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.maps;

/**
 * Options for a new map. The stand-in map has a single look, so nothing is kept.
 */
public final class GoogleMapOptions
{
    public GoogleMapOptions mapType(int mapType)
    {
        return this;
    }
}
