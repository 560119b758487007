/*
 * Binds one event instance to a compact single-line list row with an optional colored badge. The
 * title holds, in order, an optional start time, icons, the display title and an optional location
 * in parentheses. init reads the past-event style preference and sizes the title, and must run
 * before setEvent, which reads the color mode and timezone preferences on every bind and reuses
 * the shared mBuilderTitle.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

public class EventSmallListItem extends BaseListItem {

	ModelInstance mModel;
	/**
	 * Mask ANDed into the title color of past events; the default -1 leaves the color unchanged.
	 */
	int mPastTransparency;
	boolean mPastItalic;

	public EventSmallListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EventSmallListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(float scale) {
		init(scale, false);
	}

	public void init(float scale, boolean withoutScrollView) {
		super.init(scale);
		Prefs prefs = Prefs.getInstance(getContext());
		// styleEventPast 1 dims, 2 italicizes and 3 does both; any other value keeps these
		// no-style defaults.
		mPastTransparency = -1;
		mPastItalic = false;
		switch (prefs.getInt("styleEventPast")) {
		case 1:
			// Keeps the RGB bits and ANDs the alpha with 0x60, so opaque text becomes about 38%
			// opaque.
			mPastTransparency = 0x60FFFFFF;
			break;
		case 2:
			mPastItalic = true;
			break;
		case 3:
			mPastTransparency = 0x60FFFFFF;
			mPastItalic = true;
			break;
		}

		setTextSize(R.id.textTitle, scale, withoutScrollView);
	}

	public void setEvent(ModelInstance instance, int currentJulianDay, int bgColor) {
		mModel = instance;
		Context context = getContext();
		Prefs prefs = Prefs.getInstance(context);

		boolean dayItem = mModel.drawAsAllDay();
		int displayMode = prefs.getInt(dayItem ? "EventDayColor" : "EventRegColor");
		// Mode 2 shows the badge and its placeholder; other modes remove both with GONE.
		findViewById(R.id.leftBadgePlaceholder).setVisibility(displayMode == 2 ? View.VISIBLE : View.GONE);

		// Only past events take the masks from init.
		int transparency = mModel.isPast(mTodayJd) ? mPastTransparency : 0xFFFFFFFF;
		boolean italic = mModel.isPast(mTodayJd) ? mPastItalic : false;

		// badge
		View leftBadge = findViewById(R.id.leftBadge);
		leftBadge.setVisibility(displayMode == 2 ? View.VISIBLE : View.GONE);
		int color = mModel.getColor();

		if (displayMode == 2)
			leftBadge.setBackgroundColor(color);

		int badgeTextColor = getTextColor(displayMode, bgColor, color);

		// Mode 0 paints the row in the event color; other modes use the caller's bgColor.
		if (displayMode == 0)
			mBgColor = color;
		else
			mBgColor = bgColor;

		// title
		TextView textView = (TextView)findViewById(R.id.textTitle);

		// The builder is reused across binds, so the previous event's text and spans go first.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();

		boolean localTime = Prefs.getInstance(context).getBoolean("calendarLocalTimezone");
		// Uses the stored start day under the local-timezone preference or for all-day events;
		// otherwise it derives the day from absolute millis, to match the absolute time printed.
		int startDay = (localTime || mModel.allDay) ? mModel.startDay : UtilsDate.getJulianDay(mModel.getStartAbsoluteMillis());

		if (!mModel.drawAsAllDay()) {
			// A start time is shown when the event starts on currentJulianDay, or when there is
			// no single current day (0), otherwise "...".
			if (startDay == currentJulianDay || currentJulianDay == 0)
				UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, localTime ? mModel.getStartTime() : mModel.getStartAbsoluteTime(), false);
			else
				mBuilderTitle.append("...");
			mBuilderTitle.append(" ");
			// Set after the trailing space, so the time or "..." and the space shrink to 85%; text
			// appended later falls outside this INCLUSIVE_EXCLUSIVE span.
			mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), 0, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		mBuilderTitle.append(UtilsText.emojiToString(mModel.mEventIcon));
		mBuilderTitle.append(UtilsText.emojiToString(mModel.mTagIcon));
		mBuilderTitle.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(context).getIcon(mModel.mCalendarId)));

		mBuilderTitle.append(mModel.getDisplayTitle(context));

		if (!TextUtils.isEmpty(mModel.location)) {
			int index = mBuilderTitle.length();

			mBuilderTitle.append(" (");
			mBuilderTitle.append(mModel.location);
			mBuilderTitle.append(")");

			// index starts at the space before the parenthesis, so only the location part shrinks.
			mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), index, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		if (italic)
			mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// A copy is set, so later rebinds of the shared builder do not alter the shown title.
		SpannedString ss = new SpannedString(mBuilderTitle);

		textView.setText(ss);
		textView.setTextColor(badgeTextColor & transparency);
	}
}
