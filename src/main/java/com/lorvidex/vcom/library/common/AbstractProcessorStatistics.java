package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.LorlelioDefines;

/**
 * Platform-specific source of load and battery figures. Processor load, system load and battery
 * level are all on a 0 to 100 scale.
 */
public abstract class AbstractProcessorStatistics {
    /**
     * This method should retrieve the amount of CPU usage as a percentage
     * from 0-100
     */
    public abstract double getProcessorLoad();
    
    /**
     * This method should retrieve the amount of system CPU usage as a
     * percentage from 0-100
     */
    public abstract double getSystemLoad();
    
    /**
     * This method should retrieve the battery level as a value 0-100
     */
    public abstract byte getBatteryLevel();
    
    /**
     * This method should retrieve the current battery state enum
     */
    public abstract LorlelioDefines.BatteryState getBatteryState();
}
