/*
 * A ListView that sizes itself to the full height of all its rows instead of scrolling, for use
 * inside another scrolling container.
 */
package com.solneria.unipass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView
{
    public NonScrollListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public NonScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public NonScrollListView(Context context)
    {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an unbounded height so every row is laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The top two bits of a measure spec hold the mode, so expandSpec shifts Integer.MAX_VALUE
        // right by two to fit the size into the remaining bits.
        super.onMeasure(widthMeasureSpec, expandSpec);
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // Writes the measured height into the layout params so later layout passes keep the full
        // height.
        params.height = getMeasuredHeight();
    }
    
}
