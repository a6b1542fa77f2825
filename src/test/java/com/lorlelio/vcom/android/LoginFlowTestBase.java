package com.lorlelio.vcom.android;

import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

/** The login screen steps the login, logout and recovery job tests (and AppRunner) share. */
public abstract class LoginFlowTestBase extends StandInTestBase {

    protected void pressLogin() {
        loginController.get().findViewById(R.id.buttonLogin).performClick();
    }

    /** Whether the login's progress dialog is up, that is a login is running. */
    protected static boolean loginInProgress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
