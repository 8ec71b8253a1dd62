package com.solneria.common.background;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView with extra scale types. TOP_CROP scales the image to fill the view and keeps its top
 * edge, cropping what is left over at the bottom or the sides.
 */
public class ImageViewPlus extends ImageView {
	public enum PlusScaleType {
		TOP_CROP
	}

	private PlusScaleType plusScaleType;

	public ImageViewPlus(Context context) {
		super(context);
	}

	public void setScaleType(PlusScaleType scaleType) {
		plusScaleType = scaleType;
		setScaleType(ScaleType.MATRIX);
		requestLayout();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		Drawable drawable = getDrawable();
		if (plusScaleType == PlusScaleType.TOP_CROP && drawable != null && drawable.getIntrinsicWidth() > 0
				&& drawable.getIntrinsicHeight() > 0) {
			float scale = Math.max((float) (r - l) / drawable.getIntrinsicWidth(),
					(float) (b - t) / drawable.getIntrinsicHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			setImageMatrix(matrix);
		}
		return super.setFrame(l, t, r, b);
	}
}
