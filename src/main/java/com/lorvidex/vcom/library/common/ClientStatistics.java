/*
 * Holds one client's audio and network statistics as plain mutable fields: byte and packet
 * counters for each tracked stage of the send and receive paths, CPU and battery readings, jitter
 * figures and a map position. Counters are either overwritten with set methods or grown with add
 * methods that return the new running total, so a caller can update and read in one call. Only the
 * maximum jitter sits in an AtomicInteger. Every other field is a plain field with no
 * synchronization, so updates from several threads need outside locking. The only way to reset a
 * counter is to call its set method with zero.
 */
package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.util.concurrent.atomic.AtomicInteger;

public class ClientStatistics {

	/**
	 * Cumulative receive bytes represents the total number of bytes received by the client since
	 * receiving was started.
	 */
	private int uiCumulativeReceiveBytesBeforeDecoding = 0;
	/**
	 * Each receive-side stage has its own counter, so the amount before decoding, after decoding
	 * and after resampling can be read and compared separately; nothing here keeps them consistent
	 * with one another.
	 */
	private int uiCumulativeReceiveBytesAfterDecoding = 0;
	private int uiCumulativeReceiveBytesAfterResampling = 0;

	/**
	 * Cumulative receive packets represents the total number of packets received by the client since
	 * receiving was started.
	 */
	private int uiCumulativePacketsReceived = 0;

	/**
	 * Cumulative lost packets represents the total number of packets lost by the client.
	 */
	private int uiCumulativeSendPacketsLost = 0;
	/**
	 * Loss is counted separately for the send and receive directions, each with its own get, set
	 * and add methods.
	 */
	private int uiCumulativeReceivePacketsLost = 0;

	/**
	 * Cumulative send bytes represents the total number of bytes sent by the client since sending
	 * was started.
	 */
	private int uiCumulativeSendBytesAfterEncoding = 0;
	/**
	 * Four send-side stages, before and after resampling and before and after encoding, are
	 * updated independently; no relation between them is enforced.
	 */
	private int uiCumulativeSendBytesBeforeResampling = 0;
	private int uiCumulativeSendBytesAfterResampling = 0;
	private int uiCumulativeSendBytesBeforeEncoding = 0;

	/**
	 * Current CPU usage of the system as a percentage.
	 */
	private byte ucSystemCpuUsage = 0;

	/**
	 * @brief Current CPU usage of the process being queried as a percentage.
	 */
	private byte ucProcessCpuUsage = 0;

	/**
	 * @brief Maximum jitter value detected in milliseconds.
	 */
	private AtomicInteger maxJitterInMs = new AtomicInteger();

	/**
	 * @brief Packets received by the server. Valid only for client statistics on the server.
	 */
	private int uiServerCumulativePacketsReceived = 0;

	/**
	 * @brief Packets lost by the server. Valid only for client statistics on the server.
	 */
	private int uiServerCumulativePacketsLost = 0;

	/**
	 * @brief Jitter buffer size in milliseconds.
	 */
	private int jitterBufferSizeInMs = 0;

	/**
	 * @brief Battery level in percent
	 */
	private byte ucBatteryLevel;

	/**
	 * @brief Battery state, \see BatteryState
	 */
	private LorlelioDefines.BatteryState ucBatteryState;

	/**
	 * Starts as an empty position, so the getter returns non-null until the setter is given null.
	 * The getter hands out this same object, so changes made through it show up in these
	 * statistics.
	 */
	private GeoMappingPosition geoMappingPosition = new GeoMappingPosition();

	public int getUiCumulativeReceiveBytesBeforeDecoding() {
		return this.uiCumulativeReceiveBytesBeforeDecoding;
	}

	public void setUiCumulativeReceiveBytesBeforeDecoding(int uiCumulativeReceiveBytesBeforeDecoding) {
		this.uiCumulativeReceiveBytesBeforeDecoding = uiCumulativeReceiveBytesBeforeDecoding;
	}

	/**
	 * Adds, then returns the new total: a total of 1000 plus 200 returns 1200. A negative argument
	 * lowers the total, and int arithmetic wraps past Integer.MAX_VALUE to a negative number.
	 */
	public int addUiCumulativeReceiveBytesBeforeDecoding(int valueToAdd) {
		this.uiCumulativeReceiveBytesBeforeDecoding += valueToAdd;
		return this.uiCumulativeReceiveBytesBeforeDecoding;
	}

	public int getUiCumulativeReceiveBytesAfterDecoding() {
		return this.uiCumulativeReceiveBytesAfterDecoding;
	}

	public void setUiCumulativeReceiveBytesAfterDecoding(int uiCumulativeReceiveBytesAfterDecoding) {
		this.uiCumulativeReceiveBytesAfterDecoding = uiCumulativeReceiveBytesAfterDecoding;
	}

	/**
	 * Same add-then-return pattern as the before-decoding counter, applied to the after-decoding
	 * total.
	 */
	public int addUiCumulativeReceiveBytesAfterDecoding(int valueToAdd) {
		this.uiCumulativeReceiveBytesAfterDecoding += valueToAdd;
		return this.uiCumulativeReceiveBytesAfterDecoding;
	}

	public int getUiCumulativeReceiveBytesAfterResampling() {
		return uiCumulativeReceiveBytesAfterResampling;
	}

	public void setUiCumulativeReceiveBytesAfterResampling(int uiCumulativeReceiveBytesAfterResampling) {
		this.uiCumulativeReceiveBytesAfterResampling = uiCumulativeReceiveBytesAfterResampling;
	}

	/**
	 * Same add-then-return pattern, applied to the resampled receive total.
	 */
	public int addUiCumulativeReceiveBytesAfterResampling(int valueToAdd) {
		this.uiCumulativeReceiveBytesAfterResampling += valueToAdd;
		return this.uiCumulativeReceiveBytesAfterResampling;
	}

	public int getUiCumulativePacketsReceived() {
		return this.uiCumulativePacketsReceived;
	}

	public void setUiCumulativePacketsReceived(int uiCumulativePacketsReceived) {
		this.uiCumulativePacketsReceived = uiCumulativePacketsReceived;
	}

	/**
	 * Counts packets rather than bytes, with the same add-then-return behaviour and int
	 * wraparound.
	 */
	public int addUiCumulativePacketsReceived(int valueToAdd) {
		this.uiCumulativePacketsReceived += valueToAdd;
		return this.uiCumulativePacketsReceived;
	}

	public int getUiCumulativeSendPacketsLost() {
		return this.uiCumulativeSendPacketsLost;
	}

	public void setUiCumulativeSendPacketsLost(int uiCumulativeSendPacketsLost) {
		this.uiCumulativeSendPacketsLost = uiCumulativeSendPacketsLost;
	}

	/**
	 * Adds lost send packets and returns the new total, e.g. 3 already lost plus 2 returns 5.
	 */
	public int addUiCumulativeSendPacketsLost(int valueToAdd) {
		this.uiCumulativeSendPacketsLost += valueToAdd;
		return this.uiCumulativeSendPacketsLost;
	}

	public int getUiCumulativeReceivePacketsLost() {
		return this.uiCumulativeReceivePacketsLost;
	}

	public void setUiCumulativeReceivePacketsLost(int uiCumulativeReceivePacketsLost) {
		this.uiCumulativeReceivePacketsLost = uiCumulativeReceivePacketsLost;
	}

	/**
	 * Receive-side loss counter, updated exactly like the send-side one but kept apart from it.
	 */
	public int addUiCumulativeReceivePacketsLost(int valueToAdd) {
		this.uiCumulativeReceivePacketsLost += valueToAdd;
		return this.uiCumulativeReceivePacketsLost;
	}

	public int getUiCumulativeSendBytesAfterEncoding() {
		return this.uiCumulativeSendBytesAfterEncoding;
	}

	public void setUiCumulativeSendBytesAfterEncoding(int uiCumulativeSendBytesAfterEncoding) {
		this.uiCumulativeSendBytesAfterEncoding = uiCumulativeSendBytesAfterEncoding;
	}

	/**
	 * Send counters follow the receive ones: add to the running total, then return it.
	 */
	public int addUiCumulativeSendBytesAfterEncoding(int valueToAdd) {
		this.uiCumulativeSendBytesAfterEncoding += valueToAdd;
		return this.uiCumulativeSendBytesAfterEncoding;
	}

	public int getUiCumulativeSendBytesBeforeResampling() {
		return uiCumulativeSendBytesBeforeResampling;
	}

	public void setUiCumulativeSendBytesBeforeResampling(int uiCumulativeSendBytesBeforeResampling) {
		this.uiCumulativeSendBytesBeforeResampling = uiCumulativeSendBytesBeforeResampling;
	}

	public int addUiCumulativeSendBytesBeforeResampling(int valueToAdd) {
		this.uiCumulativeSendBytesBeforeResampling += valueToAdd;
		return this.uiCumulativeSendBytesBeforeResampling;
	}

	public int getUiCumulativeSendBytesAfterResampling() {
		return uiCumulativeSendBytesAfterResampling;
	}

	public void setUiCumulativeSendBytesAfterResampling(int uiCumulativeSendBytesAfterResampling) {
		this.uiCumulativeSendBytesAfterResampling = uiCumulativeSendBytesAfterResampling;
	}

	public int addUiCumulativeSendBytesAfterResampling(int valueToAdd) {
		this.uiCumulativeSendBytesAfterResampling += valueToAdd;
		return this.uiCumulativeSendBytesAfterResampling;
	}

	public int getUiCumulativeSendBytesBeforeEncoding() {
		return this.uiCumulativeSendBytesBeforeEncoding;
	}

	public void setUiCumulativeSendBytesBeforeEncoding(int uiCumulativeSendBytesBeforeEncoding) {
		this.uiCumulativeSendBytesBeforeEncoding = uiCumulativeSendBytesBeforeEncoding;
	}

	public int addUiCumulativeSendBytesBeforeEncoding(int valueToAdd) {
		this.uiCumulativeSendBytesBeforeEncoding += valueToAdd;
		return this.uiCumulativeSendBytesBeforeEncoding;
	 }

	/**
	 * CPU usage is a signed byte, which holds 0 to 100 percent as is; a value above 127 would read
	 * back negative.
	 */
	public byte getUcSystemCpuUsage() {
		return this.ucSystemCpuUsage;
	 }

	public void setUcSystemCpuUsage(byte ucSystemCpuUsage) {
		this.ucSystemCpuUsage = ucSystemCpuUsage;
	}

	public byte getUcProcessCpuUsage() {
		return this.ucProcessCpuUsage;
	}

	public void setUcProcessCpuUsage(byte ucProcessCpuUsage) {
		this.ucProcessCpuUsage = ucProcessCpuUsage;
	}

	/**
	 * The setter below overwrites the value outright and does not compare, so keeping the largest
	 * jitter seen is left to the caller.
	 */
	public int getMaxJitterInMs() {
		return this.maxJitterInMs.get();
	}

	public void setMaxJitterInMs(int siJitterInMs) {
		this.maxJitterInMs.set(siJitterInMs);
	}

	/**
	 * The server-side counters have only get and set, no add, so they are replaced whole rather
	 * than accumulated here.
	 */
	public int getUiServerCumulativePacketsReceived() {
		return uiServerCumulativePacketsReceived;
	}

	public void setUiServerCumulativePacketsReceived(int uiServerCumulativePacketsReceived) {
		this.uiServerCumulativePacketsReceived = uiServerCumulativePacketsReceived;
	}

	public int getUiServerCumulativePacketsLost() {
		return uiServerCumulativePacketsLost;
	}

	public void setUiServerCumulativePacketsLost(int uiServerCumulativePacketsLost) {
		this.uiServerCumulativePacketsLost = uiServerCumulativePacketsLost;
	}

	/**
	 * These accessors carry a w in their names that the field does not have; search by the method
	 * names when tracing callers.
	 */
	public int getwJitterBufferSizeInMs() {
		return jitterBufferSizeInMs;
	}

	public void setwJitterBufferSizeInMs(int wJitterBufferSizeInMs) {
		this.jitterBufferSizeInMs = wJitterBufferSizeInMs;
	}

	/**
	 * Defaults to 0 until set; like the CPU figures it is a signed byte, so percentages fit
	 * without loss.
	 */
	public byte getUcBatteryLevel() {
		return ucBatteryLevel;
	}

	public void setUcBatteryLevel(byte ucBatteryLevel) {
		this.ucBatteryLevel = ucBatteryLevel;
	}

	/**
	 * Returns null until setUcBatteryState has been called, because the field has no initializer.
	 */
	public LorlelioDefines.BatteryState getUcBatteryState() {
		return ucBatteryState;
	}

	public void setUcBatteryState(LorlelioDefines.BatteryState ucBatteryState) {
		this.ucBatteryState = ucBatteryState;
	}

	public GeoMappingPosition getGeoMappingPosition() {
		return geoMappingPosition;
	}

	public void setGeoMappingPosition(GeoMappingPosition geoMappingPosition) {
		this.geoMappingPosition = geoMappingPosition;
	}
}
