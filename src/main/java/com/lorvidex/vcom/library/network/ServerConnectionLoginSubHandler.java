/*
 * Runs the client side of a server login and then applies the configuration and state messages
 * that the server sends on that connection. processState is polled as a state machine. It queues a
 * login request, waits up to 5000 ms for a response, probes the audio path over a separate socket,
 * and then sends a status report at most once per second. processMessage moves the state forward
 * when the server completes the login, and records acceptance or rejection. The volatile flags
 * mLoginSequenceComplete and mLoginSuccessful are written here and read by
 * waitForLoginSequenceToComplete, which another thread polls for the outcome; until the first flag
 * is set, most handlers store received configuration without firing listener events.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorConfiguration;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.CallNotificationMessage;
import com.lorvidex.vcom.library.messaging.structures.messages.ClientVoiceActivityIndication;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.LoginRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv2;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv3;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv5;
import com.lorvidex.vcom.library.messaging.structures.responses.ClientLoginAcceptedMessage;
import com.lorvidex.vcom.library.messaging.structures.responses.ClientLoginRejectedMessage;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioMessages;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements IConnection so the owning ServerConnectionHandler can drive it through attach,
 * processMessage, processState and detach. Client state, the message queue, event firing and
 * termination all go through that handler, and the selector lists and configuration go through the
 * Client.
 */
public class ServerConnectionLoginSubHandler implements IConnection {

    private ServerConnectionHandler mServerConnectionHandler;
    /**
     * Set by processState when the response timer runs out or when the audio probe has finished,
     * whether it passed or failed. Volatile because waitForLoginSequenceToComplete reads it from
     * another thread. Cleared again by detach.
     */
    private volatile boolean mLoginSequenceComplete;
    /**
     * Becomes true only after the audio probe succeeds. It is written before
     * mLoginSequenceComplete in processState, so a waiter that sees completion also sees this
     * value.
     */
    private volatile boolean mLoginSuccessful;
    private String mLoginName;
    private String mLoginPassword;
    /**
     * Wall-clock time in milliseconds after which the next server status request may go out. The
     * constructor sets it to the current time, and attach sets it to 0.
     */
    private long m_serverStatusMessageTime;
    /**
     * Created only when the login request is queued. The waiting state reads it, so that state
     * must always be reached through the send state.
     */
    private ElapsedTime mTimeForLoginResponse;
    private Client mClient;
    private Version mVersion;
    private AbstractProcessorStatistics mProcessorStatistics;
    /**
     * Last timeout value pushed to the handler. A KEEP_ALIVE message whose messageDetail differs
     * from it replaces it.
     */
    private int mConnectionTimeout;

    ServerConnectionLoginSubHandler(ServerConnectionHandler serverConnectionHandler, Client client, Version version, AbstractProcessorStatistics processorStatistics, int connectionTimeout) {
        mServerConnectionHandler = serverConnectionHandler;
        mLoginSequenceComplete = false;
        mLoginSuccessful = false;
        m_serverStatusMessageTime = System.currentTimeMillis();
        mClient = client;
        mVersion = version;
        mProcessorStatistics = processorStatistics;
        mConnectionTimeout = connectionTimeout;
    }

    /**
     * Stores the credentials used by the next LoginRequest and reuses the user name as the
     * handler's connection id. Both strings must be shorter than 22 characters, but the asserts
     * enforce this only when the JVM runs with assertions enabled.
     */
    public void setLoginNameAndPassword(String username, String password) {
        assert (username.length() < 22);
        assert (password.length() < 22);
        mLoginName = username;
        mLoginPassword = password;
        mServerConnectionHandler.setConnectionId(username);
    }

    @Override
    public void attach() {
        // Zero is earlier than any current time, so the first check in
        // LOGIN_STATE_READY_TO_SEND_SERVER_STATUS sends a request at once.
        m_serverStatusMessageTime = 0;
    }

    @Override
    public void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData) {
        ConfigurationData configurationData = mClient.getConfigurationData();
        ByteBuffer byteBuffer = NetworkBuffer.newByteBuffer(messageData);
        switch (messageId) {
            case CONFIGURATION_DATA_SYSTEM_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SYSTEM_OPTIONS", mLoginName));
                // During login the options are simply stored. Afterwards, the server address, both
                // ports and the two voice-activity colours are captured first, so that changes can
                // be detected after the new options are applied.
                if (!mLoginSequenceComplete) {
                    configurationData.setSystemOptions(byteBuffer);
                } else {
                    long previousIpAddress = configurationData.getIpAddress();
                    int previousIpPortForData = configurationData.getIpPortForData();
                    int previousIpPortForAudio = configurationData.getIpPortForAudio();
                    long previousVoiceTextColor = configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor();
                    long previousVoiceBackgroundColor = configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor();

                    configurationData.setSystemOptions(byteBuffer);

                    long currentIpAddress = configurationData.getIpAddress();
                    int currentIpPortForData = configurationData.getIpPortForData();
                    int currentIpPortForAudio = configurationData.getIpPortForAudio();

                    // Any change to the address or to either port requests termination of the
                    // current connection. Listeners hear PRIMARY_SERVER_INFO_UPDATED only when the
                    // address or the data port changed. For example, if only the audio port moves
                    // from 5000 to 5002, termination is still requested but no primary-server
                    // event is fired.
                    if ((previousIpAddress != currentIpAddress) || (previousIpPortForData != currentIpPortForData) || (previousIpPortForAudio != currentIpPortForAudio)) {
                        if ((previousIpAddress != currentIpAddress) || (previousIpPortForData != currentIpPortForData)) {
                            mServerConnectionHandler.fireMessage(NetworkEventType.PRIMARY_SERVER_INFO_UPDATED, null);
                        }
                        setTerminationPending();
                    }
                    if ((previousVoiceTextColor != configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor()) || (previousVoiceBackgroundColor != configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor())) {
                        mServerConnectionHandler.fireMessage(NetworkEventType.VOICE_ACTIVITY_COLOR_UPDATED, null);
                    }
                }
                // Fired for every system-options message, both during login and after it.
                mServerConnectionHandler.fireMessage(NetworkEventType.SECONDARY_SERVER_INFO_UPDATED, null);
                break;
            case CONFIGURATION_DATA_AUDIO_SETTINGS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_AUDIO_SETTINGS", mLoginName));
                configurationData.setAudioOptions(byteBuffer);
                // Audio settings are stored even during login; the restart event waits until the
                // sequence is complete.
                if (mLoginSequenceComplete) // Only restart once the login sequence is complete
                    mServerConnectionHandler.fireMessage(NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK, null);
                break;
            case CLIENT_AUDIO_CONFIGURATION:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_AUDIO_CONFIGURATION", mLoginName));
                configurationData.setAudioOptions(byteBuffer);
                // Unlike the audio-settings case, no restart is requested while termination is
                // pending, and the restart variant used here also resets the packet id.
                if (mLoginSequenceComplete && !mServerConnectionHandler.isTerminationPending())
                    mServerConnectionHandler.fireMessage(NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID, null);
                break;
            case CONFIGURATION_DATA_CLIENT_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_CLIENT_OPTIONS", mLoginName));
                // Boxed so that null can stand for "no client options received yet". As a result,
                // the first client-options message always rebuilds the displayed selectors.
                Boolean prevHideDisabledSelectors = null;
                if (configurationData.getClientOptions() != null)
                    prevHideDisabledSelectors = configurationData.getClientOptions().isHideDisabledSelectors();
                configurationData.setClientOptions(byteBuffer);
                // The list is rebuilt only when the hide-disabled flag flips, because
                // updateDisplayedSelectors reads that flag to decide whether offline selectors are
                // dropped.
                if (prevHideDisabledSelectors == null || (prevHideDisabledSelectors != configurationData.getClientOptions().isHideDisabledSelectors()))
                    updateDisplayedSelectors();
                mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_CONFIGURATION_UPDATED, null);
                break;
            case CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS (iSize: %d) ... # of Entries: %d", mLoginName, messageData.length, messageDetail));
                // The new SelectorConfiguration is built against the client's master selector
                // list. During login this case does not rebuild the displayed list or fire any
                // event.
                configurationData.setSelectorConfiguration(new SelectorConfiguration(byteBuffer, mClient.getMasterSelectorList(), mClient));
                if (mLoginSequenceComplete) {
                    updateDisplayedSelectors();
                    mServerConnectionHandler.fireMessage(NetworkEventType.SELECTOR_UPDATED, mClient.getDisplayedSelectorList());
                    mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, null);
                }
                break;
            case CONFIGURATION_DATA_LABEL_LIST_UPDATE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_LABEL_LIST_UPDATE (iSize: %d) ... MessageDetail: %d", mLoginName, messageData.length, messageDetail));
                @SuppressWarnings ("unchecked") LinkedHashMap<Short, LabelInfo> map = (LinkedHashMap<Short, LabelInfo>) mClient.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null);
                // A messageDetail of -1 clears the whole label map. Any other value is passed to
                // ConfigurationData.updateLabelMap along with the payload, and after login the
                // same value is sent with LABEL_INFO_UPDATED.
                if (messageDetail != -1) {
                    ConfigurationData.updateLabelMap(messageDetail, byteBuffer, map, mClient);
                    if (mLoginSequenceComplete)
                        mServerConnectionHandler.fireMessage(NetworkEventType.LABEL_INFO_UPDATED, messageDetail);
                } else {
                    map.clear();
                }
                break;
            case CONFIGURATION_DATA_USER_INTERFACE_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_USER_INTERFACE_OPTIONS (iSize: %d) ... MessageDetail: %d", mLoginName, messageData.length, messageDetail));
                // Compared with the server version recorded when CLIENT_LOGIN_ACCEPTED was
                // processed. Messages from older servers are ignored entirely, and the event fires
                // even during login.
                if (mVersion.getServerVersion() >= Version.MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS) {
                    configurationData.getUserInterfaceOptions().updateOptions(byteBuffer);
                    mServerConnectionHandler.fireMessage(NetworkEventType.USER_INTERFACE_OPTIONS_UPDATED, null);
                }
                break;
            case CLIENT_CONNECTION_STATE_CHANGE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_CONNECTION_STATE_CHANGE (Data Size: %d, messageDetail: %d)", mLoginName, messageData.length, messageDetail));
                // The whole payload becomes the connection-status bitmap. The displayed list is
                // rebuilt at once, even during login, because each selector's enabled state comes
                // from isConnected.
                mClient.setConnectionStatusBitmap(new Bitmap(messageData));
                updateDisplayedSelectors();
                if (mLoginSequenceComplete) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.CONNECTION_STATUS_UPDATED, mClient.getDisplayedSelectorList());
                }
                break;
            case SYSTEM_CONNECTION_STATE_CHANGE:
                Debug.outputDebugMessage(String.format("{%s}: Processing SYSTEM_CONNECTION_STATE_CHANGE (Data Size: %d)", mLoginName, messageData.length));
                // Same handling as the client state change, but the payload is stored as the
                // system-wide connection bitmap.
                mClient.setSystemConnectionStatusBitmap(new Bitmap(messageData));
                updateDisplayedSelectors();
                if (mLoginSequenceComplete) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.CONNECTION_STATUS_UPDATED, mClient.getDisplayedSelectorList());
                }
                break;
            case CLIENT_LOGIN_ACCEPTED:
                // The accepted message supplies the client's label index, the talk and listen
                // label descriptions, and the server software version that later version checks
                // compare against.
                ClientLoginAcceptedMessage loginResponse = null;
                try {
                    loginResponse = new ClientLoginAcceptedMessage(byteBuffer);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Debug.outputDebugMessage("Processing CLIENT_LOGIN_ACCEPTED: clientId = " + loginResponse.getClientId());

                mClient.setClientLabelIndex(loginResponse.getClientId());
                Debug.outputDebugMessage("Client's labelIndex = " + loginResponse.getClientId());

                mClient.setTalkLabelDescription(loginResponse.getTalkLabelDescription());
                mClient.setListenLabelDescription(loginResponse.getListenLabelDescription());

                mVersion.setServerVersion(loginResponse.getDwSoftwareVersion());
                Debug.outputDebugMessage("Server version: " + Version.getVersion(mVersion.getServerVersion()));

                // A server older than MIN_SERVER_VERSION_JAVA gets LOGIN_FAILED and a termination
                // request even though it accepted the login.
                if (loginResponse.getDwSoftwareVersion() < Version.MIN_SERVER_VERSION_JAVA) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Client is incompatible with old server version. Please contact Northwind Audio for more information.");
                    mServerConnectionHandler.setTerminationPending();
                }
                break;
            case CLIENT_LOGIN_REJECTED:
                // The parsed response code picks the user-facing text sent with LOGIN_FAILED, and
                // termination is always requested afterwards.
                ClientLoginRejectedMessage loginRejectedResponse = new ClientLoginRejectedMessage(byteBuffer);
                Debug.outputDebugMessage("Processing CLIENT_LOGIN_REJECTED: " + loginRejectedResponse.getLoginResponseCode());
                String msg;
                // Each listed rejection code maps to its own message; any other code falls back to
                // the generic text.
                switch (loginRejectedResponse.getLoginResponseCode()) {
                    case LOGIN_REJECTED_FOR_UNKNOWN_USER:
                        msg = "Provided user name and/or password is invalid!";
                        break;
                    case LOGIN_REJECTED_FOR_DUPLICATE_LOGIN:
                        msg = "User is already logged on to the system!";
                        break;
                    case LOGIN_REJECTED_FOR_INCOMPATIBLE_VERSION:
                        msg = "Software version is not compatible with Server!";
                        break;
                    case LOGIN_REJECTED_FOR_CLIENT_SUSPENSION:
                        msg = "Login privilege has been disabled!";
                        break;
                    case LOGIN_REJECTED_FOR_INCORRECT_CLIENT_TYPE:
                        msg = "User name can only be used with a Device Interface!";
                        break;
                    case LOGIN_REJECTED_FOR_INSUFFICENT_LICENSES:
                        msg = "System at licensed capacity. Please try again later.";
                        break;
                    default:
                        msg = "Login rejected!";
                }
                mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, msg);
                mServerConnectionHandler.setTerminationPending();
                break;
            case CLIENT_LOGIN_COMPLETE:
                // Only advances the state here; the audio probe runs on the next processState
                // call.
                mServerConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION);
                break;
            case CLIENT_RESTORE_TALK_STATE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_TALK_STATE", mLoginName));
                // Only displayed selectors that are not spacers and not always-on are restored.
                // For labels with a non-empty listen-only name, only TALK selectors take the
                // bitmap value; otherwise any selector type does. A selector or label marked
                // latchDisable keeps its current talk state.
                Bitmap talkBitmap = new Bitmap(messageData);
                for (ClientSelectorDescriptor selectorDescriptor : mClient.getDisplayedSelectorList()) {
                    if (!selectorDescriptor.isSpacer() && !selectorDescriptor.alwaysOnInvisible && !selectorDescriptor.alwaysOnVisible) {
                        LabelInfo labelInfo = (LabelInfo) mClient.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, selectorDescriptor.labelId);
                        if (labelInfo.getSelectorListenOnlyName() != null && labelInfo.getSelectorListenOnlyName().length() > 0) {
                            if (selectorDescriptor.selectorType.equals(SelectorType.TALK)) {
                                if (!selectorDescriptor.latchDisable && !labelInfo.getSettings().latchDisable) {
                                    // A bitmap of exactly 2500 entries is indexed by label id
                                    // minus 10000, so label 10042 reads bit 42. Any other size is
                                    // indexed through LabelInfo.getOldLabelId instead.
                                    if (talkBitmap.size() == 2500) {
                                        selectorDescriptor.setTxOn(talkBitmap.isSet((short) (labelInfo.getLabelId() - 10000)));
                                    } else {
                                        selectorDescriptor.setTxOn(talkBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)));
                                    }
                                }
                            }
                        } else {
                            if (!selectorDescriptor.latchDisable && !labelInfo.getSettings().latchDisable) {
                                if (talkBitmap.size() == 2500) {
                                    selectorDescriptor.setTxOn(talkBitmap.isSet((short) (labelInfo.getLabelId() - 10000)));
                                } else {
                                    selectorDescriptor.setTxOn(talkBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)));
                                }
                            }
                        }
                        // Talk is re-sent to the server and added to the talk count only for TALK
                        // or TALK_LISTEN selectors that ended up on.
                        if (selectorDescriptor.isTxOn() && (selectorDescriptor.selectorType.equals(SelectorType.TALK) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN))) {
                            mClient.sendSelectorState(selectorDescriptor, true);
                            mClient.modifyTalkOn(1);
                        }
                        // Fired for every selector processed, whether or not its talk state
                        // changed.
                        mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, selectorDescriptor.labelId);
                    }
                }
                break;
            case CLIENT_RESTORE_LISTEN_STATE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_LISTEN_STATE", mLoginName));
                // Follows the same rules as the talk restore, except that there is no latch check,
                // only LISTEN selectors are set for listen-only labels, and no microphone refresh
                // is fired.
                Bitmap listenBitmap = new Bitmap(messageData);
                for (ClientSelectorDescriptor selectorDescriptor : mClient.getDisplayedSelectorList()) {
                    if (!selectorDescriptor.isSpacer() && !selectorDescriptor.alwaysOnInvisible && !selectorDescriptor.alwaysOnVisible) {
                        LabelInfo labelInfo = (LabelInfo) mClient.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, selectorDescriptor.labelId);
                        if (labelInfo.getSelectorListenOnlyName() != null && labelInfo.getSelectorListenOnlyName().length() > 0) {
                            if (selectorDescriptor.selectorType.equals(SelectorType.LISTEN)) {
                                if (listenBitmap.size() == 2500) {
                                    selectorDescriptor.setRxOn(listenBitmap.isSet((short) (labelInfo.getLabelId() - 10000)));
                                } else {
                                    selectorDescriptor.setRxOn(listenBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)));
                                }
                            }
                        } else {
                            if (listenBitmap.size() == 2500) {
                                selectorDescriptor.setRxOn(listenBitmap.isSet((short) (labelInfo.getLabelId() - 10000)));
                            } else {
                                selectorDescriptor.setRxOn(listenBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)));
                            }
                        }
                        // Listen is re-sent and counted only for LISTEN or TALK_LISTEN selectors
                        // that are now receiving.
                        if (selectorDescriptor.isRxOn() && (selectorDescriptor.selectorType.equals(SelectorType.LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN))) {
                            mClient.sendSelectorState(selectorDescriptor, false);
                            mClient.modifyListenOn(1);
                        }
                    }
                }
                break;
            case CLIENT_RESTORE_TALK_SELECTOR:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_TALK_SELECTOR", mLoginName));
                // The payload is read as a single label id. Each displayed TALK or TALK_LISTEN
                // selector with that id is switched on, and each one sent adds one to the talk
                // count.
                short labelId = byteBuffer.getShort();
                for (ClientSelectorDescriptor selectorDescriptor : mClient.getDisplayedSelectorList()) {
                    if (selectorDescriptor.labelId == labelId && (selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.TALK))) {
                        selectorDescriptor.setTxOn(true);
                        mClient.sendSelectorState(selectorDescriptor, true);
                        mClient.modifyTalkOn(1);
                        mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, selectorDescriptor.labelId);
                    }
                }
                break;
            case CLIENT_RESTORE_LISTEN_SELECTOR:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_LISTEN_SELECTOR", mLoginName));
                // Listen counterpart of the talk selector restore: it matches TALK_LISTEN or
                // LISTEN selectors and adds to the listen count, without a microphone refresh.
                short listenLabelId = byteBuffer.getShort();
                for (ClientSelectorDescriptor selectorDescriptor : mClient.getDisplayedSelectorList()) {
                    if (selectorDescriptor.labelId == listenLabelId && (selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.LISTEN))) {
                        selectorDescriptor.setRxOn(true);
                        mClient.sendSelectorState(selectorDescriptor, false);
                        mClient.modifyListenOn(1);
                    }
                }
                break;
            case RELEASE_REMOTE_TALK_REQUEST:
                Debug.outputDebugMessage(String.format("{%s}: Processing RELEASE_REMOTE_TALK_REQUEST", mLoginName));
                // The payload is parsed and passed to listeners unchanged; no selector state is
                // touched here.
                LorlelioMessages.ReleaseRemoteTalkRequest releaseRemoteTalkRequest = new LorlelioMessages.ReleaseRemoteTalkRequest(byteBuffer);
                mServerConnectionHandler.fireMessage(NetworkEventType.RELEASE_REMOTE_TALK_REQUEST, releaseRemoteTalkRequest);
                break;
            case CLIENT_VOICE_ACTIVITY_INDICATION:
                ClientVoiceActivityIndication voiceActivityIndication = new ClientVoiceActivityIndication(byteBuffer);
                // Applied across the master list, so selectors hidden from the displayed list are
                // updated too. The event fires even if no selector matched.
                for (ClientSelectorDescriptor selectorDescriptor : mClient.getMasterSelectorList())
                    if (selectorDescriptor.labelId == voiceActivityIndication.getLabelId())
                        selectorDescriptor.setVoiceActive(voiceActivityIndication.getVoiceActivity());
                mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_VOICE_ACTIVITY, voiceActivityIndication.getLabelId());
                break;
            case CONTROL_PANEL_CALL_NOTIFICATION_ON:
                CallNotificationMessage callNotificationMessage = new CallNotificationMessage(byteBuffer);
                Debug.outputDebugMessage(String.format("{%s}: Processing CONTROL_PANEL_CALL_NOTIFICATION_ON from Client %d ", mLoginName, callNotificationMessage.getLabelId()));

                // For a notification about another client, each matching master-list selector is
                // marked active. The listen count rises only when a selector was not already
                // active, so a repeated ON does not count twice; this pairs with the OFF case,
                // which lowers the count only for active selectors.
                boolean selectorFound = false;
                if (callNotificationMessage.getLabelId() != mClient.getClientLabelId()) {
                    CopyOnWriteArrayList<ClientSelectorDescriptor> allSelectorList = mClient.getMasterSelectorList();
                    for (ClientSelectorDescriptor selectorDescriptor : allSelectorList) {
                        if (selectorDescriptor.labelId == callNotificationMessage.getLabelId()) {
                            selectorFound = true;
                            if (!selectorDescriptor.isCallNotificationActive())
                                mClient.modifyListenOn(1);
                            selectorDescriptor.setCallNotificationActive(true);
                            selectorDescriptor.setCallNotificationOn(true);
                        }
                    }

                    // When no selector exists for the calling label, a TALK selector is created,
                    // enabled and appended to the master list. The configured selector count is
                    // incremented to match, and the updated assignments are sent out through the
                    // client action.
                    if (!selectorFound) {
                        Debug.outputDebugMessage("did not find selector id: " + callNotificationMessage.getLabelId());
                        ClientSelectorDescriptor selectorDescriptor = new ClientSelectorDescriptor(callNotificationMessage.getLabelId(), SelectorType.TALK);
                        selectorDescriptor.setEnabled(true);
                        allSelectorList.add(selectorDescriptor);

                        configurationData.getSelectorConfiguration().incrementNumSelectors();

                        mServerConnectionHandler.fireMessage(NetworkEventType.SELECTOR_UPDATED, mClient.getDisplayedSelectorList());
                        mClient.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, null);
                    }

                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_ON, callNotificationMessage.getLabelId());

                } else {
                    // A notification about this client's own label adds one to the listen count,
                    // with no selector bookkeeping.
                    mClient.modifyListenOn(1);
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_ON, callNotificationMessage.getLabelId());
                }
                break;
            case CONTROL_PANEL_CALL_NOTIFICATION_OFF:
                callNotificationMessage = new CallNotificationMessage(byteBuffer);
                Debug.outputDebugMessage(String.format("{%s}: Processing CONTROL_PANEL_CALL_NOTIFICATION_OFF from Client %d ", mLoginName, callNotificationMessage.getLabelId()));
                // Mirrors the ON case: for another client, matching master-list selectors are
                // cleared, while for this client's own label the listen count is lowered
                // unconditionally.
                if (callNotificationMessage.getLabelId() != mClient.getClientLabelId()) {
                    for (ClientSelectorDescriptor selectorDescriptor : mClient.getMasterSelectorList()) {
                        if (selectorDescriptor != null && (callNotificationMessage.getLabelId() == selectorDescriptor.labelId)) {
                            // The count drops only when the notification was active, as ON counts it once
                            if (selectorDescriptor.isCallNotificationActive())
                                mClient.modifyListenOn(-1);
                            selectorDescriptor.setCallNotificationActive(false);
                            selectorDescriptor.setCallNotificationOn(false);
                        }
                    }
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_OFF, callNotificationMessage.getLabelId());
                } else {
                    mClient.modifyListenOn(-1);
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_OFF, callNotificationMessage.getLabelId());
                }
                break;
            case SERVER_STATUS_RESPONSE:
                // Only the server's cumulative audio receive counters, packets received and
                // packets lost, are copied into the client statistics.
                LorlelioMessages.ServerStatusResponse statusReponse = new LorlelioMessages.ServerStatusResponse(byteBuffer);
                mClient.getClientStatistics().setUiServerCumulativePacketsReceived(statusReponse.getUiServerAudioReceiveCumulativePacketsReceived());
                mClient.getClientStatistics().setUiServerCumulativePacketsLost(statusReponse.getUiServerAudioReceiveCumulativePacketsLost());
                break;
            case KEEP_ALIVE:
                // messageDetail carries the server's preferred timeout. The handler is called only
                // when the value changes, so repeated keep-alives with the same value make no
                // call.
                if (mConnectionTimeout != messageDetail) { //update client based on server preferences
                    mServerConnectionHandler.updateConnectionTimeout(messageDetail);
                    mConnectionTimeout = messageDetail;
                }
                break;
            default:
                // Unknown ids are logged with the unread payload size and otherwise dropped.
                Debug.outputDebugMessage(String.format("[%s] Message ID %s not handled (Size of message: %d bytes)", mLoginName, messageId, byteBuffer.remaining()));
                break;
        }
    }

    /**
     * Private wrapper that routes termination requests from both processMessage and processState
     * to the handler.
     */
    private void setTerminationPending() {
        mServerConnectionHandler.setTerminationPending();
    }

    @Override
    public void processState() {
        // Called repeatedly; each state performs one step and sets the next state. States not
        // listed here do nothing.
        switch (mServerConnectionHandler.getClientState()) {
            case LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST:
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setUserName(mLoginName);
                loginRequest.setUserPassword(mLoginPassword);
                loginRequest.setClientType(LabelType.VCP_DESKTOP_PANEL.toByte());
                // Login time is whole seconds since the epoch, truncated to an int.
                loginRequest.setLoginTime1((int) (System.currentTimeMillis() / 1000));
                Debug.outputDebugMessage("Queueing login request and changing state to LOGIN_STATE_WAITING_TO_RECIEVE_LOGIN_RESPONSE");
                try {
                    mServerConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.CLIENT_LOGIN_REQUEST, (short) 0, loginRequest.toByteArray());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The state and the 5000 ms response timer are set after the queue attempt,
                // whether or not serialization threw.
                mServerConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE);
                mTimeForLoginResponse = new ElapsedTime(5000);
                break;
            case LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE:
                // On timeout the login is failed, termination is requested, and the sequence is
                // marked complete so that a thread in waitForLoginSequenceToComplete returns
                // false.
                if (mTimeForLoginResponse.isElapsed()) {
                    mLoginSuccessful = false;
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Timed out waiting for login response from server");
                    setTerminationPending();
                    mLoginSequenceComplete = true;
                }
                break;
            case LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION:
                // A passed probe moves to status reporting. A failed one fires LOGIN_FAILED and
                // requests termination but leaves the state unchanged.
                if (establishAudioConnection()) {
                    mLoginSuccessful = true;
                    mServerConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_SERVER_STATUS);
                } else {
                    mLoginSuccessful = false;
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Error establishing audio return path");
                    setTerminationPending();
                }
                // Set in both outcomes and after mLoginSuccessful, so a waiting thread reads a
                // settled result.
                mLoginSequenceComplete = true;
                break;
            case LOGIN_STATE_READY_TO_SEND_SERVER_STATUS:
                // Limits status requests to one per second. For example, a send at t=1000 sets the
                // next allowed time to 2000, and calls before then do nothing.
                if (m_serverStatusMessageTime < System.currentTimeMillis()) {
                    m_serverStatusMessageTime = System.currentTimeMillis() + 1000L;
                    queueServerStatusRequest();
                }
                break;
        }
    }

    @Override
    public void processStateless() {

    }

    @Override
    public void detach() {
        // Clears both flags so a later attach starts a fresh login wait. The credentials and the
        // stored timeout are kept.
        mLoginSequenceComplete = false;
        mLoginSuccessful = false;
    }

    private void queueServerStatusRequest() {
        ClientStatistics clientStatistics = mClient.getClientStatistics();

        ServerStatusRequestv2 serverStatusRequest;
        if (mVersion.getServerVersion() < Version.getVersion("3.1.1.7")) {
            serverStatusRequest = new ServerStatusRequestv2(
                clientStatistics.getUiCumulativePacketsReceived(),
                clientStatistics.getUiCumulativeReceivePacketsLost(),
                clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                clientStatistics.getUiCumulativeSendBytesAfterEncoding(),
                (byte) (mProcessorStatistics.getSystemLoad() * 100),
                (byte) (mProcessorStatistics.getProcessorLoad() * 100));
        } else if (mVersion.getServerVersion() < Version.getVersion("4.0.0.23")) {
            serverStatusRequest = new ServerStatusRequestv3(
                clientStatistics.getUiCumulativePacketsReceived(),
                clientStatistics.getUiCumulativeReceivePacketsLost(),
                clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                clientStatistics.getUiCumulativeSendBytesAfterEncoding(),
                (byte) (mProcessorStatistics.getSystemLoad() * 100),
                (byte) (mProcessorStatistics.getProcessorLoad() * 100),
                (short) clientStatistics.getMaxJitterInMs(),
                (short) clientStatistics.getwJitterBufferSizeInMs(),
                mProcessorStatistics.getBatteryLevel(),
                mProcessorStatistics.getBatteryState());
        } else {
            serverStatusRequest = new ServerStatusRequestv5(
                clientStatistics.getUiCumulativePacketsReceived(),
                clientStatistics.getUiCumulativeReceivePacketsLost(),
                clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                clientStatistics.getUiCumulativeSendBytesAfterEncoding(),
                (byte) (mProcessorStatistics.getSystemLoad() * 100),
                (byte) (mProcessorStatistics.getProcessorLoad() * 100),
                (short) clientStatistics.getMaxJitterInMs(),
                (short) clientStatistics.getwJitterBufferSizeInMs(),
                mProcessorStatistics.getBatteryLevel(),
                mProcessorStatistics.getBatteryState(),
                clientStatistics.getGeoMappingPosition());
        }
        // Queued as a copy with messageDetail 0, the same way as the login request.
        mServerConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.SERVER_STATUS_REQUEST, (short) 0, serverStatusRequest.toByteArray());

        // Max jitter is reset after each report, so each request carries the peak measured since
        // the previous one.
        clientStatistics.setMaxJitterInMs(0);
    }

    /**
     * waits until login sequence is complete, or connection aborted
     *
     * @return whether login successful
     */
    public boolean waitForLoginSequenceToComplete() {
        // wait until connection fails or login sequence has completed
        while (mServerConnectionHandler.isConnectionActive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mLoginSequenceComplete)
                break;
        }
        return mLoginSuccessful;
    }

    /**
     * Validate connectivity for audio stream
     */
    protected boolean establishAudioConnection() {
        boolean connectionEstablished = false;

        ConfigurationData configurationData = mClient.getConfigurationData();
        int ipPortForAudio;
        if (mClient.isConnectedToPrimaryServer()) {
            ipPortForAudio = configurationData.getIpPortForAudio();
        } else {
            ipPortForAudio = configurationData.getIpPortForSecondaryServerAudio();
        }

        final AudioSocket audioSocket = new AudioSocket(mClient.getInetAddress(), ipPortForAudio, 2000);
        // The socket is handed to the client before probing. If both attempts fail it is closed,
        // but the client keeps the reference.
        mClient.setAudioSocket(audioSocket);
        Debug.outputDebugMessage(String.format("{%s} Created Audio Socket (Source port : %d)", mLoginName, ipPortForAudio));

        ByteBuffer byteBufferSend = NetworkBuffer.newByteBuffer(2);
        byteBufferSend.putShort(mClient.getClientLabelIndex());

        // The loop stops at the first reply, so a second send happens only after a failed first
        // attempt.
        for (int i = 0; !connectionEstablished && i < 2; i++) {
            try {
                audioSocket.send(byteBufferSend);
            } catch (Exception e) {
                Debug.outputDebugMessage(String.format("{%s} Error sending audio test packet: %s", mLoginName, e.getMessage()));
                continue;
            }
            Debug.outputDebugMessage(String.format("{%s} Sent audio test packet", mLoginName, ipPortForAudio));
            ByteBuffer buffer;
            try {
                buffer = audioSocket.receive();
            } catch (Exception e) {
                Debug.outputDebugMessage(String.format("{%s}  : %s", mLoginName, e.getMessage()));
                continue;
            }
            if (buffer == null) {
                Debug.outputDebugMessage(String.format("{%s} Error receiving audio test packet: nothing received within timeout period", mLoginName));
                continue;
            } else {
                Debug.outputDebugMessage(String.format("{%s} Received audio test packet", mLoginName, ipPortForAudio));
            }

            connectionEstablished = true;
        }

        if (!connectionEstablished) {
            audioSocket.close();
        } else {
            // Notify listeners that the audio socket is ready
            mServerConnectionHandler.fireMessage(NetworkEventType.AUDIOSOCKET_READY, null);
        }

        return connectionEstablished;
    }

    /**
     * Update list of the selectors that should be shown to the user
     */
    public void updateDisplayedSelectors() {
        CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorList = mClient.getMasterSelectorList();
        CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = mClient.getDisplayedSelectorList();
        displayedSelectorList.clear();

        for (ClientSelectorDescriptor selectorDescriptor : masterSelectorList) {
            if (selectorDescriptor == null) {
                Debug.outputDebugMessage("Null selector");
            } else if (mClient.getClientLabelId() == selectorDescriptor.labelId) {
                Debug.outputDebugMessage("Ignoring selector for this client (" + selectorDescriptor.labelId + ")");
            } else {
                LabelInfo labelInfo = mClient.getLabelInfo(selectorDescriptor.labelId);
                if (labelInfo == null) {
                    Debug.outputDebugMessage(String.format("labelId %d was not found for a selector", selectorDescriptor.labelId));
                } else {
                    // A selector is enabled when its label is connected or when it is always-on,
                    // whether visible or invisible.
                    selectorDescriptor.setEnabled(mClient.isConnected(labelInfo) || selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible);

                    // A disabled selector is left out only when its label does not ask to be shown
                    // while offline and the client options hide disabled selectors. It is skipped
                    // before the always-on step, but since always-on selectors are always enabled,
                    // that step still runs for them.
                    if (!selectorDescriptor.isEnabled() && !labelInfo.getVcomClient().showSelectorWhenOffline && (mClient.configurationData.getClientOptions().isHideDisabledSelectors())) {
                        continue;
                    }

                    // Always-on selectors are locked the first time they are seen here and
                    // switched on for their type, with each side sent to the server and counted
                    // once. The lock stops later rebuilds from sending and counting them again.
                    if ((selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible) && !selectorDescriptor.isLocked()) {
                        selectorDescriptor.setLocked(true);

                        switch (selectorDescriptor.selectorType) {
                            case LISTEN:
                                selectorDescriptor.setRxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, false);
                                mClient.modifyListenOn(1);
                                break;
                            case TALK:
                                selectorDescriptor.setTxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, true);
                                mClient.modifyTalkOn(1);
                                break;
                            case TALK_LISTEN:
                                selectorDescriptor.setRxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, false);
                                mClient.modifyListenOn(1);
                                selectorDescriptor.setTxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, true);
                                mClient.modifyTalkOn(1);
                                break;
                        }
                    }

                    // Always-on-invisible selectors are switched on and locked above but never
                    // enter the displayed list. Because this branch excludes them, setVisible
                    // always receives true.
                    if (!selectorDescriptor.alwaysOnInvisible) {
                        // Must do prior to add to list
                        selectorDescriptor.setVisible(!selectorDescriptor.alwaysOnInvisible);
                        displayedSelectorList.add(selectorDescriptor);
                    }
                }
            }
        }
    }
}
