/*
 * Packs an application identifier, a component and a block into an 8-byte little-endian body: one
 * 4-byte int followed by two 2-byte shorts.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationComponentDataRequest
{
	public int applicationIdentifer;
	public short component;
	public short block;
	
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putInt(applicationIdentifer);
		byteBuffer.putShort(component);
		byteBuffer.putShort(block);
		
		return byteBuffer.array();
	}
}
