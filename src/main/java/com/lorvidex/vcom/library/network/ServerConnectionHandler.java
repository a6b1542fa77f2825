/*
 * Manages the client's link to a server: it starts a connection thread on a socket, then passes
 * incoming messages and periodic state handling to one of two sub-handlers, one for updates and
 * version compatibility and one for login. Incoming message IDs with a value below 10 go to the
 * update sub-handler and all others go to the login sub-handler. State handling picks the login
 * sub-handler while the client is in a login state. Outgoing requests are turned into bytes and
 * queued as copies on the inherited message queue with detail 0. createConnectionThread must run
 * before updateConnectionTimeout, because only it sets the connection thread.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ServerConnectionHandler extends ConnectionHandler implements IConnection
{
/**
 * Shared with the login sub-handler, and read when sending configuration data and the master
 * selector list.
 */
protected Client client = null ;
/**
 * Null until createConnectionThread assigns it, and replaced on each later call.
 */
protected ConnectionThread mConnectionThread;
/**
 * Only the constructor that takes an event handler sets this; fireMessage relies on it being set.
 */
protected AbstractNetworkEventHandler eventHandler = null;
protected ServerConnectionUpdateSubHandler m_serverConnectionUpdateSubHandler;
protected ServerConnectionLoginSubHandler m_serverConnectionLoginSubHandler;

public ServerConnectionHandler(final Client client, final Version clientVersion, final AbstractProcessorStatistics processorStatistics) 
{
    this.client = client;
    
    // The login sub-handler receives the connection thread's auto-disconnect timeout constant, so
    // its timing follows the thread's default.
    m_serverConnectionLoginSubHandler = new ServerConnectionLoginSubHandler(this, client, clientVersion, processorStatistics, ConnectionThread.CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
    // This constructor gives the update sub-handler no arguments (null); the other constructor
    // passes its args array through.
    m_serverConnectionUpdateSubHandler = new ServerConnectionUpdateSubHandler(this, clientVersion, null);
}

public ServerConnectionHandler(final AbstractNetworkEventHandler eventHandler, final Client client, 
        final Version clientVersion, final AbstractProcessorStatistics processorStatistics, String[] args) 
{
    this.eventHandler = eventHandler;
    this.client = client;
    
    m_serverConnectionLoginSubHandler = new ServerConnectionLoginSubHandler(this, client, clientVersion, processorStatistics, ConnectionThread.CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
    m_serverConnectionUpdateSubHandler = new ServerConnectionUpdateSubHandler(this, clientVersion, args);
 }

public ServerConnectionUpdateSubHandler getServerConnectionUpdateSubHandler() {
    return m_serverConnectionUpdateSubHandler;
}

/**
 * Wraps the type and data in a NetworkEvent with this handler as its source and hands it to the
 * event handler on the caller's thread.
 */
public void fireMessage(NetworkEventType type, Object data)
{
    NetworkEvent newMessage = new NetworkEvent(this, type, data);
    eventHandler.handleMessage(newMessage);
}

/**
 * Starts the connection thread, then blocks until it reports the connection active, so messages
 * queued after this call have a live connection. It returns early if the thread has ended or the
 * caller is interrupted.
 */
public void createConnectionThread(Socket socket, Client client)
{
    Debug.outputDebugMessage("Starting connectionThread...");
    mConnectionThread = new ConnectionThread(socket, this, client);
    // The connection logic runs on its own thread, so the wait loop below can only watch its state
    // from outside.
    Thread serverThread = new Thread(mConnectionThread);
    serverThread.start();

    // Wait until the connection thread reports the connection as active
    do
    {
        try 
        {
            // The caller polls every 1 ms until the connection thread marks the connection
            // active or has ended; an interrupt keeps its flag and ends the wait.
            Thread.sleep(1L);
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            break;
        }
    } while(!isConnectionActive() && serverThread.isAlive());
}

/**
 * Passes straight through to the update sub-handler and returns its result.
 */
public boolean waitForUpdateAvailability() {
    return m_serverConnectionUpdateSubHandler.waitForUpdateAvailability();
}

public boolean isCompatible() {
    return m_serverConnectionUpdateSubHandler.isCompatible();
}

/**
 * Passes straight through to the login sub-handler and returns its result.
 */
public boolean waitForLoginSequenceToComplete() {
    return m_serverConnectionLoginSubHandler.waitForLoginSequenceToComplete();
}

/**
 * The credentials are stored in the login sub-handler, so set them before the login sequence needs
 * them.
 */
public void setLoginNameAndPassword(String loginName, String loginPassword) {
    m_serverConnectionLoginSubHandler.setLoginNameAndPassword(loginName,loginPassword);
}

@Override
public void processMessage(NetworkMessageID networkMessageID, short messageDetail, byte[] messageData) {
    // Routing goes by numeric ID value: an ID with value 3 goes to the update sub-handler, and 10
    // or above goes to login.
    if (networkMessageID.getValue() < 10) { // Ugly, but get done!
        m_serverConnectionUpdateSubHandler.processMessage(networkMessageID, messageDetail, messageData);
    } else {
        m_serverConnectionLoginSubHandler.processMessage(networkMessageID, messageDetail, messageData);
    }
}

@Override
public void processState() {
    // With no client state yet, neither sub-handler runs.
    if (getClientState() != null)
    {
        // Any state that is not a login state counts as update handling.
        if (Client.ClientState.isLoginState(getClientState()))
        {
            m_serverConnectionLoginSubHandler.processState();
        } else {
            m_serverConnectionUpdateSubHandler.processState();
        }
    }
  }

@Override
public void processStateless() {
    
}

public void sendSelectorState(SelectorType type, boolean isTx, boolean selectorState, short labelId)
{
    // The short label ID is widened to a 4-byte int, so label ID 5 becomes a 4-byte payload holding
    // the int 5.
    ByteBuffer intBuffer = NetworkBuffer.newByteBuffer(4);
    intBuffer.putInt(labelId);
    NetworkMessageID messageID = null;
    // TALK and LISTEN fix the message family; TALK_LISTEN picks it with isTx, so TALK_LISTEN with
    // isTx false and selectorState true gives LISTEN_SELECTOR_ON.
    switch (type)
    {
        case TALK:
            messageID = selectorState ? NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON 
                                  : NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF;
            break;
        case LISTEN:
            messageID = selectorState ? NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON 
                                  : NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_OFF;
            break;
        case TALK_LISTEN:
            if (isTx) {
                messageID = selectorState ? NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON 
                                      : NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF;
                
            } else {
                messageID = selectorState ? NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON 
                                      : NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_OFF;
            }
            break;
    }
    Debug.outputDebugMessage(String.format("Sending selector state to server: type = %s, isOn = %s, labelID = %s, messageId = %s", type, selectorState, labelId, messageID));
    // The whole 4-byte backing array is sent as the payload.
    this.getMessageQueue().queueMessageCopy(messageID, (short) 0, intBuffer.array());   
}

public void sendVoiceActivity(boolean isVoiceActive)
{
    final NetworkMessageID networkMessageID = NetworkMessageID.CLIENT_VOICE_ACTIVITY_DETECTION;
    // The payload is the serialized voice-activity message, so the flag is carried in its fields
    // rather than in the detail value.
    LorlelioMessages.ClientVoiceActivityDetection clientVoiceActivityDetection = new LorlelioMessages.ClientVoiceActivityDetection(isVoiceActive);
    this.getMessageQueue().queueMessageCopy(networkMessageID, (short) 0, clientVoiceActivityDetection.toByteArray());    
}

public void sendConfigurationDataClientOptions()
{
    Debug.outputDebugMessage("Queueing NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS to send to server");
    NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS;
    // The payload is the client option bytes held by the configuration data at the time of the
    // call.
    this.getMessageQueue().queueMessageCopy(messageID, (short) 0, client.getConfigurationData().getClientOptionData());
}

public void sendConfigurationDataAudioOptions()
{
    Debug.outputDebugMessage("Queueing NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS to send to server");
    NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS;
    // Same pattern as the client options, using the audio settings bytes.
    this.getMessageQueue().queueMessageCopy(messageID, (short) 0, client.getConfigurationData().getClientAudioData());
}

public void sendConfigurationDataSelectorAssignments()
{
    Debug.outputDebugMessage("Queueing NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS to send to server");
    NetworkMessageID messageID = NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS;
    // The payload is the selector configuration bytes followed by each master selector descriptor
    // in list order; with an empty list only the configuration is sent.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try 
    {
        bos.write(client.getConfigurationData().getSelectorConfiguration().toByteArray());
        for(ClientSelectorDescriptor clientSelectorDescriptor : client.getMasterSelectorList())
        {
            bos.write(clientSelectorDescriptor.toByteArray());
        }
        
        // The message is queued only after every write succeeds; an IOException is logged and
        // nothing is sent.
        this.getMessageQueue().queueMessageCopy(messageID, (short) 0, bos.toByteArray());
    }
    catch (IOException e) 
    {
        Debug.outputDebugMessage(e.getMessage());
    }
    finally 
    {
        try 
        {
            // Closing a ByteArrayOutputStream does not free anything, so a failure here is
            // ignored.
            bos.close();
        }
        catch (IOException ex) 
        {
            // ignore close exception
        }
    }
}

public void releaseRemoteTalkRequest(LorlelioMessages.ReleaseRemoteTalkRequest remoteTalkRequest)
{
    NetworkMessageID messageID = NetworkMessageID.RELEASE_REMOTE_TALK_REQUEST;
    // The request object is serialized and queued with detail 0.
    this.getMessageQueue().queueMessageCopy(messageID, (short) 0, remoteTalkRequest.toByteArray());
}

/**
 * The payload type is DisconnectRequest, but it is queued under LABEL_DISABLE_REQUEST.
 */
public void labelDisableRequest(LorlelioMessages.DisconnectRequest labelDisableRequest)
{
    NetworkMessageID messageID = NetworkMessageID.LABEL_DISABLE_REQUEST;
    this.getMessageQueue().queueMessageCopy(messageID, (short) 0, labelDisableRequest.toByteArray());
}

public void dialSequenceRequest(LorlelioMessages.DialSequenceRequest dialSequenceRequest)
{
    NetworkMessageID messageID = NetworkMessageID.DIAL_SEQUENCE_REQUEST;
    // The request object is serialized and queued with detail 0.
    this.getMessageQueue().queueMessageCopy(messageID, (short) 0, dialSequenceRequest.toByteArray());
}

public void updateConnectionTimeout(short timeout)
{
    // Needs mConnectionThread, which is set only by createConnectionThread.
    mConnectionThread.updateConnectionTimeout(timeout);
}


}
