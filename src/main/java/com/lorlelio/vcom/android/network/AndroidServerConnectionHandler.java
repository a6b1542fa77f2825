package com.lorlelio.vcom.android.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.network.ServerConnectionHandler;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

/**
 * Server connection handler that forwards network events to an Android {@link Handler}.
 */
public class AndroidServerConnectionHandler extends ServerConnectionHandler
{
    /** The handler that receives the network event messages. */
    protected Handler     androidHandler;


    /**
     * Instantiates a new server connection handler.
     * 
     * @param handler The hand off point to the GUI
     * @param client
     * @param applicationVersion
     * @param processorStatistics
     */
    public AndroidServerConnectionHandler(Handler handler, AndroidClient client, Version applicationVersion, AbstractProcessorStatistics processorStatistics)
    {
        super(client, applicationVersion, processorStatistics);
        androidHandler = handler;
    }


    /**
     * Each event becomes a new Message. Its Bundle carries the event type under the key
     * "NetworkEventType", and obj carries the event data, so receivers must read both places.
     */
    @Override
    public void fireMessage(NetworkEventType eventType, Object eventData)
    {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putSerializable("NetworkEventType", eventType);
        message.setData(data);
        // With null event data, obj stays null, so receivers must handle a message that has a type
        // but no payload.
        if (eventData != null)
        {
            message.obj = eventData;
        }
        // The message is queued to the handler's thread, so receivers run there, not on the
        // calling network thread.
        androidHandler.sendMessage(message);
    }
}
