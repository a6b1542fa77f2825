package com.lorvidex.vcom.library.messaging.structures.messages;

import java.nio.ByteBuffer;

/**
 * Call Notification Message
 */
public class CallNotificationMessage
{
	/**
	 * label ID
	 */
	protected short labelId;
	
	/**
	 * Get Label ID
	 * @return label ID
	 */
	public short getLabelId() { return labelId; }
	
	/**
	 * constructor
	 * @param byteBuffer byte buffer input
	 */
	public CallNotificationMessage(ByteBuffer byteBuffer)
	{
		// Reads two bytes in whatever byte order the caller set on the buffer, since none is set
		// here, and advances its position by 2.
		labelId = byteBuffer.getShort();
	}
	
	/**
	 * Set Label ID
	 * @param labelId label ID
	 */
	public void setLabelId(short labelId)
	{
		this.labelId = labelId;
	}
}
