/*
 * Prints messages to standard output only while the public static debuggingEnabled flag is true.
 */
package com.lorvidex.vcom.library.common;

public class Debug {

	public static boolean debuggingEnabled = true;

	public static void outputDebugMessage(String message) {
		if (debuggingEnabled) {
			System.out.println(message);
		}
	}
}
