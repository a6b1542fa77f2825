package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.nio.ByteBuffer;

//
// Class redefines the selector descriptor class found in the
// server side SEL_DESCR data structure.
//
public class ClientSelectorDescriptor extends SelectorDescriptor {

    /**
     * Runtime selector state held on the client. update leaves these fields untouched; copyFrom
     * copies them.
     */
    private boolean enabled;                     // selector enabled
    private boolean txOn;                        // selector TX on
    private boolean rxOn;                        // selector RX on
    private boolean locked;                      // selector locked
    private boolean callNotificationActive;      // Call notification has been set but not on/active
    private boolean callNotificationOn;          // Call notification has been set and on/active
    private boolean voiceActive;                 // Voice activity has been detected on a talk

    public ClientSelectorDescriptor()
    {
    }

    //
    // Create a selector descriptor from a ByteBuffer.
    //
    public ClientSelectorDescriptor(ByteBuffer byteBuffer) {
        super(byteBuffer);
        // Descriptors built from received data or from another descriptor start visible. The
        // no-argument and label ID constructors leave visible false.
        visible = true;
    }

    //
    // Copy a selector descriptor from a SelectorDescriptor.
    //
    public ClientSelectorDescriptor(SelectorDescriptor selector) {
        update(selector);
        visible = true;
    }

    /**
     * Builds a descriptor from a label ID and type with a new HotKey. visible, enabled and all state
     * flags start false.
     */
    public ClientSelectorDescriptor(short inLabelId, SelectorType inSelectorType) {
        labelId = inLabelId;
        selectorType = inSelectorType;
        hotKey = new HotKey();
    }

    /**
     * Copies only the descriptor fields and keeps client state such as txOn, enabled and visible.
     * hotKey is assigned by reference, so both descriptors share one HotKey object.
     */
    public void update(SelectorDescriptor selector) {

        this.labelId = selector.labelId;
        this.selectorType = selector.selectorType;
        this.latchDisable = selector.latchDisable;
        this.ifbDestination = selector.ifbDestination;
        this.isoDestination = selector.isoDestination;
        this.noSpeakerDim = selector.noSpeakerDim;
        this.alwaysOnVisible = selector.alwaysOnVisible;
        this.hotKey = selector.hotKey;
        this.audioReceiveLevelGainStep = selector.audioReceiveLevelGainStep;

        this.alwaysOnVisible = selector.alwaysOnVisible;
        this.alwaysOnInvisible = selector.alwaysOnInvisible;
        this.ucReserved = selector.ucReserved;
    }

    /**
     * Copies only the client state, including visible and locked, and none of the descriptor
     * fields. It is the counterpart of update.
     */
    public void copyFrom(ClientSelectorDescriptor theClientSelectorDescriptor) {
        this.txOn = theClientSelectorDescriptor.isTxOn();
        this.rxOn = theClientSelectorDescriptor.isRxOn();
        this.callNotificationActive = theClientSelectorDescriptor.isCallNotificationActive();
        this.callNotificationOn = theClientSelectorDescriptor.isCallNotificationOn();
        this.voiceActive = theClientSelectorDescriptor.isVoiceActive();
        this.enabled = theClientSelectorDescriptor.isEnabled();
        this.visible = theClientSelectorDescriptor.isVisible();
        this.locked = theClientSelectorDescriptor.isLocked();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isTxOn() {
        return txOn;
    }

    public void setTxOn(boolean txOn)
    {
        this.txOn = txOn;
    }

    public boolean isRxOn() {
        return rxOn;
    }

    public void setRxOn(boolean rxOn)
    {
        this.rxOn = rxOn;
    }

    public boolean isCallNotificationActive() {
        return callNotificationActive;
    }

    public void setCallNotificationActive(boolean callNotificationActive)
    {
        this.callNotificationActive = callNotificationActive;
    }

    public boolean isCallNotificationOn() {
        return callNotificationOn;
    }

    public void setCallNotificationOn(boolean callNotificationOn)
    {
        this.callNotificationOn = callNotificationOn;
    }

    public boolean isVoiceActive() {
        return voiceActive;
    }

    public void setVoiceActive(boolean voiceActive) {
        this.voiceActive = voiceActive;
    }

    public void flipRxState() { rxOn = !rxOn; }

    public void flipTxState() { txOn = !txOn; }

    private boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
