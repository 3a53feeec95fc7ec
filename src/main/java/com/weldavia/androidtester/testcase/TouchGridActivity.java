/*
 * Shows a grid of cells that fills the screen and records which cells the user touches. onCreate
 * builds a 12 by 6 grid. selectResource can rebuild it with other dimensions, or pin and unpin the
 * screen with lock task when getDeviceOwnershipStatus is true. A touch listener on the main layout
 * passes each raw screen point to getCell, which logs the point in rawTouch and finds the cell
 * under it; that cell is marked touched and takes the next icon from colorList. getData reports
 * the untouched cells and all raw points, and getConfig reports the current dimensions.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchGridActivity extends TestCaseActivity {

    //region VARIABLES - PRIVATE FIELDS
    private LinearLayout mainLayout;
    private static final String ROWS_KEY = "rows";
    private static final String COLUMNS_KEY = "columns";
    private int rowCount;
    private int columnCount;
    private static final String GRID_RESOURCE = "grid";
    /**
     * Filled row by row: with 6 columns, row 2 column 5 sits at index 2*6+5 = 17.
     */
    private ArrayList<TouchCell> cellList;

    // Raw touch coordinates received so far
    private JSONArray rawTouch;

    // Icons for the grid
    private int red = R.drawable.ic_red;
    private int green = R.drawable.ic_green;
    private int blue = R.drawable.ic_blue;
    /**
     * Used as a queue: changeColor takes the head and appends it again. As all cells share it,
     * successive touches anywhere cycle red, green, blue, red.
     */
    private ArrayList<Integer> colorList;
    //endregion

    //region ACTIVITY LIFECYCLE METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch);
        // The default 12 by 6 grid gives 72 cells; getConfig reports these numbers until a grid
        // request changes them.
        rowCount = 12;
        columnCount = 6;
        // mainLayout must be found before initGrid, because createGrid adds each row to it.
        mainLayout = findViewById(R.id.activity_touch);
        initGrid(rowCount, columnCount);
        rawTouch = new JSONArray();

        colorList = new ArrayList<>();
        colorList.add(red);
        colorList.add(green);
        colorList.add(blue);
    }

    private void initGrid(int rows, int cols) {
        // A fresh list drops the old cells, so only cells of the new grid are counted by getData.
        // rawTouch is not reset here. The caller must remove the old rows from mainLayout first,
        // as selectResource does.
        cellList = new ArrayList<>();
        createGrid(rows, cols);
    }

    @Override
    protected void selectResource(JSONObject message) {
        // "parameters" is added only when the request was carried out. An unknown resource id, or
        // a pin request without device ownership, leaves the reply with the id alone.
        JSONObject reply = getReplyMessage((String) getFromJson(message, "id"));
        if (message.has("parameters")) {
            JSONObject params = (JSONObject) getFromJson(message, "parameters");
            String resource = (String) getFromJson(params, "id");

            switch (resource) {
                case "pin_screen_on":
                    if (getDeviceOwnershipStatus()) {
                        startLockTask();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;
                case "pin_screen_off":
                    if (getDeviceOwnershipStatus()) {
                        stopLockTask();
                        reply = putToJson(reply, "parameters", params);
                    }
                    break;
                case GRID_RESOURCE:
                    int cols = (Integer) getFromJson(params, COLUMNS_KEY);
                    int rows = (Integer) getFromJson(params, ROWS_KEY);
                    // A request for the current size, such as 12 rows and 6 columns on the default
                    // grid, keeps the grid and its touched state, but the reply still echoes the
                    // parameters.
                    if (rows == rowCount && cols == columnCount) {
                        Log.d(TAG, "Not updating grid");
                    } else {
                        mainLayout.removeAllViews();
                        Log.d(TAG, "Updating grid");
                        initGrid(rows, cols);
                        rowCount = rows;
                        columnCount = cols;
                    }
                    reply = putToJson(reply, "parameters", params);
                    break;
            }
        }

        PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply));
    }

    //region OVERRIDE METHODS
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void createGrid(int rows, int cols) {
        // One shared params object with weight 1 gives every row, and every cell within a row, an
        // equal share of its parent's space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        for (int i = 0; i < rows; i++) {
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = 0; j < cols; j++) {
                // The constructor takes the column first, then the row.
                TouchCell cell = new TouchCell(this, j, i);
                cell.setBackgroundResource(R.drawable.grid_cell_layout);
                cell.setScaleType(ImageView.ScaleType.FIT_XY);
                // Cells that are not clickable do not consume the touch, so each event reaches the
                // listener on mainLayout.
                cell.setClickable(false);
                cellList.add(cell);
                l.addView(cell, params);
            }
            l.setGravity(Gravity.CENTER);
            mainLayout.addView(l);
            l.setLayoutParams(params);
        }
        mainLayout.requestLayout();
        // getRawX and getRawY are screen coordinates, which match the getLocationOnScreen bounds
        // used in getCell. Returning true keeps the move events of the same gesture coming, so a
        // drag marks every cell it crosses.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();
                Log.d(TAG, "onTouch: " + x + " " + y);
                TouchCell cell = getCell(x, y);
                if (cell != null) {
                    Log.d("OnTouch", "Cell found!");
                    // Touching a cell that is already marked sets it again and moves the shared
                    // icon cycle on by one.
                    cell.setTouched(true);
                    getWindow().getDecorView().setSystemUiVisibility(67112711);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return true;
            }

        });
    }

    /**
     * Logs the point first, then scans the cells in order. Rect.contains includes the left and top
     * edges but not the right and bottom ones. For a cell at x 0 with width 180, x 180 belongs to
     * the next cell. Returns null when no cell holds the point.
     */
    private TouchCell getCell(int x, int y) {
        try {
            rawTouch.put(new JSONArray(new int[]{x, y}));
        } catch (JSONException e) {
            Log.d(TAG, "getCell: failed to create jsonarray");
        }
        TouchCell cell = null;
        for (TouchCell candidate : cellList) {

            int[] loc = new int[2];
            candidate.getLocationOnScreen(loc);
            int width = candidate.getWidth();
            int height = candidate.getHeight();
            Rect bounds = new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height);
            if (bounds.contains(x, y)) {
                cell = candidate;
                break;
            }
        }
        return cell;
    }
    //endregion

    @Override
    protected void onStart() {
        super.onStart();
        receiveIfIntentGiven();
    }

    @Override
    protected void getConfig(JSONObject message) {
        JSONObject payload = new JSONObject();
        payload = putToJson(payload, ROWS_KEY, rowCount);
        payload = putToJson(payload, COLUMNS_KEY, columnCount);

        JSONObject reply = getReplyWithPayload((String) getFromJson(message, "id"), payload);
        PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply));
    }

    @Override
    protected void getData(JSONObject message) {
        Log.d("TouchTest", "Starting to assemble payload");
        JSONObject payload = new JSONObject();
        JSONArray coordinates = new JSONArray();
        int untouched = 0;
        JSONObject reply = null;
        try {
            for (TouchCell cell : cellList) {
                if (!cell.isTouched()) {
                    untouched++;
                    coordinates.put(new JSONArray(cell.getCoordinates()));
                }
            }
            payload.put("failed", untouched);
            payload.put("coordinates", coordinates);
            payload.put("raw_touch_data", rawTouch);
            Log.d("TouchTest", "Beginning payload send");
            reply = getReplyWithPayload(message.getString("id"), payload);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to make data reply");
            e.printStackTrace();
        }
        PythiaApplication.threadExecutor.execute(new SendMessageRunnable(reply));
    }

    /**
     * An image view that keeps its grid position and whether it has been touched.
     */
    private class TouchCell extends AppCompatImageView {
        private boolean touched = false;
        private int column, row;


        public TouchCell(Context context, int column, int row) {
            super(context);
            this.column = column;
            this.row = row;
        }

        public boolean isTouched() {
            return touched;
        }

        public void setTouched(boolean touched) {
            this.touched = touched;
            changeColor();
        }

        /**
         * Column first, then row: a cell in grid row 2, column 5 returns [5, 2].
         */
        public int[] getCoordinates() {
            return new int[]{column, row};
        }

        private void changeColor() {
            int color = colorList.remove(0);
            setImageResource(color);
            colorList.add(color);
        }
    }
}
