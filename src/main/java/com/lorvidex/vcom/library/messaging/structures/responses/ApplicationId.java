/*
 * Decodes an 8-byte little-endian record into an application identifier followed by an application
 * version, with setters to overwrite either value after decoding.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationId {
	private int applicationIdentifer;
	private int applicationVersion;
	public int getApplicationIdentifer() {
		return applicationIdentifer;
	}
	public void setApplicationIdentifer(int applicationIdentifer) {
		this.applicationIdentifer = applicationIdentifer;
	}
	public int getApplicationVersion() {
		return applicationVersion;
	}
	public void setApplicationVersion(int applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
	
	public ApplicationId(byte[] buffer) {
		// Eight bytes means exactly two 4-byte ints; the check is enforced only when assertions
		// are enabled.
		assert(buffer.length == 8);
		ByteBuffer bb = ByteBuffer.wrap(buffer); // big-endian by default
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// With little-endian order the bytes 01 00 00 00 decode as 1.
		applicationIdentifer = bb.getInt();
		applicationVersion = bb.getInt();
	}
}
