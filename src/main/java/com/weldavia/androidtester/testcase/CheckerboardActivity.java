/*
 * Shows a black-and-white checkerboard of square ImageViews that the remote test side can resize.
 * onCreate builds a default grid, selectResource rebuilds it from the requested rows, columns and
 * square size and then acknowledges, and getConfig reports the sizes that createGrid last stored.
 * createGrid is the only method that writes rowCount, columnCount and squareSidePx. In landscape
 * it swaps rows and columns, so getConfig then reports the swapped counts.
 */
package com.weldavia.androidtester.testcase;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CheckerboardActivity extends TestCaseActivity {

    /**
     * Defaults used by onCreate: in portrait, 11 columns, 16 rows and 66 px squares give a 726 by
     * 1056 px board.
     */
    private int columnCount = 11;

    private int  rowCount = 16;

    private int squareSidePx = 66;

    private LinearLayout mainLayout;


    /**
     * Holds every cell of the current grid in row-major order, and each rebuild starts a new list.
     */
    private ArrayList<ImageView> cellList;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkerboard);

        //setup test UI
        mainLayout = findViewById(R.id.activity_checkerboard);
        // Needs mainLayout to be set first, since createGrid clears and refills it.
        createGrid(rowCount, columnCount, squareSidePx);
    }


    @Override
    protected void selectResource(JSONObject msg) {
        // The rows, columns and size values are cast straight to int, so they must arrive as JSON
        // integers.
        JSONObject parameters = (JSONObject) getFromJson(msg, "parameters");
        int rows = (int) getFromJson(parameters, "rows");
        int columns = (int) getFromJson(parameters, "columns");
        int size = (int) getFromJson(parameters, "size");
        createGrid(rows, columns, size);

        JSONObject reply = getReplyMessage((String) getFromJson(msg, "id"));
        JSONObject replyParams = new JSONObject();
        // The reply echoes only the request's parameters.id, not the grid sizes.
        putToJson(replyParams, "id", getFromJson(parameters, "id"));
        putToJson(reply, "parameters", replyParams);
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }


    @Override
    protected void getConfig(JSONObject msg) {
        JSONObject params = new JSONObject();

        // Values come from the last createGrid call: after a landscape build from 16 rows and 11
        // columns, this reports columns 16 and rows 11.
        params = putToJson(params, "square_size", squareSidePx);
        params = putToJson(params, "columns", columnCount);
        params = putToJson(params, "rows", rowCount);

        JSONObject reply = getReplyWithPayload(String.valueOf(getFromJson(msg, "id")), params);
        PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(reply));
    }



    /**
     * This function handles creating the checkerboard test pattern that is
     * required for the test run. This creates the grid of image views that is
     * black and white squares.
     */
    private void createGrid(int num_rows, int num_columns, int square_side_px_val) {
        cellList = new ArrayList<ImageView>();

        //clear old views
        mainLayout.removeAllViews();

        ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole physical display, system bar areas included, so orientation
        // is judged from the full screen size.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        squareSidePx = square_side_px_val;

        // In landscape the grid is turned a quarter turn: the requested columns run down the
        // screen. Example: 16 rows, 11 columns, 66 px gives 1056 px wide by 726 px tall, with
        // rowCount 11 and columnCount 16.
        if(screenWidth < screenHeight) {
            //portrait
            layoutParams.width = num_columns * square_side_px_val;
            layoutParams.height = num_rows * square_side_px_val;

            columnCount = num_columns;
            rowCount = num_rows;
        } else {
            //landscape
            layoutParams.height = num_columns * square_side_px_val;
            layoutParams.width = num_rows * square_side_px_val;

            rowCount = num_columns;
            columnCount = num_rows;
        }

        // Writes the computed size onto the layout's own params before the rows are added.
        mainLayout.getLayoutParams().width = layoutParams.width;
        mainLayout.getLayoutParams().height = layoutParams.height;

        // Each row and each cell gets weight 1, so rows split the height evenly and cells split
        // each row's width, which gives squares of square_side_px_val once the layout has its
        // requested size.
        LinearLayout.LayoutParams horizontalLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        horizontalLayout.weight = 1;

        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageLayout.weight = 1;

        for (int i = 0; i < rowCount; i++) {
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = 0; j < columnCount; j++) {
                ImageView iv = new ImageView(this);

                // Cells where row plus column is even are black, so the top-left cell is black and
                // the others keep the default background.
                if ((i + j) % 2 == 0) {
                    iv.setBackgroundColor(Color.BLACK);
                }
                iv.setClickable(false);

                cellList.add(iv);
                l.addView(iv, imageLayout);

            }

            l.setGravity(Gravity.CENTER);
            mainLayout.addView(l);
            l.setLayoutParams(horizontalLayout);
        }

        // Asks for a new layout pass so the changed size and new children take effect.
        mainLayout.requestLayout();
    }



    @Override
    protected void onStart() {
        super.onStart();
        // The default grid from onCreate already exists when receiveIfIntentGiven runs.
        receiveIfIntentGiven();
    }
}
