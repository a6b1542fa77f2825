/*
 * Calls the app's native codec and cipher through the reflected Method fields of the
 * NetworkEventHandler that the login screen creates. It checks that a speex round trip keeps a
 * tone's frequency and energy, that voice activity detection tells silence from tone, and that
 * encryption matches AES in CTR mode.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The JNI libraries, called through the Methods NetworkEventHandler looks up when the login screen resumes. */
@RunWith(RobolectricTestRunner.class)
public class NativeCodecTest {

    private NetworkEventHandler handler;

    /**
     * Building and resuming LorlelioLogin is what fills Login.networkEventHandler and its Method
     * fields.
     */
    @Before
    public void resumeLogin() {
        Robolectric.buildActivity(LorlelioLogin.class).setup();
        handler = Login.networkEventHandler;
    }

    private Object field(String name) throws Exception {
        Field f = NetworkEventHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(handler);
    }

    /**
     * Encrypt and decrypt are invoked on the cryptoManager field, every other method on
     * speexLoader; an unknown name fails in getDeclaredField.
     */
    private Object call(String method, Object... args) throws Exception {
        boolean crypto = method.equals("methodEncrypt") || method.equals("methodDecrypt");
        return ((Method) field(method)).invoke(field(crypto ? "cryptoManager" : "speexLoader"), args);
    }

    /** 20 ms of 16-bit little-endian PCM at 16 kHz: a tone of the given frequency, or silence. */
    private static byte[] frame(double hz, int offset) {
        // 320 samples at 16 kHz are 20 ms; offset continues the phase, so frames built with
        // offsets 0, 320, 640 join into one unbroken tone, and a zero frequency gives silence.
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * (offset + i) / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private int[] encode(byte[] pcm, byte[] out) throws Exception {
        return (int[]) call("methodEncode", pcm, pcm.length, out);
    }

    @Test
    public void speexToneComesBackWithItsFrequencyAndEnergy() throws Exception {
        call("methodInitEncoder", 16000, 2, 3, false, false, false, 0, false, 320, 0);
        call("methodInitDecoder", 16000);
        short[] decoded = new short[320];
        for (int n = 0; n < 10; n++) {
            byte[] out = new byte[640];
            int[] result = encode(frame(1000, n * 320), out);
            // result[0] is the encoded length, which must be positive and below the 640 PCM bytes.
            assertTrue(result[0] > 0 && result[0] < 640);
            call("methodDecode", out, result[0], decoded);
        }
        // decoded is overwritten each pass, so only the tenth frame is measured.
        int crossings = 0;
        double energy = 0;
        for (int i = 1; i < 320; i++) {
            if ((decoded[i - 1] < 0) != (decoded[i] < 0)) {
                crossings++;
            }
            energy += (double) decoded[i] * decoded[i];
        }
        // 1 kHz over 20 ms: 20 periods, 40 sign changes; the tone's mean square is 8000^2 / 2.
        assertEquals(40, crossings, 2);
        // Energy is averaged over the 319 samples summed, since i starts at 1; 32e6 is 8000^2 / 2,
        // allowed off by 10e6.
        assertEquals(32e6, energy / 319, 10e6);
        call("methodFinalizeEncoder");
        call("methodFinalizeDecoder");
    }

    @Test
    public void voiceActivityFollowsTheToneWhenDetectionIsOn() throws Exception {
        // This init differs from the round-trip one only in the eighth argument, true here.
        call("methodInitEncoder", 16000, 2, 3, false, false, false, 0, true, 320, 0);
        byte[] out = new byte[640];
        // result[1] of encode is 0 for the silent frame and 1 for the tone.
        assertEquals(0, encode(frame(0, 0), out)[1]);
        assertEquals(1, encode(frame(1000, 0), out)[1]);
        call("methodFinalizeEncoder");
    }

    @Test
    public void encryptIsAesCtrWithAZeroCounterAndDecryptUndoesIt() throws Exception {
        byte[] data = frame(440, 0);
        for (int keyLength : new int[] {16, 32}) {
            byte[] key = new byte[keyLength];
            for (int i = 0; i < keyLength; i++) {
                key[i] = (byte) (i * 7 + keyLength);
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The platform cipher with a 16-byte zero IV, that is a counter starting at zero,
            // gives the expected ciphertext for both key lengths.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] encrypted = (byte[]) call("methodEncrypt", data, key);
            assertArrayEquals(cipher.doFinal(data), encrypted);
            assertArrayEquals(data, (byte[]) call("methodDecrypt", encrypted, key));
        }
    }
}
