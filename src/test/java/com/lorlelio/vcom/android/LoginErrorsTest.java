/*
 * Checks that the login screen refuses bad input with a toast before connecting, and that a
 * refused password leaves the user on that screen.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LoginErrorsTest extends StandInTestBase {

    @Test
    public void missingOrInvalidFieldsGiveTheirToastAndNoConnection() throws Exception {
        startServer();
        startLogin();
        String port = String.valueOf(server.getPort());
        // Each row is address, port, login name and the expected toast; the password stays
        // "alice", and both a zero and a non-numeric port fail.
        String[][] cases = {
            {"127.0.0.1", port, "", "Please enter a login name."},
            {"", port, "alice", "Please enter a valid server address."},
            {"127.0.0.1", "0", "alice", "Please enter a valid server port number."},
            {"127.0.0.1", "x", "alice", "Please enter a valid server port number."},
        };
        for (String[] c : cases) {
            typeLogin(c[0], c[1], c[2], "alice");
            pressLogin();
            assertEquals(c[3], latestToast());
        }
        // The pause gives any stray connection time to reach the server log before asserting that
        // none did.
        pump(1000);
        assertFalse(server.getLog().toString(), server.getLog().stream().anyMatch(l -> l.endsWith(": connected")));
        assertNull(shadowOf(loginController.get()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndStaysOnTheLoginScreen() throws Exception {
        startServer();
        pressLoginAs("alice", "wrong");
        // The test waits for the server's refusal, then for the login attempt to end, before
        // reading the toast.
        awaitServerLog("alice: LOGIN_REJECTED code 1");
        pumpUntil("the login to fail", 10000, () -> !loginInProgress());
        assertEquals("Provided user name and/or password is invalid!", latestToast());
        pump(500);
        assertNull(shadowOf(loginController.get()).getNextStartedActivity());
        assertFalse(loginController.get().isFinishing());
    }
}
