package com.lorvidex.vcom.library.network.event;

import java.util.EventListener;

/**
 *     The interface for receiving network event notifications.
 *
 */
public interface INetworkEventListener extends EventListener
{
    /**
     * Implementations take the event's type and data from evt.
     */
    void handleMessage(NetworkEvent evt);
}
