/*
 * Runs ConnectionThread and ServerConnectionHandler against a loopback socket whose server end has
 * been closed, recording each network event type the handler passes on. The thread is either run
 * directly on the test thread or started through createConnectionThread. Each test checks which
 * events arrived and whether the handler still counts the connection as active.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connections to a loopback server whose end closes at once. */
public class ConnectionThreadTest {

    private ServerSocket server;
    private final Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.MEDIUM);
    /**
     * Copy-on-write, so events added from a connection thread can be read safely from the test
     * thread.
     */
    private final List<NetworkEventType> events = new CopyOnWriteArrayList<>();
    private ServerConnectionHandler handler;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection each
        // test makes.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        handler = new ServerConnectionHandler(new AbstractNetworkEventHandler() {
            @Override
            public void handleMessage(NetworkEvent evt) {
                events.add(evt.getNetworkEventType());
            }
        }, client, new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.LORLELIO), null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** A connected socket whose server end has been closed. */
    private Socket droppedSocket() throws Exception {
        Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
        // The server end is accepted and closed at once, so reads on the returned socket reach end
        // of stream.
        server.accept().close();
        return socket;
    }

    private void awaitEvent() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, and returns as soon as an event arrives; it
        // never fails by itself.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 20000)
    public void disconnectReachesAHandlerTheThreadAttachedItself() throws Exception {
        Socket socket = droppedSocket();

        // The instance initialiser attaches the handler from inside the subclass, and run()
        // executes on the test thread, so the events are in place when it returns.
        new ConnectionThread(socket, null, client) {
            {
                attachConnectionHandler(handler);
            }
        }.run();

        assertEquals(Collections.singletonList(NetworkEventType.UNEXPECTED_DISCONNECT), events);
        assertFalse(handler.isConnectionActive());
    }

    @Test(timeout = 20000)
    public void threadWithoutHandlerEndsQuietly() throws Exception {
        // With no handler attached, run must end without reporting any event.
        new ConnectionThread(droppedSocket(), null, client).run();

        assertEquals(Collections.emptyList(), events);
    }

    @Test(timeout = 20000)
    public void connectionWhoseStreamsCannotOpenEndsAsUnexpectedDisconnect() throws Exception {
        Socket socket = droppedSocket();
        // Closing the client socket as well makes opening its streams fail.
        socket.close();

        // createConnectionThread runs on its own thread, so if it blocks, the join below times out
        // and the assertion reports it instead of the test hanging.
        Thread caller = new Thread(() -> handler.createConnectionThread(socket, client));
        caller.start();
        caller.join(10000);
        assertFalse("createConnectionThread still waiting", caller.isAlive());

        awaitEvent();
        assertEquals(Collections.singletonList(NetworkEventType.UNEXPECTED_DISCONNECT), events);
        assertFalse(handler.isConnectionActive());
    }
}
