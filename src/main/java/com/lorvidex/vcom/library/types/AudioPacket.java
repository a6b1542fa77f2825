/*
 * Wraps an audio frame in an 8-byte packet header of client index, CRC and timestamp. Parsing
 * reads the header fields in the buffer's current byte order and then hands the rest of the buffer
 * to AudioFrame. Serialising writes everything little-endian.
 */
package com.lorvidex.vcom.library.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPacket {

	private short clientIndex;
	private short CRC;
	private int timeStamp;
	private AudioFrame audioframe;

	public short getClientIndex() {
		return clientIndex;
	}

	public void setClientIndex(short clientIndex) {
		this.clientIndex = clientIndex;
	}

	public short getCRC() {
		return CRC;
	}

	public void setCRC(short CRC) {
		this.CRC = CRC;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

    public AudioFrame getAudioframe() {
        return audioframe;
    }

    public void setAudioframe(AudioFrame audioframe) {
        this.audioframe = audioframe;
    }

    public AudioPacket(ByteBuffer byteBuffer) throws Exception {
        clientIndex = byteBuffer.getShort();
        CRC = byteBuffer.getShort();
        timeStamp = byteBuffer.getInt();
        audioframe = new AudioFrame(byteBuffer);
    }

    public AudioPacket(short clientId, int timeStamp, short sequentialPacketId, byte[] data) throws Exception {
        this.clientIndex = clientId;
        this.timeStamp = timeStamp;
        // No checksum is computed here; packets built from raw data carry a CRC of zero unless
        // setCRC is called.
        this.CRC = 0;
        audioframe = new AudioFrame(sequentialPacketId, data);
    }

	public final byte[] toByteArray() {
		// For example, 160 audio bytes give a 164-byte frame and a 172-byte packet.
		ByteBuffer byteBuffer = ByteBuffer.allocate(audioframe.sizeof() + 8);		// audioframe + short(clientIndex) + short(CRC) + int(timestamp)

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort(clientIndex);
		byteBuffer.putShort(CRC);
        byteBuffer.putInt(timeStamp);
        byteBuffer.put(audioframe.toByteArray());

		return byteBuffer.array();
	}

}
