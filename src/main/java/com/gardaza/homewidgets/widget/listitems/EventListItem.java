/*
 * Builds one RemoteViews row for a calendar event instance in the widget list. The constructor
 * reads the source's past-event style once and turns it into an alpha mask and an italic flag.
 * createWithEvent applies the user font size and chooses a color mode by whether the event is
 * drawn as all-day. That mode drives the badge, text color, icon tint and row background. The
 * title and time texts are built in the inherited reusable builders, prepareDateTime fills the
 * two-line start/end time, and the row's click fill-in intent opens the event.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannedString;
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
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

public class EventListItem extends BaseListItem {

    /**
     * Event being rendered; replaced on each createWithEvent call.
     */
    ModelInstance mModel;

    boolean mPastItalic;
    /**
     * ARGB mask ANDed with the text colors of past events: 0xffffffff leaves them unchanged, while
     * 0x60ffffff masks the alpha byte with 0x60.
     */
    int mPastTransparency;

    Context mContext;

    public EventListItem(Context context, int appWidgetId) {
        super(context, appWidgetId);

        mContext = context;
        final Prefs prefs = Prefs.getInstance(context);

        // Preset old-event styles
        mPastTransparency = 0xffffffff;
        mPastItalic = false;
        final int source = prefs.getInt("source",
                appWidgetId);
        // A style matched by no case keeps both defaults, so past events look like current ones.
        switch (InformantWidgetProvider.getIntPref(mContext,
                source, "styleEventPast")) {
            case Prefs.STYLE_TRANS:
                mPastTransparency = 0x60ffffff;
                break;
            case Prefs.STYLE_ITALIC:
                mPastItalic = true;
                break;
            case Prefs.STYLE_TRANS_ITALIC:
                mPastTransparency = 0x60ffffff;
                mPastItalic = true;
                break;
        }
    }

    public RemoteViews createWithEvent(ModelInstance model, WidgetDataSettings settings, int position) {
        final Prefs prefs = Prefs.getInstance(mContext);
        final int source = prefs.getInt("source",
                mAppWidgetId);
        final int defaultBgColor = Utils.getDayColor(mContext, position, source);

        mModel = model;

        // Icon tints are the text and background colors with alpha masked by 0x60, so an opaque
        // color ends up with alpha 0x60.
        mIconBlackColor = settings.mTextColor & 0x60ffffff;
        mIconWhiteColor = settings.mBgColor & 0x60ffffff;

        Context context = mContext;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.list_item_event_widget);

        // Reserve room for the widest time text
        views.setTextViewText(R.id.leftTimePlaceholder, UtilsDate.getLongestTime(mIs24, false) + "\n" + UtilsDate.getLongestTime(mIs24, false));

        // Set text size
        final int textSize = prefs.getInt(
                "fontSize", mAppWidgetId);
        // Integer math happens before the float conversion: fontSize 100 gives 13 here and 20 for
        // the title, while fontSize 90 gives 11 (1170/100) and 18.
        final float smallSize = textSize * OTHER_TEXT_SIZE / 100;
        // Sizes are applied only when Utils.isAPI passes for JELLY_BEAN; otherwise the layout's
        // own sizes stay.
        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
            views.setTextViewTextSize(R.id.textTitle, TypedValue.COMPLEX_UNIT_SP, textSize * TITLE_TEXT_SIZE / 100);
            views.setTextViewTextSize(R.id.leftTimePlaceholder, TypedValue.COMPLEX_UNIT_SP, smallSize);
            views.setTextViewTextSize(R.id.textTime, TypedValue.COMPLEX_UNIT_SP, smallSize);
        }

        // Color type depends on whether the event is drawn as all-day
        final int eventDayColor;
        if (mModel.drawAsAllDay()) {
            eventDayColor = settings.mEventDayColor;
        } else {
            eventDayColor = settings.mEventRegColor;
        }
        // The badge placeholder and the badge share one visibility rule: both show only in badge
        // mode.
        views.setViewVisibility(R.id.leftBadgePlaceholder, eventDayColor == Prefs.ITEM_COLOR_BADGE ? View.VISIBLE : View.GONE);

        // The past style applies only when the model reports the event as past; other events stay
        // fully opaque and upright.
        final int eventTransparency = mModel.isPast() ? mPastTransparency : 0xffffffff;
        final boolean isItalic = mModel.isPast() ? mPastItalic : false;

        views.setViewVisibility(R.id.leftBadge, eventDayColor == Prefs.ITEM_COLOR_BADGE ? View.VISIBLE : View.GONE);
        final int color = mModel.getColor();
        if (eventDayColor == Prefs.ITEM_COLOR_BADGE) {
            views.setInt(R.id.leftBadge, "setBackgroundColor", color);
        }
        final int textColor = getTextColor(eventDayColor, defaultBgColor, color, settings.mTextColor);

        views.setInt(R.id.separator, "setBackgroundColor", textColor);

        // Pick the icon color
        final int iconColor;
        // On a dark theme, light text gets the tint derived from the text color; on a light theme
        // the choice is reversed.
        if (!ThemePrefs.isLight(mContext, source)) {
            iconColor = (Utils.isLight(textColor)) ? mIconBlackColor : mIconWhiteColor;
        } else {
            iconColor = (Utils.isLight(textColor)) ? mIconWhiteColor : mIconBlackColor;
        }

        // Get the background color for the whole row
        if (eventDayColor == Prefs.ITEM_COLOR_BG) {
            // Only ITEM_COLOR_BG paints the row with the event color; every other mode uses the
            // day color for this position, and the result is masked by the widget opacity.
            mBgColor = color;
        } else {
            mBgColor = defaultBgColor;
        }

        // Color the row background
        views.setInt(R.id.event_container, "setBackgroundColor",
                mBgColor & settings.mOpacity);

        // Event title
        mBuilderTitle.clear();
        // Both text and spans are reset because the builder is shared by every row.
        mBuilderTitle.clearSpans();
        // Show date if first item
        if (position == 0) {
            // Only the first row gets a leading date at 80% size. The span is INCLUSIVE_EXCLUSIVE,
            // so the space appended after it is not covered.
            mBuilderTitle.append(UtilsDate.dateToShortString(mContext, mModel.startMillis));
            mBuilderTitle.setSpan(new RelativeSizeSpan(0.8f), 0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mBuilderTitle.append(" ");
        }
        // Icons
        mBuilderTitle.append(UtilsText.emojiToString(mModel.mEventIcon));
        // The event icon and then the tag icon come right before the title.
        mBuilderTitle.append(UtilsText.emojiToString(mModel.mTagIcon));
        // Title
        mBuilderTitle.append(mModel.getDisplayTitle(mContext));
        // Location
        if (!android.text.TextUtils.isEmpty(mModel.location)) {
            // first marks where the location starts, so only the parenthesised location shrinks to
            // 85%.
            int first = mBuilderTitle.length();
            mBuilderTitle.append(" (");
            mBuilderTitle.append(mModel.location);
            mBuilderTitle.append(")");
            mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), first, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Italic
        if (isItalic) {
            // Italic covers the whole title, including the date prefix and the location.
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                    mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        views.setTextViewText(R.id.textTitle, new SpannedString(mBuilderTitle));
        // ANDing with the mask can only lower alpha: 0xff202020 & 0x60ffffff gives 0x60202020.
        views.setTextColor(R.id.textTitle, textColor & eventTransparency);

        // Timed events show the two-line time and keep the placeholder INVISIBLE so it still
        // reserves the column width; all-day rows drop both views with GONE.
        if (!mModel.drawAsAllDay()) {
            views.setTextColor(R.id.textTime, textColor & eventTransparency);
            views.setViewVisibility(R.id.textTime, View.VISIBLE);
            views.setViewVisibility(R.id.leftTimePlaceholder, View.INVISIBLE);

            // Fills mBuilderTime, which the next line reads.
            prepareDateTime(context, position, mModel, source);

            views.setTextViewText(R.id.textTime, new SpannedString(mBuilderTime));
        } else {
            views.setViewVisibility(R.id.textTime, View.GONE);
            views.setViewVisibility(R.id.leftTimePlaceholder, View.GONE);
        }

        prepareIcon(views, R.id.iconAlarm, mModel.hasAlarm(), iconColor);
        prepareIcon(views, R.id.iconNote, mModel.hasNote(), iconColor);
        prepareIcon(views, R.id.iconRepeat, mModel.isRepeating(), iconColor);
        // The location icon is always hidden here.
        prepareIcon(views, R.id.iconLoc, false, iconColor);
        prepareIcon(views, R.id.iconAttach, mModel.hasAttachments(mContext), iconColor);

        // Tapping the row opens this event instance, identified by its id and its start and end
        // times.
        views.setOnClickFillInIntent(R.id.event_container, InformantWidgetProvider.getLaunchFillInIntent(
                mContext, mModel.mId, mModel.getStartMillis(),
                mModel.getEndMillis(), source));

        return views;
    }

    /**
     * Writes the start time, a newline and the end time into mBuilderTime. With the local-timezone
     * setting on, or for all-day events, the day numbers and times are the model's stored values;
     * otherwise they are derived from absolute millis. Row 0 always shows real times. On other
     * rows, a day number that differs from position is shown as "..." in place of that time.
     */
    private void prepareDateTime(Context context, int position, ModelInstance modelInstance, int source) {
        mBuilderTime.clear();
        mBuilderTime.clearSpans();

        final boolean showLocalTime = InformantWidgetProvider.getBooleanPref(
                context, source,
                "calendarLocalTimezone");
        final int startDay = (showLocalTime || modelInstance.allDay) ? modelInstance.startDay
                : UtilsDate.getJulianDay(modelInstance
                .getStartAbsoluteMillis());
        final int endDay = (showLocalTime || modelInstance.allDay) ? modelInstance.endDay
                : UtilsDate.getJulianDay(modelInstance
                .getEndAbsoluteMillis());

        // Start time
        if (startDay != position && position != 0) {
            mBuilderTime.append("...");
        } else {
            UtilsDate.minutesToTimeString(mIs24, mBuilderTime, (showLocalTime
                    ? modelInstance
                    .getStartTime() : modelInstance
                    .getStartAbsoluteTime()), false);
        }
        // End time
        mBuilderTime.append("\n");
        if (endDay != position && position != 0) {
            mBuilderTime.append("...");
        } else {
            UtilsDate.minutesToTimeString(mIs24, mBuilderTime, (showLocalTime
                    ? modelInstance
                    .getEndTime()
                    : modelInstance.getEndAbsoluteTime()), false);
        }
    }
}
