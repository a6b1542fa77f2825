/*
 * Adapts the library client to Android by sending its network events through an Android Handler.
 * Both init and the Handler-taking connect store the handler and build an
 * AndroidServerConnectionHandler tied to it and to this client. connect also clears the label and
 * selector lists and the talk and listen state before calling the base connect with a null last
 * argument. doClientAction unpacks the ACTION_CONNECT_ANDROID parameter map into that connect call
 * and passes every other message type to the base class.
 */
package com.lorlelio.vcom.android.network;

import android.os.Handler;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;

import java.io.Serializable;
import java.util.HashMap;

public class AndroidClient
    extends Client
    implements Serializable
{
    private static final long serialVersionUID = -5646857195438354275L;
    /**
     * Set by init or connect and handed to each connection handler those methods create.
     */
    protected Handler messageHandler;

    /**
     * Instantiates a new client.
     * 
     * @param selectorStyle
     * @param selectorSize
     */
    public AndroidClient(UserInterfaceOptions.SelectorStyle selectorStyle, UserInterfaceOptions.SelectorSize selectorSize)
    {
        super(selectorStyle, selectorSize);
    }
    /**
     * Used only when connecting with TLS, the handler needs to be set before this so that the login dialog
     * can be displayed, but we can't connect until we have read the server's certificate.
     * @param handler
     * @param version
     * @param processorStatistics
     */
    public void init(Handler handler, Version version, AbstractProcessorStatistics processorStatistics)
    {
        this.messageHandler = handler;
        // The connection handler is built here without connecting, so events can reach the Handler
        // while the certificate is read; connect builds a new one later.
        m_serverConnectionHandler = new AndroidServerConnectionHandler(this.messageHandler, this, version, processorStatistics);

    }


    protected String connect(Handler handler, String loginName, String loginPassword, String primaryAddress, int primaryPort, String secondaryAddress, int secondaryPort, Version version,
            AbstractProcessorStatistics processorStatistics)
    {
        // A Handler passed here replaces any handler set earlier by init, because a new connection
        // handler is created on each connect.
        this.messageHandler = handler;
        m_serverConnectionHandler = new AndroidServerConnectionHandler(this.messageHandler, this, version, processorStatistics);

        // Clear any existing list elements, they are now invalid
        labelInfoMap.clear();
        masterSelectorList.clear();
        // Talk and listen state is reset so no selection from an earlier session carries into the
        // new connection.
        resetTalkOn();
        resetListenOn();

        // Now connect
        return connect(loginName, loginPassword, primaryAddress, primaryPort, secondaryAddress, secondaryPort, null);
    }
    @Override
    public Object doClientAction(ClientMessageType clientMessage, HashMap<String, Object> parameterMap)
    {
        Object returnValue = null;
        switch (clientMessage)
        {
            case ACTION_CONNECT_ANDROID:
                // These checks run only when assertions are enabled; without them a missing key
                // reads as null.
                assert parameterMap.size() == 9;
                assert parameterMap.containsKey("handler");
                assert parameterMap.containsKey("loginName");
                assert parameterMap.containsKey("loginPassword");
                assert parameterMap.containsKey("serverAddress");
                assert parameterMap.containsKey("serverPort");
                assert parameterMap.containsKey("secondaryAddress");
                assert parameterMap.containsKey("secondaryPort");
                assert parameterMap.containsKey("version");
                assert parameterMap.containsKey("processorStatistics");

                // Both ports must be stored as Integer objects; another type throws
                // ClassCastException, and a null port throws NullPointerException when unboxed.
                returnValue = connect((Handler) parameterMap.get("handler"), (String) parameterMap.get("loginName"), (String) parameterMap.get("loginPassword"),
                                (String) parameterMap.get("serverAddress"), ((Integer) parameterMap.get("serverPort")).intValue(), (String) parameterMap.get("secondaryAddress"),
                                ((Integer) parameterMap.get("secondaryPort")).intValue(), (Version) parameterMap.get("version"),
                                (AbstractProcessorStatistics) parameterMap.get("processorStatistics"));
                break;
            default:
                super.doClientAction(clientMessage, parameterMap);
                break;
        }
        // Stays null for every message other than ACTION_CONNECT_ANDROID.
        return returnValue;
    }
}
