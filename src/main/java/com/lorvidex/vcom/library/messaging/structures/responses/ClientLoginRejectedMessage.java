/*
 * Decodes a login-rejected reply, which consists of a single response-code byte mapped to a
 * LorlelioMessages.LoginResponseCode value.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.nio.ByteBuffer;

public class ClientLoginRejectedMessage {
	private LorlelioMessages.LoginResponseCode loginResponseCode;

	public LorlelioMessages.LoginResponseCode getLoginResponseCode() {
		return loginResponseCode;
	}

	public void setLoginResponseCode(LorlelioMessages.LoginResponseCode loginResponseCode) {
		this.loginResponseCode = loginResponseCode;
	}
	
	public ClientLoginRejectedMessage(ByteBuffer byteBuffer)
	{
		// Reads one byte at the caller's current position and advances the buffer by one.
		loginResponseCode = LorlelioMessages.LoginResponseCode.get(byteBuffer.get());
	}
}
