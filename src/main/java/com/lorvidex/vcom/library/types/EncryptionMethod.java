/*
 * Maps encryption method codes to enum constants for the byte value. A reverse lookup is built
 * once from values() in a static block.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum EncryptionMethod {
    UNKNOWN((byte) 0xff),
    NO_ENCRYPTION((byte) 0x00),
    AES_FIXED_128_BIT_KEY((byte) 0x01),
    AES_FIXED_256_BIT_KEY((byte) 0x02),
    NUM_ENCRYPTION_METHODS((byte) 0x03);

    private final byte value;

    private static final HashMap<Byte, EncryptionMethod> mapping = new HashMap<Byte, EncryptionMethod>();
    static
    {
        for (EncryptionMethod code : values())
        {
            mapping.put(code.value, code);
        }
    }

    EncryptionMethod(byte value)
    {
        this.value = value;
    }

    /**
     * Unmapped bytes log a warning and yield UNKNOWN. Because every constant is in the map, 0x03
     * returns NUM_ENCRYPTION_METHODS rather than UNKNOWN.
     */
    public static EncryptionMethod get(byte val) {
        EncryptionMethod code = mapping.get(val);
        if (code == null) {
            Debug.outputDebugMessage("Warning: unknown EncryptionMethod");
            code = EncryptionMethod.UNKNOWN;
        }
        return code;
    }
}
