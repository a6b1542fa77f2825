/*
 * Decodes a component description in little-endian order: an unsigned 16-bit component number, a
 * 200-byte null-padded file name, two skipped bytes, an unsigned 32-bit size and a one-byte
 * execute status.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationComponentInfoResponse {
	private int component;
	private String fileName;
	private long fileSize;
	private byte executeStatus;
	
	public int getComponent() {
		return component;
	}
	public String getFileName() {
		return fileName;
	}
	public long getFileSize() {
		return fileSize;
	}
	public byte getExecuteStatus() {
		return executeStatus;
	}
	public ApplicationComponentInfoResponse(byte[] buffer)
	{		
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// Masking yields 0..65535, so 0xFFFF reads as 65535, not -1.
		component = bb.getShort() & 0xFFFF;
		byte[] bytes = new byte[200];
		bb.get(bytes);
		try {
			fileName = LorlelioMessages.truncateToNull(new String(bytes, LorlelioMessages.DEFAULT_CHARSET));
		} 
		catch (UnsupportedEncodingException e) {
			// On a charset failure fileName stays null and parsing continues with the remaining
			// fields.
			e.printStackTrace();
		}
		byte[] dummy = new byte[2];
		// These two bytes are skipped so the size field starts at offset 204.
		bb.get(dummy);
		// Widening to long keeps the size unsigned, so 0xFFFFFFFF becomes 4294967295.
		fileSize = bb.getInt() & 0xFFFFFFFFL;
		executeStatus = bb.get();
	}
}
