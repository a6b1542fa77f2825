/*
 * Extends the base message with a framed layout: a start marker, a 32-bit size, two reserved
 * shorts, the id and the detail, then the payload, then a 4-byte stop marker. The field
 * constructor fills in the standard markers and derives the size. The parsing constructor reads
 * the markers and fields from a received frame. toByteArray writes the frame back in the same
 * order. The markers are stored but not checked when parsing.
 */
package com.lorvidex.vcom.library.messaging.structures;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageStructure_v3 extends MessageStructure
{
	/**
	 * 20 covers the 16 header bytes plus the 4-byte stop marker, so HEADER_SIZE + payload length
	 * is the whole frame length. This hides the base class's 8-byte HEADER_SIZE.
	 */
	public final static int HEADER_SIZE = 20;
	public final static int FOOTER_SIZE = 4;

	public final static int MESSAGE_START_MARKER = 0xff00aa55;
	public final static int MESSAGE_STOP_MARKER = 0x55aa00ff;

	protected int messageStartMarker;
	protected int messageStopMarker;
	protected short messageReserved1;
	protected short messageReserved2;

	public int getMessageStartMarker()
	{
		return messageStartMarker;
	}

	public void setMessageStartMarker(int messageStartMarker)
	{
		this.messageStartMarker = messageStartMarker;
	}

	public MessageStructure_v3(final NetworkMessageID messageId, final short messageDetail, final int messageSize, final byte[] messageData)
	{
		super(messageId, messageDetail, messageSize, messageData);

		this.messageStartMarker = MESSAGE_START_MARKER;
		this.messageStopMarker = MESSAGE_STOP_MARKER;
		this.messageReserved1 = 0;
		this.messageReserved2 = 0;

		// The messageSize argument is overwritten. A 12-byte payload always gives 20 + 12 = 32,
		// the full serialized length.
		this.messageSize = HEADER_SIZE + ( (this.messageData != null) ? this.messageData.length : 0 );
	}

	/**
	 * Implicitly runs the base no-argument constructor, then reads every field from the buffer.
	 */
	public MessageStructure_v3(final boolean isHeaderOnly, final byte[] buffer)
	{
		ByteBuffer byteBuffer;


		byteBuffer = ByteBuffer.wrap(buffer);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Only enforced with assertions enabled; shorter input fails with BufferUnderflowException
		// during the reads.
		assert byteBuffer.remaining() >= (HEADER_SIZE);

		this.messageStartMarker = byteBuffer.getInt();
		this.messageSize = byteBuffer.getInt();
		this.messageReserved1 = byteBuffer.getShort();
		this.messageReserved2 = byteBuffer.getShort();
		// Masking with 0xffff passes the id as an unsigned value from 0 to 65535.
		this.messageId = NetworkMessageID.get(0xffff & byteBuffer.getShort());
		this.messageDetail = byteBuffer.getShort();

		if ( !isHeaderOnly )
		{
			// Payload = bytes left after the 16 header bytes, minus the footer; a 30-byte frame
			// gives 30 - 16 - 4 = 10 bytes.
			this.messageData = new byte[byteBuffer.remaining() - FOOTER_SIZE];
			byteBuffer.get(this.messageData);
		}
		else
		{
			// skip the payload and move to the footer
			((Buffer)byteBuffer).position(byteBuffer.limit() - FOOTER_SIZE);
		}

		// Both branches leave the position at limit - 4, so this always reads the last four bytes.
		this.messageStopMarker = byteBuffer.getInt();
	}

	@Override
	public byte[] toByteArray()
	{
		ByteBuffer byteBuffer;
		int bufferSize = 0;


		// HEADER_SIZE already includes the footer, so a 10-byte payload gives a 30-byte buffer
		// that the stop marker exactly fills.
		bufferSize = HEADER_SIZE + ( (messageData != null) ? messageData.length : 0 );

		byteBuffer = ByteBuffer.allocate(bufferSize);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The stored markers are written rather than the constants, so a parsed frame is
		// reproduced with the markers it arrived with.
		byteBuffer.putInt(this.messageStartMarker);
		byteBuffer.putInt(this.messageSize);
		byteBuffer.putShort(messageReserved1);
		byteBuffer.putShort(messageReserved2);
		byteBuffer.putShort((short)this.messageId.getValue());
		byteBuffer.putShort(this.messageDetail);

		if ( messageData != null )
		{
			byteBuffer.put(messageData);
		}

		byteBuffer.putInt(this.messageStopMarker);

		return byteBuffer.array();
	}
}
