package com.gardaza.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts on a touch where
 * isOnDragPosition is true, and only while a DropListener is set; the row's picture follows the
 * finger, DragListener hears each new hover position and DropListener the final move.
 */
public class DDListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	DragListener mDragListener;
	DropListener mDropListener;
	int mFloatGravity = Gravity.TOP | Gravity.LEFT;
	Bitmap mFloatBitmap;
	int mDragFrom = INVALID_POSITION;
	int mDragOver = INVALID_POSITION;
	int mFloatY;
	int mTouchOffsetY;
	Paint mFloatPaint;

	public DDListView(Context context) {
		super(context);
		mFloatPaint = new Paint();
		mFloatPaint.setAlpha(180);
	}

	/**
	 * True where a touch should pick up the row instead of scrolling or clicking.
	 */
	public boolean isOnDragPosition(int x, int y) {
		return false;
	}

	/**
	 * Where the dragged row's picture sits across the list: LEFT, RIGHT or CENTER_HORIZONTAL.
	 */
	public void setFloatGravity(int gravity) {
		mFloatGravity = gravity;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDropListener != null
				&& isOnDragPosition((int) ev.getX(), (int) ev.getY())) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && position < getCount() - getFooterViewsCount()) {
				View row = getChildAt(position - getFirstVisiblePosition());
				row.setDrawingCacheEnabled(true);
				Bitmap cache = row.getDrawingCache();
				mFloatBitmap = cache == null ? null : Bitmap.createBitmap(cache);
				row.setDrawingCacheEnabled(false);
				mDragFrom = mDragOver = position;
				mTouchOffsetY = (int) ev.getY() - row.getTop();
				mFloatY = row.getTop();
				invalidate();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mFloatY = y - mTouchOffsetY;
			int over = pointToPosition(getWidth() / 2, y);
			if (over != INVALID_POSITION && over != mDragOver && over < getCount() - getFooterViewsCount()) {
				mDragOver = over;
				if (mDragListener != null)
					mDragListener.drag(mDragFrom, over);
			}
			// Scroll when the finger is near the top or bottom edge.
			int edge = getHeight() / 8;
			if (y < edge)
				smoothScrollBy(-edge / 4, 0);
			else if (y > getHeight() - edge)
				smoothScrollBy(edge / 4, 0);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mDropListener != null && mDragOver != INVALID_POSITION)
				mDropListener.drop(mDragFrom, mDragOver);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mDragFrom = mDragOver = INVALID_POSITION;
			mFloatBitmap = null;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatBitmap != null) {
			int x;
			switch (mFloatGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
				x = getWidth() - mFloatBitmap.getWidth();
				break;
			case Gravity.CENTER_HORIZONTAL:
				x = (getWidth() - mFloatBitmap.getWidth()) / 2;
				break;
			default:
				x = 0;
			}
			canvas.drawBitmap(mFloatBitmap, x, mFloatY, mFloatPaint);
		}
	}
}
