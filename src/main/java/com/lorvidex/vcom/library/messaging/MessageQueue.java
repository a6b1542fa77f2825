/*
 * Holds messages as MessageStructure_v3 objects in a concurrent queue, with a flag that decides
 * whether new messages are accepted. Producers add through either queueMessageCopy overload, and
 * consumers check isMessageReady and then take messages with getNextMessage. Adding does nothing
 * until enableMessageQueue has been called, because the flag starts false.
 */
package com.lorvidex.vcom.library.messaging;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue
{
	/**
	 * Disabling only blocks new additions; messages already queued stay available to
	 * getNextMessage.
	 */
	private boolean m_isMessageQueueEnabled = false;
	protected ConcurrentLinkedQueue<MessageStructure_v3> m_messageInfoQueue = null;

	public MessageQueue()
	{
		m_messageInfoQueue = new ConcurrentLinkedQueue<>();
	}

	public void disableMessageQueue()
	{
		m_isMessageQueueEnabled = false;
	}

	public void enableMessageQueue()
	{
		m_isMessageQueueEnabled = true;
	}

	public boolean isMessageReady()
	{
		return ( m_messageInfoQueue.size() > 0 );
	}

	public MessageStructure_v3 getNextMessage()
	{
		// Returns null when the queue is empty, so callers that skip isMessageReady must handle
		// null.
		return m_messageInfoQueue.poll();
	}

	public void queueMessageCopy(final NetworkMessageID messageID, final short messageDetail, final byte[] messageData)
	{
		final int payloadSize;

		if ( !m_isMessageQueueEnabled )
		{
			Debug.outputDebugMessage("Message queue disabled, did not queue message");
			return;
		}

		// A null payload counts as zero bytes. The size given here is recomputed by the
		// MessageStructure_v3 constructor anyway: a 12-byte payload gives 20 + 12 = 32.
		payloadSize = (messageData != null) ? messageData.length : 0;
		m_messageInfoQueue.add(new MessageStructure_v3(messageID, messageDetail, MessageStructure_v3.HEADER_SIZE + payloadSize, messageData));
	}

	public void queueMessageCopy(final MessageStructure_v3 messageStructure)
	{
		if ( !m_isMessageQueueEnabled )
		{
			Debug.outputDebugMessage("Message queue disabled, did not queue message");
			return;
		}

		// The caller's object is queued as is, not copied, so later changes to it appear in the
		// queued message.
		m_messageInfoQueue.add(messageStructure);
	}
}
