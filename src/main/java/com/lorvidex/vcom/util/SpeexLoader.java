/*
 * Exposes a native audio codec: the encoder and decoder are set up with a sample rate, convert
 * byte and sample buffers, and are released by the finalize methods.
 */
package com.lorvidex.vcom.util;

public class SpeexLoader {

    public SpeexLoader(){

    }

    public native void finalizeDecoder();
    public native void finalizeEncoder();
    public native void initDecoder(int sampleRate);
    public native void initEncoder(int sampleRate, int quality, int complexity, boolean echoCancellation, boolean useVBR, boolean agcEnabled, int agcThreshold,
                            boolean voiceActivityDetection, int samplesPerFrame, int echoCancellationTailLength);
    /**
     * Writes decoded samples into the caller-allocated outputBuffer rather than returning them.
     */
    public native void decode(byte[] inputBuffer, int inputLength, short[] outputBuffer);
    public native int[] encode(byte[] inputBuffer, int bytesInInputBuffer, byte[] encodedBuffer);
}
