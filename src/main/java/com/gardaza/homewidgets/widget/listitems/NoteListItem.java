/*
 * Builds the RemoteViews for one full note row in a widget list, showing the title, an optional
 * pinned date, folder, tags, an attachment icon and a completion checkbox, all scaled to the font
 * size. createWithNote derives faded icon colours from the settings and picks badge or background
 * colouring. It then fills the shared mBuilderTitle and mBuilderTime builders; prepareDateTime
 * writes the pinned day into mBuilderTime and must run before that builder is read. The row opens
 * the note through one fill-in intent and toggles completion through another on the check button.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.shared.UtilsText;
import com.gardaza.homewidgets.widget.WidgetDataSettings;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NoteListItem extends BaseListItem {
    Context mContext;
    String mAttachmentUri;

    public NoteListItem(Context context, int appWidgetId) {
        super(context, appWidgetId);
        mContext = context;
    }

    public RemoteViews createWithNote(ModelNote d, WidgetDataSettings settings, Set<Long> tagIds, HashMap<Long, ItemTagDetail.TagInfo> tagData, int todayJulianDay) {
        // ANDing with 0x60FFFFFF keeps the RGB of the text and background colours and caps alpha
        // at 0x60, so icons are drawn faded; for example, 0xFFFFFFFF becomes 0x60FFFFFF.
        mIconBlackColor = 0x60FFFFFF & settings.mTextColor;
        mIconWhiteColor = 0x60FFFFFF & settings.mBgColor;
        Prefs p = Prefs.getInstance(mContext);
        int source = p.getInt("source", mAppWidgetId);

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_note_widget);

        rv.setViewVisibility(R.id.leftBadgePlaceholder, (settings.mNoteColor == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.leftBadge, (settings.mNoteColor == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);

        int dayColor = Utils.getDayColor(mContext, todayJulianDay, source);
        int markerColor = d.getColor();
        if (settings.mNoteColor == Prefs.ITEM_COLOR_BADGE) {
            rv.setInt(R.id.leftBadge, "setBackgroundColor", markerColor);
        }

        int textColor = getTextColor(settings.mNoteColor, dayColor, markerColor, settings.mTextColor);
        rv.setInt(R.id.separator, "setBackgroundColor", textColor);

        int iconColor;
        // On a light theme, light text gets the faded background colour and dark text gets the
        // faded text colour; a dark theme reverses this pairing.
        if (ThemePrefs.isLight(mContext, source)) {
            iconColor = (Utils.isLight(textColor)) ? mIconWhiteColor : mIconBlackColor;
        } else {
            iconColor = (Utils.isLight(textColor)) ? mIconBlackColor : mIconWhiteColor;
        }

        mBgColor = settings.mNoteColor == Prefs.ITEM_COLOR_BG ? markerColor : dayColor;
        rv.setInt(R.id.note_container, "setBackgroundColor", mBgColor & settings.mOpacity);

        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        // The star is an ImageSpan over a single placeholder space, placed before the icons and
        // title.
        if (d.isStarred()) {
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        mBuilderTitle.append(UtilsText.emojiToString(d.mIcon)).append(UtilsText.emojiToString(d.mTagIcon)).append(d.mTitle);
        rv.setTextViewText(R.id.textTitle, new SpannedString(mBuilderTitle));
        rv.setTextColor(R.id.textTitle, textColor);
        rv.setViewVisibility(R.id.textTime, View.GONE);
        rv.setViewVisibility(R.id.leftTimePlaceholder, View.GONE);

        // A nonzero pin day shows the date line, and prepareDateTime must fill mBuilderTime before
        // it is copied into a SpannedString.
        if (d.getPinDay() != 0) {
            rv.setTextColor(R.id.textDateTime, textColor);
            rv.setViewVisibility(R.id.textDateTime, View.VISIBLE);
            prepareDateTime(mContext, d);
            rv.setTextViewText(R.id.textDateTime, new SpannedString(mBuilderTime));
        } else {
            rv.setViewVisibility(R.id.textDateTime, View.GONE);
        }

        if (d.mFolderTitle != null) {
            rv.setTextViewText(R.id.textFolderName, d.mFolderTitle);
            rv.setTextColor(R.id.textFolderName, textColor);
            rv.setInt(R.id.iconFolder, "setColorFilter", iconColor);
            rv.setViewVisibility(R.id.containerFolder, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.containerFolder, View.GONE);
        }

        // A null or empty tag set hides the whole tag area. One tag shows its colour and name;
        // several tags show colour icons only. Each id shown must have an entry in tagData.
        if (tagIds == null || tagIds.size() == 0) {
            rv.setViewVisibility(R.id.containerTags, View.GONE);
        } else {
            rv.setViewVisibility(R.id.containerTags, View.VISIBLE);
            rv.setViewVisibility(R.id.containerTagSingle, tagIds.size() == 1 ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.containerTagMultiple, tagIds.size() > 1 ? View.VISIBLE : View.GONE);

            if (tagIds.size() == 1) {
                long tagId = tagIds.iterator().next();
                ItemTagDetail.TagInfo tagInfo = tagData.get(tagId);
                rv.setInt(R.id.iconSingleTag, "setColorFilter", tagInfo.mColor);
                rv.setTextViewText(R.id.textSingleTagName, tagInfo.mTitle);
                rv.setInt(R.id.textSingleTagName, "setTextColor", textColor);
            } else {
                Iterator<Long> tagIdsIt = tagIds.iterator();

                // Fills the icon slots in the set's iteration order and hides any slot left
                // without a tag. For example, five tags with three slots show three icons, and
                // because the iterator still has items, the more indicator also appears.
                for (int i = 0; i < ICON_IDS.length; i++) {
                    boolean gotTag = tagIdsIt.hasNext();
                    rv.setViewVisibility(ICON_IDS[i], gotTag ? View.VISIBLE : View.GONE);
                    if (gotTag) {
                        Long tagId = tagIdsIt.next();
                        ItemTagDetail.TagInfo tagInfo = tagData.get(tagId);
                        rv.setInt(ICON_IDS[i], "setColorFilter", tagInfo.mColor);
                    }
                }
                boolean gotMore = tagIdsIt.hasNext();
                rv.setViewVisibility(R.id.iconTagMore, gotMore ? View.VISIBLE : View.GONE);
            }
        }

        boolean hasAttachment = d.hasAttachments(mContext);
        prepareIcon(rv, R.id.iconAttach, hasAttachment, iconColor);

        // The play box and its placeholder are always hidden in this layout.
        rv.setViewVisibility(R.id.playBox, View.GONE);
        rv.setViewVisibility(R.id.leftPlayPlaceholder, View.GONE);

        // The checkbox appears only for notes pinned to a day or carrying a reminder, and the tick
        // shows when a completion day is set.
        boolean showCheck = (d.getPinDay() != 0 || d.getReminderAdded() != 0);
        rv.setViewVisibility(R.id.checkBox, (showCheck) ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.leftCheckPlaceholder, (showCheck) ? View.VISIBLE : View.GONE);
        if (showCheck) {
            rv.setViewVisibility(R.id.imageCheckCheck, d.getCompletedDay() != 0 ? View.VISIBLE : View.GONE);

            Intent checkIntent = getNoteCompletionIntent(source, d);
            rv.setOnClickFillInIntent(R.id.checkButton, checkIntent);
        }

        int baseTextSize = p.getInt("fontSize", mAppWidgetId);
        // The value is 6 × fontSize / 100 before scaling, so 100 gives 6. This left padding applies
        // only when the checkbox column is hidden.
        int dp6 = 6 * baseTextSize / 100;
        int padding = Utils.scale(mContext, dp6);
        rv.setViewPadding(R.id.content, showCheck ? 0 : padding, 0, 0, 0);
        // The title and all secondary texts scale by the fontSize percentage. They are applied
        // only when the Jelly Bean check passes, since setTextViewTextSize needs API 16.
        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
            float smallTextSize = OTHER_TEXT_SIZE * baseTextSize / 100;
            float textSize = TITLE_TEXT_SIZE * baseTextSize / 100;
            rv.setTextViewTextSize(R.id.textTitle, TypedValue.COMPLEX_UNIT_SP, textSize);
            rv.setTextViewTextSize(R.id.textDateTime, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
            rv.setTextViewTextSize(R.id.textFolderName, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
            rv.setTextViewTextSize(R.id.textContextName, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
            rv.setTextViewTextSize(R.id.textSingleTagName, TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        }

        Intent viewMoreIntent = getLaunchNoteFillInIntent(mContext, source, d.mId);
        rv.setOnClickFillInIntent(R.id.note_container, viewMoreIntent);
        return rv;
    }

    /**
     * Leaves mBuilderTime empty when the note has no pin date. Otherwise it writes the day name
     * relative to today and appends the pinned year only when it differs from mCurrentYear. The
     * parameter shadows the mContext field.
     */
    private void prepareDateTime(Context mContext, ModelNote n) {
        mBuilderTime.clear();
        mBuilderTime.clearSpans();

        if (n.mPinDate != 0) {
            mBuilderTime.append(UtilsDate.formatDayName(mContext, n.mPinDate, n.mPinDay, UtilsDate.getTodayJulianDay()));
            mTime.set(n.mPinDate);
            if (mTime.year != mCurrentYear) {
                mBuilderTime.append(" ").append(Integer.toString(mTime.year));
            }
        }
    }

    /**
     * Writes a minutes-of-day value into mBuilderTime as a time string formatted per mIs24; a
     * value of zero leaves the builder empty.
     */
    private void prepareTime(Context mContext, int time) {
        mBuilderTime.clear();
        mBuilderTime.clearSpans();

        if (time != 0) {
            UtilsDate.minutesToTimeString(mIs24, mBuilderTime, time, false);
        }
    }

}
