package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The Class ConnectionReceiveThread.
 */
public class ConnectionReceiveThread implements Runnable {

	/** The running. */
	protected volatile boolean running = true;

	/** The buffer queue. */
	protected BufferQueue m_bufferQueue;
	
	/** The stream the received data is read from */
	protected DataInputStream m_dataInputStream;

	/**
	 * Bytes read from the stream are appended to the buffer queue, which the connection thread
	 * drains and frames into messages.
	 */
	public ConnectionReceiveThread(final BufferQueue bufferQueue, final DataInputStream dataInputStream) {
		m_bufferQueue = bufferQueue;
		m_dataInputStream = dataInputStream;
	}

	/**
	 * Checks if is running.
	 * 
	 * @return true, if is running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sets the running.
	 * 
	 * @param bRunning the new running
	 */
	public void setRunning(final boolean bRunning) {
		running = bRunning;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// At most 4096 bytes per read, so a message can arrive split across reads. Reassembly is
		// left to the reader of the buffer queue.
		final int MAX_TPKT_SIZE = 4096;
		int bytesRead = 0;
		byte[] dataBuffer = new byte[MAX_TPKT_SIZE];

		// Stopped by this thread on end of stream or a socket error, or by setRunning(false). The
		// flag is checked only between reads, so a blocked read ends first, at the latest at the
		// socket read timeout.
		while (running) {

			try {
				// Read data from the socket into the receive buffer
				bytesRead = m_dataInputStream.read(dataBuffer);

				// End of input stream has been reached (a.k.a. the stream has been closed)
				if (-1 == bytesRead) {
					Debug.outputDebugMessage("End of input stream detected. closing ConnectionReceiveThread");
					running = false;
					continue;
				}
			}
			catch (final SocketTimeoutException ste) {
				ste.printStackTrace();
				Debug.outputDebugMessage("Closing receive connection due to communication failure");
				running = false;
				continue;
			}
			catch (final SocketException sex) {
				Debug.outputDebugMessage("Socket was closed while reading from TCP socket. If logging out, not an error.");
				running = false;
				continue;
			}
			catch (final IOException e) {
				e.printStackTrace();
				running = false;
				continue;
			}
			// Unexpected connection error occurred
			catch (final Exception e1) {
				e1.printStackTrace();
			}

			// Add the received data to the buffer
			if (bytesRead > 0) {
				m_bufferQueue.append(dataBuffer, 0, bytesRead);
			}

			try {
				// Sleep this thread to ensure other processes on the system are given the opportunity to run
				Thread.sleep(10);
			}
			catch (final InterruptedException e) {
			}
		}

		// Close the input stream
		try {
			m_dataInputStream.close();
		}
		catch (final IOException e) {
			e.printStackTrace();
		}

		Debug.outputDebugMessage("Receive thread ended");
	}
}
