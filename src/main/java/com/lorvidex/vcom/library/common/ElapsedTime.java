/*
 * A timeout helper that stores a start time and a span in milliseconds, then reports whether more
 * than the span has passed since the start.
 */
package com.lorvidex.vcom.library.common;

public class ElapsedTime {
	private long startTimeInMs;
	private int timeSpanInMs;

	public ElapsedTime() {}

	public ElapsedTime(int newTimeInMs) {
		timeSpanInMs = newTimeInMs;
    	startTimeInMs = System.currentTimeMillis();
	}

	/**
	 * With elapseOnStart the start is placed span plus 100 ms in the past, so isElapsed is true at
	 * once.
	 */
	public ElapsedTime(int newTimeInMs, boolean elapseOnStart) {
		timeSpanInMs = newTimeInMs;

		if (elapseOnStart) {
			startTimeInMs = System.currentTimeMillis() - timeSpanInMs - 100;
		} else {
	    	startTimeInMs = System.currentTimeMillis();
		}
	}

	public void set(int newTimeInMs) {
		timeSpanInMs = newTimeInMs;
    	startTimeInMs = System.currentTimeMillis();
	}

	public void reset() {
		startTimeInMs = System.currentTimeMillis();
	}

	public boolean isElapsed() {
		boolean elapsed = false;
		// The time must be strictly greater than the span: a 500 ms span counts as elapsed at 501
		// ms. With the no-argument constructor, start and span are both 0, so this is true.
		if (timeSpanInMs < (System.currentTimeMillis() - startTimeInMs)) {
    		elapsed = true;
    	}
		return elapsed;
	}
}
