// Stand-in for the Google Play services maps class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

/**
 * Map fragment without a renderer: it has no view, and getMap() gives a map whose calls have no
 * effect.
 */
public class SupportMapFragment extends Fragment
{
    private final GoogleMap mMap = new GoogleMap();

    public static SupportMapFragment newInstance(GoogleMapOptions options)
    {
        return new SupportMapFragment();
    }

    public GoogleMap getMap()
    {
        return mMap;
    }
}
