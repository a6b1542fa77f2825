/*
 * Opens the control panel's Statistics, About and Settings screens through its menu and checks
 * what each shows or changes. Screens are opened and left with the base class's openFromMenu and
 * backToPanel, and settings are changed with clickPreference or choose. Statistics is checked
 * against audio echoed at a known PCM rate, and About against the company string array and the
 * logo. Settings are checked by their effect on three things: the grid's layout and colours, the
 * client options sent to the server, and the server address the login screen shows after logOut.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens of the control panel's menu: Statistics, Settings and About. */
public class PanelScreensJobTest extends PanelJobTestBase {

    @Test
    public void statisticsShowTheEchoedAudioRatesAndLossEverySecond() throws Exception {
        logInAlice();
        tapTalk(selector(3)); // latch talk on the echo party line "Echo Test"
        awaitServerLog("alice: TALK_ON label 202");
        // The screen opens only after talk is latched, so the rates it shows have audio to
        // measure.
        Statistics screen = openFromMenu(R.id.menuItemStatistics, Statistics.class).get();
        assertEquals("Alice", text(screen, R.id.textViewClientName));
        int[] rates = {R.id.textViewReceiveAudioBeforeDecoding, R.id.textViewReceiveAudioAfterDecoding,
            R.id.textViewReceiveAudioAfterResampling, R.id.textViewSendAudioBeforeResampling,
            R.id.textViewSendAudioAfterResampling, R.id.textViewSendAudioAfterEncoding};
        // 16 kHz 16-bit PCM both ways: 256 kbit/s each, computed from the last second's bytes
        pumpUntil("all rates near 256 kbit/s", 10000, () -> {
            for (int id : rates) {
                String t = text(screen, id).trim();
                // Empty text means the screen has not filled in yet, so the wait goes on. The
                // tolerance of 80 accepts anything from 176 to 336 kbit/s.
                if (t.isEmpty() || Math.abs(Double.parseDouble(t) - 256) > 80) {
                    return false;
                }
            }
            return true;
        });
        // the stand-in's status answers (1005) count the packets it got and lost none: on loopback none are lost
        awaitServerLog("alice: status v5 .*\\(server rx=[1-9]\\d* lost=0\\)");
        // Slightly more than a second, so the screen's once-a-second refresh runs after the
        // server's answer has been logged.
        pump(1100);
        assertTrue(Login.getAndroidClient().getClientStatistics().getUiServerCumulativePacketsReceived() > 0);
        int[] losses = {R.id.textViewReceivePacketLossLastSecond, R.id.textViewReceivePacketLossLastMinute,
            R.id.textViewReceivePacketLossSinceLogin, R.id.textViewSendPacketLossLastSecond,
            R.id.textViewSendPacketLossLastMinute, R.id.textViewSendPacketLossSinceLogin};
        for (int id : losses) {
            // Every loss figure, whether for the last second, the last minute or since login, is
            // shown with one decimal as 0.0.
            assertEquals("0.0", text(screen, id));
        }
    }

    @Test
    public void aboutShowsCaptionVersionCompanyAndTheRtsLogo() throws Exception {
        startServer();
        logIn("alice", "alice");
        About about = openFromMenu(R.id.menuItemAbout, About.class).get();
        String[] company = about.getResources().getStringArray(R.array.company_info_rts);
        assertEquals("About " + company[5], about.getTitle().toString());
        assertEquals(company[5] + " 4.1.0", text(about, R.id.aboutTitleTextView));
        assertEquals("Copyright (c) " + company[0] + ". All rights reserved.", text(about, R.id.aboutCopyright));
        assertEquals(company[3], text(about, R.id.aboutSupportWebsite));
        assertEquals(company[4], text(about, R.id.aboutSupportEmail));
        ImageView logo = (ImageView) about.findViewById(R.id.aboutLogo);
        assertEquals(R.drawable.icon_logo_rts, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void displaySettingsRestyleTheGrid() throws Exception {
        logInAlice();
        ActivityController<Preferences> settings = openFromMenu(R.id.menuItemSettings, Preferences.class);
        // The choices are made while the panel is stopped, and backToPanel resumes it so that the
        // grid is redrawn with them.
        choose(settings.get(), R.string.pref_ui_selector_style, 1); // Classic
        choose(settings.get(), R.string.pref_ui_button_size, 2); // large
        choose(settings.get(), R.string.pref_ui_vertical_button_spacing, 2); // high
        choose(settings.get(), R.string.pref_ui_horizontal_button_spacing, 1); // medium
        backToPanel(settings);
        // one 160 dp column on the 320 dp screen: the third row, Production, is the last one shown
        pumpUntil("the large grid", 5000, () -> grid().getChildCount() == 3);
        // The spacings for the high vertical and medium horizontal choices, in pixels as the
        // GridView reports them.
        assertEquals(35, grid().getVerticalSpacing());
        assertEquals(20, grid().getRequestedHorizontalSpacing());
        View production = grid().getChildAt(2);
        // In the large style, each selector's layout is as wide as the grid's requested column.
        assertEquals(grid().getRequestedColumnWidth(), production.findViewById(R.id.relativeLayoutSelector).getLayoutParams().width);
        assertEquals(0xfff7f431, ((TextView) production.findViewById(R.id.textViewSelectorName)).getCurrentTextColor());
        ImageView image = (ImageView) production.findViewById(R.id.imgViewSelector);
        // The Classic style draws an inactive talk-listen selector with this drawable.
        assertEquals(R.drawable.btn_selector_talklisten_inactive, shadowOf(image.getDrawable()).getCreatedFromResId());
        View bar = panelController.get().findViewById(R.id.layoutBottomBar);
        assertEquals(0xFF3F3F3F, ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void hideSettingsReachTheServerAndTheGrid() throws Exception {
        logInAlice();
        ActivityController<Preferences> settings = openFromMenu(R.id.menuItemSettings, Preferences.class);
        // Each click toggles one setting and sends both flags together, so the second log line
        // also shows that the first flag stayed true.
        clickPreference(settings.get(), R.string.pref_hide_disabled_selector);
        awaitServerLog("alice: CLIENT_OPTIONS from client, hideDisabledSelectors=true hideSelectorLegends=false");
        clickPreference(settings.get(), R.string.pref_hide_selector_legends);
        awaitServerLog("alice: CLIENT_OPTIONS from client, hideDisabledSelectors=true hideSelectorLegends=true");
        backToPanel(settings);
        // With disabled selectors hidden, the grid falls to two children.
        pumpUntil("Bob and Carol (offline) hidden", 5000, () -> grid().getChildCount() == 2);
        View echo = grid().getChildAt(1);
        assertEquals("Echo Test", ((TextView) echo.findViewById(R.id.textViewSelectorName)).getText().toString());
        // INVISIBLE rather than GONE keeps the legends' space in the layout.
        assertEquals(View.INVISIBLE, echo.findViewById(R.id.textViewTalkLegend).getVisibility());
        assertEquals(View.INVISIBLE, echo.findViewById(R.id.textViewListenLegend).getVisibility());
    }

    @Test
    public void serverEntrySavesWhatTheLoginScreenThenShows() throws Exception {
        startServer();
        logIn("alice", "alice");
        ActivityController<Preferences> settings = openFromMenu(R.id.menuItemSettings, Preferences.class);
        clickPreference(settings.get(), R.string.pref_server_dialog);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) dialog.findViewById(R.id.editTextServerName);
        EditText port = (EditText) dialog.findViewById(R.id.editTextServerPort);
        // The dialog opens filled with the address and port used at login.
        assertEquals("127.0.0.1", address.getText().toString());
        assertEquals(String.valueOf(server.getPort()), port.getText().toString());
        address.setText("127.0.0.2");
        port.setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        backToPanel(settings);
        // The saved values only show up on the login screen after logging out.
        LorlelioLogin login = logOut();
        assertEquals("127.0.0.2", ((EditText) login.findViewById(R.id.editTextServerAddress)).getText().toString());
        assertEquals("4321", ((EditText) login.findViewById(R.id.editTextServerPort)).getText().toString());
    }

    @Test
    public void serverEntryRefusesAPortThatIsNotANumber() throws Exception {
        startServer();
        logIn("alice", "alice");
        ActivityController<Preferences> settings = openFromMenu(R.id.menuItemSettings, Preferences.class);
        // One value is not a number at all, and the other exceeds both the port range and the int
        // range (2147483647).
        for (String typed : new String[] {"43a1", "99999999999"}) {
            clickPreference(settings.get(), R.string.pref_server_dialog);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.editTextServerName)).setText("127.0.0.2");
            ((EditText) dialog.findViewById(R.id.editTextServerPort)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            pump(100);
            // Each refused entry shows this toast.
            assertEquals("Warning: invalid value entered for IP address or port!", latestToast());
        }
        backToPanel(settings);
        LorlelioLogin login = logOut();
        // The login screen keeps the original address as well as the port, so a bad port refuses
        // the whole entry.
        assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.editTextServerAddress)).getText().toString());
        assertEquals(String.valueOf(server.getPort()), ((EditText) login.findViewById(R.id.editTextServerPort)).getText().toString());
    }

    /** Opens a list setting and picks the entry at the index. */
    private void choose(Preferences screen, int keyId, int index) {
        clickPreference(screen, keyId);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, index, index);
        pump(100);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
