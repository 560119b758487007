package com.gardaza.controls.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView that shows its image through a base matrix (the fit chosen by DisplayType) and a
 * user matrix (zoom and pan) on top. Only the MATRIX scale type is used.
 */
public class ImageViewTouchBase extends ImageView {

	public enum DisplayType {
		/** the image keeps its own size */
		NONE,
		/** the image is scaled to fill the view, keeping its proportions */
		FIT_TO_SCREEN,
		/** only images larger than the view are scaled down */
		FIT_IF_BIGGER
	}

	protected static final float MAX_ZOOM = 4f;

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	protected DisplayType mDisplayType = DisplayType.FIT_IF_BIGGER;

	public ImageViewTouchBase(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Other scale types are ignored: the matrices decide how the image is shown.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType == ScaleType.MATRIX)
			super.setScaleType(scaleType);
	}

	public void setDisplayType(DisplayType type) {
		mDisplayType = type;
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			resetMatrix();
	}

	protected void resetMatrix() {
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		float vw = getWidth();
		float vh = getHeight();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			float scale = 1f;
			if (mDisplayType == DisplayType.FIT_TO_SCREEN || (mDisplayType == DisplayType.FIT_IF_BIGGER && (dw > vw || dh > vh)))
				scale = Math.min(vw / dw, vh / dh);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
		}
		setImageMatrix(getDisplayMatrix());
	}

	protected Matrix getDisplayMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * The user zoom: 1 is the fit chosen by the display type.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
	}

	protected void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
	}

	/**
	 * Keeps the image inside the view: an image smaller than the view is centred, a larger one
	 * can't leave a gap at its edges.
	 */
	protected void center() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDisplayMatrix().mapRect(rect);
		float dx = 0, dy = 0;
		int vw = getWidth(), vh = getHeight();
		if (rect.width() <= vw)
			dx = (vw - rect.width()) / 2f - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < vw)
			dx = vw - rect.right;
		if (rect.height() <= vh)
			dy = (vh - rect.height()) / 2f - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < vh)
			dy = vh - rect.bottom;
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getDisplayMatrix());
	}
}
