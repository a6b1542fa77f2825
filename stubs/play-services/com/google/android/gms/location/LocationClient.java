// Stand-in for the Google Play services class of the same name, written for this app's callers; not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;

/**
 * Location client over the platform LocationManager: updates come from the GPS provider and are
 * delivered on the main looper.
 */
public class LocationClient implements GooglePlayServicesClient
{
    private static final String LOG_TAG = "LocationClient";

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mConnectionFailedListener;
    private final HashMap<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private LocationManager mLocationManager;
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener)
    {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
        mConnectionFailedListener = connectionFailedListener;
    }

    /**
     * Connects at once: reports onConnected() from within this call, or onConnectionFailed() when
     * the device has no location service. Does nothing when already connected.
     */
    @Override
    public void connect()
    {
        if (mConnected)
        {
            return;
        }
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null)
        {
            mConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
        else
        {
            mConnected = true;
            mConnectionCallbacks.onConnected(null);
        }
    }

    /**
     * Stops all updates. onDisconnected() is not reported for a disconnect the caller asked for.
     */
    @Override
    public void disconnect()
    {
        for (android.location.LocationListener listener : mListeners.values())
        {
            mLocationManager.removeUpdates(listener);
        }
        mListeners.clear();
        mConnected = false;
    }

    @Override
    public boolean isConnected()
    {
        return mConnected;
    }

    /**
     * Forwards the GPS provider's fixes to the listener at the request's interval. Without the
     * location permission or a GPS provider it logs a warning and delivers nothing.
     *
     * @throws IllegalStateException when not connected
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener)
    {
        if (!mConnected)
        {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
        removeLocationUpdates(listener);
        final android.location.LocationListener gpsListener = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        try
        {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0.0f,
                    gpsListener, Looper.getMainLooper());
            mListeners.put(listener, gpsListener);
        }
        catch (SecurityException e)
        {
            Log.w(LOG_TAG, "No permission for GPS location updates", e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(LOG_TAG, "No GPS provider", e);
        }
    }

    public void removeLocationUpdates(LocationListener listener)
    {
        final android.location.LocationListener gpsListener = mListeners.remove(listener);
        if (gpsListener != null)
        {
            mLocationManager.removeUpdates(gpsListener);
        }
    }
}
