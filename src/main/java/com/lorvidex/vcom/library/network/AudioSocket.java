/*
 * Wraps a UDP socket connected to one remote address and port, used to send and receive audio
 * datagrams. Construction either resolves a host name or takes an address together with a receive
 * timeout, and setTimeOut can change that timeout later. After a timed-out wait, receive returns
 * null instead of throwing, so callers poll and must check for null.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class AudioSocket {
	protected DatagramSocket audioSocket;
	protected InetAddress iNetAddress;
	protected int portNum;

	/**
	 * The socket binds to an ephemeral local port and connects to the peer, so packets need no
	 * destination address and datagrams from other sources are not delivered.
	 */
	public AudioSocket(String address, int portNum)
	{
		this.portNum = portNum;
		try {
            audioSocket = new DatagramSocket();
            iNetAddress = InetAddress.getByName(address);
            audioSocket.connect(iNetAddress, portNum);
        } 
		catch (UnknownHostException e) {
			Debug.outputDebugMessage("Unknown host in AudioSocket(): " + address +  ", " + e.getMessage());
			// Nothing to connect to, so the socket is closed (isClosed() tells the caller)
			audioSocket.close();
        } 
		catch (SocketException e) {
			Debug.outputDebugMessage("Socket exception in AudioSocket(): " + address +  ", " + e.getMessage());
		}
	}
	
	/**
	 * The timeout bounds each receive call; 0 means wait indefinitely.
	 */
	public AudioSocket(InetAddress inetAddress, int portNum, int timeOutMs)
	{
		this.portNum = portNum;
		try {
            audioSocket = new DatagramSocket();
            audioSocket.setSoTimeout(timeOutMs);
            iNetAddress = inetAddress;
        } 
		catch (SocketException e) {
			Debug.outputDebugMessage("Socket exception in AudioSocket(): " + inetAddress.getHostAddress() +  ", " + e.getMessage());
		}
		audioSocket.connect(iNetAddress, portNum);
	}
	
	public void send(ByteBuffer byteBuffer) throws Exception
	{
		// Only the bytes from index 0 up to position are sent, so the caller fills the buffer
		// without flipping it. For example, after 20 puts a 20-byte datagram goes out; the buffer
		// must be array-backed.
		DatagramPacket datagramPacket = new DatagramPacket(byteBuffer.array(), byteBuffer.position());
		audioSocket.send(datagramPacket);
	}
	
	public void send(byte[] bytes) throws Exception
	{
		DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length);
		audioSocket.send(datagramPacket);
	}
	
	public ByteBuffer receive() throws Exception
	{
		// 1500 bytes covers a typical Ethernet payload; any part of a datagram beyond this is
		// discarded.
		DatagramPacket datagramPacket = new DatagramPacket(new byte[1500], 1500);
		ByteBuffer byteBuffer = null;
		try {
			audioSocket.receive(datagramPacket);
		}
		catch (SocketTimeoutException e) {
			// A timeout returns null rather than an empty buffer.
			return byteBuffer;
		}
		// Only the received length is exposed, not the whole 1500-byte array.
		byteBuffer = NetworkBuffer.newByteBuffer(datagramPacket.getData(), 0, datagramPacket.getLength());
        return byteBuffer;
	}
	
	public void close()
	{
		audioSocket.close();
	}
	
	public boolean isConnected()
	{
		return audioSocket.isConnected();
	}
	
	public boolean isClosed()
	{
		return audioSocket.isClosed();
	}
	
	public void setTimeOut(int timeOutMs)
	{
		try {
			audioSocket.setSoTimeout(timeOutMs);
		} catch (SocketException e) {
			// A failure is only logged, so the previous timeout stays in effect.
			Debug.outputDebugMessage("SocketException setting timeout: " + iNetAddress.getHostAddress());
		}
	}
}
