/*
 * Reads and writes a two-byte hot key: a virtual key code, then a modifier byte whose bits 0x01,
 * 0x02 and 0x04 flag Alt, Control and Shift. The buffer constructor reads both bytes in that
 * order, and toByteArray writes the same layout.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.nio.ByteBuffer;

/**
 * This class represents a SelectorHotKey.
 */
public class HotKey {
    public byte virtualKeyCode;
    public boolean bAltKey;
    public boolean bControlKey;
    public boolean bShiftKey;

    public HotKey(ByteBuffer byteBuffer)
    {
        virtualKeyCode = byteBuffer.get();
        byte modifierBits = byteBuffer.get();
        bAltKey      = ( modifierBits & 0x01 ) != 0;
        bControlKey  = ( modifierBits & 0x02 ) != 0;
        bShiftKey    = ( modifierBits & 0x04 ) != 0;
    }

    public HotKey() {
    }

    public byte[] toByteArray () {
        byte arrayBytes[] = new byte[2];
        arrayBytes[0] = virtualKeyCode;
        // The modifier byte starts from zero, so bits other than the three flags are lost in a
        // read-then-write round trip.
        arrayBytes[1] = 0;

        if( bAltKey ) {
            arrayBytes[1] |= 1;
        }

        if( bControlKey ) {
            arrayBytes[1] |= 2;
        }

        if( bShiftKey ) {
            arrayBytes[1] |= 4;
        }

        return arrayBytes;
    }
};
