/*
 * Stand-in for the phone's inputs: turns event lines into what the device would deliver to the
 * app. Lines: "start <Activity> [extra=value ...]" (as adb's am start), "screen" (prints the
 * activity in front and its texts).
 */
package devicehost;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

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
        on("screen", args -> host.printScreen());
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

    private android.content.pm.ActivityInfo[] activities() {
        try {
            return host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                    android.content.pm.PackageManager.GET_ACTIVITIES).activities;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
