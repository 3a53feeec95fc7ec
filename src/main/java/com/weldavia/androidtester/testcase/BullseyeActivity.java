/*
 * Shows a black view with a white circle. The host places the circle through "selectResource", or
 * it follows the user's touches in automatic mode. The activity and its inner DrawingView share
 * the circle's x, y and radius. selectResource and the touch listener set these values and redraw.
 * continueTest resets the position to -1 so that onDraw skips the circle.
 */
package com.weldavia.androidtester.testcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BullseyeActivity extends TestCaseActivity {

	private DrawingView drawingView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawingView = new DrawingView(this);
		setContentView(drawingView);

		// Keeps the screen on while the target is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void selectResource(JSONObject message) {
		JSONObject parameters = (JSONObject) getFromJson(message, "parameters");
		
		JSONObject reply = new JSONObject();
		reply = putToJson(reply, "id", getFromJson(parameters, "id"));
		
		try {
			// If "auto" is missing, the JSONException is logged, touch handling stays as it was
			// and the reply has no "auto" field.
			boolean autoMode = parameters.getBoolean("auto");
			
			drawingView.setAutomaticMode(autoMode);
			
			reply = putToJson(reply, "auto", autoMode);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		
		if (parameters.has("coordinates")) {
			try {
				JSONObject coordinates = (JSONObject) getFromJson(parameters, "coordinates");
				
				// If a coordinate field comes back null, unboxing throws a NullPointerException,
				// which is caught below, and no circle is drawn. For example, x=200, y=300 and
				// size=50 draw a circle of radius 50 centred at (200,300).
				int x = (Integer) getFromJson(coordinates, "x");
				int y = (Integer) getFromJson(coordinates, "y");
				int radius = (Integer) getFromJson(coordinates, "size");			
				
				drawingView.drawCircle(x, y, radius);
			
				reply = putToJson(reply, "coordinates", coordinates);
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			}
		}
		
		confirmSelectResource(message, reply);
	}	
	
	protected void continueTest(String testId) {
		// Coordinates of -1 fail the check in onDraw, which clears the circle until a new position
		// arrives.
		drawingView.setX(-1);
		drawingView.setY(-1);
		drawingView.invalidate();
		
		super.continueTest(testId);
	};

	@Override
	protected void onStart() {
		super.onStart();
		
		receiveIfIntentGiven();
	}

	private class DrawingView extends View {
		
		/**
		 * A negative position means no circle is drawn, and the radius stays 100 until the host
		 * sends a size.
		 */
		private int x = -1;
		private int y = -1;
		private int radius = 100;
		private Paint paint;
		
		private BullseyeTouchListener bTouchListener;
		
		public DrawingView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			
			bTouchListener  = new BullseyeTouchListener();
			// Touch drawing is active from creation, so automatic mode is the default.
			setOnTouchListener(bTouchListener);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			Log.d(TAG, "onDrawCalled");
			
			if (x >= 0 && y >= 0 && radius > 0) {
				canvas.drawCircle(x, y, radius, paint);
			}
		}
		
		public void setAutomaticMode(boolean autoMode) {
			if (autoMode) {
				setOnTouchListener(bTouchListener);
			} else {
				// Removing the listener turns off touch-driven drawing, and only host coordinates
				// move the circle after that.
				setOnTouchListener(null);
			}
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void drawCircle(int x, int y, int radius) {
			this.x = x;
			this.y = y;
			this.radius = radius;
			
			this.invalidate();
		}
		
		private class BullseyeTouchListener implements OnTouchListener {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				Log.d(TAG, "Drawing view touched");
				
				// Immersive fullscreen system UI flags
				int flags = 67112711;
				
				BullseyeActivity.this.getWindow().getDecorView().setSystemUiVisibility(flags);
				BullseyeActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				// Uses the raw screen coordinates of the touch and keeps the current radius.
				drawCircle((int) motionEvent.getRawX(), (int) motionEvent.getRawY(), radius);
				
				// Returning false leaves the touch event unconsumed.
				return false;
			}
			
		}
	}
}
