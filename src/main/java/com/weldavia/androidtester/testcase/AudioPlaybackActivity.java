package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specifies "audio playback" test case, which can be used to measure the
 * channels of the device with the audio measurment devices. This activity
 * extends the base test case for audio tests. Setting, which will be
 * performed when receiving "selectResource" from the host, is specific for
 * the test case.
 */
public class AudioPlaybackActivity extends AudioIOActivity {

    /**
     * Array of all possible destinations for the "playback".
     */
    private int[] audioSources;

    /**
     * Mapping from the possible destinations directly to the coefficients of
     * the volume (e.g. 1 for maximal volume and 0.1 for 10% of the volume).
     * This map is determined in the {@link #onCreate(Bundle)} methos and
     * changed when using {@code selectResource} and defined volume parameter.
     */
    private Map<Integer, Float> playbackVolumes;

    /**
     * Defines the volume offset as a coefficient, which will be added to
     * computed volume (which is eather given with {@code selectResource} or
     * taken from the {@link #playbackVolumes}. e.g. -0.07 means lowering the
     * selected volume by 7%.
     */
    private float volumeOffset = 0;

    /**
     * In Hertz, defines the constant frequency, which will be added to the
     * frequency, which will be played with the current setting
     */
    private int toneOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_layout);

        // These two stream types are the only ids that getConfig reports to the host. They are
        // also the only ids that get a parameters object in the selectResource reply.
        audioSources = new int[2];
        audioSources[0] = AudioManager.STREAM_MUSIC;
        audioSources[1] = AudioManager.STREAM_VOICE_CALL;

        playbackVolumes = new HashMap<Integer, Float>();

        // Default volume coefficients per stream. selectResource may overwrite the entry for an
        // id, and ids missing from this map fall back to 0.9 in getVolumeForPlaybackDevice.
        playbackVolumes.put(audioSources[0], 0.2f);
        playbackVolumes.put(audioSources[1], 0.8f);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Take the defect string from the intent
        final String defectJson = getIntent().getStringExtra("extra_defect");

        try {
            Log.d(TAG, "Found defects");
            Log.d(TAG, defectJson);
            // If parsing fails, the offsets keep whatever they held before the failure, and
            // receiveIfIntentGiven still runs.
            JSONObject defectObject = new JSONObject(defectJson);
            parseDefects(defectObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        receiveIfIntentGiven();
    }

    /**
     * Parses the defect object, which contains all properties of one defect,
     * which are necessary to perform this certain test case. Possible
     * properties: offset for frequency, offset for the volume (as a coeff).
     * 
     * @param defects
     *            JSONObject of the elements, which can be defined for this
     *            certain test case.
     * @throws JSONException
     */
    private void parseDefects(JSONObject defects) throws JSONException {
        if (defects.has("volume")) {
            Log.d(TAG, "Received volume defect: " + "volume");
            volumeOffset = (float) defects.getDouble("volume");
        } else {
            // Resetting to zero stops an offset from an earlier intent carrying over into this
            // one.
            volumeOffset = 0;
        }

        if (defects.has("offset")) {
            Log.d(TAG, "Received tone defect: " + "offset");
            toneOffset = defects.getInt("offset");
        } else {
            toneOffset = 0;
        }
    }

    @Override
    protected Intent cleanup(Intent resultIntent) {

        try {
            // The idle branch releases the permit here. When playback is running, this method does
            // not release it itself.
            semaphore.acquire();
            Log.d(TAG, "semaphore acquired in cleanup");

            if (playbackOn) {
                stopPlayback();
            } else {
                Log.d(TAG, "no playback running, directly release semaphore");
                semaphore.release();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException in cleanup");
            e.printStackTrace();
        }
        return resultIntent;
    }

    @Override
    protected void onStop() {

        // Cleanup runs with a null intent, and the returned intent is discarded.
        cleanup(null);

        super.onStop();
    }

    @Override
    protected void getConfig(JSONObject message) {
        JSONObject sendObject = null;
        try {
            // The ids sent to the host are the raw stream type constants from audioSources.
            JSONArray ids = new JSONArray(audioSources);

            JSONObject parameters = new JSONObject();
            parameters.put("ids", ids);

            sendObject = getReplyWithPayload(message.getString("id"),
                    parameters);
            Log.d(TAG, sendObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // This is sent even when building the reply threw, in which case sendObject is still null.
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(sendObject));

    }

    /**
     * Defines the playback device with the according unique id, which was send
     * with {@code selectRecource} command. This method sets the playback
     * parameters according to this message.
     * <p>
     * In the parameter {@code volume} of the parameters object can also be
     * defined the volume coefficient of the playback, and in {@code duration}
     * the duration of the playback. Furthermore in {@code data} parameter can
     * be defined the fequencies of the tone, which will be played for testing
     * the values on all channels.
     */
    @Override
    protected void selectResource(JSONObject message) {
        JSONObject parameters = (JSONObject) getFromJson(message, "parameters");

        // The host must send "id" as a JSON integer because of the cast.
        int id = (Integer) getFromJson(parameters, "id");
        Log.d(TAG, "Changing source");

        // The id becomes the stream source even when it is not in audioSources.
        streamSource = id;
        JSONArray freqz = (JSONArray) getFromJson(parameters, "data");
        leftFrequencies = new double[freqz.length()];

        try {
            for (int i = 0; i < freqz.length(); i++) {
                Object val = freqz.get(i);
                // Each value is parsed from its string form, so both numbers and numeric strings
                // are accepted. Then toneOffset is added, e.g. 1000 with an offset of 50 gives
                // 1050 Hz.
                leftFrequencies[i] = Double.parseDouble(String.valueOf(val))
                        + toneOffset;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error getting frequncies");
            e.printStackTrace();
        }

        // Both channels share the same array instance, so they play identical tones.
        rightFrequencies = leftFrequencies;

        Object volume = getFromJson(parameters, "volume");

        if (volume != null) {
            float value = Float.parseFloat(volume.toString());
            Log.d(TAG, "selected volume is " + volume.toString());
            // The volume is stored per id, so it stays in effect for later selections of the same
            // id.
            playbackVolumes.put(id, value);
        }

        Object playback_duration = getFromJson(parameters, "duration");

        if (playback_duration != null) {
            // If "duration" is omitted, the previous duration is kept.
            duration = Float.parseFloat(playback_duration.toString());
            Log.d(TAG, "selected duration is " + playback_duration.toString());
        } else {
            Log.d(TAG, "duration is not specified, use default " + duration);
        }

        mTempWavFile = createTemporaryWavFile(2);

        JSONObject reply = getReplyMessage((String) getFromJson(message, "id"));
        // An unknown id still gets a reply, but without a parameters object.
        if (contains(audioSources, id)) {
            parameters = new JSONObject();
            parameters = putToJson(parameters, "id", id);
            reply = putToJson(reply, "parameters", parameters);
        }

        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }

    /**
     * Helper function to check if thie value is contained within the array.
     * 
     * @return true if contained.
     */
    private boolean contains(int[] array, int value) {
        boolean contained = false;
        for (int i : array) {
            if (i == value) {
                contained = true;
            }
        }
        return contained;
    }

    /**
     * Gets the according volume coefficient for the given playback device and
     * adds the volume offset to it.
     */
    private float getVolumeForPlaybackDevice(int streamSource) {
        // Fallback coefficient for streams that have no entry in playbackVolumes.
        float returnValue = 0.9f;
        if (playbackVolumes.containsKey(streamSource)) {
            returnValue = playbackVolumes.get(streamSource);
        }

        Log.d(TAG, "Using volume offset: " + String.valueOf(volumeOffset));

        // No clamping is applied. For example, 0.2 with an offset of -0.07 gives 0.13, and a large
        // offset can push the result outside 0..1.
        returnValue = returnValue + volumeOffset;

        return returnValue;
    }

    /**
     * Starts the audio playback when no playback is running, otherwise stops
     * the running playback.
     */
    @Override
    protected void continueTest(String messageId) {

        try {
            // This method never releases the permit itself. Starting playback returns early and
            // skips super.continueTest, so only the stop path continues the test.
            semaphore.acquire();
            Log.d(TAG, "semaphore acquired");
            if (!playbackOn) {
                // The volume is computed twice; both calls give the same value because nothing
                // changes between them.
                prepareMplayer(getVolumeForPlaybackDevice(streamSource));
                startPlayback(getVolumeForPlaybackDevice(streamSource), messageId);
                return;
            } else {
                stopPlayback();
            }

        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException in continueTest");
            e.printStackTrace();
        }

        super.continueTest(messageId);
    }

}
