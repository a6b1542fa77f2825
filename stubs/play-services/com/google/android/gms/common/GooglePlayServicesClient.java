// Stand-in for the Google Play services interface of the same name, written for this app's callers; not the real library.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient
{
    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }
}
