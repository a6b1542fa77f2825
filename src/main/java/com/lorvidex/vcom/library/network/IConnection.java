package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

/**
 * The Interface IConnection. This interface defines the functions which needs to be supported by classes implementing the interface
 */
public abstract interface IConnection {

	/**
	 * Called when the implementer is linked to a connection. detach() is its counterpart when the
	 * connection ends.
	 */
	public abstract void attach();

	public abstract void detach();

	public abstract void processMessage(final NetworkMessageID iMessageID, final short bMessageDetail, final byte[] pData);

	public abstract void processState();

	public abstract void processStateless();
}
