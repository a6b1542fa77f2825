/*
 * Logs in, latches talk on a selector, then logs out through the menu item and through the back
 * key, checking the confirmation dialog, that both audio threads stop and that the login screen
 * returns with the name kept. Both passes reuse one server.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutTest extends AudioJobTestBase {

    @Test
    public void menuLogoutAndBackKeyAskThenLogOut() throws Exception {
        startServer();
        for (boolean backKey : new boolean[] {false, true}) {
            ControlPanelActivity panel = logIn("alice", "alice");
            pumpUntil("the audio threads", 5000, () -> NetworkEventHandler.threadTx != null
                    && NetworkEventHandler.threadTx.isAlive() && NetworkEventHandler.threadRx.isAlive());
            // The talk latched before the earlier logout does not turn this login's mic on.
            pumpUntil("the grid", 5000, () -> grid().getChildCount() == 4);
            pump(300);
            // Neither the recorder nor the microphone button may be on at the start of a pass.
            assertFalse(Login.networkEventHandler.isRecording());
            assertEquals(R.drawable.btn_mic_off, shadowOf(((ImageView) panel.findViewById(R.id.buttonMicrophone))
                    .getDrawable()).getCreatedFromResId());
            // The fourth selector, tapped on its talk half, must make the server log talk starting
            // before the logout.
            tapTalk(selector(3));
            awaitServerLog("alice: TALK_ON label 202");
            // The threads are held here because the logout is checked by their being dead,
            // whatever the static fields hold afterward.
            Thread tx = NetworkEventHandler.threadTx;
            Thread rx = NetworkEventHandler.threadRx;
            // Clearing the log keeps the second pass from matching the first pass's dropped line.
            server.clearLog();
            if (backKey) {
                panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                shadowOf(panel).clickMenuItem(R.id.menuItemLogout);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Logout?", shadowOf(dialog).getTitle().toString());
            assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertTrue(dialog.isShowing());
            assertFalse(panel.isFinishing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs what the Yes click posted; both threads must already be
            // dead after that.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("audio threads still running", tx.isAlive() || rx.isAlive());
            awaitServerLog("alice: dropped \\(closed by client\\)");
            LorlelioLogin login = returnToLogin();
            assertEquals("alice", ((EditText) login.findViewById(R.id.editTextLoginName)).getText().toString());
        }
    }
}
