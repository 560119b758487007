/*
 * Builds the RemoteViews for one compact note row. The title is composed in the shared
 * mBuilderTitle, prefixed by a pinned time and a star. Rows use badge or background colouring,
 * show a completion checkbox, and carry fill-in intents for opening the note and toggling
 * completion. Unlike the full note row, it shows no folder, tags, date line or attachment icon.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.shared.UtilsText;
import com.gardaza.homewidgets.widget.WidgetDataSettings;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

import java.util.HashMap;
import java.util.Set;

public class NoteSmallListItem extends BaseListItem {
    Context mContext;

    public NoteSmallListItem(Context context, int appWidgetId) {
        super(context, appWidgetId);
        mContext = context;
    }

    public RemoteViews createWithNote(ModelNote d, WidgetDataSettings settings, Set<Long> tagIds, HashMap<Long, ItemTagDetail.TagInfo> tagData, int todayJulianDay) {
        mIconBlackColor = 0x60FFFFFF & settings.mTextColor;
        mIconWhiteColor = 0x60FFFFFF & settings.mBgColor;
        Prefs p = Prefs.getInstance(mContext);
        int source = p.getInt("source", mAppWidgetId);

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_note_small_widget);

        rv.setViewVisibility(R.id.leftBadgePlaceholder, (settings.mNoteColor == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.leftBadge, (settings.mNoteColor == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);

        int dayColor = Utils.getDayColor(mContext, todayJulianDay, source);
        int markerColor = d.getColor();
        if (settings.mNoteColor == Prefs.ITEM_COLOR_BADGE) {
            rv.setInt(R.id.leftBadge, "setBackgroundColor", markerColor);
        }

        int textColor = getTextColor(settings.mNoteColor, dayColor, markerColor, settings.mTextColor);

        rv.setInt(R.id.separator, "setBackgroundColor", textColor);

        // In background mode the note's colour fills the row, otherwise today's day colour does;
        // either one is then masked by settings.mOpacity.
        mBgColor = settings.mNoteColor == Prefs.ITEM_COLOR_BG ? markerColor : dayColor;
        rv.setInt(R.id.note_container, "setBackgroundColor", mBgColor & settings.mOpacity);

        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();

        // Prefix the title with the pinned time unless it is midnight
        if (d.getPinDate() != 0) {
            mTime.set(d.getPinDate());
            if (mTime.hour != 0 || mTime.minute != 0) {
                // The time is passed as minutes of the day, so 14:30 gives 14 * 60 + 30 = 870.
                UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, mTime.hour * 60 + mTime.minute, false);
                mBuilderTitle.append(" ");
                // The reduced size covers only the time and its trailing space; the end-exclusive
                // span does not grow over the star or title appended next.
                mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), 0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // The star ImageSpan replaces one placeholder space and comes after any time prefix,
        // before the icons and title.
        if (d.isStarred()) {
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        mBuilderTitle.append(UtilsText.emojiToString(d.mIcon)).append(UtilsText.emojiToString(d.mTagIcon)).append(d.mTitle);
        rv.setTextViewText(R.id.textTitle, new SpannedString(mBuilderTitle));
        rv.setTextColor(R.id.textTitle, textColor);

        // The checkbox appears only for notes pinned to a day or with a reminder. The tick marks a
        // nonzero completion day, and the check button gets its own fill-in intent, separate from
        // the row's.
        boolean showCheck = (d.getPinDay() != 0 || d.getReminderAdded() != 0);
        rv.setViewVisibility(R.id.checkBox, (showCheck) ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.leftCheckPlaceholder, (showCheck) ? View.VISIBLE : View.GONE);
        if (showCheck) {
            rv.setViewVisibility(R.id.imageCheckCheck, (d.getCompletedDay() != 0) ? View.VISIBLE : View.GONE);

            Intent checkIntent = getNoteCompletionIntent(source, d);
            rv.setOnClickFillInIntent(R.id.checkButton, checkIntent);
        }

        Intent viewMoreIntent = getLaunchNoteFillInIntent(mContext, source, d.mId);
        rv.setOnClickFillInIntent(R.id.note_container, viewMoreIntent);
        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
            // The title size scales by the fontSize percentage with integer truncation, so a
            // constant of 14 at fontSize 90 gives 12 sp. It is set only when the Jelly Bean check
            // passes.
            int textSize = TITLE_TEXT_SIZE * p.getInt("fontSize", mAppWidgetId) / 100;
            rv.setTextViewTextSize(R.id.textTitle, TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        return rv;
    }
}
