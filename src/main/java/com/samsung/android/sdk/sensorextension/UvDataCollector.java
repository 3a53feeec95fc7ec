/*
 * Gathers the inputs for a UV log row and writes them as CSV. The inputs are location fixes from
 * GPS, network, passive and manual sources, accelerometer readings that AttitudeListener pushes
 * into the package fields, and UV samples passed to setSensorData. register() must run before
 * anything else, since it requests updates, creates the timestamps and accelValues arrays, starts
 * the accelerometer listener and opens the CSV and NMEA files. writeLog() then appends one row
 * built from the latest state, and stop() unregisters the listeners, zeroes the data and closes
 * both files. The listener classes reach the collector through these package-visible fields.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

class UvDataCollector {
    static final String LOG_TAG = "AcmeUVTest";
    /**
     * Static, so each new collector replaces the manager for all instances.
     */
    private static SensorManager sensorManager = null;
    private Context context = null;
    private LocationManager locationManager = null;
    private Sensor accelerometer = null;

    /**
     * timestamps and accelValues stay null until register() runs. writeUvLog() and
     * AttitudeListener dereference them.
     */
    long[] timestamps = null;
    float[] accelValues = null;
    float tiltZ = 0.0f;

    /**
     * Indexes locationTypeNames, so it must be 0 to 5 when a row is written; 0 has no name and
     * prints as null.
     */
    int locationType = 0;
    boolean usingDebugRegister = false;

    Location gpsLocation = null;
    Location nlpLocation = null;
    private Location passiveLocation = null;
    private Location manualLocation = null;

    /**
     * Index 0 is left null; names start at 1 to match the type codes used by register and
     * setLocation.
     */
    private String[] locationTypeNames = null;

    /**
     * Shared by the CSV and NMEA file names, so one register() call gives both files the same
     * two-digit number.
     */
    private int fileIndex = 0;
    private final boolean LOG_ON = true;
    private LogWriter uvLogger = null;

    private final boolean NMEA_ON = true;
    LogWriter nmeaLogger = null;

    private String deviceId = null;
    private String telephonyService = Context.TELEPHONY_SERVICE;
    private float devicePressure = 0;
    private float intervalTime = 0;

    private boolean gpsOnly = false;

    /**
     * The SENSOR_SLOT and LOG_SLOT constants name the same indices into sensorData, so slots 1 and
     * 2 are written by both setLocation and setSensorData.
     */
    private static final int SENSOR_SLOT_0 = 0;
    private static final int SENSOR_SLOT_1 = 1;
    private static final int SENSOR_SLOT_2 = 2;
    private static final int SENSOR_SLOT_3 = 3;
    private static final int SENSOR_SLOT_4 = 4;
    private static final int SENSOR_SLOT_5 = 5;
    private static final int SENSOR_SLOT_6 = 6;
    private static final int SENSOR_SLOT_7 = 7;
    private static final int SENSOR_SLOT_8 = 8;
    private static final int SENSOR_SLOT_9 = 9;
    private static final int SENSOR_SLOT_10 = 10;
    private static final int SENSOR_SLOT_11 = 11;
    private static final int SENSOR_SLOT_12 = 12;
    private static final int SENSOR_SLOT_13 = 13;
    private static final int SENSOR_SLOT_14 = 14;
    private static final int LOG_SLOT_0 = 0;
    private static final int LOG_SLOT_1 = 1;
    private static final int LOG_SLOT_2 = 2;
    private static final int LOG_SLOT_3 = 3;
    private static final int LOG_SLOT_4 = 4;
    private static final int LOG_SLOT_5 = 5;
    private static final int LOG_SLOT_6 = 6;
    private static final int LOG_SLOT_7 = 7;
    private static final int LOG_SLOT_8 = 8;
    private static final int LOG_SLOT_9 = 9;
    private static final int LOG_SLOT_10 = 10;
    private static final int LOG_SLOT_11 = 11;
    private static final int LOG_SLOT_12 = 12;
    private static final int LOG_SLOT_13 = 13;

    /**
     * Fourteen values from the latest UV sample and location; slots 1 to 3 become the
     * Using_Latitude, Using_Longitude and Using_Altitude columns.
     */
    float[] sensorData = new float[14];
    /**
     * Holds values copied from the param array passed to setSensorData; only indices 1 and 5 to 12
     * are ever set, so the rest stay 0.
     */
    private float[] extraData = new float[13];

    /**
     * Each listener is built during field initialisation and given this collector, so all of them
     * exist before the constructor body runs.
     */
    public SensorEventListener sensorListener = new AttitudeListener(this);
    public LocationListener gpsListener = new GpsLocationListener(this);
    public LocationListener networkListener = new NetworkLocationListener(this);
    public GpsStatus.NmeaListener nmeaListener = new NmeaLogListener(this);

    /**
     * Looks up the location, sensor and telephony services and the default accelerometer, and
     * creates both log writers; no listener is registered and no file is opened until register().
     */
    public UvDataCollector(Context context) {
        this.context = context;
        this.locationManager = ((LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE));
        sensorManager = ((SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE));
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (uvLogger == null) {
            uvLogger = new LogWriter();
        }
        if (nmeaLogger == null) {
            nmeaLogger = new LogWriter();
        }
        // deviceId becomes part of every log file name.
        deviceId = ((TelephonyManager)context.getSystemService(telephonyService)).getDeviceId();
        if (locationTypeNames == null) {
            locationTypeNames = new String[6];
            locationTypeNames[1] = "GPS";
            locationTypeNames[2] = "NLP";
            locationTypeNames[3] = "Passive";
            locationTypeNames[4] = "Manual";
            locationTypeNames[5] = "SamsungLoc";
        }
    }

    /**
     * Removes the location, NMEA and accelerometer listeners, then zeroes the stored data and
     * closes both files; a later register() opens fresh files.
     */
    public void stop() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(gpsListener);
            this.locationManager.removeUpdates(networkListener);
            this.locationManager.removeNmeaListener(nmeaListener);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        resetData();
        closeUvLogger();
        closeNmeaLogger();
    }

    /**
     * userMode adds the UXScenarioTest_ prefix. The loop tries indices from 00 upward and stops at
     * the first name that does not exist: with _00 and _01 present it opens _02. The header
     * written below must keep the same column order as writeUvLog.
     */
    private void createUvLogFile(boolean userMode) {
        String logDir = "/mnt/sdcard/AcmeUVTestLog/";
        File logFile = new File(logDir);
        if (LOG_ON) {
            if (!logFile.exists()) {
                logFile.mkdirs();
            }
            String fileName = null;
            fileIndex = 0;
            // Pick the first file index that is not yet in use
            while (true) {
                if (!userMode) {
                    fileName = String.format("%s%s_AcmeUVLog_%02d.csv", logDir, deviceId, fileIndex);
                } else if (userMode) {
                    fileName = String.format("%sUXScenarioTest_%s_AcmeUVLog_%02d.csv", logDir, deviceId, fileIndex);
                }
                File tempFile = new File(fileName);
                if (tempFile.exists() == false) {
                    break;
                }
                fileIndex++;
            }
            uvLogger.open(fileName);
            String headerString = String.format("IntervalTime,UV_Counter,HR,Gest,FOV,UV_Temper,UV_Index,Device_Pressure,"
                            + "GPS_Latitude,GPS_Logitude,NLP_Latitude,NLP_Logitude,Passive_Latitude,Passive_Logitude,Manual_Latitude,Manual_Logitude,"
                            + "Location_Type,Using_Latitude,Using_Longitude,Using_Altitude,Month,Day,Hour,Minute,Sec,AccX,AccY,AccZ,TiltZ,"
                            + "TimeZone,SolarAltitude,SolarAzimuth,SolarDistance,Ascension,Declination,DayLightSaving,LogDate,LogTime,APTemper");
            uvLogger.writeLine(headerString);
        }
    }

    /**
     * Reuses the fileIndex chosen by createUvLogFile instead of searching, so it must run after
     * it; an existing NMEA file with that index is appended to.
     */
    private void createNmeaLogFile(boolean userMode) {
        String logDir = "/mnt/sdcard/AcmeUVTestLog/";
        File logFile = new File(logDir);
        if (NMEA_ON) {
            if (!logFile.exists()) {
                logFile.mkdirs();
            }
            String fileName = null;
            if (!userMode) {
                fileName = String.format("%s%s_NmeaLog_%02d.txt", logDir, deviceId, fileIndex);
            } else if (userMode) {
                fileName = String.format("%sUXScenarioTest_%s_NmeaLog_%02d.txt", logDir, deviceId, fileIndex);
            }
            nmeaLogger.open(fileName);
        }
    }

    /**
     * initLocations runs first so every reset() call has an object, since register() may have
     * replaced passiveLocation with the null that getLastKnownLocation returns when there is no
     * fix.
     */
    private void resetData() {
        usingDebugRegister = false;
        initLocations();
        gpsLocation.reset();
        nlpLocation.reset();
        passiveLocation.reset();
        manualLocation.reset();

        for (int i = 0; i < sensorData.length; i++) {
            sensorData[i] = 0;
        }
        for (int i = 0; i < extraData.length; i++) {
            extraData[i] = 0;
        }
    }

    private void writeUvLog() {
        // Refills any null Location so the row can read coordinates. It requires register() to
        // have run, because accelValues is read below.
        initLocations();
        Calendar cal = Calendar.getInstance();

        // The format has one specifier per header column, 39 in all, in the same order. The %02d
        // fields must receive int values, as Calendar.get supplies; a float there makes
        // String.format throw IllegalFormatConversionException.
        String dataString = String
                .format("%.3f,%.0f,%f,%f,%f,%f,%f,%f,"
                                + "%f,%f,%f,%f,%f,%f,%f,%f,"
                                + "%s,%f,%f,%f,%02d,%02d,%02d,%02d,"
                                + "%02d,%.05f,%.05f,%.05f,%.02f,"
                                + "%.2f,%.3f,%.2f,%.2f,"
                                + "%.3f,%.3f,"
                                + "%.1f,%.0f,%.0f,%.3f",
                        // interval time, UV counter
                        intervalTime, sensorData[LOG_SLOT_0],
                        // HR, gesture, FOV, UV temperature
                        sensorData[LOG_SLOT_5], sensorData[LOG_SLOT_6],
                        extraData[LOG_SLOT_5], sensorData[LOG_SLOT_4],
                        // UV index, device pressure
                        extraData[LOG_SLOT_1], devicePressure,
                        // gps.lat,gps.lon,nlp.lat,nlp.lon
                        gpsLocation.getLatitude(), gpsLocation.getLongitude(),
                        nlpLocation.getLatitude(), nlpLocation.getLongitude(),
                        // passive.lat,passive.lon,manual.lat,manual.lon,location type
                        passiveLocation.getLatitude(), passiveLocation.getLongitude(),
                        manualLocation.getLatitude(), manualLocation.getLongitude(),
                        locationTypeNames[locationType],
                        // using lat,lon,alt, month
                        sensorData[SENSOR_SLOT_1], sensorData[SENSOR_SLOT_2],
                        sensorData[SENSOR_SLOT_3], cal.get(Calendar.MONTH) + 1,
                        // cal
                        cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                        // acc
                        accelValues[0], accelValues[1], accelValues[2],
                        tiltZ,
                        // time zone, solar altitude, azimuth, distance
                        extraData[LOG_SLOT_6], extraData[LOG_SLOT_7],
                        extraData[LOG_SLOT_8], extraData[LOG_SLOT_9],
                        // ascension, declination
                        extraData[LOG_SLOT_10], extraData[LOG_SLOT_11],
                        // daylight saving, logDate, logTime
                        extraData[LOG_SLOT_12], (sensorData[LOG_SLOT_12] + 2000),
                        sensorData[LOG_SLOT_13],
                        // APTemper
                        sensorData[LOG_SLOT_11]);
        uvLogger.writeLine(dataString);
    }

    /**
     * Each missing Location is replaced by an empty one whose coordinates read as 0, so rows show
     * 0 for sources without a fix.
     */
    private void initLocations() {
        if (gpsLocation == null) {
            gpsLocation = new Location("");
        }
        if (nlpLocation == null) {
            nlpLocation = new Location("");
        }
        if (passiveLocation == null) {
            passiveLocation = new Location("");
        }
        if (manualLocation == null) {
            manualLocation = new Location("");
        }
    }

    private void closeUvLogger() {
        if (uvLogger != null) {
            uvLogger.close();
        }
    }

    private void closeNmeaLogger() {
        if (nmeaLogger != null) {
            nmeaLogger.close();
        }
    }

    /**
     * type is stored as locationType and named by locationTypeNames. With mode 1, only type 1 (GPS
     * plus NMEA) or type 2 (network) requests updates and any other type requests none; any other
     * mode requests both GPS and network. Each call zeroes timestamps, accelValues and tiltZ and
     * opens new log files.
     */
    public void register(int type, boolean debugRegister, int mode) {
        Log.d(LOG_TAG, String.format("AcmeUV register lib[%d,%b,%d]", type, debugRegister, mode));
        locationType = type;
        usingDebugRegister = debugRegister;
        if (mode == 1) {
            gpsOnly = true;
        } else {
            gpsOnly = false;
        }

        initLocations();
        if (locationManager != null) {
            if (gpsOnly) {
                if (type == 1) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this.gpsListener);
                    locationManager.addNmeaListener(nmeaListener);
                }
                if (type == 2) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this.networkListener);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this.gpsListener);
                locationManager.addNmeaListener(nmeaListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,0.0F,this.networkListener);
            }
            // Replaces whatever initLocations stored here; a null result is filled again by the
            // initLocations call in writeUvLog.
            passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (locationType == 4 && manualLocation == null) {
            Log.e(LOG_TAG, "Manual Location is null - usingDebugRegister");
        }
        if (timestamps == null) {
            timestamps = new long[2];
        }

        timestamps[0] = 0;
        timestamps[1] = 0;

        if (accelValues == null) {
            accelValues = new float[3];
        }

        accelValues[0] = 0;
        accelValues[1] = 0;
        accelValues[2] = 0;
        tiltZ = 0;

        // The listener is registered only after accelValues exists, because onSensorChanged
        // writes into the collector.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (NMEA_ON) {
            // gpsOnly is passed as userMode, so mode 1 also gives both files the UXScenarioTest_
            // prefix.
            createUvLogFile(gpsOnly);
            createNmeaLogFile(gpsOnly);
        }
    }

    /**
     * Keeps a copy of the fix only for passive (3) and manual (4) sources. For every value of
     * sloc, unknown ones included, its latitude and longitude become the Using coordinates until
     * setSensorData overwrites the same slots.
     */
    public void setLocation(Location location, int sloc) {
        switch (sloc) {
            case 3:
                passiveLocation = new Location(location);
                break;

            case 4:
                manualLocation = new Location(location);
                break;

            case 1:
            case 2:
            case 5:
                break;

            default:
                Log.e(LOG_TAG, "Location Type is undefined.. - sendLocation");
                break;
        }

        sensorData[SENSOR_SLOT_1] = (float) location.getLatitude();
        sensorData[SENSOR_SLOT_2] = (float) location.getLongitude();

    }

    /**
     * Overwrites sensorData slots 1 to 3 with the sample's latitude, longitude and altitude, so
     * the Using columns show whichever of setLocation and setSensorData ran last. param needs at
     * least 13 elements, since index 12 is read.
     */
    public void setSensorData(UvSample uvSample, float[] param) {
        sensorData[LOG_SLOT_0] = uvSample.uvCounter;
        sensorData[LOG_SLOT_4] = uvSample.uvTemperature;
        sensorData[LOG_SLOT_5] = uvSample.heartRate;
        sensorData[LOG_SLOT_6] = uvSample.gesture;
        sensorData[LOG_SLOT_7] = uvSample.sensorSlot7;
        sensorData[LOG_SLOT_8] = uvSample.sensorSlot8;
        sensorData[LOG_SLOT_3] = uvSample.altitude;
        sensorData[LOG_SLOT_9] = uvSample.sensorSlot9;
        sensorData[LOG_SLOT_1] = uvSample.latitude;
        sensorData[LOG_SLOT_2] = uvSample.longitude;
        sensorData[LOG_SLOT_12] = uvSample.logDate;
        sensorData[LOG_SLOT_13] = uvSample.logTime;
        sensorData[LOG_SLOT_11] = uvSample.apTemperature;
        intervalTime = uvSample.intervalTime;
        devicePressure = uvSample.devicePressure;

        extraData[LOG_SLOT_5] = param[5];
        extraData[LOG_SLOT_1] = param[1];
        extraData[LOG_SLOT_6] = param[6];
        extraData[LOG_SLOT_7] = param[7];
        extraData[LOG_SLOT_8] = param[8];
        extraData[LOG_SLOT_9] = param[9];
        extraData[LOG_SLOT_10] = param[10];
        extraData[LOG_SLOT_11] = param[11];
        extraData[LOG_SLOT_12] = param[12];

    }

    public void writeLog() {
        writeUvLog();
    }

    public boolean isUsingDebugRegister() {
        return usingDebugRegister;
    }

    public float getLatitude() {
        return sensorData[SENSOR_SLOT_1];
    }

    public float getLongitude() {
        return sensorData[SENSOR_SLOT_2];
    }

    // Tilt of the device in degrees, derived from the accelerometer's z component
    final float computeTilt() {
        // Lying flat and face up, (0, 0, 9.81) gives asin(1) = 90, returned as -90; held upright,
        // (0, 9.81, 0) gives 0. An all-zero reading divides 0 by 0 and returns NaN.
        float magnitude = (float) Math.sqrt((accelValues[0] * accelValues[0] + accelValues[1] * accelValues[1]) + accelValues[2] * accelValues[2]);
        return -(float)Math.toDegrees(Math.asin(accelValues[2] / magnitude));
    }

}
