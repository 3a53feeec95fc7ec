/*
 * Shows the end-of-suite screen and the "result" string passed in the launching intent. It colours
 * the status and result views green when the result is "pass" and red otherwise. Reset finishes
 * only this screen; close finishes the task's activities and exits the process.
 */
package com.weldavia.androidtester;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldavia.androidtester.testcase.TestCaseActivity;

public class SuiteFinishedActivity extends TestCaseActivity {
    TextView StatusText;
    Button reset;
    Button close;
    TextView ResultText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suite_finished);
        StatusText = (TextView) findViewById(R.id.status_end_suite);
        ResultText = (TextView) findViewById(R.id.result);
        reset = (Button) findViewById(R.id.reset_end_suite);
        close = (Button) findViewById(R.id.close_app_end_suite);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatusText.setText(R.string.test_finished);
        reset.setText(R.string.reset_app);
        close.setText(R.string.close_app);
    }

    @Override
    protected void onResume(){
        super.onResume();

        Intent intent = getIntent();
        String result = intent.getStringExtra("result");
        // The "result" extra must be present, since a missing extra gives null and this call then
        // throws. Any value other than "pass", such as "fail", takes the red branch.
        if (result.equals("pass")) {
            findViewById(R.id.status_end_suite).setBackgroundColor(Color.rgb(0,200,0));
            findViewById(R.id.result).setBackgroundColor(Color.rgb(0,200,0));
        } else {
            findViewById(R.id.status_end_suite).setBackgroundColor(Color.rgb(200,0,0));
            findViewById(R.id.result).setBackgroundColor(Color.rgb(200,0,0));
        }

        Log.d("endsuite", "onStart: "+result);
        ResultText.setText(result);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void resetApp(View view){
        // Finishing only this activity returns to whichever activity is below it in the back
        // stack.
        finish();
    }

    public void closeApp(View view){
        // finishAffinity closes this task's activities, and System.exit then ends the process as
        // well.
        finishAffinity();
        System.exit(0);
    }

}
