package com.gardaza.widget.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.gardaza.prefs.ThemePrefs;

/**
 * A popup with a triangular pointer that points at the view it was opened for. The height given
 * to the constructor includes ARROW_SIZE pixels for the pointer. The popup opens below the anchor
 * when it fits, else above it.
 */
public class PointerPopupWindow extends PopupWindow {

	static final int ARROW_SIZE = 30;

	LinearLayout mContainer;
	ArrowView mArrow;
	View mContent;
	int mWidth;
	int mHeight;

	public PointerPopupWindow(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mArrow = new ArrowView(context);
		mArrow.setLayoutParams(new LinearLayout.LayoutParams(width, ARROW_SIZE));
		super.setContentView(mContainer);
	}

	/**
	 * The view may still be attached elsewhere (a preview reused from an earlier popup): it is
	 * taken from its old parent first.
	 */
	@Override
	public void setContentView(View content) {
		if (mContainer == null) {
			// Only during construction, before the container exists.
			super.setContentView(content);
			return;
		}
		if (content != null && content.getParent() instanceof ViewGroup)
			((ViewGroup) content.getParent()).removeView(content);
		mContent = content;
		arrange(true);
	}

	private void arrange(boolean arrowOnTop) {
		mContainer.removeAllViews();
		if (arrowOnTop)
			mContainer.addView(mArrow);
		if (mContent != null)
			mContainer.addView(mContent);
		if (!arrowOnTop)
			mContainer.addView(mArrow);
		mArrow.mPointsUp = arrowOnTop;
	}

	/**
	 * Opens under (or over) the anchor with the pointer on the anchor's horizontal centre.
	 */
	public void showAsPointer(View anchor) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		int screenWidth = anchor.getRootView().getWidth();
		int screenBottom = frame.bottom > 0 ? frame.bottom : anchor.getRootView().getHeight();

		int anchorCenter = loc[0] + anchor.getWidth() / 2;
		int x = Math.max(0, Math.min(anchorCenter - mWidth / 2, screenWidth - mWidth));
		boolean below = loc[1] + anchor.getHeight() + mHeight <= screenBottom;
		int y = below ? loc[1] + anchor.getHeight() : Math.max(frame.top, loc[1] - mHeight);

		arrange(below);
		mArrow.mPointerX = anchorCenter - x;
		mArrow.setVisibility(View.VISIBLE);
		mArrow.invalidate();
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Opens centred over parent, offset by x/y, without the pointer.
	 */
	public void showAtCenter(View parent, int x, int y) {
		arrange(true);
		mArrow.setVisibility(View.INVISIBLE);
		showAtLocation(parent, Gravity.CENTER, x, y);
	}

	class ArrowView extends View {
		boolean mPointsUp = true;
		int mPointerX;
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path mPath = new Path();

		ArrowView(Context context) {
			super(context);
			mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MENU));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int h = getHeight();
			int x = Math.max(h, Math.min(mPointerX, getWidth() - h));
			mPath.reset();
			if (mPointsUp) {
				mPath.moveTo(x, 0);
				mPath.lineTo(x + h, h);
				mPath.lineTo(x - h, h);
			} else {
				mPath.moveTo(x - h, 0);
				mPath.lineTo(x + h, 0);
				mPath.lineTo(x, h);
			}
			mPath.close();
			canvas.drawPath(mPath, mPaint);
		}
	}
}
