/*
 * Delivers a hold message and a scroll message straight to a SelectorTouchEventHandler whose grid
 * item reference is already cleared; the test passes if neither call throws.
 */
package com.lorlelio.vcom.android;

import android.os.Message;

import com.lorlelio.vcom.android.controlpanel.SelectorGridItem;
import com.lorlelio.vcom.android.controlpanel.SelectorTouchEventHandler;
import com.util.UserMotion;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelFaultsTest {

    @Test
    public void holdAndScrollMessagesForAGridItemThatIsGoneDoNothing() {
        // The grid item was collected while its hold timer's message was still queued.
        WeakReference<SelectorGridItem> gone = new WeakReference<SelectorGridItem>(null);
        // The other four arguments are null, so the handler must stop before touching any of them
        // once the reference yields null.
        SelectorTouchEventHandler handler = new SelectorTouchEventHandler(UserMotion.SelectorTouchType.TX,
                null, null, null, null, gone);
        handler.handleMessage(Message.obtain(handler, SelectorTouchEventHandler.MSG_ACTIVATE_SELECTOR));
        handler.handleMessage(Message.obtain(handler, SelectorTouchEventHandler.MSG_SCROLL_GRID));
    }
}
