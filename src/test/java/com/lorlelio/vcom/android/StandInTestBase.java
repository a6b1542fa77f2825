package com.lorlelio.vcom.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.intercom.IntercomServer;

/**
 * Plays the host's part for the app's jobs: runs the stand-in intercom server on a free loopback
 * port in this JVM, drives the login screen, starts the activities the app asks for and keeps the
 * main looper (and Robolectric's clock, which the library's timers read) running in step with
 * real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected IntercomServer server;
    protected File site;
    protected ActivityController<LorlelioLogin> loginController;
    protected ActivityController<ControlPanelActivity> panelController;

    /** Starts the stand-in with the example site, each extra line ("key = value") overriding it. */
    protected void startServer(String... siteLines) throws IOException {
        site = folder.newFile("site.properties");
        Files.copy(new File("stubs/intercom-server/example-site.properties").toPath(), site.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        appendSite(siteLines);
        server = new IntercomServer(0, site);
        server.start();
    }

    protected void appendSite(String... siteLines) throws IOException {
        try (Writer w = new FileWriter(site, true)) {
            for (String line : siteLines) {
                w.write("\n" + line + "\n");
            }
        }
    }

    /** Runs the main looper for about the given time, advancing the clock with it. */
    protected void pump(long millis) {
        for (long i = 0; i < millis / 10; i++) {
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds; fails after about timeoutMillis. */
    protected void pumpUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        for (long i = 0; i < timeoutMillis / 10 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits for a line of the stand-in's log that matches the regular expression. */
    protected void awaitServerLog(String regex) {
        pumpUntil("server log " + regex, 10000,
                () -> server.getLog().stream().anyMatch(line -> line.matches("(?s).*" + regex + ".*")));
    }

    protected LorlelioLogin startLogin() {
        loginController = Robolectric.buildActivity(LorlelioLogin.class).setup();
        return loginController.get();
    }

    /** Types the server, port, name and password into the login screen. */
    protected void typeLogin(String address, String port, String name, String password) {
        LorlelioLogin login = loginController.get();
        ((EditText) login.findViewById(R.id.editTextServerAddress)).setText(address);
        ((EditText) login.findViewById(R.id.editTextServerPort)).setText(port);
        ((EditText) login.findViewById(R.id.editTextLoginName)).setText(name);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(password);
    }

    /** Logs in as a site user through the login screen and opens the control panel it starts. */
    protected ControlPanelActivity logIn(String name, String password) {
        pressLoginAs(name, password);
        return awaitControlPanel();
    }

    /** Types the stand-in's address and port with the given name and password, and presses Login. */
    protected void pressLoginAs(String name, String password) {
        if (loginController == null) {
            startLogin();
        }
        typeLogin("127.0.0.1", String.valueOf(server.getPort()), name, password);
        pressLogin();
    }

    protected void pressLogin() {
        loginController.get().findViewById(R.id.buttonLogin).performClick();
    }

    /** Whether the login's progress dialog is up, that is a login is running. */
    protected static boolean loginInProgress() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Starts the stand-in and logs in as alice, whose grid shows her four selectors. */
    protected ControlPanelActivity logInAlice(String... siteLines) throws IOException {
        startServer(siteLines);
        ControlPanelActivity panel = logIn("alice", "alice");
        pumpUntil("the grid", 5000, () -> grid().getChildCount() == 4);
        return panel;
    }

    /** Waits for the login to start the control panel, without bringing that up. */
    protected void awaitControlPanelStarted() {
        pumpUntil("the control panel to be started", 15000,
                () -> shadowOf(loginController.get()).peekNextStartedActivity() != null);
    }

    /** Waits for the login to start the control panel, then brings that up as the host would. */
    protected ControlPanelActivity awaitControlPanel() {
        awaitControlPanelStarted();
        Intent intent = shadowOf(loginController.get()).getNextStartedActivity();
        loginController.pause().stop();
        panelController = Robolectric.buildActivity(ControlPanelActivity.class, intent).setup();
        pump(200);
        return panelController.get();
    }

    /** After the control panel finished itself, returns to the login screen as the host would. */
    protected LorlelioLogin returnToLogin() {
        pumpUntil("the control panel to finish", 10000, () -> panelController.get().isFinishing());
        panelController.pause().stop().destroy();
        panelController = null;
        loginController.restart().start().resume();
        pump(100);
        return loginController.get();
    }

    protected GridView grid() {
        return (GridView) panelController.get().findViewById(R.id.myGrid);
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Ends what a test left running (connection, audio threads, server) and resets the app's
     * process-wide state, since every test stands for a new start of the app.
     */
    @After
    public void tearDownHost() throws Exception {
        if (Login.getAndroidClient() != null) {
            Login.getAndroidClient().doClientAction(
                    com.lorvidex.vcom.library.common.ClientMessageType.ACTION_SHUTDOWN, null);
        }
        if (Login.networkEventHandler != null) {
            try {
                Login.networkEventHandler.stopAudioRxTx();
            } catch (NullPointerException notStarted) {
                // no audio threads were started
            }
        }
        Thread loginThread = (Thread) staticField(Login.class, "loginThread").get(null);
        if (loginThread != null) {
            loginThread.join(20000);
        }
        if (server != null) {
            server.stop();
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (String name : new String[] {"showingProgressDialog", "loginThread", "loginRunnable",
                "interruptLogin", "justLoggedOut", "nextLoginType"}) {
            Field f = staticField(Login.class, name);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
        for (String name : new String[] {"created", "wakeLock", "wifiLock", "forceLogout"}) {
            Field f = staticField(ControlPanelActivity.class, name);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
        NetworkEventHandler.registerControlPanel(null);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
