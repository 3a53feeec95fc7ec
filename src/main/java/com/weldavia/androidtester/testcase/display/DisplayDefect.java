/*
 * Holds one simulated screen defect: its bounds, a type string compared with BLEMISH_DEFECT and
 * RECT_DEFECT by the drawing view, a rotation in degrees and a Paint. The constructor randomizes
 * rotation, opacity and a gradient that fades from black or white to transparent across the
 * bounds, so the same input looks different on each run. Callers may replace the rotation
 * afterwards.
 */
package com.weldavia.androidtester.testcase.display;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import java.util.Random;

public class DisplayDefect {

  public static final String BLEMISH_DEFECT = "blemish";
  public static final String RECT_DEFECT = "rect";
  private String type;
  private Paint paint;

  private float left;
  private float right;
  private float top;
  private float bottom;
  private int rotation;

  public DisplayDefect(String type, float topleftx, float toplefty, float botrightx,
      float botrighty) {
    this.left = topleftx;
    this.top = toplefty;
    this.right = botrightx;
    this.bottom = botrighty;

    this.type = type;

    // Picks 0 to 360 inclusive; DisplayActivity replaces it when the JSON carries a rotation.
    this.rotation = getRandomInRange(0, 360);

    paint = generatePaint();
    Shader shader = generateRandomShader(topleftx, toplefty, botrightx, botrighty);
    paint.setShader(shader);
  }

  private Paint generatePaint() {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);

    // Once the shader is set, the paint's alpha still scales the whole gradient, so a value of 10
    // to 100 out of 255 keeps the defect faint.
    paint.setColor(Color.TRANSPARENT);
    int randomAlpha = getRandomAlpha();
    paint.setAlpha(randomAlpha);

    return paint;
  }

  private Shader generateRandomShader(float topleftx, float toplefty, float botrightx,
      float botrighty) {
    int randomGradient = getRandomInRange(0, 2);
    Log.d("DisplayDefect", "Gradient: " + String.valueOf(randomGradient));
    Shader shader = new Shader();
    int color = getRandomColor();
    switch (randomGradient) {
      // Fades from the chosen color at the top-left corner to transparent at the bottom-right,
      // clamping the end colors beyond them.
      case 0:
        // linear
        shader = new LinearGradient(
            topleftx, toplefty,
            botrightx, botrighty,
            color, Color.TRANSPARENT,
            Shader.TileMode.CLAMP);
        break;
      case 1:
        // radial
        float centerX = (topleftx + botrightx) / 2;
        float centerY = (toplefty + botrighty) / 2;

        Log.d("DisplayDefect", "Gradient center x: " + String.valueOf(centerX));
        Log.d("DisplayDefect", "Gradient center y: " + String.valueOf(centerY));

        float width = botrightx - topleftx;
        float height = botrighty - toplefty;

        float scale = 1.3f;
        float radius = Math.max(width, height) * scale;

        shader = new RadialGradient(
            centerX,
            centerY,
            radius,
            color,
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP);
        break;
      default:
        break;
    }
    return shader;
  }

  private int getRandomInRange(int min, int max) {
    Random r = new Random();
    // The bound is max - min + 1, so both ends are included: for 10 and 100 nextInt draws 0 to 90
    // and adding 10 gives 10 to 100.
    return r.nextInt(max - min + 1) + min;
  }

  private int getRandomAlpha() {
    return getRandomInRange(10, 100);
  }

  private int getRandomColor() {
    int color;

    // Even odds of black or white.
    int randomColor = getRandomInRange(0, 1);
    Log.d("DisplayDefect", "Color: " + String.valueOf(randomColor));
    switch (randomColor) {
      case 0:
        color = Color.BLACK;
        break;
      case 1:
        color = Color.WHITE;
        break;
      default:
        color = Color.BLACK;
        break;
    }

    return color;
  }

  public Paint getPaint() {
    return paint;
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }

  public float getTop() {
    return top;
  }

  public void setTop(float top) {
    this.top = top;
  }

  public float getBottom() {
    return bottom;
  }

  public void setBottom(float bottom) {
    this.bottom = bottom;
  }

  public float getLeft() {
    return left;
  }

  public void setLeft(float left) {
    this.left = left;
  }

  public float getRight() {
    return right;
  }

  public void setRight(float right) {
    this.right = right;
  }

  public String getType() {
    return type;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }
}
