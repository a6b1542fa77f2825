/*
 * Round-trips one message: it is serialised, then the bytes are parsed once as a header and once
 * as data.
 */
package com.lorvidex.vcom.library.messaging.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import org.junit.Test;

public class MessageStructureTest {

    @Test
    public void serialisedMessageParsesBackWithItsIdDetailSizeAndPayload() {
        byte[] payload = {1, 2, 3};
        MessageStructure sent = new MessageStructure(NetworkMessageID.CLIENT_LOGIN_REQUEST, (short) 7, 11, payload);
        byte[] bytes = sent.toByteArray();
        // true parses the header fields; false, used below, parses the payload.
        MessageStructure header = new MessageStructure(true, bytes);
        assertEquals(NetworkMessageID.CLIENT_LOGIN_REQUEST, header.getMessageId());
        assertEquals(7, header.getMessageDetail());
        // The size field keeps the 11 that was passed in, not the 3-byte payload length.
        assertEquals(11, header.getMessageSize());
        assertArrayEquals(payload, new MessageStructure(false, bytes).getMessageData());
    }
}
