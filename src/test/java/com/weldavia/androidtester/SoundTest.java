/*
 * Checks the audio, vibration and IR test cases by sending JSON commands through AppSession and
 * inspecting the devicehost helpers. Sound lists the media players now playing and the WAV bytes
 * each was given, Controller collects frames sent to a local port, and IrEmitter records each
 * transmit. A mic event sets the tone the emulated microphone hears. The wav helper checks a
 * 44-byte 16-bit PCM header at 44100 Hz and returns the interleaved samples, which assertTone
 * compares with a sine and assertSeconds bounds by duration. Recording runs in a fixed order:
 * select the mode, continue_test, wait, continue_test, then get_data.
 */
package com.weldavia.androidtester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Base64;

import com.weldavia.androidtester.testcase.AudioPlaybackActivity;
import com.weldavia.androidtester.testcase.DebugAudioPlaybackActivity;
import com.weldavia.androidtester.testcase.HeadsetActivity;
import com.weldavia.androidtester.testcase.IREmitterActivity;
import com.weldavia.androidtester.testcase.MicActivity;
import com.weldavia.androidtester.testcase.VibrationActivity;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import devicehost.Controller;
import devicehost.IrEmitter;
import devicehost.Sound;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /** Starts the test case once the main screen has registered it (after the permission prompts). */
    private static void start(AppSession s, String name, String more, Class<?> screen) throws Exception {
        // Waits up to 20000 ms for the case to appear in MainActivity's TEST_CASE_NAMES, so
        // start_test_case is not sent before the case exists; the cast needs MainActivity to be in
        // front.
        assertTrue(name, s.host.until(() -> ((MainActivity) s.front()).TEST_CASE_NAMES.containsKey(name), 20000));
        // more is spliced in right after the name and must start with a comma, as in
        // ",'defects':{...}"; an empty string adds nothing.
        s.send("{'command':'start_test_case','parameters':{'test_case_name':'" + name + "'" + more + "}}",
                () -> screen.isInstance(s.front()));
    }

    private static JSONObject select(AppSession s, String parameters) throws Exception {
        // optJSONObject returns null when the reply has no parameters, which the IR test uses to
        // detect requests that failed to parse.
        return s.call("{'command':'select_resource','parameters':" + parameters + "}").optJSONObject("parameters");
    }

    /** Records for about the given time: continue_test, the time, continue_test. */
    private static void record(AppSession s, long ms) throws Exception {
        // The first continue_test starts recording, ms of host time pass, the second continue_test
        // stops it, and 200 ms more run before the caller reads the data.
        s.call("{'command':'continue_test'}");
        s.host.run(ms);
        s.call("{'command':'continue_test'}");
        s.host.run(200);
    }

    /** Checks the header of a 16-bit PCM WAV at 44100 Hz and returns its samples. */
    private static short[] wav(byte[] wav, int channels) {
        // Offsets follow the 44-byte WAV header: the RIFF size at 4 is the length minus 8, format
        // 1 (PCM) is at 20, channels at 22, sample rate at 24, byte rate at 28 is 44100 × 2 ×
        // channels, bits per sample at 34, and the data size at 40 is the length minus 44.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, b.getShort(20));
        assertEquals(channels, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        assertEquals(44100 * 2 * channels, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, b.getInt(40));
        // Samples are read as little-endian shorts from byte 44, interleaved by channel.
        short[] samples = new short[(wav.length - 44) / 2];
        ((ByteBuffer) b.position(44)).asShortBuffer().get(samples);
        return samples;
    }

    /** Each channel holds the tone that the microphone heard, from its first sample to its last. */
    private static void assertTone(short[] samples, int channels, double hz, double level) {
        // Every seventh frame is compared, each channel against level × Short.MAX_VALUE ×
        // sin(2π·hz·i/44100) within 1.01, so the tone must start at phase zero on sample 0. For
        // 440 Hz at level 0.25, frame 7 should be near 8191.75 × sin(0.4388) ≈ 3481.
        for (int i = 0; i < samples.length / channels; i += 7) {
            for (int c = 0; c < channels; c++) {
                assertEquals(level * Short.MAX_VALUE * Math.sin(2 * Math.PI * hz * i / 44100), samples[i * channels + c], 1.01);
            }
        }
    }

    private static void assertSeconds(double low, double high, short[] samples, int channels) {
        // Duration is frames divided by 44100, with the integer division of samples by channels
        // done first.
        double seconds = samples.length / channels / 44100.0;
        assertTrue(seconds + " s", seconds >= low && seconds <= high);
    }

    @Test
    public void speakerPlaysTheSelectedTonesShiftedByTheDefects() throws Exception {
        try (AppSession s = new AppSession()) {
            // The defects are volume -0.05 and offset 100. The player comes out at 0.15, which is
            // 0.2 minus 0.05, and the selected tones 1000 and 2500 are played at 1100 and 2600.
            start(s, "speaker", ",'defects':{'volume':-0.05,'offset':100}", AudioPlaybackActivity.class);
            // get_config lists the resource ids this case offers, 3 and 0.
            assertEquals("[3,0]", s.call("{'command':'get_config'}").getJSONObject("payload").getJSONArray("ids").toString());
            assertEquals(3, select(s, "{'id':3,'data':[1000,2500],'duration':1}").getInt("id"));
            s.call("{'command':'continue_test'}");
            // One continue_test starts one looping player on the music stream and raises that
            // stream to its maximum volume.
            List<MediaPlayer> playing = Sound.playing();
            assertEquals(1, playing.size());
            ShadowMediaPlayer player = shadowOf(playing.get(0));
            assertEquals(0.15f, player.getLeftVolume(), 1e-6);
            assertEquals(0.15f, player.getRightVolume(), 1e-6);
            assertTrue(playing.get(0).isLooping());
            assertEquals(AudioManager.STREAM_MUSIC, player.getTheAudioStreamType());
            AudioManager audio = s.front().getSystemService(AudioManager.class);
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // duration 1 in stereo gives 2 × 44100 samples. Each frame is the mean of the two
            // shifted sines scaled to Short.MAX_VALUE, and left equals right.
            short[] samples = wav(Sound.media(playing.get(0)), 2);
            assertEquals(2 * 44100, samples.length);
            for (int i = 0; i < 44100; i += 5) {
                double tone = (Math.sin(2 * Math.PI * 1100 * i / 44100) + Math.sin(2 * Math.PI * 2600 * i / 44100)) / 2;
                assertEquals(tone * Short.MAX_VALUE, samples[2 * i], 1.01);
                assertEquals(samples[2 * i], samples[2 * i + 1]);
            }
            // The next continue_test stops playback, leaving Sound.playing empty.
            s.call("{'command':'continue_test'}");
            assertTrue(Sound.playing().isEmpty());

            // a volume defect may be a whole number
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            // With a volume defect of 0 the player runs at the 0.2 level from which the -0.05
            // above was taken.
            start(s, "speaker", ",'defects':{'volume':0}", AudioPlaybackActivity.class);
            select(s, "{'id':3,'data':[1000],'duration':1}");
            s.call("{'command':'continue_test'}");
            assertEquals(0.2f, shadowOf(Sound.playing().get(0)).getLeftVolume(), 1e-6);
        }
    }

    @Test
    public void debugSpeakerLoopsTheSelectedClipUntilTheNextContinue() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "debug_speaker", "", DebugAudioPlaybackActivity.class);
            // The data names a raw resource; the player's source is expected to be that R.raw id,
            // looping at volume 0.8.
            assertEquals(0, select(s, "{'id':0,'data':'clap_sweep_20hz_20khz_11s'}").getInt("id"));
            s.call("{'command':'continue_test'}");
            List<MediaPlayer> playing = Sound.playing();
            assertEquals(1, playing.size());
            ShadowMediaPlayer player = shadowOf(playing.get(0));
            assertEquals(R.raw.clap_sweep_20hz_20khz_11s, player.getSourceResId());
            assertTrue(playing.get(0).isLooping());
            assertEquals(0.8f, player.getLeftVolume(), 1e-6);
            s.call("{'command':'continue_test'}");
            assertTrue(Sound.playing().isEmpty());
        }
    }

    @Test
    public void micGetDataAnswersTheRecordingAsWav() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "mic", "", MicActivity.class);
            // The mic case offers ids 1, 5 and 6; below, 1 is used as mono, 5 as stereo and 6 with
            // no mode.
            assertEquals("[1,5,6]", s.call("{'command':'get_config'}").getJSONObject("payload").getJSONArray("ids").toString());
            // The mic event gives the frequency and then the level; the stereo test sends "mic
            // 300" alone and expects level 0.5.
            s.event("mic 440 0.25");
            assertEquals(1, select(s, "{'id':1,'mode':'mono'}").getInt("id"));
            record(s, 1000);
            JSONObject payload = s.call("{'command':'get_data'}").getJSONObject("payload");
            // The payload holds one recording, keyed by a 1 followed by thirteen digits. Its value
            // is the WAV as an array of byte values, which are narrowed back to bytes.
            assertEquals(1, payload.length());
            String key = payload.keys().next();
            assertTrue(key, key.matches("1\\d{13}"));
            JSONArray data = payload.getJSONArray(key);
            byte[] bytes = new byte[data.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) data.getInt(i);
            }
            short[] samples = wav(bytes, 1);
            // A 1000 ms recording is accepted if it is between 0.95 and 2 seconds long.
            assertSeconds(0.95, 2, samples, 1);
            assertTone(samples, 1, 440, 0.25);
        }
    }

    @Test
    public void micAsyncGetDataSendsEachRecordingToTheControllersPort() throws Exception {
        // Controller.listen puts its server socket in this array, so the finally block can close
        // it even when the session or an assertion fails.
        ServerSocket[] listener = new ServerSocket[1];
        try (AppSession s = new AppSession()) {
            start(s, "mic", "", MicActivity.class);
            s.event("mic 300");
            assertEquals(5, select(s, "{'id':5,'mode':'stereo'}").getInt("id"));
            record(s, 300);
            s.event("mic 1000 0.1");
            assertEquals(6, select(s, "{'id':6}").getInt("id"));
            record(s, 300);
            // Listening on 8941 starts after both recordings are made. The async get_data naming
            // that port is expected to deliver two frames there, one WAV per recording, in
            // recording order.
            List<byte[]> frames = Controller.listen(8941, listener);
            s.send("{'command':'get_data','parameters':{'async':true,'port':8941}}", () -> frames.size() == 2);
            short[] first = wav(frames.get(0), 2);
            short[] second = wav(frames.get(1), 2);
            // Each 300 ms recording is accepted from 0.28 to 1.3 seconds; both arrive in stereo
            // even though id 6 named no mode.
            assertSeconds(0.28, 1.3, first, 2);
            assertSeconds(0.28, 1.3, second, 2);
            assertTone(first, 2, 300, 0.5);
            assertTone(second, 2, 1000, 0.1);
        } finally {
            if (listener[0] != null) {
                listener[0].close();
            }
        }
    }

    @Test
    public void headsetCountsKeysAndFollowsItsStateMachine() throws Exception {
        try (AppSession s = new AppSession()) {
            // The headset event is sent before the case starts and plugged reads true; the later
            // "headset 0 0" makes it false.
            s.event("headset 1 1");
            start(s, "headset", "", HeadsetActivity.class);
            for (String key : new String[] {"VOLUME_UP", "VOLUME_UP", "VOLUME_DOWN", "HEADSETHOOK", "MEDIA_PLAY_PAUSE"}) {
                s.event("key " + key);
            }
            JSONObject data = s.call("{'command':'get_data'}").getJSONObject("payload");
            assertTrue(data.getBoolean("plugged"));
            assertEquals(2, data.getInt("volume_up"));
            assertEquals(1, data.getInt("volume_down"));
            // HEADSETHOOK and MEDIA_PLAY_PAUSE both count as media, giving 2, and no recording key
            // exists before a recording is made.
            assertEquals(2, data.getInt("media"));
            assertFalse(data.has("recording"));

            // speaker: the first continue_test starts the tones, the next one stops them
            assertEquals("speaker", select(s, "{'id':'speaker','left_freqs':[1000],'right_freqs':[2000],'duration':1}").getString("id"));
            s.call("{'command':'continue_test'}");
            assertEquals(1, Sound.playing().size());
            // The headset tones play at volume 0.5, with the left channel at 1000 Hz and the right
            // at 2000 Hz, each at full scale.
            assertEquals(0.5f, shadowOf(Sound.playing().get(0)).getLeftVolume(), 1e-6);
            short[] tones = wav(Sound.media(Sound.playing().get(0)), 2);
            for (int i = 0; i < tones.length / 2; i += 5) {
                assertEquals(Math.sin(2 * Math.PI * 1000 * i / 44100) * Short.MAX_VALUE, tones[2 * i], 1.01);
                assertEquals(Math.sin(2 * Math.PI * 2000 * i / 44100) * Short.MAX_VALUE, tones[2 * i + 1], 1.01);
            }
            s.call("{'command':'continue_test'}");
            assertTrue(Sound.playing().isEmpty());
            // After idle is selected, a continue_test starts no playback.
            assertEquals("idle", select(s, "{'id':'idle'}").getString("id"));
            s.call("{'command':'continue_test'}");
            assertTrue(Sound.playing().isEmpty());

            s.event("headset 0 0");
            assertFalse(s.call("{'command':'get_data'}").getJSONObject("payload").getBoolean("plugged"));

            s.event("mic 700 0.3");
            assertEquals("mic", select(s, "{'id':'mic'}").getString("id"));
            record(s, 500);
            data = s.call("{'command':'get_data'}").getJSONObject("payload");
            // Here the recording comes back as a Base64 string under recording, not as a byte
            // array keyed by number as in the mic case.
            short[] samples = wav(Base64.decode(data.getString("recording"), Base64.DEFAULT), 2);
            assertSeconds(0.45, 1.5, samples, 2);
            assertTone(samples, 2, 700, 0.3);
        }
    }

    @Test
    public void vibrationVibrates3500MsAndStopCancels() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "vibration", "", VibrationActivity.class);
            // A continue_test starts one 3500 ms vibration, and stop_test_case is expected to
            // cancel it.
            ShadowVibrator vibrator = shadowOf(s.front().getSystemService(Vibrator.class));
            assertFalse(vibrator.isVibrating());
            s.call("{'command':'continue_test'}");
            assertTrue(vibrator.isVibrating());
            assertEquals(3500, vibrator.getMilliseconds());
            s.send("{'command':'stop_test_case'}", () -> s.front() instanceof MainActivity);
            assertTrue(vibrator.isCancelled());
            assertFalse(vibrator.isVibrating());
        }
    }

    @Test
    public void irTransmitsTheSelectedPatternUntilTheNextContinue() throws Exception {
        try (AppSession s = new AppSession()) {
            start(s, "ir", "", IREmitterActivity.class);
            // a parameter that fails to parse: the reply to that request, without parameters
            assertNull(select(s, "{'frequency':'high'}"));
            // a frequency outside the carrier range falls back to 36000; cycles are at least its minimum
            JSONObject p = select(s, "{'frequency':90000,'cycles':10}");
            assertEquals(36000, p.getInt("frequency"));
            assertEquals(30000, p.getInt("cycles"));
            // Values inside the accepted ranges come back as given, together with time and id.
            p = select(s, "{'frequency':38000,'time':5,'cycles':40000,'id':2}");
            assertEquals(38000, p.getInt("frequency"));
            assertEquals(5, p.getInt("time"));
            assertEquals(40000, p.getInt("cycles"));
            assertEquals(2, p.getInt("id"));
            // A time that is not a number fails to parse as well; the transmits below still carry
            // the earlier valid selection.
            assertNull(select(s, "{'time':'long','id':3}"));
            s.call("{'command':'continue_test'}");
            // Transmits repeat until the next continue: at least three arrive within 3000 ms, and
            // after the second continue plus 100 ms none are added in the following 300 ms.
            assertTrue(s.host.until(() -> IrEmitter.transmits.size() >= 3, 3000));
            s.call("{'command':'continue_test'}");
            s.host.run(100);
            int sent = IrEmitter.transmits.size();
            s.host.run(300);
            assertEquals(sent, IrEmitter.transmits.size());
            // Every recorded transmit carries 38000 and the pattern {40000, 1} from the valid
            // selection.
            for (IrEmitter.Transmit t : IrEmitter.transmits) {
                assertEquals(38000, t.frequency);
                assertArrayEquals(new int[] {40000, 1}, t.pattern);
            }
        }
    }
}
