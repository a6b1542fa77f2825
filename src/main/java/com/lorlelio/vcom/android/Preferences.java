/*
 * Shows the control-panel settings screen, built from the preferences_controlpanel XML resource.
 */
package com.lorlelio.vcom.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_controlpanel);
    }
}
