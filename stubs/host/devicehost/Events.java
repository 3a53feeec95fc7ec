/*
 * Stand-in for the phone's inputs: turns event lines into what the device would deliver to the
 * app. Lines: "start <Activity> [extra=value ...]" (as adb's am start), "screen" (prints the
 * activity in front and its texts), "key <KEYCODE name or number>" (a press: down and up),
 * "touch <x> <y> [<pressure>]" (a down and up at screen coordinates on the activity in front),
 * "screen off" / "screen on" (the power button), "battery <extra>=<value> ..." (the battery's
 * state, as BatteryManager's extras name it), "dialog" (a system dialog, as the notification shade or
 * a system prompt, opens over the screen and takes window focus until an activity comes to the
 * front or the app broadcasts ACTION_CLOSE_SYSTEM_DIALOGS).
 */
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowDisplay;

public class Events {
    private final DeviceHost host;
    private final Map<String, Consumer<String[]>> handlers = new HashMap<>();

    Events(DeviceHost host) {
        this.host = host;
    }

    void on(String verb, Consumer<String[]> handler) {
        handlers.put(verb, handler);
    }

    void install() {
        on("start", this::start);
        on("screen", this::screen);
        on("key", this::key);
        on("touch", this::touch);
        on("battery", this::battery);
        on("dialog", args -> host.openDialog());
        Sensors.install(host, this);
        Fingerprint.install(host, this);
        DeviceState.install(host, this);
        Cameras.install(host);
        Sound.install(host, this);
    }

    /** Handles one event line. */
    public void handle(String line) {
        String[] args = line.trim().split("\\s+");
        Consumer<String[]> handler = handlers.get(args[0]);
        if (handler == null) {
            throw new IllegalArgumentException("unknown event: " + line);
        }
        handler.accept(args);
    }

    // start <Activity> [extra=value ...]: the activity is looked up among the app's activities.
    private void start(String[] args) {
        String pkg = host.app.getPackageName();
        String name = args[1].contains(".") ? args[1] : null;
        if (name == null) {
            for (android.content.pm.ActivityInfo info : activities()) {
                if (info.name.endsWith("." + args[1])) {
                    name = info.name;
                }
            }
        }
        Intent intent = new Intent().setClassName(pkg, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            intent.putExtra(pair[0], pair[1]);
        }
        host.start(intent, null, -1);
    }

    private void screen(String[] args) {
        if (args.length == 1) {
            host.printScreen();
            return;
        }
        // The power button: the activity in front is stopped and started again; its window
        // focus is left as it is (the screen's own going off or on is no focus change).
        boolean on = args[1].equals("on");
        PowerManager pm = host.app.getSystemService(PowerManager.class);
        shadowOf(pm).setIsInteractive(on);
        shadowOf(pm).setIsScreenOn(on);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(on ? Display.STATE_ON : Display.STATE_OFF);
        DeviceHost.Record front = host.stack.get(host.stack.size() - 1);
        if (on) {
            front.resume();
        } else {
            front.stop();
        }
        host.app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    private void key(String[] args) {
        int code = args[1].matches("\\d+") ? Integer.parseInt(args[1])
                : KeyEvent.keyCodeFromString(args[1].startsWith("KEYCODE_") ? args[1] : "KEYCODE_" + args[1]);
        Activity front = host.front();
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void touch(String[] args) {
        float x = Float.parseFloat(args[1]);
        float y = Float.parseFloat(args[2]);
        float pressure = args.length > 3 ? Float.parseFloat(args[3]) : 1f;
        long now = SystemClock.uptimeMillis();
        Activity front = host.front();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, pressure, 1f, 0, 1f, 1f, 0, 0);
            front.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void battery(String[] args) {
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            Object old = host.battery.getExtras().get(pair[0]);
            if (old instanceof Boolean) {
                host.battery.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else if (old instanceof String) {
                host.battery.putExtra(pair[0], pair[1]);
            } else {
                host.battery.putExtra(pair[0], Integer.parseInt(pair[1]));
            }
        }
        host.app.sendStickyBroadcast(host.battery);
    }

    private android.content.pm.ActivityInfo[] activities() {
        try {
            return host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                    android.content.pm.PackageManager.GET_ACTIVITIES).activities;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
