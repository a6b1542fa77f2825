/*
 * Decodes one block of component data: a little-endian block number and block size, followed by
 * the payload bytes that remain in the buffer.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationComponentDataResponse {
	private int wBlock;
	private int wBlockSize;
	private byte[] ucBlockData = new byte[LorlelioDefines.COMPONENT_DATA_RESPONSE_SIZE];
	
	public ApplicationComponentDataResponse(byte[] buffer)
	{				
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// getShort sign-extends, so a wire value of 0xFFFF is stored as -1 rather than 65535.
		wBlock = bb.getShort();
		wBlockSize = bb.getShort();
		// A short final packet shrinks the array to what is left, so bb.get cannot underflow; any
		// bytes beyond the default size are ignored.
		if (bb.remaining() < ucBlockData.length) 
		{
			ucBlockData = new byte[bb.remaining()];
		}
		bb.get(ucBlockData);
	}

	public int getwBlock() {
		return wBlock;
	}

	public int getwBlockSize() {
		return wBlockSize;
	}
	
	public byte[] getUcBlockData() {
		return ucBlockData;
	}
}
