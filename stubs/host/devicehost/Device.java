/*
 * Stand-in for the phone, the start command's entry: runs the app on Robolectric through
 * DeviceHost and serves event lines from standard input until it ends or the app exits.
 */
package devicehost;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        DeviceHost host = new DeviceHost();
        host.launch();
        host.serve(new BufferedReader(new InputStreamReader(System.in)));
    }
}
