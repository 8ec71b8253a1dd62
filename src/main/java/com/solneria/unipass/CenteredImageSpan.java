/*
 * An image span that draws a tinted icon inside text, shifted vertically relative to the line.
 * getSize reports the icon's width and copies the paint's font metrics so the icon does not grow
 * the line height. draw loads the same cached drawable, applies the colour as an SRC_ATOP filter
 * and translates the canvas before drawing. The drawable is held weakly and reloaded from the span
 * when it has been collected.
 */
package com.solneria.unipass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {

    /**
     * Weak so the drawable can be collected; getCachedDrawable reloads it through getDrawable when
     * the reference is cleared.
     */
    private WeakReference<Drawable> mDrawableRef;
    /**
     * Tint used in draw; only the resource-id constructor sets it, so the Drawable constructors
     * keep red.
     */
    private int color = Color.RED;

    public CenteredImageSpan(Context context, final int resourceId, int color) {
        super(context, resourceId);
        this.color = color;
    }

    public CenteredImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    public CenteredImageSpan(Drawable b) {
        this(b, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // keep it the same as paint's FM
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }

        // The width is the right edge of the drawable's bounds, so the bounds must be set before
        // the text is laid out.
        return rect.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable b = getCachedDrawable();
        b.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        // Save and restore keep the translation from leaking into the text drawn after the icon.
        canvas.save();

        int transY;

        int drawableHeight = b.getIntrinsicHeight();
        int fontHeight = (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent);
        // Half the difference between icon height and text height; for example, a 48px icon in
        // 40px text gives 4.
        int centerY = (drawableHeight - fontHeight) / 2;

        // Starts by aligning the icon's bottom with the line's bottom and then adds centerY; with
        // bottom 100, bounds bottom 48 and centerY 4, the icon is drawn from y 56.
        transY = bottom - b.getBounds().bottom + centerY;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    // Redefined locally because it is a private member from DynamicDrawableSpan
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null) {
            d = wr.get();
        }

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }

}
