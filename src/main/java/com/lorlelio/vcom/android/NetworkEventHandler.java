/*
 * Turns network events, delivered as Handler messages, into UI refreshes, stored preferences,
 * logout handling and the setup of the audio send and receive pipeline. Each message carries a
 * NetworkEventType in its bundle, and handleMessage switches on it; UI work goes to whatever
 * ControlPanelFragment was last registered through the static registerControlPanel. The
 * constructor loads the speex and openssl_wrapper native libraries and looks up their methods by
 * reflection. Those Method objects, the codec handler and two shared buffers are then passed to
 * the AudioRx and AudioTx threads when AUDIOSOCKET_READY arrives. Most state is static, so every
 * instance shares it, and the restart, recording and playing calls only act once that event has
 * built the audio objects.
 */
package com.lorlelio.vcom.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lorlelio.vcom.android.audio.AudioPlayer;
import com.lorlelio.vcom.android.audio.AudioRecorder;
import com.lorlelio.vcom.android.controlpanel.ControlPanelFragment;
import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.audio.AudioRx;
import com.lorvidex.vcom.library.audio.AudioTx;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.audio.SpeexHandler;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.AudioOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.util.CryptoManager;
import com.lorvidex.vcom.util.SpeexLoader;
import com.util.CustomLogger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parse messages from the network server and update the relevant UI components or dispatch other
 * stimuli.
 */
public class NetworkEventHandler extends Handler implements Serializable {
    private static final String LOG_TAG = NetworkEventHandler.class.getSimpleName();

    /**
     * Static audio state, assigned in the AUDIOSOCKET_READY branch and read by restartRx,
     * restartTx, setRecording, stopAudioRxTx and isRecording. Because it is static, it is shared
     * by every instance of this handler.
     */
    private static AudioRx audioRx;
    private static AudioTx audioTx;
    private static AudioSocket audioSocket;
    /**
     * Boxed id fetched from the client just before AudioTx is built, since AudioTx takes it as an
     * argument.
     */
    private static Short clientId;

    /**
     * Stays null until registerControlPanel is called; every branch that refreshes the UI checks
     * it first, so events that arrive without a panel only update preferences or do nothing.
     */
    private static ControlPanelFragment controlPanelFragment = null;
    /**
     * Serves as the Context for Resources and default SharedPreferences in the preference branches
     * and both update helpers. Each new instance overwrites it.
     */
    private static Login loginActivity = null;
    /**
     * Threads started in AUDIOSOCKET_READY and joined with a timeout in stopAudioRxTx.
     */
    protected static Thread threadRx, threadTx;

    // Shared buffers to allow Recording/Playback
    private BufferQueue sharedBufferRx = new BufferQueue(50000);
    /**
     * The Rx queue is handed to both AudioPlayer and AudioRx, and the Tx queue to both
     * AudioRecorder and AudioTx. Each pair therefore works on the same queue instance.
     */
    private BufferQueue sharedBufferTx = new BufferQueue(50000);

    /**
     * Both are created in AUDIOSOCKET_READY; setPlaying and isPlaying guard against the player
     * still being null.
     */
    private AudioRecorder audioRecorder;
    private AudioPlayer audioPlayer;

    /**
     * Static and overwritten by each constructor call; the audio, client-option and server-address
     * branches read it. Codec selection reads mClient.getConfigurationData() instead.
     */
    private static ConfigurationData configurationData;

    // The Speex Loader will provide access to the native JNI speex calls which will be used
    // for encoding and decoding
    private SpeexLoader speexLoader = null;
    /**
     * Created in loadJNILib right after the openssl_wrapper library is loaded; its encrypt and
     * decrypt methods are looked up by reflection.
     */
    private CryptoManager cryptoManager = null;

    /**
     * Supplies the configuration, statistics, audio socket and client id that the audio setup
     * needs.
     */
    private AndroidClient mClient;

    /**
     * Replaced by initCodecHandler and passed to the player, recorder, AudioRx, AudioTx and both
     * restart calls. Objects built earlier keep the instance they were given until a restart hands
     * them the current one.
     */
    public static CodecHandler codecHandler;

    /**
     * Codec chosen by the last initCodecHandler call; isCodecChanged compares the configured codec
     * with it. It is null before the first call.
     */
    private LorlelioDefines.AudioCodec mAudioCodec;

    /*
     * Method references for the JNI functions, looked up once in loadJNILib()
     */
    private Method methodInitDecoder;
    /**
     * These fields keep their default null when a lookup in loadJNILib throws, because the
     * exception is only printed. A lookup that throws also skips every later lookup in that try
     * block.
     */
    private Method methodDecode;
    private Method methodFinalizeDecoder;
    private Method methodInitEncoder;
    private Method methodEncode;
    private Method methodFinalizeEncoder;
    private Method methodEncrypt;
    private Method methodDecrypt;

    /**
     * Loads the native libraries at construction time. System.loadLibrary throws
     * UnsatisfiedLinkError if a library cannot be found, and that error is not caught here.
     */
    public NetworkEventHandler(Login loginActivity, ConfigurationData configurationData, AndroidClient client) {
        mClient = client;
        NetworkEventHandler.loginActivity = loginActivity;
        NetworkEventHandler.configurationData = configurationData;
        loadJNILib();
    }

    /**
     * Static, so a panel can register whether or not a handler exists yet. A later call replaces
     * the earlier panel, and passing null turns off all UI refreshes.
     */
    public static void registerControlPanel(ControlPanelFragment controlPanelFragment) {
        NetworkEventHandler.controlPanelFragment = controlPanelFragment;
    }

    /**
     * Maps the configured codec byte to an AudioCodec enum and builds a matching handler. Speex
     * gets a quality of 8 plus the configured encoding quality, so an encoding quality of 2 gives
     * 10. The two PCM cases differ only in frame size, 20 ms versus 5 ms.
     */
    protected void initCodecHandler() {
        Log.d(LOG_TAG, "Initializing codec handler");
        mAudioCodec = LorlelioDefines.AudioCodec.get(
                mClient.getConfigurationData().getAudioOptions().getUcAudioCodec());
        switch (mAudioCodec) {
            case SPEEX_AUDIO_CODEC:
                codecHandler = new SpeexHandler(
                        mAudioCodec,
                        mClient.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
                        8 +
                                mClient.getConfigurationData().getAudioOptions().getcEncodingQuality(),
                        CodecHandler.FrameSizeInMs.MS_20);
                break;
            case PCM_20MS_CODEC:
                codecHandler = new CodecHandler(
                        mAudioCodec,
                        mClient.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
                        CodecHandler.FrameSizeInMs.MS_20);
                break;
            case PCM_5MS_CODEC:
                codecHandler = new CodecHandler(
                        mAudioCodec,
                        mClient.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
                        CodecHandler.FrameSizeInMs.MS_05);
                break;
            // An unknown codec only logs. mAudioCodec has already been updated by then, while
            // codecHandler keeps its previous instance.
            default:
                Log.e("CLASS_NAME", "Fatal error: unhandled codec specified - " + mAudioCodec);
                break;
        }
    }

    /**
     * Enum constants compare by identity. The result is true whenever the configured codec differs
     * from the one last used by initCodecHandler, including the case where none has been built
     * yet.
     */
    protected boolean isCodecChanged() {
        return mAudioCodec != LorlelioDefines.AudioCodec.get(
                mClient.getConfigurationData().getAudioOptions().getUcAudioCodec());
    }

    /**
     * Obtain {@link NetworkEventType} information from the incoming message and update
     * the relevant UI components if necessary
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // The sender must store the event type under the bundle key "NetworkEventType"; the other
        // payload, if any, travels in msg.obj.
        NetworkEventType networkEventType =
                (NetworkEventType) data.getSerializable("NetworkEventType");
        switch (networkEventType) {
            case LABEL_INFO_UPDATED:
                if (controlPanelFragment != null) {
                    controlPanelFragment.notifyDatasetChanged();
                }
                break;
            case CONNECTION_STATUS_UPDATED:
                Log.d(LOG_TAG, "NetworkEventType.CONNECTION_STATUS_UPDATED event in handleMessage");
                // Here msg.obj must be a CopyOnWriteArrayList, which replaces the panel's local
                // selector list before the view is refreshed.
                if (controlPanelFragment != null) {
                    // Update the shared data structure on the UI side
                    controlPanelFragment.setLocalSelectorList(
                            (CopyOnWriteArrayList) msg.obj, false);

                    // update the UI to reflect the changed client connection status
                    controlPanelFragment.notifyDatasetChanged();
                }
                break;
            case SELECTOR_UPDATED:
                Log.d(LOG_TAG, "NetworkEventType.SELECTOR_UPDATED event in handleMessage");

                if (controlPanelFragment != null) {
                    // Update the shared data structure on the UI side
                    controlPanelFragment.setLocalSelectorList(
                            (CopyOnWriteArrayList) msg.obj, false);

                    // update the UI to reflect the changed selectors
                    controlPanelFragment.notifyDatasetChanged();
                }
                break;
            // msg.obj is the Short label id. Voice activity passes null as the first argument,
            // and call notifications pass true or false.
            case CLIENT_VOICE_ACTIVITY:
                if (controlPanelFragment != null) {
                    controlPanelFragment.notifyDatasetChanged(null, (Short) msg.obj);
                }
                break;
            case CALL_NOTIFICATION_ON:
                Log.d(LOG_TAG, "NetworkEventType.CALL_NOTIFICATION_ON event in handleMessage");
                if (controlPanelFragment != null) {
                    controlPanelFragment.notifyDatasetChanged(true, (Short) msg.obj);
                }
                break;
            case CALL_NOTIFICATION_OFF:
                Log.d(LOG_TAG, "NetworkEventType.CALL_NOTIFICATION_OFF event in handleMessage");
                if (controlPanelFragment != null) {
                    controlPanelFragment.notifyDatasetChanged(false, (Short) msg.obj);
                }
                break;
            // The order matters: the stored audio quality is synced first, then the codec handler
            // is built, because the player, AudioRx, recorder and AudioTx all receive codecHandler
            // at construction. The socket comes from the client, and the receive side starts
            // before the client id is fetched for the send side.
            case AUDIOSOCKET_READY:
                Log.d(LOG_TAG, toString() + ": NetworkEventType.AUDIOSOCKET_READY event in handleMessage");
                AudioOptions audioOptions = configurationData.getAudioOptions();
                // The returned flag is ignored on this path; the call only stores the server's
                // audio quality in preferences.
                updateAudioSettings(true, audioOptions.getwAudioEncodeSampleRateInHz(), audioOptions.isbEchoCancellation());

                initCodecHandler();

                // Initialize the server-assigned message socket for audio data
                audioSocket = (AudioSocket) mClient.getClientData(ClientMessageType.GET_AUDIO_SOCKET, null);

                // Initialize and start the audio threads
                audioPlayer = new AudioPlayer(codecHandler, sharedBufferRx, true);
                // AudioRx receives the decode and decrypt Method objects looked up in loadJNILib,
                // the player it feeds, and the shared Rx buffer.
                audioRx = new AudioRx(audioSocket, mClient.getClientStatistics(), mClient.getConfigurationData(),
                        codecHandler, speexLoader,
                        methodInitDecoder, methodDecode, methodFinalizeDecoder,
                        cryptoManager, methodDecrypt, audioPlayer, CustomLogger.getInstance(), sharedBufferRx);
                // Named threads make the two audio loops easy to tell apart in thread dumps.
                threadRx = new Thread(audioRx, "AudioRx");
                threadRx.start();

                clientId = (Short) mClient.getClientData(ClientMessageType.GET_CLIENT_ID, null);

                // Initialize the audioRecorder (note that this will not start recording
                // until recording state set to true)
                audioRecorder = new AudioRecorder(codecHandler, sharedBufferTx);

                // AudioTx receives the encode and encrypt Method objects and the recorder, sharing
                // the Tx buffer with it.
                audioTx = new AudioTx(audioSocket, clientId, codecHandler, mClient, mClient.getClientStatistics(), speexLoader, methodInitEncoder,
                        methodEncode, methodFinalizeEncoder, cryptoManager, methodEncrypt, audioRecorder, CustomLogger.getInstance(), sharedBufferTx);
                threadTx = new Thread(audioTx, "AudioTx");
                threadTx.start();
                break;
            // Only the RESET_PACKET_ID event passes true to restartRx and restartTx, resetting the
            // packet id. Audio restarts only when the codec or the stored audio quality changed.
            case RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID:
            case RESTART_AUDIO_CAPTURE_AND_PLAYBACK:
                Log.d(LOG_TAG, networkEventType + " event in handleMessage");

                AudioOptions audioOptions2 = configurationData.getAudioOptions();
                // The preference is updated before the codec check, so the stored quality is
                // synced even when the codec also changed. Example: stored "16000" and server
                // value 8000 store "8000" and set prefChanged to true, so audio restarts with the
                // same codec.
                boolean prefChanged = updateAudioSettings(false, audioOptions2
                        .getwAudioEncodeSampleRateInHz(), audioOptions2.isbEchoCancellation());
                if (isCodecChanged() || prefChanged) {
                    // The codec handler is rebuilt before the restarts so that both sides receive
                    // the new instance.
                    if (isCodecChanged()) {
                        Log.d(LOG_TAG, "Codec setting modified");
                        initCodecHandler();
                    }
                    Log.d(LOG_TAG, "Restarting audio...");
                    boolean resetPacketId = networkEventType == NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID;
                    restartRx(resetPacketId);
                    restartTx(resetPacketId);
                }
                break;
            case CLIENT_CONFIGURATION_UPDATED:
                Log.d(LOG_TAG, "NetworkEventType.CLIENT_CONFIGURATION_UPDATED event in handleMessage");

                // The returned flag is ignored; the helper itself marks the panel when a server
                // value differs from the stored one.
                updateClientConfigurationPreferences(configurationData.getClientOptions()
                        .isHideDisabledSelectors(), configurationData.getClientOptions()
                        .isHideSelectorLegends());

                if (controlPanelFragment != null) {
                    // refresh the UI to match the current options
                    controlPanelFragment.notifyDatasetChanged();

                }
                break;
            case NORMAL_DISCONNECT:
                Log.d(LOG_TAG, "NetworkEventType.NORMAL_DISCONNECT event in handleMessage");
                // A normal disconnect passes false to forceLogout, while an unexpected one passes
                // true and also sets the next login type.
                loginActivity.setJustLoggedOut(true);
                if (controlPanelFragment != null) {
                    controlPanelFragment.forceLogout(false);
                }
                break;
            case UNEXPECTED_DISCONNECT:
                Log.d(LOG_TAG, "NetworkEventType.UNEXPECTED_DISCONNECT event in handleMessage");
                Log.d(LOG_TAG, "loginActivity = " + loginActivity);
                if (loginActivity != null) {
                    loginActivity.setJustLoggedOut(true);
                    // Makes the next login a recovery login. The field is static on Login, so it
                    // outlives this activity instance.
                    Login.nextLoginType = Common.LoginType.RECOVERY;
                    Log.d(LOG_TAG, "setting to: " + Login.nextLoginType);
                }
                if (controlPanelFragment != null) {
                    controlPanelFragment.forceLogout(true);
                } else {
                    // With no panel registered, the logout request is recorded through a static
                    // setter on ControlPanelActivity.
                    ControlPanelActivity.setForceLogout(true);
                }
                break;
            case LOGIN_FAILED:
                if (loginActivity != null) {
                    // Here msg.obj must be the String shown as the toast text.
                    Toast.makeText(loginActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
                break;
            case PRIMARY_SERVER_INFO_UPDATED:
                // Keeps the stored primary server address and port in step with the configuration,
                // and writes only when one of them differs.
                Resources res = loginActivity.getResources();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(loginActivity);

                String primaryAddress = prefs.getString(res.getString(R.string.pref_server_address),
                        "");

                int primaryPort;

                try {
                    // The port may be stored as an int or as a String. getInt throws
                    // ClassCastException for a String, so the fallback parses it; a stored "5000"
                    // becomes 5000, and a missing key gives -1.
                    primaryPort = prefs.getInt(res.getString(R.string.pref_server_port), -1);
                } catch (ClassCastException e) {
                    primaryPort = Integer.parseInt(
                            prefs.getString(res.getString(R.string.pref_server_port), "-1"));
                }

                if (primaryAddress.equals(configurationData.getIpAddressAsString()) &&
                        primaryPort == configurationData.getIpPortForData()) {
                    // Leaving early when both values match avoids a needless preference write.
                    break;
                } else {
                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    prefsEditor.putString(res.getString(R.string.pref_server_address),
                            configurationData.getIpAddressAsString());
                    prefsEditor.putInt(res.getString(R.string.pref_server_port),
                            configurationData.getIpPortForData());

                    // commit writes synchronously, and the port is now stored as an int, so later
                    // reads take the getInt path.
                    prefsEditor.commit();
                }
                break;
            case SECONDARY_SERVER_INFO_UPDATED:
                res = loginActivity.getResources();
                prefs = PreferenceManager.getDefaultSharedPreferences(loginActivity);

                String secondaryAddress = prefs.getString(res.getString(R.string
                        .pref_secondary_address), "");

                // The secondary port is read only as an int, matching the putInt below that stores
                // it.
                int secondaryPort = prefs.getInt(res.getString(R.string.pref_secondary_port), -1);

                if (secondaryAddress.equals(configurationData.getIpAddressForSecondaryServerAsString()) &&
                        secondaryPort == configurationData.getIpPortForSecondaryServerData()) {
                    break;
                } else {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(res.getString(R.string.pref_secondary_address),
                            configurationData.getIpAddressForSecondaryServerAsString());
                    prefsEditor.putInt(res.getString(R.string.pref_secondary_port),
                            configurationData.getIpPortForSecondaryServerData());

                    prefsEditor.commit();
                }

                break;
            case USER_INTERFACE_OPTIONS_UPDATED:
                if (controlPanelFragment != null) {
                    //Set the UI elements to their new values.
                    controlPanelFragment.updateUserInterfaceSettings();
                    // The settings are applied first, so the refresh that follows draws the new
                    // values.
                    controlPanelFragment.notifyDatasetChanged();
                }
                break;
            case REFRESH_MICROPHONE_STATE:
                Log.d(LOG_TAG, "NetworkEventType.REFRESH_MICROPHONE_STATE event in handleMessage");
                // Only the microphone indicator is refreshed here, not the whole dataset.
                if (controlPanelFragment != null) {
                    // update the UI to reflect the current microphone state
                    controlPanelFragment.refreshMicrophoneState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update Settings if/as necessary
     *
     * @param isInit             true if we are initializing the audio settings
     * @param audioQuality       requested audio quality
     * @param echoCancellation   bEchoCancellation option value
     * @return true if the stored audio quality was changed
     */
    private boolean updateAudioSettings(boolean isInit, short audioQuality, boolean echoCancellation) {
        // Reports whether the stored audio quality differed from audioQuality, storing the new
        // value if so. Example: stored "16000" and audioQuality 8000 store "8000" and return true,
        // while equal values write nothing and return false.
        boolean changed = false;

        Resources res = loginActivity.getResources();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(loginActivity);

        // The preference is kept as a String, with "16000" when unset, and is parsed into a short
        // for comparison.
        short prefAudioQuality =
                Short.valueOf(
                        prefs.getString(
                                res.getString(R.string.pref_audio_quality), "16000"));

        if (!(prefAudioQuality == audioQuality)) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefAudioQuality != audioQuality) {
                prefsEditor.putString(res.getString(R.string.pref_audio_quality),
                        String.valueOf(audioQuality));
            }

            // commit writes synchronously, so the new value is on disk before the caller decides
            // whether to restart audio.
            prefsEditor.commit();

            changed = true;
        }

        return changed;
    }

    /**
     * Update the client configuration preferences with settings received from the server.
     *
     * @param hideDisableSelectors whether disabled selectors should be hidden
     * @param hideSelectorLegends  whether selector legends should be hidden
     * @return true if any configuration setting has changed, false if not.
     */

    private boolean updateClientConfigurationPreferences(boolean hideDisableSelectors,
                                                         boolean hideSelectorLegends) {
        // Compares the two server-supplied flags with the stored ones and writes only those that
        // differ. For each changed flag it tells the panel that the change came from the server.
        // Returns true when either flag differs.
        boolean changed = false;

        Resources res = loginActivity.getResources();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(loginActivity);

        boolean prefHideDisabledSelectors =
                prefs.getBoolean(res.getString(R.string.pref_hide_disabled_selector), false);

        boolean prefHideSelectorLegends =
                prefs.getBoolean(res.getString(R.string.pref_hide_selector_legends), false);

        if (!(prefHideDisabledSelectors == hideDisableSelectors)
                || !(prefHideSelectorLegends == hideSelectorLegends)) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (!(prefHideDisabledSelectors == hideDisableSelectors)) {
                prefsEditor.putBoolean(res.getString(R.string.pref_hide_disabled_selector),
                        hideDisableSelectors);

                if (controlPanelFragment != null) {
                    controlPanelFragment.setHideDisabledSelectorSettingChangedFromServer(true);
                }
            }

            if (!(prefHideSelectorLegends == hideSelectorLegends)) {
                prefsEditor.putBoolean(res.getString(R.string.pref_hide_selector_legends),
                        hideSelectorLegends);

                if (controlPanelFragment != null) {
                    controlPanelFragment.setShowLegendSettingChangedFromServer(true);
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the refresh after this call already sees the new values.
            prefsEditor.apply();
            changed = true;
        }


        return changed;
    }

    /**
     * Restart the Audio Rx processes
     */

    public void restartRx(boolean resetSemiRandomStartPacketId) {
        // Does nothing until both AudioRx and the socket exist, and again after clearAudioSocket.
        // Without a reset, the restart passes -1 together with the current codec handler.
        if (audioRx != null && audioSocket != null) {
            if (resetSemiRandomStartPacketId) {
                audioRx.prepareForPacketIdReset(codecHandler);
            } else {
                audioRx.restartAudio((short) -1, codecHandler);
            }
        }
    }

    /**
     * Restart the Audio Tx process
     * NOTE: this will NOT restart the audio RECORDING process, just the TRANSMISSION of audio captures
     */

    public void restartTx(boolean resetPacketId) {
        Log.v(LOG_TAG, "Restarting Tx");
        // Has the same guard as restartRx. AudioTx receives the current codecHandler, so a codec
        // rebuilt just before takes effect for sending.
        if (audioTx != null && audioSocket != null) {
            audioTx.restartAudio(resetPacketId, codecHandler);
        }
    }

    /**
     * Clear the stored audio socket reference
     */

    public static void clearAudioSocket() {
        // After this call, restartRx and restartTx do nothing until the next AUDIOSOCKET_READY
        // assigns a socket again.
        audioSocket = null;
    }

    /**
     * Load the JNI system library
     */

    private void loadJNILib() {
        // Each native library is loaded before its wrapper object is created and before any of its
        // methods is looked up or called.
        System.loadLibrary("speex");

        speexLoader = new SpeexLoader();

        System.loadLibrary("openssl_wrapper");
        cryptoManager = new CryptoManager();

        try {
            // getMethod matches public methods by exact parameter types, so these arrays must
            // match the wrapper signatures. A mismatch throws NoSuchMethodException, which is only
            // printed.
            Class[] parameterTypes = {int.class};

            methodInitDecoder = speexLoader.getClass().getMethod("initDecoder", parameterTypes);

            parameterTypes = new Class[]{byte[].class, int.class, short[].class};

            methodDecode = speexLoader.getClass().getMethod("decode", parameterTypes);

            methodFinalizeDecoder = speexLoader.getClass().getMethod("finalizeDecoder");

            // Ten parameters, in this exact order, are required for the initEncoder lookup to
            // succeed.
            parameterTypes = new Class[]{int.class, int.class, int.class, boolean.class, boolean.class, boolean.class, int.class, boolean.class, int.class, int.class};

            methodInitEncoder = speexLoader.getClass().getMethod("initEncoder", parameterTypes);

            parameterTypes = new Class[]{byte[].class, int.class, byte[].class};

            methodEncode = speexLoader.getClass().getMethod("encode", parameterTypes);

            methodFinalizeEncoder = speexLoader.getClass().getMethod("finalizeEncoder");

            // encrypt and decrypt share the same two byte[] parameters, so one array serves both
            // lookups.
            parameterTypes = new Class[]{byte[].class, byte[].class};

            methodEncrypt = cryptoManager.getClass().getMethod("encrypt", parameterTypes);

            methodDecrypt = cryptoManager.getClass().getMethod("decrypt", parameterTypes);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the recording status according to user's request
     *
     * @param isRecording true if a Transmit button of the control panel was pressed
     *                    false if mic button is no longer pressed
     */
    public void setRecording(boolean isRecording) {
        // Before AUDIOSOCKET_READY has built AudioTx, the request is only logged and dropped.
        if (audioTx == null) {
            Log.w(LOG_TAG, "Attempted to set playing state on null audioPlayer");
        } else {
            audioTx.setRecording(isRecording);
        }
    }

    /**
     * Custom method to stop audioRx & audioTx
     */
    public void stopAudioRxTx() {
        // Requires the audio to have started, because audioTx, audioRx and both threads are used
        // without null checks. Each join waits at most 2000 ms, so the call can block for about
        // four seconds in total.
        audioTx.stopThread();
        audioRx.stopThread();

        try {
            threadTx.join(2000); //will block for the given time OR until the thread is joined, whichever comes first
            threadRx.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine if we are recording from the device's microphone.
     *
     * @return true if and only if recording is currently activated
     */
    public boolean isRecording() {
        // Reports false until AudioTx exists.
        return audioTx == null ? false : audioTx.isRecording();
    }

    /**
     * Start or stop playing audio already received from the server
     *
     * @param isPlaying true if an audio stream corresponding to a server-side Selector is
     *                  active
     *                  false if no server-side Selectors are active
     */
    public void setPlaying(boolean isPlaying) {
        // Before AUDIOSOCKET_READY has built the player, the request is only logged and dropped.
        if (audioPlayer == null) {
            Log.w(LOG_TAG, "Attempted to set playing state on null audioPlayer");
        } else {
            audioPlayer.setPlaying(isPlaying);
        }
    }

    /**
     * Determine if we are playing audio.
     *
     * @return true if and only if playing is currently activated
     */
    public boolean isPlaying() {
        // Reports false until the player exists.
        return audioPlayer == null ? false : audioPlayer.isPlaying();
    }
}
