/*
 * Checks that passing one CRC in as the seed of the next continues it, so a buffer can be checked
 * in pieces.
 */
package com.lorvidex.vcom.library.common;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CRC16Test {

    @Test
    public void crcChainedOverTwoBuffersEqualsTheCrcOfBoth() {
        byte[] first = "123".getBytes(StandardCharsets.US_ASCII);
        byte[] second = "456789".getBytes(StandardCharsets.US_ASCII);
        short seed = CRC16.computeCRC16(CRC16.w_CRC_SEED_VALUE, first); // 0xBA04, negative as a short
        // The expected value is the CRC of all nine digits taken as one buffer.
        assertEquals((short) 0xBB3D, CRC16.computeCRC16(seed, second));
    }
}
