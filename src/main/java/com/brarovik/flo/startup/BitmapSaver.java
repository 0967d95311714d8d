/*
 * Suits running off the main thread through a thread or executor. run overwrites the file at
 * filePath with the bitmap at quality 100 and closes the stream if it was opened.
 */
package com.brarovik.flo.startup;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap to a file as JPEG when run.
 */

public class BitmapSaver implements Runnable {

    Bitmap bitmap;
    String filePath;

    public BitmapSaver(String filePath, Bitmap bitmap){
        this.bitmap = bitmap;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
