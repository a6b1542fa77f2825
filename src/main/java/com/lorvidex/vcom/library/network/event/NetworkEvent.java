/*
 * Carries one network event: the standard event source, an event type, and an untyped data payload
 * that listeners read back through the getters. The source is also kept in its own protected field
 * alongside the one EventObject holds.
 */
package com.lorvidex.vcom.library.network.event;

import java.util.EventObject;

/**
 *     A network event carrying its type and associated data.
 *
 */
public class NetworkEvent extends EventObject
{
	private static final long serialVersionUID = 315338857326610037L;

	protected NetworkEventType networkEventType;

    protected Object data;

    protected Object source;

    public NetworkEvent(Object source, NetworkEventType networkEventType, Object data)
    {
        super(source);
        this.networkEventType = networkEventType;
        this.data = data;
        this.source = source;
    }

    public NetworkEventType getNetworkEventType()
    {
        return networkEventType;
    }

    public Object getData()
    {
        return data;
    }
}
