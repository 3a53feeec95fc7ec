/*
 * Handles a location fix only while the sensor's libraryMode is 5. It stores the latitude and
 * longitude as floats in uvInputs, stamps the current date and time as six-digit yyMMdd and HHmmss
 * integers, clears uvInputs[10] and reruns the algorithm on the updated inputs. In every other
 * mode the fix is ignored.
 */
package com.samsung.android.sdk.sensorextension;

import android.location.Location;
import android.util.Log;

import com.samsung.location.SCurrentLocListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class CurrentLocationListener implements SCurrentLocListener{
    final MaximUVSensor sensor;

    CurrentLocationListener(MaximUVSensor caller) {
        sensor = caller;
    }

    public void onCurrentLocation(Location location) {
        if (sensor.libraryMode == 5){
            // UvSensorListener copies hasLocation into each later UV result.
            sensor.hasLocation = true;
            sensor.uvInputs[1] = (float) location.getLatitude();
            sensor.uvInputs[2] = (float) location.getLongitude();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
            String date = dateFormat.format(Calendar.getInstance().getTime());

            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            String time = timeFormat.format(Calendar.getInstance().getTime());
            sensor.uvInputs[12] = Integer.parseInt(date);
            sensor.uvInputs[13] = Integer.parseInt(time);

            sensor.uvInputs[10] = 0f;
            sensor.runAlgorithm(sensor.uvInputs, sensor.uvOutputs);
            Log.d("UvSLocation", "SLocation fixed");

        }
    }

}
