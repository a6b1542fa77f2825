/* Stand-in for the intercom server (NOT the real server), written from the client code in this repository and
 * the team's notes on the wire protocol as that code speaks it (PROTOCOL.md, whose sections the comments cite), so
 * that the app's login, selector and audio code can run.
 * Usage: java -cp target/classes standin.intercom.IntercomServer PORT SITEFILE
 * TCP data and UDP audio both use PORT (0 = a free port). Console: reload | drop NAME | quit. */
package standin.intercom;

import com.lorvidex.vcom.library.common.CRC16;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

/** The server. Sessions and their state change only under this object's lock. */
public final class IntercomServer {
	/** Sent in CLIENT_LOGIN_ACCEPTED: 4.0.6.0, so clients use UI options and v5 status requests. */
	public static final int SERVER_VERSION = 0x40600000;
	static final long KEEP_ALIVE_MS = 800, TALKER_SWITCH_MS = 200, STREAM_GAP_MS = 1000;
	/** Smallest payload of each handled client message (PROTOCOL.md 2, 4); shorter ones are ignored. */
	private static final Map<Integer, Integer> MIN_SIZE = Map.of(Wire.COMPAT_REQUEST, 8, Wire.TALK_ON, 2, Wire.TALK_OFF, 2,
			Wire.LISTEN_ON, 2, Wire.LISTEN_OFF, 2, Wire.STATUS_REQUEST, 20, Wire.VOICE_DETECTION, 1, Wire.SELECTORS, 28, Wire.CLIENT_OPTIONS, 26);

	private final int requestedPort;
	private final File siteFile;
	private volatile Site site;
	private volatile boolean running;
	private ServerSocket tcp;
	private DatagramSocket udp;
	private ScheduledExecutorService timer;
	private final List<Session> sessions = new ArrayList<>();
	private final List<String> log = new ArrayList<>();

	/** Reads the site file (and throws its errors); start() opens the sockets. */
	public IntercomServer(int port, File siteFile) throws IOException {
		if (port < 0 || port > 65535) throw new IllegalArgumentException("port " + port);
		this.requestedPort = port;
		this.siteFile = siteFile;
		this.site = Site.load(siteFile);
	}

	// ---------------------------------------------------------------- API

	/** Binds TCP and UDP to the port on all interfaces; port 0 picks one free for both. Call once. */
	public synchronized void start() throws IOException {
		if (tcp != null) throw new IllegalStateException("started already");
		for (int attempt = 0; udp == null; attempt++) {
			tcp = new ServerSocket(requestedPort);
			try {
				udp = new DatagramSocket(tcp.getLocalPort());
			} catch (SocketException e) { // that UDP port is taken: with port 0, try another
				tcp.close();
				if (requestedPort != 0 || attempt > 20) throw e;
			}
		}
		running = true;
		thread("intercom-accept", this::acceptLoop, false);
		thread("intercom-udp", this::udpLoop, true);
		timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "intercom-keepalive"); t.setDaemon(true); return t; });
		timer.scheduleAtFixedRate(this::keepAlive, KEEP_ALIVE_MS, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
		log("server: listening on port " + getPort() + " (TCP data and UDP audio), site " + siteFile);
	}

	/** Closes the sockets and all client connections. */
	public void stop() {
		List<Session> all;
		synchronized (this) {
			if (!running) return;
			running = false;
			all = new ArrayList<>(sessions);
			timer.shutdownNow();
			udp.close();
		}
		try { tcp.close(); } catch (IOException ignored) { /* closing anyway */ }
		all.forEach(Session::close);
		log("server: stopped");
	}

	/** Re-reads the site file and sends each logged-in client every structure that changed for it. */
	public void reload() throws IOException {
		Site n;
		try {
			n = Site.load(siteFile);
		} catch (IOException e) {
			log("server: reload failed, keeping the old site: " + e.getMessage());
			throw e;
		}
		List<String> lines = new ArrayList<>();
		synchronized (this) {
			site = n;
			for (Session s : sessions) {
				if (!s.complete) continue;
				List<String> sent = configure(s, n);
				lines.add(s.name + ": reload sent " + (sent.isEmpty() ? "nothing (no change)" : String.join(", ", sent)));
			}
			prune();
		}
		log("server: site reloaded (" + n.users.size() + " users, " + n.labels.size() + " labels)");
		lines.forEach(this::log);
	}

	/** Closes the named user's connection; false if that user is not logged in. */
	public boolean drop(String name) {
		Session s;
		synchronized (this) { s = byName(name); }
		if (s != null) { log("server: dropping " + name); s.close(); }
		return s != null;
	}

	/** The TCP data port, the real one when 0 was asked for. */
	public int getPort() { return tcp.getLocalPort(); }

	/** The UDP audio port told to clients in SYSTEM_OPTIONS: always equal to getPort(). */
	public int getUdpPort() { return udp.getLocalPort(); }

	/** Users logged in now. */
	public synchronized List<String> getLoggedIn() {
		List<String> names = new ArrayList<>();
		for (Session s : sessions) if (s.name != null) names.add(s.name);
		return names;
	}

	/** The lines logged since start or clearLog (the same lines go to standard output). */
	public List<String> getLog() { synchronized (log) { return new ArrayList<>(log); } }

	public void clearLog() { synchronized (log) { log.clear(); } }

	void log(String line) {
		synchronized (log) {
			if (log.size() >= 100_000) log.subList(0, 50_000).clear();
			log.add(line);
		}
		System.out.println(line);
	}

	// ---------------------------------------------------------------- TCP

	private void acceptLoop() {
		while (running) {
			try {
				Session s = new Session(this, tcp.accept());
				synchronized (this) { sessions.add(s); }
				log(s.peer + ": connected");
				thread("intercom-client-" + s.peer, s, true);
			} catch (IOException e) {
				if (running) log("server: accept failed: " + e.getMessage());
			}
		}
	}

	private void keepAlive() {
		List<Session> all;
		synchronized (this) { all = new ArrayList<>(sessions); }
		for (Session s : all) s.send(Wire.KEEP_ALIVE, Wire.CLIENT_READ_TIMEOUT_MS, null); // send() never throws
	}

	/** One frame from a client, on that client's reader thread. */
	void handle(Session s, Wire.Frame f) {
		byte[] p = f.payload;
		if (f.id == Wire.KEEP_ALIVE) return;
		if (p.length < MIN_SIZE.getOrDefault(f.id, 0)) {
			log(s.who() + ": message " + f.id + " ignored, " + p.length + " bytes < " + MIN_SIZE.get(f.id));
		} else if (f.id == Wire.COMPAT_REQUEST) {
			int app = Wire.wrap(p).getInt(0), version = Wire.wrap(p).getInt(4);
			s.send(Wire.COMPAT_RESPONSE, 0, Wire.le(12).putInt(app).putInt(version).put((byte) 1).array()); // compatible, no update
			log(String.format("%s: APPLICATION_COMPATIBILITY app 0x%08X version 0x%08X -> compatible", s.who(), app, version));
		} else if (f.id == Wire.LOGIN_REQUEST) {
			login(s, p);
		} else if (s.name == null) {
			log(s.who() + ": message " + f.id + " before login ignored");
		} else if (f.id >= Wire.TALK_ON && f.id <= Wire.LISTEN_OFF) {
			selector(s, f.id, Wire.wrap(p).getShort(0)); // the label id, widened to 4 bytes by the client
		} else if (f.id == Wire.STATUS_REQUEST) {
			status(s, p);
		} else if (f.id == Wire.VOICE_DETECTION) {
			voice(s, p[0] != 0);
		} else if (f.id == Wire.SELECTORS) { // sent back after the client added a selector for an unknown caller
			String ids;
			synchronized (this) {
				s.panel.clear();
				for (int i = 28; i + 10 <= p.length; i += 10) if (Wire.wrap(p).getShort(i) != -1) s.panel.add(Wire.wrap(p).getShort(i));
				ids = s.panel.toString();
			}
			log(s.name + ": SELECTOR_ASSIGNMENTS from client, " + (p.length - 28) / 10 + " selectors " + ids);
		} else if (f.id == Wire.CLIENT_OPTIONS) { // the user changed "hide disabled selectors" or "hide legends"
			log(s.name + ": CLIENT_OPTIONS from client, hideDisabledSelectors=" + (p[3] != 0) + " hideSelectorLegends=" + (p[4] != 0));
		} else {
			log(s.name + ": message " + f.id + " (" + p.length + " bytes) ignored");
		}
	}

	private void login(Session s, byte[] p) {
		if (s.name != null) { log(s.name + ": second LOGIN_REQUEST ignored"); return; }
		String name = p.length >= 84 ? Wire.text(p, 4, 40) : "", password = p.length >= 84 ? Wire.text(p, 44, 40) : "";
		Site site = this.site;
		Site.User u = site.users.get(name);
		Site.Label own = u == null ? null : site.clientLabel(u.index);
		int code;
		synchronized (this) {
			code = own == null || !u.password.equals(password) ? 1 : byName(name) != null ? 2 : 0;
			if (code == 0) {
				s.name = name;
				s.user = u;
				s.labelId = own.id;
			}
		}
		if (code != 0) {
			s.send(Wire.LOGIN_REJECTED, 0, new byte[] {(byte) code, 0, 0, 0});
			log((name.isEmpty() ? s.peer : name) + ": LOGIN_REJECTED code " + code + (code == 1 ? " (unknown user or wrong password)" : " (already logged in)"));
			return;
		}
		ByteBuffer a = Wire.le(102).putInt(SERVER_VERSION).putShort(u.index).putShort((short) (p[0] & 0xFF));
		Wire.text(a, own.name, 42); // talk and listen label descriptions
		Wire.text(a, own.name, 42);
		s.sendPaced(Wire.LOGIN_ACCEPTED, 0, a.array());
		log(name + ": LOGIN_ACCEPTED client index " + u.index + ", label " + own.id + " (" + own.name + ")");
		configure(s, site); // not complete yet: no other thread uses s
		synchronized (this) { s.sentBitmap = bitmap(); }
		s.sendPaced(Wire.CONNECTION_STATE, 0, s.sentBitmap); // last: it builds the client's displayed selector list
		s.sendPaced(Wire.LOGIN_COMPLETE, 0, null);
		synchronized (this) {
			if (!sessions.contains(s)) return; // dropped meanwhile
			if (this.site != site) configure(s, this.site); // reloaded meanwhile
			s.complete = true;
			byte[] bitmap = bitmap();
			for (Session o : sessions) if (o.complete && (o != s || !Arrays.equals(bitmap, s.sentBitmap))) o.send(Wire.CONNECTION_STATE, 0, bitmap);
			for (Session t : sessions) if (t != s && t.talks.contains(s.labelId)) s.send(Wire.CALL_ON, 0, Wire.s16(t.labelId)); // talks begun earlier
		}
		log(name + ": LOGIN_COMPLETE (" + site.labels.size() + " labels, " + u.selectors.size() + " selectors, online " + getLoggedIn() + ")");
	}

	/** Sends, in the order of PROTOCOL.md 3.10, the structures that differ from what the client last got (at login: all). */
	private List<String> configure(Session s, Site site) {
		List<String> sent = new ArrayList<>();
		Site.User u = site.users.getOrDefault(s.name, s.user);
		ByteBuffer sys = Wire.le(145).putShort(0, (short) getUdpPort()).putInt(4, site.voiceColours[0]).putInt(8, site.voiceColours[1])
				.putShort(12, (short) (site.dataPort > 0 ? site.dataPort : getPort()))
				.putShort(18, (short) site.secondaryPort).putShort(25, (short) site.secondaryPort); // a stand-in's audio port = its data port
		if (site.address != null) sys.put(14, site.address);
		else if (s.socket.getLocalAddress() instanceof Inet4Address) sys.put(14, s.socket.getLocalAddress().getAddress()); // as dialled
		if (site.secondaryAddress != null) sys.put(20, site.secondaryAddress);
		update(s, Wire.SYSTEM_OPTIONS, 0, sys.array(), sent, "SYSTEM_OPTIONS");
		byte[] audio = s.sent.get(Wire.AUDIO_SETTINGS);
		if (audio != null && !Arrays.equals(site.audio, 0, 4, audio, 0, 4)) {
			s.txSeq = 0; // new codec or rate: the client restarts packet ids (PROTOCOL.md 5.5)
			s.lastSeq = Integer.MIN_VALUE;
		}
		update(s, Wire.AUDIO_SETTINGS, 0, site.audio, sent, "AUDIO_SETTINGS");
		update(s, Wire.CLIENT_OPTIONS, 0, site.clientOptions, sent, "CLIENT_OPTIONS");
		update(s, Wire.UI_OPTIONS, 0, site.ui, sent, "USER_INTERFACE_OPTIONS");
		boolean cleared = !site.labels.keySet().containsAll(s.sentLabels.keySet());
		if (cleared) { s.sendPaced(Wire.LABEL_UPDATE, -1, new byte[0]); s.sentLabels.clear(); } // detail -1: clear the list
		int changed = 0;
		for (Site.Label l : site.labels.values()) {
			byte[] b = Site.labelBytes(l);
			if (Arrays.equals(b, s.sentLabels.put(l.id, b))) continue;
			s.sendPaced(Wire.LABEL_UPDATE, l.id, b);
			changed++;
		}
		if (changed > 0 || cleared) sent.add("LABELS(" + changed + (cleared ? ", list cleared first" : "") + ")");
		if (update(s, Wire.SELECTORS, u.selectors.size(), Site.selectorBytes(u), sent, "SELECTOR_ASSIGNMENTS")) {
			s.panel.clear(); // the client drops removed selectors silently: so do we
			for (short[] sel : u.selectors) if (sel[0] != -1) s.panel.add(sel[0]);
			for (Short l : new ArrayList<>(s.talks)) if (!has(u, l, Site.TALK)) talkOff(s, l);
			s.listens.removeIf(l -> !has(u, l, Site.LISTEN));
		}
		return sent;
	}

	/** Sends b unless the client already has exactly that for this message id. */
	private static boolean update(Session s, int id, int detail, byte[] b, List<String> sent, String name) {
		if (Arrays.equals(b, s.sent.put(id, b))) return false;
		s.sendPaced(id, detail, b);
		return sent.add(name);
	}

	private static boolean has(Site.User u, short label, int type) {
		for (short[] sel : u.selectors) if (sel[0] == label && (sel[1] == type || sel[1] == Site.TALK_LISTEN)) return true;
		return false;
	}

	/** CLIENT_CONNECTION_STATE_CHANGE bitmap: one bit per client label index of a logged-in user. */
	private byte[] bitmap() {
		int max = 255;
		for (Session o : sessions) if (o.name != null) max = Math.max(max, o.user.index);
		byte[] b = new byte[max / 8 + 1];
		for (Session o : sessions) if (o.name != null) b[o.user.index >> 3] |= (byte) (1 << (o.user.index & 7));
		return b;
	}

	private Session byName(String name) {
		for (Session o : sessions) if (name.equals(o.name)) return o;
		return null;
	}

	private Session clientOf(short labelId) {
		for (Session o : sessions) if (o.complete && o.labelId == labelId) return o;
		return null;
	}

	private void selector(Session s, int id, short label) {
		String note = "";
		synchronized (this) {
			Session callee = clientOf(label);
			String to = callee != null && callee != s ? " to " + callee.name : null;
			if (id == Wire.TALK_ON && s.talks.add(label) && to != null) {
				callee.send(Wire.CALL_ON, 0, Wire.s16(s.labelId));
				note = ", call notification on" + to;
			} else if (id == Wire.TALK_OFF && talkOff(s, label) && to != null) {
				note = ", call notification off" + to;
			} else if (id == Wire.LISTEN_ON) {
				s.listens.add(label);
			} else if (id == Wire.LISTEN_OFF) {
				s.listens.remove(label);
			}
			prune();
		}
		Site.Label l = site.labels.get(label);
		String what = new String[] {"TALK_ON", "TALK_OFF", "LISTEN_ON", "LISTEN_OFF"}[id - Wire.TALK_ON];
		log(s.name + ": " + what + " label " + label + " (" + (l == null ? "unknown label" : l.name) + ")" + note);
	}

	/** Ends a talk; the called client, if any, gets CALL_NOTIFICATION_OFF. False if it was not on. */
	private boolean talkOff(Session s, short label) {
		if (!s.talks.remove(label)) return false;
		Session callee = clientOf(label);
		if (callee != null && callee != s) callee.send(Wire.CALL_OFF, 0, Wire.s16(s.labelId));
		return true;
	}

	/** CLIENT_VOICE_ACTIVITY_INDICATION to the clients that have the talker's label on a selector. */
	private void voice(Session s, boolean on) {
		byte[] msg = Wire.le(3).putShort(s.labelId).put((byte) (on ? 1 : 0)).array();
		List<String> to = new ArrayList<>();
		synchronized (this) {
			for (Session d : sessions) if (d.complete && d.panel.contains(s.labelId)) { d.send(Wire.VOICE_INDICATION, 0, msg); to.add(d.name); }
		}
		log(s.name + ": VOICE_ACTIVITY " + (on ? "on" : "off") + " -> " + (to.isEmpty() ? "nobody" : String.join(", ", to)));
	}

	/** Logs a SERVER_STATUS_REQUEST (v2 20, v3 24, v5 48 bytes) and answers with this client's packet counters. */
	private void status(Session s, byte[] p) {
		ByteBuffer b = Wire.wrap(p);
		int v = p.length >= 48 ? 5 : p.length >= 24 ? 3 : 2;
		String line = String.format(Locale.ROOT, "%s: status v%d rx=%d lost=%d cpu=%d/%d", s.name, v,
				b.getInt(0) & 0xFFFFFFFFL, b.getInt(4) & 0xFFFFFFFFL, p[16] & 0xFF, p[17] & 0xFF)
				+ (v >= 3 ? " bat=" + (p[22] & 0xFF) : "")
				+ (v == 5 ? String.format(Locale.ROOT, " lat=%.6f lon=%.6f", b.getDouble(24), b.getDouble(32)) : "");
		long rx, lost;
		synchronized (this) { rx = s.rx; lost = s.lost; }
		s.send(Wire.STATUS_RESPONSE, 0, Wire.le(16).putInt((int) rx).putInt((int) lost).array());
		log(line + " (server rx=" + rx + " lost=" + lost + ")");
	}

	/** After a closed connection: its talks and listens off, stops to its receivers, the new bitmap to all. */
	void closed(Session s, String reason) {
		synchronized (this) {
			sessions.remove(s);
			if (s.name != null) {
				for (Short l : new ArrayList<>(s.talks)) talkOff(s, l);
				s.listens.clear();
				for (Session r : new ArrayList<>(s.receivers)) stopTo(s, r);
				for (Session o : sessions) {
					o.receivers.remove(s);
					if (o.current == s) o.current = null;
				}
				s.complete = false;
				byte[] bitmap = bitmap();
				for (Session o : sessions) if (o.complete) o.send(Wire.CONNECTION_STATE, 0, bitmap);
			}
		}
		log(s.name != null ? s.name + ": dropped (" + reason + ")" : s.peer + ": disconnected (" + reason + ")");
	}

	// ---------------------------------------------------------------- UDP audio

	private void udpLoop() {
		byte[] buf = new byte[2048];
		while (running) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(dp);
				if (dp.getLength() >= 2) datagram((InetSocketAddress) dp.getSocketAddress(), buf, dp.getLength()); // 0/1 byte: keep-alive
			} catch (IOException e) {
				if (running) log("server: UDP receive failed: " + e.getMessage());
			} catch (RuntimeException e) {
				log("server: datagram from " + dp.getSocketAddress() + " failed: " + e);
			}
		}
	}

	/** 2 bytes: registration (answered from this socket) or stop; 12 or more: an AudioPacket (PROTOCOL.md 5). */
	private void datagram(InetSocketAddress from, byte[] d, int len) {
		String line = null, address = from.getAddress().getHostAddress() + ":" + from.getPort();
		long now = System.currentTimeMillis();
		synchronized (this) {
			Session s = null;
			for (Session o : sessions) if (from.equals(o.udp)) s = o;
			if (len == 2 && (s == null || (s.rx == 0 && now - s.regTime < 5000))) { // registration, or its retry
				short index = (short) (d[0] & 0xFF | d[1] << 8);
				for (Session o : sessions) if (s == null && o.name != null && o.user.index == index) s = o;
				if (s == null) {
					line = "server: UDP registration for unknown client index " + index + " from " + address + " ignored";
				} else {
					if (!from.equals(s.udp)) line = s.name + ": UDP registered from " + address;
					s.udp = from;
					s.regTime = now;
					sendUdp(Wire.s16(index), from);
				}
			} else if (len == 2) {
				if (s.streaming) line = s.name + ": audio stopped";
				s.streaming = false;
				for (Session r : new ArrayList<>(s.receivers)) stopTo(s, r);
			} else if (len >= 12 && s != null) {
				line = audio(s, d, len, now);
			}
		}
		if (line != null) log(line);
	}

	/** Passes an AudioPacket on, re-stamped with each receiver's own packet ids; returns a log line when a stream starts. */
	private String audio(Session s, byte[] d, int len, long now) {
		s.rx++;
		int seq = (short) (d[10] & 0xFF | d[11] << 8), gap = (short) (seq - s.lastSeq);
		if (s.lastSeq != Integer.MIN_VALUE && gap > 1 && gap < 1000) s.lost += gap - 1;
		s.lastSeq = seq;
		int n = Math.max(0, Math.min((d[8] & 0xFF | (d[9] & 0xFF) << 8) - 4, len - 12));
		boolean started = !s.streaming || now - s.lastRx > STREAM_GAP_MS;
		s.streaming = true;
		s.lastRx = now;
		List<String> to = new ArrayList<>();
		for (Session r : destinations(s)) {
			if (r.udp == null) continue;
			if (r.current != null && r.current != s && now - r.lastAudio < TALKER_SWITCH_MS) { to.add(r.name + " (busy)"); continue; } // one talker at a time
			r.current = s;
			r.lastAudio = now;
			byte[] packet = new byte[12 + n];
			Wire.wrap(packet).putShort(s.user.index).putInt(4, 0).putShort(8, (short) (n + 4)).putShort(10, ++r.txSeq).position(12).put(d, 12, n);
			short crc = CRC16.computeCRC16(0, packet); // CRC-16/ARC over the packet with CRC 0 (PROTOCOL.md 5.4)
			packet[2] = (byte) crc;
			packet[3] = (byte) (crc >> 8);
			sendUdp(packet, r.udp);
			s.receivers.add(r);
			to.add(r.name);
		}
		return started ? s.name + ": audio started -> " + (to.isEmpty() ? "nobody" : String.join(", ", to)) : null;
	}

	/** A 2-byte stop to a receiver of s's audio. */
	private void stopTo(Session s, Session r) {
		if (r.udp != null) sendUdp(Wire.s16(s.user.index), r.udp);
		s.receivers.remove(r);
		if (r.current == s) r.current = null;
	}

	/** Receivers that are no longer destinations of a talker get a stop. */
	private void prune() {
		for (Session s : sessions) {
			Set<Session> dest = s.receivers.isEmpty() ? Set.of() : destinations(s);
			for (Session r : new ArrayList<>(s.receivers)) if (!dest.contains(r)) stopTo(s, r);
		}
	}

	/** Who hears s: clients whose label s talks to, listeners of party lines s talks to, and s itself on an echo party line. */
	private Set<Session> destinations(Session s) {
		Set<Session> out = new LinkedHashSet<>();
		for (Short l : s.talks) {
			Session callee = clientOf(l);
			Site.Label label = site.labels.get(l);
			if (callee != null) {
				if (callee != s) out.add(callee);
			} else if (label != null && label.category == Site.PARTY_LINE) {
				for (Session o : sessions) if (o != s && o.complete && o.listens.contains(l)) out.add(o);
				if (label.echo) out.add(s);
			}
		}
		return out;
	}

	private void sendUdp(byte[] data, InetSocketAddress to) {
		try {
			udp.send(new DatagramPacket(data, data.length, to));
		} catch (IOException ignored) {
			// receiver gone; its TCP connection will be dropped
		}
	}

	private static void thread(String name, Runnable r, boolean daemon) {
		Thread t = new Thread(r, name);
		t.setDaemon(daemon);
		t.start();
	}

	// ---------------------------------------------------------------- command line

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java standin.intercom.IntercomServer PORT SITEFILE");
			System.exit(2);
		}
		IntercomServer server = new IntercomServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		server.log("server: console commands: reload | drop NAME | quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) { // at the end of input the server keeps running
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("reload")) {
				try { server.reload(); } catch (IOException e) { /* logged */ }
			} else if (w[0].equals("drop") && w.length == 2) {
				if (!server.drop(w[1])) server.log("server: " + w[1] + " is not logged in");
			} else if (w[0].equals("quit")) {
				server.stop();
				return;
			} else if (!w[0].isEmpty()) {
				server.log("server: unknown command; use reload | drop NAME | quit");
			}
		}
	}
}
