package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The audio jobs' host: a microphone that captures a steady tone at the pace of a real one, what
 * the app gave its AudioTracks, and touches on the selectors as a finger makes them.
 */
public abstract class AudioJobTestBase extends StandInTestBase {

    static final int TONE_HZ = 1000;
    static final int TONE_AMPLITUDE = 8000;
    /** 16-bit little-endian samples written to any AudioTrack, in order. */
    protected final ByteArrayOutputStream played = new ByteArrayOutputStream();
    protected volatile int playedRate;
    private long toneSamples;
    /** The microphone tone's amplitude; a test may lower it. */
    protected volatile int toneAmplitude = TONE_AMPLITUDE;

    @Before
    public void audioDevices() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return tone(record, buffer, offset, size);
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playedRate = track.getSampleRate();
            played.write(data, 0, data.length);
        });
    }

    private int tone(AudioRecord record, byte[] buffer, int offset, int size) {
        int rate = record.getSampleRate();
        for (int i = 0; i + 1 < size; i += 2) {
            short s = (short) (toneAmplitude * Math.sin(2 * Math.PI * TONE_HZ * toneSamples++ / rate));
            buffer[offset + i] = (byte) s;
            buffer[offset + i + 1] = (byte) (s >> 8);
        }
        // A real read blocks until the microphone has captured that much; the shadow returns at once.
        try {
            Thread.sleep(size * 1000L / 2 / rate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** Another panel of the site, run by the library's own client in this JVM. */
    protected Client secondPanel(String name) {
        Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.MEDIUM);
        HashMap<String, Object> p = new HashMap<>();
        p.put("handler", new AbstractNetworkEventHandler() { });
        p.put("loginName", name);
        p.put("loginPassword", name);
        p.put("serverAddress", "127.0.0.1");
        p.put("serverPort", server.getPort());
        p.put("secondaryAddress", null);
        p.put("secondaryPort", -1);
        p.put("clientAddress", null);
        p.put("version", new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.LORLELIO));
        p.put("processorStatistics", new AbstractProcessorStatistics() {
            public double getProcessorLoad() { return 0; }
            public double getSystemLoad() { return 0; }
            public byte getBatteryLevel() { return 100; }
            public LorlelioDefines.BatteryState getBatteryState() { return LorlelioDefines.BatteryState.BATTERY_STATE_FULL; }
        });
        p.put("cmdLineArgs", new String[0]);
        Object[] result = {"pending"};
        Thread login = new Thread(() -> result[0] = client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, p));
        login.start();
        pumpUntil(name + "'s login", 15000, () -> !login.isAlive());
        assertNull(result[0]);
        return client;
    }

    protected View selector(int position) {
        return grid().getChildAt(position).findViewById(R.id.imgViewSelector);
    }

    /** A finger down on the view at the given part of its width, lifted after holdMillis. */
    protected void touch(View view, float xFraction, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() * xFraction, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pump(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        pump(100);
    }

    /** A tap on the talk (right) half, lifted well before the 200 ms hold. */
    protected void tapTalk(View view) {
        touch(view, 0.75f, 20);
    }

    protected void tapListen(View view) {
        touch(view, 0.25f, 20);
    }

    protected int playedBytes() {
        return played.size();
    }

    protected void awaitMorePlayed(int millis) {
        int target = playedBytes() + millis * 2 * Math.max(playedRate, 8000) / 1000;
        pumpUntil(millis + " ms more audio played", 10000, () -> playedBytes() > target);
    }

    /** Asserts that the last 300 ms given to the AudioTrack are the tone: its frequency and about its level. */
    protected void assertTonePlayed(int rate) {
        int n = rate * 3 / 10;
        pumpUntil("300 ms of audio played", 15000, () -> playedBytes() >= 2 * n + rate / 5);
        assertEquals(rate, playedRate);
        byte[] b = played.toByteArray();
        int changes = 0, sign = 0;
        double energy = 0;
        for (int i = b.length - 2 * n; i < b.length; i += 2) {
            int s = (short) (b[i] & 0xFF | b[i + 1] << 8);
            energy += (double) s * s;
            // Sign changes with hysteresis, so codec noise near zero does not count.
            int now = s > TONE_AMPLITUDE / 4 ? 1 : s < -TONE_AMPLITUDE / 4 ? -1 : sign;
            if (sign != 0 && now != sign) {
                changes++;
            }
            sign = now;
        }
        // 1 kHz over 0.3 s: 300 periods, 600 sign changes; the tone's mean square is 8000^2 / 2.
        assertEquals("sign changes", 2 * TONE_HZ * 3 / 10, changes, 12);
        double rms = Math.sqrt(energy / n);
        assertTrue("level " + rms, rms > TONE_AMPLITUDE / Math.sqrt(2) * 0.6 && rms < TONE_AMPLITUDE);
    }
}
