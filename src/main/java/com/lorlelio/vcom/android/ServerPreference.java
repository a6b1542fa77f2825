/*
 * Dialog preference for editing the primary server address and port in the default
 * SharedPreferences, under the same keys that NetworkEventHandler keeps in sync. onBindDialogView
 * fills both fields from the stored values when the dialog opens. onClick checks the input on the
 * positive button and saves both values with commit. Any other button leaves the stored values
 * unchanged.
 */
package com.lorlelio.vcom.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Customized Android-specific Preference with extra functionality to force validation of input data
 * (no zero-length values) prior to saving it.
 */
public class ServerPreference extends DialogPreference {
    public ServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this.getContext());
        Resources res = this.getContext().getResources();

        EditText editTextServer = (EditText) view.findViewById(R.id.editTextServerName);
        EditText editTextPort = (EditText) view.findViewById(R.id.editTextServerPort);

        editTextServer.setText(
                prefs.getString(res.getString(R.string.pref_server_address), ""));

        int serverPort;

        try {
            // The port can be stored as an int or a String. A missing key shows 1000, while a
            // stored String is parsed, with "-1" as its own default.
            serverPort = prefs.getInt(res.getString(R.string.pref_server_port), 1000);
        } catch (ClassCastException e) {
            serverPort =
                    Integer.parseInt(
                            prefs.getString(res.getString(R.string.pref_server_port), "-1"));
        }

        editTextPort.setText(String.valueOf(serverPort));

        // The fields are filled before the superclass binds the view.
        super.onBindDialogView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Only the positive button saves; cancel and dismiss leave preferences untouched.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            String server =
                    ((EditText) getDialog().findViewById(R.id.editTextServerName))
                            .getText()
                            .toString();

            String port =
                    ((EditText) getDialog().findViewById(R.id.editTextServerPort))
                            .getText()
                            .toString();

            // Empty fields, and a port that is not a number in the int range, are rejected, and
            // the dialog then saves nothing.
            Integer portNumber;
            try {
                // Integer.valueOf does not trim, so a port typed with surrounding spaces fails to
                // parse and is rejected.
                portNumber = Integer.valueOf(port);
            } catch (NumberFormatException e) {
                portNumber = null;
            }
            if (server.length() == 0 || portNumber == null) {
                Toast.makeText(
                        getContext(), "Warning: invalid value entered for IP address or port!",
                        Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(this.getContext());
                Resources res = this.getContext().getResources();

                SharedPreferences.Editor prefsEditor = prefs.edit();

                prefsEditor.putString(res.getString(R.string.pref_server_address),
                        server);
                // The port is stored as an int, which is why readers try getInt before falling
                // back to parsing a String.
                prefsEditor.putInt(res.getString(R.string.pref_server_port), portNumber);

                prefsEditor.commit();
            }
        }
    }

}
