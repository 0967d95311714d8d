/*
 * Reads a pixel colour from a bitmap at a touch point and draws a crosshair at the last point
 * read. sampleColorAt stores that point, and drawCrosshair draws at it.
 */
package com.brarovik.imageedit.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ColorPickerOverlay {
    int pixelColor=0,pickerMode=1;
    /**
     * Starts at -100,-100, so a crosshair drawn before any sample falls outside the canvas area.
     */
    float touchX=-100,touchY=-100;
    /**
     * Returns 0 and keeps the stored point when x or y is out of range. Coordinates are rounded,
     * so 10.6,3.2 reads pixel 11,3.
     */
    public int sampleColorAt(Bitmap bmp,float x,float y){
        int color=0;
        try {
            if (x >= 0 && x <= bmp.getWidth() && y >= 0 && y <= bmp.getHeight()) {
                touchX=x;
                touchY=y;
                pixelColor=bmp.getPixel(Math.round(x),Math.round(y));
                color=pixelColor;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return color;
    }

    public void drawCrosshair(Canvas canvas){
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.parseColor("#0147fa"));
            canvas.drawCircle(touchX, touchY, 10, paint);

            // Plus sign
            paint.setStrokeWidth(3);
            canvas.drawLine(touchX, touchY - 10, touchX, touchY + 10, paint);
            canvas.drawLine(touchX - 10, touchY, touchX + 10, touchY, paint);

            // Thin red plus sign on top
            paint.setStrokeWidth(1);
            paint.setColor(Color.RED);
            canvas.drawLine(touchX, touchY - 8, touchX, touchY + 8, paint);
            canvas.drawLine(touchX - 8, touchY, touchX + 8, touchY, paint);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
