/*
 * Stand-in for the phone that the app runs on. Robolectric is the app's Android host; this class
 * does the rest of the device's part and no more: it gives the device its Wi-Fi connection and
 * hardware (settings below), grants the permissions that the app asks for as a user tapping Allow,
 * hands the binders of the app's services to the app when it binds them, creates the activities that the app starts and hands
 * their results back (the activity manager's part), gives window focus to the activity in front
 * (the window manager's part: none while a system dialog is open, and none to an activity that
 * finishes in its onCreate, which gets no window), keeps the main looper in step with real time,
 * and turns event lines (see Events) into what the device would deliver.
 *
 * Settings (system properties): device.ip (127.0.0.1), device.ssid (TestNet), device.brand
 * (google), device.name (panther), device.model (Pixel 7), device.owner (false: true makes the
 * app device owner through its admin receiver), device.wifi.frequencies (2437,5180: the scan
 * results of the connected network), device.qr (target/qr.png, where the QR
 * code shown on the main screen is written).
 */
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceHost {
    /** An activity on the back stack, with who started it and for what request. */
    static class Record {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        ShadowActivity.PermissionsRequest answered;
        /** Whether it has a window (one that finishes in its onCreate never gets one), is started, resumed. */
        boolean shown;
        boolean started;
        boolean resumed;

        Record(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        void pause() {
            if (resumed) {
                controller.pause();
                resumed = false;
            }
        }

        void stop() {
            pause();
            if (started) {
                controller.stop();
                started = false;
            }
        }

        void restart() {
            if (!started) {
                controller.restart();
                started = true;
            }
        }

        void resume() {
            restart();
            if (!resumed) {
                controller.resume().topActivityResumed(true);
                resumed = true;
            }
        }
    }

    final Application app;
    final List<Record> stack = new ArrayList<>();
    public final Events events = new Events(this);
    /** The battery's state, as the sticky ACTION_BATTERY_CHANGED broadcast carries it. */
    final Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PRESENT, true)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    private long clockNanos = System.nanoTime();
    /** The activity that has window focus, and whether a system dialog over the screen holds it instead. */
    private Record focused;
    private boolean dialog;
    private Activity shownFront;
    private Bitmap shownQr;

    public DeviceHost() {
        ShadowBuild.setBrand(setting("device.brand", "google"));
        ShadowBuild.setManufacturer(setting("device.brand", "google"));
        ShadowBuild.setDevice(setting("device.name", "panther"));
        ShadowBuild.setModel(setting("device.model", "Pixel 7"));
        app = RuntimeEnvironment.getApplication();
        connectWifi();
        if (Boolean.parseBoolean(setting("device.owner", "false"))) {
            makeDeviceOwner();
        }
        app.sendStickyBroadcast(battery);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialog = false; // focus comes back at the next step
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        prepareServices();
        events.install();
    }

    static String setting(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    private void connectWifi() {
        WifiManager wm = (WifiManager) app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(setting("device.ip", "127.0.0.1")));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(info).setSSID(setting("device.ssid", "TestNet"));
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setRssi(-50);
        shadowOf(wm).setConnectionInfo(info);
        List<ScanResult> scans = new ArrayList<>();
        for (String frequency : setting("device.wifi.frequencies", "2437,5180").split(",")) {
            ScanResult scan = new ScanResult();
            scan.SSID = setting("device.ssid", "TestNet");
            scan.frequency = Integer.parseInt(frequency);
            scans.add(scan);
        }
        shadowOf(wm).setScanResults(scans);
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, null, -1);
        step();
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** One turn of the device: time, main looper, and what the app asked of the system. */
    public void step() {
        long now = System.nanoTime();
        long ms = (now - clockNanos) / 1_000_000;
        clockNanos += ms * 1_000_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(ms));
        startRequestedActivities(front());
        answerPermissionRequests();
        closeFinishedActivities();
        updateFocus();
        main.idle();
        showChanges();
    }

    /** Steps the device until the condition holds; false when it did not within the time. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            pause();
        }
        return true;
    }

    /** Runs the device for the given time. */
    public void run(long ms) {
        until(() -> false, ms);
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves event lines from the input until it ends. */
    public void serve(BufferedReader input) {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("input: " + e);
            }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            step();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("\u0004")) {
                    return;
                }
                try {
                    events.handle(line);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
            pause();
        }
    }

    // The user taps Allow on each permission dialog.
    private void answerPermissionRequests() {
        for (Record r : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest req = shadowOf(r.controller.get()).getLastRequestedPermission();
            if (req != null && req != r.answered) {
                r.answered = req;
                shadowOf(app).grantPermissions(req.requestedPermissions);
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[req.requestedPermissions.length]);
                shadowOf(r.controller.get()).internalCallDispatchActivityResult(
                        "@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, answer);
                startRequestedActivities(r.controller.get());
            }
        }
    }

    /** Makes the app device owner, as "dpm set-device-owner" does with its admin receiver. */
    void makeDeviceOwner() {
        try {
            ActivityInfo admin = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers[0];
            ComponentName receiver = new ComponentName(app, admin.name);
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            shadowOf(dpm).setDeviceOwner(receiver);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Each service of the app is created once and its binder handed to every bindService for it.
    private void prepareServices() {
        try {
            for (ServiceInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService(
                        (Class<Service>) Class.forName(info.name), intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, info.name), service.onBind(intent));
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // What the caller started gets its result back to that caller.
    private void startRequestedActivities(Activity caller) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            start(started.intent, caller, started.requestCode);
        }
    }

    /** Starts an activity on top, as the activity manager does. */
    @SuppressWarnings("unchecked")
    void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            systemActivity(intent, caller, requestCode);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        dialog = false; // an activity that comes to the front closes a system dialog
        Record below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        Record record = new Record(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.add(record);
        record.controller.create();
        if (record.controller.get().isFinishing()) {
            return; // no window: closeFinishedActivities takes it away and resumes the one below
        }
        record.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        record.shown = record.started = record.resumed = true;
        updateFocus();
        if (below != null) {
            below.stop();
        }
    }

    /** A system dialog (the notification shade, a system prompt) opens over the screen. */
    void openDialog() {
        dialog = true;
        updateFocus();
    }

    // Window focus goes to the resumed activity in front, unless a system dialog holds it; an
    // activity hears of its focus only when it changes.
    private void updateFocus() {
        Record top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        Record wanted = dialog || top == null || !top.shown || !top.resumed || top.controller.get().isFinishing()
                ? null : top;
        if (wanted == focused) {
            return;
        }
        Record lost = focused;
        focused = wanted; // set first: the app may close system dialogs as it hears of the change
        if (lost != null) {
            lost.controller.windowFocusChanged(false);
        }
        if (wanted != null) {
            wanted.controller.windowFocusChanged(true);
        }
    }

    // Screens of the system: the Bluetooth prompt turns Bluetooth on; settings screens are left.
    private void systemActivity(Intent intent, Activity caller, int requestCode) {
        int result = Activity.RESULT_CANCELED;
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            BluetoothAdapter.getDefaultAdapter().enable();
            result = Activity.RESULT_OK;
        }
        if (caller != null && requestCode >= 0) {
            shadowOf(caller).callOnActivityResult(requestCode, result, null);
            startRequestedActivities(caller);
        }
    }

    private void closeFinishedActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record r = stack.get(i);
            Activity activity = r.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean top = i == stack.size() - 1;
            if (r == focused) {
                focused = null;
                r.controller.windowFocusChanged(false);
            }
            r.pause();
            stack.remove(i);
            Record below = top && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (below != null) {
                below.restart();
            }
            if (r.caller != null && r.requestCode >= 0) {
                ShadowActivity result = shadowOf(activity);
                shadowOf(r.caller).callOnActivityResult(r.requestCode, result.getResultCode(), result.getResultIntent());
            }
            if (below != null) {
                below.resume();
            }
            updateFocus();
            r.stop();
            r.controller.destroy();
        }
    }

    // Shows what the screen shows when the activity in front changes, and writes each new QR code.
    private void showChanges() {
        Activity front = front();
        if (front != shownFront) {
            shownFront = front;
            printScreen();
        }
        View image = front == null ? null : front.findViewById(app.getResources()
                .getIdentifier("imageView", "id", app.getPackageName()));
        if (image instanceof ImageView) {
            Drawable d = ((ImageView) image).getDrawable();
            Bitmap bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            if (bitmap != null && bitmap != shownQr && bitmap.getWidth() > 100) {
                shownQr = bitmap;
                File file = new File(setting("device.qr", "target/qr.png"));
                writePng(bitmap, file);
                printScreen();
                System.out.println("qr: " + file.getPath());
            }
        }
    }

    static void writePng(Bitmap bitmap, File file) {
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                image.setRGB(x, y, bitmap.getPixel(x, y));
            }
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            System.out.println("error: " + e);
        }
    }

    /** Prints the activity in front and the texts on its screen. */
    void printScreen() {
        Activity front = front();
        System.out.println("screen: " + (front == null ? "none" : front.getClass().getSimpleName()));
        if (front != null) {
            for (String text : texts(front.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
