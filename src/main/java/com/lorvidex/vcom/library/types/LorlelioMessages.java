/*
 * Shared helpers and message structures for the client and server binary protocol. Text fields are
 * decoded as UTF-16LE and cut at their first NUL by truncateToNull. The byte-coded enums decode
 * through a static map and fall back to UNKNOWN. Outbound classes build a fixed-size little-endian
 * array in toByteArray. Inbound constructors read fields in declaration order from the caller's
 * ByteBuffer, advancing its position, so the buffer must start at the structure and already carry
 * the right byte order.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class LorlelioMessages {
    static public final int MAX_LABEL_DESCRIPTOR_SIZE = 20;
    static public final int MAX_MESSAGE_SIZE = 50000;
    /**
     * UTF-16LE uses two bytes per character, low byte first, with no byte-order mark, so a 42-byte
     * field holds at most 21 characters.
     */
    public static final String DEFAULT_CHARSET = "UTF-16LE";


    /**
     * Decoded fixed-width fields are padded with NUL characters, so "AB\0\0" becomes "AB". A
     * string with no NUL, including an empty one, is returned unchanged, and a null argument
     * throws NullPointerException.
     */
    public static String truncateToNull(String s) {
        final int index = s.indexOf('\0');
        if (index != -1) {
            return s.substring(0, index);
        }
        return s;
    }

    public enum ExecuteStatus {
        UNKNOWN((byte) -1),
        NO_EXECUTE((byte) 0),
        EXECUTE_WITH_NO_PARAMETERS((byte) 1),
        EXECUTE_AND_PASS_LOCAL_PATH((byte) 2);

        /**
         * Filled once from values() in the static block below, so every declared code, including
         * -1 for UNKNOWN, can be found by get.
         */
        private static final HashMap<Byte, ExecuteStatus> mapping = new HashMap<>();

        static {
            for (ExecuteStatus code : ExecuteStatus.values()) {
                mapping.put(code.value, code);
            }
        }

        private final byte value;

        ExecuteStatus(byte value) {
            this.value = value;
        }

        /**
         * An unmatched byte such as 3 logs a warning and yields UNKNOWN rather than null.
         */
        public static ExecuteStatus get(byte val) {
            ExecuteStatus code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown ExecuteStatus");
                code = UNKNOWN;
            }
            return code;
        }
    }

    public enum LoginResponseCode {
        UNKNOWN((byte) -1),
        LOGIN_SUCCESSFUL((byte) 0),
        LOGIN_REJECTED_FOR_UNKNOWN_USER((byte) 1),
        LOGIN_REJECTED_FOR_DUPLICATE_LOGIN((byte) 2),
        LOGIN_REJECTED_FOR_INCOMPATIBLE_VERSION((byte) 3),
        LOGIN_REJECTED_FOR_CLIENT_SUSPENSION((byte) 4),
        LOGIN_REJECTED_FOR_INCORRECT_CLIENT_TYPE((byte) 5),
        LOGIN_REJECTED_FOR_NO_ADMIN_PRIVELEGES((byte) 6),
        LOGIN_REJECTED_FOR_INSUFFICENT_LICENSES((byte) 7),
        LOGIN_REJECTED_FOR_CLIENT_DATE_TIME_DISCREPENCY((byte) 8);

        private static final HashMap<Byte, LoginResponseCode> mapping = new HashMap<>();

        static {
            for (LoginResponseCode code : LoginResponseCode.values()) {
                mapping.put(code.value, code);
            }
        }

        private final byte value;

        LoginResponseCode(byte value) {
            this.value = value;
        }

        /**
         * Bytes 9 and above, or any negative value other than -1, log a warning and yield UNKNOWN.
         * A byte of -1 maps straight to UNKNOWN without the warning.
         */
        public static LoginResponseCode get(byte val) {
            LoginResponseCode code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown LoginResponseCode");
                code = UNKNOWN;
            }
            return code;
        }
    }

    /***************************************************************************
     * The ReleaseRemoteTalkRequest structure is used to send the server a
     * request to release remote talk.
     **************************************************************************/
    public static class ReleaseRemoteTalkRequest { // size = 2 + 2 + 1
        short siClientIndex;                            // 2: The index of the client that will be forced released if the target is in normal talk
        short siLabelId;                                // 2: The id of the hotlabel or panel selector that will be released from remote talk
        SelectorType ucLabelType;                       // 1: The type of label

        public short getSiClientIndex() {
            return siClientIndex;
        }

        public short getSiLabelId() {
            return siLabelId;
        }

        public SelectorType getUcLabelType() {
            return ucLabelType;
        }

        public ReleaseRemoteTalkRequest(short siClientIndex, short siLabelId, SelectorType ucLabelType) {
            this.siClientIndex = siClientIndex;
            this.siLabelId = siLabelId;
            this.ucLabelType = ucLabelType;
        }

        /**
         * Reads the same 5 bytes in the same order that toByteArray writes them. The byte order is
         * not set here, so it is whatever the caller's buffer already uses.
         */
        public ReleaseRemoteTalkRequest(ByteBuffer byteBuffer) { // size = 2 + 2 + 1
            siClientIndex = byteBuffer.getShort();                               // 2: The client that will be forced out of remote talk
            siLabelId = byteBuffer.getShort();                                   // 2: The label id of the label that will be released from remote talk
            ucLabelType = SelectorType.get(byteBuffer.get());                               // 1: The type of label
        }

        public final byte[] toByteArray() {
            // The array is 6 bytes long while only 5 are written, so its last byte stays zero from
            // allocation.
            ByteBuffer byteBuffer = ByteBuffer.allocate(6);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(siClientIndex);
            byteBuffer.putShort(siLabelId);
            // ucLabelType must be non-null here, or calling toByte on it throws
            // NullPointerException.
            byteBuffer.put(ucLabelType.toByte());
            return byteBuffer.array();
        }
    }

    /***************************************************************************
     * The DisconnectRequest structure is used to send the server a
     * disconnect request to disconnect.
     **************************************************************************/
    public static class DisconnectRequest { // size = 2+2
        short siLabelId;// 2: The id of the hotlabel or panel selector that will be disconnected
        short siDisconnectState;// 2: The disconnect state

        public DisconnectRequest(short labelId, short disconnectState) {
            siLabelId = labelId;
            siDisconnectState = disconnectState;

        }

        public final byte[] toByteArray() {
            // Each short is written low byte first: label id 0x0102 with state 1 gives the bytes
            // 02 01 01 00.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(siLabelId);
            byteBuffer.putShort(siDisconnectState);
            return byteBuffer.array();
        }
    }

    public static class ClientVoiceActivityDetection {
        private boolean bVoiceActivity;

        public ClientVoiceActivityDetection(boolean bVoiceActivity) {
            this.bVoiceActivity = bVoiceActivity;
        }

        public boolean isVoiceActivity() {
            return bVoiceActivity;
        }

        public void setVoiceActivity(boolean bVoiceActivity) {
            this.bVoiceActivity = bVoiceActivity;
        }

        public final byte[] toByteArray() {
            ByteBuffer byteBuffer = ByteBuffer.allocate(this.sizeOf());
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // true is encoded as 1 and false as 0, in the single byte that sizeOf reports.
            byte vad = (byte) (!bVoiceActivity ? 0 : 1);
            byteBuffer.put(vad);
            return byteBuffer.array();
        }

        public final int sizeOf() {
            return 1;
        }
    }

    public class SelectorChangeMessage {
        short siLabelId;// 2: The ID of the label for the selector that is being changed.
    }

    public class ControlPanelSelectorVolumeChange {
        short siLabelId;// 2: The ID of the selector whose volume is being changed
        short siVolumeDelta;// 2: The change in volume and direction of change (neg=down)
    }

    public class LogicInputStateChange {
        boolean[] bLogicInputState = new boolean[2];
    }


    public static class ServerStatusResponse {
        protected byte[] ucReserved = new byte[8];
        protected int uiServerAudioReceiveCumulativePacketsReceived;
        protected int uiServerAudioReceiveCumulativePacketsLost;

        /**
         * Consumes 16 bytes: the received counter, then the lost counter, then 8 reserved bytes.
         * The reserved bytes are read last even though that field is declared first. The counters
         * are decoded in the buffer's current byte order.
         */
        public ServerStatusResponse(ByteBuffer byteBuffer) {
            uiServerAudioReceiveCumulativePacketsReceived = byteBuffer.getInt();
            uiServerAudioReceiveCumulativePacketsLost = byteBuffer.getInt();
            byteBuffer.get(ucReserved);
        }

        public int getUiServerAudioReceiveCumulativePacketsReceived() {
            return uiServerAudioReceiveCumulativePacketsReceived;
        }

        public int getUiServerAudioReceiveCumulativePacketsLost() {
            return uiServerAudioReceiveCumulativePacketsLost;
        }
    }


    public class AdminServerStatusRequest {
        /**
         * Sixteen reserved bytes, all zero when an instance is created.
         */
        byte[] ucReserved = new byte[16];
    }

    public static class DialSequenceRequest {

        private short siLabelId; // Target Label ID (Client ID)
        private String dialSequence;

        public DialSequenceRequest(short siLabelId, String dialSequence) {
            this.siLabelId = siLabelId;
            this.dialSequence = dialSequence;
        }

        public final byte[] toByteArray() {
            // The 52 bytes are 2 for the label id plus up to 50 for the dial sequence. Bytes that
            // are not written stay zero.
            ByteBuffer byteBuffer = ByteBuffer.allocate(52);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(siLabelId);
            // Each char is narrowed to its low 8 bits, so "12#" becomes 0x31 0x32 0x23. A sequence
            // longer than 50 characters makes put throw BufferOverflowException.
            for (char c : dialSequence.toCharArray())
                byteBuffer.put((byte) c);
            return byteBuffer.array();
        }
    }

}
