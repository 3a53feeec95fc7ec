/*
 * Runs one UV measurement session around a native algorithm. start resets per-session state,
 * starts the native routine when the library reports it is loaded, registers the UV and pressure
 * listeners (and the light listener in modes 1 and 2), then asks for a current location.
 * handleSensorEvent uses elapsed time, the brightest stored sample and whether a location has
 * arrived to choose one report: a low-light estimate, the stored samples replayed through
 * runAlgorithm, or a timeout. callbackSent limits this to one report per start. stop unregisters
 * everything, ends the native routine and clears the input and output vectors.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import com.samsung.location.SCurrentLocListener;
import com.samsung.location.SLocationManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

class MaximUVSensor {

    private static final String thermistorPlatformPath = "/sys/devices/platform/sec-thermistor/temperature";
    private static final String thermistorClassPath = "/sys/class/sec/sec-thermistor/temperature";

    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;

    private static final int SLOT_ZERO = 0;
    private static final int SLOT_ONE = 1;
    private static final int SLOT_TWO = 2;
    private static final int SLOT_THREE = 3;
    private static final int SLOT_FOUR = 4;
    private static final int SLOT_FIVE = 5;
    private static final int SLOT_SIX = 6;
    private static final int SLOT_SEVEN = 7;
    private static final int SLOT_EIGHT = 8;
    private static final int SLOT_NINE = 9;
    private static final int SLOT_TEN = 10;
    private static final int SLOT_ELEVEN = 11;
    private static final int SLOT_TWELVE = 12;
    private static final int SLOT_THIRTEEN = 13;
    private static final int NO_DATA_CODE = -2;
    private static final int NO_LOCATION_CODE = -3;

    static final String logTag = "UvSLocation";
    private static final int LEVEL_ZERO = 0;
    private static final int LEVEL_ONE = 1;
    private static final int LEVEL_TWO = 2;
    private static final int LEVEL_THREE = 3;

    private static final int GRADE_ZERO = 0;
    private static final int GRADE_ONE = 1;
    private static final int GRADE_TWO = 2;
    private static final int GRADE_THREE = 3;
    private static final int GRADE_FOUR = 4;

    private static final int FLAG_ZERO = 0;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;

    private static final int MODE_ZERO = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;

    private static final int STATE_WAITING = 6;
    private static final int STATE_SAMPLING = 7;
    private static final int STATE_SETTLING = 8;
    private static final int STATE_CAPTURED = 9;
    private static final int STATE_REPORTED = 10;
    private static final int STATE_EXPIRED = 11;
    private static final int STATE_FAILED = 12;
    private static final int STATE_STALE = 13;
    private static final int STATE_PENDING = 14;

    private static boolean jniLoaded = false;
    SsensorExtension extension;
    private Context context = null;
    private SensorManager sensorManager = null;
    private Sensor uvSensor = null;
    private Sensor pressureSensor = null;
    private Sensor ambientSensor = null;
    UvResult result = null;
    private int sensorType = 0;
    private int sensorIndex = 0;
    private SLocationManager locationManager = null;
    /**
     * Input vector for runAlgorithm: slots 1 and 2 take latitude and longitude from
     * updateLocation, slot 9 is set by setInputFlag, slot 10 is zeroed before each run, and the
     * other used slots are loaded from a stored sample by fillInputs.
     */
    float[] uvInputs = new float[14];
    /**
     * Filled by runAlgorithm; slot 1 becomes the reported current and maximum value, and slots 7
     * and 8 are copied into the result unchanged.
     */
    float[] uvOutputs = new float[13];
    boolean passiveEnabled = false;
    int libraryMode = 5;
    boolean hasLocation = false;
    float lastValue = 0.0f;
    float elapsed = 0.0f;
    private int minDuration = 0;
    private int maxDuration = 0;
    /**
     * Nanosecond stamps; differences are divided by 1e6 to compare with the millisecond limits and
     * by 1e9 for reported seconds.
     */
    long startTime = 0L;
    long endTime = 0L;
    long lastTime = 0L;
    /**
     * Raw Vector of UvSample entries that are replayed one by one through the native routine when
     * a report is built.
     */
    Vector samples = null;
    UvSample sample = null;
    private UvResultCallback callback = null;
    /**
     * Stays -1 until start gets a non-negative request id, which stop then hands back to
     * removeCurrentLocation.
     */
    private int locationRequestId = -1;
    boolean measuring = false;
    int sensorMode = 2;
    private boolean callbackSent = false;

    int callCount = 0;
    // 0: platform thermistor node, 1: class thermistor node, 2: none available
    private int thermistorSource = 2;
    LightWatcher lightWatcher = null;

    static final String libVersion = "v2.2(1.7C)";

    /**
     * The four-entry arrays below are indexed by the counter passed to handleSensorEvent, so that
     * counter must stay within 0 to 3.
     */
    float[] weights = new float[4];
    boolean[] slotDone = new boolean[4];
    int[] slotCounts = new int[4];

    private float[][] slotMinValues = new float[4][4];
    private float[][] slotMinTimes = new float[4][4];

    /**
     * start sets these to 5, 10, 15 and 20 for slots 0 to 3.
     */
    float[] thresholds = new float[4];
    /**
     * start sets these to 1000, 3000, 3000 and 5000; handleSensorEvent and updateSlotMins compare
     * counts or elapsed milliseconds against them.
     */
    float[] timeouts = new float[4];

    private boolean reserved = false;

    public SensorEventListener uvListener;
    public SensorEventListener pressureListener;
    public SensorEventListener unusedListener;
    public SensorEventListener lightListener;
    public SCurrentLocListener locationListener;

    private static final int LEVEL_FOUR = 4;
    private static final int LEVEL_FIVE = 5;

    /**
     * Native routine that reads the input vector and writes the output vector in place.
     */
    public native void runAlgorithm(float[] inputs, float[] outputs);

    private native void stopAlgorithm();

    /**
     * Called only from start, and only when the extension reports the native library as loaded.
     */
    private native void startAlgorithm(int index, String cachePath);

    /**
     * Loads one stored sample into the input vector. Slots 1, 2, 3 and 10 are left alone, so the
     * location from updateLocation survives. A stored sample's slot-9 value overwrites any flag
     * set by setInputFlag. An entry that is not a UvSample leaves the vector as it was.
     */
    private void fillInputs(int index) {
        Object stored = this.samples.get(index);
        if (stored instanceof UvSample) {
            this.uvInputs[0] = ((UvSample)stored).rawValue;
            this.uvInputs[4] = ((UvSample)stored).inputSlot4;
            this.uvInputs[5] = ((UvSample)stored).inputSlot5;
            this.uvInputs[6] = ((UvSample)stored).inputSlot6;
            this.uvInputs[7] = ((UvSample)stored).inputSlot7;
            this.uvInputs[8] = ((UvSample)stored).inputSlot8;
            this.uvInputs[9] = ((UvSample)stored).inputSlot9;
            this.uvInputs[12] = ((UvSample)stored).inputSlot12;
            this.uvInputs[13] = ((UvSample)stored).inputSlot13;
            this.uvInputs[11] = ((UvSample)stored).inputSlot11;
        }

    }

    // Finds out which sysfs node exposes the thermistor temperature.
    private void detectThermistor() {
        try {
            // Opening the node only checks that it exists and is readable; nothing is read here.
            BufferedReader reader = new BufferedReader(new FileReader(thermistorPlatformPath));
            this.thermistorSource = 0;
            reader.close();
        } catch (Exception openError) {
            this.thermistorSource = 2;
        }

        // The class node is tried only when the platform node could not be opened, so the platform
        // node wins when both exist.
        if(this.thermistorSource == 2) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(thermistorClassPath));
                this.thermistorSource = 1;
                reader.close();
            } catch (Exception openError) {
                this.thermistorSource = 2;
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * counter indexes the four-slot arrays, so it must be 0 to 3. Reports happen at most once per
     * start through callbackSent.
     */
    final void handleSensorEvent(int counter) {
        // For a finished slot, the replayed measurement is sent only if the library is loaded, no
        // report has gone out yet and that slot's count exceeds timeouts[1] (3000 after start).
        if(this.slotDone[counter]) {
            if(!jniLoaded || this.callbackSent || !(this.slotCounts[counter] > this.timeouts[1])) {
                return;
            }
        } else {
            // The low-light report comes first: inside the time window with every stored raw value
            // under 300, it is sent even when no location has arrived.
            if(this.isLowCondition() && jniLoaded && !this.callbackSent) {
                this.emitLowCondition();
                return;
            }

            // Without both the time window and a location, the only possible report is the timeout
            // one, sent once maxDuration has passed with no location.
            if(!this.isLocationTimedAndReady() || !jniLoaded || this.callbackSent) {
                if(this.isTimedOut() && !this.callbackSent) {
                    // -1 in both value fields marks a timed-out session for the callback.
                    this.result.currentValue = -1.0F;
                    this.result.maxValue = -1.0F;
                    this.result.hasLocation = this.hasLocation;
                    this.result.timestampMillis = System.currentTimeMillis();
                    this.callback.onResult(this.result);
                    this.callbackSent = true;
                    Log.d("UvSLocation", "onMaximUVSensorChanged!! - timeout");
                }
                return;
            }
        }

        this.emitMeasurement();
    }

    // Returns the thermistor temperature in degrees, or 0 when it can't be read.
    final float readExternalTemperature() {
        // 0 is also what is returned when neither node was found or the read fails.
        float external = 0.0F;
        String path = null;
        if(this.thermistorSource == 0) {
            path = thermistorPlatformPath;
        } else if(this.thermistorSource == 1) {
            path = thermistorClassPath;
        }

        if(path == null) {
            return external;
        } else {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(path));
                // The node holds tenths of a degree, so a line reading 253 gives 25.3; a
                // non-numeric line takes the NumberFormatException path.
                int rawValue = Integer.parseInt(reader.readLine());
                float temperature = rawValue / 10.0F;
                reader.close();
                return temperature;
            } catch (IOException readError) {
                Log.e("UvSLocation", "Ext Temperature read error");
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        readError.printStackTrace();
                    }
                }
            } catch (NumberFormatException parseError) {
                Log.e("UvSLocation", "Ext Temperature read error");
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }

            return external;
        }
    }

    /**
     * Builds the listeners and finds the sensors and the thermistor node, but registers nothing;
     * start does that.
     */
    public MaximUVSensor(Context context, int uvType) {
        this.uvListener = new UvSensorListener(this);
        this.pressureListener = new PressureSensorListener(this);
        this.unusedListener = new UnusedSensorListener(this);
        this.lightListener = new LightSensorListener(this);
        this.locationListener = new CurrentLocationListener(this);
        this.context = context;
        this.sensorType = uvType;
        this.initSensors();
        this.detectThermistor();
    }

    private void initSensors() {
        this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        this.uvSensor = this.sensorManager.getDefaultSensor(this.sensorType);
        // getDefaultSensor returns null when a type is absent.
        this.pressureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        this.ambientSensor = this.sensorManager.getDefaultSensor(15);
        // May be null; start, stop and isPassiveLocationAvailable each check for that before use.
        this.locationManager = (SLocationManager)this.context.getSystemService("sec_location");
        if(this.samples == null) {
            this.samples = new Vector();
        }

        if(this.sample == null) {
            this.sample = new UvSample();
        }

        Log.e("UvSLocation", "UV library is initialized(v2.2(1.7C))");
    }

    /**
     * Clearing hasLocation and both vectors means the next session can't reuse the previous
     * location or algorithm outputs.
     */
    private void resetState() {
        this.hasLocation = false;

        for(int index = 0; index < this.uvInputs.length; ++index) {
            this.uvInputs[index] = 0.0F;
        }

        for(int index = 0; index < this.uvOutputs.length; ++index) {
            this.uvOutputs[index] = 0.0F;
        }

    }

    /**
     * Returns 0 for an empty sample list, which makes isLowLight true.
     */
    private int maxSampleValue() {
        int size = this.samples.size();
        int maxValue = 0;

        for(int index = 0; index < size; ++index) {
            if(((UvSample)this.samples.get(index)).rawValue > maxValue) {
                maxValue = ((UvSample)this.samples.get(index)).rawValue;
            }
        }

        return maxValue;
    }

    private boolean isLowLight() {
        // For example, stored raw values of 120 and 280 give a maximum of 280, which counts as low
        // light.
        return this.maxSampleValue() < 300;
    }

    private boolean isWithinTimeWindow() {
        // Milliseconds since start; for example a gap of 2,500,000,000 ns is 2500, which with
        // limits 1000 and 5000 falls inside the window. Both bounds are exclusive.
        int timeDelta = (int)((this.endTime - this.startTime) / 1000000L);
        if(timeDelta > this.minDuration && timeDelta < this.maxDuration) {
            Log.d("UvSLocation", "Success UV measurement time.");
            return true;
        } else {
            return false;
        }
    }

    private boolean isLocationReady() {
        return this.hasLocation;
    }

    private boolean isLowCondition() {
        return this.isWithinTimeWindow() && this.isLowLight();
    }

    private boolean isLocationTimedAndReady() {
        return this.isWithinTimeWindow() && this.isLocationReady();
    }

    /**
     * Only true when no location has arrived, so a session that has a location never takes the
     * timeout path.
     */
    private boolean isTimedOut() {
        int timeDelta = (int)((this.endTime - this.startTime) / 1000000L);
        // Uses the same millisecond delta as isWithinTimeWindow, so exactly maxDuration is neither
        // in the window nor timed out.
        return timeDelta > this.maxDuration && !this.hasLocation;
    }

    /**
     * Copies the current input vector into the shared sample; slots 0, 8 and 9 are truncated to
     * int, so 12.9 becomes 12.
     */
    final void copyOutputsToSample() {
        this.sample.rawValue = (int)this.uvInputs[0];
        this.sample.latitude = this.uvInputs[1];
        this.sample.longitude = this.uvInputs[2];
        this.sample.inputSlot3 = this.uvInputs[3];
        this.sample.inputSlot4 = this.uvInputs[4];
        this.sample.inputSlot5 = this.uvInputs[5];
        this.sample.inputSlot6 = this.uvInputs[6];
        this.sample.inputSlot7 = this.uvInputs[7];
        this.sample.inputSlot8 = (int)this.uvInputs[8];
        this.sample.inputSlot9 = (int)this.uvInputs[9];
        this.sample.inputSlot12 = this.uvInputs[12];
        this.sample.inputSlot13 = this.uvInputs[13];
        this.sample.inputSlot11 = this.uvInputs[11];
    }

    final float elapsedSeconds() {
        // Seconds since lastTime, for example 1,500,000,000 ns gives 1.5; 0 while lastTime is
        // still unset.
        return this.lastTime != 0L ? (this.endTime - this.lastTime) / 1.0E9F : 0.0F;
    }

    /**
     * With a location, every stored sample is run through the native routine, and the highest
     * slot-1 output together with when it occurred is kept. The final run's outputs are reported
     * as current, and the samples are then cleared so a later call does not replay them. Without a
     * location the result is sent with only hasLocation updated.
     */
    private void finishMeasurement() {
        if(this.hasLocation) {
            for(int index = 0; index < this.samples.size(); ++index) {
                this.fillInputs(index);
                this.uvInputs[10] = 0.0F;
                this.runAlgorithm(this.uvInputs, this.uvOutputs);
                this.elapsed = this.elapsedSeconds();
                // The <= comparison means a later equal output also refreshes the recorded time.
                if(this.result.maxValue <= this.uvOutputs[1]) {
                    Calendar calendar = Calendar.getInstance();
                    // time of day as HHMMSS with milliseconds as fraction
                    this.result.maxTimeOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND)) + calendar.get(Calendar.MILLISECOND) * 0.001F;
                    this.result.maxElapsedSeconds = (this.endTime - this.startTime) / 1.0E9F;
                    this.result.maxValue = this.uvOutputs[1];
                }
            }

            this.result.hasLocation = this.hasLocation;
            this.result.currentValue = this.uvOutputs[1];
            this.result.outputSlot7 = this.uvOutputs[7];
            this.result.outputSlot8 = this.uvOutputs[8];
            this.callback.onResult(this.result);
            this.samples.clear();
        } else {
            this.result.hasLocation = this.hasLocation;
            this.callback.onResult(this.result);
        }

    }

    final void finish() {
        // Sends a report without touching callbackSent.
        this.finishMeasurement();
    }

    /**
     * For each of the four slots, keeps the largest currentValue seen in each of four columns
     * along with the elapsed seconds at which it appeared. Columns 0 and 1 update only while the
     * slot's count is below timeouts[0] or timeouts[1], column 2 only while elapsed milliseconds
     * are below timeouts[2], and column 3 always. Values reset only in start when sensorMode is 1.
     */
    private void updateSlotMins() {
        int index;
        for(index = 0; index < this.slotDone.length; ++index) {
            for(int col = 0; col < 2; ++col) {
                if(this.slotCounts[index] < this.timeouts[col] && this.slotMinValues[index][col] < this.result.currentValue) {
                    this.slotMinValues[index][col] = this.result.currentValue;
                    this.slotMinTimes[index][col] = (this.endTime - this.startTime) / 1.0E9F;
                }
            }
        }

        for(index = 0; index < this.slotDone.length; ++index) {
            if((int)((this.endTime - this.startTime) / 1000000L) < this.timeouts[2] && this.slotMinValues[index][2] < this.result.currentValue) {
                this.slotMinValues[index][2] = this.result.currentValue;
                this.slotMinTimes[index][2] = (this.endTime - this.startTime) / 1.0E9F;
            }
        }

        for(index = 0; index < this.slotDone.length; ++index) {
            if(this.slotMinValues[index][3] < this.result.currentValue) {
                this.slotMinValues[index][3] = this.result.currentValue;
                this.slotMinTimes[index][3] = (this.endTime - this.startTime) / 1.0E9F;
            }
        }

    }

    final void finishAndUpdateSlots() {
        // The slot tracking reads the result.currentValue that finishMeasurement just set, so the
        // order matters.
        this.finishMeasurement();
        this.updateSlotMins();
    }

    /**
     * Replays stored samples as finishMeasurement does but also stamps timestampMillis at each new
     * maximum and sets callbackSent. The samples are not cleared. With no samples the loop is
     * skipped, and uvOutputs are reported as they stand.
     */
    private void emitMeasurement() {
        for(int index = 0; index < this.samples.size(); ++index) {
            this.fillInputs(index);
            this.uvInputs[10] = 0.0F;
            this.runAlgorithm(this.uvInputs, this.uvOutputs);
            if(this.result.maxValue <= this.uvOutputs[1]) {
                Calendar calendar = Calendar.getInstance();
                // e.g. 14:05:09.250 gives 140509.25. Near 235959 a float resolves only about 1/64 s.
                this.result.maxTimeOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND)) + calendar.get(Calendar.MILLISECOND) * 0.001F;
                this.result.maxElapsedSeconds = (this.endTime - this.startTime) / 1.0E9F;
                this.result.maxValue = this.uvOutputs[1];
                this.result.timestampMillis = System.currentTimeMillis();
            }
        }

        this.result.currentValue = this.uvOutputs[1];
        this.result.hasLocation = this.hasLocation;
        this.result.outputSlot7 = this.uvOutputs[7];
        this.result.outputSlot8 = this.uvOutputs[8];
        this.callback.onResult(this.result);
        this.callbackSent = true;
        Log.d("UvSLocation", "onMaximUVSensorChanged!!");
    }

    private void emitLowCondition() {
        int maxValue = this.maxSampleValue();
        this.result.hasLocation = this.hasLocation;
        // Scales the brightest raw value linearly, 0.5 at a raw value of 300; for example a
        // maximum of 150 gives 0.25. currentValue is left as it was.
        this.result.maxValue = (float)(0.5D / 300.0D * maxValue);
        this.result.timestampMillis = System.currentTimeMillis();
        this.callback.onResult(this.result);
        this.callbackSent = true;
        Log.d("UvSLocation", "onMaximUVSensorChanged!!-LowCondition");
    }

    public Sensor getUvSensor() {
        return this.uvSensor;
    }

    public void setSensorIndex(int index) {
        this.sensorIndex = index;
    }

    public void updateLocation(Location location, int normalMode) {
        // Setting this flag is what lets the replay paths run and keeps isTimedOut from firing.
        this.hasLocation = true;
        this.uvInputs[1] = (float)location.getLatitude();
        this.uvInputs[2] = (float)location.getLongitude();
    }

    /**
     * The order is listeners, location request, native routine, then resetState. The light
     * listener is unregistered only in the same modes in which start registers it.
     */
    public void stop(UvResultCallback callback) {
        if(this.sensorManager != null) {
            this.sensorManager.unregisterListener(this.uvListener);
            this.sensorManager.unregisterListener(this.pressureListener);
            if(this.sensorMode == 2 || this.sensorMode == 1) {
                this.sensorManager.unregisterListener(this.lightListener);
            }
        }

        if(this.locationManager != null) {
            this.locationManager.removeCurrentLocation(this.locationRequestId, this.locationListener);
        }

        if(jniLoaded) {
            // Runs only when the last start found the library loaded.
            this.stopAlgorithm();
        } else {
            Log.e("UvSLocation", "JNI not loaded calling stopAlgorithm failed");
        }

        this.resetState();
    }

    public void setPassiveEnabled(boolean enable) {
        this.passiveEnabled = enable;
    }

    public boolean start(UvResultCallback callback, int minDuration, int maxDuration) {
        // Clearing callbackSent re-arms the single report for this session.
        this.callbackSent = false;
        this.callCount = 0;
        Log.d("UvSLocation", String.format("MaximUV register lib[%d,%d]", this.sensorMode, this.libraryMode));
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
        this.callback = callback;
        this.result = new UvResult();
        this.measuring = false;

        int index;
        // Resets the four slots and sets thresholds to 5, 10, 15 and 20.
        for(index = 0; index < this.slotDone.length; ++index) {
            this.slotDone[index] = false;
            this.slotCounts[index] = 0;
            this.thresholds[index] = 5 * (index + 1);
        }

        this.reserved = false;
        this.timeouts[0] = 1000.0F;
        this.timeouts[1] = 3000.0F;
        this.timeouts[2] = 3000.0F;
        this.timeouts[3] = 5000.0F;
        // Slot maxima are cleared only in mode 1; in other modes updateSlotMins keeps values from
        // earlier sessions.
        if(this.sensorMode == 1) {
            for(index = 0; index < this.slotMinValues.length; ++index) {
                for(int i = 0; i < this.slotMinValues[index].length; ++i) {
                    this.slotMinValues[index][i] = 0.0F;
                }
            }
        }

        this.extension = new SsensorExtension();
        String cachePath = this.extension.getUvAppCachePath();
        // Refreshed on every start and held in a static field, so handleSensorEvent and stop
        // follow the latest check.
        jniLoaded = this.extension.getJNIloaded();
        if(jniLoaded) {
            this.startAlgorithm(this.sensorIndex, cachePath);
        } else {
            Log.e("UvSLocation", "JNI not loaded calling startAlgorithm failed");
        }

        // A false return leaves listeners that were already registered in place; stop unregisters
        // them.
        if(!this.sensorManager.registerListener(this.uvListener, this.uvSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            Log.e("UvSLocation", "UV Sensor Register Fail!!");
            return false;
        } else if(!this.sensorManager.registerListener(this.pressureListener, this.pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            Log.e("UvSLocation", "Pressure Sensor Register Fail!!");
            return false;
        } else {
            if(this.sensorMode == 2 || this.sensorMode == 1) {
                this.lightWatcher = new LightWatcher();
                // The result of this registration is not checked, so start can still succeed when
                // the light sensor is absent.
                this.sensorManager.registerListener(this.lightListener, this.ambientSensor, SensorManager.SENSOR_DELAY_GAME);
            }

            this.elapsed = 0.0F;
            // Timing and samples are reset only after both required listeners are registered; an
            // early false return skips this.
            this.startTime = 0L;
            this.endTime = 0L;
            this.lastTime = 0L;
            if(this.samples == null) {
                this.samples = new Vector();
            } else {
                this.samples.clear();
            }

            this.lastValue = 0.0F;
            if(this.sample == null) {
                this.sample = new UvSample();
            } else {
                this.sample.reset();
            }

            // A negative id means failure, as does a missing location service. A valid id is kept
            // for removeCurrentLocation in stop.
            int requestId = this.locationManager != null ? this.locationManager.requestCurrentLocation(this.locationListener) : -1;
            if(requestId < 0) {
                Log.d("UvSLocation", "fail to register requestCurrentLocation : " + requestId);
                return false;
            } else {
                this.locationRequestId = requestId;
                return true;
            }
        }
    }

    public int getSensorIndex() {
        return this.sensorIndex;
    }

    public void setSensorMode(int mode) {
        this.sensorMode = mode;
    }

    public void setInputFlag() {
        // fillInputs overwrites slot 9 from each stored sample before a run, so this value only
        // stands until the next replay.
        this.uvInputs[9] = 1.0F;
    }

    public void setLibraryMode(int mode) {
        this.libraryMode = mode;
    }

    public boolean isPassiveLocationAvailable() {
        if(this.locationManager != null) {
            // Asks the location service directly; returns false and logs when that service was not
            // found.
            return this.locationManager.checkPassiveLocation();
        } else {
            Log.d("UvSLocation", "SLocation is not Supported");
            return false;
        }
    }
}
