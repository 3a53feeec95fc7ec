/*
 * Records readings from the device's motion sensors and gives them to the host on request, while
 * the screen background cycles through three drawables. onStart collects the sensors that are
 * present and starts a timer that changes the image every 100 ms. continueTest registers one
 * listener per sensor. getData pauses the listeners, packs their samples by sensor type, drops
 * them and registers fresh ones, so each payload holds only the samples since the previous one.
 * cleanup unregisters the listeners and cancels the timer.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.weldavia.androidtester.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionSensorActivity extends TestCaseActivity {
    private Timer mTimer;
    private BackgroundColorManager backgroundColorManager;

    private SensorManager mSensorManager;
    /**
     * Filled in onStart with whichever of the six listed motion sensor types the device has;
     * beginRecording makes one listener for each entry.
     */
    private ArrayList<Sensor> sensors;
    /**
     * Empty means not recording: continueTest checks this before registering, and getData and
     * cleanup clear it.
     */
    private ArrayList<MotionSensorListener> sensorListeners;
    /**
     * Drawable ids that DrawingView cycles through in list order.
     */
    private ArrayList<Integer> imageList;
    private DrawingView drawingView;
    private String TAG = getClass().toString();


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        imageList = new ArrayList<>();
        this.imageList.add(R.drawable.ic_red);
        this.imageList.add(R.drawable.ic_green);
        this.imageList.add(R.drawable.ic_blue);
        // imageList must be filled before DrawingView is built, because its constructor sets the
        // first image.
        drawingView = new DrawingView(this) ;
        setContentView(drawingView);
        // Disables screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sensorListeners = new ArrayList<>();
        backgroundColorManager = new BackgroundColorManager();

    }


    @Override
    protected void onStart(){
        super.onStart();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The sensor list is rebuilt on every start; listeners registered earlier keep their own
        // Sensor references.
        sensors = getMotionSensors();
        List<String> sensorNames = new ArrayList<>();
        for(Sensor s: sensors){
            sensorNames.add(s.getName());
        }
        Log.d( "AccelerometerTest", "Sensors are " + sensorNames.toString() );

        // A TimerTask runs on one Timer only, so every start schedules a new one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        backgroundColorManager = new BackgroundColorManager();
        mTimer = new Timer();
        try {
            // The first change comes after 100 ms and then every 100 ms; the change itself is
            // posted to the UI thread.
            mTimer.schedule(backgroundColorManager, 100, 100);

        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
        receiveIfIntentGiven();

    }

    // Collects the available sensors from a fixed list of motion sensor types.
    private ArrayList<Sensor> getMotionSensors(){
        ArrayList<Sensor> sensors = new ArrayList<>();

        int[] sensorTypes = new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD,
        };

        // getDefaultSensor returns null for a type the device lacks, so the list holds between
        // zero and six sensors, each type at most once.
        for(int type: sensorTypes){
            Sensor s = mSensorManager.getDefaultSensor(type);
            if (s != null){
                sensors.add(s);
            }
        }
        return sensors;


    }

    @Override
    protected void continueTest(String messageId){
        Log.d("Accelerometer", "Continue received");

        // Recording that already runs goes on; a second listener per sensor would replace its
        // samples in the payload.
        if (sensorListeners.isEmpty()) {
            beginRecording();
        }

        super.continueTest(messageId);
    }

    private void beginRecording(){
        // Each sensor gets its own listener at the fastest rate; with no sensors nothing is
        // registered and sensorListeners stays empty.
        for(Sensor s: sensors){
            MotionSensorListener listener = new MotionSensorListener(s);
            sensorListeners.add(listener);
            mSensorManager
                    .registerListener(listener, s, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private void stopRecording(){
        // Only unregisters; sensorListeners keeps its listeners and their data until cleared.
        for(MotionSensorListener l: sensorListeners){
            mSensorManager.unregisterListener(l);
        }
    }

    @Override
    protected void getData(JSONObject message){
        // Stop recording while we assemble our payload, then begin recording again
        stopRecording();
        Log.d("ACCELEROMETER", "Starting to assemble payload");
        JSONObject payload = new JSONObject();

        // Keys are the sensor type constants as strings; for example, an accelerometer (type 1)
        // gives "1". Each value is an array of [x, y, z] arrays in order of arrival, and a sensor
        // with no events yet gives an empty array.
        for(MotionSensorListener msl: sensorListeners){
            Sensor s = msl.getSensor();
            ArrayList<float[]> sensorData = msl.getSensorData();
            JSONArray dataArray = new JSONArray();

            try {
                for(float[] val: sensorData){
                    dataArray.put(new JSONArray(val));
                }
                payload.put(String.valueOf(s.getType()), dataArray);
            } catch (JSONException e){
                Log.e(TAG, "Unable to make payload");
                e.printStackTrace();
            }

        }
        // Clearing drops the old listeners and their samples so the next payload starts empty.
        // beginRecording then registers new listeners, which also keeps continueTest from adding a
        // second set.
        sensorListeners.clear();
        Log.d("ACCELEROMETER", "Beginning payload send");
        replyToGetData(message, payload);
        beginRecording();
    }

    @Override
    protected Intent cleanup(Intent resultIntent){
        stopRecording();
        // With the list empty, a later continueTest registers listeners again instead of skipping.
        sensorListeners.clear();
        if (mTimer != null){
            mTimer.cancel();
            Log.d(TAG, "cleanup::mTimer is NOT null");
            mTimer = null;
        }

        return super.cleanup(resultIntent);
    }
    @Override
    protected void connectionTerminated(){
        Log.d("Accelerometer", "Connection terminated");
        super.connectionTerminated();
    }

    /**
     * Collects samples for one sensor; the list grows with every event until getData or cleanup
     * drops the listener.
     */
    private class MotionSensorListener implements SensorEventListener{
        private Sensor sensor;
        private ArrayList<float[]> data ;

        public MotionSensorListener(Sensor sensor){
            this.sensor = sensor;
            data = new ArrayList<float[]>();
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            // Record the first three values of every event from this listener's sensor

            if(sensor.equals(sensorEvent.sensor)){
                // Copying to three values cuts off the extra values of sensors that report more,
                // such as the rotation vector, and pads shorter arrays with zeros, so every sample
                // has exactly three numbers and does not share the event's array.
                float[] recorded = Arrays.copyOf( sensorEvent.values, 3 );
                data.add(recorded);
            }
            if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                Log.d(TAG, sensorEvent.values[0] + ", " + sensorEvent.values[1] + ", " + sensorEvent.values[2]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public Sensor getSensor(){
            return sensor;
        }

        public ArrayList<float[]> getSensorData(){
            return data;
        }

    }

    /**
     * Runs on the Timer's own thread and only posts the image change to the UI thread, where views
     * may be changed.
     */
    private class BackgroundColorManager extends TimerTask{
        @Override
        public void run(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawingView.changeImage();
                }
            });
        }
    }


    private class DrawingView extends View{
        private int currentImage = 0;
        public DrawingView(Context context){
            super(context);
            setBackground(getDrawable(imageList.get(0)));
            currentImage = 0;
        }

        /**
         * Steps the index and wraps after the last drawable: with three images it goes 0, 1, 2, 0.
         */
        private void changeImage(){
            Log.d(TAG, "change background color");
            if (currentImage + 1 < imageList.size()){
                currentImage++;
                setBackground(getDrawable(imageList.get(currentImage)));
            } else {
                currentImage = 0;
                setBackground(getDrawable(imageList.get(0)));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Log.d(TAG, "onDraw");
        }
    }
}
