/*
 * Carries one touch's zone, image, descriptor and label, and applies the hold-timer outcome to the
 * grid item that created it, on the thread that built the handler. MSG_ACTIVATE_SELECTOR toggles
 * the selector and stamps the last motion. MSG_SCROLL_GRID clears the motion's touch type and lets
 * parent views intercept touches again.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.util.UserMotion;

import java.lang.ref.WeakReference;

public class SelectorTouchEventHandler extends Handler {

	private static String LOG_TAG = "ControlPanelTouchEventHandler";
	private UserMotion.SelectorTouchType touchType;
	private ImageView imgView;
	private ClientSelectorDescriptor selectorDescriptor;
	private LabelInfo labelInfo;
	/**
	 * Held weakly, so a queued message does not keep the grid item reachable.
	 */
	private WeakReference<SelectorGridItem> refGridItem;
	public static final int MSG_ACTIVATE_SELECTOR = 0;
	public static final int MSG_SCROLL_GRID = 1;
	public static final int MSG_REMOVE = 2;

	public SelectorTouchEventHandler(UserMotion.SelectorTouchType type, ImageView imgView, ClientSelectorDescriptor selectDesc,
			LabelInfo labInfo, UserMotion lastMotion, WeakReference<SelectorGridItem> refGridItem) {
		touchType = type;
		this.imgView = imgView;
		this.selectorDescriptor = selectDesc;
		this.labelInfo = labInfo;
		this.refGridItem = refGridItem;
	}
	
	
	
	@Override
	public void handleMessage(Message msg) {	
		// The grid item may have been collected while this message was queued; nothing is left to update.
		if (refGridItem.get() == null) {
			return;
		}
		if (msg.what == MSG_ACTIVATE_SELECTOR) {
			Log.d(LOG_TAG, "Updating selector from SelectorTouchEventHandler");
			if (touchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
				refGridItem.get().updateNodeState(imgView, UserMotion.SelectorTouchType.TX, selectorDescriptor, labelInfo);
				refGridItem.get().updateNodeState(imgView, UserMotion.SelectorTouchType.RX, selectorDescriptor, labelInfo);
			} else {
				refGridItem.get().updateNodeState(imgView, touchType, selectorDescriptor, labelInfo);
			}
									
			// The zone and time stamped here let the later release decide, by its 250 ms rule,
			// whether to turn the selector back off.
			refGridItem.get().mLastUserMotion = new UserMotion(System.currentTimeMillis(), touchType);
		} else if (msg.what == MSG_SCROLL_GRID) {
			Log.d(LOG_TAG, "Scrolling selector");
			// A null touch type makes a later release with no live timer return early.
			refGridItem.get().mLastUserMotion = new UserMotion(System.currentTimeMillis(), null);
			refGridItem.get().mGridItemListener.onGridItemRequestDisallowInterceptTouchEvent(false); // Since user was not interacting with the selector, allow any parent view to scroll
		}
	}
}
