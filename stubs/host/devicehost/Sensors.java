/*
 * Stand-in for the phone's sensors: puts the sensors of the setting device.sensors (by default
 * light, proximity, pressure, the motion sensors and the heart rate and heart beat sensors; on a
 * Samsung brand also the raw HRM sensors 65571..65574 that SsensorManager serves) in Robolectric's
 * SensorManager, the proximity sensor with the maximum range of device.proximity.range (5 cm), and
 * delivers readings to the listeners of a sensor: "sensor <type> <v1> [<v2> ...] [accuracy=<n>]",
 * <type> a name below or a number, accuracy 3 (high) when not given.
 */
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

class Sensors {
    static final Map<String, Integer> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("light", Sensor.TYPE_LIGHT);
        TYPES.put("proximity", Sensor.TYPE_PROXIMITY);
        TYPES.put("pressure", Sensor.TYPE_PRESSURE);
        TYPES.put("accelerometer", Sensor.TYPE_ACCELEROMETER);
        TYPES.put("magnetic_field", Sensor.TYPE_MAGNETIC_FIELD);
        TYPES.put("gyroscope", Sensor.TYPE_GYROSCOPE);
        TYPES.put("gravity", Sensor.TYPE_GRAVITY);
        TYPES.put("linear_acceleration", Sensor.TYPE_LINEAR_ACCELERATION);
        TYPES.put("rotation_vector", Sensor.TYPE_ROTATION_VECTOR);
        TYPES.put("heart_rate", Sensor.TYPE_HEART_RATE);
        TYPES.put("heart_beat", Sensor.TYPE_HEART_BEAT);
        TYPES.put("hrm_ir", 65571);
        TYPES.put("hrm_red", 65572);
        TYPES.put("hrm_green", 65573);
        TYPES.put("hrm_blue", 65574);
    }

    static void install(DeviceHost host, Events events) {
        SensorManager sm = host.app.getSystemService(SensorManager.class);
        List<String> names = new ArrayList<>(TYPES.keySet());
        if (!"samsung".equalsIgnoreCase(Build.BRAND)) {
            names.removeIf(n -> n.startsWith("hrm_"));
        }
        String list = DeviceHost.setting("device.sensors", String.join(",", names));
        for (String name : list.isEmpty() ? new String[0] : list.split(",")) {
            Sensor sensor = ShadowSensor.newInstance(type(name));
            shadowOf(sensor).setName("Stand-in " + name);
            if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
                shadowOf(sensor).setMaximumRange(Float.parseFloat(DeviceHost.setting("device.proximity.range", "5")));
            }
            shadowOf(sm).addSensor(sensor);
        }
        events.on("sensor", args -> send(sm, args));
    }

    static int type(String name) {
        Integer type = name.matches("\\d+") ? Integer.valueOf(name) : TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("unknown sensor: " + name);
        }
        return type;
    }

    // sensor <type> <v1> [<v2> ...] [accuracy=<n>]
    private static void send(SensorManager sm, String[] args) {
        Sensor sensor = sm.getDefaultSensor(type(args[1]));
        if (sensor == null) {
            throw new IllegalArgumentException("no " + args[1] + " sensor on this device");
        }
        int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        List<Float> read = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("accuracy=")) {
                accuracy = Integer.parseInt(args[i].substring("accuracy=".length()));
            } else {
                read.add(Float.parseFloat(args[i]));
            }
        }
        float[] values = new float[read.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = read.get(i);
        }
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setAccuracy(accuracy)
                .build(), sensor);
    }
}
