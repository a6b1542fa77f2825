package com.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Load and battery figures of this device for the server status requests. The connection thread
 * asks about once a second, so each load is measured since the previous call rather than over a
 * sleep. The loads are fractions from 0 to 1, not percentages: the only reader sends
 * (byte) (load * 100).
 */
public class AndroidProcessorStatistics extends AbstractProcessorStatistics {

    private final Context mContext;
    private final int mProcessorCount;

    private long mLastProcessCpuMillis;
    private long mLastWallMillis;

    /**
     * Busy and total jiffies of the whole system at the previous call, or -1 when /proc/stat could
     * not be read then.
     */
    private long mLastSystemBusy = -1;
    private long mLastSystemTotal = -1;

    /**
     * @param context any context; the application context is kept, since the object lives as long
     *                as the connection
     */
    public AndroidProcessorStatistics(Context context) {
        mContext = context.getApplicationContext();
        mProcessorCount = Math.max(1, Runtime.getRuntime().availableProcessors());
        mLastProcessCpuMillis = Process.getElapsedCpuTime();
        mLastWallMillis = SystemClock.elapsedRealtime();
        readSystemTimes();
    }

    /**
     * CPU time of this process over the wall time of all cores since the previous call, 0 to 1.
     */
    @Override
    public synchronized double getProcessorLoad() {
        long cpuMillis = Process.getElapsedCpuTime();
        long wallMillis = SystemClock.elapsedRealtime();
        long cpuDelta = cpuMillis - mLastProcessCpuMillis;
        long wallDelta = wallMillis - mLastWallMillis;
        mLastProcessCpuMillis = cpuMillis;
        mLastWallMillis = wallMillis;
        if (wallDelta <= 0 || cpuDelta <= 0) {
            return 0.0;
        }
        return Math.min(1.0, (double) cpuDelta / ((double) wallDelta * mProcessorCount));
    }

    /**
     * Busy share of all cores since the previous call, from /proc/stat, 0 to 1. Busy is user, nice,
     * system, iowait, irq and softirq, as in Statistics.getCpuUsage(). Apps cannot read /proc/stat
     * on Android 8 and later; the result is then 0.
     */
    @Override
    public synchronized double getSystemLoad() {
        long lastBusy = mLastSystemBusy;
        long lastTotal = mLastSystemTotal;
        if (!readSystemTimes() || lastTotal < 0) {
            return 0.0;
        }
        long busyDelta = mLastSystemBusy - lastBusy;
        long totalDelta = mLastSystemTotal - lastTotal;
        if (totalDelta <= 0 || busyDelta <= 0) {
            return 0.0;
        }
        return Math.min(1.0, (double) busyDelta / totalDelta);
    }

    /**
     * Battery charge from 0 to 100, or 0 when the system reports none.
     */
    @Override
    public byte getBatteryLevel() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 0;
        }
        return (byte) Math.min(100, level * 100 / scale);
    }

    /**
     * Charging state of the battery; never null.
     */
    @Override
    public LorlelioDefines.BatteryState getBatteryState() {
        Intent battery = getBatteryIntent();
        int status = battery == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
                : battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return LorlelioDefines.BatteryState.BATTERY_STATE_CHARGING;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return LorlelioDefines.BatteryState.BATTERY_STATE_DISCHARGING;
            case BatteryManager.BATTERY_STATUS_FULL:
                return LorlelioDefines.BatteryState.BATTERY_STATE_FULL;
            default:
                return LorlelioDefines.BatteryState.BATTERY_STATE_UNKNOWN;
        }
    }

    /**
     * The sticky battery broadcast, read without registering a receiver; null when there is none.
     */
    private Intent getBatteryIntent() {
        return mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Reads the first line of /proc/stat ("cpu user nice system idle iowait irq softirq ...") into
     * mLastSystemBusy and mLastSystemTotal. On failure both become -1 and false is returned.
     */
    private boolean readSystemTimes() {
        mLastSystemBusy = -1;
        mLastSystemTotal = -1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            if (line == null) {
                return false;
            }
            String[] toks = line.trim().split("\\s+");
            long idle = Long.parseLong(toks[4]);
            long busy = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
            mLastSystemBusy = busy;
            mLastSystemTotal = busy + idle;
            return true;
        } catch (IOException | RuntimeException e) {
            // Unreadable (Android 8 and later) or in an unexpected format.
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
