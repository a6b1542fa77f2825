package com.lorvidex.vcom.library.messaging.structures.messages;

import java.nio.ByteBuffer;

/**
 * Client Voice Activity Indication
 */
public class ClientVoiceActivityIndication
{
	/** label ID */
	protected short labelId;
	
	/** voice activity */
	protected boolean voiceActivity;
	
	/**
	 * Get Label ID
	 * @return label ID
	 */
	public short getLabelId() { return labelId; }
	
	/**
	 * Get Voice Activity
	 * @return voice activity
	 */
	public boolean getVoiceActivity() { return voiceActivity; }
	
	/**
	 * Constructor
	 * @param byteBuffer byte buffer input
	 */
	public ClientVoiceActivityIndication(ByteBuffer byteBuffer)
	{
		// Consumes three bytes in the buffer's own order: a two-byte label ID, then one flag byte.
		labelId = byteBuffer.getShort();
		// Any non-zero flag byte counts as active.
		voiceActivity = (byteBuffer.get() != 0);
	}
}
