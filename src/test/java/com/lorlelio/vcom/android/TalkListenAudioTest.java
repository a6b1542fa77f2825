/*
 * Runs one echo round trip per parameter row. Alice logs in with the row's codec, rate and
 * encryption appended to the site file, listens and talks on the echo party line and checks the
 * tone comes back. It then ends the talk and checks the microphone stops.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Talk and listen on the echo party line: the tone goes out and comes back, for each codec, rate and encryption. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TalkListenAudioTest extends AudioJobTestBase {

    /**
     * The pattern formats the rate without grouping, giving names such as "SPEEX 16000 Hz,
     * encryption NONE"; each of the seven rows becomes one run.
     */
    @Parameters(name = "{0} {1,number,#} Hz, encryption {2}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(new Object[][] {
            {"PCM_20MS", 16000, "NONE"}, {"PCM_5MS", 16000, "NONE"},
            {"SPEEX", 8000, "NONE"}, {"SPEEX", 16000, "NONE"}, {"SPEEX", 32000, "NONE"},
            {"PCM_20MS", 8000, "AES128"}, {"SPEEX", 16000, "AES256"}});
    }

    private final String codec;
    private final int rate;
    private final String encryption;

    public TalkListenAudioTest(String codec, int rate, String encryption) {
        this.codec = codec;
        this.rate = rate;
        this.encryption = encryption;
    }

    @Test
    public void toneSentOnTheEchoLineIsPlayedBack() throws Exception {
        logInAlice("audio.codec = " + codec, "audio.sampleRate = " + rate, "audio.encryption = " + encryption);
        tapListen(selector(3)); // Echo Test, label 202
        awaitServerLog("alice: LISTEN_ON label 202");
        tapTalk(selector(3));
        awaitServerLog("alice: TALK_ON label 202");
        assertTrue(Login.networkEventHandler.isRecording());
        assertTonePlayed(rate);

        // Clearing the log makes the waits below match only lines logged from here on.
        server.clearLog();
        tapTalk(selector(3));
        awaitServerLog("alice: TALK_OFF label 202");
        // The server logs this when the client's 2-byte stop datagram arrives during a stream.
        awaitServerLog("alice: audio stopped");
        assertFalse(Login.networkEventHandler.isRecording());

        if (!codec.equals("PCM_20MS") || !encryption.equals("NONE")) {
            return; // the rest does not depend on the codec
        }
        // A hold is momentary: on at 200 ms, off on release.
        server.clearLog();
        // A 600 ms press holds past the 200 ms mark, so TALK_ON and then TALK_OFF both appear; the
        // clearLog above keeps the earlier TALK_ON from satisfying the first wait.
        touch(selector(3), 0.75f, 600);
        awaitServerLog("alice: TALK_ON label 202");
        awaitServerLog("alice: TALK_OFF label 202");
        assertFalse(Login.networkEventHandler.isRecording());
    }
}
