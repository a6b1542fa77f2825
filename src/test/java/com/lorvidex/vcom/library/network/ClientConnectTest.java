/*
 * Checks how Client's connect behaves when nothing listens on a loopback port. One test reloads
 * the library classes in a loader that enables assertions and drives the connect action through
 * reflection, because those copies are types distinct from the test's own imports. The other test
 * calls connect directly and checks that the failure leaves the connection pending with one retry
 * spent.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertEquals;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;

/** A connect to a loopback port on which nothing listens. */
public class ClientConnectTest {

    /**
     * Binds a free loopback port and closes it at once, so a connect to the returned port is
     * refused.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return server.getLocalPort();
        }
    }

    /** The eleven parameters that ACTION_CONNECT_JAVA reads. */
    private static HashMap<String, Object> connectParameters(int port) {
        // Every key is put, even with a null value, so the map holds all eleven.
        HashMap<String, Object> p = new HashMap<>();
        p.put("handler", null);
        p.put("loginName", "alice");
        p.put("loginPassword", "alice");
        p.put("serverAddress", "127.0.0.1");
        p.put("serverPort", port);
        p.put("secondaryAddress", null);
        p.put("secondaryPort", -1);
        p.put("clientAddress", null);
        p.put("version", null);
        p.put("processorStatistics", null);
        p.put("cmdLineArgs", new String[0]);
        return p;
    }

    /** Loads the library's classes anew, with assertions enabled (tests run with them off). */
    private static ClassLoader assertingLoader() {
        // The loader defines library-package classes itself from the parent's class files and
        // hands every other name to the parent, so JDK types such as HashMap stay shared.
        ClassLoader loader = new ClassLoader(ClientConnectTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.lorvidex.vcom.library.")) {
                    return super.loadClass(name, resolve);
                }
                // Locking per name and checking findLoadedClass first means a class is defined
                // only once; defining it a second time would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] b = in.readAllBytes();
                            c = defineClass(name, b, 0, b.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }
            }
        };
        // A loader's default assertion status applies to classes it initialises afterwards, so it
        // is set before any library class is loaded through this loader.
        loader.setDefaultAssertionStatus(true);
        return loader;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void connectActionWithAllItsParametersPassesItsAssertions() throws Exception {
        ClassLoader loader = assertingLoader();
        // These Class objects come from the asserting loader, so the client is built and called by
        // reflection; a cast to the test's own Client would fail.
        Class<?> clientClass = loader.loadClass(Client.class.getName());
        Class style = loader.loadClass(UserInterfaceOptions.SelectorStyle.class.getName());
        Class size = loader.loadClass(UserInterfaceOptions.SelectorSize.class.getName());
        Class messageType = loader.loadClass(ClientMessageType.class.getName());
        Object client = clientClass.getConstructor(style, size)
                .newInstance(Enum.valueOf(style, "MODERN"), Enum.valueOf(size, "MEDIUM"));

        // HashMap comes from the parent loader, so the method is looked up with the test's own
        // HashMap class.
        Object result = clientClass.getMethod("doClientAction", messageType, HashMap.class)
                .invoke(client, Enum.valueOf(messageType, "ACTION_CONNECT_JAVA"), connectParameters(closedPort()));

        assertEquals("Unable to connect to server", result);
    }

    @Test
    public void failedConnectWithRetriesLeftEndsPendingWithItsReason() throws Exception {
        Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.MEDIUM);
        // With one retry left, the failed attempt should spend it.
        client.m_connectionRetries = 1;

        String result = client.connect(new AbstractNetworkEventHandler() { }, "alice", "alice", "127.0.0.1", closedPort(),
                null, -1, null, null, null, new String[0]);

        assertEquals("Unable to connect to server", result);
        // The failure leaves the status pending and the retry count at 0, down from the 1 set
        // above.
        assertEquals(Client.ConnectionStatus.CONNECTION_PENDING, client.m_connectionStatus);
        assertEquals(0, client.m_connectionRetries);
    }
}
