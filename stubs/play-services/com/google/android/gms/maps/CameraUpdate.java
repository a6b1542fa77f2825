// Stand-in for the Google Play services maps class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.maps;

/**
 * A camera move, made by CameraUpdateFactory. The stand-in map has no camera, so nothing is kept.
 */
public final class CameraUpdate
{
    CameraUpdate()
    {
    }
}
