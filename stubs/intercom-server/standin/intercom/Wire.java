/* Stand-in for the intercom server (NOT the real server), from the client code and PROTOCOL.md: TCP framing, byte helpers. */
package standin.intercom;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Frame (PROTOCOL.md 1.2): 55 AA 00 FF, s32 size = 20 + payload, 2 x u16 0, u16 id, s16 detail, payload, FF 00 AA 55. */
final class Wire {
	static final int START = 0xFF00AA55, STOP = 0x55AA00FF, OVERHEAD = 20, MAX_FRAME = 50000;
	// Message ids as numbered in the client's NetworkMessageID.
	static final int COMPAT_REQUEST = 1, COMPAT_RESPONSE = 2, LOGIN_REQUEST = 1000, LOGIN_ACCEPTED = 1001,
			LOGIN_COMPLETE = 1002, STATUS_REQUEST = 1004, STATUS_RESPONSE = 1005, LOGIN_REJECTED = 1007,
			VOICE_DETECTION = 1010, VOICE_INDICATION = 1011, SELECTORS = 2001, CLIENT_OPTIONS = 2004,
			SYSTEM_OPTIONS = 2005, AUDIO_SETTINGS = 2006, LABEL_UPDATE = 2010, UI_OPTIONS = 2018,
			CONNECTION_STATE = 3000, CALL_ON = 4000, CALL_OFF = 4001, TALK_ON = 5000, TALK_OFF = 5001,
			LISTEN_ON = 5002, LISTEN_OFF = 5003, KEEP_ALIVE = 0xFFFF;
	/** Keep-alive detail: the client's read timeout in ms (PROTOCOL.md 1.3). */
	static final short CLIENT_READ_TIMEOUT_MS = 3500;

	private Wire() {}

	static byte[] frame(int id, int detail, byte[] payload) {
		int n = payload == null ? 0 : payload.length;
		ByteBuffer b = le(OVERHEAD + n).putInt(START).putInt(OVERHEAD + n).putInt(0).putShort((short) id).putShort((short) detail);
		if (n > 0) b.put(payload);
		return b.putInt(STOP).array();
	}

	/** One received frame. A size outside 20..50000 throws (the connection is then closed). */
	static final class Frame {
		final int id;
		final byte[] payload;
		final boolean badMarker;

		Frame(DataInputStream in) throws IOException {
			byte[] h = new byte[16];
			in.readFully(h);
			ByteBuffer b = wrap(h);
			badMarker = b.getInt() != START;
			int size = b.getInt();
			if (size < OVERHEAD || size > MAX_FRAME) throw new IOException("bad frame size " + size);
			id = b.getShort(12) & 0xFFFF;
			payload = new byte[size - OVERHEAD];
			in.readFully(payload);
			in.readFully(h, 0, 4); // stop marker, not checked (nor does the client check it)
		}
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer wrap(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] s16(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8)};
	}

	/** Fixed-width UTF-16LE field, NUL padded, always with room for the terminator. */
	static void text(ByteBuffer b, String s, int width) {
		byte[] t = s.getBytes(StandardCharsets.UTF_16LE);
		int n = Math.min(t.length, width - 2);
		b.put(t, 0, n).put(new byte[width - n]);
	}

	/** Fixed-width UTF-16LE field, cut at the first U+0000 as the client does. */
	static String text(byte[] d, int off, int width) {
		String s = new String(d, off, width, StandardCharsets.UTF_16LE);
		int z = s.indexOf('\0');
		return z < 0 ? s : s.substring(0, z);
	}
}
