/* Stand-in for the intercom server (NOT the real server), from the client code and PROTOCOL.md: one client connection. */
package standin.intercom;

import java.io.*;
import java.net.*;
import java.util.*;

/** One connection. The non-final fields are only used while holding the server's lock (or by its own reader thread before login). */
final class Session implements Runnable {
	/** Silence after which a client is dropped (it sends a keep-alive every 1.25 s when idle). */
	static final int READ_TIMEOUT_MS = 10000;

	final IntercomServer server;
	final Socket socket;
	final String peer;
	private final OutputStream out;
	private int pacedBytes;

	String name; // set when the login is accepted
	Site.User user; // as at login: user.index is the clientId
	short labelId; // the id of the own client label
	boolean complete; // CLIENT_LOGIN_COMPLETE sent
	byte[] sentBitmap;
	final Map<Integer, byte[]> sent = new HashMap<>(); // last structure sent, by message id
	final Map<Short, byte[]> sentLabels = new HashMap<>();
	final Set<Short> talks = new LinkedHashSet<>(), listens = new LinkedHashSet<>();
	final Set<Short> panel = new LinkedHashSet<>(); // label ids on this client's selectors
	InetSocketAddress udp; // registered audio endpoint
	long regTime, rx, lost, lastRx, lastAudio;
	int lastSeq = Integer.MIN_VALUE;
	boolean streaming;
	short txSeq; // packet ids towards this client (first = 1)
	Session current; // talker this client hears now
	final Set<Session> receivers = new LinkedHashSet<>();

	Session(IntercomServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = socket.getOutputStream();
		this.peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(READ_TIMEOUT_MS);
	}

	String who() {
		return name != null ? name : peer;
	}

	/** Sends one frame; a write error closes the connection (the reader thread then cleans up). */
	void send(int id, int detail, byte[] payload) {
		byte[] f = Wire.frame(id, detail, payload);
		try {
			synchronized (out) {
				out.write(f);
				out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	/** As send, pausing after every 16 KB so bursts stay far below the client's 50 KB receive buffer. */
	void sendPaced(int id, int detail, byte[] payload) {
		send(id, detail, payload);
		if ((pacedBytes += Wire.OVERHEAD + (payload == null ? 0 : payload.length)) > 16000) {
			pacedBytes = 0;
			try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	void close() {
		try { socket.close(); } catch (IOException ignored) { /* closed already */ }
	}

	@Override
	public void run() {
		String reason = "closed";
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				Wire.Frame f = new Wire.Frame(in);
				if (f.badMarker) server.log(who() + ": message " + f.id + " with a bad start marker ignored");
				else server.handle(this, f);
			}
		} catch (IOException | RuntimeException e) {
			reason = e instanceof EOFException ? "closed by client" : socket.isClosed() ? "closed by server"
					: e instanceof SocketTimeoutException ? "silent for " + READ_TIMEOUT_MS + " ms" : e.toString();
		} finally {
			close();
			server.closed(this, reason);
		}
	}
}
