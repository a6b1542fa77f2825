/*
 * Describes this client's version and identity: a fixed major.minor.micro.build per platform
 * family, the platform and branding given to the constructor, and a server version stored at
 * runtime. getVersion packs the parts into one int: major in bits 28-31, minor 24-27, micro 20-23,
 * build 8-19, platform 4-7 and build type 0-3. The static helpers convert between packed ints and
 * dotted strings, which lets minimum server versions be held as ints. Android uses its own
 * constants, while Windows NT, Macintosh and Linux share the Java ones. Windows CE and iOS get no
 * version, version string or application ID.
 */
package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.io.Serializable;

public class Version implements Serializable {

	/**
	 * Only platform, branding and serverVersion are serialized. The static version constants are
	 * not, so a deserialized object reports the constants of the code that reads it.
	 */
	private static final long serialVersionUID = -4804959552412157298L;

	public static final int MIN_SERVER_VERSION_JAVA = getVersion("3.3.0.9");
	public static final int MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS = getVersion("4.0.6.0");

	private static final int MAJOR_VERSION_BIT_POSITION = 28;
	private static final int MINOR_VERSION_BIT_POSITION = 24;
	private static final int MICRO_VERSION_BIT_POSITION = 20;
	private static final int BUILD_NUMBER_BIT_POSITION = 8;
	private static final int PLATFORM_BIT_POSITION = 4;
	private static final int BUILD_TYPE_BIT_POSITION = 0;

	private static final int MAJOR_VERSION_JAVA = 4;
	private static final int MINOR_VERSION_JAVA = 1;
	private static final int MICRO_VERSION_JAVA = 0;
	private static final int BUILD_NUMBER_JAVA = 9;

	private static final int MAJOR_VERSION_ANDROID = 4;
	private static final int MINOR_VERSION_ANDROID = 1;
	private static final int MICRO_VERSION_ANDROID = 0;
	private static final int BUILD_NUMBER_ANDROID = 9;

	/**
	 * These values are packed into bits 4-7 of the version, so they must stay below 16.
	 */
	public static enum Platform {
		PLATFORM_WINDOWS_NT(0),
		PLATFORM_WINDOWS_CE(1),
		PLATFORM_IOS(2),
		PLATFORM_DROID(3),
        PLATFORM_MACINTOSH(4),
        PLATFORM_LINUX(5);

		private final int value;

		private Platform(int value) {this.value = value;}

		public int getValue() {return value;}
	};

	/**
	 * These values occupy bits 0-3 of the packed version, so they must stay below 16.
	 */
	public static enum BuildType {
		BUILD_TYPE_RELEASE(0),
		BUILD_TYPE_DEBUG(1),
		BUILD_TYPE_PRERELEASE(2),
		BUILD_TYPE_DEVELOPMENT(3),
		BUILD_TYPE_CUSTOM(4),
		BUILD_TYPE_NON_LICENSED(5);

		private final int value;

		private BuildType(int value) {this.value = value;}

		public int getValue() {return value;}
	};

	/**
	 * Fixed to release, so the low four bits of every packed version here are 0.
	 */
	private static final BuildType buildType = BuildType.BUILD_TYPE_RELEASE;

	/**
	 * Every switch below depends on platform or branding, and switching on a null enum throws
	 * NullPointerException.
	 */
	private Platform platform = null;
	private Common.Branding branding = null;
	/**
	 * Stays 0 until setServerVersion stores a packed value.
	 */
	private int serverVersion = 0;

	public Version (Platform platform, Common.Branding branding) {
		this.platform = platform;
		this.branding = branding;
	}

	public void setServerVersion(int version) {
		serverVersion = version;
	}

	public int getServerVersion() {
		return serverVersion;
	}

	public Platform getPlatform() {
		return platform;
	}

	/**
	 * Example for Linux: (4<<28) + (1<<24) + (0<<20) + (9<<8) + (5<<4) + 0 = 0x41000950. Platforms
	 * outside the listed cases return 0.
	 */
	public int getVersion() {
		int version = 0;
		switch (platform) {
			case PLATFORM_DROID:
				version = (MAJOR_VERSION_ANDROID << MAJOR_VERSION_BIT_POSITION)
						+ (MINOR_VERSION_ANDROID << MINOR_VERSION_BIT_POSITION)
						+ (MICRO_VERSION_ANDROID << MICRO_VERSION_BIT_POSITION)
						+ (BUILD_NUMBER_ANDROID << BUILD_NUMBER_BIT_POSITION)
						+ (platform.getValue() << PLATFORM_BIT_POSITION)
						+ (buildType.getValue() << BUILD_TYPE_BIT_POSITION);
				break;
            case PLATFORM_WINDOWS_NT:
            case PLATFORM_MACINTOSH:
            case PLATFORM_LINUX:
                version = (MAJOR_VERSION_JAVA << MAJOR_VERSION_BIT_POSITION)
                        + (MINOR_VERSION_JAVA << MINOR_VERSION_BIT_POSITION)
                        + (MICRO_VERSION_JAVA << MICRO_VERSION_BIT_POSITION)
                        + (BUILD_NUMBER_JAVA << BUILD_NUMBER_BIT_POSITION)
                        + (platform.getValue() << PLATFORM_BIT_POSITION)
                        + (buildType.getValue() << BUILD_TYPE_BIT_POSITION);
                break;
			default:
				break;
		}
		return version;
	}

	public String getVersionString() {
		String versionString = "";
		switch (platform) {
			case PLATFORM_DROID:
				versionString = String.format("%d.%d.%d.%d",
						MAJOR_VERSION_ANDROID,
						MINOR_VERSION_ANDROID,
						MICRO_VERSION_ANDROID,
						BUILD_NUMBER_ANDROID
				);
				break;
            case PLATFORM_WINDOWS_NT:
            case PLATFORM_MACINTOSH:
            case PLATFORM_LINUX:
                versionString = String.format("%d.%d.%d.%d",
                        MAJOR_VERSION_JAVA,
                        MINOR_VERSION_JAVA,
                        MICRO_VERSION_JAVA,
                        BUILD_NUMBER_JAVA
                );
                break;
			default:
				break;
		}
		return versionString;
	}

	/**
	 * Same as getVersionString but stops at micro, e.g. 4.1.0.
	 */
	public String getVersionStringToMicro() {
		String versionStringToMicro = "";

		switch (platform) {
			case PLATFORM_DROID:
				versionStringToMicro = String.format("%d.%d.%d",
						MAJOR_VERSION_ANDROID,
						MINOR_VERSION_ANDROID,
						MICRO_VERSION_ANDROID
				);
				break;
            case PLATFORM_WINDOWS_NT:
            case PLATFORM_MACINTOSH:
            case PLATFORM_LINUX:
                versionStringToMicro = String.format("%d.%d.%d",
                        MAJOR_VERSION_JAVA,
                        MINOR_VERSION_JAVA,
                        MICRO_VERSION_JAVA
                );
                break;
			default:
				break;
		}

		return versionStringToMicro;
	}

	/**
	 * Chooses by branding first, then by platform family. Windows CE, iOS, or a branding outside
	 * the two cases leave the result null, so callers must handle null.
	 */
	public LorlelioDefines.ApplicationID getApplicationID() {
		LorlelioDefines.ApplicationID applicationID = null;
		switch (branding) {
            case LORLELIO:
                switch (platform) {
                    case PLATFORM_DROID:
						applicationID = LorlelioDefines.ApplicationID.LORLELIO_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
                        break;
                    case PLATFORM_WINDOWS_NT:
                    case PLATFORM_MACINTOSH:
                    case PLATFORM_LINUX:
						applicationID = LorlelioDefines.ApplicationID.LORLELIO_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
                        break;
                    default:
                        break;
                }
                break;
            case RTS:
                switch (platform) {
                    case PLATFORM_DROID:
						applicationID = LorlelioDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
                        break;
                    case PLATFORM_WINDOWS_NT:
                    case PLATFORM_MACINTOSH:
                    case PLATFORM_LINUX:
						applicationID = LorlelioDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
		}
		return applicationID;
	}

	public static String getVersion(int version) {
		return (version >> MAJOR_VERSION_BIT_POSITION) + "."
				+ ((version >> MINOR_VERSION_BIT_POSITION) & 0x0F) + "."
				+ ((version >> MICRO_VERSION_BIT_POSITION) & 0x0F) + "."
				+ ((version >> BUILD_NUMBER_BIT_POSITION) & 0x0FFF);
	}

	/**
	 * The reverse of the int form above, covering only the four version fields. Each part must fit
	 * its field (minor and micro 0-15, build 0-4095); a larger value is not masked and carries
	 * into the next field up, so minor 16 adds 1 to major. Fewer than four parts throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
	 */
	public static int getVersion(String versionString) {
		final String pattern = "\\.";
		String[] version = versionString.split(pattern);

		assert version.length == 4;

		return  (Integer.valueOf(version[0]) << MAJOR_VERSION_BIT_POSITION)
				+ (Integer.valueOf(version[1]) << MINOR_VERSION_BIT_POSITION)
				+ (Integer.valueOf(version[2]) << MICRO_VERSION_BIT_POSITION)
				+ (Integer.valueOf(version[3]) << BUILD_NUMBER_BIT_POSITION);
	}
}
