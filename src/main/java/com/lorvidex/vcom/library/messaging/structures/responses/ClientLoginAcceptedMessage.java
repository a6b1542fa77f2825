/*
 * Decodes a login-accepted reply from a buffer the caller has already positioned, reading a
 * software version, client id and type, two 42-byte label texts and a 10-byte trailer. No byte
 * order is set here, so the caller's buffer order decides how the numeric fields are read.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ClientLoginAcceptedMessage {
	private int dwSoftwareVersion;
	private short clientId;
	private short clientType;
	private String talkLabelDescription;
	private String listenLabelDescription;
	private String extra; // decoded from 10 bytes
	
	public int getDwSoftwareVersion() {
		return dwSoftwareVersion;
	}
	public void setDwSoftwareVersion(int dwSoftwareVersion) {
		this.dwSoftwareVersion = dwSoftwareVersion;
	}
	public short getClientId() {
		return clientId;
	}
	public void setClientId(short clientId) {
		this.clientId = clientId;
	}
	public short getClientType() {
		return clientType;
	}
	public void setClientType(short clientType) {
		this.clientType = clientType;
	}
	public String getTalkLabelDescription() {
		return talkLabelDescription;
	}
	public void setTalkLabelDescription(String talkLabelDescription) {
		this.talkLabelDescription = talkLabelDescription;
	}
	public String getListenLabelDescription() {
		return listenLabelDescription;
	}
	public void setListenLabelDescription(String listenLabelDescription) {
		this.listenLabelDescription = listenLabelDescription;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	/**
	 * Each call advances the caller's buffer by 102 bytes (4 + 2 + 2 + 42 + 42 + 10); fewer
	 * remaining bytes raise BufferUnderflowException. Encoding errors propagate to the caller
	 * instead of being caught here.
	 */
	public ClientLoginAcceptedMessage(ByteBuffer byteBuffer) throws UnsupportedEncodingException
	{	
		dwSoftwareVersion = byteBuffer.getInt();
		clientId = byteBuffer.getShort();
		clientType = byteBuffer.getShort();
		byte[] bytes = new byte[42];
		byteBuffer.get(bytes);
		// Cutting at the first null removes the padding left in the fixed 42-byte field.
		talkLabelDescription = LorlelioMessages.truncateToNull(new String(bytes, LorlelioMessages.DEFAULT_CHARSET));
		bytes = new byte[42];
		byteBuffer.get(bytes);
		listenLabelDescription = LorlelioMessages.truncateToNull(new String(bytes, LorlelioMessages.DEFAULT_CHARSET));
		bytes = new byte[10];
		byteBuffer.get(bytes);
		// Unlike the labels, this uses the platform default charset and keeps any null padding.
		extra = new String(bytes);
	}
}
