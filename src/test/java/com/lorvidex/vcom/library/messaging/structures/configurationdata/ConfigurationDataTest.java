/*
 * Unit checks for configuration structures read from hand-built little-endian buffers with bytes
 * at fixed offsets. They cover client options copied byte for byte, a NUL-ended SIP domain inside
 * system options, and the per-selector receive gain rule at its limits. A Client supplies the
 * ConfigurationData and its displayed selector list.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.network.Client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConfigurationDataTest {

    @Test
    public void clientOptionsReadAfterAHeaderWriteBackTheSame26Bytes() {
        byte[] options = new byte[26];
        options[1] = 50;   // voice activity detection time
        options[2] = 0x41; // show voice activity, geo mapping disabled
        options[3] = 1;    // hide disabled selectors
        options[21] = 1;   // RTSP_WITH_RTP_OVER_UDP
        // The ten leading bytes take the place of the message header; ClientOptions reads from the
        // buffer's position, so it is set back to 10 after the put.
        ByteBuffer message = ByteBuffer.allocate(10 + options.length).order(ByteOrder.LITTLE_ENDIAN);
        message.position(10);
        message.put(options).position(10);
        assertArrayEquals(options, new ClientOptions(message).toByteArray());
    }

    @Test
    public void sipDomainNameShorterThanItsFieldEndsAtItsFirstNul() {
        // 145 bytes is the whole system-options block, as the final position check shows; the
        // domain starts at offset 29 and every byte after it stays zero.
        ByteBuffer systemOptions = ByteBuffer.allocate(145).order(ByteOrder.LITTLE_ENDIAN);
        systemOptions.position(29);
        systemOptions.put("sip.example".getBytes(StandardCharsets.US_ASCII)).position(0);
        ConfigurationData data = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.MEDIUM).getConfigurationData();
        data.setSystemOptions(systemOptions);
        assertEquals("sip.example", data.getSystemOptions().getSzSipDomainName());
        // The parser consumes the full block even though the name is shorter than its field.
        assertEquals(145, systemOptions.position());
    }

    /**
     * Adds a talk-listen selector with the given gain step to the client's displayed list, where
     * the gain change finds the other selectors.
     */
    private static ClientSelectorDescriptor selector(Client client, int labelId, int step) {
        ClientSelectorDescriptor selector = new ClientSelectorDescriptor((short) labelId, SelectorType.TALK_LISTEN);
        selector.audioReceiveLevelGainStep = (byte) step;
        client.getDisplayedSelectorList().add(selector);
        return selector;
    }

    @Test
    public void lowerSelectorVolumeAtEachLimit() {
        Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.MEDIUM);
        ConfigurationData data = client.getConfigurationData();
        data.setAudioOptions(ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN));
        ClientSelectorDescriptor target = selector(client, 101, 3);
        ClientSelectorDescriptor other = selector(client, 102, -1);
        ClientSelectorDescriptor another = selector(client, 103, -2);

        // At the top limit, lowering lowers the selector itself and leaves the others.
        assertFalse(data.changeSelectorAudioReceiveLevelGain(target, (short) -1));
        // Step 3 goes to 2 and the call returns false, since only the target moved.
        assertEquals(2, target.audioReceiveLevelGainStep);
        assertEquals(-1, other.audioReceiveLevelGainStep);
        assertEquals(-2, another.audioReceiveLevelGainStep);

        // At the bottom limit, with every other selector below 0, lowering raises the others instead.
        target.audioReceiveLevelGainStep = -3;
        // At -3 the target stays put and each other selector goes up one instead (-1 to 0, -2 to
        // -1); the call returns true.
        assertTrue(data.changeSelectorAudioReceiveLevelGain(target, (short) -1));
        assertEquals(-3, target.audioReceiveLevelGainStep);
        assertEquals(0, other.audioReceiveLevelGainStep);
        assertEquals(-1, another.audioReceiveLevelGainStep);
    }
}
