/*
 * Builds the RemoteViews for one compact event row in a widget list. The constructor reads the
 * past-event style preference once and stores it as a colour mask and an italic flag.
 * createWithEvent then picks the row's colour mode and colours the badge, separator and
 * background. It composes the title in the shared mBuilderTitle (time or ellipsis, icons, title,
 * location) and attaches the click fill-in intent. The stored mask and flag affect only rows whose
 * event is past.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.shared.UtilsText;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.WidgetDataSettings;
import com.gardaza.homewidgets.widget.model.ModelInstance;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

public class EventSmallListItem extends BaseListItem {
    Context mContext;
    ModelInstance mModel;

    int mPastTransparency;
    boolean mPastItalic;

    public EventSmallListItem(Context context, int appWidgetId) {
        super(context, appWidgetId);
        mContext = context;
        Prefs p = Prefs.getInstance(context);

        // Past events can be drawn faded, italic, or both
        mPastTransparency = 0xFFFFFFFF;
        mPastItalic = false;
        // The mask is later ANDed with the text colour. 0xFFFFFFFF leaves the colour unchanged,
        // while 0x60FFFFFF caps alpha at 0x60, so 0xFF333333 becomes 0x60333333. STYLE_NONE and
        // unknown values keep both defaults.
        switch (p.getInt("styleEventPast")) {
            case Prefs.STYLE_TRANS:
                mPastTransparency = 0x60FFFFFF;
                break;
            case Prefs.STYLE_ITALIC:
                mPastItalic = true;
                break;
            case Prefs.STYLE_TRANS_ITALIC:
                mPastTransparency = 0x60FFFFFF;
                mPastItalic = true;
                break;
            case Prefs.STYLE_NONE:
            default:
        }
    }

    public RemoteViews createWithEvent(ModelInstance d, WidgetDataSettings settings, int todayJulianDay) {
        Prefs p = Prefs.getInstance(mContext);
        int source = p.getInt("source", mAppWidgetId);
        int dayColor = Utils.getDayColor(mContext, todayJulianDay, source);

        mModel = d;

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_event_small_widget);

        // All-day-drawn and timed events have separate colour modes, which decide below whether
        // the marker colour fills the left badge or the row background.
        int rowColor = d.drawAsAllDay() ? settings.mEventDayColor : settings.mEventRegColor;

        rv.setViewVisibility(R.id.leftBadgePlaceholder, rowColor == Prefs.ITEM_COLOR_BADGE ? View.VISIBLE : View.GONE);
        // Rows that are not past get the opaque mask and no italics, whatever the preference says.
        int transparency = d.isPast() ? mPastTransparency : 0xFFFFFFFF;
        boolean pastItalic = d.isPast() ? mPastItalic : false;

        rv.setViewVisibility(R.id.leftBadge, (rowColor == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);
        int markerColor = d.getColor();
        if (rowColor == Prefs.ITEM_COLOR_BADGE) {
            rv.setInt(R.id.leftBadge, "setBackgroundColor", markerColor);
        }

        int textColor = getTextColor(rowColor, dayColor, markerColor, settings.mTextColor);

        rv.setInt(R.id.separator, "setBackgroundColor", textColor);

        mBgColor = rowColor == Prefs.ITEM_COLOR_BG ? markerColor : dayColor;
        rv.setInt(R.id.event_container, "setBackgroundColor", mBgColor & settings.mOpacity);

        // mBuilderTitle is reused across calls, so both its text and its spans are cleared;
        // otherwise the previous row's content and styling would carry over.
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();

        boolean useLocal = Prefs.getInstance(mContext).getBoolean("calendarLocalTimezone");
        // With the local-time preference, or for an all-day event, the stored start day is used;
        // otherwise the day is derived from the absolute start time.
        int dayTime = (useLocal || d.allDay) ? d.startDay : UtilsDate.getJulianDay(d.getStartAbsoluteMillis());
        if (!d.drawAsAllDay()) {
            // Only an event whose start day is today shows its start time; any other start day
            // gets an ellipsis instead.
            if (dayTime == todayJulianDay) {
                UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, useLocal ? d.getStartTime() : d.getStartAbsoluteTime(), false);
            } else {
                mBuilderTitle.append("...");
            }
            mBuilderTitle.append(" ");
            // The 0.85 size covers just the prefix and its space. Because the span is
            // INCLUSIVE_EXCLUSIVE, text appended after its end is not included, so the title stays
            // full size.
            mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), 0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        mBuilderTitle.append(UtilsText.emojiToString(d.mEventIcon));
        mBuilderTitle.append(UtilsText.emojiToString(d.mTagIcon));
        mBuilderTitle.append(d.getDisplayTitle(mContext));
        if (!TextUtils.isEmpty(d.location)) {
            int loc = mBuilderTitle.length();
            mBuilderTitle.append(" (");
            mBuilderTitle.append(d.location);
            mBuilderTitle.append(")");
            // The parenthesised location gets the same reduced size, starting from its leading
            // space.
            mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), loc, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if (pastItalic) {
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        rv.setTextViewText(R.id.textTitle, new SpannedString(mBuilderTitle));
        rv.setTextColor(R.id.textTitle, textColor & transparency);

        Intent viewMoreIntent = InformantWidgetProvider.getLaunchFillInIntent(mContext, d.mId, d.getStartMillis(), d.getEndMillis(), source);
        rv.setOnClickFillInIntent(R.id.event_container, viewMoreIntent);
        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
            // Integer arithmetic truncates: a constant of 14 with fontSize 90 gives 1260 / 100 =
            // 12 sp. RemoteViews.setTextViewTextSize exists only from API 16, hence the Jelly Bean
            // check.
            int textSize = TITLE_TEXT_SIZE * p.getInt("fontSize", mAppWidgetId) / 100;
            rv.setTextViewTextSize(R.id.textTitle, TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        return rv;
    }
}
