/* Stand-in for the intercom server (NOT the real server), from the client code and PROTOCOL.md: the site file
 * (.properties, format documented in example-site.properties) and the structures built from it. */
package standin.intercom;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;

/** An immutable snapshot of the site file. */
final class Site {
	static final int CLIENT = 0, PARTY_LINE = 1; // label categories
	static final int TALK = 1, LISTEN = 2, TALK_LISTEN = 3; // selector types (0 = spacer)

	static final class Label {
		short id, index;
		int category;
		boolean echo;
		String name, listenName;
	}

	static final class User {
		String name, password;
		short index; // client label index = clientId at login
		final List<short[]> selectors = new ArrayList<>(); // {label id, type}; {-1, 0} = spacer
	}

	final Map<String, User> users = new TreeMap<>();
	final Map<Short, Label> labels = new TreeMap<>();
	final byte[] audio, clientOptions, ui; // AUDIO_SETTINGS, CLIENT_OPTIONS, USER_INTERFACE_OPTIONS
	final int[] voiceColours; // SYSTEM_OPTIONS offsets 4 and 8
	final byte[] address, secondaryAddress; // SYSTEM_OPTIONS offsets 14 and 20; null = as dialled / none
	final int dataPort, secondaryPort; // SYSTEM_OPTIONS offsets 12 and 18; 0 = this server's port / none
	private final Properties p;

	static Site load(File f) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
			return new Site(p);
		} catch (IllegalArgumentException e) {
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}

	private Site(Properties p) {
		this.p = p;
		for (String key : p.stringPropertyNames()) {
			Matcher m = Pattern.compile("label\\.(-?\\d{1,6})\\.name").matcher(key);
			if (m.matches()) label(Integer.parseInt(m.group(1)));
		}
		for (String key : p.stringPropertyNames()) {
			Matcher m = Pattern.compile("user\\.([^.]+)\\.password").matcher(key);
			if (m.matches()) user(m.group(1));
		}
		if (labels.isEmpty() || users.isEmpty()) throw bad("needs label.<id>.name and user.<name>.password entries");
		int jitter = num("audio.jitterBufferMs", 60, 0, 2000);
		audio = Wire.le(36).put(0, (byte) choose("audio.codec", "PCM_20MS", "PCM_20MS", 0, "SPEEX", 1, "PCM_5MS", 9))
				.putShort(2, (short) choose("audio.sampleRate", "16000", "8000", 8000, "16000", 16000, "32000", 32000))
				.putShort(6, (short) num("audio.silenceSuppressionMs", 0, 0, 65535))
				.put(8, (byte) num("audio.resequencerDepth", 5, 0, 127))
				.putShort(20, (short) jitter).putShort(22, (short) Math.max(jitter, 200))
				.put(34, (byte) (jitter == 0 ? 2 : 0)) // flags bit 1: automatic jitter buffer
				.put(35, (byte) choose("audio.encryption", "NONE", "NONE", 0, "AES128", 1, "AES256", 2)).array();
		clientOptions = Wire.le(26).put(1, (byte) num("options.voiceActivityDetectionMs", 0, 0, 255)) // PROTOCOL.md 3.4
				.put(2, (byte) ((flag("options.showVoiceActivity", true) ? 1 : 0) | (flag("options.geoMappingDisabled", true) ? 0x40 : 0)))
				.put(3, (byte) (flag("options.hideDisabledSelectors", false) ? 1 : 0))
				.put(4, (byte) (flag("options.hideSelectorLegends", false) ? 1 : 0))
				.put(6, (byte) (flag("options.splitSelectorCentreZone", false) ? 1 : 0)).array();
		String[] colours = {"topBorder", "#000040", "bottomBorder", "#000040", "selectorWindow", "none", null, null,
			"normalText", "#000000", "normalTextBackground", "none", "illuminateText", "#000000",
			"illuminateTextBackground", "#FFFFFF", "disabledText", "#AAAAAA", "disabledTextBackground", "none"};
		ByteBuffer b = Wire.le(128); // PROTOCOL.md 3.5: colours, spacing 0, no file names
		for (int i = 0; i < colours.length; i += 2) if (colours[i] != null) b.putInt(2 * i, colour("ui." + colours[i], colours[i + 1]));
		ui = b.array();
		voiceColours = new int[] {colour("ui.voiceActivityText", "none"), colour("ui.voiceActivityBackground", "none")};
		address = ipv4("server.address");
		dataPort = num("server.dataPort", 0, 0, 65535);
		secondaryAddress = ipv4("server.secondaryAddress");
		secondaryPort = num("server.secondaryPort", 0, 0, 65535);
	}

	private void label(int id) {
		String k = "label." + id + ".";
		if (id < 1 || id > 32767) throw bad(k + ": label ids are 1..32767");
		Label l = new Label();
		l.id = (short) id;
		l.name = str(k + "name", null);
		l.listenName = str(k + "listenName", "");
		boolean client = p.getProperty(k + "client") != null;
		if (client == (p.getProperty(k + "partyline") != null)) throw bad("exactly one of " + k + "client and " + k + "partyline is needed");
		l.category = client ? CLIENT : PARTY_LINE;
		l.index = (short) num(k + (client ? "client" : "partyline"), -1, 0, 2047);
		l.echo = flag(k + "echo", false);
		for (Label o : labels.values()) if (o.category == l.category && o.index == l.index) throw bad(k + ": index also used by label " + o.id);
		labels.put(l.id, l);
	}

	private void user(String name) {
		String k = "user." + name + ".";
		User u = new User();
		if (name.length() > 20) throw bad(k + ": user names have at most 20 characters");
		u.name = name;
		u.password = str(k + "password", null);
		u.index = (short) num(k + "client", -1, 0, 2047);
		if (clientLabel(u.index) == null) throw bad(k + "client: no label has client = " + u.index);
		for (User o : users.values()) if (o.index == u.index) throw bad(k + "client: also used by user " + o.name);
		for (String item : p.getProperty(k + "selectors", "").split(",")) {
			String[] f = item.trim().toUpperCase().split("\\s*:\\s*");
			if (f[0].isEmpty()) continue;
			int type = f.length == 2 ? List.of("TALK", "LISTEN", "TALK_LISTEN").indexOf(f[1]) + 1 : 0;
			Label l = type > 0 && f[0].matches("\\d{1,5}") ? labels.get((short) Integer.parseInt(f[0])) : null;
			if (f[0].equals("SPACER") && f.length == 1) u.selectors.add(new short[] {-1, 0});
			else if (l != null && l.id == Integer.parseInt(f[0])) u.selectors.add(new short[] {l.id, (short) type});
			else throw bad(k + "selectors: '" + item.trim() + "' is not <label id>:TALK|LISTEN|TALK_LISTEN or spacer");
		}
		users.put(name, u);
	}

	Label clientLabel(short index) {
		for (Label l : labels.values()) if (l.category == CLIENT && l.index == index) return l;
		return null;
	}

	/** LABEL_LIST_UPDATE payload: one LabelInfo, 300 bytes (PROTOCOL.md 3.6), system 0 index 0. */
	static byte[] labelBytes(Label l) {
		ByteBuffer b = Wire.le(300).putShort(l.id).putShort((short) 0).put((byte) l.category)
				.put((byte) (l.category == CLIENT ? 10 : 0)).putShort(l.index).put(new byte[6]);
		Wire.text(b, l.name, 102); // description
		Wire.text(b, l.name, 42);
		Wire.text(b, l.listenName, 42);
		Wire.text(b, l.name, 42);
		Wire.text(b, l.name.substring(0, Math.min(8, l.name.length())), 18);
		return b.array(); // settings and flags stay 0
	}

	/** SELECTOR_ASSIGNMENTS payload: 28-byte header + 10 bytes per selector (PROTOCOL.md 3.7). */
	static byte[] selectorBytes(User u) {
		ByteBuffer b = Wire.le(28 + 10 * u.selectors.size());
		b.putShort(24, (short) u.selectors.size()).putShort(26, (short) 4).position(28); // count, buttons per row
		for (short[] s : u.selectors) b.putShort(s[0]).put((byte) s[1]).put(new byte[7]);
		return b.array();
	}

	// ---- property helpers; errors name the key ----

	/** "#RRGGBB" -> COLORREF 0xFFBBGGRR (the high byte keeps black opaque: 0 means transparent); "none" -> 0. */
	private int colour(String key, String def) {
		String v = p.getProperty(key, def).trim();
		if (v.equalsIgnoreCase("none")) return 0;
		if (!v.matches("#\\p{XDigit}{6}")) throw bad(key + " = " + v + ": expected #RRGGBB or none");
		int rgb = Integer.parseInt(v.substring(1), 16);
		return 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
	}

	private String str(String key, String def) {
		String v = p.getProperty(key, def);
		if (v == null || v.trim().length() > 20) throw bad(key + " is needed, at most 20 characters");
		return v.trim();
	}

	private byte[] ipv4(String key) {
		String v = str(key, "");
		if (v.isEmpty()) return null;
		if (!v.matches("(\\d{1,3}\\.){3}\\d{1,3}")) throw bad(key + " must be an IPv4 address a.b.c.d");
		byte[] a = new byte[4];
		String[] f = v.split("\\.");
		for (int i = 0; i < 4; i++) a[i] = (byte) Integer.parseInt(f[i]);
		return a;
	}

	private int num(String key, int def, int min, int max) {
		String v = p.getProperty(key, def < min ? "" : String.valueOf(def)).trim();
		if (v.matches("\\d{1,6}") && Integer.parseInt(v) >= min && Integer.parseInt(v) <= max) return Integer.parseInt(v);
		throw bad(key + " must be a number " + min + ".." + max);
	}

	private boolean flag(String key, boolean def) {
		String v = p.getProperty(key, String.valueOf(def)).trim().toLowerCase();
		if (!v.matches("true|yes|on|1|false|no|off|0")) throw bad(key + " must be true or false");
		return v.matches("true|yes|on|1");
	}

	/** The value paired with the key's name in {name, value, ...}. */
	private int choose(String key, String def, Object... pairs) {
		String v = p.getProperty(key, def).trim();
		String names = "";
		for (int i = 0; i < pairs.length; i += 2) {
			if (v.equalsIgnoreCase((String) pairs[i])) return (Integer) pairs[i + 1];
			names += " " + pairs[i];
		}
		throw bad(key + " = " + v + ", expected one of" + names);
	}

	private static IllegalArgumentException bad(String msg) {
		return new IllegalArgumentException(msg);
	}
}
