package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Server Status Request v5
 */
public class ServerStatusRequestv5 extends ServerStatusRequestv3
{
    /**
     * Struct Size
     */
    private static final int STRUCT_SIZE = 48;

    /**
     * Geo Mapping Position
     */
    protected GeoMappingPosition geoMappingPosition;

    /**
     * constructor
     * @param uiClientAudioReceiveCumulativePacketsReceived received cumulative packets
     * @param uiClientAudioReceiveCumulativePacketsLost lost cumulative packets
     * @param uiAudioReceiveCumulativeBytesBeforeDecoding cumulative bytes before decoding
     * @param uiAudioSendCumulativeBytesAfterEncoding cumulative bytes after encoding
     * @param ucSystemCpuUsage system CPU usage
     * @param ucProcessCpuUsage process CPU usage
     * @param siJitterInMs jitter in Ms
     * @param wJitterBufferSizeInMs jitter buffer size
     * @param ucBatteryLevel battery level
     * @param ucBatteryState battery state
     * @param geoMappingPosition geo mapping position
     */
    public ServerStatusRequestv5(int uiClientAudioReceiveCumulativePacketsReceived,
            int uiClientAudioReceiveCumulativePacketsLost,
            int uiAudioReceiveCumulativeBytesBeforeDecoding,
            int uiAudioSendCumulativeBytesAfterEncoding,
            byte ucSystemCpuUsage,
            byte ucProcessCpuUsage,
            short siJitterInMs,
            short wJitterBufferSizeInMs,
            byte ucBatteryLevel,
            LorlelioDefines.BatteryState ucBatteryState,
            GeoMappingPosition geoMappingPosition)
    {
        super(uiClientAudioReceiveCumulativePacketsReceived, uiClientAudioReceiveCumulativePacketsLost, uiAudioReceiveCumulativeBytesBeforeDecoding,
                uiAudioSendCumulativeBytesAfterEncoding, ucSystemCpuUsage, ucProcessCpuUsage, siJitterInMs, wJitterBufferSizeInMs, ucBatteryLevel, ucBatteryState);

        // Stored without a null check; a null position only fails later, in toByteArray().
        this.geoMappingPosition = geoMappingPosition;
    }

    /**
     * Repeats the v3 layout rather than calling super, then appends the position.
     */
    @Override
    public byte[] toByteArray()
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(STRUCT_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(uiClientAudioReceiveCumulativePacketsReceived);
        byteBuffer.putInt(uiClientAudioReceiveCumulativePacketsLost);
        byteBuffer.putInt(uiAudioReceiveCumulativeBytesBeforeDecoding);
        byteBuffer.putInt(uiAudioSendCumulativeBytesAfterEncoding);
        byteBuffer.put(ucSystemCpuUsage);
        byteBuffer.put(ucProcessCpuUsage);
        byteBuffer.putShort(siJitterInMs);
        byteBuffer.putShort(wJitterBufferSizeInMs);
        byteBuffer.put(ucBatteryLevel);
        byteBuffer.put(ucBatteryState.toByte());
        // Writes however many bytes the position returns. More than 22 throws
        // BufferOverflowException, fewer leaves zeros before the padding, and null throws
        // NullPointerException.
        byteBuffer.put(geoMappingPosition.toByteArray());

        // Brings the length to 48 when the position returns exactly 22 bytes.
        byteBuffer.put(new byte[2]);	// padding

        return byteBuffer.array();
    }
}
