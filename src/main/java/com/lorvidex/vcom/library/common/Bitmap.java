package com.lorvidex.vcom.library.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps the given array without copying it. size() counts bytes, not bits.
 */
public class Bitmap implements Serializable {
	private static final long serialVersionUID = -7517275185589289690L;
    protected byte[] data;

    public Bitmap(byte[] data) {
        this.data = data;
    }

    public int size() {
        return data.length;
    }

    public String toString() {
        return Arrays.toString(data);
    }

    /**
     * Returns true if the index is set. False otherwise.
     *
     * @param index - zero based index into bits
     *
     */
    public boolean isSet(short index) {
        boolean result = false;
        // Bits run lowest first within each byte: index 10 is byte 1, bit 2. A negative index
        // shifts to a huge byte index and so takes the out-of-range branch.
        int byteIndex = index >>> 3;
        int bitIndex = index & 0x07;

        // An out-of-range index is logged and reads as false instead of throwing.
        if (byteIndex >= data.length) {
            System.err.println(String.format("clientIndex %d maps to byteIndex %d in Bitmap of max length %d", index, byteIndex, data.length));
        } else {
            result = ((data[byteIndex] >> bitIndex ) & 0x01) == 0x01;
        }
        // Data[0] bit 0 index 0
        // Data[0] bit 1 index 1
        // ... bit 7 index 7
        // Data[1] bit 0 index 8 etc.
        return result;
    }
}
