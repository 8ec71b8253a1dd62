package com.solneria.unipass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The NumberPicker of the top-up amount dialog.
 */
public class TopupNumberPicker extends NumberPicker {
    public TopupNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
