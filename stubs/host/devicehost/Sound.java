/*
 * Stand-in for the phone's sound hardware and its vibrator, set up before the app starts:
 * - microphone: AudioRecord gets its samples at the real pace (sample rate frames a second), of the
 *   sound that reaches the microphone: a tone of the "mic <hz> [<level>]" event, or silence; as on
 *   the platform, stopping the recorder ends a blocking read that waits, which returns the frames
 *   that had come by then;
 * - media playback: the player reads the WAV that it is given (a file descriptor such as the
 *   app's sample.wav, or a raw resource) for its length, and refuses what is no WAV; players and
 *   their media are kept (players, media) to see what the speaker plays;
 * - audio devices: built-in earpiece, speaker and microphone, and a wired headset (with its
 *   microphone, when it has one) while one is plugged: "headset <state> <microphone>" (1 or 0)
 *   sends the sticky HEADSET_PLUG broadcast (state, microphone, name) and updates the devices;
 * - the vibrator (Robolectric's) and the IR emitter (IrEmitter).
 * "outputs" prints what the speaker plays, the vibrator's state and the IR emitter's transmits.
 */
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Sound {
    /** Every media player that the app made, oldest first. */
    public static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** The media given to the players, by data source. */
    static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private static final Map<AudioRecord, Mic> mics = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile double micHz;
    private static volatile double micLevel;
    private static AudioDeviceInfo headsetOut;
    private static AudioDeviceInfo headsetIn;

    static void install(DeviceHost host, Events events) {
        Application app = host.app;
        players.clear();
        media.clear();
        micHz = 0;
        micLevel = 0.5;
        headsetOut = null;
        headsetIn = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, Mic::new));
        DataSource.setFileDescriptorTransform(Sound::readDescriptor);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            String raw = "android.resource://" + app.getPackageName() + "/";
            if (name.startsWith(raw)) {
                try (InputStream in = app.getResources().openRawResource(Integer.parseInt(name.substring(raw.length())))) {
                    media.put(name, in.readAllBytes());
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
            int ms = wavMillis(media.get(name));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        audio.setOutputDevices(new ArrayList<>(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))));
        audio.setInputDevices(new ArrayList<>(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC))));
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(true);
        IrEmitter.install();
        events.on("headset", args -> headset(app, Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0));
        events.on("mic", args -> {
            micHz = Double.parseDouble(args[1]);
            micLevel = args.length > 2 ? Double.parseDouble(args[2]) : 0.5;
        });
        events.on("outputs", args -> printOutputs(app));
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    // A wired headset is plugged in (state 1) or out (0), with (microphone 1) or without a microphone.
    private static void headset(Application app, int state, int microphone) {
        AudioManager manager = app.getSystemService(AudioManager.class);
        ShadowAudioManager audio = shadowOf(manager);
        if (headsetOut != null) {
            audio.removeOutputDevice(headsetOut, true);
            headsetOut = null;
        }
        if (headsetIn != null) {
            audio.removeInputDevice(headsetIn, true);
            headsetIn = null;
        }
        if (state == 1) {
            headsetOut = device(microphone == 1 ? AudioDeviceInfo.TYPE_WIRED_HEADSET : AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
            audio.addOutputDevice(headsetOut, true);
            if (microphone == 1) {
                headsetIn = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
                audio.addInputDevice(headsetIn, true);
            }
        }
        manager.setWiredHeadsetOn(state == 1);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", microphone).putExtra("name", "Headset"));
    }

    // The player reads what the descriptor holds from the offset on; its name is the data source.
    private static String readDescriptor(java.io.FileDescriptor fd, long offset) {
        String name = "fd " + (media.size() + 1);
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer data = ByteBuffer.allocate((int) Math.max(channel.size() - offset, 0));
            while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0) {
                // reads until the buffer is full
            }
            media.put(name, data.array());
        } catch (IOException e) {
            media.put(name, new byte[0]);
        }
        return name;
    }

    /** The media that the player was given. */
    public static byte[] media(MediaPlayer player) {
        return media.get((String) ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
    }

    /** The players that play now. */
    public static List<MediaPlayer> playing() {
        List<MediaPlayer> playing = new ArrayList<>();
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
                playing.add(p);
            }
        }
        return playing;
    }

    /** The length in ms of a PCM WAV, or -1 when the data is no WAV. */
    static int wavMillis(byte[] wav) {
        if (wav == null || wav.length < 12 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE")) {
            return -1;
        }
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int bytesPerSecond = 0;
        for (int at = 12; at + 8 <= wav.length; at += 8 + b.getInt(at + 4)) {
            String id = new String(wav, at, 4);
            if (id.equals("fmt ")) {
                bytesPerSecond = b.getInt(at + 16);
            } else if (id.equals("data") && bytesPerSecond > 0) {
                return (int) (Math.min(b.getInt(at + 4) & 0xffffffffL, wav.length - at - 8) * 1000 / bytesPerSecond);
            }
        }
        return -1;
    }

    private static void printOutputs(Application app) {
        for (MediaPlayer p : playing()) {
            ShadowMediaPlayer s = shadowOf(p);
            System.out.println("speaker: playing " + (s.getSourceResId() != 0 ? app.getResources()
                    .getResourceEntryName(s.getSourceResId()) : "file") + ", " + s.getDurationRaw() + " ms"
                    + (p.isLooping() ? " looping" : "") + ", volume " + s.getLeftVolume() + "/" + s.getRightVolume()
                    + ", stream " + s.getTheAudioStreamType());
        }
        if (playing().isEmpty()) {
            System.out.println("speaker: silent");
        }
        ShadowVibrator v = shadowOf(app.getSystemService(Vibrator.class));
        System.out.println("vibrator: " + (v.isVibrating() ? "vibrating " + v.getMilliseconds() + " ms" : "still"));
        List<IrEmitter.Transmit> sent = IrEmitter.transmits;
        System.out.println("ir: " + sent.size() + " transmits" + (sent.isEmpty() ? "" : ", last " + sent.get(sent.size() - 1)));
    }

    /** The microphone as one AudioRecord hears it: the sound that reaches it, at the real pace. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final WeakReference<AudioRecord> record;
        private final int rate;
        private final int channels;
        private long start = -1;
        private long frames;

        Mic(AudioRecord record) {
            this.record = new WeakReference<>(record);
            rate = record.getSampleRate();
            channels = record.getChannelCount();
        }

        private boolean recording() {
            AudioRecord r = record.get();
            return r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        }

        @Override
        public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            long now = System.nanoTime();
            if (start < 0) {
                start = now;
            }
            long ready = (now - start) * rate / 1_000_000_000L - frames;
            int n = size / channels;
            if (!blocking) {
                n = (int) Math.max(0, Math.min(n, ready));
            } else if (ready < n) {
                // waits for the frames in steps of 0.1 ms at most, until the recorder stops
                long end = now + (n - ready) * 1_000_000_000L / rate;
                for (long wait; (wait = end - System.nanoTime()) > 0 && recording()
                        && !Thread.currentThread().isInterrupted(); ) {
                    LockSupport.parkNanos(Math.min(wait, 100_000));
                }
                if (System.nanoTime() < end) {
                    n = (int) Math.max(0, Math.min(n, (System.nanoTime() - start) * rate / 1_000_000_000L - frames));
                }
            }
            for (int i = 0; i < n; i++, frames++) {
                short v = (short) Math.round(micLevel * Short.MAX_VALUE * Math.sin(2 * Math.PI * micHz * frames / rate));
                Arrays.fill(buffer, offset + i * channels, offset + (i + 1) * channels, v);
            }
            return n * channels;
        }
    }
}
