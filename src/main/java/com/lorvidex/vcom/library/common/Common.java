/*
 * Shared enums for login mode and branding, plus small helpers for reading and writing single bits
 * in int and byte values.
 */
package com.lorvidex.vcom.library.common;

public class Common {

	public static enum LoginType {
		NORMAL,
		AUTO,
		RECOVERY
	};

	public static enum Branding {
		LORLELIO,
		RTS,
	};

	/**
	 * The shift is done on a long so positions past 31 don't wrap. Example: value 5 (binary 101)
	 * gives true for position 2 and false for position 1.
	 */
	public static boolean isBitSet(int value, int bitPosition) {
		return ((value & ((long) 0x01 << bitPosition)) != 0);
	}

	/**
	 * Only ever sets the bit. A false conditional returns value unchanged rather than clearing it.
	 */
	public static byte setBitIgnoreFalseState(boolean conditional, byte value, int bitPosition) {
		if (conditional) {
			value |= ((0x01 << bitPosition) & 0xff);
		}
		return value;
	}

	/**
	 * Works on the unsigned int form and masks back to a byte. Example: 0x05 with bit 1 set gives
	 * 0x07, and with bit 0 cleared gives 0x04.
	 */
	public static byte setBit(byte value, int bitPosition, boolean set) {
		int byteValue = (value & 0xff);
		if(set) {
			byteValue = (byteValue | (byte) (1 << bitPosition));
		} else {
			byteValue = (byteValue & ~(byte) (1 << bitPosition));
		}
		return (byte) (byteValue & 0xff);
	}
}
