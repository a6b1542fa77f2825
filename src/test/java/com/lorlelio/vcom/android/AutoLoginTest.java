/*
 * Checks automatic login two ways: from preferences stored before the login screen starts, and
 * from ticking the checkbox, where a refused login is retried once the main looper's clock passes
 * Login.AUTO_LOGIN_DELAY_IN_MS.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AutoLoginTest extends StandInTestBase {

    @Test
    public void storedAutoLoginLogsInAtStart() throws Exception {
        startServer();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the preferences are in place before startLogin creates the
        // screen that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_login_automatically), true)
                .putString(app.getString(R.string.pref_login_name), "bob")
                .putString(app.getString(R.string.pref_login_password), "bob")
                .putString(app.getString(R.string.pref_server_address), "127.0.0.1")
                .putInt(app.getString(R.string.pref_server_port), server.getPort()).commit();
        startLogin();
        ControlPanelActivity panel = awaitControlPanel();
        assertTrue(panel.getTitle().toString().endsWith(" - Bob"));
    }

    @Test
    public void tickingAutoLoginLogsInAndRetriesAFailureAfterTheDelay() throws Exception {
        startServer();
        startLogin();
        typeLogin("127.0.0.1", String.valueOf(server.getPort()), "alice", "wrong");
        // No Login press follows: ticking the box alone starts the login that the server then
        // refuses.
        loginController.get().findViewById(R.id.checkBoxAutoLogin).performClick();
        awaitServerLog("alice: LOGIN_REJECTED");
        pumpUntil("the login to fail", 10000, () -> !loginInProgress());
        ((EditText) loginController.get().findViewById(R.id.editTextLoginPassword)).setText("alice");
        // idleFor advances the main looper's clock: 200 ms short of the delay nothing may start,
        // and 100 ms past it the retry must be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Login.AUTO_LOGIN_DELAY_IN_MS - 200));
        assertFalse("retried before the delay", loginInProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("not retried after the delay", loginInProgress());
        assertTrue(awaitControlPanel().getTitle().toString().endsWith(" - Alice"));
    }
}
