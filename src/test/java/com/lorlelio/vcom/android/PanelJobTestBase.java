package com.lorlelio.vcom.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The control panel's menu screens as the host brings them up and goes back from them. */
public abstract class PanelJobTestBase extends AudioJobTestBase {

    /** Picks a menu item of the control panel and brings up, as the host would, the screen it starts. */
    protected <T extends Activity> ActivityController<T> openFromMenu(int itemId, Class<T> screen) {
        ControlPanelActivity panel = panelController.get();
        panel.onOptionsItemSelected(new RoboMenuItem(itemId));
        Intent intent = shadowOf(panel).getNextStartedActivity();
        panelController.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        pump(100);
        return controller;
    }

    /** Finishes a screen opened from the menu and returns to the control panel. */
    protected void backToPanel(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        panelController.restart().start().resume();
        pump(200);
    }

    /** Logs out through the menu (answering Yes) and returns to the login screen. */
    protected LorlelioLogin logOut() {
        panelController.get().onOptionsItemSelected(new RoboMenuItem(R.id.menuItemLogout));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return returnToLogin();
    }

    /** Taps the settings entry with that key, as a user would in the list. */
    protected void clickPreference(PreferenceActivity screen, int keyId) {
        String key = screen.getString(keyId);
        ListAdapter entries = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i) instanceof Preference && key.equals(((Preference) entries.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                pump(100);
                return;
            }
        }
        throw new AssertionError("no settings entry " + key);
    }
}
