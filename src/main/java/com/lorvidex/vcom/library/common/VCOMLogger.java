/*
 * A logging callback with one method per severity, each taking a finished message string.
 */
package com.lorvidex.vcom.library.common;

public interface VCOMLogger {

	public void trace(String message);
	public void debug(String message);
	public void warn(String message);
	public void error(String message);
}
