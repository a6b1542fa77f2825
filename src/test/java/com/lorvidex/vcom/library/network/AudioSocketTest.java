/*
 * Checks that an AudioSocket built for a host name that cannot be resolved comes back closed
 * instead of throwing.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioSocketTest {

    @Test
    public void hostNameThatDoesNotResolveGivesAClosedSocket() {
        AudioSocket audioSocket = new AudioSocket("[vcom-server", 15016);

        assertTrue(audioSocket.isClosed());
    }
}
