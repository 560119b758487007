/*
 * Lets the user choose a time zone from a grouped list and sets the selected ID in mTz. The list
 * holds the device default, then recent zones from preferences, then every other zone sorted by
 * UTC offset at mBaseDate. While building the list, the adapter also makes a scroll index: the
 * first zone of each distinct whole-hour offset, together with its adapter position. dispatchDraw
 * paints that index as a strip along the right edge, one rectangle per entry. A touch on the strip
 * is intercepted, and the list jumps to that entry's position. Clicking a row replaces mTz and
 * notifies the parent, and addToRecents saves mTz at the front of a capped recent list.
 */
package com.gardaza.controls.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SelectorTz extends LinearLayout implements AdapterView.OnItemClickListener {

	public static final int MAX_RECENT = 5;
	
	/**
	 * A row's first line shows the ID, with underscores shown as spaces, on the left and the
	 * offset on the right. The second line shows the long display name.
	 */
	private class TimeZoneView extends LinearLayout {

		TextView mId;
		TextView mName;
		TextView mOffset;
		TimeZone mTz;
		
		public TimeZoneView(Context context) {
			super(context);
			
			setOrientation(VERTICAL);
			
			RelativeLayout lineOne = new RelativeLayout(context);
			lineOne.setLayoutParams(Utils.fillLineLayout());
			// The right padding equals the scroll strip's width, so the offset text is never drawn
			// under the strip.
			lineOne.setPadding(0, 0, mIndexWidth + 2*mMargin, 0);

			mId = new TextView(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mId.setLayoutParams(lp);
			mId.setPadding(mTextMargin, 0, mTextMargin, 0);
			mId.setTextSize(16);
			mId.getPaint().setFakeBoldText(true);
			lineOne.addView(mId);

			mOffset = new TextView(context);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mOffset.setLayoutParams(lp2);
			mOffset.setGravity(Gravity.RIGHT);
			mOffset.setPadding(mTextMargin, 0, mTextMargin, 0);
			mOffset.setTextSize(16);
			mOffset.getPaint().setFakeBoldText(true);
			lineOne.addView(mOffset);
			
			addView(lineOne);
			
			mName = new TextView(context);
			mName.setPadding(mTextMargin, 0, mTextMargin, 0);
			mName.setTextSize(16);
			addView(mName);
		}
		
		public void setTimeZone(TimeZone tz) {
			mTz = tz;
			
			String id = mTz.getID().replace("_", " ");
			mId.setText(id);
			// The daylight-time display name is picked by whether mBaseDate falls in DST for the
			// zone, not by the current instant.
			mName.setText(mTz.getDisplayName(mTz.inDaylightTime(new Date(mBaseDate)), TimeZone.LONG, Locale.getDefault()));
			mOffset.setText(UtilsDate.formatTzOffset(mTz, mBaseDate));
		}
	}
	
	/**
	 * Builds every group and the scroll index once, in its constructor. mScrollIndex and
	 * mScrollIndexPosition are parallel lists of the same length.
	 */
	private class TimeZoneListAdapter extends GroupedListAdapter {
		ArrayList<TimeZone> mScrollIndex = new ArrayList<TimeZone>();
		ArrayList<Integer> mScrollIndexPosition = new ArrayList<Integer>();
		
		public TimeZoneListAdapter() {
			super(getContext(), mTzListView, null);
			
			mCustomFields = new CustomFieldInitializer[] {
				new CustomFieldInitializer() {
					@Override
					public boolean isTypeOf(GroupedListItem glItem) {
						return (glItem.mCookie instanceof TimeZone);
					}
					
					@Override
					public View createView() {
						return new TimeZoneView(getContext());
					}
					
					@Override
					public void configureView(View view,
							GroupedListItem glItem, int pos) {
						TimeZone tz = (TimeZone)glItem.mCookie;
						TimeZoneView tzView = (TimeZoneView)view;
						tzView.setTimeZone(tz);
						
						// The row whose ID equals mTz is marked; 0 leaves every other row
						// transparent.
						view.setBackgroundColor(mTz.equals(tz.getID()) ? ThemePrefs.getInstance(mCtx).getColor(ThemePrefs.COLOR_MARKED) : 0);
						view.setOnTouchListener(mAdapter);
					}
				}
			};

			GroupedListGroup gl = new GroupedListGroup(mAdapter, mCtx.getString(R.string.label_tz_default), null, false, false, null, null);
			gl.add(new GroupedListItem(0, null, TimeZone.getDefault()));
			mGroups.add(gl);
			
			gl = new GroupedListGroup(mAdapter, mCtx.getString(R.string.label_tz_recent), null, false, false, null, null);
			String recents = Prefs.getInstance(mCtx).getString("appRecentTz");
			if(!TextUtils.isEmpty(recents)) {
				for(String id : recents.split(",")) {
					// The default zone is skipped because it already has its own group.
					// TimeZone.getTimeZone returns GMT for an unknown ID.
					if(!TimeZone.getDefault().getID().equals(id))
						gl.add(new GroupedListItem(0, null, TimeZone.getTimeZone(id)));
				}
			}
			// The recent header appears only when at least one recent zone remains.
			if(gl.size()!=0)
				mGroups.add(gl);
			
			gl = new GroupedListGroup(mAdapter, mCtx.getString(R.string.label_tz_other), null, false, false, null, null);
			// Counts one header row per existing group, plus its items, plus the new "other"
			// header, to find the adapter position of the first other zone. With one default item
			// and two recents that is 2+3+1 = 6.
			int position = mGroups.size();
			for(GroupedListGroup group : mGroups)
				position += group.size();
			position += 1;
			
			int lastOffset = Integer.MIN_VALUE;
			String[] tzList = TimeZone.getAvailableIDs();
			ArrayList<TimeZone> sortedTzList = new ArrayList<TimeZone>();
			for(String id : tzList) {
				// Drops UTC, UCT, Factory, all Etc/ IDs and every GMT-prefixed ID except plain
				// GMT.
				if(!id.equals("UTC") && !id.equals("UCT") && !id.equals("Factory") && !id.startsWith("Etc/") && (!id.startsWith("GMT") || id.equals("GMT")))
					sortedTzList.add(TimeZone.getTimeZone(id));
			}
			
			// Sorts by offset at mBaseDate. Collections.sort is stable, so zones with equal
			// offsets keep their getAvailableIDs order.
			Collections.sort(sortedTzList, new Comparator<TimeZone>() {
				@Override
				public int compare(TimeZone object1, TimeZone object2) {
					return (Long.valueOf(object1.getOffset(mBaseDate)).compareTo(Long.valueOf(object2.getOffset(mBaseDate))));
				}
			});
			
			for(TimeZone tz : sortedTzList) {
				gl.add(new GroupedListItem(0, null, tz));
			}
			
			mGroups.add(gl);
			
			sortedTzList.clear();
			ArrayList<Integer> sortedPositionList = new ArrayList<Integer>();
			for(GroupedListItem glItem : gl) {
				TimeZone tz = (TimeZone)glItem.mCookie;
				int offset = tz.getOffset(mBaseDate);
				// Because the list is sorted, a change of offset marks the first zone of each
				// group. Only whole-hour offsets are indexed, so +5:30 (19800000 ms) is skipped.
				if(offset%3600000==0L && offset != lastOffset) {
					sortedTzList.add(tz);
					sortedPositionList.add(position);
					lastOffset = offset;
				}
				
				++position;
			}
			
			mScrollIndex = sortedTzList;
			mScrollIndexPosition = sortedPositionList;
		}

		/**
		 * Uses the same numbering as the position count in the constructor: each group header
		 * takes one slot before its items, so the default zone is at 1. It returns 0 if the ID is
		 * absent.
		 */
		public int getTzPosition(String tz) {
			int i = 0;
			for(GroupedListGroup group : mGroups) {
				++i;
				for(GroupedListItem item : group) {
					if(item.mCookie instanceof TimeZone) {
						if(((TimeZone)item.mCookie).getID().equals(tz))
							return i;
					}
					
					++i;
				}
			}
			
			return 0;
		}
		
	}
	
	DateTimeSelectionActivity mParent;
	
	ListView mTzListView;
	TimeZoneListAdapter mAdapter;
	
	/**
	 * Set when a touch lands in the scroll strip, so onTouchEvent keeps steering the index until
	 * the finger lifts.
	 */
	boolean mTrackingScrollIndex;
	Paint mBgPaint;
	Paint mScrollIndexText;
	Paint mLinePaint;
	Point mLastCoordinates;
	int mIndexWidth;
	int mMargin;
	int mTextMargin;
	/**
	 * One rectangle per scroll index entry, stacked evenly down the strip. Rebuilt only when its
	 * count differs from the index.
	 */
	ArrayList<Rect> mZoneRects;

	/**
	 * The instant at which offsets, sort order and DST names are evaluated.
	 */
	long mBaseDate;

	String mTz;
	
	public SelectorTz(DateTimeSelectionActivity parent) {
		super(parent);
		
		mParent = parent;
		setOrientation(VERTICAL);
		
		// mBaseDate and mTzListView must be set before the adapter is built, because its
		// constructor sorts by the date and passes the list view to its superclass.
		mBaseDate = System.currentTimeMillis();
		
		mTz = TimeZone.getDefault().getID();
		
		ThemePrefs theme = ThemePrefs.getInstance(parent);
		
		mTzListView = new ListView(parent);
		mTzListView.setCacheColorHint(0);
		mTzListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mTzListView.setOnItemClickListener(this);
		mTzListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mTzListView.setFadingEdgeLength(0);
		mTzListView.setLayoutParams(Utils.fillLayout());
		mTzListView.setSelector(theme.getButtonBg());
		addView(mTzListView);
		
		mScrollIndexText = new Paint();
		mScrollIndexText.setColor(theme.getColor(ThemePrefs.COLOR_ICONS));
		mScrollIndexText.setAntiAlias(true);
		mScrollIndexText.setTextSize(Utils.scaleFont(parent, 12));
		mScrollIndexText.setTextAlign(Paint.Align.CENTER);
		
		mBgPaint = new Paint();
		// Masks the alpha byte with 0xA0, so an opaque header colour becomes partly transparent
		// over the list.
		mBgPaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER) & 0xA0FFFFFF);
		mBgPaint.setStyle(Paint.Style.FILL);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(ThemePrefs.getInstance(parent).getColor(ThemePrefs.COLOR_SEPARATORS));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(0);
		
		mMargin = Utils.scale(parent, 2);
		mTextMargin = Utils.scale(parent, 4);
		mIndexWidth = Utils.scale(parent, 40);
		
		mZoneRects = new ArrayList<Rect>();

		mAdapter = new TimeZoneListAdapter();
		mTzListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows are not GroupedListItems, and only rows holding a TimeZone change the
		// selection.
		Object obj = mAdapter.getItem(position);
		if(obj instanceof GroupedListAdapter.GroupedListItem) {
			GroupedListAdapter.GroupedListItem gli = (GroupedListAdapter.GroupedListItem)obj;
			if(gli.mCookie instanceof TimeZone) {
				mTz = ((TimeZone)gli.mCookie).getID();

				mParent.timezoneChanged(mTz);

				// Rebinds the rows so the highlight moves to the new zone.
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Emptying the rectangles forces initScrollIndex to rebuild them at the new size, since it
		// skips work when the counts already match.
		mZoneRects.clear();
		initScrollIndex();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true on a hit takes the rest of the gesture away from the list, so later moves
		// arrive in onTouchEvent.
		mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
		for(Rect r : mZoneRects) {
			if(r.contains(mLastCoordinates.x, mLastCoordinates.y)) {
				mTrackingScrollIndex = true;
				scrollToZone(mZoneRects.indexOf(r));
				return true;
			}
		}
		
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mLastCoordinates = new Point((int)event.getX(), (int)event.getY());

		if(mTrackingScrollIndex) {
			// Tracking ends on up or cancel. A move outside every rectangle keeps the last jump.
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				mTrackingScrollIndex = false;
				return true;
			}

			for(Rect r : mZoneRects) {
				if(r.contains(mLastCoordinates.x, mLastCoordinates.y)) {
					scrollToZone(mZoneRects.indexOf(r));
					break;
				}
				
			}
			return true;
		}
	
		return super.onTouchEvent(event);
	}
	
	private void scrollToZone(int i) {
		// An index outside the position list is ignored.
		try {
			mTzListView.setSelection(mAdapter.mScrollIndexPosition.get(i));
		}
		catch(Exception ex) {
			// eat it
		}
	}
	
	public void setTz(String tz, long baseDate) {
		// A null or empty ID falls back to the device default.
		mTz = (TextUtils.isEmpty(tz) ? TimeZone.getDefault().getID() : tz);
		
		mBaseDate = baseDate;
		
		updateTzSelection();
	}

	public void updateTzSelection() {
		mAdapter.notifyDataSetChanged();
		
		int i = mAdapter.getTzPosition(mTz);
		// check if we need to scroll to it
		if(mTzListView.getFirstVisiblePosition() > i || mTzListView.getLastVisiblePosition() < i) {
			// scroll to a position so the selection is centered
			mTzListView.setSelection(i + (mTzListView.getFirstVisiblePosition()-mTzListView.getLastVisiblePosition())/2);
		}
	}

	private void initScrollIndex() {
		if(mAdapter == null) {
			mZoneRects.clear();
		}
		else if(mZoneRects.size() != mAdapter.mScrollIndex.size()) {
			mZoneRects.clear();
			int dc = getMeasuredHeight();
			if(dc > 0) {
				int dx = getMeasuredWidth();

				// Splits the height evenly; 1000 px over 25 entries gives 40 px each. top stays a
				// float, so truncation error does not build up down the strip.
				float indexStep = (float)dc/(float)mAdapter.mScrollIndex.size();
				
				float top = 0;
				int right = dx - (2*mMargin) - mIndexWidth;
				for(int i=0; i<mAdapter.mScrollIndex.size(); ++i) {
					mZoneRects.add(new Rect(right, (int)top, dx, (int)(top+=indexStep)));
				}
			}
	    }
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);
	    
	    if(mAdapter == null) return;
	    
	    int dx = getMeasuredWidth();
	    int dy = getMeasuredHeight();
	    
	    initScrollIndex();
	    
	    if (mZoneRects.size() != 0) {
			// Drawn after the children, so the strip and its divider line overlay the list.
			canvas.drawRect(dx - mIndexWidth - 2*mMargin, 0, dx, dy, mBgPaint);
			
			canvas.drawLine(dx - mIndexWidth - 2 * mMargin, 0, dx - mIndexWidth - 2 * mMargin, dy, mLinePaint);
			
			try {
				Rect r = mZoneRects.get(0);
				
				Paint.FontMetricsInt fmi = mScrollIndexText.getFontMetricsInt();
				// A baseline of minus the descent puts the bottom of the glyphs on the rectangle's
				// bottom edge.
				int baseline = -fmi.descent;

				if(r.height() > 0) {
					// label only every step-th zone so the texts don't overlap
					int step = 1;
					// Finds how many rectangles one label needs. Text 30 px tall with 12 px
					// rectangles gives step 3.
					while (mScrollIndexText.getTextSize() > r.height() * step)
						++step;
					
					// Labels only indices that are multiples of step, from step-1 upward. With
					// step 3 that is 3, 6, 9, so index 0 is labelled only when step is 1.
					for (int i = step - 1; i < mZoneRects.size(); ++i) {
						if (i % step == 0) {
							TimeZone tz = mAdapter.mScrollIndex.get(i);
							r = mZoneRects.get(i);
							
							int x = r.centerX();
							
							int y = baseline + r.bottom;
							// When labels span several rectangles, each label is raised by half a
							// rectangle.
							if (step != 1)
								y -= (r.height()/2);
							
							String s = UtilsDate.formatTzOffset(tz, mBaseDate, false);
							canvas.drawText(s, x, y, mScrollIndexText);
						}
					}
				}
			}
			catch(Exception ex) {
				// eat it
			}
		}
	}
	
	
	public void addToRecents() {
		// Empty IDs and the device default are never stored; the default always has its own group.
		if(TextUtils.isEmpty(mTz)) return;
		
		if(mTz.equals(TimeZone.getDefault().getID())) return;
		
		Prefs prefs = Prefs.getInstance(mParent);
		String recents = prefs.getString("appRecentTz");
		if(!TextUtils.isEmpty(recents)) {
			// Puts mTz first and drops its older copy. n counts the entries written, so the list
			// stops at MAX_RECENT. "A,B,C,D,E" with new X gives "X,A,B,C,D".
			StringBuffer updatedList = new StringBuffer();
			updatedList.append(mTz);
			
			int n = 1;
			for(String id : recents.split(",")) {
				if(!mTz.equals(id)) {
					if(updatedList.length()!=0) updatedList.append(",");
					updatedList.append(id);
					if(++n >= MAX_RECENT) break;
				}
			}
			prefs.setString("appRecentTz", updatedList.toString());
		}
		else {
			prefs.setString("appRecentTz", mTz);
		}
	}
}
