/*
 * A drawable that paints a single 15-pixel-wide antialiased vertical line at x 0, reaching the
 * given height above and below the origin.
 */
package com.solneria.unipass;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class FullHeightLineDrawable extends Drawable {

    private Paint mPaint;

    private int mHeight;

    public FullHeightLineDrawable(int h)
    {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(15f);

        mHeight = h;
    }

    @Override
    public void draw(Canvas c)
    {
        // The line spans 2h in total; with h 50 it runs from y -50 to 50.
        c.drawLine(0f, - mHeight, 0f, + mHeight, mPaint);

    }
    @Override
    public int getOpacity()
    {
        return 0;
    }

    /**
     * Tint and alpha requests are ignored, so the paint keeps its constructor settings.
     */
    @Override
    public void setColorFilter(ColorFilter cf)
    {}

    @Override
    public void setAlpha(int a)
    {}
}
