/*
 * Static helpers for measuring and converting camera images. The variance helper decodes encoded
 * bytes, reduces each pixel to its mean RGB value and returns the sample variance of those values,
 * which grows with contrast. Other helpers turn a bitmap gray and copy a JPEG Image out as bytes.
 */
package com.weldavia.androidtester.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.media.Image;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ImageProcessing {

    public static float calculateVariance(byte[] image) throws UnsupportedEncodingException {

        Bitmap bmap = BitmapFactory.decodeByteArray(image, 0, image.length);

        Log.d("VARIANCE", "Starting variance calc");

        int height = bmap.getHeight();
        int width = bmap.getWidth();
        float[] intensities = new float[height * width];

        for (int i = 0; i < width; i++) {
            for (int k = 0; k < height; k++) {
                int pixel = bmap.getPixel(i,k);
                int redIntensity = Color.red(pixel);
                int greenIntensity = Color.green(pixel);
                int blueIntensity = Color.blue(pixel);
                // Integer division drops the fraction, so 100, 101 and 101 give 100; values are
                // stored row-major.
                intensities[k * width + i] = (redIntensity + greenIntensity + blueIntensity)/3;
            }
        }
        float variance = variance(intensities);

        Log.d("VARIANCE", "Variance calc done");
        return variance;
    }

    public static float sum(float[] arr) {
        float sum = 0.f;
        for (float v : arr)
            sum = sum + v;

        return sum;
    }

    public static float average(float[] arr) {
        // An empty array gives 0/0, which is NaN in float arithmetic.
        return sum(arr) / arr.length;
    }

    public static float variance(float[] arr) {

        float sumDiffsSquared = 0.0f;
        float avg = average(arr);
        for (float value : arr) {
            float diff = value - avg;
            diff *= diff;
            sumDiffsSquared += diff;
        }
        // Divides by n-1 (sample variance), so [1, 3] gives (1 + 1) / 1 = 2; a single value gives
        // 0/0, NaN.
        return sumDiffsSquared / (arr.length - 1);
    }

    public static Bitmap colorToGrayscale(Bitmap input) {

        Log.d("ColorToGray", "Starting grayscale conversion");

        int height = input.getHeight();
        int width = input.getWidth();
        // Draws into a new bitmap of the same size and leaves the input unchanged; saturation 0
        // removes color while keeping brightness.
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(input, 0, 0, paint);

        return gray;
    }

    public static byte[] jpegToByteArray(Image image) throws UnsupportedEncodingException {

        Log.d("JpegToByteArray", "Starting JPEG conversion");

        if (image.getFormat() != ImageFormat.JPEG){
            throw new UnsupportedEncodingException("Unsupported image type!");
        }

        // A JPEG Image carries its whole compressed data in plane 0; reading all remaining bytes
        // moves the buffer position to its limit.
        ByteBuffer bb = image.getPlanes()[0].getBuffer();
        byte[] arr = new byte[bb.remaining()];
        bb.get(arr);

        Log.d("JpegToByteArray", "JPEG conversion done");

        return arr;
    }
}
