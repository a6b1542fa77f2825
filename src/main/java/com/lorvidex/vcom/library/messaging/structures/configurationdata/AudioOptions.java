/*
 * Decodes and encodes a fixed audio configuration record. The constructor reads 36 bytes of fields
 * in order from the caller's buffer. toByteArray writes the same fields little-endian, then 14
 * zero bytes, making 50. Padding bytes keep every 16-bit field at an even offset. Booleans travel
 * as whole bytes, except two that share a flags byte. Only sample rate and echo cancellation have
 * setters; the other values come only from parsing.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.types.EncryptionMethod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioOptions
{
	/**
	 * Byte fields are signed Java bytes, so wire values above 127 read back negative; mask with
	 * 0xFF for the unsigned value.
	 */
	protected byte ucAudioCodec;
	protected byte ucSpeakerDimReductionStep;
	protected short wAudioEncodeSampleRateInHz;
	protected byte cAudioInputLevel;
	protected byte cAudioOutputLevel;
	protected short wSilenceSuppressionTimeInMs;
	protected byte ucAudioPacketResequencerMaxDepth;
	//padding
	protected short wAudioPacketFrameSize;
	protected byte ucAudioPacketMinPerTransmission;
	protected byte ucAudioPacketMaxPerTransmission;
	protected boolean bAgcEnable;
	//padding
	protected short siAgcThreshold;
	protected byte cEncodingComplexity;
	protected boolean bVariableBitRate;
	protected short wJitterBufferMinSizeInMs;
	protected short wJitterBufferMaxSizeInMs;
	protected boolean bEchoCancellation;
	//padding
	protected short wEchoCancellationTailLength;
	protected byte cEncodingQuality;
	//padding
	protected short wAudioCaptureBufferSizeInMs;
	/**
	 * Shorts are signed too: a port above 32767 reads back negative unless masked with 0xFFFF.
	 */
	protected short wIpPortForRtpAudio;
	protected boolean bDisableIntegratedMicrophoneAndSpeaker;
	protected boolean bIsJitterBufferSizeAutomatic;
	protected byte ucAudioEncryptionMethod;


	/**
	 * The byte order is not set here, so the caller must set LITTLE_ENDIAN to match toByteArray.
	 * The position advances by exactly 36 bytes, leaving the 14 trailing bytes unread.
	 */
	public AudioOptions(ByteBuffer byteBuffer)
	{
		this.ucAudioCodec = byteBuffer.get();
		this.ucSpeakerDimReductionStep = byteBuffer.get();
		this.wAudioEncodeSampleRateInHz = byteBuffer.getShort();
		this.cAudioInputLevel = byteBuffer.get();
		this.cAudioOutputLevel = byteBuffer.get();
		this.wSilenceSuppressionTimeInMs = byteBuffer.getShort();
		this.ucAudioPacketResequencerMaxDepth = byteBuffer.get();
		// Discarded padding keeps the frame size at offset 10.
		byteBuffer.get();  //padding
		this.wAudioPacketFrameSize = byteBuffer.getShort();
		this.ucAudioPacketMinPerTransmission = byteBuffer.get();
		this.ucAudioPacketMaxPerTransmission = byteBuffer.get();
		// Any nonzero byte counts as true.
		this.bAgcEnable = byteBuffer.get() != 0;
		byteBuffer.get();  //padding
		this.siAgcThreshold = byteBuffer.getShort();
		this.cEncodingComplexity = byteBuffer.get();
		this.bVariableBitRate = byteBuffer.get() != 0;
		this.wJitterBufferMinSizeInMs = byteBuffer.getShort();
		this.wJitterBufferMaxSizeInMs = byteBuffer.getShort();
		this.bEchoCancellation = byteBuffer.get() != 0;
		byteBuffer.get();  //padding
		this.wEchoCancellationTailLength = byteBuffer.getShort();
		this.cEncodingQuality = byteBuffer.get();
		byteBuffer.get();  //padding
		this.wAudioCaptureBufferSizeInMs = byteBuffer.getShort();
		this.wIpPortForRtpAudio = byteBuffer.getShort();
		// Bit 0 disables the integrated microphone and speaker, bit 1 makes the jitter buffer size
		// automatic, and the other bits are ignored; 0x03 sets both.
		final byte flags = byteBuffer.get();
		this.bDisableIntegratedMicrophoneAndSpeaker = (flags & 1) != 0;
		this.bIsJitterBufferSizeAutomatic = (flags & 2) != 0;
		// The raw byte is kept here and mapped through EncryptionMethod only in
		// getEncryptionMethod.
		this.ucAudioEncryptionMethod = byteBuffer.get();
	}


	public byte[] toByteArray()
	{
		byte flags;
		// 36 bytes of fields plus the 14 zero bytes written at the end.
		ByteBuffer byteBuffer = ByteBuffer.allocate(50);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(this.ucAudioCodec);
		byteBuffer.put(this.ucSpeakerDimReductionStep);
		byteBuffer.putShort(this.wAudioEncodeSampleRateInHz);
		byteBuffer.put(this.cAudioInputLevel);
		byteBuffer.put(this.cAudioOutputLevel);
		byteBuffer.putShort(this.wSilenceSuppressionTimeInMs);
		byteBuffer.put(this.ucAudioPacketResequencerMaxDepth);
		// The zero padding mirrors the byte the constructor skips, so the offsets match in both
		// directions.
		byteBuffer.put((byte)0);  //padding
		byteBuffer.putShort(this.wAudioPacketFrameSize);
		byteBuffer.put(this.ucAudioPacketMinPerTransmission);
		byteBuffer.put(this.ucAudioPacketMaxPerTransmission);
		// True is always written as 1, so a parsed nonzero value such as 5 is written back as 1.
		byteBuffer.put(this.bAgcEnable ? (byte)1 : (byte)0);
		byteBuffer.put((byte)0);  //padding
		byteBuffer.putShort(this.siAgcThreshold);
		byteBuffer.put(this.cEncodingComplexity);
		byteBuffer.put(this.bVariableBitRate ? (byte)1 : (byte)0);
		byteBuffer.putShort(this.wJitterBufferMinSizeInMs);
		byteBuffer.putShort(this.wJitterBufferMaxSizeInMs);
		byteBuffer.put(this.bEchoCancellation ? (byte)1 : (byte)0);
		byteBuffer.put((byte)0);  //padding
		byteBuffer.putShort(this.wEchoCancellationTailLength);
		byteBuffer.put(this.cEncodingQuality);
		byteBuffer.put((byte)0);  //padding
		byteBuffer.putShort(this.wAudioCaptureBufferSizeInMs);
		byteBuffer.putShort(this.wIpPortForRtpAudio);
		// The flags byte is rebuilt from the two booleans, so both true gives 1 | 2 = 3; extra
		// bits from the parsed byte are not kept.
		flags = 0;
		if ( this.bDisableIntegratedMicrophoneAndSpeaker )
			flags = 1;
		if ( this.bIsJitterBufferSizeAutomatic )
			flags |= 2;
		byteBuffer.put(flags);
		byteBuffer.put(this.ucAudioEncryptionMethod);
		// Fills the buffer to its 50-byte capacity, so array() returns exactly the record.
		byteBuffer.put(new byte[14]);  //unused

		return byteBuffer.array();
	}

	public byte getUcAudioCodec()
	{
		return ucAudioCodec;
	}

	public byte getUcSpeakerDimReductionStep()
	{
		return ucSpeakerDimReductionStep;
	}

	public short getwAudioEncodeSampleRateInHz()
	{
		return wAudioEncodeSampleRateInHz;
	}

	public byte getcAudioInputLevel()
	{
		return cAudioInputLevel;
	}

	public byte getcAudioOutputLevel()
	{
		return cAudioOutputLevel;
	}

	public short getwSilenceSuppressionTimeInMs()
	{
		return wSilenceSuppressionTimeInMs;
	}

	public byte getUcAudioPacketResequencerMaxDepth()
	{
		return ucAudioPacketResequencerMaxDepth;
	}

	public short getwAudioPacketFrameSize()
	{
		return wAudioPacketFrameSize;
	}

	public byte getUcAudioPacketMinPerTransmission()
	{
		return ucAudioPacketMinPerTransmission;
	}

	public byte getUcAudioPacketMaxPerTransmission()
	{
		return ucAudioPacketMaxPerTransmission;
	}

	public boolean isbAgcEnable()
	{
		return bAgcEnable;
	}

	public short getSiAgcThreshold()
	{
		return siAgcThreshold;
	}

	public byte getcEncodingComplexity()
	{
		return cEncodingComplexity;
	}

	public boolean isbVariableBitRate()
	{
		return bVariableBitRate;
	}

	public short getwJitterBufferMinSizeInMs()
	{
		return wJitterBufferMinSizeInMs;
	}

	public short getwJitterBufferMaxSizeInMs()
	{
		return wJitterBufferMaxSizeInMs;
	}

	public boolean isbEchoCancellation()
	{
		return bEchoCancellation;
	}

	/**
	 * The new value is what toByteArray writes at offset 24.
	 */
	public void setbEchoCancellation(boolean bEchoCancellation)
	{
		this.bEchoCancellation = bEchoCancellation;
	}

	public short getwEchoCancellationTailLength()
	{
		return wEchoCancellationTailLength;
	}

	public byte getcEncodingQuality()
	{
		return cEncodingQuality;
	}

	public short getwAudioCaptureBufferSizeInMs()
	{
		return wAudioCaptureBufferSizeInMs;
	}

	public short getwIpPortForRtpAudio()
	{
		return wIpPortForRtpAudio;
	}

	/**
	 * The new value is what toByteArray writes at offsets 2 and 3.
	 */
	public void setwAudioEncodeSampleRateInHz(short wAudioEncodeSampleRateInHz)
	{
		this.wAudioEncodeSampleRateInHz = wAudioEncodeSampleRateInHz;
	}

	public boolean isbDisableIntegratedMicrophoneAndSpeaker()
	{
		return bDisableIntegratedMicrophoneAndSpeaker;
	}

	public boolean isbIsJitterBufferSizeAutomatic()
	{
		return bIsJitterBufferSizeAutomatic;
	}

	/**
	 * Converts the stored raw byte on each call through EncryptionMethod.get.
	 */
	public EncryptionMethod getEncryptionMethod()
	{
		return EncryptionMethod.get(ucAudioEncryptionMethod);
	}
}
