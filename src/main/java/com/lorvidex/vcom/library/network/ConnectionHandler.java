package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.MessageQueue;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.net.InetAddress;

/**
 * The Class ConnectionHandler.
 */
public abstract class ConnectionHandler {

	// Which connection instance this connection is
	/** The m connection id. */
	private String m_connectionId;

	/** The m_client state. */
	private Client.ClientState m_clientState;

	/** The m_message queue. */
	private MessageQueue m_messageQueue;

	/** The m_is connection active. */
	private volatile boolean m_isConnectionActive;

	/** Has a termination bit been set */
	private volatile boolean m_isTerminationPending;

	/** The Remote Ip/Port Address */
	private InetAddress m_destinationIpAddress;
	private int m_destinationIpPort;

	/** The Local Ip/Port Address */
	private InetAddress m_sourceIpAddress;

	private int m_sourceIpPort;

	/**
	 * Gets the connection id.
	 * 
	 * @return the connection id
	 */
	protected String getConnectionId() {
		return m_connectionId;
	}

	/**
	 * Sets the connection id.
	 * 
	 * @param connectionId the new connection id
	 */
	protected void setConnectionId(final String connectionId) {
		m_connectionId = connectionId;
	}

	/**
	 * Gets the client state.
	 * 
	 * @return the client state
	 */
	protected Client.ClientState getClientState() {
		return m_clientState;
	}

	/**
	 * Sets the client state.
	 * 
	 * @param updateState The client state
	 */
	protected void setClientState(final Client.ClientState updateState) {
		m_clientState = updateState;
	}

	/**
	 * Gets the message queue.
	 * 
	 * @return the message queue
	 */
	protected MessageQueue getMessageQueue() {
		return m_messageQueue;
	}

	/**
	 * Checks if is connection active.
	 * 
	 * @return true, if is connection active
	 */
	public boolean isConnectionActive() {
		return m_isConnectionActive;
	}

	/**
	 * Instantiates a new connection handler.
	 */
	ConnectionHandler() {

		// A new handler is inactive until attach() is called, starts in the state where the
		// application ID is next to be sent, and owns a queue of its own.
		m_clientState = Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_ID;
		m_isConnectionActive = false;
		m_messageQueue = new MessageQueue();
	}

	/**
	 * @param connectedAddress the destination IP address to set
	 */
	public void setDestinationIpAddress(final InetAddress connectedAddress, final int connectedPort) {
		m_destinationIpAddress = (connectedAddress);
		m_destinationIpPort = connectedPort;
	}

	/**
	 * @param connectedAddress the source ipAddress to set
	 */
	public void setSourceIpAddress(final InetAddress connectedAddress, final int connectedPort) {
		m_sourceIpAddress = (connectedAddress);
		m_sourceIpPort = connectedPort;
	}

	/**
	 * Wait for connection to deactivate.
	 * 
	 * @return whether or not the connection is still active
	 */
	public boolean waitForConnectionToDeactivate() {

		// Raises the termination flag, then polls every 1 ms until detach() clears the active
		// flag. An interrupt is only printed and the wait goes on, so this returns only once the
		// connection reports inactive.
		if (isConnectionActive()) {
			setTerminationPending();

			while (isConnectionActive()) {

				try {
					Thread.sleep(1);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		return m_isConnectionActive;
	}

	/**
	 * Attach.
	 */
	public void attach() {
		m_messageQueue.enableMessageQueue();
		// Clears any termination flag left from an earlier connection before marking active.
		// Otherwise the connection thread would close the new connection on its first pass.
		m_isTerminationPending = false;
		m_isConnectionActive = true;
	}

	/**
	 * Has a termination bit been set
	 * 
	 * @return Is termination pending
	 */
	public boolean isTerminationPending() {
		return m_isTerminationPending;
	}

	/**
	 * Sets the termination pending bit
	 */
	public void setTerminationPending() {
		Debug.outputDebugMessage(String.format("[%s]: Setting termination pending", m_connectionId));

		// The client state becomes null together with the flag, so getClientState() returns null
		// until it is set again.
		m_clientState = null;
		m_isTerminationPending = true;
	}

	/**
	 * Detach.
	 */
	public void detach() {
		m_isTerminationPending = false;

		m_messageQueue.disableMessageQueue();

		Debug.outputDebugMessage(String.format("[%s]: Connection terminated", m_connectionId));
		// The active flag is cleared last, so a waiter in waitForConnectionToDeactivate() resumes
		// only after the queue has been disabled.
		m_isConnectionActive = false;
	}

	/**
	 * Process message.
	 * 
	 * @param iMessageID The message id
	 * @param bMessageDetail The message detail
	 * @param pData The data
	 */
	public abstract void processMessage(final NetworkMessageID iMessageID, final short bMessageDetail, final byte[] pData);

	/**
	 * Process state.
	 */
	public abstract void processState();

	/**
	 * Process stateless.
	 */
	public abstract void processStateless();

	/**
	 * Replaces the existing MessageQueue instance owned by the ConnectionHandler with
	 * the MessageQueue instance, messageQueue, that is passed into this function
	 * 
	 * @param messageQueue The newly allocated message queue that will be used to send messages to the ConnectionThread for processing
	 */
	public void replaceMessageQueue(MessageQueue messageQueue) {
		
		//Disable the current Message Queue before switching out the reference
		m_messageQueue.disableMessageQueue();

		// The new queue is enabled whatever its prior state. The connection thread fetches the
		// queue again on every pass, so it sends from this queue from its next pass.
		m_messageQueue = messageQueue;

		m_messageQueue.enableMessageQueue();
	}
}
