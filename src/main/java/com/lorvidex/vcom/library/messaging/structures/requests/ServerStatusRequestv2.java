/*
 * Encodes client audio and CPU statistics as a 20-byte little-endian record: four counters as
 * ints, two CPU usage bytes, then two zero pad bytes. The values are fixed at construction and
 * toByteArray only reads them, so repeated calls return equal arrays.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerStatusRequestv2
{
    /**
     * 20 = four 4-byte counters + two 1-byte CPU fields + 2 padding bytes; because it is private,
     * each subclass sizes its own buffer.
     */
    private static final int STRUCT_SIZE = 20;
    
    /**
     * The counters are unsigned on the wire but held in signed ints: a count of 3000000000 appears
     * as -1294967296 in Java yet writes the same four bytes.
     */
    protected int uiClientAudioReceiveCumulativePacketsReceived;    // u4 cumulative audio packets received
    protected int uiClientAudioReceiveCumulativePacketsLost;        // u4 cumulative audio packets lost
    protected int uiAudioReceiveCumulativeBytesBeforeDecoding;      // u4 cumulative received bytes before decoding
    protected int uiAudioSendCumulativeBytesAfterEncoding;          // u4 cumulative sent bytes after encoding
    /**
     * A usage above 127, such as 200, must be cast to byte, giving -56, which writes the same bit
     * pattern 0xC8.
     */
    protected byte ucSystemCpuUsage;                                // u1 system CPU usage
    protected byte ucProcessCpuUsage;                               // u1 process CPU usage
    // 2 bytes padding
	
    public ServerStatusRequestv2(int uiClientAudioReceiveCumulativePacketsReceived, 
                            int uiClientAudioReceiveCumulativePacketsLost, 
                            int uiAudioReceiveCumulativeBytesBeforeDecoding, 
                            int uiAudioSendCumulativeBytesAfterEncoding,
                            byte ucSystemCpuUsage,
                            byte ucProcessCpuUsage)
    {
        this.uiClientAudioReceiveCumulativePacketsReceived = uiClientAudioReceiveCumulativePacketsReceived;
        this.uiClientAudioReceiveCumulativePacketsLost = uiClientAudioReceiveCumulativePacketsLost;
        this.uiAudioReceiveCumulativeBytesBeforeDecoding = uiAudioReceiveCumulativeBytesBeforeDecoding;
        this.uiAudioSendCumulativeBytesAfterEncoding = uiAudioSendCumulativeBytesAfterEncoding;
        this.ucSystemCpuUsage = ucSystemCpuUsage;
        this.ucProcessCpuUsage = ucProcessCpuUsage;
    }
    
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
		
		byteBuffer.put(new byte[2]);	// padding
		
		return byteBuffer.array();
	}
}
