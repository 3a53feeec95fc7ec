/*
 * Records raw 16-bit PCM audio from an input source that the host chooses and returns the
 * recordings to the host over the command channel. getConfig sends the three source constants.
 * selectResource opens an AudioRecord on the chosen source and names a file for it. continueTest
 * toggles recording on and off. getData sends every file named so far, either inside a JSON reply
 * or over a separate socket. Files build up in recordedFiles across selections, so a later getData
 * also returns earlier recordings. continueTest passes the channel count that selectResource
 * stores, and that count is 0 until a selection has been made.
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicActivity extends AudioIOActivity {
    /**
     * Suffix of each recording file name; syncSendData splits on the dot to get back the key that
     * comes before it.
     */
    private static String FILE_EXTENSION = ".pcm";
    private int[] audioSources;
    /**
     * 1 for mono and 2 otherwise; selectResource sets it and continueTest reads it when recording
     * starts.
     */
    private int channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_layout);

        // The array index is only a position: the values are the MediaRecorder source constants,
        // and those constants, not the indexes, are what getConfig sends and what selectResource
        // receives as id.
        int MAX_AUDIO_ROUTES = 3;
        audioSources = new int[MAX_AUDIO_ROUTES];  //preserve for numeric source selection
        audioSources[0] = MediaRecorder.AudioSource.MIC;
        audioSources[1] = MediaRecorder.AudioSource.CAMCORDER;
        audioSources[2] = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        // Created once for each activity instance; selectResource appends to it and getData reads
        // every entry, so files from earlier selections stay listed.
        recordedFiles = new ArrayList<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After we are done with set up, check for an intent and implement its command
        receiveIfIntentGiven();
    }

    /**
     * Replies with the source constants under "ids". A JSONException is only logged, and the send
     * is still queued with whatever responsePayload held, which is null if the failure came before
     * it was assigned.
     */
    @Override
    // Returns the list of mic sources so the host can choose the hardware mic
    protected void getConfig(JSONObject message){
        JSONObject responsePayload = null;
        try{
            JSONArray jsonSourceIds = new JSONArray(audioSources);

            JSONObject payload = new JSONObject();
            payload.put("ids", jsonSourceIds);

            responsePayload = getReplyWithPayload(message.getString("id"), payload);
            Log.d(TAG, responsePayload.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // Queued on the application's shared executor rather than run on this thread.
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(responsePayload));
    }

    @Override
    protected void selectResource(JSONObject message) {
        JSONObject parameters = (JSONObject) getFromJson(message, "parameters");

        // Any mode other than exactly "mono" selects two channels, including a missing mode, since
        // String.valueOf(null) gives "null".
        if(String.valueOf(getFromJson(parameters, "mode")).equals("mono")){
            channels = 1;
        } else {
            channels = 2;
        }

        // Number returned is used directly as the audio source
        int id = (int) getFromJson(parameters, "id");
        Log.d(TAG, "Selecting mic " + String.valueOf(id));

        // The name is the source id followed by the current time in milliseconds with no
        // separator; for example, id 1 at 5000 ms gives "15000.pcm".
        currentFile = String.valueOf(id) + String.valueOf(System.currentTimeMillis()) + FILE_EXTENSION;
        Log.d(TAG, "Creating file " + currentFile);

        // The reply is built before the AudioRecord is attempted, so a failed selection still
        // sends it, only without a parameters object.
        JSONObject responseMessage = getReplyMessage((String) getFromJson(message, "id"));

        // The file is added to recordedFiles only after the AudioRecord has been built and
        // queried, so a source that throws here leaves no entry for getData.
        try{
            // 44.1 kHz, 16-bit PCM, 2048 byte buffer
            mAudioRecord = new AudioRecord(id, RECORDER_SAMPLERATE, numInputChannelsToKey(channels),
                    AudioFormat.ENCODING_PCM_16BIT, 2048);
            int channelCount = mAudioRecord.getChannelCount();
            Log.d(TAG, "Channel count is " + String.valueOf(channelCount));
            recordedFiles.add(currentFile);

            JSONObject responsePayload = new JSONObject();
            putToJson(responsePayload, "id", id);
            putToJson(responseMessage, "parameters", responsePayload);
        } catch (Exception e){
            Log.d(TAG, "Unable to select mic");
            e.printStackTrace();
        }
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(responseMessage));
    }

    /**
     * The async path needs parameters with "async" set to true and a "port"; the peer address
     * comes from the application's server. processCommands is called straight after the transfer
     * task starts, without waiting for it. Otherwise the whole reply is built and sent from a
     * background task.
     */
    @Override
    // Sends the recorded audio either over a separate data connection or in the reply
    protected void getData(JSONObject message) {
        JSONObject parameters = (JSONObject) getFromJson(message, "parameters");

        if(parameters != null && parameters.has("async") && (boolean) getFromJson(parameters, "async")) {
            Log.d(TAG, "Sending async");
            int port = (int) getFromJson(parameters, "port");
            InetAddress ip = ((PythiaApplication) getApplication()).getServer().getClientIP();
            new FileTransferTask(ip, port).execute();
            processCommands();
            Log.d(TAG, "Waiting for new commands");
        } else {
            Log.d(TAG, "Sending sync");
            String messageId = (String) getFromJson(message, "id");

            // Run syncSendData on its own thread
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    syncSendData(messageId);
                    return null;
                }
            }.execute();
        }
    }

    // Performs the synchronous functionality of getData()
    private void syncSendData(String messageId){
        // List of byte[]'s, individual file data from the microphones
        ArrayList<byte[]> audioReadFromFiles = readFiles(recordedFiles);
        // Builds one JSON entry per recorded file, keyed by the file name up to its first dot; for
        // example, "15000.pcm" gives the key "15000". The byte arrays are matched to file names by
        // the index i.
        JSONObject payload = new JSONObject();

        // Goes through file names to get mic number
        for(int i = 0; i < recordedFiles.size(); i++){
            String filename = recordedFiles.get(i);
            Log.d(TAG, "processing file " + filename );
            String[] stringSplit = filename.split("\\.");
            String micNumber = stringSplit[0];

            try {
                // Each byte becomes a signed number from -128 to 127 in the JSON array. A failure
                // for one file is logged and that file is left out, while the other files are
                // still sent.
                JSONArray micData = new JSONArray(audioReadFromFiles.get(i));
                byte[] singleMicData = audioReadFromFiles.get(i);

                for( int j = 0; j < singleMicData.length; j++){
                    micData.put(j, singleMicData[j]);
                }
                payload.put(micNumber, micData);
            } catch (JSONException e) {
                Log.d(TAG, "Unable to make payload from mic data");
                e.printStackTrace();
            } catch (Exception e){
                Log.d(TAG, "Unable to make payload from mic data or no audio data available.");
                e.printStackTrace();
            }
        }

        replyToGetData(messageId, payload);
    }

    /**
     * Recording is stopped before the inherited cleanup runs.
     */
    @Override
    protected Intent cleanup(Intent resultIntent){
        stopRecording();
        return super.cleanup(resultIntent);
    }

    /**
     * isRecording decides the direction, so each call switches between starting and stopping; the
     * inherited continueTest runs after either branch.
     */
    @Override
    // Toggle start/stop recording
    protected void continueTest(String messageId){
        if(isRecording == true) {
            stopRecording();
        } else {
            startRecording(channels);
        }
        super.continueTest(messageId);
    }

    /**
     * Reads all recorded files off the main thread, then hands the bytes to a new thread that
     * sends them to ip:port. doInBackground returns once that thread has started, not when the
     * transfer ends.
     */
    private class FileTransferTask extends AsyncTask<Void, Void, Void> {
        private InetAddress ip;
        private int port;

        public FileTransferTask(InetAddress ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<byte[]> micData = readFiles(recordedFiles);
            new Thread(new CommunicationActivity.DataTransferTask(micData, this.port, this.ip)).start();

            return null;
        }
    }
}
