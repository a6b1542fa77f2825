/*
 * Checks that configuration the intercom server pushes on a site reload reaches a running control
 * panel. Each test logs in, appends "key = value" lines to the site file and calls reload, which
 * resends only the structures whose bytes changed. It then waits for the server's "reload sent"
 * log line naming that structure before pumping the main looper until the panel shows the change.
 * The last test instead relies on the connection-state bitmap the server resends as another user's
 * panel logs in and is dropped.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.types.LorlelioDefines;


import org.junit.Test;

/** Changes the server pushes while the control panel is up (the stand-in's reload, other panels). */
public class ServerPushJobTest extends PanelJobTestBase {

    @Test
    public void pushedClientOptionsSetTheHideSettingsAndTheGridWithoutEcho() throws Exception {
        ControlPanelActivity panel = logInAlice();
        appendSite("options.hideDisabledSelectors = true", "options.hideSelectorLegends = true");
        server.reload();
        awaitServerLog("alice: reload sent CLIENT_OPTIONS");
        // Only two of alice's four selectors remain once disabled ones are hidden.
        pumpUntil("Bob and Carol (offline) hidden", 5000, () -> grid().getChildCount() == 2);
        View echo = grid().getChildAt(1);
        assertEquals("Echo Test", ((TextView) echo.findViewById(R.id.textViewSelectorName)).getText().toString());
        // INVISIBLE rather than GONE keeps the legend's space in the cell.
        assertEquals(View.INVISIBLE, echo.findViewById(R.id.textViewTalkLegend).getVisibility());
        // Both flags are also written to the default shared preferences, under the keys named by
        // the string resources.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        assertTrue(prefs.getBoolean(panel.getString(R.string.pref_hide_disabled_selector), false));
        assertTrue(prefs.getBoolean(panel.getString(R.string.pref_hide_selector_legends), false));
        // The server logs any CLIENT_OPTIONS it receives as "from client", so 1.5 s with no such
        // line shows that applying pushed options did not send them back.
        pump(1500);
        assertFalse(server.getLog().stream().anyMatch(line -> line.contains("CLIENT_OPTIONS from client")));
    }

    @Test
    public void pushedColoursRecolourTheGridAndTheBottomBar() throws Exception {
        ControlPanelActivity panel = logInAlice();
        // Colours are written as #RRGGBB, and the assertions expect them with a full 0xFF alpha
        // byte in front.
        appendSite("ui.bottomBorder = #102030", "ui.selectorWindow = #405060", "ui.normalText = #FF0000");
        server.reload();
        awaitServerLog("alice: reload sent USER_INTERFACE_OPTIONS");
        View bar = panel.findViewById(R.id.layoutBottomBar);
        // The grid and text colours come in the same USER_INTERFACE_OPTIONS message, so they are
        // checked once the bar has changed.
        pumpUntil("the bottom bar colour", 5000, () -> ((ColorDrawable) bar.getBackground()).getColor() == 0xFF102030);
        assertEquals(0xFF405060, ((ColorDrawable) grid().getBackground()).getColor());
        // Child 2 is the third of alice's four selectors, and its name text takes the normal text
        // colour.
        TextView production = (TextView) grid().getChildAt(2).findViewById(R.id.textViewSelectorName);
        assertEquals(0xFFFF0000, production.getCurrentTextColor());
    }

    @Test
    public void pushedAudioSettingsRestartTheAudioWithTheNewCodec() throws Exception {
        ControlPanelActivity panel = logInAlice();
        // Talking on the echo selector starts the microphone, so the codec change has live audio
        // to restart.
        tapTalk(selector(3));
        awaitServerLog("alice: TALK_ON label 202");
        // Keeps the old handler so the wait below can tell by reference that a new one was built.
        CodecHandler before = NetworkEventHandler.codecHandler;
        appendSite("audio.codec = PCM_5MS", "audio.sampleRate = 8000");
        server.reload();
        awaitServerLog("alice: reload sent AUDIO_SETTINGS");
        pumpUntil("a new codec", 5000, () -> NetworkEventHandler.codecHandler != before);
        CodecHandler codec = NetworkEventHandler.codecHandler;
        assertEquals(LorlelioDefines.AudioCodec.PCM_5MS_CODEC, codec.getAudioCodec());
        assertEquals(8000, codec.getSampleRateEncoder());
        // The new sample rate is also stored as the audio quality preference, as a string.
        assertEquals("8000", PreferenceManager.getDefaultSharedPreferences(panel).getString(panel.getString(R.string.pref_audio_quality), null));
        // the microphone now runs at 8 kHz: 16000 bytes a second go out
        ClientStatistics stats = Login.getAndroidClient().getClientStatistics();
        // A first second lets the restarted audio settle before the counter is read.
        pump(1000);
        int sent = stats.getUiCumulativeSendBytesAfterEncoding();
        pump(2000);
        // Bytes sent over the next two seconds, halved; for example, a counter going from 20000 to
        // 52000 gives 16000 a second.
        int rate = (stats.getUiCumulativeSendBytesAfterEncoding() - sent) / 2;
        // The window allows 25 percent either side of 16000, since each pump step advances the
        // clock 10 ms but also sleeps at least that long in real time.
        assertTrue("bytes a second: " + rate, rate > 12000 && rate < 20000);
    }

    @Test
    public void pushedSystemOptionsStoreTheServersTheLoginScreenThenUses() throws Exception {
        // Starts the server with no overrides and logs in without logInAlice, since this test does
        // not need the grid.
        startServer();
        ControlPanelActivity panel = logIn("alice", "alice");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        appendSite("server.secondaryAddress = 127.0.0.1", "server.secondaryPort = 2000");
        server.reload();
        awaitServerLog("alice: reload sent SYSTEM_OPTIONS");
        pumpUntil("the secondary server stored", 5000,
                () -> prefs.getInt(panel.getString(R.string.pref_secondary_port), -1) == 2000);
        assertEquals("127.0.0.1", prefs.getString(panel.getString(R.string.pref_secondary_address), null));
        // A new primary data port ends the connection; the login screen then shows it.
        appendSite("server.dataPort = 1001");
        // The server puts dataPort into SYSTEM_OPTIONS in place of its own port, so this reload
        // changes that structure.
        server.reload();
        // Waits up to 10 s for the panel to finish, then resumes the login activity as the host
        // would.
        LorlelioLogin login = returnToLogin();
        // The port field now shows the pushed 1001 rather than the server's real port that was
        // typed at login.
        assertEquals("1001", ((EditText) login.findViewById(R.id.editTextServerPort)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.editTextServerAddress)).getText().toString());
    }

    @Test
    public void anotherPanelLoggingInAndDroppingEnablesAndGreysItsSelector() throws Exception {
        logInAlice();
        // Bob is not logged in yet, so his selector, the first in alice's grid, uses the disabled
        // image.
        assertEquals(R.drawable.btn_modernselector_disabled, selectorImage(0));

        // Bob's login makes the server send every completed session a new connection-state bitmap
        // with his bit set.
        secondPanel("bob");
        pumpUntil("Bob's selector enabled", 5000, () -> selectorImage(0) == R.drawable.btn_modernselector_talklisten_inactive);

        // Closing bob's connection makes the server resend the bitmap without his bit.
        server.drop("bob");
        pumpUntil("Bob's selector greyed", 5000, () -> selectorImage(0) == R.drawable.btn_modernselector_disabled);
    }

    /**
     * Reads the resource id the selector's drawable was created from, through Robolectric's
     * shadow, so the tests compare ids rather than drawable objects.
     */
    private int selectorImage(int position) {
        ImageView image = (ImageView) grid().getChildAt(position).findViewById(R.id.imgViewSelector);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
