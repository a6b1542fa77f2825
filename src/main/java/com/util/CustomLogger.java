package com.util;

import android.util.Log;

import com.lorvidex.vcom.library.common.VCOMLogger;

/**
 * CustomLogger swaps out the default VCOM logger taking advantage of VCOM's logger interface
 */
public class CustomLogger implements VCOMLogger {

    /**
     * This is a per-instance public constant, so every instance logs all four levels under one
     * shared tag for filtering.
     */
    public final String LOGTAG = "VCOMLogger";

    private CustomLogger() {
        //empty
    }

    // Returns a new CustomLogger instance on every call.
    public static CustomLogger getInstance() {
        // A fresh instance per call is harmless because instances hold no state besides the tag.
        return new CustomLogger();
    }

    // ------------------------------------------------------------------------
    // Interface Methods

    @Override
    public void trace(String message) {
        // Trace maps to Android's verbose level.
        Log.v(LOGTAG, message);
    }

    @Override
    public void debug(String message) {
        Log.d(LOGTAG, message);
    }

    @Override
    public void warn(String message) {
        Log.w(LOGTAG, message);
    }

    @Override
    public void error(String message) {
        Log.e(LOGTAG, message);
    }

}
