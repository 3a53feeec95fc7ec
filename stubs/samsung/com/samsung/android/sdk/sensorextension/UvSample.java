package com.samsung.android.sdk.sensorextension;

/* Stand-in for the Samsung device SDK's UvSample, which no registry serves: one stored UV reading
 * with the algorithm inputs that MaximUVSensor and UvDataCollector read back. */
class UvSample {
    int rawValue;
    float latitude;
    float longitude;
    float inputSlot3;
    float inputSlot4;
    float inputSlot5;
    float inputSlot6;
    float inputSlot7;
    int inputSlot8;
    int inputSlot9;
    float inputSlot11;
    float inputSlot12;
    float inputSlot13;
    float intervalTime;
    float devicePressure;
    // Log columns read by UvDataCollector.setSensorData.
    float uvCounter;
    float uvTemperature;
    float heartRate;
    float gesture;
    float sensorSlot7;
    float sensorSlot8;
    float sensorSlot9;
    float altitude;
    float logDate;
    float logTime;
    float apTemperature;

    UvSample() {
    }

    UvSample(UvSample other) {
        rawValue = other.rawValue;
        latitude = other.latitude;
        longitude = other.longitude;
        inputSlot3 = other.inputSlot3;
        inputSlot4 = other.inputSlot4;
        inputSlot5 = other.inputSlot5;
        inputSlot6 = other.inputSlot6;
        inputSlot7 = other.inputSlot7;
        inputSlot8 = other.inputSlot8;
        inputSlot9 = other.inputSlot9;
        inputSlot11 = other.inputSlot11;
        inputSlot12 = other.inputSlot12;
        inputSlot13 = other.inputSlot13;
        intervalTime = other.intervalTime;
        devicePressure = other.devicePressure;
        uvCounter = other.uvCounter;
        uvTemperature = other.uvTemperature;
        heartRate = other.heartRate;
        gesture = other.gesture;
        sensorSlot7 = other.sensorSlot7;
        sensorSlot8 = other.sensorSlot8;
        sensorSlot9 = other.sensorSlot9;
        altitude = other.altitude;
        logDate = other.logDate;
        logTime = other.logTime;
        apTemperature = other.apTemperature;
    }

    void reset() {
        rawValue = 0;
        latitude = longitude = 0f;
        inputSlot3 = inputSlot4 = inputSlot5 = inputSlot6 = inputSlot7 = 0f;
        inputSlot8 = inputSlot9 = 0;
        inputSlot11 = inputSlot12 = inputSlot13 = 0f;
        intervalTime = devicePressure = 0f;
        uvCounter = uvTemperature = heartRate = gesture = 0f;
        sensorSlot7 = sensorSlot8 = sensorSlot9 = altitude = 0f;
        logDate = logTime = apTemperature = 0f;
    }
}
