package com.lorvidex.vcom.library.common;

/**
 * CRC-16 implementation using the reflected polynomial 0xA001 over a byte array.
 */
public class CRC16 {
    public static final short w_CRC_SEED_VALUE = 0;

    /**
     * This computes the CRC-16 over the provided byte array, seeded with i_wCRC.
     *
     * @param i_wCRC the seed value
     * @param i_pucBuffer array over which to compute the CRC
     * @return the CRC-16 value
     */
    public static short computeCRC16(int i_wCRC, byte[] i_pucBuffer) {
        short ucData;
        int uiIndex = 0;

        // A seed at or above 0x8000 passed as a short arrives sign-extended; keep its 16 bits.
        i_wCRC &= 0xFFFF;

        while (uiIndex < i_pucBuffer.length) {
            ucData = i_pucBuffer[uiIndex++];

            // Bits are consumed lowest first. Only bit 0 of the CRC's low byte and of ucData is
            // compared, so the sign extension of ucData has no effect.
            for (byte ucBitCount = 0; ucBitCount < 8; ucBitCount++) {
                if (((((byte) i_wCRC) ^ ucData) & 1) > 0) {
                    i_wCRC = (i_wCRC >> 1) ^ 0xA001;
                } else {
                    i_wCRC = (i_wCRC >> 1);
                }
                // Keeps the CRC within 16 bits.
                i_wCRC &= 0xFFFF;
                ucData >>= 1;
            }
        }

        // Results at or above 0x8000 come back negative; mask with 0xFFFF for the unsigned value.
        // An empty array returns the seed.
        return (short) i_wCRC;
    }
}
