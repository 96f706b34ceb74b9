/*
 * Draws a byte array as a line graph across the view's full width, centred vertically; each call
 * to updateVisualizer replaces the data and requests a redraw.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A simple view that draws waveform byte data as connected line segments.
 */
class VisualizerView extends View 
{
    /**
     * Holds the last data passed in; it is null until the first update, and onDraw draws nothing
     * while it is null.
     */
    private byte[] mBytes;
    /**
     * Four coordinates per segment, reused between draws and reallocated only when the data grows.
     */
    private float[] mPoints;
    private Rect mRect = new Rect();
    private Paint mForePaint = new Paint();

    public VisualizerView(Context context) 
    {
        super(context);
        init();
    }
    
    private void init() 
    {
        mBytes = null;
        mForePaint.setStrokeWidth(1f);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(Color.rgb(0, 128, 255));
    }

   public void updateVisualizer(byte[] bytes) 
   {
        mBytes = bytes;
        invalidate();
   }

   @Override
    protected void onDraw(Canvas canvas) 
   {
        super.onDraw(canvas);
        if (mBytes == null) {
            return;
        }

        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }

        mRect.set(0, 0, getWidth(), getHeight());

        // calculate the positions
        for (int i = 0; i < mBytes.length - 1; i++) {
            // x uses int division: width 1000 with 11 bytes puts point 3 at 1000 * 3 / 10 = 300.
            mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
            // Adding 128 and casting back to byte flips the sign bit, so -128 maps to 0 and sits
            // at mid-height, while 0 maps to -128 and reaches the top edge.
            mPoints[i * 4 + 1] = mRect.height() / 2
                    + ((byte) (mBytes[i] + 128)) * (mRect.height() / 2) / 128;
            mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
            mPoints[i * 4 + 3] = mRect.height() / 2
                    + ((byte) (mBytes[i + 1] + 128)) * (mRect.height() / 2) / 128;
        }

        canvas.drawLines(mPoints, mForePaint);
    }
}
