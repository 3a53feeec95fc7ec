/*
 * Drives a headset test as a small state machine over microphone recording, tone playback and
 * counting of headset button presses. selectResource picks a resource, prepares the recorder or
 * the tone player, and moves state to "wait_record" or "wait_playback". Each later continueTest
 * call then steps that state: "wait_record" to "recording" and back, or "wait_playback" to
 * "playing" and back. getData reports the button counts, whether a wired headset is plugged in and
 * the newest recording as Base64. A shared semaphore is acquired before playback is started or
 * stopped, and cleanup releases it itself when no playback is running.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to handle request that deal with headsets.
 */
public class HeadsetActivity extends AudioIOActivity {

    /**
     * Press counters are reset in onStart and reported by getData, so they cover presses since the
     * activity last became visible.
     */
    private int volumeDownPresses = 0;
    private int volumeUpPresses = 0;
    private int mediaButtonPresses = 0;

    private AudioManager  audioManager = null;

    /**
     * Read once in onCreate and used with the coefficient below, e.g. a maximum of 15 gives
     * (int)(0.5 * 15) = 7.
     */
    private int maxVol = 0;
    private final float streamVolumeCoefficient = 0.5f;

    /**
     * Takes the values "idle", "wait_record", "recording", "wait_playback" and "playing", which
     * continueTest switches on.
     */
    private String state = "idle";

    /**
     * Stops the audio playback and recording.
     *
     * @param resultIntent the result intent
     * @return the active intent
     */
    @Override
    protected Intent cleanup(Intent resultIntent) {
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeDialog);

        try {
            // Blocks until no playback start or stop holds the permit; if interrupted, playback is
            // not stopped but recording below still is.
            semaphore.acquire();
            Log.d(TAG, "semaphore acquired in cleanup");
            if (playbackOn) {
                stopPlayback();
            } else {
                // Nothing will stop playback here, so the permit is handed back at once so that it
                // is not left held.
                Log.d(TAG, "no playback running, directly release semaphore");
                semaphore.release();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException in cleanup");
            e.printStackTrace();
        }

        // Recording is stopped on its own, whatever the playback state was.
        if (isRecording) {
            stopRecording();
        }

        return resultIntent;
    }

    /**
     * Initializes the audio manager and sets the music stream to half of its maximum volume.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new list on each creation; getData encodes only the file added last.
        recordedFiles = new ArrayList<>();

        streamSource = AudioManager.STREAM_MUSIC;
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "Max volume is " + String.valueOf(maxVol));

        // Volume is set to half the maximum, e.g. 7 of 15; flag 0 means no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(streamVolumeCoefficient * maxVol), 0);
    }

    /**
     * Initializes member variables.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Counters restart on every start.
        volumeDownPresses = 0;
        volumeUpPresses = 0;
        mediaButtonPresses = 0;

        Log.d("HEADSET", "Loading audiomanager");

        receiveIfIntentGiven();
    }

    /**
     * Selects the audio resource (microphone, speaker, idle) or pins/unpins the screen.
     *
     * @param message the incoming message
     */
    @Override
    protected void selectResource(JSONObject message) {
        final JSONObject parameters  = (JSONObject) getFromJson(message, "parameters");
        final String resource = String.valueOf(getFromJson(parameters, "id"));
        final JSONObject replyMessage = getReplyMessage((String) getFromJson(message, "id"));

        Log.d("HEADSET", "Selected :" + resource);
        // The name comes from the resource id, e.g. "mic" gives "mic.pcm"; it is set for every
        // resource, but only the "mic" case records it.
        currentFile = resource + ".pcm";

        Log.d(TAG, "Creating file " + currentFile);


        /*
         *  Input audio sources: DEFAULT, MIC, VOICE_UPLINK, VOICE_DOWNLINK, VOICE_CALL, CAMERA, VOICE_RECOGNITION,
         *                       VOICE_COMMUNICATION, REMOTE_SUBMIX, RADIO_TUNER, HOTWORD
         */

        final JSONObject replyParameters = new JSONObject();
        switch (resource) {
            case "pin_screen_on":
                // Pinning happens only when the app is device owner; otherwise the reply
                // parameters stay empty, with no id.
                if (getDeviceOwnershipStatus()) {
                    startLockTask();
                    putToJson(replyParameters, "id", resource);
                }
                break;

            case "pin_screen_off":
                if (getDeviceOwnershipStatus()) {
                    stopLockTask();
                    putToJson(replyParameters, "id", resource);
                }
                break;

            // The recorder is only created here; it starts in continueTest once state is
            // "wait_record".
            case "mic":
                // 44.1 kHz, 16-bit PCM, 2048 byte buffer
                mAudioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.DEFAULT,
                        RECORDER_SAMPLERATE,
                        numInputChannelsToKey(2),
                        AudioFormat.ENCODING_PCM_16BIT, 2048);
                // Each "mic" selection appends, so the same name can appear more than once;
                // getData uses the last entry.
                recordedFiles.add(currentFile);

                putToJson(replyParameters, "id", resource);
                state = "wait_record";
                break;

            case "idle":
                state = "idle";
                putToJson(replyParameters, "id", resource);
                break;

            // A missing "duration" keeps the previous value.
            case "speaker":
                Log.d("HEADSET", "getting duration");
                final Object playback_duration = getFromJson(parameters, "duration");
                if (playback_duration != null ) {
                    // Parsing the string form accepts both 2 and "2.5"; a non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    duration = Float.parseFloat(playback_duration.toString());
                    Log.d(TAG, "selected duration is " + playback_duration.toString());
                } else {
                    Log.d(TAG, "duration is not specified, use default " + duration);
                }
                Log.d("HEADSET", "getting frequencies");
                JSONArray leftFreqz = (JSONArray) getFromJson(parameters, "left_freqs");
                JSONArray rightFreqz = (JSONArray) getFromJson(parameters, "right_freqs");

                try {
                    if (leftFreqz == null) {
                        Log.d("HEADSET", "lefts null");
                        // A missing side plays no tones and gets an empty array.
                        leftFrequencies = new double[0];
                    } else {
                        leftFrequencies = new double[leftFreqz.length()];
                        for (int i = 0; i < leftFreqz.length(); i++) {
                            Log.d("VALUE", String.valueOf(leftFreqz.get(i)));
                            leftFrequencies[i] = leftFreqz.getDouble(i);
                        }
                    }
                    if (rightFreqz == null) {
                        Log.d("HEADSET", "rights null");
                        rightFrequencies = new double[0];
                    } else {
                        rightFrequencies = new double[rightFreqz.length()];
                        for (int i = 0; i < rightFreqz.length(); i++) {
                            Log.d("VALUE", String.valueOf(rightFreqz.get(i)));
                            rightFrequencies[i] = rightFreqz.getDouble(i);
                        }
                    }

                    // The tone file and player are prepared at selection time, so continueTest
                    // only has to start playback.
                    mTempWavFile = createTemporaryWavFile(2);
                    prepareMplayer(streamVolumeCoefficient);

                } catch (JSONException e) {
                    Log.e(TAG, "Error getting frequncies");
                    e.printStackTrace();
                }

                state = "wait_playback";

                putToJson(replyParameters, "id", resource);
                break;

            // An unknown id leaves state unchanged and sends a reply with empty parameters.
            default:
                Log.d("HEADSET", "Unknown device");
        }
        putToJson(replyMessage, "parameters", replyParameters);

        // The reply is sent on the shared executor, not on the calling thread.
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(replyMessage));
    }

    /**
     * When button pressed update buttons pressed.
     *
     * @param keycode the button that is pressed
     * @param e the event of the key press
     * @return whether or not the event was handled or not
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        Log.d("KeyDown", KeyEvent.keyCodeToString(keycode));
        Log.d("KeyDuration", String.valueOf(e.getDownTime()));

        // Other keys are not counted.
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("KeyDown", "Volume up pressed");
                volumeUpPresses++;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("KeyDown", "Volume down pressed");
                volumeDownPresses++;
                break;

            // Headset hook and all three play/pause codes add to one shared counter.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.d("KeyDown", "Media button pressed");
                mediaButtonPresses++;
        }

        // Every key, counted or not, is reported as handled.
        return true;
    }

    /**
     * Returns if a wired headset or headphones are connected.
     *
     * @return whether or not there is a headset connected
     */
    protected boolean isHeadsetConnected(){

        // On API 23 and later, returns true at the first wired headphones or wired headset found
        // among all devices; older releases fall back to isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

            for(AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
            return false;

        } else {
            return audioManager.isWiredHeadsetOn();
        }
    }

    /**
     * Gets the data for a message and replies to sender.
     *
     * @param message the relative message that requires data
     */
    @Override
    protected void getData(JSONObject message) {
        Log.d("HEADSET", "Starting to assemble payload");
        boolean isConnected = isHeadsetConnected();

        if (isConnected) {
            Log.d("KeyDown", "Headset was connected");
        }
        else {
            Log.d("KeyDown", "Headset was not connected");
        }

        JSONObject payload = new JSONObject();

        // A JSONException skips the remaining fields, but the partial payload is still sent below.
        try {
            payload.put("plugged", isConnected);
            payload.put("volume_up", volumeUpPresses);
            payload.put("volume_down", volumeDownPresses);
            payload.put("media", mediaButtonPresses);

            Log.d("HEADSET", String.valueOf(recordedFiles.size()));

            // With nothing recorded, the payload has no "recording" key at all.
            if (recordedFiles.size() > 0) {
                try {
                    ArrayList<byte[]> files = readFiles(recordedFiles);
                    // All recorded files are read, but only the last is encoded; an empty result
                    // list raises ArrayIndexOutOfBoundsException, which sends an empty string.
                    String base64audio = Base64.encodeToString(files.get(files.size() - 1), Base64.DEFAULT);
                    payload.put("recording", base64audio);
                }
                catch (ArrayIndexOutOfBoundsException e){
                    Log.e(TAG, "getData: ", e);
                    payload.put("recording", "");
                }
            }

        } catch (JSONException e) {
            Log.e("HEADSET", "Unable to make payload");
            e.printStackTrace();
        }
        Log.d("HEADSET", "Beginning payload send");
        replyToGetData(message, payload);
    }

    @Override
    protected void continueTest(String messageId) {
        // Each call moves the state one step; "idle" only logs.
        switch (state) {
            case "recording":
                stopRecording();
                state = "wait_record";
                break;
            case "playing":
                // After stopping, state returns to "wait_playback" so the next call plays again.
                try {
                    semaphore.acquire();
                    Log.d(TAG, "semaphore acquired");
                    stopPlayback();
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException in continueTest");
                    e.printStackTrace();
                }
                state = "wait_playback";
                break;
            case "wait_record":
                startRecording(2);
                state = "recording";
                break;
            case "wait_playback":
                // Volume is set back to half the maximum before each playback, e.g. 7 of 15.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(streamVolumeCoefficient * maxVol), 0);
                try {
                    semaphore.acquire();
                    Log.d(TAG, "semaphore acquired");
                    startPlayback(streamVolumeCoefficient, messageId);
                    state = "playing";
                    // A successful start returns here and skips super.continueTest, passing
                    // messageId to startPlayback instead; an interrupted start falls through to
                    // the super call.
                    return;
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException in continueTest");
                    e.printStackTrace();
                }
                break;
            case "idle":
                Log.e("HEADSET", "No resource selected");
        }
        // Reached on every path except a successful playback start.
        super.continueTest(messageId);
    }

}
