// Stand-in for the Google Play services interface of the same name, written for this app's callers; not the real library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location location);
}
