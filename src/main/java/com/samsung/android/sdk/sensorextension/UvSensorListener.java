/*
 * Turns each UV sensor event into algorithm inputs and a stored sample on the shared
 * MaximUVSensor. Events whose values[1] is -2 or -3 only update an auxiliary input. Events with
 * values[1] of 0 or more fill the UV inputs, the date, the time and the passive flag, copy the
 * outputs into sample, append a new UvSample built from it to samples, then dispatch on
 * sensorMode. Events with any other negative values[1] do nothing beyond starting the measurement
 * clock.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class UvSensorListener implements SensorEventListener {
    final MaximUVSensor sensor;

    UvSensorListener(MaximUVSensor caller) {
        sensor = caller;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The first event of a measurement records its timestamp as startTime; this step runs
        // outside the synchronized block.
        if (!sensor.measuring) {
            sensor.startTime = event.timestamp;
            sensor.measuring = true;
        }

        synchronized (this) {

            // values[1] of -2 or -3 marks an auxiliary reading carried in values[0]
            if (event.values[1] == -2f) {
                sensor.uvInputs[6] = event.values[0];
            } else if (event.values[1] == -3f) {
                sensor.uvInputs[5] = event.values[0];
            } else if (event.values[1] >= 0f) {
                // values[1] / 16 is read as a signed byte: 4000 gives 250, which exceeds 127 and
                // becomes -(256 - 250) = -6.
                float f = event.values[0] * 2f;
                float f1 = event.values[1] / 16f;
                if (f1 > 127f) {
                    f1 = -(256f - f1);
                }

                sensor.uvInputs[0] = f;
                sensor.uvInputs[4] = f1;

                // The post-increment makes the external temperature read happen on the first
                // counted event and then on every 150th one.
                if ((sensor.callCount++ % 150) == 0) {
                    sensor.uvInputs[11] = (sensor.readExternalTemperature());
                }

                // The date and time are stored as integers such as yyMMdd and HHmmss. Both stay
                // well below 2^24, so float holds them exactly.
                // One clock read serves both, so the date and time agree across midnight.
                java.util.Date now = Calendar.getInstance().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
                String date = dateFormat.format(now);

                SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
                String time = timeFormat.format(now);
                sensor.uvInputs[12] = Integer.parseInt(date);
                sensor.uvInputs[13] = Integer.parseInt(time);

                if (sensor.passiveEnabled) {
                    sensor.uvInputs[8] = 1f;
                } else {
                    sensor.uvInputs[8] = 0f;
                }

                sensor.result.hasLocation = sensor.hasLocation;
                // Truncates the doubled count: a values[0] of 10.3 gives 20.6 and a counter of 20.
                sensor.result.uvCounter = (int) sensor.uvInputs[0];

                sensor.copyOutputsToSample();

                sensor.endTime = event.timestamp;
                sensor.elapsed = sensor.elapsedSeconds();
                sensor.sample.intervalTime = sensor.elapsed;
                sensor.sample.devicePressure = sensor.lastValue;

                sensor.samples.add(new UvSample(sensor.sample));

                // Any sensorMode other than 0, 1 or 2 keeps the stored sample without further
                // handling.
                if (sensor.sensorMode == 0) {
                    sensor.finish();
                } else if (sensor.sensorMode == 1) {
                    sensor.finishAndUpdateSlots();
                } else if (sensor.sensorMode == 2) {
                    sensor.handleSensorEvent(0);
                }
                sensor.lastTime = sensor.endTime;
            }
        }
    }
}
