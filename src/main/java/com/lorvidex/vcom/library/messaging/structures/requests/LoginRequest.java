/*
 * Builds a fixed-size little-endian login record: a client type byte, three pad bytes, two 40-byte
 * zero-filled string fields in the shared default charset, two login-time ints and 16 trailing pad
 * bytes. Callers fill the fields through the setters, and both strings must be set before
 * toByteArray is called. The record length is computed once, when the class is initialized, by
 * calculateSize.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LoginRequest
{
	public static int sizeof()		{ return sizeof; }

	private byte		clientType;		// This is actually an enum of type byte.
	private String		userName;		
	private String		userPassword;	 
	private int			loginTime1;
    private int			loginTime2;

	public byte getClientType() 
	{
		return clientType;
	}

	public void setClientType(byte clientType) 
	{
		this.clientType = clientType;
	}

	public String getUserName() 
	{
		return userName;
	}

	public void setUserName(String userName) 
	{
		// UTF-16 but we're only going to allow the first 20 characters used
		assert (userName.length() < 21);
		
		this.userName = userName;
	}

	public String getUserPassword() 
	{
		return userPassword;
	}

	public void setUserPassword(String userPassword) 
	{
		// UTF-16 but we're only going to allow the first 20 characters used
		assert (userPassword.length() < 21); 
		
		this.userPassword = userPassword;
	}

	public int getLoginTime1() 
	{
		return loginTime1;
	}

	public void setLoginTime1(int loginTime1) 
	{
		this.loginTime1 = loginTime1;
	}

	public int getLoginTime2() 
	{
		return loginTime2;
	}

	public void setLoginTime2(int loginTime2) 
	{
		this.loginTime2 = loginTime2;
	}
	
	/**
	 * Computed at class initialization by counting the written layout: 1 + 3 + 80 + 4 + 4 + 16 =
	 * 108 bytes.
	 */
	private static int sizeof = calculateSize();
	
	public final byte[] toByteArray() throws UnsupportedEncodingException
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(sizeof());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.put(clientType);
		byteBuffer.put(new byte[3]);	// 3 bytes padding
		
		ByteBuffer bufferString = ByteBuffer.allocate(40);
		// An encoding longer than 40 bytes overflows bufferString and throws
		// BufferOverflowException; a shorter one leaves zeroed bytes after it.
		bufferString.put(userName.getBytes(LorlelioMessages.DEFAULT_CHARSET));
		byteBuffer.put(bufferString.array());
		
		bufferString = ByteBuffer.allocate(40);
		bufferString.put(userPassword.getBytes(LorlelioMessages.DEFAULT_CHARSET));
		byteBuffer.put(bufferString.array());
			
		byteBuffer.putInt(loginTime1);
		byteBuffer.putInt(loginTime2);
		byteBuffer.put(new byte[16]);	// padding

		return byteBuffer.array();
	}

	public static int calculateSize()
	{
		// The throwaway instance only supplies default field values; only the number of bytes put
		// matters, not their values.
		LoginRequest request = new LoginRequest();

		ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
		byteBuffer.put(request.clientType);
		byteBuffer.put(new byte[3]);	// 3 bytes padding
		
		byteBuffer.put(new byte[40 + 40]);		// user name and password, 40 bytes of UTF-16 each
		
		byteBuffer.putInt(request.loginTime1);
		byteBuffer.putInt(request.loginTime2);
		
		byteBuffer.put(new byte[16]);	// padding
		
		// The position equals the bytes put, and it must match what toByteArray writes, since that
		// buffer is allocated with this size.
		return byteBuffer.position();
	}
}
