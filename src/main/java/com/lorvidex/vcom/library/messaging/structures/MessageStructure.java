/*
 * Models a message with an 8-byte header, holding a 16-bit id, a 16-bit detail and a 32-bit size,
 * followed by an optional payload, all little-endian. Instances are either built from field values
 * or parsed from a received byte array, and toByteArray writes the same layout back. The size
 * field is stored as given or read and is never checked against the payload length.
 */
package com.lorvidex.vcom.library.messaging.structures;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageStructure
{
	/**
	 * 2-byte id + 2-byte detail + 4-byte size.
	 */
	public final static int HEADER_SIZE = 8;

	protected NetworkMessageID messageId;
	protected short messageDetail;
	protected int messageSize;
	protected byte[] messageData;

	public NetworkMessageID getMessageId()
	{
		return messageId;
	}

	public void setMessageId(NetworkMessageID messageId)
	{
		this.messageId = messageId;
	}

	public short getMessageDetail()
	{
		return messageDetail;
	}

	public void setMessageDetail(short messageDetail)
	{
		this.messageDetail = messageDetail;
	}

	public int getMessageSize()
	{
		return messageSize;
	}

	public void setMessageSize(int messageSize)
	{
		this.messageSize = messageSize;
	}

	public byte[] getMessageData()
	{
		return messageData;
	}

	public void setMessageData(byte[] messageData)
	{
		this.messageData = messageData;
	}

	public MessageStructure()
	{

	}

	public MessageStructure(final NetworkMessageID messageId, final short messageDetail, final int messageSize, final byte[] messageData)
	{
		this.messageId = messageId;
		this.messageDetail = messageDetail;
		this.messageSize = messageSize;
		this.messageData = messageData;
	}

	/**
	 * When isHeaderOnly is true, messageData stays null. Otherwise every byte after the 8-byte
	 * header becomes the payload, whatever the size field says.
	 */
	public MessageStructure(boolean isHeaderOnly, final byte[] buffer)
	{
		ByteBuffer byteBuffer;


		byteBuffer = ByteBuffer.wrap(buffer);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The assert only runs with assertions enabled; without them, a buffer shorter than 8
		// bytes throws BufferUnderflowException on the reads below.
		assert byteBuffer.remaining() >= HEADER_SIZE;

		this.messageId = NetworkMessageID.get(byteBuffer.getShort());
		this.messageDetail = byteBuffer.getShort();
		this.messageSize = byteBuffer.getInt();

		if ( !isHeaderOnly )
		{
			this.messageData = new byte[byteBuffer.remaining()];
			byteBuffer.get(this.messageData);
		}
	}

	/**
	 * Writes the 16-bit id, the 16-bit detail and the 32-bit size, then the payload, in the layout
	 * the parsing constructor reads. A null messageId throws NullPointerException.
	 */
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer;
		int bufferSize = 0;


		// The length comes from the actual payload, not messageSize: a 5-byte payload gives a
		// 13-byte array.
		bufferSize = HEADER_SIZE + ( (messageData != null) ? messageData.length : 0 );

		byteBuffer = ByteBuffer.allocate(bufferSize);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The cast keeps only the low 16 bits of the id value.
		byteBuffer.putShort((short)this.messageId.getValue());
		byteBuffer.putShort(this.messageDetail);
		byteBuffer.putInt(this.messageSize);

		if ( messageData != null )
		{
			byteBuffer.put(messageData);
		}

		return byteBuffer.array();
	}
}
