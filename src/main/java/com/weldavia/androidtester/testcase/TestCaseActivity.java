/*
 * Base for the test screens driven by remote messages. Request handlers that a subclass does not
 * override fall back to processCommands, and replies are built from the original message id and
 * handed to PythiaApplication.threadExecutor. Ending a test always goes through setResult and
 * finish, with cleanup letting a subclass add to the result intent before it returns to the
 * launching activity. The result code tells that activity whether to stop, start a new test or
 * handle a network error.
 */
package com.weldavia.androidtester.testcase;

import android.content.Intent;
import android.util.Log;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.Constants;
import com.weldavia.androidtester.PythiaApplication;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class TestCaseActivity extends CommunicationActivity {

    /**
     * Called from a subclass's onStart or onResume. The extra is removed before processing so the
     * same intent does not trigger processing again when the activity restarts.
     */
    protected void receiveIfIntentGiven(){
        final Intent intent = getIntent();

        final boolean shouldReceive = intent.getBooleanExtra("receive_on_start", false);
        if (shouldReceive) {
            Log.d(TAG, "Intent to receive in start found");
            intent.removeExtra("receive_on_start");

            processCommands();
        }
    }

    @Override
    protected void connectionTerminated() {
        // A lost connection ends the test the same way as a stop request.
        stopTest();
    }

    @Override
    protected void selectResource(final JSONObject message){
        processCommands();
    }

    /**
     * Replies to a select-resource message by echoing the given parameters under its id.
     */
    protected void confirmSelectResource(final JSONObject selectResMsg,
            final JSONObject parameters){

        JSONObject reply = getReplyMessage((String)getFromJson(selectResMsg, "id"));

        reply = putToJson(reply, "parameters", parameters);
        Log.d(TAG, "Sending select resource reply");
        Log.d(TAG, parameters.toString());
        reply = putToJson(reply, "parameters", parameters);

        final Runnable r = new SendMessageRunnable(reply);
        PythiaApplication.threadExecutor.execute(r);
    }

    @Override
    protected void continueTest(String messageId) {
        // Test cases have no special handling for continue messages; reply from the base class.
        Log.d("TestCaseContinue", "Sending continue from base class");
        replyToContinueMessage(messageId);
    }

    /**
     * Builds the reply from the message id alone, with no payload.
     */
    protected void replyToContinueMessage(String messageId) {
        final JSONObject msg = getReplyMessage(messageId);
        final Runnable r = new SendMessageRunnable(msg);
        PythiaApplication.threadExecutor.execute(r);
    }

    @Override
    protected void startTest(final JSONObject message){
        Log.d(TAG, "Start test in the middle of another test");
        Log.d(TAG, String.valueOf(message));
        // The new test's message travels as a JSON string in start_new_test, added after cleanup
        // has run, so the launching activity can start it.
        final Intent resultIntent = new Intent();
        cleanup(resultIntent);
        resultIntent.putExtra("start_new_test",
                message.toString());
        setResult(Constants.START_TEST_RESULT_CODE, resultIntent);
        finish();
    }

    @Override
    protected void networkFailed() {
        Log.d(TAG, "Network error detected in test case");
        final Intent resultIntent = new Intent();
        // Passes the result intent through cleanup before returning the network error code.
        setResult(Constants.NETWORK_ERROR_RESULT_CODE, cleanup(resultIntent));
        finish();
    }

    @Override
    protected void getData(final JSONObject message){
        processCommands();
    }

    @Override
    protected void getDisplayState(final JSONObject message){
        processCommands();
    }

    @Override
    protected void getFocusChangesSummary(final JSONObject message) {
        processCommands();
    }

    @Override
    protected void DisplayEndSuiteScreen(final JSONObject message){
        processCommands();
    }
    
    @Override
    protected void getConfig(final JSONObject message) {
        processCommands();
    }

    /**
     * Final so every subclass stops with the same result code; extra result data belongs in
     * cleanup.
     */
    @Override
    protected final void stopTest() {
        Log.d(TAG, "Stopping from base class");
        final Intent resultIntent = new Intent();
        setResult(Constants.STOP_TEST_RESULT_CODE, cleanup(resultIntent));
        finish();
    }

    /**
     * Hook for subclasses to add to the result intent before finish; the base returns it
     * unchanged.
     */
    protected Intent cleanup(final Intent resultIntent) {
        return resultIntent;
    }

    /**
     * Shared by all the replyTo helpers: wraps the payload in a reply to the original id and sends
     * it on the executor.
     */
    protected void replyWithPayLoad(final String originalMessageId, final JSONObject payload) {
        final JSONObject reply = getReplyWithPayload(originalMessageId, payload);
        Log.d(TAG, "Sending payload");
        Log.d(TAG, payload.toString());
        final Runnable r = new SendMessageRunnable(reply);
        PythiaApplication.threadExecutor.execute(r);
    }

    /**
     * Overloads taking the whole message extract its id and delegate to the id-based variant,
     * which subclasses can override.
     */
    protected void replyToGetData(final JSONObject originalMessage, final JSONObject payload) {
        final String originalId = (String)getFromJson(originalMessage, "id");
        replyToGetData(originalId, payload);
    }

    protected void replyToGetData(final String originalMessageId, final JSONObject payload) {
        replyWithPayLoad(originalMessageId, payload);
    }

    protected void replyToGetDisplayState(final JSONObject originalMessage, final JSONObject payload) {
        final String originalId = (String)getFromJson(originalMessage, "id");
        replyToGetDisplayState(originalId, payload);
    }

    @SuppressWarnings("WeakerAccess")
    protected void replyToGetDisplayState(final String originalMessageId, final JSONObject payload) {
        replyWithPayLoad(originalMessageId, payload);
    }

    protected void replyToGetFocusChangesSummary(final JSONObject originalMessage,
            final JSONObject payload) {
        final String originalId = (String) getFromJson(originalMessage, "id");
        replyToGetFocusChangesSummary(originalId, payload);
    }

    protected void replyToGetFocusChangesSummary(final String originalMessageId,
            final JSONObject payload) {
        replyWithPayLoad(originalMessageId, payload);
    }
}
