/*
 * Wraps a platform Sensor as a descriptor whose getters return the name, vendor, version, range,
 * resolution, power, delay and FIFO size captured in the constructor. The platform raw type is
 * mapped to one of the public TYPE_ constants, and the UV type also gets fixed range, resolution
 * and timing values.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;

public final class Ssensor {
    public static final int TYPE_ULTRA_VIOLET = 1;
    public static final int TYPE_ALL = -1;
    public static final int TYPE_HRM_LED_IR = 2;
    public static final int TYPE_HRM_LED_RED = 3;
    public static final int TYPE_HRM_LED_GREEN = 4;
    public static final int TYPE_HRM_LED_BLUE = 5;
    static final int RAW_TYPE_BASE = 65536;
    static final int RAW_TYPE_UV = 65565;
    static final int RAW_TYPE_HRM_IR = 65571;
    static final int RAW_TYPE_HRM_RED = 65572;
    static final int RAW_TYPE_HRM_GREEN = 65573;
    static final int RAW_TYPE_HRM_BLUE = 65574;
    static final int MODE_NONE = 0;
    static final int MODE_ONE = 1;
    static final int NO_TYPE = -1;
    static final int MAX_TYPE = 5;
    /**
     * Indexed by public type 1 to 5, with index 0 as the fallback used by mapType for out-of-range
     * input.
     */
    private static final int[] typeMap = new int[]{-1, 1, 0, 0, 0, 0};
    private Sensor sensor;
    private int fifoMaxEvents;
    private float maxRange;
    private int minDelay;
    private String name;
    private float power;
    private float resolution;
    private int type;
    private String vendor;
    private int version;
    private int rawType;

    /**
     * mapType(1) gives 1, mapType(3) gives 0, and mapType(0) or mapType(9) falls back to -1.
     */
    static int mapType(int type) {
        return type <= MAX_TYPE && type >= 1?typeMap[type]:typeMap[0];
    }

    public int getFifoMaxEventCount() {
        return this.fifoMaxEvents;
    }

    public float getMaxRange() {
        return this.maxRange;
    }

    public int getMinDelay() {
        return this.minDelay;
    }

    public String getName() {
        return this.name;
    }

    public float getPower() {
        return this.power;
    }

    public float getResolution() {
        return this.resolution;
    }

    public int getType() {
        return this.type;
    }

    public String getVendor() {
        return this.vendor;
    }

    public int getVersion() {
        return this.version;
    }

    Ssensor(Sensor sensor) {
        this.sensor = sensor;
        this.name = this.sensor.getName();
        this.vendor = this.sensor.getVendor();
        this.version = this.sensor.getVersion();
        this.maxRange = this.sensor.getMaximumRange();
        this.resolution = this.sensor.getResolution();
        this.power = this.sensor.getPower();
        this.minDelay = this.sensor.getMinDelay();
        this.fifoMaxEvents = this.sensor.getFifoMaxEventCount();
        this.rawType = this.sensor.getType();
        switch(this.rawType) {
        // UV replaces the platform values with a resolution of 1, a range of 12, no FIFO and a
        // minimum delay of -1.
        case RAW_TYPE_UV:
            this.type = TYPE_ULTRA_VIOLET;
            this.resolution = 1.0F;
            this.maxRange = 12.0F;
            this.fifoMaxEvents = 0;
            this.minDelay = -1;
            break;
        case RAW_TYPE_HRM_IR:
            this.type = TYPE_HRM_LED_IR;
            break;
        case RAW_TYPE_HRM_RED:
            this.type = TYPE_HRM_LED_RED;
            break;
        case RAW_TYPE_HRM_GREEN:
            this.type = TYPE_HRM_LED_GREEN;
            break;
        case RAW_TYPE_HRM_BLUE:
            this.type = TYPE_HRM_LED_BLUE;
            break;
        // Any other raw type gives NO_TYPE (-1).
        default:
            this.type = NO_TYPE;
        }

    }

}
