/*
 * Drives the app's default uncaught-exception handler by hand and checks that it ends with
 * System.exit(0) and starts CrashNotificationActivity with a report in the "trace" extra. One test
 * crashes a logged-in panel, the other a panel whose onCreate failed; a temporary security manager
 * turns the exit into an exception so the test outlives it.
 */
package com.lorlelio.vcom.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CrashReportTest extends StandInTestBase {

    /** Lets everything but System.exit, which the crash handler ends with. */
    private static class NoExit extends SecurityManager {
        /**
         * Both checkPermission overloads are empty, so installing this manager denies nothing,
         * including the later setSecurityManager(null).
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * Throwing here aborts System.exit, and the message carries the status for the assertion.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    @Test
    public void uncaughtExceptionOnThePanelShowsTheCrashScreenWithTheTrace() throws Exception {
        startServer();
        ControlPanelActivity panel = logIn("alice", "alice");
        pumpUntil("the audio threads", 5000, () -> NetworkEventHandler.threadTx != null);
        // What the runtime does with an exception the main thread does not catch.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        System.setSecurityManager(new NoExit());
        try {
            // Called directly with the main thread, as the runtime would after an uncaught throw;
            // the handler must not return normally.
            handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("panel crash"));
            fail("the crash handler returned");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The server seeing a client close shows the handler shut the connection before exiting.
        awaitServerLog("alice: dropped \\(closed by client\\)");
        Intent intent = shadowOf(panel).getNextStartedActivity();
        assertEquals(CrashNotificationActivity.class.getName(), intent.getComponent().getClassName());
        CrashNotificationActivity crash = Robolectric.buildActivity(CrashNotificationActivity.class, intent).setup().get();
        String trace = ((TextView) crash.findViewById(R.id.textViewCrashTrace)).getText().toString();
        // The report begins with the platform release and API level, and later holds the server
        // version line, a blank line and the exception's own toString.
        assertTrue(trace, trace.startsWith("Android version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n"));
        assertTrue(trace, trace.contains("\nServer Version: 4.0.6.0\n\njava.lang.IllegalStateException: panel crash\n"));
        // The exception was created in this test method, so its stack frames name this class.
        assertTrue(trace, trace.contains("at " + getClass().getName()));
    }

    @Test
    public void crashWhileThePanelIsCreatedStillShowsTheCrashScreen() throws Exception {
        // A panel whose onCreate fails before its fragment is added or its version is known.
        RuntimeException failure = null;
        try {
            // Built with an empty Intent and no login behind it, onCreate is expected to throw;
            // the caught exception is then handed to the crash handler.
            Robolectric.buildActivity(ControlPanelActivity.class, new Intent()).create();
        } catch (RuntimeException e) {
            failure = e;
        }
        assertTrue("onCreate did not fail", failure != null);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        System.setSecurityManager(new NoExit());
        try {
            handler.uncaughtException(Looper.getMainLooper().getThread(), failure);
            fail("the crash handler returned");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // No panel instance exists here, so the started activity is looked for on the application.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashNotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("trace"), intent.getStringExtra("trace").startsWith("Android version: "));
    }
}
