/*
 * Builds the launcher's login screen without a server and checks its title, its fields and their
 * defaults.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launcherShowsTheLoginScreen() {
        // setup() runs create, start and resume, so the title and defaults are those shown once
        // the screen is visible.
        LorlelioLogin login = Robolectric.buildActivity(LorlelioLogin.class).setup().get();
        // The title is entry 2 of company_info_rts followed by " Control Panel"; the port field
        // starts at "1000" and the auto-login box starts unchecked.
        String product = login.getResources().getStringArray(R.array.company_info_rts)[2];
        assertEquals(product + " Control Panel", login.getTitle().toString());
        assertTrue(login.findViewById(R.id.editTextLoginName) instanceof EditText);
        assertTrue(login.findViewById(R.id.editTextLoginPassword) instanceof EditText);
        assertTrue(login.findViewById(R.id.editTextServerAddress) instanceof EditText);
        assertEquals("1000", ((EditText) login.findViewById(R.id.editTextServerPort)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).isChecked());
        assertTrue(login.findViewById(R.id.buttonLogin) instanceof Button);
    }
}
