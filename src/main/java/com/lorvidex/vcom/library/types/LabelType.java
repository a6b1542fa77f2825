/*
 * Maps the single-byte label type codes used on the wire to enum constants and back. The static
 * block fills a lookup map once from values(), get() uses it to decode a byte, and toByte()
 * returns the code for encoding.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum LabelType {
    UNKNOWN((byte) -1),
    NONE((byte) 0),
    VCP_DESKTOP_PANEL((byte) 10),
    VCP_MOBILE_PANEL((byte) 11),
    VCP_TCP301((byte) 12),
    VCP_TCP401((byte) 13),
    VCP_TCP601((byte) 14),
    VCP_TCP402((byte) 15),
    TEST1((byte) 16),
    TEST2((byte) 17),
    TEST3((byte) 18),
    TEST4((byte) 19),
    TEST5((byte) 20),
    VDI_FOUR_WIRE_INTERFACE((byte) 50),
    VDI_TELEPHONE_INTERFACE((byte) 51),
    VDI_TWO_WAY_RADIO_INTEFACE((byte) 52),
    VDI_TELEX_TRUNK((byte) 53),
    VDI_DELEC_TRUNK((byte) 54),
    SIP_TELEPHONE_ADAPTER((byte) 100),
    SIP_TELEPHONE_INTERFACE((byte) 101),
    SIP_SOFTPHONE((byte) 102),
    SIP_HARDPHONE((byte) 103),
    SIP_DIRECT_IP_TRUNK((byte) 104),
    SIP_REGISTERED_TRUNK((byte) 105),
    RTSP_VIDEO_SOURCE((byte) 150);

    private static final HashMap<Byte, LabelType> mapping = new HashMap<>();

    static {
        for (LabelType code : LabelType.values()) {
            mapping.put(code.value, code);
        }
    }

    private final byte value;

    LabelType(byte value) {
        this.value = value;
    }

    /**
     * get((byte) 12) gives VCP_TCP301, while an unlisted byte such as 30 logs a warning and
     * returns UNKNOWN, so callers never receive null.
     */
    public static LabelType get(byte val) {
        LabelType code = mapping.get(val);
        if (code == null) {
            Debug.outputDebugMessage("Warning: unknown LabelType");
            code = UNKNOWN;
        }
        return code;
    }

    public byte toByte() {
        return value;
    }
}
