/*
 * Extends the version 2 status record to 24 bytes with jitter, jitter buffer size and battery
 * fields. toByteArray rewrites the whole layout instead of calling the parent, because the
 * parent's two pad bytes after the CPU fields are taken here by the jitter value.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerStatusRequestv3 extends ServerStatusRequestv2
{
    /**
     * 24 = the 18 inherited field bytes + two 2-byte shorts + two single bytes, so the fields fill
     * the buffer exactly with no padding.
     */
    private static final int STRUCT_SIZE = 24;
    
    protected short siJitterInMs;       // s2 signed
    protected short wJitterBufferSizeInMs;
    
    protected byte ucBatteryLevel;
    protected LorlelioDefines.BatteryState ucBatteryState;
    
    public ServerStatusRequestv3(int uiClientAudioReceiveCumulativePacketsReceived, 
            int uiClientAudioReceiveCumulativePacketsLost, 
            int uiAudioReceiveCumulativeBytesBeforeDecoding, 
            int uiAudioSendCumulativeBytesAfterEncoding,
            byte ucSystemCpuUsage,
            byte ucProcessCpuUsage,
            short siJitterInMs,
            short wJitterBufferSizeInMs,
            byte ucBatteryLevel,
            LorlelioDefines.BatteryState ucBatteryState)
    {
        super(uiClientAudioReceiveCumulativePacketsReceived, uiClientAudioReceiveCumulativePacketsLost, uiAudioReceiveCumulativeBytesBeforeDecoding, uiAudioSendCumulativeBytesAfterEncoding, ucSystemCpuUsage, ucProcessCpuUsage);
        this.siJitterInMs = siJitterInMs;
        this.wJitterBufferSizeInMs = wJitterBufferSizeInMs;
        this.ucBatteryLevel = ucBatteryLevel;
        this.ucBatteryState = ucBatteryState;
    }
    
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
        // The battery state contributes one byte through its toByte method; a null state throws
        // NullPointerException here.
        byteBuffer.put(ucBatteryState.toByte());
		
		return byteBuffer.array();
	}
}
