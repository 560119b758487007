/*
 * Binds one event instance to a two-column list row: a title line built in a reused span builder,
 * a two-line start/end time column, a colored badge and status icons. init reads the past-event
 * style preference once and sizes the text views, so it must run before setEvent, which reads the
 * other preferences on every bind. setEvent fills mBuilderTitle itself and hands the time column
 * to prepareDateTime, which fills mBuilderTime. Both builders are cleared at the start of each
 * use, so the same row can be rebound to another event.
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
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

public class EventLargeListItem extends BaseListItem {

	static final int[] ICON_IDS = new int[]{ R.id.iconTag1, R.id.iconTag2, R.id.iconTag3,
		R.id.iconTag4, R.id.iconTag5 };
	ModelInstance mModel;
	/**
	 * ARGB mask ANDed into the text color of past events; the default -1 has all bits set and
	 * leaves the color unchanged.
	 */
	int mPastTransparency;
	boolean mPastItalic;

	public EventLargeListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EventLargeListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(float scale) {
		init(scale, false);
	}

	public void init(float scale, boolean withoutScrollView) {
		super.init(scale);
		Prefs prefs = Prefs.getInstance(getContext());
		// These defaults mean no past styling: styleEventPast 1 dims, 2 italicizes, 3 does both,
		// and any other value keeps the defaults.
		mPastTransparency = -1;
		mPastItalic = false;
		switch (prefs.getInt("styleEventPast")) {
		case 1:
			// ANDing keeps the RGB bits and cuts the alpha, so opaque text (alpha 0xFF) ends with
			// alpha 0x60, about 38% opacity.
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

		TextView timePlaceholder = (TextView)findViewById(R.id.leftTimePlaceholder);
		// Two lines of the longest time string give the placeholder the size of the widest
		// possible time column; setEvent hides it with INVISIBLE rather than GONE, so that space
		// stays reserved.
		timePlaceholder.setText(UtilsDate.getLongestTime(mIs24, false) + "\n" + UtilsDate.getLongestTime(mIs24, false));

		setTextSize(R.id.textTitle, scale, withoutScrollView);
		setTextSize(R.id.leftTimePlaceholder, scale, false);
		setTextSize(R.id.textTime, scale, false);

		setMinSize(R.id.content, scale);
	}

	public void setEvent(ModelInstance instance, int currentJulianDay, int bgColor) {
		mModel = instance;
		Context context = getContext();
		Prefs prefs = Prefs.getInstance(context);

		boolean dayItem = mModel.drawAsAllDay();
		int displayMode = prefs.getInt(dayItem ? "EventDayColor" : "EventRegColor");

		findViewById(R.id.leftBadgePlaceholder).setVisibility(displayMode == 2 ? View.VISIBLE : View.INVISIBLE);

		// Only past events take the masks from init; other events use all-ones, which changes
		// nothing.
		int transparency = mModel.isPast(mTodayJd) ? mPastTransparency : 0xFFFFFFFF;
		boolean italic = mModel.isPast(mTodayJd) ? mPastItalic : false;

		// badge
		View leftBadge = findViewById(R.id.leftBadge);
		leftBadge.setVisibility(displayMode == 2 ? View.VISIBLE : View.GONE);

		int color = mModel.getColor();
		if (displayMode == 2)
			leftBadge.setBackgroundColor(color);

		int badgeTextColor = getTextColor(displayMode, bgColor, color);
		boolean lightBadge = Utils.isLight(badgeTextColor);

		// Icon tint follows the badge text brightness and is inverted between themes: light text
		// gives white icons in a light theme and black icons in a dark one.
		int overlayColor;
		if (ThemePrefs.getInstance(context).isLight())
			overlayColor = (lightBadge ? mIconWhiteColor : mIconBlackColor);
		else
			overlayColor = (lightBadge ? mIconBlackColor : mIconWhiteColor);

		// In display mode 0 the row background takes the event color; in other modes it keeps the
		// caller's bgColor.
		if (displayMode == 0)
			mBgColor = color;
		else
			mBgColor = bgColor;

		// title
		TextView textView = (TextView)findViewById(R.id.textTitle);

		// The builder is shared across binds, so the previous event's text and spans must go
		// first.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();

		// currentJulianDay 0 means the row is not tied to one day, so the start date is prefixed;
		// all-day events convert their Julian start day to a date, and timed events use
		// startMillis.
		if (currentJulianDay == 0) {
			if (mModel.allDay)
				mBuilderTitle.append(UtilsDate.dateToShortString(context, UtilsDate.julianDayToDate(mModel.startDay)));
			else
				mBuilderTitle.append(UtilsDate.dateToShortString(context, mModel.startMillis));
			// The span is set before the space is appended, and an INCLUSIVE_EXCLUSIVE span does
			// not grow over text added at its end, so only the date shrinks to 80%.
			mBuilderTitle.setSpan(new RelativeSizeSpan(0.8f), 0, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mBuilderTitle.append(" ");
		}

		mBuilderTitle.append(UtilsText.emojiToString(mModel.mEventIcon));
		mBuilderTitle.append(UtilsText.emojiToString(mModel.mTagIcon));
		mBuilderTitle.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(context).getIcon(mModel.mCalendarId)));

		mBuilderTitle.append(mModel.getDisplayTitle(context));
		if (!TextUtils.isEmpty(mModel.location)) {
			// index marks where " (location)" begins, so only that part shrinks to 85%.
			int index = mBuilderTitle.length();

			mBuilderTitle.append(" (");
			mBuilderTitle.append(mModel.location);
			mBuilderTitle.append(")");

			mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), index, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if (italic)
			mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// A SpannedString copy is given to the view, so later rebinds of the shared builder cannot
		// change the text shown.
		SpannedString ss = new SpannedString(mBuilderTitle);
		textView.setText(ss);
		textView.setTextColor(badgeTextColor & transparency);

		// time
		TextView textTime = (TextView)findViewById(R.id.textTime);
		// Timed events show the time column and hide the placeholder with INVISIBLE; all-day
		// events remove both with GONE, so neither takes space.
		if (!mModel.drawAsAllDay()) {
			textTime.setTextColor(badgeTextColor & transparency);
			textTime.setVisibility(View.VISIBLE);
			findViewById(R.id.leftTimePlaceholder).setVisibility(View.INVISIBLE);

			prepareDateTime(context, currentJulianDay, mModel);

			ss = new SpannedString(mBuilderTime);
			textTime.setText(ss);
		} else {
			textTime.setVisibility(View.GONE);
			findViewById(R.id.leftTimePlaceholder).setVisibility(View.GONE);
		}

		// icons
		prepareIcon(R.id.iconAlarm, mModel.hasAlarm(), overlayColor);
		prepareIcon(R.id.iconNote, mModel.hasNote(), overlayColor);
		prepareIcon(R.id.iconRepeat, mModel.isRepeating(), overlayColor);
		// The location icon is hidden for every event, whatever its location.
		prepareIcon(R.id.iconLoc, false, overlayColor);
		prepareIcon(R.id.iconAttach, mModel.hasAttachments(context), overlayColor);
	}

	/**
	 * Writes the start time, a newline, then the end time into mBuilderTime. A side shows "..."
	 * when the event starts or ends on a day other than currentJulianDay, and 0 shows both times.
	 */
	private void prepareDateTime(Context context, int currentJulianDay, ModelInstance instance) {
		mBuilderTime.clear();
		mBuilderTime.clearSpans();

		boolean localTime = Prefs.getInstance(context).getBoolean("calendarLocalTimezone");

		// The stored days are used under the local-timezone preference or for all-day events;
		// otherwise the days come from absolute millis, to match the absolute times printed below.
		int startDay = (localTime || instance.allDay) ? instance.startDay : UtilsDate.getJulianDay(instance.getStartAbsoluteMillis());
		int endDay = (localTime || instance.allDay) ? instance.endDay : UtilsDate.getJulianDay(instance.getEndAbsoluteMillis());

		// draw start time
		if ((startDay != currentJulianDay) && currentJulianDay != 0) {
			// Example: startDay 100, endDay 101 and currentJulianDay 101 give "..." then the end
			// time; on day 100 they give the start time then "...".
			mBuilderTime.append("...");
		} else {
			UtilsDate.minutesToTimeString(mIs24, mBuilderTime, localTime ? instance.getStartTime() : instance.getStartAbsoluteTime(), false);
		}
		mBuilderTime.append("\n");

		// draw end time
		if ((endDay != currentJulianDay) && currentJulianDay != 0) {
			mBuilderTime.append("...");
		} else {
			UtilsDate.minutesToTimeString(mIs24, mBuilderTime, localTime ? instance.getEndTime() : instance.getEndAbsoluteTime(), false);
		}
	}
}
