/*
 * Drives a logged-in control panel through its audio features against a test server. It checks the
 * results in four places: the server's log, the bytes handed to the AudioTrack, the client
 * statistics and the panel's own views. Each test logs in, then acts through clicks, key events,
 * menu items, a headset broadcast, sensor events or a second client. Because the effects arrive
 * asynchronously, the tests poll with pumpUntil, awaitServerLog or awaitMorePlayed. Small helpers
 * read the state back: played bytes, selector blinking, selector colours and menu icons. The
 * shared fields give every test the application context and its AudioManager, which the panel's
 * volume and speakerphone changes are read from.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.network.Client;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The control panel's audio controls, and what another panel's talk and voice show on this one. */
public class PanelAudioJobsTest extends AudioJobTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The panel's volume controls are checked against STREAM_VOICE_CALL on this service, and its
     * speakerphone toggle against isSpeakerphoneOn.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** Waits for what the AudioTrack is given to stop growing while audio keeps coming. */
    private void assertNothingMorePlayed() {
        pump(300);
        // The baseline is taken only after the first pause, so audio already under way does not
        // move it during the measured window.
        int before = playedBytes();
        long packets = Login.getAndroidClient().getClientStatistics().getUiCumulativePacketsReceived();
        pump(500);
        assertEquals(before, playedBytes());
        // More than 10 new packets over the 500 ms window show that audio was still arriving. An
        // unchanged byte count therefore means playback was held back, not that the stream dried
        // up.
        assertTrue(Login.getAndroidClient().getClientStatistics().getUiCumulativePacketsReceived() > packets + 10);
    }

    @Test
    public void micAndSpeakerButtonsStopAndResumeSendingAndPlaying() throws Exception {
        ControlPanelActivity panel = logInAlice();
        // Listen and talk latched on selector 3 route the panel's own audio back to it, so
        // playback can be measured without a second client.
        tapListen(selector(3));
        tapTalk(selector(3));
        awaitServerLog("alice: TALK_ON label 202");
        // Playback is proven to be running before any button is toggled; otherwise the flat counts
        // checked later would prove nothing.
        awaitMorePlayed(200);

        View mic = panel.findViewById(R.id.buttonMicrophone);
        // Emptying the log means the next wait can only be met by a line written after the click.
        server.clearLog();
        mic.performClick();
        awaitServerLog("alice: audio stopped");
        assertFalse(Login.networkEventHandler.isRecording());
        // With the microphone off, nothing is sent and so nothing comes back. Once in-flight audio
        // has played out, the count must stay flat.
        pump(300);
        int stopped = playedBytes();
        pump(500);
        assertEquals(stopped, playedBytes());
        mic.performClick();
        awaitServerLog("alice: audio started -> alice");
        awaitMorePlayed(200);

        View speaker = panel.findViewById(R.id.buttonSpeaker);
        // Turning the speaker off leaves audio arriving but unplayed, which is exactly what
        // assertNothingMorePlayed tells apart from silence.
        speaker.performClick();
        assertNothingMorePlayed();
        speaker.performClick();
        awaitMorePlayed(200);
    }

    private static boolean hasIcon(MenuItem item, int drawable) {
        // Compares the resource id the icon was created from, not the drawable object itself.
        return shadowOf(item.getIcon()).getCreatedFromResId() == drawable;
    }

    private void plugHeadset(int state) {
        // state 1 means plugged in and 0 means unplugged; microphone 1 marks a headset that has a
        // mic.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        pump(200);
    }

    private void proximity(SensorManager sensors, Sensor sensor, float centimetres) {
        // A proximity sensor reports one value, the distance in centimetres.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {centimetres}).build());
    }

    @Test
    public void volumeSpeakerphoneAndProximityLock() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensor is added before login so that it already exists when the panel starts up.
        shadowOf(sensors).addSensor(sensor);
        ControlPanelActivity panel = logInAlice();

        ((SeekBar) panel.findViewById(R.id.seekBarVol)).setProgress(5);
        // The seek bar's progress maps one to one onto the voice-call stream volume.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The hardware keys step one unit each: 5 up to 6, then down twice to 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // No headset at login: the speakerphone starts on.
        MenuItem item = shadowOf(panel).getOptionsMenu().findItem(R.id.menuItemSpeakerPhone);
        assertTrue(audio.isSpeakerphoneOn() && hasIcon(item, R.drawable.icon_actionbar_volumeon));
        panel.onOptionsItemSelected(item);
        pump(100);
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(hasIcon(item, R.drawable.icon_actionbar_volumeoff));
        panel.onOptionsItemSelected(item);
        pump(100);
        assertTrue(audio.isSpeakerphoneOn() && hasIcon(item, R.drawable.icon_actionbar_volumeon));
        plugHeadset(1);
        // Plugging in the headset turns the speakerphone off, and unplugging it turns it back on,
        // both with matching icons.
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(hasIcon(item, R.drawable.icon_actionbar_volumeoff));
        plugHeadset(0);
        assertTrue(audio.isSpeakerphoneOn() && hasIcon(item, R.drawable.icon_actionbar_volumeon));

        // 0 cm counts as near and brings up the lock dialog; 8 cm counts as far and dismisses it.
        proximity(sensors, sensor, 0);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertEquals("Earpiece Proximity Lock Active", shadowOf((AlertDialog) lock).getTitle().toString());
        proximity(sensors, sensor, 8);
        assertFalse(lock.isShowing());
    }

    private boolean blinking(View selector) {
        Drawable d = ((ImageView) selector).getDrawable();
        // A static drawable, or an animation that is not running, counts as not blinking.
        return d instanceof AnimationDrawable && ((AnimationDrawable) d).isRunning();
    }

    @Test
    public void callFromAnotherPanelBlinksItsSelectorAndWaitsInTheStrip() throws Exception {
        ControlPanelActivity panel = logInAlice();
        Client bob = secondPanel("bob");
        bob.getServerConnectionHandler().sendSelectorState(SelectorType.TALK_LISTEN, true, true, (short) 101);
        // The second panel's talk on label 101 reaches this panel as a call notification, which
        // the server logs.
        awaitServerLog("bob: TALK_ON label 101 .*call notification on to alice");
        // The second panel's selector sits at position 0 of this panel's grid.
        pumpUntil("Bob's selector to blink", 5000, () -> blinking(selector(0)));
        // The strip lookup can return null, so that is tested before the cast and the child count.
        pumpUntil("Bob in the call-waiting strip", 5000, () -> panel.findViewById(R.id.callWaitingLinearLayout) != null
                && ((LinearLayout) panel.findViewById(R.id.callWaitingLinearLayout)).getChildCount() == 1);
        LinearLayout strip = (LinearLayout) panel.findViewById(R.id.callWaitingLinearLayout);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.textViewCallWaiting).getVisibility());
        assertEquals("Bob", ((TextView) strip.getChildAt(0).findViewById(R.id.textViewSelectorName)).getText().toString());

        bob.getServerConnectionHandler().sendSelectorState(SelectorType.TALK_LISTEN, true, false, (short) 101);
        awaitServerLog("bob: TALK_OFF label 101 .*call notification off to alice");
        // Talk off ends the blinking but leaves the entry in the strip, which the next step taps.
        pumpUntil("Bob's selector to stop blinking", 5000, () -> !blinking(selector(0)));

        tapTalk(strip.getChildAt(0).findViewById(R.id.imgViewSelector));
        // Talking from the strip entry uses this panel's own label for the caller, 102, and starts
        // the microphone.
        awaitServerLog("alice: TALK_ON label 102 \\(Bob\\)");
        assertTrue(Login.networkEventHandler.isRecording());
    }

    private int textColour(int position) {
        return ((TextView) grid().getChildAt(position).findViewById(R.id.textViewSelectorName)).getCurrentTextColor();
    }

    private int backgroundColour(int position) {
        Drawable d = grid().getChildAt(position).getBackground();
        // Returns 0 both for a background that is not a plain colour and for a fully transparent
        // one.
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    @Test
    public void voiceOfAnotherPanelShowsItsSelectorInVoiceActiveColours() throws Exception {
        logInAlice("options.showVoiceActivity = true", "ui.normalText = #000000",
                "ui.illuminateText = #FF0000", "ui.illuminateTextBackground = #00FF00");
        Client bob = secondPanel("bob");
        HashMap<String, Object> voice = new HashMap<>();
        voice.put("isOn", true);
        bob.doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, voice);
        awaitServerLog("bob: VOICE_ACTIVITY on -> alice");
        pumpUntil("Bob's selector in voice-active colours", 5000,
                () -> textColour(0) == 0xFFFF0000 && backgroundColour(0) == 0xFF00FF00);
        voice.put("isOn", false);
        bob.doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, voice);
        awaitServerLog("bob: VOICE_ACTIVITY off -> alice");
        // Normal colours mean #000000 text, read back as 0xFF000000, no colour background, and the
        // selector's background image visible.
        pumpUntil("Bob's selector in its normal colours", 5000, () -> textColour(0) == 0xFF000000
                && backgroundColour(0) == 0
                && grid().getChildAt(0).findViewById(R.id.imgViewSelectorBackground).getVisibility() == View.VISIBLE);
    }

    @Test
    public void quietHumIsNotVoiceActivityButTheToneIs() throws Exception {
        // A hum of amplitude 120 has a mean square of 7200, under the threshold of 130 << 8 per sample.
        toneAmplitude = 120;
        logInAlice("options.voiceActivityDetectionMs = 50");
        tapTalk(selector(3));
        awaitServerLog("alice: audio started");
        // A whole second of hum gives many 50 ms detection windows, and none of them may report
        // voice.
        pump(1000);
        assertFalse(server.getLog().toString(), server.getLog().stream().anyMatch(line -> line.contains("VOICE_ACTIVITY on")));
        // Restoring the full-amplitude tone must then trigger voice activity without any further
        // action.
        toneAmplitude = TONE_AMPLITUDE;
        awaitServerLog("alice: VOICE_ACTIVITY on");
    }

    @Test
    public void automaticJitterBufferStaysOneFrameForAudioAtAnEvenPace() throws Exception {
        // A jitter buffer setting of 0 leaves the size to the automatic sizing under test.
        logInAlice("audio.jitterBufferMs = 0");
        tapListen(selector(3));
        tapTalk(selector(3));
        awaitServerLog("alice: TALK_ON label 202");
        ClientStatistics statistics = Login.getAndroidClient().getClientStatistics();
        int start = statistics.getUiCumulativePacketsReceived();
        // The size is checked every 100 packets; 20 ms packets at an even pace need no more than one frame.
        pumpUntil("150 packets received", 15000, () -> statistics.getUiCumulativePacketsReceived() > start + 150);
        // One 20 ms frame, the size expected for evenly paced packets.
        assertEquals(20, statistics.getwJitterBufferSizeInMs());
    }
}
