/*
 * Plays a chosen test sweep on one of two audio streams at a per-stream volume, driven by remote
 * messages. getConfig lists the stream ids, and selectResource picks the stream, the clip, its
 * length and an optional volume. Each continueTest call toggles playback: it calls stopPlayback
 * when a clip is running and otherwise starts the selected clip. The inherited semaphore is
 * acquired before the playbackOn check in both continueTest and cleanup, and onStop runs cleanup.
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugAudioPlaybackActivity extends AudioIOActivity {
    /**
     * Zero until selectResource picks a clip; continueTest plays whatever resource is stored here.
     */
    private int debugAudioResId  = 0;
    private int toneOffset = 0;
    private float volumeOffset = 0;
    private int[] audioSources;
    /**
     * Volume for each stream id: 0.2 for music and 0.8 for voice call by default, replaced by any
     * volume sent with selectResource.
     */
    private Map<Integer, Float> playbackVolumes;

    private int playbackLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);

        //setup audio sources and their playback volumes
        audioSources = new int[2];
        audioSources[0] = AudioManager.STREAM_MUSIC;
        audioSources[1] = AudioManager.STREAM_VOICE_CALL;
        playbackVolumes = new HashMap<>();
        playbackVolumes.put(audioSources[0], 0.2f);
        playbackVolumes.put(audioSources[1], 0.8f);


        // duration is inherited from AudioIOActivity; on API levels below 23 it is set to 2.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //longer playback duration on older API levels
            duration = 2.0;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }


    @Override
    protected Intent cleanup(Intent resultIntent) {
        try {
            semaphore.acquire();
            Log.d(TAG, "semaphore acquired in cleanup");

            // Holding the semaphore keeps this check from overlapping the one in continueTest;
            // when nothing is playing, it is released at once.
            if(playbackOn) {
                stopPlayback();
            } else {
                Log.d(TAG, "no playback running, directly release semaphore");
                semaphore.release();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException in cleanup");
            e.printStackTrace();
        }

        // Returns the given intent unchanged, without calling the base cleanup.
        return resultIntent;
    }


    @Override
    protected void onStop() {
        cleanup(null);
        super.onStop();
    }


    @Override
    protected void getConfig(JSONObject msg) {
        JSONObject reply = null;
        try {
            JSONArray ids = new JSONArray(audioSources);
            JSONObject payload = new JSONObject();
            payload.put("ids", ids);
            reply = getReplyWithPayload(msg.getString("id"), payload);
            Log.d(TAG, reply.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }


    @Override
    protected void selectResource(JSONObject msg) {
        Hashtable<String, Integer> name2AudioResId = new Hashtable<>();
        name2AudioResId.put("clap_sweep_20hz_20khz_3s", R.raw.clap_sweep_20hz_20khz_3s);
        name2AudioResId.put("clap_sweep_20hz_20khz_11s", R.raw.clap_sweep_20hz_20khz_11s);

        Hashtable<String, Integer> name2AudioLen = new Hashtable<>();
        name2AudioLen.put("clap_sweep_20hz_20khz_3s", 3);
        name2AudioLen.put("clap_sweep_20hz_20khz_11s", 11);

        JSONObject params = (JSONObject) getFromJson(msg, "parameters");
        // The stream id is stored even when it is not one of the two configured streams; only the
        // reply differs.
        int id = (Integer)getFromJson(params, "id");
        Log.d(TAG, "Changing source to " + id);
        streamSource = id;

        String f_name = getFromJson(params, "data").toString();
        // data must be one of the two clip names above; its length in seconds goes to
        // playbackLength, for example 11 for the 11 s sweep.
        debugAudioResId = name2AudioResId.get(f_name);
        playbackLength = name2AudioLen.get(f_name);
        Log.d(TAG, "Selecting " + debugAudioResId + " to play.");

        Object v = getFromJson(params, "volume");
        if (v != null) {
            // The volume is parsed from its text form, so either a JSON number or a numeric string
            // works, and it replaces that stream's stored volume.
            float volume = Float.parseFloat(v.toString());
            Log.d(TAG, "selected volume is " + v.toString());
            playbackVolumes.put(id, volume);
        }

        JSONObject reply = getReplyMessage((String)getFromJson(msg, "id"));
        // The reply carries parameters.id only when the id is one of the two configured streams.
        if(contains(audioSources, id)) {
            JSONObject parameters = new JSONObject();
            parameters = putToJson(parameters, "id", id);
            reply = putToJson(reply, "parameters", parameters);
        }

        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }


    /**
     * Scans every entry and returns true if any of them equals id.
     */
    private boolean contains(int[] array, int id) {
        boolean contains = false;

        for(int i : array) {
            if(i == id) {
                contains = true;
            }
        }

        return contains;
    }


    private float getVolumeForPlaybackDevice(int id) {
        // Streams without a stored volume get 0.9, and volumeOffset is then added, so voice call
        // with a zero offset gives 0.8.
        float volume = 0.9f;
        if(playbackVolumes.containsKey(id)) {
            volume = playbackVolumes.get(id);
        }

        Log.d(TAG, "Using volume offset: " + String.valueOf(volumeOffset));
        return (volume + volumeOffset);
    }


    @Override
    protected void continueTest(String messageId) {
        try {
            semaphore.acquire();
            Log.d(TAG, "semaphore acquired");
            // Each call toggles: a running clip is stopped; otherwise the selected clip, its
            // stream's volume and its length go to playDebugSound.
            if(playbackOn) {
                stopPlayback();
            } else {
                float volume = getVolumeForPlaybackDevice(streamSource);
                playDebugSound(debugAudioResId, volume, playbackLength);
            }
        } catch (InterruptedException e) {
            Log.e(TAG,"InterruptedException in continueTest", e);
        }

        // The base continueTest runs after the toggle, even if the wait for the semaphore was
        // interrupted.
        super.continueTest(messageId);
    }
}
