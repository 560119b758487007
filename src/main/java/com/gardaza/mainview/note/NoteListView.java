/*
 * Shows the notes in one ListView, fed by a shared NoteListAdapter, inside a LinearLayout. A tap
 * toggles multiselect, opens the note for editing or reports the selection. A long press on a row
 * opens the context menu, and a long press on the layout opens a new-note popup. Pinch gestures go
 * to a ScaleGestureDetector from both touch paths and step the stored "appNoteCellMode"
 * preference. BoxLines is sized on each resize and drawn over the list. onInterceptTouchEvent
 * records mLastCoordinates, which later places the popup.
 */
package com.gardaza.mainview.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionNote;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelNote;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsMainViews;

import java.util.ArrayList;
import java.util.List;

public class NoteListView extends LinearLayout implements AdapterView.OnItemClickListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener,
		AdapterView.OnItemLongClickListener {

	public interface OnSelectionListener {
		public void onNoteSelected(View cell, ModelNote note);
	}

	/**
	 * Both values are captured in onScaleBegin and serve as the fixed baseline that every later
	 * onScale call compares against.
	 */
	int mCellModeBeforeScaleGesture;
	float mStartingSpan;

	NoteListAdapter mAdapter;
	MainViewNote mParent;
	ListView mListView;
	BoxLines mBoxLines;
	Paint mBgPaint;
	ScaleGestureDetector mScaleGestureDetector;
	Point mLastCoordinates;
	OnSelectionListener mSelectionListener;
	
	/**
	 * A floor applied to both the starting and current span, so fingers closer than about 100
	 * scaled units are measured as if at that distance.
	 */
	float MIN_Y_SPAN;
	int mTopMargin;
	int mMargin;

	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	public ListView getListView() {
		return mListView;
	}

	public NoteListView(MainViewNote parent, OnSelectionListener listener) {
		super(parent.getContext());
		Context context = getContext();
		ThemePrefs theme = ThemePrefs.getInstance(context);

		mParent = parent;
		mSelectionListener = listener;
		mBoxLines = new BoxLines(context);

		/*
		 * bgPaint
		 */
		mBgPaint = new Paint();
		// Keeps the theme's RGB but forces alpha to 0xA0, so for example 0xFF336699 becomes
		// 0xA0336699.
		mBgPaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER) & 0xA0FFFFFF);
		mBgPaint.setStyle(Paint.Style.FILL);
		
		/*
		 * MIN_Y_SPAN
		 */
		MIN_Y_SPAN = Utils.scale(context, 100.0F);
		
		/*
		 * mScaleGestureDetector, for reading pinch in/out gestures
		 */
		mScaleGestureDetector = new ScaleGestureDetector(context, this);

		/*
		 * Margins
		 */
		boolean isLandscape = Utils.isLandscape(context);
		boolean isTablet = Utils.isTablet(context);
		// A top margin applies only in portrait on non-tablets; otherwise it is zero.
		mTopMargin = (isLandscape || isTablet) ? 0 : Utils.scale(context, 8.0F);
		mMargin = Utils.scale(context, 2.0F);

		/*
		 * mListView
		 */
		// Override setAdapter so the scroll position is kept when an active note exists.
		mListView = new ListView(context) {
			@Override
			public void setAdapter(ListAdapter adapter) {
				// The first visible row and its pixel offset are read before super.setAdapter
				// resets scrolling, then restored only when the new adapter has an active note.
				// The cast means only NoteListAdapter instances may be passed.
				int position = getFirstVisiblePosition();
				View v = getChildAt(0);
				int offset = (v == null) ? 0 : v.getTop();
				super.setAdapter(adapter);

				if (((NoteListAdapter)adapter).mActiveModel != null) {
					setSelectionFromTop(position, offset);
				}
			}
		};
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mListView.setFadingEdgeLength(0);
		mListView.setLayoutParams(Utils.fillLineLayout());
		mListView.setSelector(theme.getButtonBg());
		addView(mListView);

		setOnLongClickListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stored before the detector runs so onLongClick can anchor its popup at the latest touch
		// point.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		mScaleGestureDetector.onTouchEvent(ev);
		// Once a pinch starts, returning true takes the events away from the ListView so it stops
		// scrolling.
		if (mScaleGestureDetector.isInProgress()) {
			return true;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleGestureDetector.onTouchEvent(ev);
		if (mScaleGestureDetector.isInProgress()) {
			return true;
		} else {
			return super.onTouchEvent(ev);
		}
	}

	public void setSharedAdapter(NoteListAdapter sharedAdapter) {
		mAdapter = sharedAdapter;
		sharedAdapter.setListView(mListView);
		
		if (mAdapter.getActiveModel() != null) {
			final int pos = mAdapter.getActivePosition();

			/*
			 * Don't jump to the active note if it is already visible
			 */
			post(new Runnable() {
				@Override
				public void run() {
					// Posted so the check runs after layout, when the visible range reflects the
					// new adapter. With rows 3 to 9 visible, pos 5 stays put, but pos 9 or 10
					// jumps because lastVisible <= pos treats the last row as not shown.
					int firstVisible = mListView.getFirstVisiblePosition();
					int lastVisible = mListView.getLastVisiblePosition();
					if (firstVisible > pos
							|| lastVisible <= pos) {
						mListView.setSelection(pos);
					}
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines must be re-initialised with every new size before dispatchDraw uses it.
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawing after super.dispatchDraw places the lines on top of the list rows.
		mBoxLines.draw(canvas);
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position,
			long id) {
		// Only grouped items whose cookie is a ModelNote react; any other item is ignored.
		Object data = mAdapter.getItem(position);
		if (data instanceof GroupedListAdapter.GroupedListItem) {
			Object cookie = ((GroupedListAdapter.GroupedListItem)data).mCookie;
			if (cookie instanceof ModelNote) {
				ModelNote note = (ModelNote)cookie;

				// Order matters: multiselect wins, then the "editOnTap" preference, and only
				// otherwise is the listener told and the preview note saved.
				if (mParent.mParent.isMultiselect()) {
					mParent.mParent.toggleMultiselect(note);
				} else if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
					ActionNote.edit(mParent.mParent, note.mId);
				} else {
					if (mSelectionListener != null) {
						mSelectionListener.onNoteSelected(view, note);
					}
					mParent.mParent.savePreviewModel(note);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View view, int position,
			long id) {
		Object item = mAdapter.getItem(position);
		return ActionMenu.showMainViewContextMenu(mParent.mParent, view, item);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Records the floored start span and the current mode once per gesture, so each onScale
		// measures from the same origin.
		mStartingSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appNoteCellMode");
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float spanSinceStart = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		float gap = 1.3F;
		int mode = UtilsMainViews.adjustMode(
				mCellModeBeforeScaleGesture, 4,
				mStartingSpan, spanSinceStart, gap);
		// The preference is written and the adapter refreshed only when the mode actually changes,
		// not on every scale event.
		if (mParent.mParent.getPrefs().getInt("appNoteCellMode") != mode) {
			mParent.mParent.getPrefs().setInt("appNoteCellMode", mode);
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press that fires during a pinch is declined so no menu appears mid-gesture.
		if (mScaleGestureDetector.isInProgress()) {
			return false;
		}

		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		ArrayList<Integer> commands = new ArrayList<Integer>();
		Context context = mParent.mParent;
		// The command ids 8002 and 8006 must match the cases handled in itemSelected below.
		labels.add(context.getString(R.string.menu_new_note)); commands.add(8002);
		labels.add(context.getString(R.string.menu_new_voice_note)); commands.add(8006);

		// Converts the last touch point from this view's coordinates into the popup wrapper's
		// before it anchors the menu.
		Utils.translateCoordinates(mLastCoordinates, v, mParent.mParent.getPopupWrapper());

		PopupEngine.showPopupMenu(
				mParent.mParent.getPopupWrapper(), mAdapter.getActiveFilter().getDescription(context, false),
				Utils.toArrayCS(labels), Utils.toArrayInt(commands),
				mLastCoordinates, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
					@Override
					public void itemSelected(int id) {
						switch (id) {
						case 8002:
							ActionNote.newNote(mParent.mParent, mAdapter.getActiveFilter());
							break;
						case 8006:
							ActionNote.newVoiceNote(mParent.mParent, mAdapter.getActiveFilter());
							break;
						}
					}
		});

		return true;
	}
}
