package com.weldavia.androidtester.testcase;

import android.hardware.ConsumerIrManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for iReEmitter test case, emits infrared light through infrared transmitter
 */
public class IREmitterActivity extends TestCaseActivity {


    private volatile boolean emitting = false;
    ConsumerIrManager irManager;


    private JSONObject selectResourceReply;

    private int frequency = 36000;
    private int time = 20;
    private int cycles = 72000;
    private int[] pattern = {72000, 1};
    private int mIRId = 1;
    /**
     * Inititalizes the infrared manager interface.
     *
     * @param savedInstanceState activity instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creating the infrared manager...");
        irManager = (ConsumerIrManager) getSystemService(CONSUMER_IR_SERVICE);
    }

    /**
     * Updates the infrared transmitter revelent parameters.
     *
     * @param IRParameters  IR request parameters JSON message
     * @param replyParameters  IR reply parameters JSON message
     * @return the reply parameters
     */
    private JSONObject updateParameters(JSONObject IRParameters, JSONObject replyParameters) throws JSONException {
        // Only the first carrier range reported by the device is consulted, both for validation
        // and for clamping.
        ConsumerIrManager.CarrierFrequencyRange[] ranges  = irManager.getCarrierFrequencies();

        if (IRParameters.has("frequency")) {
            frequency = IRParameters.getInt("frequency");

            // Frequencies are accepted only inside the first range, with inclusive bounds.
            // Otherwise 36000 is used, and the reply carries the value actually in effect.
            if ( frequency >= ranges[0].getMinFrequency() && frequency <= ranges[0].getMaxFrequency()) {

                Log.d(TAG, "Updated frequency number");

                replyParameters.put("frequency", frequency);
            } else  {

                frequency = 36000;
                Log.d(TAG, "Parameter frequency not supported by device. Using default value.");

                replyParameters.put("frequency", frequency);
            }

        }

        if (IRParameters.has("time")) {
            time = IRParameters.getInt("time");

            Log.d(TAG, "Updated time number");

            replyParameters.put("time", time);
        }

        if (IRParameters.has("cycles")) {
            cycles = IRParameters.getInt("cycles");

            // Clamp cycles between the device's minimum frequency and a fixed maximum
            cycles = Math.min(cycles, 1999998);
            // If the first range starts at 30000, a requested value of 10 becomes 30000, and
            // 5000000 becomes 1999998.
            cycles = Math.max(cycles, ranges[0].getMinFrequency());

            Log.d(TAG, "Updated cycles number");

            replyParameters.put("cycles", cycles);
        }

        if (IRParameters.has("id")) {
            // The id is not interpreted; it is only echoed back in the reply.
            mIRId = IRParameters.getInt("id");

            Log.d(TAG, "Passed ID number through");

            replyParameters.put("id", mIRId);
        }
        return replyParameters;
    }


    /**
     * Sets the screenBrightness as demanded and starts listening for request.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Settings from an earlier request are reset on every start, but mIRId is kept.
        cycles = 72000;
        frequency = 36000;
        time = 20;

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = 0.0F;
        getWindow().setAttributes(layout);

        receiveIfIntentGiven();
    }

    /**
     * Stop emitting when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag ends the emitting thread's loop after its current transmit call.
        emitting = false;
    }

    /**
     * Toggles emitting: starts a new emitting thread or stops the running one.
     *
     * @param messageId the id of the incoming message
     */
    @Override
    protected void continueTest(String messageId) {
        // Calls alternate between starting and stopping. The flag is set even if startEmitting
        // returns early, so the next call only clears it; it is set first, as the emitting thread
        // loops only while it is set.
        if (!emitting) {
            emitting = true;

            startEmitting();
        } else {
            emitting = false;
        }

        super.continueTest(messageId);
    }

    /**
     * Selects the emit resource.
     *
     * @param message JSON message
     */
    @Override
    protected void selectResource(JSONObject message) {
        final JSONObject parameters  = (JSONObject) getFromJson(message, "parameters");
        JSONObject replyMessage = getReplyMessage((String) getFromJson(message, "id"));

        Log.d(TAG, "Updating IR properties");
        JSONObject replyParameters = new JSONObject();

        try {
            replyParameters = updateParameters(parameters, replyParameters);

            replyMessage.put("parameters", replyParameters);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to update IR parameters");

            e.printStackTrace();
        }
        // After a JSONException the reply to this request goes out without parameters.
        selectResourceReply = replyMessage;

        Log.d(TAG, "Finished updating IR parameters");
        Log.d(TAG, selectResourceReply.toString());

        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(selectResourceReply));
    }

    /**
     * Starts emitting the infrared light.
     */
    private void startEmitting() {
        Log.d(TAG, "Starting emitting infrared");
        ConsumerIrManager.CarrierFrequencyRange[] ranges  = irManager.getCarrierFrequencies();

        for (ConsumerIrManager.CarrierFrequencyRange range : ranges) {
            String message = "Min: " + Integer.toString(range.getMinFrequency());
            message += "  Max: ";
            message += Integer.toString(range.getMaxFrequency());
            Log.d(TAG, message);
        }

        if (frequency == 0) {
            Log.e(TAG, "Device has no valid infrared frequency range");
            return;
        }
        if (cycles == 0) {
            Log.e(TAG, "Device has no valid infrared cycles value");
            return;
        }

        Log.d(TAG, "Number of cycles: " + String.valueOf(cycles));
        // ConsumerIrManager pattern entries are in microseconds: the carrier is on for "cycles"
        // microseconds, e.g. 72000 gives 72 ms, then off for 1.
        pattern[0] = cycles;
        pattern[1] = 1;

        Log.d(TAG, "Transmitting with frequency " + String.valueOf(frequency));
        final int IRFrequency = frequency;
        // This is the same array as the field, so a later startEmitting that rewrites pattern
        // changes what a running thread transmits.
        final int[] IRPattern = pattern;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Emitting thread running");
                emit(IRFrequency, IRPattern);
            }
        }).start();

    }

    /**
     * Emits the infrared light.
     *
     * @param frequency the infrared frequency
     * @param pattern the emitting pattern
     */
    private void emit (int frequency, int[] pattern) {
        // Transmission repeats back to back until emitting is cleared by onStop or by a second
        // continueTest.
        while (emitting) {
            irManager.transmit(frequency, pattern);
        }
    }
}
