/*
 * Maps application info to and from a 12-byte little-endian layout: version and size as ints, a
 * short component count, then a prompt flag byte, read back in the order written.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationInfoResponse 
{
	public static final int LENGTH = 12;
	
	public int applicationVersion;
	public int applicationSize;
	public short numComponents;
	public boolean prompt;
	
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(LENGTH);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putInt(applicationVersion);
		byteBuffer.putInt(applicationSize);
		byteBuffer.putShort(numComponents);
		// Only 11 of the 12 bytes are written (4 + 4 + 2 + 1), so the last byte of the array stays
		// zero.
		byteBuffer.put( prompt ? (byte)1 : (byte)0 );
		
		return byteBuffer.array();
	}
	
	public ApplicationInfoResponse(byte[] contents)
	{
        assert (contents.length == LENGTH);
        
		ByteBuffer byteBuffer = ByteBuffer.wrap(contents);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		applicationVersion = byteBuffer.getInt();
		applicationSize = byteBuffer.getInt();
		numComponents = byteBuffer.getShort();
		// Only a byte equal to 1 reads as true; a byte of 2, for example, reads as false.
		prompt = (byteBuffer.get() == (byte)1);
	}
}
