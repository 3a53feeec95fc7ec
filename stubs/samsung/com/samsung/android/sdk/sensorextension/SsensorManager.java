package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Stand-in for the Samsung device SDK's SsensorManager, which no registry serves: finds the vendor
 * UV and HRM sensors on the platform SensorManager and forwards their events as SsensorEvents. */
public class SsensorManager {
    // Raw platform types for the Ssensor types 1 to 5.
    private static final int[] RAW_TYPES = {Ssensor.RAW_TYPE_UV, Ssensor.RAW_TYPE_HRM_IR,
            Ssensor.RAW_TYPE_HRM_RED, Ssensor.RAW_TYPE_HRM_GREEN, Ssensor.RAW_TYPE_HRM_BLUE};

    private final SensorManager sensorManager;
    private final Map<Ssensor, Sensor> platformSensors = new HashMap<>();
    // Keyed by the pair (listener, ssensor), so one listener can watch several sensors.
    private final Map<List<Object>, SensorEventListener> platformListeners = new HashMap<>();

    public SsensorManager(Context context, SsensorExtension extension) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns null for a type outside 1 to 5 or when the device has no such sensor.
     */
    public Ssensor getDefaultSensor(int type) {
        if (sensorManager == null || type < 1 || type > RAW_TYPES.length) {
            return null;
        }
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor.getType() == RAW_TYPES[type - 1]) {
                Ssensor ssensor = new Ssensor(sensor);
                synchronized (platformSensors) {
                    platformSensors.put(ssensor, sensor);
                }
                return ssensor;
            }
        }
        return null;
    }

    public boolean registerListener(final SsensorEventListener listener, final Ssensor ssensor, int rate) {
        Sensor sensor;
        synchronized (platformSensors) {
            sensor = platformSensors.get(ssensor);
        }
        if (listener == null || sensor == null) {
            return false;
        }
        SensorEventListener platformListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                listener.OnSensorChanged(new SsensorEvent(ssensor, event.values.clone(), event.accuracy));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                listener.OnAccuracyChanged(ssensor, accuracy);
            }
        };
        // A repeated registration of the same pair replaces the earlier one.
        unregisterListener(listener, ssensor);
        if (!sensorManager.registerListener(platformListener, sensor, rate)) {
            return false;
        }
        synchronized (platformListeners) {
            platformListeners.put(Arrays.<Object>asList(listener, ssensor), platformListener);
        }
        return true;
    }

    public void unregisterListener(SsensorEventListener listener, Ssensor ssensor) {
        SensorEventListener platformListener;
        synchronized (platformListeners) {
            platformListener = platformListeners.remove(Arrays.<Object>asList(listener, ssensor));
        }
        if (platformListener != null) {
            sensorManager.unregisterListener(platformListener);
        }
    }
}
