/*
 * Creates heap ByteBuffers in little-endian order, either empty of a given length or holding a
 * copy of given bytes, rewound to position 0 for reading.
 */
package com.lorvidex.vcom.library.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NetworkBuffer {

	public static ByteBuffer newByteBuffer(int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer;
	}

	/**
	 * put leaves the position at the end, so it is reset to 0. The cast binds the call to
	 * Buffer.position, so builds on newer JDKs still link on older runtimes.
	 */
	public static ByteBuffer newByteBuffer(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.put(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).position(0);
		return buffer;
	}

	public static ByteBuffer newByteBuffer(byte[] bytes, int offset, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(bytes, offset, length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).position(0);
		return buffer;
	}
}
