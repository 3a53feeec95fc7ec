/*
 * Stand-in for the phone's IR emitter: the consumer IR service behind ConsumerIrManager, which
 * Robolectric lacks. Its carrier frequency ranges come from the setting device.ir.carriers
 * ("30000-60000"; ranges min-max apart by commas; empty: the phone has no emitter). It transmits as
 * the platform does: a pattern of positive slices (microseconds on, off, ...) of 2 s at most, each
 * transmit(frequency, pattern) lasting as long as its pattern; each one is recorded in transmits.
 */
package devicehost;

import android.content.Context;
import android.hardware.IConsumerIrService;
import android.os.IBinder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

public class IrEmitter implements IConsumerIrService {
    /** One transmit: the carrier frequency in Hz and the pattern in microseconds. */
    public static class Transmit {
        public final int frequency;
        public final int[] pattern;

        Transmit(int frequency, int[] pattern) {
            this.frequency = frequency;
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return frequency + " Hz " + Arrays.toString(pattern);
        }
    }

    /** What the emitter sent, oldest first. */
    public static final List<Transmit> transmits = new CopyOnWriteArrayList<>();
    private final int[] carriers;

    private IrEmitter(int[] carriers) {
        this.carriers = carriers;
    }

    static void install() {
        transmits.clear();
        String setting = DeviceHost.setting("device.ir.carriers", "30000-60000").trim();
        int[] carriers = setting.isEmpty() ? new int[0]
                : Arrays.stream(setting.split("[,-]")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class,
                new IrEmitter(carriers));
    }

    @Override
    public boolean hasIrEmitter() {
        return carriers.length > 0;
    }

    @Override
    public int[] getCarrierFrequencies() {
        return carriers.clone();
    }

    @Override
    public void transmit(String packageName, int frequency, int[] pattern) {
        if (!hasIrEmitter()) {
            throw new UnsupportedOperationException("IR emitter not available");
        }
        long micros = 0;
        for (int slice : pattern) {
            if (slice <= 0) {
                throw new IllegalArgumentException("Non-positive IR slice");
            }
            micros += slice;
        }
        if (micros > 2_000_000) {
            throw new IllegalArgumentException("IR pattern too long");
        }
        transmits.add(new Transmit(frequency, pattern.clone()));
        try {
            Thread.sleep(micros / 1000, (int) (micros % 1000) * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
