package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.messaging.MessageQueue;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The Class ConnectionThread.
 */
public class ConnectionThread implements Runnable {

	/** Whether or not to kill all connection threads. */
	protected static volatile boolean killAllConnectionThreads = false;

	/** The number of active connection threads running. */
	protected static volatile int numActiveConnectionThreads;

	/** The Socket Connection Timeout duration in milliseconds */
	public static final int CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION = 3500;

	/** The size in bytes of a message header */
	private static final int MESSAGE_HEADER_SIZE = 20;

	/** The capacity in bytes of the receive buffer queue */
	private static final int BUFFER_QUEUE_SIZE = 50000;

	/**
	 * Gets the kill all connection threads.
	 * 
	 * @return the kill all connection threads
	 */
	public static boolean getKillAllConnectionThreads() {
		return ConnectionThread.killAllConnectionThreads;
	}

	/** The connection id. */
	protected String m_connectionId;

	/** The kill connection thread. */
	protected boolean m_killConnectionThread = false;

	/** The m_receive runnable. */
	protected ConnectionReceiveThread m_receiveRunnable;

	/** The m_message queue. */
	protected MessageQueue m_messageQueue = null;

	/** The socket. */
	private Socket m_socket;

	/** The m_IP address. */
	protected InetAddress m_destinationIpAddress;

	/** The m_IP Port */
	protected int m_destinationIpPort;

	/** The source Ip Address. */
	protected InetAddress m_sourceIpAddress;

	/** The source Ip Port*/
	protected int m_sourceIpPort;

	/** The client. */
	protected Client client;

	/** The m_connection handler created. */
	protected boolean m_connectionHandlerCreated;

	/** The m_buffer queue. */
	protected BufferQueue m_bufferQueue;

	/** The m_connection handler. */
	protected ConnectionHandler m_connectionHandler;

	/**
	 * Stop all connection threads.
	 */
	public static void stopAllConnectionThreads() {
		// Runs on its own thread so the caller does not block. It does nothing if no threads are
		// counted. Otherwise it raises the global kill flag, polls every 100 ms until the count
		// reaches zero, and then lowers the flag again so that later connection threads can run.
		final Thread killAllThread = new Thread() {
			@Override
			public void run() {
				if (ConnectionThread.numActiveConnectionThreads > 0) {
					Debug.outputDebugMessage(String.format("Forcing shutdown of %d Connection threads ...", ConnectionThread.numActiveConnectionThreads));
					// Inform all connection threads to end
					ConnectionThread.killAllConnectionThreads = true;

					// Wait for Connection threads to finish
					while (ConnectionThread.numActiveConnectionThreads != 0) {
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					ConnectionThread.killAllConnectionThreads = false;
					Debug.outputDebugMessage("Done killing threads");
				}
			}
		};

		killAllThread.start();
	}

	/**
	 * Instantiates a new connection thread.
	 * 
	 * @param socket the socket
	 * @param connHndlr the conn hndlr
	 * @param client the client
	 */
	public ConnectionThread(final Socket socket, final ConnectionHandler connHndlr, final Client client) {
		// Save socket information
		m_socket = socket;
		// Save client
		this.client = client;

		// Destination is the remote end of the socket and source is the local end, so the socket
		// must already be connected.
		m_destinationIpAddress = m_socket.getInetAddress();
		m_destinationIpPort = m_socket.getPort();

		Debug.outputDebugMessage("Remote address: " + m_destinationIpAddress.getHostAddress() + ":" + m_destinationIpPort);

		m_sourceIpAddress = m_socket.getLocalAddress();
		m_sourceIpPort = m_socket.getLocalPort();

		Debug.outputDebugMessage("Local address: " + m_sourceIpAddress.getHostAddress() + ":" + m_sourceIpPort);

		// Attach the connection handler
		if (null != connHndlr) {
			// A handler passed in is attached now and kept after detach. With none, this thread is
			// marked as responsible for the handler, and detach drops its reference.
			attachConnectionHandler(connHndlr);
			m_connectionHandlerCreated = false;
		}
		// Connection thread now responsible for creating a
		// connection handler that is specified by the client application
		else {
			m_connectionHandler = null;
			m_connectionHandlerCreated = true;
		}

		// Reset the kill thread indicator
		m_killConnectionThread = false;

		// Increment num active connection threads (under the class lock, as threads start and end concurrently)
		synchronized (ConnectionThread.class) {
			numActiveConnectionThreads++;
		}

		// This should be big enough to not overflow, even if the calling application
		// is slow to process data.
		m_bufferQueue = new BufferQueue(BUFFER_QUEUE_SIZE);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Sets up streams and the receive thread, then loops: frame and dispatch received
		// messages, run the handler's state, and send one queued or keep-alive message. On exit it
		// closes everything and reports a normal or unexpected disconnect.
		int numTimeOuts = 0;
		boolean connectionErrorOccurred = false;
		Debug.outputDebugMessage(String.format("[%s]: Connection thread started", m_connectionId));

		// Create an output stream
		DataOutputStream dataOutputStream = null;

		// Allocate an elapsed time object that will be used to track how long it has been since a message was last sent
		ElapsedTime elapsedTimeLastMessage = new ElapsedTime(1250);

		// Preallocate a message that will be sent if the 'elapsedTimeLastMessage' object ever reports that it has elapsed
		final MessageStructure_v3 keepAliveMessage = new MessageStructure_v3(NetworkMessageID.KEEP_ALIVE, (short)0, 0, null);

		// Allocate resources for the ConnectionThread
		try {
			// Set default timeout for connection for 3.5 seconds
			updateConnectionTimeout(ConnectionThread.CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);

			// Create input stream
			DataInputStream dataInputStream = new DataInputStream(m_socket.getInputStream());

			// Create socket receive thread
			m_receiveRunnable = new ConnectionReceiveThread(m_bufferQueue, dataInputStream);

			// Create output stream
			dataOutputStream = new DataOutputStream(m_socket.getOutputStream());
		}
		catch (IOException e) {
			e.printStackTrace();
			// Without its streams the connection cannot run, so it ends at once as a connection error
			m_killConnectionThread = true;
			connectionErrorOccurred = true;
		}

		// Start the receive thread
		new Thread(m_receiveRunnable).start();

		Debug.outputDebugMessage(String.format("[%s]: Receive thread started", m_connectionId));

		// Ends on this thread's kill flag, the global kill flag, a receive thread stop, or the
		// handler's termination request.
		while (!m_killConnectionThread && !ConnectionThread.killAllConnectionThreads) {
			// Non CPU intensive loop state
			boolean bCommunicationActivity = false;

			// Detect the receive thread exiting unexpectedly due to the connection
			// being reset or if network cable is unplugged
			if (false == m_receiveRunnable.isRunning()) {
				// The receive thread only stops on its own on end of stream or a read error, so
				// this counts as an unexpected disconnect.
				m_killConnectionThread = true;
				connectionErrorOccurred = true;
				break;
			}

			// Process incoming data
			if (m_bufferQueue.getCount() > 0) {

				// Process as much as possible out of the queue
				while (m_bufferQueue.getCount() >= MESSAGE_HEADER_SIZE) {

					// Peek the buffer queue in order to determine
					// if all of the bytes for the message are available
					byte[] bufferData = new byte[MESSAGE_HEADER_SIZE];

					// Peek leaves the header in the queue, so an incomplete message is parsed
					// again from its start on a later pass.
					m_bufferQueue.peek(bufferData);
					MessageStructure_v3 message = new MessageStructure_v3(true, bufferData);

					// A message size that cannot fit in the buffer queue or is smaller than its header
					// means the stream can no longer be framed, so end the connection
					if (message.getMessageSize() < MESSAGE_HEADER_SIZE || message.getMessageSize() > BUFFER_QUEUE_SIZE) {
						// Sizes are bounded from 20 (the header alone) to 50000 (the queue
						// capacity). A size outside this range could never be read whole, so
						// framing is lost.
						Debug.outputDebugMessage(String.format("[%s:%s]: Invalid message size: %d", m_sourceIpAddress, m_sourceIpPort, message.getMessageSize()));
						m_killConnectionThread = true;
						connectionErrorOccurred = true;
						break;
					}

					// Not enough bytes available to read the message so break this processing loop
					if (m_bufferQueue.getCount() < message.getMessageSize()) {
						// The partial message stays queued until the receive thread has appended
						// the rest.
						break;
					}

					// Read the message out of the buffer queue
					byte[] messageData = new byte[message.getMessageSize()];
					// Consumes the whole message, header included, so the next header starts at
					// the front of the queue.
					m_bufferQueue.read(messageData);

					message = new MessageStructure_v3(false, messageData);

					// A message with the wrong start marker is dropped after its bytes are
					// consumed, and processing goes on with the next one.
					if (message.getMessageStartMarker() != MessageStructure_v3.MESSAGE_START_MARKER) {
						Debug.outputDebugMessage(String.format("[%s:%s]: Invalid Message: iMessageId: %s, iMessageSize: %d", m_sourceIpAddress, m_sourceIpPort, message.getMessageId(), message.getMessageSize()));
						message = null;
					}

					// Hand the message off for further processing
					if ((null != m_connectionHandler) && (null != message)) {
						m_connectionHandler.processMessage(message.getMessageId(), message.getMessageDetail(), message.getMessageData());
					}
				}

				// The buffer queue was accessed (data added and/or read) and therefore
				// the application was busy, thus indicate this in state machine
				bCommunicationActivity = true;
			}

			// Let the connection handler process its state, then send a queued or keep alive message
			if (null != m_connectionHandler) {
				// Called on every pass, even with no data received, so handler state machines
				// advance on their own timing.
				m_connectionHandler.processState();
				
				// This should be called right after processState()
				m_connectionHandler.processStateless();
			}

			MessageStructure message = null;

			if (null != m_connectionHandler) {

				// Obtain a reference to the m_connectionHandler's message queue to prevent
				// the necessity of always touching the conn handler
				// in order to access its message queue
				m_messageQueue = m_connectionHandler.getMessageQueue();

				// Pop a message if available
				if ((null != m_messageQueue) && m_messageQueue.isMessageReady()) {
					// A queued message takes priority. A keep-alive goes out only when the queue
					// is empty and 1250 ms have passed since the last send, and any successful
					// send restarts that timer.
					message = m_messageQueue.getNextMessage();
				}
				// If no message has been sent recently, send a keep alive message
				else if (elapsedTimeLastMessage.isElapsed()) {
					message = keepAliveMessage;
				}
			}

			if (null != message) {

				// Convert the MessageStructure object into a byte array
				byte[] bufferOut = message.toByteArray();

				// Write the byte array to the remote connection
				try {
					dataOutputStream.write(bufferOut);

					// Reset the elapsed time object since a message was just sent
					elapsedTimeLastMessage.reset();

					numTimeOuts = 0;

				}
				catch (SocketTimeoutException ste) {
					numTimeOuts++;
					if (numTimeOuts > 2) {
						m_killConnectionThread = true;
						connectionErrorOccurred = true;
						ste.printStackTrace();
					}
				}
				catch (IOException e) {
					m_killConnectionThread = true;
					connectionErrorOccurred = true;
					e.printStackTrace();
				}
				// Unexpected error occurred
				catch (Exception e1) {
					m_killConnectionThread = true;
					connectionErrorOccurred = true;
					e1.printStackTrace();
				}

				// The outqueue was accessed (data read) and therefore the
				// application was busy, thus indicate this in state machine
				bCommunicationActivity = true;
			}

			// Every error path also set the kill flag, so this ends the loop without checking
			// termination or sleeping.
			if (connectionErrorOccurred) {
				continue;
			}

			// Client termination bit has been set by client application
			if (m_connectionHandler != null && m_connectionHandler.isTerminationPending()) {
				
				Debug.outputDebugMessage(String.format("[%s:%s]: Closing connection by request of Client Handler !", m_sourceIpAddress, m_sourceIpPort));
				// A handler's termination request ends the loop without an error, and is reported
				// as a normal disconnect.
				break;
			}

			// This code is not CPU intensive, so if there was no communication activity,
			// then sleep this thread to ensure other processes on the system are given the opportunity to run
			if (!bCommunicationActivity) {
				// Sleeps only when idle, so bursts of traffic are handled without delay.
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// Set the running flag in the receive thread to false to stop that thread
			// (both it and the output stream are null if the streams could not be set up)
			if (m_receiveRunnable != null) {
				m_receiveRunnable.setRunning(false);
			}

			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
			m_socket.close();
			AudioSocket audioSocket = this.client.getAudioSocket();

			if (audioSocket != null) {
				audioSocket.close();
			}

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Decremented in finally so the count still drops if closing a stream or socket fails.
			synchronized (ConnectionThread.class) {
				--ConnectionThread.numActiveConnectionThreads;
			}
			Debug.outputDebugMessage("Closed connection thread, numActiveConnectionThreads = " + numActiveConnectionThreads);
		}

		// This is the last connection thread, so stop all connection threads
		if (0 == numActiveConnectionThreads) {
			ConnectionThread.stopAllConnectionThreads();
		}

		Debug.outputDebugMessage("Detaching connection handler");
		// Detached before the disconnect event is fired, so anyone waiting for deactivation is
		// released first. The handler is kept here, as detach drops the reference to one this
		// thread created.
		ConnectionHandler connectionHandler = m_connectionHandler;
		detachConnectionHandler();

		// A thread that never had a handler has no one to notify
		if (connectionHandler == null) {
			return;
		}

		// Notify the connection handler of how the connection ended
		if (connectionErrorOccurred) {
			((ServerConnectionHandler)connectionHandler).fireMessage(NetworkEventType.UNEXPECTED_DISCONNECT, null);
		}
		else {
			((ServerConnectionHandler)connectionHandler).fireMessage(NetworkEventType.NORMAL_DISCONNECT, null);
		}

	}

	/**
	 * Attach the connection handler to this connection.
	 */
	protected void attachConnectionHandler(ConnectionHandler connHndlr) {
		// Addresses are copied into the handler before attach() marks it active.
		m_connectionHandler = connHndlr;

		Debug.outputDebugMessage("Setting IP Address to " + m_destinationIpAddress + ":" + m_destinationIpPort);

		m_connectionHandler.setDestinationIpAddress(m_destinationIpAddress, m_destinationIpPort);
		m_connectionHandler.setSourceIpAddress(m_sourceIpAddress, m_sourceIpPort);

		// Inform the connhndlr that it has just been created and linked to this connection
		m_connectionHandler.attach();
	}

	/**
	 * Detach the connection handler, releasing it if it had been created internally.
	 */
	protected void detachConnectionHandler() {
		// A null handler only happens when none was passed in, so there is nothing to detach.
		if (m_connectionHandler != null) {
			m_connectionHandler.detach();

			if (m_connectionHandlerCreated) {
				m_connectionHandler = null;
			}
		}
		else {
			Debug.outputDebugMessage(String.format("[%s]: Connection Thread terminated prior to Connection Handler creation", m_connectionId));
		}
	}

	/**
	 * Sets the read timeout only. A null or closed socket is skipped, and a failure is logged
	 * rather than thrown.
	 */
	public void updateConnectionTimeout(int timeout) {
		try {
			if (m_socket != null && m_socket.isClosed() == false) {
				// Leave send timeout as default
				m_socket.setSoTimeout(timeout);
				Debug.outputDebugMessage(String.format("Updated connection timeout to %d", timeout));
			}
		}
		catch (SocketException e) {
			Debug.outputDebugMessage(String.format("Error updating connection timeout to %d: %s", timeout, e.getMessage()));
		}
	}
}
