/*
 * Packs an application identifier and a component number into 8 little-endian bytes; unlike the
 * component data request, component here takes a full 4-byte int.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationComponentInfoRequest
{
	public int applicationIdentifer;
	public int component;
	
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putInt(applicationIdentifer);
		byteBuffer.putInt(component);
		
		return byteBuffer.array();
	}
}
