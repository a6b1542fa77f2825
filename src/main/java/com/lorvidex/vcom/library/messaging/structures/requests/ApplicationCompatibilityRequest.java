/*
 * Serializes an application identifier and then a version into an 8-byte little-endian request
 * body, each written as a 4-byte int.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationCompatibilityRequest
{
	public int applicationIdentifer;
    public int applicationVersion;
	
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putInt(applicationIdentifer);
		byteBuffer.putInt(applicationVersion);
		
		return byteBuffer.array();
	}
}
