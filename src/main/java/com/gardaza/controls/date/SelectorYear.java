/*
 * Shows a year list beside a month calendar in a split view whose divider position is saved
 * separately for portrait and landscape. Both halves share one Time, mTime, as the current date.
 * Tapping a day in the calendar, or calling setDay, sets mTime from a Julian day, marks that day
 * and moves the year list to the new year. Tapping a year keeps the month and day of mTime and
 * moves the calendar to that year. Each change of day from either half is passed to the parent
 * activity's dayChanged.
 */
package com.gardaza.controls.date;

import android.graphics.Color;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public class SelectorYear extends FlexibleDividerViewGroup 
implements AdapterView.OnItemClickListener
{
   public static final float DEFAULT_RATIO_P = 0.5f;
   public static final float DEFAULT_RATIO_L = 0.5f;
   public static final float MIN_RATIO_P = 0.3f;
   public static final float MIN_RATIO_L = 0.3f;
   
   /**
    * Year list, placed first and so on the left in landscape and on top in portrait.
    */
   ListView mYearListView;
   CalendarListView mCalendarListView;
   YearListAdapter mAdapter;
   /**
    * Current date shared by both halves; only year, month and day are used to derive Julian days.
    */
   Time mTime;

   DateTimeSelectionActivity mParent;

   public SelectorYear(DateTimeSelectionActivity parent)
   {
      super(parent);
      mParent = parent;
      
      mTime = new Time();
      
      final ThemePrefs theme = ThemePrefs.getInstance(parent);
      
      mYearListView = new ListView(parent);
      mYearListView.setCacheColorHint(0);
      mYearListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      mYearListView.setOnItemClickListener(this);
      mYearListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
      mYearListView.setFadingEdgeLength(0);
      mYearListView.setLayoutParams(Utils.fillLayout());
      mYearListView.setSelector(theme.getButtonBg());
      
      mAdapter = new YearListAdapter();
      mYearListView.setAdapter(mAdapter);
      
      final boolean isLandscape = Utils.isLandscape(parent);
      final int selectionMode = 1;
      // The calendar is subclassed so a tapped day goes through the same steps as setDay before
      // the parent is told.
      mCalendarListView = new CalendarListView(mParent, mParent, false, selectionMode) {
         @Override
         public void onDayTapped(int jd) {
            
            UtilsDate.jdToTime(jd, SelectorYear.this.mTime);
            SelectorYear.this.mCalendarListView.setSelection(jd, jd, true);
            SelectorYear.this.updateYearSelection();
            
            SelectorYear.this.mParent.dayChanged(jd);
         }
      };

      mCalendarListView.getBoxLines().set(isLandscape, !isLandscape, false, false);
      

      // Same keys as trackingFinished writes, so a divider dragged in one orientation is restored
      // only in that orientation.
      final String key = isLandscape ? "appDsYearRatioL" : "appDsYearRatioP";
      final float storedRatio = parent.getRatioPrefs().getFloat(key);
      // The lower minimum ratio is chosen by orientation; views are passed year list first,
      // calendar second.
      init(new View[] { mYearListView, mCalendarListView }, isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM,
            storedRatio, isLandscape ? MIN_RATIO_L : MIN_RATIO_P, 1f);
   }
   
   //--------------------------------------------------------------------------------------------   

   public void setDay(int jd)
   {
      UtilsDate.jdToTime(jd, mTime);
      mCalendarListView.setSelection(jd, jd, true);
      updateYearSelection();      
   }
   
   /**
    * Highlights mTime's year and scrolls the list only when that year is off screen, so a visible
    * year never jumps.
    */
   public void updateYearSelection()
   {
      mAdapter.setSelectedYear(mTime.year);
      final int selectedIndex = mAdapter.getYearPosition(mTime.year);
      
      if (mYearListView.getFirstVisiblePosition() > selectedIndex ||
          mYearListView.getLastVisiblePosition() < selectedIndex) 
      {
         // This is minus the number of visible rows less one, so half of it moves the target row
         // down to the middle. With rows 10 to 16 visible it is -6, and year index 50 gives
         // setSelection(47), putting 50 fourth of seven rows.
         final int firstIndex = mYearListView.getFirstVisiblePosition() - mYearListView.getLastVisiblePosition();
         mYearListView.setSelection(selectedIndex + firstIndex/2);
      }
   }

   @Override  // FlexibleDividerViewGroup
   protected void trackingFinished()
   {
      final float ratio = getRatio();
      final boolean isLand = Utils.isLandscape(getContext());
      final String key = isLand ? "appDsYearRatioL" : "appDsYearRatioP";
      mParent.getRatioPrefs().setFloat(key, ratio);
   }

   @Override  // AdapterView.OnItemClickListener
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      final int year = (Integer)mAdapter.getItem(position);
      mAdapter.setSelectedYear(year);
      mTime.year = year;
      // normalize rolls an invalid date forward, so Feb 29 moved to a non-leap year becomes Mar 1
      // before the Julian day is taken.
      final int jd = UtilsDate.getJulianDay(mTime.normalize(true));
      mCalendarListView.setSelection(jd, jd, true);
      mParent.dayChanged(jd);
   }
   
   //--------------------------------------------------------------------------------------------   
   
   private class YearListAdapter extends BaseAdapter {
      
      /**
       * Year drawn with the marked background; set through setSelectedYear so the list redraws.
       */
      int mSelectedYear;
      
      public YearListAdapter() {}
      
      /**
       * Fixed range of 137 consecutive years, position 0 being 1902.
       */
      public int getCount() {
         return 137; // 1902=>2038.
      }

      public Object getItem(int position) {
         return position + 1902; 
      }

      /**
       * The row id is the year itself.
       */
      public long getItemId(int position) {
         return (Integer)getItem(position);
      }
      
      public void setSelectedYear(int year) {
         mSelectedYear = year;
         this.notifyDataSetChanged();
      }
      
      /**
       * Inverse of getItem, valid only for years 1902 to 2038; 2024 gives 122.
       */
      public int getYearPosition(int year) {
         return year-1902;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         
         final TextView tv;
         if (convertView == null) {             
            tv = new TextView(mParent);
            
            tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            
            // Settings made only when a row view is first built; recycled views keep them.
            final int h = Utils.scale(mParent, 5);
            tv.setPadding(h, h, h, h);
            // Doubles whatever default text size the new TextView has, set in pixels so it is not
            // scaled again.
            final float ts = 2f*tv.getTextSize();
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
            
            final ThemePrefs theme = ThemePrefs.getInstance(mParent);
            tv.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
            tv.setBackgroundColor(Color.TRANSPARENT);
            
         } else {
            tv = (TextView)convertView;
         }
         
         final int year = (Integer)getItem(position);
         // The background is set on every bind because recycled rows may still carry the highlight
         // of another year; 0 is fully transparent.
         final int bgColor = (year == mSelectedYear) ? 
               ThemePrefs.getInstance(mParent).getColor(ThemePrefs.COLOR_MARKED) : 0; 
         tv.setText("" + (Integer)getItem(position));
         tv.setBackgroundColor(bgColor);
          
         return tv;
      }
   }
}
