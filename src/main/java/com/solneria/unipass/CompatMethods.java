package com.solneria.unipass;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resource look-ups that work on every API level.
 */
public class CompatMethods {
    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
