package com.lorlelio.vcom.android.common;

import android.util.Log;

import com.lorvidex.vcom.library.common.Debug;

public class AndroidDebug extends Debug {
    /**
     * Public and mutable. Setting it false silences outputDebugMessage for every caller.
     */
    public static boolean debuggingEnabled = true;
	
	/**
	 * Outputs a debug message
	 * 
	 * @param msg The message to write to the debug output
	 */
	public static void outputDebugMessage(String msg) {
        if (debuggingEnabled) {
		    Log.d("AndroidVoipLib", msg);
        }
	}
}
