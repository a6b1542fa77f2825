/*
 * Handles media-button, voice-command and headset-plug broadcasts for the control panel. A
 * media-button broadcast that carries a key event, and every voice-command broadcast, is aborted,
 * so that in an ordered broadcast lower-priority receivers do not get it. A headset plug or
 * unplug, apart from the initial sticky broadcast, switches the speakerphone only when
 * setSpeakerPhoneOn has set the flag, and tells the control panel handler the new state. It then
 * restarts receive and, when the headset has a microphone, also restarts transmit.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.lorlelio.vcom.android.Login;

public class ControlPanelBroadcastReceiver extends BroadcastReceiver {

    /**
     * Bundle key that carries the new speakerphone state to the control panel handler.
     */
    protected static final String SPEAKERPHONE_STATE = "SPEAKERPHONE_STATE";
    private static final String CLASS_NAME = "ControlPanelBroadcastReceiver";
    private boolean bluetoothOn;
    private BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;
    private Context context;
    private Handler controlPanelHandler;
    private boolean speakerPhoneState;

    public ControlPanelBroadcastReceiver(boolean isBluetoothOn, BluetoothAdapter bluetoothAdapter, AudioManager audioManager, Context context, Handler controlPanelHandler) {
        bluetoothOn = isBluetoothOn;
        this.bluetoothAdapter = bluetoothAdapter;
        this.audioManager = audioManager;
        this.context = context;
        this.controlPanelHandler = controlPanelHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(CLASS_NAME, "Action: " + action);

        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {

            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent != null) {
                // Aborting has an effect only for ordered broadcasts; it stops lower-priority
                // receivers from handling the key.
                abortBroadcast();
                int keyAction = keyEvent.getAction();
                Log.d(CLASS_NAME, "Media button event occurred: keyAction = " + keyAction);
            }

        } else if (action.equals(Intent.ACTION_VOICE_COMMAND)) {
            abortBroadcast();
        } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Do not handle the initial sticky broadcast
            if (isInitialStickyBroadcast()) {
                // Ignore sticky broadcast
            } else {
                if (intent.hasExtra("state") && intent.hasExtra("microphone")) {
                    // A state of 0 means unplugged and 1 means plugged. For example, with the flag
                    // set, state 0 sends true and turns the speaker on; with the flag clear,
                    // neither branch runs.
                    int state = intent.getIntExtra("state", 0);
                    Message message = new Message();
                    Bundle bundle = new Bundle();

                    if ((state == 0) && (speakerPhoneState)) {
                        bundle.putBoolean(SPEAKERPHONE_STATE, true);
                        message.setData(bundle);
                        // Calling handleMessage directly runs the handler on the broadcast thread
                        // right away instead of through its message queue.
                        controlPanelHandler.handleMessage(message);
                        audioManager.setSpeakerphoneOn(true);
                    } else if ((state == 1) && (speakerPhoneState)) {
                        bundle.putBoolean(SPEAKERPHONE_STATE, false);
                        message.setData(bundle);
                        controlPanelHandler.handleMessage(message);
                        audioManager.setSpeakerphoneOn(false);
                    }

                    int microphone = intent.getIntExtra("microphone", 0);
                    Log.d(CLASS_NAME, "Headset event occurred: state = " + state + ", microphone = " + microphone);

                    // Receive restarts on every plug event; transmit restarts only when the
                    // microphone extra is 1.
                    Login.networkEventHandler.restartRx(false);
                    //if headset has a microphone
                    if (microphone == 1) {
                        Login.networkEventHandler.restartTx(false);
                    }
                } else {
                    Log.w(CLASS_NAME, "Headset event occurred, but was missing state or microphone parameters.");
                }
            }
        }
    }

    /**
     * The flag only gates the headset branches, and onReceive never changes it.
     */
    public void setSpeakerPhoneOn(boolean isSpeakerphoneOn) {
        speakerPhoneState = isSpeakerphoneOn;
    }
}
