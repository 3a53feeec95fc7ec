/*
 * Serves a remote tester's storage checks: get-data requests report every external media directory
 * plus the status of the last SD card check, and a select-resource request with id
 * read_write_sd_card starts a background write, read and checksum test on the removable directory.
 * selectResource validates the requested size and path, resets the status fields and launches
 * SDCardReadWrite. That task writes random data while hashing it with MD5, reads the file back
 * through the same digest, compares the two hex strings and then deletes the file. The task
 * updates the public status fields of this activity as it goes, and getData reports whatever
 * values they hold at that moment. asynTaskRunning is set before execution and cleared in
 * onPostExecute, so new checks are refused while one is in progress.
 */
package com.weldavia.androidtester.testcase;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDCardActivity extends TestCaseActivity {

    /**
     * Progress of the current check: "NA" after resetStatus, then "writing", "reading", "deleting"
     * and finally "done" as the background task moves on; null until the first check is requested.
     */
    public String readWriteStatus = null;
    /**
     * Set to "pass" only when both checksums match; otherwise it keeps the "NA" from resetStatus.
     */
    public String readWriteResult = null;
    /**
     * Null means no error so far; selectResource uses this to gate each setup step, and the task
     * stores exception text here.
     */
    public String errorMessage = null;
    /**
     * Outcome of removing the test file, reported to the tester as delete_state.
     */
    public String deleteStatus = null;

    /**
     * True from just before the task is executed until onPostExecute; while set, new read/write
     * requests are ignored.
     */
    public boolean asynTaskRunning = false;

    public void modifyErrorMessage(String newValue){
        errorMessage = newValue;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Processes a command passed in the launching intent, if any, once the activity is
        // started.
        receiveIfIntentGiven();
    }

    @Override
    protected void getData(JSONObject message) {

        // make it return storage overview

        JSONArray storageStatus = new JSONArray();

        // If the overview cannot be built, the empty array above is reported instead.
        try {

            // fetch storage info
            storageStatus = fetchStorageOverview();

        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Reports the status fields as they are right now, so a check still running shows its
        // current stage.
        final JSONObject dataToReturn = new JSONObject();

        putToJson(dataToReturn, "storage_info", storageStatus);
        putToJson(dataToReturn, "read_write_status", readWriteStatus);
        putToJson(dataToReturn, "delete_state", deleteStatus);
        putToJson(dataToReturn, "error_message", errorMessage);
        putToJson(dataToReturn, "result", readWriteResult);

        // The fields are nested under "data" and sent as the reply to the id of the incoming
        // message.
        final JSONObject payload = putToJson(new JSONObject(), "data", dataToReturn);
        replyToGetData(message, payload);

    }

    @Override
    protected void selectResource(JSONObject message){

        // check if the select resource contains sd card reading writing instructions

        JSONObject reply = getReplyMessage((String)getFromJson(message, "id"));

        // Without parameters the reply is still sent, just with nothing echoed back.
        if(message.has("parameters")){

            JSONObject params = (JSONObject)getFromJson(message, "parameters");

            String id = (String)getFromJson(params, "id");

            switch (id){
                case "read_write_sd_card":
                {

                    // trigger read and write activity

                    Log.d(TAG, "requested to perform SDCard read write functionality check");

                    // A request arriving while a check runs is not queued; the reply below is
                    // still sent with the echoed parameters.
                    if(asynTaskRunning){
                        Log.d(TAG, "previous checking ongoing, can not perform new one");
                    }
                    else{

                        // Clears the last error first, because the checks below treat a null
                        // errorMessage as "no error so far".
                        resetStatus();

                        int fileSize = 0;

                        try{
                            // file_size is in kilobytes; a missing or non-numeric value makes
                            // getInt throw.
                            fileSize = params.getInt("file_size");
                            Log.d(TAG, "requested file size is " + fileSize + "Kb");

                            // Zero or negative sizes are rejected, so the task always has at least
                            // one kilobyte to write.
                            if(fileSize <= 0){
                                errorMessage = "Wrong file size input";
                            }

                        }
                        catch(Exception e){
                            Log.e(TAG, e.toString());
                            errorMessage = "Cannot parse file size";
                        }

                        String sdCardPath = null;
                        if(errorMessage == null){
                            // Only looked up once the size is valid; null means no removable media
                            // directory was found.
                            sdCardPath = fetchSDCardAppFolderPath();
                            if(sdCardPath == null){
                                errorMessage = "NO SD Card path available";
                            }
                        }

                        if(errorMessage == null){
                            try{
                                // The constructor resolves the MD5 digest, so an unsupported
                                // algorithm fails here before the busy flag is set.
                                AsyncTask task = new SDCardReadWrite(fileSize, sdCardPath, "MD5", this);
                                // Busy from here, so a second request before the task runs starts none.
                                asynTaskRunning = true;
                                task.execute();
                                Log.d(TAG, "AsyncTask for read write checking starts");
                            }
                            catch (NoSuchAlgorithmException e){
                                Log.d(TAG, "device does not support MD5 checksum");
                                errorMessage = "device does not support MD5 checksum";
                            }
                            catch (Exception e) {
                                Log.e(TAG, e.toString());
                                errorMessage = e.toString();
                            }
                        }
                    }

                }
                break;

                default:
                    break;
            }
            // The reply echoes the request parameters; errors are not part of it and surface later
            // through getData's error_message.
            reply = putToJson(reply, "parameters", params);
        }
        // Sent on the shared executor whether or not a check was started.
        final Runnable r = new SendMessageRunnable(reply);
        PythiaApplication.threadExecutor.execute(r);
    }

    /**
     * Puts every reported field back to its baseline so results of an earlier check are not mixed
     * into the new one.
     */
    private void resetStatus(){
        errorMessage = null;
        deleteStatus = "NA";
        readWriteResult = "NA";
        readWriteStatus = "NA";
    }

    /**
     * Lists every media directory, removable or not.
     */
    private JSONArray fetchStorageOverview() throws JSONException{
        return getStorageInfo(false).getJSONArray("storage_info");
    }

    /**
     * Returns the first removable media directory. When there is none, getString on the missing
     * key throws, which is caught, so null is returned.
     */
    private String fetchSDCardAppFolderPath() {

        String path = null;

        try {

            // fetch sd card path
            path = getStorageInfo(true).getString("sd_card_folder_path");

        }
        catch (Exception e) {
            Log.d(TAG, "failed to fetch SD card path");
            Log.e(TAG, e.toString());
        }

        return path;
    }

    /**
     * Builds an object whose storage_info array holds path, state, emulated and removable for each
     * directory from getExternalMediaDirs. With sdCardPathOnly set, the loop stops at the first
     * removable directory and records only its path under sd_card_folder_path; directories before
     * it are still listed.
     */
    private JSONObject getStorageInfo(boolean sdCardPathOnly) {

        // fetch storage

        File[] files = getExternalMediaDirs();

        Log.d(TAG, "External media dirs: " + files.length);

        JSONArray storageInfo = new JSONArray();

        JSONObject storageSummary = new JSONObject();

        for (File f : files) {

            // A failure on one entry is logged and skipped; the remaining directories are still
            // listed.
            try {

                JSONObject extMediaStatus = new JSONObject();

                String absPath = f.getAbsolutePath();
                Log.d(TAG, "File is " + absPath);

                String state = Environment.getExternalStorageState(f);
                Log.d(TAG, "State: " + state);

                boolean emulated = Environment.isExternalStorageEmulated(f);
                Log.d(TAG, "Emulated: " + emulated);

                boolean removable = Environment.isExternalStorageRemovable(f);
                Log.d(TAG, "Removable: " + removable);

                // In this mode the removable entry itself is not added to storageInfo.
                if(sdCardPathOnly && removable){

                    storageSummary = putToJson(storageSummary, "sd_card_folder_path", absPath);

                    break;
                }

                extMediaStatus = putToJson(extMediaStatus, "path", absPath);
                extMediaStatus = putToJson(extMediaStatus, "state", state);
                extMediaStatus = putToJson(extMediaStatus, "emulated", emulated);
                extMediaStatus = putToJson(extMediaStatus, "removable", removable);

                storageInfo.put(extMediaStatus);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        storageSummary = putToJson(storageSummary, "storage_info", storageInfo);

        return storageSummary;
    }


    /**
     * Runs the write, read, compare and delete sequence off the main thread and records progress
     * directly into the caller's public fields.
     */
    private class SDCardReadWrite extends AsyncTask<Object, Void, Void>{

        /**
         * Alphabet for the random content; every character is ASCII, so each becomes exactly one
         * byte in UTF-8.
         */
        final String DATA="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        /**
         * Remaining kilobytes to write; the write loop counts it down to 0, so one instance serves
         * one check.
         */
        int file_size = 0;
        String sdCardPath = null;
        Random RANDOM = null;

        /**
         * Shared by the write and read passes; digest() resets it after each pass, so the read
         * pass starts from a fresh state.
         */
        MessageDigest digest = null;

        SDCardActivity caller = null;

        public SDCardReadWrite(int fileSize, String sdCardPath, String checksumAlgorithm, SDCardActivity caller) throws NoSuchAlgorithmException{
            super();
            this.file_size = fileSize;
            this.sdCardPath = sdCardPath;
            this.RANDOM = new Random();
            this.digest = MessageDigest.getInstance(checksumAlgorithm);
            this.caller = caller;
        }

        /**
         * Returns len random characters from DATA as UTF-8 bytes, which is exactly len bytes
         * because every character is ASCII.
         */
        private byte[] randomBytes(int len) throws UnsupportedEncodingException {

            StringBuilder sb = new StringBuilder( len );
            for( int i = 0; i < len; i++ ) {
                sb.append( DATA.charAt( RANDOM.nextInt(DATA.length())));
            }
            return sb.toString().getBytes("UTF-8");
        }

        /**
         * Hex-encodes the hash two digits per byte: masking with 0xff turns a byte such as -1 into
         * 255, giving "ff", and a single-digit value such as 0x0a is padded to "0a". A 16-byte MD5
         * hash gives 32 characters.
         */
        private String checkSumToString(byte[] hash){
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        }

        @Override
        protected Void doInBackground(Object... objects) {

            Log.d("SDCardReadWrite", "doInBackground");
            Log.d("SDCardReadWrite", "fileSize is " + file_size);
            Log.d("SDCardReadWrite", "folder path is " + sdCardPath);

            // order of tasks
            // write a test file under given path in unit of Kb
            // read test file for checksum calculation
            // compare and return
            // delete

            boolean lastStepOK = true;

            // Each later step runs only while lastStepOK is still true, so the first failure skips
            // everything up to the final delete.
            try {
                caller.asynTaskRunning = true;
                caller.readWriteStatus = "writing";
            }
            catch (Exception e){
                Log.e(TAG, e.toString());
                lastStepOK = false;
            }

            File testFile = null;

            FileOutputStream fos = null;

            if(lastStepOK){
                try {

                    // Fixed name under the SD path; FileOutputStream truncates an existing file,
                    // so leftovers from an earlier run are overwritten.
                    testFile = new File(sdCardPath,"opto_sd_test.txt");
                    if(!testFile.exists()){
                        testFile.createNewFile();
                    }
                    fos = new FileOutputStream(testFile);

                }
                catch (Exception e){
                    lastStepOK = false;
                    Log.e(TAG, e.toString());
                    try{
                        caller.errorMessage = e.toString();
                    }
                    catch (Exception ex){
                        Log.e(TAG, ex.toString());
                    }
                }
            }

            String writingCheckSum = null;

            if(lastStepOK){
                try{
                    do{

                        byte[] tempFileContent;
                        // Writes in chunks of at most 1024 KB (1 MiB). For 2500 KB the chunks are
                        // 1024, 1024, then 452 KB, leaving file_size at 0.
                        if(file_size > 1024){
                            tempFileContent = randomBytes(1024 * 1024);
                            file_size -= 1024;
                        }
                        else{
                            tempFileContent = randomBytes(file_size * 1024);
                            file_size = 0;
                        }

                        // Hashes exactly the bytes written, in order, so the digest covers the
                        // whole file.
                        digest.update(tempFileContent);

                        fos.write(tempFileContent);
                    }while (file_size > 0);

                    fos.flush();

                    byte[] checkSumByte = digest.digest();

                    writingCheckSum = checkSumToString(checkSumByte);

                    Log.d(TAG, "writing checksum is " + writingCheckSum);
                }
                catch (Exception e){
                    lastStepOK = false;
                    Log.e(TAG, e.toString());
                    try{
                        caller.errorMessage = e.toString();
                    }
                    catch (Exception ex){
                        Log.e(TAG, ex.toString());
                    }
                }
                finally{
                    // Closed on both success and failure so the file can be reopened for reading
                    // and deleted afterwards.
                    if(fos != null){
                        try{
                            fos.close();
                        }
                        catch (Exception e){
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }

            if(lastStepOK){
                try {
                    caller.readWriteStatus = "reading";
                }
                catch (Exception e){
                    Log.e(TAG, e.toString());
                    lastStepOK = false;
                }
            }

            if(lastStepOK){
                // Rebuilt from the path so the read pass checks the file on disk rather than
                // relying on the earlier handle.
                testFile = new File(sdCardPath,"opto_sd_test.txt");
                if(!testFile.exists()){
                    try{
                        caller.errorMessage = "File writing failed";
                    }
                    catch (Exception e){
                        Log.e(TAG, e.toString());
                    }
                    lastStepOK = false;
                }
            }

            String readingCheckSum = null;

            if(lastStepOK){

                FileInputStream fis = null;

                try{
                    fis = new FileInputStream(testFile);

                    // The read side splits by the actual file length in bytes; for example
                    // 2,560,000 bytes become blocks of 1,048,576, 1,048,576 and 462,848.
                    long file_length = testFile.length();
                    Log.d(TAG, "test file length for read: " + file_length);

                    do{
                        byte[] tempFileContent;
                        if(file_length > 1024 * 1024){
                            tempFileContent = new byte[1024 * 1024];
                            file_length -= 1024 * 1024;
                        }
                        else{
                            tempFileContent = new byte[(int)file_length];
                            file_length = 0;
                        }

                        fis.read(tempFileContent);
                        // Feeds the same digest, reset by the earlier digest() call, so both
                        // checksums are computed the same way.
                        digest.update(tempFileContent);
                    }
                    while (file_length > 0);

                    byte[] checkSumByte = digest.digest();
                    readingCheckSum = checkSumToString(checkSumByte);
                    Log.d(TAG, "reading checksum is " + readingCheckSum);
                }
                catch (Exception e){
                    lastStepOK = false;
                    Log.e(TAG, e.toString());
                    try{
                        caller.errorMessage = e.toString();
                    }
                    catch (Exception ex){
                        Log.e(TAG, ex.toString());
                    }
                }
                finally{
                    if(fis != null){
                        try{
                            fis.close();
                        }
                        catch (Exception e){
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }

            if(lastStepOK){
                // Both strings are non-null here, since reaching this point means both passes
                // completed.
                if(readingCheckSum.equals(writingCheckSum)){
                    Log.d(TAG, "checksum verification passed");
                }
                else {
                    Log.d(TAG, "checksum verification failed");
                    lastStepOK = false;
                    try{
                        caller.errorMessage = "checksum verification failed";
                    }
                    catch (Exception e){
                        Log.e(TAG, e.toString());
                    }
                }
            }

            if(lastStepOK){
                try{
                    // Set only on a match; any earlier failure leaves the "NA" from resetStatus,
                    // with the reason in errorMessage.
                    caller.readWriteResult = "pass";
                }
                catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }

            if(lastStepOK){
                try{
                    // Skipped on failure, so the status stays at the stage where the check stopped
                    // until "done" is set below.
                    caller.readWriteStatus = "deleting";
                }
                catch (Exception e){
                    Log.e(TAG, e.toString());
                }
            }

            // Runs whatever happened before, so a partly written file is removed too. deleteStatus
            // becomes "pass" when delete() removes the file, "failed" when it returns false or
            // throws, and "NA" when no file is there.
            testFile = new File(sdCardPath,"opto_sd_test.txt");
            if(testFile.exists()){
                try{
                    boolean deleted = testFile.delete();
                    try{
                        caller.deleteStatus = deleted ? "pass" : "failed";
                    }
                    catch (Exception e){
                        Log.d(TAG, e.toString());
                    }
                }
                catch (Exception e){
                    Log.e(TAG, e.toString());
                    try{
                        caller.deleteStatus = "failed";
                    }
                    catch (Exception ex){
                        Log.d(TAG, ex.toString());
                    }
                }
            }
            else{
                Log.d(TAG, "test file does not exist");
                try{
                    caller.deleteStatus = "NA";
                }
                catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }

            try{
                // Always set last, so "done" marks the end of the task whether it passed or not.
                caller.readWriteStatus = "done";
            }
            catch (Exception e){
                Log.e(TAG, e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            Log.d("SDCardReadWrite", "onPostExecute");
            try{
                caller.asynTaskRunning = false;
            }
            catch (Exception e){
                Log.e(TAG, e.toString());
            }
        }

    }

}
