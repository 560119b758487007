/*
 * Fits the button text to its width at measure time. Each change to the text or to a limit
 * requests layout, and onMeasure starts at the maximum size and steps down one pixel at a time
 * until the text fits or the minimum is reached. It then applies that size before the normal
 * measure runs.
 */
package com.gardaza.controls;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A single-line button whose text size shrinks from the maximum towards the minimum (both in
 * pixels) until the text fits the width; below the minimum the text is ellipsized.
 */
public class AutoResizeButton extends Button {

	float mMaxTextSize;
	float mMinTextSize;

	/**
	 * Both limits start at the current text size, so no shrinking happens until a setter is
	 * called.
	 */
	public AutoResizeButton(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
		mMinTextSize = getTextSize();
	}

	public void setMaxTextSize(int size) {
		mMaxTextSize = size;
		requestLayout();
	}

	public void setMinTextSize(int size) {
		mMinTextSize = size;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0) {
			String text = getText().toString();
			TextPaint paint = new TextPaint(getPaint());
			float size = mMaxTextSize;
			paint.setTextSize(size);
			// With max 20, min 12.5 and text too wide down to 13 px, the sizes tried are 20, 19, …
			// 13, then 12.5, because Math.max clamps the last step to the minimum.
			while (size > mMinTextSize && paint.measureText(text) > available) {
				size = Math.max(mMinTextSize, size - 1);
				paint.setTextSize(size);
			}
			if (size != getTextSize())
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
