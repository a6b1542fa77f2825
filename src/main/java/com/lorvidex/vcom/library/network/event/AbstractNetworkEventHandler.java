package com.lorvidex.vcom.library.network.event;

import java.util.Observable;

/**
 *     This abstract class handles the communication between the business layer
 *     and the communication framework.
 *
 */
public abstract class AbstractNetworkEventHandler extends Observable implements INetworkEventListener
{
    /**
     * By default every event is ignored; subclasses override this to react.
     */
    @Override
    public void handleMessage(NetworkEvent evt)
    {
    }
}
