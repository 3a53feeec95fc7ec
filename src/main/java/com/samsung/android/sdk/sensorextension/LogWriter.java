/*
 * Appends newline-terminated text lines to one file at a time: open creates the file if needed and
 * opens it in append mode, writeLine writes to it, and close releases it. I/O errors are printed,
 * not thrown, and every method returns true, so callers cannot tell from the result whether
 * anything was written.
 */
package com.samsung.android.sdk.sensorextension;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class LogWriter {
    private final String LOG_TAG = "LOGWRITE";
    private FileOutputStream outputStream = null;

    public LogWriter() {
    }

    boolean close() {
        try {

            // Clearing the stream makes a second close do nothing, and later writeLine calls skip
            // silently until open runs again.
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "File Close Error");

        }
        return true;
    }

    // Opens the file for appending, creating it if needed
    boolean open(String s) {
        StringBuffer file = new StringBuffer().append(s);
        File FileName = new File(file.toString());
        if (!FileName.exists()) {
            try {
                FileName.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
            }

        }
        try {
            outputStream = new FileOutputStream(FileName, true);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        return true;

    }

    boolean writeLine(String s) {

        StringBuffer input = new StringBuffer(s);
        input.append("\n");
        // getBytes encodes with the platform default charset.
        byte[] postDataBytes = input.toString().getBytes();

        try {
            if (outputStream != null) {
                outputStream.write(postDataBytes);
            }

        } catch (IOException e) {
            e.printStackTrace();

        }

        return true;
    }

}
