package com.lorvidex.vcom.util;

public class SpeexLoader {

    /**
     * The constructor sets nothing; all codec work happens in the native methods below.
     */
    public SpeexLoader(){

    }

    public native void finalizeDecoder();
    public native void finalizeEncoder();
    public native void initDecoder(int mode);
    public native void initEncoder(int mode, int quality, int complexity, boolean forceMono, boolean useVBR, boolean disableSilence, int vbrQuality,
                            boolean disableDenoise, int bitRate, int samplesPerFrame);
    public native void decode(byte[] inputBuffer, int inputBufferOffset, short[] outputBuffer);
    /**
     * encode returns an int array rather than a single count; its layout is defined by the native
     * side.
     */
    public native int[] encode(byte[] inputBuffer, int samplesInInputBuffer, byte[] encodedBuffer);
}
