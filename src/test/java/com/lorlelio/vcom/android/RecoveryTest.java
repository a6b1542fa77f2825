package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvidex.vcom.library.common.Common;

import org.junit.Test;

public class RecoveryTest extends StandInTestBase {

    @Test
    public void droppedConnectionReturnsToLoginAndRecoveryLogsInAgain() throws Exception {
        startServer();
        // A drop after the login has started the panel, before the panel resumes: the panel logs
        // out as it comes up, and the login screen logs in again.
        pressLoginAs("alice", "alice");
        awaitControlPanelStarted();
        server.drop("alice");
        pumpUntil("the drop to reach the app", 10000, () -> Login.nextLoginType == Common.LoginType.RECOVERY);
        awaitControlPanel();
        returnToLogin();
        awaitControlPanel();
        pump(1000);
        server.drop("alice");
        pumpUntil("the lost-connection toast", 10000,
                () -> "Warning: connection to VCOM server has been lost".equals(latestToast()));
        // The first recovery try is refused; the next one, 5 s later, gets through.
        appendSite("user.alice.password = changed");
        server.reload();
        returnToLogin();
        awaitServerLog("alice: LOGIN_REJECTED");
        appendSite("user.alice.password = alice");
        server.reload();
        ControlPanelActivity panel = awaitControlPanel();
        assertTrue(panel.getTitle().toString().endsWith(" - Alice"));
        assertEquals(3, server.getLog().stream().filter(l -> l.startsWith("alice: LOGIN_COMPLETE")).count());
    }
}
