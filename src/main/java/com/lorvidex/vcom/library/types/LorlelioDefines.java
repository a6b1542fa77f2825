/*
 * Gathers shared protocol constants: network ports, size and count limits, the label-id layout,
 * and coded enums for channel formats, codecs, version parts, application ids and battery states.
 * The byte-coded enums keep a static map from code to constant and fall back to UNKNOWN with a
 * debug warning on unmapped input. The other enums only expose their stored value. Each enum
 * stores its value explicitly, so a constant's ordinal and its value can differ.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public class LorlelioDefines {

	/**
	 * TCP data and UDP audio both use port 1000, which is possible because TCP and UDP have
	 * separate port spaces.
	 */
	public static final int IP_PORT_FOR_TCP_DATA = 1000;
    public static final int IP_PORT_FOR_FAILOVER_DATA = 1001;
	public static final int IP_PORT_FOR_UDP_AUDIO = 1000;
	public static final int IP_PORT_FOR_RTP_AUDIO_BASE = 0;
	/**
	 * 5060 is the standard SIP port.
	 */
	public static final int IP_PORT_FOR_SIP = 5060;

	public static final int MAX_DTMF_SEQUENCE_LENGTH = 25;

	/**
	 * Output level gain steps lie between -3 and +3; the plus sign only marks the positive bound.
	 */
	public static final int MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP = +3;
	public static final int MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP = -3;

	public static final int COMPONENT_DATA_RESPONSE_SIZE = 16350;

    public static final short MAX_CLIENTS = 200;
	public static final short MAX_NON_CLIENTS = 70;
	public static final short MAX_CONTROL_PANELS = 200;
	public static final short MAX_LABELS = 300;
	public static final short MAX_GROUPS = 20;
    public static final short MAX_PARTY_LINES = 50;

    public static final short CONTROL_PANEL_1 = 0;
    public static final int FIRST_LABEL_ID = 0;
    /**
     * Label ids run from FIRST_LABEL_ID (0) to 269, and groups and party lines are carved from the
     * top of that range below.
     */
    public static final short LAST_LABEL_ID = 269;
    public static final int MAX_LABEL_ITEMS = 271;
    public static final int MAX_LABEL_INDEX = LAST_LABEL_ID + 1;					// One is added here since zero is supported
    /**
     * GROUP_1 = 269 - (20 - 1) = 250, so the 20 groups take ids 250 to 269. The int constant
     * expression fits in a short, so no cast is needed.
     */
    public static final short GROUP_1 = LAST_LABEL_ID - (MAX_GROUPS - 1);
    /**
     * PARTY_LINE_1 = 250 - 50 = 200, so the 50 party lines take ids 200 to 249, directly below the
     * groups.
     */
    public static final short PARTY_LINE_1 = GROUP_1 - MAX_PARTY_LINES;

    public static final int MAX_SELECTOR_KEYS = 250;

	/**
	 * 15 characters fits the longest dotted IPv4 address, 255.255.255.255.
	 */
	public static final int MAX_IP_ADDRESS_LENGTH = 15;
    public static final int MAX_IP_ADDRESS_NAME_LENGTH = 50;
	public static final int MAX_LABEL_SELECTOR_NAME_LENGTH = 20;
	public static final int MAX_LABEL_DESCRIPTION_LENGTH = 50;
    public static final int MAX_LOGIN_NAME_LENGTH = 20;
	public static final int MAX_LOGIN_PASSWORD_LENGTH = 20;
    public static final int MAX_CLIENT_LOGIN_NAME_LENGTH = 20;
	public static final int MAX_CLIENT_LOGIN_PASSWORD_LENGTH = 20;

    public static final int MAX_EXTERNAL_NAME_LONG_LENGTH = 20;
    public static final int MAX_EXTERNAL_NAME_SHORT_LENGTH = 8;
    public static final int MAX_VCOM_SYSTEMS = 8;

	/**
	 * Each value is given explicitly, so reordering constants leaves their values unchanged.
	 */
	enum AudioChannelFormat {
		MONO(0),
		STEREO_LEFT(1),
		STEREO_RIGHT(2),
		STEREO(3);

		/**
		 * Get the integer value of the enum value.
		 *
		 * @return integer value of the enum value.
		 */
		final int value() {
			return value;
		}

		private AudioChannelFormat(int value) {
			this.value = value;
		}

		private final int value;
	}

    /**
     * Audio codec codes as carried in a byte. 0xff is taken by UNKNOWN, and NUM_AUDIO_CODECS sits
     * at 0x0A, one past PCM_5MS_CODEC.
     */
    public enum AudioCodec {
        UNKNOWN((byte) 0xff),
        PCM_20MS_CODEC((byte) 0x00),
        SPEEX_AUDIO_CODEC((byte) 0x01),
        G722_CODEC((byte) 0x02),
        iLBC_CODEC((byte) 0x03),
        G711_ULAW_CODEC((byte) 0x04),
        G711_ALAW_CODEC((byte) 0x05),
        GSM_CODEC((byte) 0x06),
        PJLIB_SPEEX_CODEC((byte) 0x07),
        PJLIB_G7221_CODEC((byte) 0x08),
        PCM_5MS_CODEC((byte) 0x09),
        NUM_AUDIO_CODECS ((byte) 0x0A);

        private final byte value;

        /**
         * Package-private, so code outside this package cannot read a codec's byte code through
         * this method.
         */
        final byte value() {
            return value;
        }

        private AudioCodec(byte value) {
            this.value = value;
        }

        /**
         * Filled in a static block because enum constants are constructed before the enum's other
         * static fields are initialised, so values() is complete by then.
         */
        private static final HashMap<Byte, AudioCodec> mapping = new HashMap<Byte, AudioCodec>();
        static
        {
            for (AudioCodec code : values())
            {
                mapping.put(code.value, code);
            }
        }

        /**
         * Looks the byte up in the static map; e.g. 0x02 gives G722_CODEC, while 0x0B logs a
         * warning and returns UNKNOWN.
         */
        public static AudioCodec get(byte val)
        {
            AudioCodec code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown AudioCodec");
                code = AudioCodec.UNKNOWN;
            }
            return code;
        }
    }

	/**
	 * Values are sparse, 0 to 7 and then 255 for RELEASE_VERSION, so value() and ordinal() differ
	 * for that constant (255 against 8).
	 */
	enum SpecialVersion {
		DEVELOPMENT_VERSION(0),
		BETA_VERSION_1(1),
		BETA_VERSION_2(2),
		BETA_VERSION_3(3),
		BETA_VERSION_4(4),
		BETA_VERSION_5(5),
		BETA_VERSION_6(6),
		BETA_VERSION_7(7),
		RELEASE_VERSION(255);

		/**
		 * Get the integer value of the enum value.
		 *
		 * @return integer value of the enum value.
		 */
		final int value() {
			return value;
		}

		private SpecialVersion(int value) {
			this.value = value;
		}

		private final int value;
	}

	/**
	 * Micro version numbers 0 to 9, each value equal to its ordinal.
	 */
	enum MicroVersion {
		MICRO_VERSION_0(0),
		MICRO_VERSION_1(1),
		MICRO_VERSION_2(2),
		MICRO_VERSION_3(3),
		MICRO_VERSION_4(4),
		MICRO_VERSION_5(5),
		MICRO_VERSION_6(6),
		MICRO_VERSION_7(7),
		MICRO_VERSION_8(8),
		MICRO_VERSION_9(9);

		/**
		 * Get the integer value of the enum value.
		 *
		 * @return integer value of the enum value.
		 */
		final int value() {
			return value;
		}

		private MicroVersion(int value) {
			this.value = value;
		}

		private final int value;
	}

	/**
	 * Minor version numbers 0 to 15; value() equals ordinal() here too.
	 */
	enum MinorVersion {
		MINOR_VERSION_0(0),
		MINOR_VERSION_1(1),
		MINOR_VERSION_2(2),
		MINOR_VERSION_3(3),
		MINOR_VERSION_4(4),
		MINOR_VERSION_5(5),
		MINOR_VERSION_6(6),
		MINOR_VERSION_7(7),
		MINOR_VERSION_8(8),
		MINOR_VERSION_9(9),
		MINOR_VERSION_10(10),
		MINOR_VERSION_11(11),
		MINOR_VERSION_12(12),
		MINOR_VERSION_13(13),
		MINOR_VERSION_14(14),
		MINOR_VERSION_15(15);

		/**
		 * Get the integer value of the enum value.
		 *
		 * @return integer value of the enum value.
		 */
		final int value() {
			return value;
		}

		private MinorVersion(int value) {
			this.value = value;
		}

		private final int value;
	}

	/**
	 * Major version numbers, with 0 named PRE_RELEASE_VERSION and 1 to 5 after it.
	 */
	enum MajorVersion {
		PRE_RELEASE_VERSION(0),
		MAJOR_VERSION_1(1),
		MAJOR_VERSION_2(2),
		MAJOR_VERSION_3(3),
		MAJOR_VERSION_4(4),
		MAJOR_VERSION_5(5);

		/**
		 * Get the integer value of the enum value.
		 *
		 * @return integer value of the enum value.
		 */
		final int value() {
			return value;
		}

		private MajorVersion(int value) {
			this.value = value;
		}

		private final int value;
	}

    /**
     * Fixed 32-bit application identifiers, some of them negative. Unlike the byte-coded enums,
     * there is no map from a received int back to a constant.
     */
    public enum ApplicationID {
        LORLELIO_SYSTEM_ADMINISTRATION_APPLICATION_ID(1294415343),
        LORLELIO_CONTROL_PANEL_FOR_WINDOWS_APPLICATION_ID(840328048),
        LORLELIO_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID(-1867078342),
        LORLELIO_CONTROL_PANEL_FOR_IOS_APPLICATION_ID(1347179228),
        LORLELIO_CONTROL_PANEL_FOR_DROID_APPLICATION_ID(1703587181),
        LORLELIO_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID(2137741427),
        LORLELIO_DEVICE_INTERFACE_APPLICATION_ID(1595532918),
        LORLELIO_VIRTUAL_MATRIX_APPLICATION_ID(-376264413),
        RTS_SYSTEM_ADMINISTRATION_APPLICATION_ID(605042427),
        RTS_CONTROL_PANEL_FOR_WINDOWS_APPLICATION_ID(-240538404),
        RTS_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID(-2069905512),
        RTS_CONTROL_PANEL_FOR_IOS_APPLICATION_ID(1011731572),
        RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID(309834903),
        RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID(1195284539),
        RTS_DEVICE_INTERFACE_APPLICATION_ID(-2140027155),
        RTS_VIRTUAL_MATRIX_APPLICATION_ID(1491796124),
        BRANDX_SYSTEM_ADMINISTRATION_APPLICATION_ID(684695642),
        BRANDX_CONTROL_PANEL_APPLICATION_ID(-620612681),
        BRANDX_DEVICE_INTERFACE_APPLICATION_ID(911033858),
        BRANDX_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID(186884461),
        BRANDX_VIRTUAL_MATRIX_APPLICATION_ID(1046246379);

        private final int value;

        /**
         * Public, unlike the package-private value() of the other enums, so code in any package
         * can read the identifier.
         */
        public final int getValue() {
            return value;
        }

        private ApplicationID(int value) {
            this.value = value;
        }
    }

    /**
     * UNKNOWN (0xff) is the lookup fallback and is distinct from BATTERY_STATE_UNKNOWN (0x00), a
     * real coded state; get((byte)0x00) returns the latter.
     */
    public enum BatteryState {
        UNKNOWN((byte) 0xff),
        BATTERY_STATE_UNKNOWN((byte) 0x00),
        BATTERY_STATE_DISCHARGING((byte) 0x01),
        BATTERY_STATE_CHARGING((byte) 0x02),
        BATTERY_STATE_FULL((byte) 0x03);

        private final byte value;

        final byte value() {
            return value;
        }

        /**
         * Returns the same value as value(), but it is public, so code outside this package can
         * encode a state as a byte.
         */
        public byte toByte() {
            return this.value;
        }

        private BatteryState(byte value) {
            this.value = value;
        }

        private static final HashMap<Byte, BatteryState> mapping = new HashMap<Byte, BatteryState>();
        static
        {
            for (BatteryState code : values())
            {
                mapping.put(code.value, code);
            }
        }

        /**
         * Bytes 0x00 to 0x03 and 0xff map to constants; anything else logs a warning and returns
         * UNKNOWN.
         */
        public static BatteryState get(byte val)
        {
            BatteryState code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown BatteryState");
                code = BatteryState.UNKNOWN;
            }
            return code;
        }
    }
}
