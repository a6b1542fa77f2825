/*
 * Encodes the application identifier alone as a 4-byte little-endian request body, which fills the
 * buffer exactly.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationInfoRequest
{
	public int applicationIdentifer;
	
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putInt(applicationIdentifer);
		
		return byteBuffer.array();
	}
}
