/*
 * A selector tile for the call-waiting area turns touches on its image into RX, TX or SPLIT zones
 * and drives node state from presses and releases. A press starts a 200 ms hold-timer thread that,
 * if not interrupted, asks a SelectorTouchEventHandler to activate the selector. A release before
 * the timer ends toggles state at once, then type-specific rules run against the inherited
 * mLastUserMotion. Dragging off the image during the hold slides the tile out of its list and may
 * hide the call-waiting label. setTouchListener needs a layout that contains imgViewSelector.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.util.UserMotion;
import com.util.UserMotion.SelectorTouchType;

import java.lang.ref.WeakReference;

public class SelectorCallWaitingItem extends SelectorGridItem {

    private static final String LOG_TAG = "SelectorCallWaitingItem";

    /**
     * Static, so one flag is shared by every instance; this class only ever resets it to false, at
     * the end of ACTION_UP.
     */
    private static boolean selectorPressed = false;

    public static boolean isSelectorPressed () {
        return selectorPressed;
    }

    public SelectorCallWaitingItem(Context context, AttributeSet attrs, GridItemListener listener, Client client,
                                   SelectorDescriptor selectorDescriptor, LabelInfo labelInfo,
                                   SelectorGraphicsUtil grphUtil, Version libVersion) {
        super(context, attrs, listener, client, selectorDescriptor, labelInfo, grphUtil, libVersion);
    }

    @Override
    public void setTouchListener(final ClientSelectorDescriptor selectorDescriptor, final LabelInfo labelInfo) {
        // Created once per setTouchListener call and captured by the listener, so it holds hold
        // timers across all later events on this image, keyed by pointer id. A new ACTION_DOWN for
        // the same id replaces the earlier entry.
        final SparseArray<Thread> threadMap = new SparseArray<Thread>();
        final ImageView imgView = (ImageView) findViewById(R.id.imgViewSelector);
        imgView.setOnTouchListener(new View.OnTouchListener() {
           @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true still claims the gesture, so later events of the same gesture
                // reach this listener and are consumed the same way.
                if (!mClient.isConnected(labelInfo)) {
                    // Not connected: consume the touch without acting on it
                    return true;
                }

                ImageView selectorImg = (ImageView) view;
                UserMotion.SelectorTouchType touchType;

                int zoneWidth;
                int rxTxSplitFactor = 2;
                // The three-zone layout is used only when the client option is set and the
                // selector type is TALK_LISTEN; every other case gets two halves.
                boolean splitSelectorCenterZone = (mClient.getConfigurationData().getClientOptions()
                        .isSplitSelectorCenterZone()
                        && selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN));

                if (splitSelectorCenterZone) {
                    rxTxSplitFactor = 3;
                    // With a 300 px wide image, zoneWidth is 100: x below 100 gives RX, x above
                    // 200 gives TX, and 100 to 200 inclusive gives SPLIT.
                    zoneWidth = selectorImg.getWidth()/rxTxSplitFactor;
                    if (event.getX() < zoneWidth) {
                        touchType = SelectorTouchType.RX;
                    } else if (event.getX() > (rxTxSplitFactor - 1) * zoneWidth) {
                        touchType = SelectorTouchType.TX;
                    } else {
                        touchType = SelectorTouchType.SPLIT;
                    }
                }
                else {
                    // With a 300 px wide image, zoneWidth is 150: x of 150 or more gives TX,
                    // anything less gives RX.
                    zoneWidth = selectorImg.getWidth()/rxTxSplitFactor;
                    if (event.getX() >= zoneWidth) {
                        touchType = SelectorTouchType.TX;
                    } else {
                        touchType = SelectorTouchType.RX;
                    }
                }

                final int action = event.getAction();
                // Pointer index 0 is always used, so the map key is the first pointer's id even
                // for events that concern other pointers.
                final int key = event.getPointerId(0);

                // Built on every event with the zone and mLastUserMotion as they are now, but only
                // the ACTION_DOWN hold timer sends it a message.
                final SelectorTouchEventHandler latchingMsgHandler = new SelectorTouchEventHandler(touchType, selectorImg,
                        selectorDescriptor, labelInfo, mLastUserMotion,
                        new WeakReference<SelectorGridItem>(SelectorCallWaitingItem.this));

                // Masking strips the pointer-index bits; pointer-down and pointer-up actions match
                // no case and only return true.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.d(LOG_TAG, "ACTION_DOWN");

                        // If sleep is interrupted, the message is suppressed. An interrupt that
                        // arrives after the 200 ms have passed does not stop it.
                        Thread holdTimer = new Thread() {
                            @Override
                            public void run() {
                                boolean isInterrupted = false;
                                try {
                                    sleep(200);
                                } catch (InterruptedException e) {
                                    isInterrupted = true;
                                }
                                if (!isInterrupted) {
                                    latchingMsgHandler.sendEmptyMessage(SelectorTouchEventHandler.MSG_ACTIVATE_SELECTOR);
                                }
                            }
                        };

                        holdTimer.start();

                        Log.d(LOG_TAG, "created thread for key pointerId = " + key);
                        threadMap.put(key, holdTimer);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        Log.d(LOG_TAG, "ACTION_CANCEL");
                        Log.d(LOG_TAG, "event.getX() = " + event.getX() + ", event.getY() = " + event.getY() +
                                ", view.getWidth = " + view.getWidth() + ", view.getHeight() = " + view.getHeight());

                        // Relies on an earlier ACTION_DOWN having stored a thread for this pointer
                        // id, because SparseArray.get returns null for an absent key.
                        if (threadMap.get(key).isAlive() && !threadMap.get(key).isInterrupted()) {
                            Log.d(LOG_TAG, "ACTION_CANCEL: Trying to interrupt thread");
                            threadMap.get(key).interrupt();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        Log.d(LOG_TAG, "ACTION_MOVE");
                        Log.d(LOG_TAG, "event.getX() = " + event.getX() + ", event.getY() = " + event.getY() +
                                ", view.getWidth + " + view.getWidth() + ", view.getHeight() = " + view.getHeight());

                        // This acts only while the hold timer is still running, so leaving the
                        // image's bounds within 200 ms of the press cancels activation and removes
                        // the tile. The null touch type stored here makes a later ACTION_UP stop
                        // at the null check.
                        if ((event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 ||
                                event.getY() > view.getHeight())
                                && threadMap.get(key).isAlive() && !threadMap.get(key).isInterrupted()) {
                            Log.d(LOG_TAG, "ACTION_MOVE: Trying to interrupt thread");
                            threadMap.get(key).interrupt();
                            mLastUserMotion = new UserMotion(System.currentTimeMillis(), null);
                            removeSelector();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.d(LOG_TAG, "ACTION_UP");
                        // A live timer means the release came within about 200 ms of the press,
                        // which counts as a tap that toggles state directly.
                        if (threadMap.get(key) != null && threadMap.get(key).isAlive()) {
                            Log.d(LOG_TAG, "thread is still going, attempting to interrupt");
                            threadMap.get(key).interrupt();
                            // A tap on the centre zone toggles both directions, TX first and then
                            // RX.
                            if (touchType.equals(SelectorTouchType.SPLIT)) {
                                updateNodeState(selectorImg, SelectorTouchType.TX, selectorDescriptor, labelInfo);
                                updateNodeState(selectorImg, SelectorTouchType.RX, selectorDescriptor, labelInfo);
                            } else {
                                updateNodeState(selectorImg, touchType, selectorDescriptor, labelInfo);
                            }
                            mLastUserMotion = new UserMotion(System.currentTimeMillis(), touchType);

                        } else if (mLastUserMotion == null || mLastUserMotion.touchType == null) {
                            // The timer has already fired, and there is no recorded motion or it
                            // was cleared by a drag-out, so the rules below are skipped.
                            Log.d(LOG_TAG, "Last user touchType was null");
                            break;
                        }

                        // The rules below need more than 250 ms since mLastUserMotion. For
                        // example, a motion at t=1000 and a release at t=1200 gives 200, so
                        // nothing updates unless latching is disabled on a TX path. Straight after
                        // the tap branch the gap is near zero, so only those latch-disabled paths
                        // can pass.
                        final int BETWEEN_TX_RX_ALLOWANCE = 250; // milliseconds
                        switch (selectorDescriptor.selectorType) {
                            case TALK:
                                // TX updates when transmit is on and latching is disabled by
                                // either the descriptor or the label settings, or when the
                                // allowance has passed.
                                if (selectorDescriptor.isTxOn()
                                        && (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable
                                        || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis
                                            > BETWEEN_TX_RX_ALLOWANCE))) {
                                    updateNodeState(selectorImg, touchType, selectorDescriptor, labelInfo);
                                }
                                break;
                            case LISTEN:
                                // RX has no latch-disable shortcut; it needs receive on and the
                                // allowance passed.
                                if (selectorDescriptor.isRxOn()
                                        && (System.currentTimeMillis() - mLastUserMotion.timeStampMillis
                                            > BETWEEN_TX_RX_ALLOWANCE)) {
                                    updateNodeState(selectorImg, touchType, selectorDescriptor, labelInfo);
                                }
                                break;
                            case TALK_LISTEN:
                                // The zone comes from the recorded motion, not from where the
                                // finger was lifted, so the zone of the press governs the release.
                                touchType = mLastUserMotion.touchType;
                                // A SPLIT release checks TX and RX independently, so either, both
                                // or neither may update.
                                if (touchType.equals(SelectorTouchType.SPLIT)) {
                                    if (selectorDescriptor.isTxOn()
                                            && (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable
                                            || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis
                                                > BETWEEN_TX_RX_ALLOWANCE))) {
                                        updateNodeState(selectorImg, SelectorTouchType.TX, selectorDescriptor, labelInfo);
                                    }
                                    if (selectorDescriptor.isRxOn()
                                            && (System.currentTimeMillis() - mLastUserMotion.timeStampMillis
                                                > BETWEEN_TX_RX_ALLOWANCE)) {
                                        updateNodeState(selectorImg, SelectorTouchType.RX, selectorDescriptor, labelInfo);
                                    }
                                } else if (touchType.equals(SelectorTouchType.TX)) {
                                    if (selectorDescriptor.isTxOn()
                                            && (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable
                                            || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis
                                                > BETWEEN_TX_RX_ALLOWANCE))) {
                                        updateNodeState(selectorImg, SelectorTouchType.TX, selectorDescriptor, labelInfo);
                                    }
                                } else {
                                    // Reached for RX, where touchType is the recorded zone, and it
                                    // follows the same rule as LISTEN.
                                    if (selectorDescriptor.isRxOn()
                                            && (System.currentTimeMillis() - mLastUserMotion.timeStampMillis
                                                > BETWEEN_TX_RX_ALLOWANCE)) {
                                        updateNodeState(selectorImg, touchType, selectorDescriptor, labelInfo);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        selectorPressed = false;
                       break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Plays the slide_out animation on the image's RelativeLayout, then removes this tile from its
     * list once the animation ends. It assumes a fixed view hierarchy above
     * relativeLayoutSelector, which every getParent cast below depends on.
     */
    protected void removeSelector() {

        final RelativeLayout layoutImgParent = (RelativeLayout) this.findViewById(R.id.relativeLayoutSelector);
        // The RelativeLayout's parent is the SelectorGridItem and that item's parent is the list,
        // so this is the list holding the tiles.
        final LinearLayout layoutSelectorParent = (LinearLayout) (layoutImgParent.getParent().getParent());

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);

        anim.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {

                // The Handler uses the calling thread's looper; posting moves the removal out of
                // the animation callback into a later message.
                Handler removeSelectHandler = new Handler();
                removeSelectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The removed view is the tile that contains the animated layout, taken
                        // from the same parent chain used above.
                        layoutSelectorParent.removeView((SelectorGridItem)(layoutImgParent.getParent()));

                        // Two levels above the list is the call-waiting section, which holds the
                        // label to show or hide.
                        LinearLayout callWaitingSection = (LinearLayout) (layoutSelectorParent.getParent().getParent());
                        TextView textViewCallWaiting = (TextView) callWaitingSection
                                .findViewById(R.id.textViewCallWaiting);
                        // The label is hidden once the last tile is removed and shown while any
                        // tile remains.
                        textViewCallWaiting.setVisibility((layoutSelectorParent.getChildCount() == 0)?
                                View.GONE:View.VISIBLE);
                        callWaitingSection.invalidate();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        layoutImgParent.startAnimation(anim);
        // This invalidate runs right after the animation starts; the actual removal happens later,
        // in the posted runnable.
        layoutSelectorParent.invalidate();
    }
}
