/*
 * Shows a sequence of full-screen color images, one per continued test step, and paints optional
 * simulated screen defects over them. onCreate fills the image queue and builds the DrawingView,
 * whose constructor takes the first image. onStart reads a JSON array of defects from the
 * launching intent and hands the parsed list to the view. Each continueTest call swaps in the next
 * image and finishes the activity once the queue is empty, while selectResource answers pin
 * requests by entering or leaving lock task mode.
 */
package com.weldavia.androidtester.testcase.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.weldavia.androidtester.CommunicationActivity;
import com.weldavia.androidtester.PythiaApplication;
import com.weldavia.androidtester.R;
import com.weldavia.androidtester.testcase.TestCaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayActivity extends TestCaseActivity {

  /**
   * Images to display, shown one after another.
   */
  private ArrayList<Integer> imageList;
  private DrawingView drawingView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Queue order decides display order: the view's constructor removes white, then each
    // continueTest removes the next entry, so the five entries give white, black, red, green,
    // blue, and the call after blue finishes the activity.
    imageList = new ArrayList<>();
    imageList.add(R.drawable.ic_white);
    imageList.add(R.drawable.ic_black);
    imageList.add(R.drawable.ic_red);
    imageList.add(R.drawable.ic_green);
    imageList.add(R.drawable.ic_blue);

    drawingView = new DrawingView(this);
    setContentView(drawingView);

    // Keeps the screen from timing out while the images are shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onStart() {
    super.onStart();
    String defectString = getIntent().getStringExtra("extra_defect");

    try {
      Log.d(TAG, "Checking for defect mode");
      // A malformed extra, or any defect lacking a required key, throws JSONException; the catch
      // then leaves the view's empty defect list in place, so one bad entry means no defects are
      // drawn at all.
      JSONArray defectArray = new JSONArray(defectString);
      Log.d(TAG, "Found defects");
      Log.d(TAG, defectString);
      List<DisplayDefect> defectsList = parseDefects(defectArray);
      drawingView.setDefects(defectsList);
      // setDefects does not redraw by itself, so invalidate schedules onDraw with the new list.
      drawingView.invalidate();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Runs whether or not defects were parsed, once for the start command only, so an onStart after
    // the screen was off does not start a second command reader.
    receiveIfIntentGiven();
  }

  /**
   * Builds one DisplayDefect per array element; type and the four corner coordinates are required,
   * rotation is optional. For example type rect with topleftx 10, toplefty 20, bottomrightx 110
   * and bottomrighty 60 gives a 100 by 40 box.
   */
  private List<DisplayDefect> parseDefects(JSONArray defectArray) throws JSONException {
    String type = "type";
    String topleftx = "topleftx";
    String toplefty = "toplefty";
    String bottomrightx = "bottomrightx";
    String bottomrighty = "bottomrighty";
    String rotation = "rotation";
    List<DisplayDefect> defs = new ArrayList<>();
    for (int i = 0; i < defectArray.length(); i++) {
      JSONObject defectJson = (JSONObject) defectArray.get(i);
      DisplayDefect d = new DisplayDefect(
          defectJson.getString(type),
          (float) defectJson.getDouble(topleftx),
          (float) defectJson.getDouble(toplefty),
          (float) defectJson.getDouble(bottomrightx),
          (float) defectJson.getDouble(bottomrighty)
      );
      // Without this key the defect keeps the random 0 to 360 degree rotation its constructor
      // picked.
      if (defectJson.has(rotation)) {
        d.setRotation(defectJson.getInt(rotation));
      }
      defs.add(d);
    }
    return defs;
  }

  /**
   * Handles resource selection: pins or unpins the screen when requested and sends a reply.
   *
   * @param message The message that contains the id.
   */
  @Override
  protected void selectResource(JSONObject message) {
    // The reply is built up front and always sent at the end; parameters are echoed back only when
    // a pin request was acted on, so a reply without them means nothing was pinned or unpinned.
    String id = (String) getFromJson(message, "id");
    JSONObject replyMessage = getReplyMessage(id);

    // "pin_screen_on" starts and "pin_screen_off" stops pinning the screen
    if (message.has("parameters")) {
      JSONObject parameters = (JSONObject) getFromJson(message, "parameters");
      String displayId = (String) getFromJson(parameters, "id");

      switch (displayId) {
        case "pin_screen_on":
          // Lock task mode changes only when getDeviceOwnershipStatus returns true; otherwise the
          // reply goes out without parameters.
          if (getDeviceOwnershipStatus()) {
            startLockTask();

            replyMessage = putToJson(replyMessage, "parameters", parameters);
          }
          break;
        case "pin_screen_off":
          if (getDeviceOwnershipStatus()) {
            stopLockTask();

            replyMessage = putToJson(replyMessage, "parameters", parameters);
          }
          break;
        default:
          break;
      }
    }

    // Sending runs on the shared thread executor instead of the calling thread.
    PythiaApplication.threadExecutor.execute(new CommunicationActivity.SendMessageRunnable(replyMessage));
  }

  @Override
  protected void continueTest(String commandId) {
    // The next image is shown before the base class continues the test; when the queue is already
    // empty this finishes the activity instead.
    drawingView.changeImage();
    super.continueTest(commandId);
  }

  /**
   * Full-screen view whose background is the current image taken from imageList, with the defect
   * shapes drawn over it.
   */
  private class DrawingView extends View {

    /**
     * Starts empty so onDraw draws nothing until onStart supplies parsed defects.
     */
    private List<DisplayDefect> defects;

    public DrawingView(Context context) {
      super(context);
      defects = new ArrayList<>();
      // Needs a non-empty imageList. The first image is taken from the list as it is shown.
      setBackground(getDrawable(imageList.remove(0)));
    }

    private void changeImage() {
      if (imageList.size() > 0) {
        setBackground(getDrawable(imageList.remove(0)));
      } else {
        finish();
      }
    }

    public void setDefects(List<DisplayDefect> defects) {
      this.defects = defects;
    }

    /**
     * Draws the defects with specified paints
     *
     * @param canvas The drawing canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Each defect is drawn between save and restore so its rotation applies only to that shape
      // and does not add up across defects. The background image is drawn before onDraw, so the
      // shapes cover it.
      for (DisplayDefect d : defects) {
        canvas.save();
        Log.d(TAG, "Drawing defect");
        switch (d.getType()) {
          // Ovals keep float bounds while rectangles are truncated to whole pixels; both rotate by
          // the defect's degrees about their own center. Unknown types draw nothing but still pair
          // save with restore.
          case DisplayDefect.BLEMISH_DEFECT:
            RectF oval = new RectF(
                d.getLeft(),
                d.getTop(),
                d.getRight(),
                d.getBottom()
            );
            canvas.rotate(
                d.getRotation(),
                oval.centerX(),
                oval.centerY()
            );
            canvas.drawOval(oval, d.getPaint());
            break;
          case DisplayDefect.RECT_DEFECT:
            Rect rect = new Rect(
                (int) d.getLeft(),
                (int) d.getTop(),
                (int) d.getRight(),
                (int) d.getBottom()
            );
            canvas.rotate(
                d.getRotation(),
                rect.centerX(),
                rect.centerY()
            );
            canvas.drawRect(rect, d.getPaint());
            break;
          default:
            break;
        }
        canvas.restore();
      }
    }
  }

}
