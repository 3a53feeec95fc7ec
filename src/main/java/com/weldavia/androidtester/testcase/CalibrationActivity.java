/*
 * Shows a smoothed live magnetometer reading. Listeners registered in onResume and removed in
 * onPause feed onSensorChanged, which copies the latest values and pushes the magnetometer's three
 * axes into 15-slot windows; the medians of those windows are written to three text views. The
 * activity pins itself with startLockTask at creation and starts receiving PC commands on each
 * resume.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import com.weldavia.androidtester.R;

import java.util.ArrayList;
import java.util.Collections;

public class CalibrationActivity extends TestCaseActivity implements SensorEventListener {
    private SensorManager mSensorManager;
    private final float[] mAccelerometerReading = new float[3];
    private final float[] mMagnetometerReading = new float[3];
    private TextView azimuth;
    private TextView pitch;
    private TextView roll;
    /**
     * Each list is a sliding window of exactly 15 values: seeded with zeros in onCreate, then the
     * front value is removed for each value appended.
     */
    private ArrayList<Float> azimuthList;
    private ArrayList<Float> pitchList;
    private ArrayList<Float> rollList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        
        azimuth = findViewById(R.id.azimuth_text);
        pitch = findViewById(R.id.pitch_text);
        roll = findViewById(R.id.roll_text);
        
        azimuthList = new ArrayList<>();
        pitchList = new ArrayList<>();
        rollList = new ArrayList<>();
        // Because of the 15 zero seeds, the sorted middle element stays a seed zero until 8
        // readings have arrived.
        for(int i = 0; i < 15; i++) {
        	azimuthList.add(0f);
        	pitchList.add(0f);
        	rollList.add(0f);
        }
        
        this.startLockTask();
    }    
    
    @Override
    protected void onResume() {
      
        super.onResume();
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors share this listener, so the single unregisterListener(this) call in onPause
        // removes both.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

        receiveIfIntentGiven();
    }    
    
    @Override
    protected void onPause() {
      
        super.onPause();
        mSensorManager.unregisterListener(this);
    }    
    
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
      
        // Events from either sensor trigger an update, so an accelerometer event pushes the last
        // magnetometer values into the windows again.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(sensorEvent.values, 0, mAccelerometerReading,
                    0, mAccelerometerReading.length);
        }
        else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, mMagnetometerReading,
                    0, mMagnetometerReading.length);
        }
        
        updateOrientationAngles();
    }    
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }    
    
    // Shows the median of the latest 15 magnetometer readings on each axis.
    public void updateOrientationAngles() {
      
    	azimuthList.remove(0);
    	azimuthList.add(mMagnetometerReading[0]);
		pitchList.remove(0);
    	pitchList.add(mMagnetometerReading[1]);
		rollList.remove(0);
    	rollList.add(mMagnetometerReading[2]);
    	
    	// Sorting a copy leaves the window in arrival order. Index 7 of 15 sorted values is the
    	// median, with seven values at or below it and seven at or above.
    	ArrayList<Float> temp = new ArrayList<Float>(azimuthList);
		Collections.sort(temp);
		azimuth.setText(String.valueOf(temp.get(7)));
    	temp = new ArrayList<Float>(pitchList);
		Collections.sort(temp);
    	pitch.setText(String.valueOf(temp.get(7)));
    	temp = new ArrayList<Float>(rollList);
		Collections.sort(temp);
    	roll.setText(String.valueOf(temp.get(7)));
    }
}
