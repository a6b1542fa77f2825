/*
 * Decodes a 12-byte little-endian compatibility reply into an application identifier, an
 * application version and two one-byte flags. Setters let a caller change the decoded values
 * afterwards, and the boolean views treat a flag as set only when its byte is exactly 1.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationCompatibilityResponse {
	public static final int LENGTH = 12;
	
	private int applicationIdentifier;
	private int applicationVersion;
	private byte compatibleVersion;
	private byte updateAvailable;
	private byte[] unused = new byte[2];
	
	public ApplicationCompatibilityResponse(byte[] buffer) 
	{
		// The length check runs only when the JVM has assertions enabled; the layout is 4 + 4 + 1
		// + 1 + 2 bytes.
		assert(buffer.length == LENGTH);
		
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		applicationIdentifier = bb.getInt();
		applicationVersion = bb.getInt();
		// The last two bytes of the 12 are never read, so after this the buffer position is 10.
		compatibleVersion = bb.get();
		updateAvailable = bb.get();
	}

	public int getApplicationIdentifier() {
		return applicationIdentifier;
	}

	public void setApplicationIdentifier(int applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier;
	}

	public int getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(int applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	/**
	 * Only the value 1 counts, so a byte of 2 or -1 yields false even though getCompatibleVersion
	 * returns it as non-zero.
	 */
	public boolean isCompatibleVersion() {
		return compatibleVersion == 1;
	}

	public byte getCompatibleVersion() {
		return compatibleVersion;
	}

	public void setCompatibleVersion(byte compatibleVersion) {
		this.compatibleVersion = compatibleVersion;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable == 1;
	}

	public byte getUpdateAvailable() {
		return updateAvailable;
	}

	public void setUpdateAvailable(byte updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
}
