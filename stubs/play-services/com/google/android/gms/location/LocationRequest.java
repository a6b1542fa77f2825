// Stand-in for the Google Play services class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.location;

/**
 * Parameters of a location update request. LocationClient uses the interval; the priority and the
 * fastest interval are only kept.
 */
public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;

    private LocationRequest()
    {
    }

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        mFastestInterval = millis;
        return this;
    }

    public int getPriority()
    {
        return mPriority;
    }

    public long getInterval()
    {
        return mInterval;
    }

    public long getFastestInterval()
    {
        return mFastestInterval;
    }
}
