package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the base class for Lorlelio Clients. It contains the functionality of a Client and its connection
 * with a Server.
 *
 * A client connects to a server through a server connection handler, which handles
 * the messages exchanged between client and server.
 */
public class Client {

    /** connection state of the client */
    public enum ConnectionStatus {
        NOT_CONFIGURED,
        READY_TO_CONNECT,
        CONNECTION_PENDING,
        CONNECTION_IN_PROGRESS,
        CONNECTED,
        CONNECTION_ERROR
    };

    /** the states as the client receives server messages for connectivity */
    public enum ClientState {
        LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST(1), // start state (from a login only perspective)
        LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE(2),
        LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION(3),
        LOGIN_STATE_READY_TO_SEND_SERVER_STATUS(4),
        LOGIN_STATE_INCOMPATIBLE_VERSION(5),  // transitional/error state (from a login only perspective)

        UPDATE_STATE_READY_TO_SEND_APPLICATION_ID(100), // start state (from an update only perspective)
        UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE(101),
        UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST(102),
        UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE(103),
        UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION(104),
        UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST(105),
        UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE(106),
        UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST(107),
        UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE(108),
        UPDATE_STATE_CANCEL_UPDATE(109);  // transitional/error state (from an update only perspective)

        private final static int MAX_LOGIN_VALUE = 99;

        /** helper method to figure out when we need to do a login or an update */
        public static boolean isLoginState(ClientState state) {
            // Login states use values 1-5 and update states use 100-109, so the threshold
            // separates them. A new login state must keep its value below 99, or it will be
            // classified as an update state.
            return state.getValue() < MAX_LOGIN_VALUE;
        }

        /** the state number associated with a state */
        private final int value;
        ClientState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    //
    // Class members
    //

    /** connection state of the client (as seen by the client) */
    protected ConnectionStatus m_connectionStatus = ConnectionStatus.NOT_CONFIGURED;

    /** bitmap for connection status of client */
    protected Bitmap connectionStatusBitmap;

    /** handler that receives the network events of this client */
    protected AbstractNetworkEventHandler eventHandler;

    /** the address of the server */
    protected InetAddress inetAddressServer;

    /** an object containing the configuration of a client */
    protected ConfigurationData configurationData;

    /** the client statistics set */
    protected ClientStatistics clientStatistics;

    /** this is the result of the number of listen on/off pair operations (so if it is > 0, streams are active) */
    protected int numActiveListenSelectors;

    /** this is the result of the number of talk on/off pair operations (so if it is > 0, streams are active) */
    protected int numActiveTalkSelectors;

    /** a collection of all label information (like connection status) */
    protected LinkedHashMap<Short, LabelInfo> labelInfoMap;

    /** bitmap for connection status of the systems */
    protected Bitmap systemConnectionStatusBitmap;

    /** a collection of all the selectors */
    protected CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorList;

    /** a list of the selectors for only this client (which may or may not include all possible ones in the master selector list */
    protected CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList;

    /** the talk label name */
    protected String m_talkLabelDescription;

    /** the label ID of the client itself */
    protected short m_clientLabelId;

    /** the index of the client in the label list */
    protected short m_clientLabelIndex;

    /** the login name of the client */
    protected String m_clientLoginName;

    /** the selector name of the client */
    protected String m_clientSelectorName;

    /** the listen label name */
    protected String m_listenLabelDescription;

    /** true if currently connected to the primary address and ports */
    protected boolean m_connectedToPrimaryServer;

    /** the number of connection retries to attempt */
    protected int m_connectionRetries;

    /** the time that the last connection failure occurred (null if no failure ever occurred) */
    protected Date m_lastConnectionFailureTime;

    /** manager for all data connection messages */
    protected ServerConnectionHandler m_serverConnectionHandler;

    /** socket that communicates data for the client */
    protected Socket m_socket;

    /** AudioSocket that communicates audio for the client */
    protected AudioSocket m_audioSocket;

    /** text message for displaying results */
    protected String m_statusMessage;

    //
    // Methods
    //

    public Client(UserInterfaceOptions.SelectorStyle selectorStyle, UserInterfaceOptions.SelectorSize selectorSize) {
        // The insertion-ordered map keeps labels in the order they are added. The initial capacity
        // is 100.
        labelInfoMap = new LinkedHashMap<Short, LabelInfo>(100);

        // default system connection bitmap
        systemConnectionStatusBitmap = new Bitmap(new byte[96]);

        masterSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
        displayedSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();

        clientStatistics = new ClientStatistics();

        // This is created last, so the lists and statistics already exist when ConfigurationData
        // receives this client.
        configurationData = new ConfigurationData(this, selectorStyle, selectorSize);
    }

    public int getNumActiveListenSelectors() {
        return numActiveListenSelectors;
    }

    public int getNumActiveTalkSelectors() {
        return numActiveTalkSelectors;
    }

    public ConfigurationData getConfigurationData() {
        return configurationData;
    }

    protected LinkedHashMap<Short, LabelInfo> getLabelInfoMap() {
        return labelInfoMap;
    }

    public LabelInfo getLabelInfo(Short key) {
        return labelInfoMap.get(key);
    }

    protected Bitmap getConnectionStatusBitmap() {
        return connectionStatusBitmap;
    }

    public void setConnectionStatusBitmap(Bitmap connectionStatusBitmap) {
        this.connectionStatusBitmap = connectionStatusBitmap;
    }

    protected Bitmap getSystemConnectionStatusBitmap() {
        return systemConnectionStatusBitmap;
    }

    public void setSystemConnectionStatusBitmap(Bitmap systemConnectionStatusBitmap) {
        this.systemConnectionStatusBitmap = systemConnectionStatusBitmap;
    }

    public CopyOnWriteArrayList<ClientSelectorDescriptor> getMasterSelectorList() {
        return masterSelectorList;
    }

    public CopyOnWriteArrayList<ClientSelectorDescriptor> getDisplayedSelectorList() {
        return displayedSelectorList;
    }

    public ServerConnectionHandler getServerConnectionHandler() {
        return m_serverConnectionHandler;
    }

    public ClientStatistics getClientStatistics() {
        return clientStatistics;
    }

    /** This calls one of the action methods as a passthrough to this class
     *
     * @param clientMessage - the action that needs to be taken (on the Client)
     * @param parameterMap - the parameters needed for that action passed in as a key/value pair
     * @return the result of the action, or null if the action has none
     */
    public Object doClientAction(ClientMessageType clientMessage, HashMap<String, Object> parameterMap) {
        Object returnValue = null;

        switch(clientMessage) {
            case ACTION_CONNECT_JAVA:
                // These asserts run only when assertions are enabled. Without them, a missing key
                // reaches its cast as null. A null port then fails when it is unboxed to int in
                // connect.
                assert(parameterMap.size() == 11);
                assert(parameterMap.containsKey("loginName"));
                assert(parameterMap.containsKey("loginPassword"));
                assert(parameterMap.containsKey("serverAddress"));
                assert(parameterMap.containsKey("serverPort"));
                assert(parameterMap.containsKey("secondaryAddress"));
                assert(parameterMap.containsKey("secondaryPort"));
                assert(parameterMap.containsKey("clientAddress"));
                assert(parameterMap.containsKey("version"));
                assert(parameterMap.containsKey("cmdLineArgs"));
                // This is the only action that creates m_serverConnectionHandler. Every other
                // action except shutdown dereferences the handler and needs a prior connect.
                returnValue = connect((AbstractNetworkEventHandler)parameterMap.get("handler"),
                                      (String)parameterMap.get("loginName"),
                                      (String)parameterMap.get("loginPassword"),
                                      (String)parameterMap.get("serverAddress"),
                                      (Integer)parameterMap.get("serverPort"),
                                      (String)parameterMap.get("secondaryAddress"),
                                      (Integer)parameterMap.get("secondaryPort"),
                                      (String)parameterMap.get("clientAddress"),
                                      (Version)parameterMap.get("version"),
                                      (AbstractProcessorStatistics)parameterMap.get("processorStatistics"),
                                      (String[])parameterMap.get("cmdLineArgs"));
                break;

            case ACTION_SHUTDOWN:
                assert(parameterMap == null);
                shutdown();
                break;

            case ACTION_SEND_VOICE_ACTIVITY:
                assert(parameterMap.size() == 1);
                m_serverConnectionHandler.sendVoiceActivity((Boolean)parameterMap.get("isOn"));
                break;

            case ACTION_SEND_SELECTOR_STATE:
                assert(parameterMap.size() == 2);
                assert(parameterMap.containsKey("selectorDescriptor"));
                assert(parameterMap.containsKey("isTx"));

                ClientSelectorDescriptor descriptor = (ClientSelectorDescriptor)parameterMap.get("selectorDescriptor");
                // A null isTx fails when it is unboxed. When it is true the tx flag is sent,
                // otherwise the rx flag.
                Boolean isTx = (Boolean)parameterMap.get("isTx");
                m_serverConnectionHandler.sendSelectorState(descriptor.selectorType,
                                                            isTx,
                                                            isTx ? descriptor.isTxOn() : descriptor.isRxOn(),
                                                            descriptor.labelId);
                break;

            case ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS:
                assert(parameterMap.size() == 1);
                m_serverConnectionHandler.sendConfigurationDataClientOptions();
                break;

            case ACTION_SEND_CONFIGURATION_DATA_AUDIO_OPTIONS:
                assert(parameterMap.size() == 1);
                m_serverConnectionHandler.sendConfigurationDataAudioOptions();
                break;

            case ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
                m_serverConnectionHandler.sendConfigurationDataSelectorAssignments();
                break;

            case ACTION_RELEASE_REMOTE_TALK_REQUEST:
                assert(parameterMap.size() == 1);
                m_serverConnectionHandler.releaseRemoteTalkRequest((LorlelioMessages.ReleaseRemoteTalkRequest)parameterMap.get("releaseRemoteTalkRequest"));
                break;

            case ACTION_LABEL_DISABLE_REQUEST:
                assert(parameterMap.size() == 1);
                m_serverConnectionHandler.labelDisableRequest((LorlelioMessages.DisconnectRequest)parameterMap.get("labelDisableRequest"));
                break;

            case ACTION_DIALSEQUENCE_REQUEST:
                assert(parameterMap.size() == 1);
                m_serverConnectionHandler.dialSequenceRequest((LorlelioMessages.DialSequenceRequest)parameterMap.get("dialSequenceRequest"));
                break;

            default:
                Debug.outputDebugMessage("Warning - unhandled case in doClientAction");
                break;
        }
        return returnValue;
    }

    /** This calls one of the get methods as a passthrough to this class
     *
     * @param clientMessage - the data that is needed by the Client
     * @param parameter - the parameter needed for that action
     * @return the requested data, or null for an unhandled request
     */
    public Object getClientData(ClientMessageType clientMessage, Object parameter) {
        Object returnValue = null;

        switch(clientMessage) {
            case GET_CLIENT_IS_CONNECTED:
                returnValue = isConnectedToPrimaryServer();
                break;

            case GET_AUDIO_SOCKET:
                returnValue = getAudioSocket();
                break;

            case GET_CLIENT_ID:
                returnValue = m_clientLabelIndex;
                break;

            case GET_CLIENT_SELECTOR_NAME:
                returnValue = m_clientSelectorName;
                break;

            case GET_ACTIVE_TALK_SELECTOR_COUNT:
                returnValue = numActiveTalkSelectors;
                break;

            case GET_NUM_SELECTORS:
                returnValue = getDisplayedSelectorList().size();
                break;

            case GET_LABEL_INFO_MAP:
                returnValue = getLabelInfoMap();
                break;

            case GET_CONNECTION_STATUS_SET:
                returnValue = isConnected((LabelInfo)parameter);
                break;

            case GET_SINGLE_LABEL_INFO:
                returnValue = getLabelInfo((Short)parameter);
                break;

            default:
                Debug.outputDebugMessage("Warning - unhandled case in getClientData");
                break;
        }
        return returnValue;
    }

    // ACTION_SHUTDOWN
    private void shutdown() {
        // Iteration runs over a snapshot of the copy-on-write list, so concurrent changes to the
        // list do not throw here. Only talk-capable selectors whose transmit is on are switched
        // off and reported.
        for (ClientSelectorDescriptor selector : masterSelectorList) {
            if (selector.selectorType.equals(SelectorType.TALK)
                    || selector.selectorType.equals(SelectorType.TALK_LISTEN)) {
                if ( selector.isTxOn() ) {
                    selector.setTxOn(false);
                    m_serverConnectionHandler.sendSelectorState(selector.selectorType, true, selector.isTxOn(), selector.labelId);
                }
            }
        }

        // The talk-off states above are sent before the connection threads are stopped.
        ConnectionThread.stopAllConnectionThreads();
    }

    /** This is called when a new connect is called.
     *
     * This allows for resending of a connect method if desired. This can be
     * used to refresh the connection data or re-run the network initialization
     * phase.
     *
     * @param eventHandler a AbstractNetworkEventHandler that can process any client messages the client is requesting
     * @param loginName - name of the login
     * @param loginPassword - the password for the login
     * @param primaryAddress - the server address
     * @param primaryPort - the server port
     * @param secondaryAddress  - the secondary server address
     * @param secondaryPort - the secondary server port
     * @param clientAddress - the client address
     * @return null if connect succeeded, else a String describing why connect failed
     */
    protected String connect(AbstractNetworkEventHandler eventHandler,
                             String loginName, String loginPassword, String primaryAddress, int primaryPort,
                             String secondaryAddress, int secondaryPort, String clientAddress, Version version, AbstractProcessorStatistics processorStatistics,
                             String[] cmdLineArgs) {
        this.eventHandler = eventHandler;

        // A new handler is created on every connect, so earlier references to the old handler are
        // not updated.
        m_serverConnectionHandler = new ServerConnectionHandler(this.eventHandler, this, version, processorStatistics, cmdLineArgs);

        // clear out all list (since we are remaking everything)
        labelInfoMap.clear();
        masterSelectorList.clear();
        resetTalkOn();
        resetListenOn();

        // The lists and the talk and listen counts are cleared before connecting, so the label and
        // selector data received during login starts from empty.
        return connect(loginName, loginPassword, primaryAddress, primaryPort, secondaryAddress, secondaryPort, clientAddress);
    }

    /** This connects with just the connection parameters and runs the login sequence.
     * If the connection fails and retries remain, the status becomes pending and
     * the retry count is decremented.
     *
     * @param loginName - name of the login
     * @param loginPassword - the password for the login
     * @param primaryAddress - the server address
     * @param primaryPort - the server port
     * @param secondaryAddress  - the secondary server address
     * @param secondaryPort - the secondary server port
     * @param clientAddress - the client address
     * @return null if connect succeeded, else a String describing why connect failed
     */
    protected String connect(String loginName, String loginPassword, String primaryAddress, int primaryPort,
                             String secondaryAddress, int secondaryPort, String clientAddress) {

        String status;
        String result = null;

        // The failure time is cleared at the start of each attempt, so a non-null value always
        // belongs to the latest attempt.
        m_lastConnectionFailureTime = null;

        m_connectionStatus = ConnectionStatus.CONNECTION_IN_PROGRESS;
        result = establishConnection(loginName, loginPassword, primaryAddress, primaryPort, secondaryAddress, secondaryPort, clientAddress);
        if (result != null) {
            // With no retries left, the attempt ends here with CONNECTION_ERROR. With retries
            // left, the count drops by one, the failure time is recorded and the attempt ends
            // with CONNECTION_PENDING.
            if (m_connectionRetries == 0) {
                m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
                return result;
            }
            else
            {
                m_connectionStatus = ConnectionStatus.CONNECTION_PENDING;
                m_connectionRetries--;
                m_lastConnectionFailureTime = Calendar.getInstance().getTime();
                return result;
            }
        } else {
            // After a successful socket connect the remaining retries are discarded.
            m_connectionRetries = 0;
        }

        // Now we need to listen for an update message and show the update dialog
        // if we get that message.
        boolean bUpdateAvailable = m_serverConnectionHandler.waitForUpdateAvailability();
        if (bUpdateAvailable) {
           m_serverConnectionHandler.fireMessage(NetworkEventType.SHOW_UPDATE_DIALOG, null);
        }

        // The compatibility check comes before the login wait. An incompatible server ends with
        // CONNECTION_ERROR without waiting for login.
        if (!m_serverConnectionHandler.isCompatible())
        {
           status = "Software version is not compatible with Server!";
           m_statusMessage = status;
           m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
           result = status;
        }
        else if (m_serverConnectionHandler.waitForLoginSequenceToComplete())
        {
            m_statusMessage = "";
            m_connectionStatus = ConnectionStatus.CONNECTED;
            result = null;
        }
        else
        {
            // the login sequence could not be completed
            m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
            // This result is non-null even though it is empty, so callers that test for null still
            // see a failure.
            result = "";
        }

        return result;
    }

    private String establishConnection(String loginName, String loginPassword, String primaryAddress,
                                       int primaryPort, String secondaryAddress, int secondaryPort, String clientAddress) {

        // The index is -1 until setClientLabelIndex stores the index for this client.
        m_clientLabelIndex = -1;
        m_clientLoginName = loginName;

        String status = establishDataSocket(primaryAddress, primaryPort, secondaryAddress, secondaryPort, clientAddress);
        if (status != null) {
            Debug.outputDebugMessage("ERROR: unable to establish data socket");
        } else {
            // The credentials are handed over before the connection thread is created on the new
            // socket. Both steps are skipped when no socket could be opened.
            m_serverConnectionHandler.setLoginNameAndPassword(loginName, loginPassword);
            m_serverConnectionHandler.createConnectionThread(m_socket, this);
        }
        return status;
    }

    private String establishDataSocket(String primaryAddress, int primaryPort, String secondaryAddress,
                                       int secondaryPort, String clientAddress) {
        String status = null;

        // A true return from setIpAddress is treated as an unresolved host. It ends the attempt
        // before any port or secondary settings are stored.
        if (configurationData.setIpAddress(primaryAddress)) {
            status = "Virtual Matrix Host Name could not be resolved!";
            return status;
        }

        // The cast keeps the low 16 bits, so a port above 32767 is stored as a negative short. For
        // example, 50000 becomes -15536. Data and audio use the same port number.
        configurationData.setIpPortForData((short) primaryPort);
        configurationData.setIpPortForAudio((short) primaryPort);

        if (secondaryAddress != null) {
           configurationData.setIpAddressForSecondaryServer(secondaryAddress);
        }

        if (secondaryPort != -1) {
            configurationData.setIpPortForSecondaryServerData((short) secondaryPort);
            configurationData.setIpPortForSecondaryServerAudio((short) secondaryPort);
        }

        try {
            Debug.outputDebugMessage(String.format("Connecting to primary server at %s:%d", primaryAddress, primaryPort));

            openSocket(primaryAddress, primaryPort, clientAddress);
        }
        catch (UnknownHostException e) {
            Debug.outputDebugMessage(e.getMessage());
            status = "Unable to connect to server";
        }
        catch (SocketException e) {
            Debug.outputDebugMessage(e.getMessage());
            status = "Unable to connect to server";
        }
        catch (IOException e) {
            Debug.outputDebugMessage(e.getMessage());
            status = "Unable to connect to server";
        }

        if (status == null) {
            setConnectedToPrimaryServer(true);

            Debug.outputDebugMessage(String.format("Connected to primary server at %s:%d", primaryAddress, primaryPort));
        }
        else if ((status != null) && (secondaryAddress != null) && (secondaryPort != -1)) {
            // Re-init status as we don't care about any failure connecting on the primary
            status = null;

            try {
                Debug.outputDebugMessage(String.format("Connecting to secondary server at %s:%d", secondaryAddress, secondaryPort));

                openSocket(secondaryAddress, secondaryPort, clientAddress);

                Debug.outputDebugMessage(String.format("Connected to secondary server at %s:%d", secondaryAddress, secondaryPort));
            }
            catch (UnknownHostException e) {
                Debug.outputDebugMessage(e.getMessage());
                status = "Unable to connect to server";
            }
            catch (SocketException e) {
                Debug.outputDebugMessage(e.getMessage());
                status = "Unable to connect to server";
            }
            catch (IOException e) {
                Debug.outputDebugMessage(e.getMessage());
                status = "Unable to connect to server";
            }
            // This runs after the secondary attempt whether it succeeded or failed. It overrides
            // the true that openSocket sets, so the flag reads false whenever the primary attempt
            // failed.
            setConnectedToPrimaryServer(false);
        }

        return status;
    }

    /**
     * Helper function to convert IP address string to byte array.  This will return
     * null if the given address is not in the standard IPv4 format (as defined by
     * the regex).  If the address is in proper format, the byte array will be created
     * and contain a byte per IP address octet.
     *
     * @param address An IP address represented as a String
     * @return byte[] representing given IP address, or null if invalid given address
     */
    public static byte[] getByteAddress(String address) {
        byte[] byteAddress = null;
        // String.matches must match the whole string, so only four dot-separated digit groups
        // pass. A host name gives null and is resolved by name in openSocket. A null address
        // throws here.
        if (address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            String[] values = address.split("\\.");
            byteAddress = new byte[values.length];
            for(int i = 0; i < values.length; i++) {
                // Each part is cast to byte, so 192 is stored as -64; InetAddress.getByAddress
                // reads the four bytes back as unsigned octets. Leading zeros parse as decimal, so
                // "010" gives 10.
                byteAddress[i] = (byte )Integer.parseInt(values[i]);
            }
        }
        return byteAddress;
    }

    private void openSocket(String serverAddress, int port, String clientAddress) throws UnknownHostException, SocketException, IOException {
        byte[] byteAddress = getByteAddress(serverAddress);

        if (byteAddress != null) {
            inetAddressServer = InetAddress.getByAddress(byteAddress);
        }
        else {
            // When the address is not a dotted IPv4 literal, it is resolved by name. A failed
            // lookup throws UnknownHostException to the caller.
            inetAddressServer = InetAddress.getByName(serverAddress);
        }

        m_socket = new Socket();

        // Need to bind address if set
        if (clientAddress != null) {
            // Port 0 lets the system pick the local port. Binding has to happen before connect for
            // the chosen local address to be used.
            m_socket.bind(new InetSocketAddress(clientAddress, 0));
        }

        // connect timeout of 5 seconds (in ms)
        m_socket.connect(new InetSocketAddress(inetAddressServer, port), 5000);

        // Any successful openSocket sets this flag, including a connect to the secondary.
        // establishDataSocket clears it again on that path, so this line must stay before that
        // reset.
        m_connectedToPrimaryServer = true;
    }

    //
    // All other Get/Set and is[] methods
    //

    protected AudioSocket getAudioSocket() {
        return m_audioSocket;
    }

    public short getClientLabelId() {
        return m_clientLabelId;
    }

    public short getClientLabelIndex() {
        return m_clientLabelIndex;
    }

    public InetAddress getInetAddress() {
        return inetAddressServer;
    }

    public String getListenLabelDescription() {
        return m_listenLabelDescription;
    }

    public String getStatusMessage() {
        return m_statusMessage;
    }

    public String getTalkLabelDescription() {
        return m_talkLabelDescription;
    }

    public boolean isConnectedToPrimaryServer() {
        return m_connectedToPrimaryServer;
    }

    public void setAudioSocket(AudioSocket audioSocket) {
        m_audioSocket = audioSocket;
    }

    public void setClientLabelId(short clientLabelId) {
        m_clientLabelId = clientLabelId;
    }


    public void setClientLabelIndex(short clientLabelIndex) {
        m_clientLabelIndex = clientLabelIndex;
    }


    public void setConnectedToPrimaryServer(boolean connectedToPrimaryServer) {
        m_connectedToPrimaryServer = connectedToPrimaryServer;
    }


    public void setInetAddress(InetAddress inetAddress) {
        inetAddressServer = inetAddress;
    }


    public void setListenLabelDescription(String m_listenLabelDescription) {
        this.m_listenLabelDescription = m_listenLabelDescription;
    }


    protected void sendConfigurationDataClientOptions() {
        m_serverConnectionHandler.sendConfigurationDataClientOptions();
    }


    public void setStatusMessage(String m_statusMessage) {
        this.m_statusMessage = m_statusMessage;
    }


    public void setTalkLabelDescription(String m_talkLabelDescription) {
        this.m_talkLabelDescription = m_talkLabelDescription;
    }

    /**
     * Sets the selector name of the client.
     *
     * @param selectorName - the name of the selector
     */
    public void setClientSelectorName(String selectorName) {
        m_clientSelectorName = selectorName;
    }

    protected boolean isSystemConnected(LabelInfo.SystemType systemType, int systemIndex)
    {
        // each system type has its own range of bits in the system connection bitmap
        short bitPosition = 0;
        // Each system type owns a block of 32 bits. LORLELIO uses 0-31, TELEX uses 32-63 and DELC
        // starts at 64. For example, TELEX system 3 tests bit 35. Any other type falls through and
        // tests bit 0.
        switch(systemType)
        {
            case LORLELIO:
                bitPosition = (short)(systemIndex + 0);
                break;

            case TELEX:
                bitPosition = (short)(systemIndex + 32);
                break;

            case DELC:
                bitPosition = (short)(systemIndex + 64);
                break;

            default:
                break;
        }

        return systemConnectionStatusBitmap.isSet(bitPosition);
    }


    public boolean isConnected(LabelInfo labelInfo) {
        boolean isconnected = true;

        if(labelInfo.getSystemType().equals(LabelInfo.SystemType.LORLELIO))
        {
            // Only VCOM clients on LORLELIO system 0 are looked up per label, by label index, in
            // connectionStatusBitmap. That bitmap is null until setConnectionStatusBitmap is
            // called, so it must be set before such a label is checked.
            if ( labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT) &&
                    labelInfo.getSystemIndex() == 0)
                isconnected = getConnectionStatusBitmap().isSet(labelInfo.getLabelIndex());
            else {
                // all other labels of this system are treated as always connected
                isconnected = true;
            }
        }
        else
            isconnected = isSystemConnected(labelInfo.getSystemType(), labelInfo.getSystemIndex());

        return isconnected;
    }

    public void updateDisplayedSelectors() {
        // This needs m_serverConnectionHandler, which exists only after connect has run.
        m_serverConnectionHandler.m_serverConnectionLoginSubHandler.updateDisplayedSelectors();
    }

    public void modifyListenOn(int value) {
        // The value is added as a signed delta, so turning a selector on adds +1 and turning it
        // off adds -1. A result above 0 means listen streams are active.
        numActiveListenSelectors += value;
    }

    public void modifyTalkOn(int value) {
        // This is a signed delta like modifyListenOn, and a result above 0 means talk streams are
        // active.
        numActiveTalkSelectors += value;
    }

    public void resetListenOn() {
        numActiveListenSelectors = 0;
    }

    public void resetTalkOn() {
        numActiveTalkSelectors = 0;
    }

    public void sendSelectorState(ClientSelectorDescriptor selectorDescriptor, boolean isTx) {
        // The tx flag is sent when isTx is true, otherwise the rx flag. This needs a prior
        // connect.
        m_serverConnectionHandler.sendSelectorState(selectorDescriptor.selectorType, isTx, isTx ? selectorDescriptor.isTxOn() : selectorDescriptor.isRxOn(), selectorDescriptor.labelId);
    }
}
