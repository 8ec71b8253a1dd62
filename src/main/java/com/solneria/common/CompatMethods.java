package com.solneria.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Resource look-ups that work on every API level. A resource id of 0 (a page without an icon)
 * gives no drawable.
 */
public class CompatMethods {
	public static Drawable getDrawableCompat(Context context, int resId) {
		return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
	}
}
