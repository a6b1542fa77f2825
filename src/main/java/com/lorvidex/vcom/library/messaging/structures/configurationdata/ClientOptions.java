package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Fixed binary layout of the client options structure. The constructor and toByteArray must walk
 * the fields in the same order and widths. Both use wire order, which differs from the field
 * declarations: on the wire ucReserved3 comes before eRtspStreamingMethod.
 */
public class ClientOptions {

    /**
     * Wire codes for how the client receives the video session. Each code must be distinct,
     * because the lookup map keeps only one constant per byte.
     */
    public enum RtspStreamingMethod
    {
        UNKNOWN((byte) 0xFF),
        RTSP_WITH_RTP_OVER_RTSP((byte) 0x00),
        RTSP_WITH_RTP_OVER_UDP((byte) 0x01),
        RTSP_AND_RTP_OVER_HTTP ((byte) 0x02);

        private static final HashMap<Byte, RtspStreamingMethod> mapping = new HashMap<Byte, RtspStreamingMethod>();
        private final byte value;

        static {
            // Enum constants are built before this block runs, so every constant is in the map
            // before get can be called.
            for (RtspStreamingMethod code:values())
                mapping.put(Byte.valueOf(code.value), code);
        }

        final byte value() { return this.value; }

        RtspStreamingMethod(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return this.value;
        }

        /**
         * Maps a received byte to its constant. A byte with no constant, such as 0x05, logs a
         * warning and becomes UNKNOWN. UNKNOWN writes back as 0xFF, so the original byte is lost
         * on re-encode.
         */
        public static RtspStreamingMethod get(byte val) {
            RtspStreamingMethod code = mapping.get(Byte.valueOf(val));
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown RtspSreamingMethod");
                code = UNKNOWN;
            }
            return code;
        }
    }

    private boolean bAdministratorPrivileges;       // true if administrator functions are allowed.
    private short ucVoiceActivityDetectionTimeInMs; // time in Ms after talk station with talk off
                                                    // has seen voice before it disconnects.  If set
                                                    // to zero then Voice Activity Detection is disabled.
    private boolean bShowVoiceActivityIndication;   // Turn on and off indicator on UI for when
                                                    // someone is talking to the client station.
    private boolean bShowVoiceActivityIndicationOnListensOnly; // Shows Voice Activity indication only if listen receiver is active.
    private boolean bRingToneDisable;               // Disable the ring tone for the phone.
    private boolean bShowPartyLineAssignmentButton; // Provide access to the party line configuration.
    private boolean bAutomaticPageSwitchOnCallNotification; // Determines if the client switches to the page defined by the assigned call
                                                            // notification buttons.
    private boolean bComplexSelectorVolumeAdjustment; // If set then the volume adjust buttons work per page.
                                                      // If not set then the volumes adjust all receive audio.
    private boolean bGeoMappingDisable;               // Disable the phone's ability to automatically change pages based on its location.
    /**
     * Reserved bits and the ucReserved arrays are kept only so toByteArray writes them back as
     * they were received.
     */
    private boolean reserved0_7;                        // Reserved
    private boolean bHideDisabledSelectors;         // Hides selectors that are disabled by permissions.
    private boolean bHideSelectorLegends;           // Hides the selector legend text.
    private short ucAutoAnswerRingCount;            // Number of rings until auto answer timeout answers the call.
                                                    // If zero then there is no auto answer.  This should never be
                                                    // set if the administrator privilege is set.
    private boolean bSplitSelectorCenterZone;       // Determines if the selector center zone is split so that touching the top acts as activation and touching the bottom acts as toggle.
    private boolean bAlwaysRestoreTalksOnReconnect; // wRestoreTalkTimeAfterDisconnect is disabled and any talk active on disconnect will always be restored upon reconnect with client stations.
    private boolean bAlwaysRestoreListensOnReconnect; // wRestoreListenTimeAfterDisconnect is disabled and any listen active on disconnect will always be restored upon reconnect with client stations.
    private boolean bActivateTalkSelectorOnCallNotification; // Provide a visual notification of a call on the Talk Selector on the study page.
    private boolean bHideAlwaysOnSelectors;         // Hides any always on selector (talk and listen)
    private boolean bAssignTalkSelectorOnCallNotification; // Automatically assigns talk to first always
                                                           // visible selector on call notification.
    private boolean reserved1_6;                       // Reserved
    private boolean reserved1_7;                       // Reserved
    private byte[] ucReserved1 = new byte[1];
    private int wRestoreTalkTimeAfterDisconnect;     // Time in seconds that a client station is remembered
                                                    // on the server side so that any talks active on
                                                    // disconnect will be restored upon reconnect.
                                                    // This is per client station.
    private int wRestoreListenTimeAfterDisconnect;   // Time in seconds that a client station is remembered
                                                     // on the server side so that any listens active on
                                                     // disconnect will be restored upon reconnect with
                                                     // that client station.
                                                     // This is per client station.
    private boolean bRestartInBackground;            // If in Vcom mode then restarts in background.
    private boolean bOperateAsBeltpack;              // Prevent selectors from latching or having any status on the UI.
    private boolean bDisableIntegratedMicrophoneAndSpeaker;
    private boolean reserved2_3;                       // Reserved
    private boolean reserved2_4;                       // Reserved
    private boolean reserved2_5;                       // Reserved
    private boolean reserved2_6;                       // Reserved
    private boolean reserved2_7;                       // Reserved
    private byte[] ucReserved2 = new byte[1];
    private int wFunctionButtonEnableStates;         // Function enable(1)/disable(0) states of the function buttons.
    RtspStreamingMethod eRtspStreamingMethod;        // UNKNOWN, RTSP_WITH_RTP_OVER_RTSP, RTSP_WITH_RTP_OVER_UDP, RTSP_AND_RTP_OVER_HTTP
                                                     // Tells client how to receive the VCOM video session.
    private byte[] ucReserved3 = new byte[5];
    private int wVoiceActivityDetectionOnDelayTimeInMs; // Voice activity on detection delay time in milliseconds.
    private int wVoiceActivityDetectionOffDelayTimeInMs; // Voice activity off detection delay time in milliseconds.
    private int clientOptionsLength; // Data structure byte size.

    /**
     * Reads 26 bytes from the buffer's current position, in the buffer's own byte order.
     * toByteArray always writes little-endian, so values round-trip only when this buffer was
     * little-endian. Fewer than 26 remaining bytes throws BufferUnderflowException.
     */
    public ClientOptions(ByteBuffer byteBuffer)
    {
        final int start = byteBuffer.position();
        // Any nonzero byte reads as true. toByteArray writes true back as 1, so 0x05 re-encodes as
        // 0x01.
        bAdministratorPrivileges = byteBuffer.get() != 0;
        // The mask keeps the byte unsigned: 0xC8 reads as 200, not -56, giving a range of 0 to
        // 255.
        ucVoiceActivityDetectionTimeInMs = (short)(byteBuffer.get() & 0xFF);
        // Each flag byte is unpacked in pos order starting at 0. Moving or removing a line shifts
        // every later field to a different bit. toByteArray must keep the same order.
        byte bFlags = byteBuffer.get();
        int pos = 0;
        bShowVoiceActivityIndication = Common.isBitSet( bFlags, pos++ );
        bShowVoiceActivityIndicationOnListensOnly = Common.isBitSet( bFlags, pos++ );
        bRingToneDisable = Common.isBitSet( bFlags, pos++ );
        bShowPartyLineAssignmentButton = Common.isBitSet( bFlags, pos++ );
        bAutomaticPageSwitchOnCallNotification = Common.isBitSet( bFlags, pos++ );
        bComplexSelectorVolumeAdjustment = Common.isBitSet( bFlags, pos++ );
        bGeoMappingDisable = Common.isBitSet( bFlags, pos++ );
        reserved0_7 = Common.isBitSet( bFlags, pos++ );
        bHideDisabledSelectors = byteBuffer.get() != 0;
        bHideSelectorLegends = byteBuffer.get() != 0;
        ucAutoAnswerRingCount = (short)(byteBuffer.get() & 0xFF);
        bFlags = byteBuffer.get();
        pos = 0;
        bSplitSelectorCenterZone = Common.isBitSet( bFlags, pos++ );
        bAlwaysRestoreTalksOnReconnect = Common.isBitSet( bFlags, pos++ );
        bAlwaysRestoreListensOnReconnect = Common.isBitSet( bFlags, pos++ );
        bActivateTalkSelectorOnCallNotification = Common.isBitSet( bFlags, pos++ );
        bHideAlwaysOnSelectors = Common.isBitSet( bFlags, pos++ );
        bAssignTalkSelectorOnCallNotification = Common.isBitSet( bFlags, pos++ );
        reserved1_6 = Common.isBitSet( bFlags, pos++ );
        reserved1_7 = Common.isBitSet( bFlags, pos++ );
        byteBuffer.get( ucReserved1 );
        // Unsigned 16-bit read: 0xFFFF gives 65535 rather than -1.
        wRestoreTalkTimeAfterDisconnect = (int)byteBuffer.getShort() & 0xFFFF;
        wRestoreListenTimeAfterDisconnect = (int)byteBuffer.getShort() & 0xFFFF;
        bFlags = byteBuffer.get();
        pos = 0;
        bRestartInBackground = Common.isBitSet( bFlags, pos++ );
        bOperateAsBeltpack = Common.isBitSet( bFlags, pos++ );
        bDisableIntegratedMicrophoneAndSpeaker = Common.isBitSet( bFlags, pos++ );
        reserved2_3 = Common.isBitSet( bFlags, pos++ );
        reserved2_4 = Common.isBitSet( bFlags, pos++ );
        reserved2_5 = Common.isBitSet( bFlags, pos++ );
        reserved2_6 = Common.isBitSet( bFlags, pos++ );
        reserved2_7 = Common.isBitSet( bFlags, pos++ );
        byteBuffer.get( ucReserved2 );
        wFunctionButtonEnableStates = (int)byteBuffer.getShort() & 0xFFFF;
        // The reserved bytes precede the streaming method on the wire, so these two reads cannot
        // be swapped.
        byteBuffer.get( ucReserved3 );
        eRtspStreamingMethod = RtspStreamingMethod.get( byteBuffer.get() );
        wVoiceActivityDetectionOnDelayTimeInMs = (int)byteBuffer.getShort() & 0xFFFF;
        wVoiceActivityDetectionOffDelayTimeInMs = (int)byteBuffer.getShort() & 0xFFFF;
        // The bytes consumed (26), wherever reading started.
        clientOptionsLength = byteBuffer.position() - start;
    }

    public boolean isHideDisabledSelectors() {
        return bHideDisabledSelectors;
    }

    public void setHideDisabledSelectors(boolean bHideDisabledSelectors) {
        this.bHideDisabledSelectors = bHideDisabledSelectors;
    }

    public boolean isHideSelectorLegends() {
            return bHideSelectorLegends;
        }

    public void setHideSelectorLegends(boolean bHideSelectorLegends) {
        this.bHideSelectorLegends = bHideSelectorLegends;
    }

    public short getVoiceActivityDetectionTimeInMs() {
        return ucVoiceActivityDetectionTimeInMs;
    }

    public boolean hasAdministratorPrivileges() { return bAdministratorPrivileges; }

    public boolean isShowVoiceActivityIndication() { return bShowVoiceActivityIndication; }

    public boolean isShowVoiceActivityIndicationOnListensOnly() { return bShowVoiceActivityIndicationOnListensOnly; }

    public boolean isGeoMappingDisable() { return bGeoMappingDisable; }

    public boolean isSplitSelectorCenterZone() { return bSplitSelectorCenterZone; }

    public byte[] toByteArray()
    {
        // Sized from clientOptionsLength. A value above 26 leaves trailing zero bytes in the
        // array; a value below 26 makes the puts throw BufferOverflowException.
        ByteBuffer descriptorByteBuffer = ByteBuffer.allocate( clientOptionsLength );
        descriptorByteBuffer.order( ByteOrder.LITTLE_ENDIAN );

        descriptorByteBuffer.put( bAdministratorPrivileges ? (byte)1 : 0 );
        // The cast keeps the low 8 bits, so any value in the 0 to 255 range read by the
        // constructor is written back unchanged.
        descriptorByteBuffer.put( (byte)ucVoiceActivityDetectionTimeInMs );
        // Each flag byte starts from 0, so bits from one byte never carry into the next.
        byte bFlags = 0;
        int pos = 0;
        bFlags = Common.setBitIgnoreFalseState( bShowVoiceActivityIndication, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( bShowVoiceActivityIndicationOnListensOnly, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( bRingToneDisable, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( bShowPartyLineAssignmentButton, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( bAutomaticPageSwitchOnCallNotification, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( bComplexSelectorVolumeAdjustment, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( bGeoMappingDisable, bFlags, pos++ );
        bFlags = Common.setBitIgnoreFalseState( reserved0_7, bFlags, pos++ );
        descriptorByteBuffer.put(bFlags);
        descriptorByteBuffer.put( bHideDisabledSelectors ? (byte)1 : 0 );
        descriptorByteBuffer.put( bHideSelectorLegends ? (byte)1 : 0 ); // Record Hide Selector Legends setting
        descriptorByteBuffer.put((byte)ucAutoAnswerRingCount);
        bFlags = 0;
        pos = 0;
        bFlags = Common.setBitIgnoreFalseState( bSplitSelectorCenterZone, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bAlwaysRestoreTalksOnReconnect, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bAlwaysRestoreListensOnReconnect, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bActivateTalkSelectorOnCallNotification, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bHideAlwaysOnSelectors, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bAssignTalkSelectorOnCallNotification, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved1_6, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved1_7, bFlags, pos++);
        descriptorByteBuffer.put(bFlags);
        descriptorByteBuffer.put( ucReserved1 );
        // The cast keeps the low 16 bits: 65535 writes as 0xFF 0xFF, matching the unsigned read.
        descriptorByteBuffer.putShort( (short)wRestoreTalkTimeAfterDisconnect );
        descriptorByteBuffer.putShort( (short)wRestoreListenTimeAfterDisconnect );
        bFlags = 0;
        pos = 0;
        bFlags = Common.setBitIgnoreFalseState( bRestartInBackground, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bOperateAsBeltpack, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( bDisableIntegratedMicrophoneAndSpeaker, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved2_3, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved2_4, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved2_5, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved2_6, bFlags, pos++);
        bFlags = Common.setBitIgnoreFalseState( reserved2_7, bFlags, pos++);
        descriptorByteBuffer.put(bFlags);
        descriptorByteBuffer.put( ucReserved2 );
        descriptorByteBuffer.putShort( (short)wFunctionButtonEnableStates );
        descriptorByteBuffer.put( ucReserved3 );
        descriptorByteBuffer.put( eRtspStreamingMethod.toByte() );
        descriptorByteBuffer.putShort( (short)wVoiceActivityDetectionOnDelayTimeInMs );
        descriptorByteBuffer.putShort( (short)wVoiceActivityDetectionOffDelayTimeInMs );
        return descriptorByteBuffer.array();
    }
}
