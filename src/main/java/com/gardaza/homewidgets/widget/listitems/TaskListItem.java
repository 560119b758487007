/*
 * Builds the RemoteViews row for one task in the full-size task list widget: check box, styled
 * title, date range, folder, context, tags and status icons. The constructor reads the overdue and
 * completion-style preferences once for the widget's settings source. createWithTask then combines
 * those preferences with the task, its tags and the day's background color to choose colors, fill
 * in text and attach click intents. prepareDateTime fills the inherited mBuilderTime, and
 * createWithTask fills mBuilderTitle. Both builders are cleared and refilled on every call, so
 * their contents are copied into a SpannedString before being handed to the views.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.shared.UtilsText;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.WidgetDataSettings;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TaskListItem extends BaseListItem{
    Context mCtx;
    boolean mShowCheck;
    boolean mShowDate;
    boolean mShowContext;
    boolean mShowFolder;
    boolean mShowTag;
    boolean mCompItalic;
    /**
     * True when the OverdueColor preference is 0. In that case overdue tasks get mOverdueColor as
     * their row background; otherwise it becomes their text color.
     */
    boolean mOverdueBg;
    /**
     * ARGB mask ANDed onto the text colors of completed tasks. 0xFFFFFFFF leaves a color
     * unchanged, while 0x60FFFFFF keeps the RGB and caps alpha at 0x60, so 0xFF202020 becomes
     * 0x60202020.
     */
    int mCompTransparency;
    /**
     * Julian day captured once in the constructor, so every overdue check made by this object
     * compares against the day it was built.
     */
    int mTodayJd;
    int mOverdueColor;

    public TaskListItem(Context context, int appWidgetId){
        super(context, appWidgetId);
        mCtx = context;

        final Prefs prefs =
            Prefs.getInstance(mCtx);
        // Settings source id for this widget. Every preference and theme-color lookup below is
        // keyed by it rather than by the widget id itself.
        final int source =
            prefs.getInt("source", mAppWidgetId);

        // These defaults mean no completion styling. The switch below overrides them for the
        // chosen style, and unknown values fall through and keep them.
        mCompTransparency = 0xFFFFFFFF;
        mCompItalic = false;

        // The current year is stored so prepareDateTime can show a year only for dates that fall
        // outside it.
        mTime.setToNow();
        mCurrentYear = mTime.year;
        mTodayJd = UtilsDate.getTodayJulianDay();

        mOverdueBg = InformantWidgetProvider.getIntPref(mCtx, source,
            "OverdueColor") == 0;

        // The same preference decides which theme color is loaded, so mOverdueColor holds a
        // background color in one mode and a text color in the other.
        mOverdueColor = InformantWidgetProvider.getColor(mCtx, source,
            mOverdueBg ?
                ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);

        mShowCheck = InformantWidgetProvider.getBooleanPref(mCtx, source,
            "taskShowCheck");
        mShowDate = InformantWidgetProvider.getBooleanPref(mCtx, source,
            "taskShowDate");
        mShowTag = InformantWidgetProvider.getBooleanPref(mCtx, source,
            "taskShowTag");
        mShowFolder = InformantWidgetProvider.getBooleanPref(mCtx, source,
            "taskShowFolder");
        mShowContext = InformantWidgetProvider.getBooleanPref(mCtx, source,
            "taskShowContext");

        final int styleComp = InformantWidgetProvider.getIntPref(mCtx, source,
            "styleTaskComp");

        switch (styleComp){
        case Prefs.STYLE_TRANS:
            mCompTransparency = 0x60FFFFFF;
            break;
        case Prefs.STYLE_ITALIC:
            mCompItalic = true;
            break;
        case Prefs.STYLE_TRANS_ITALIC:
            mCompTransparency = 0x60FFFFFF;
            mCompItalic = true;
            break;
        case Prefs.STYLE_NONE:
        default:
            break;
        }
    }

    /**
     * Returns a new RemoteViews for one task. dayIndex selects the day's background color. tagIds
     * may be null or empty, which hides the tag area; otherwise each id in it is looked up in
     * tags.
     */
    public RemoteViews createWithTask(ModelTask model, WidgetDataSettings settings,
            Set<Long> tagIds, HashMap<Long, ItemTagDetail.TagInfo> tags, int dayIndex){
        final Prefs prefs =
            Prefs.getInstance(mCtx);
        final int source =
            prefs.getInt("source", mAppWidgetId);

        final int bgStyle =
            Utils.getDayColor(mCtx, dayIndex, source);

        RemoteViews views =
            new RemoteViews(mCtx.getPackageName(), R.layout.list_item_task_widget);

        // All-day and timed tasks read separate color-mode preferences: a badge strip on the left,
        // the whole row in the task's color, or neither.
        final int dayType =
            InformantWidgetProvider.getIntPref(mCtx, source,
                (model.drawAsAllDay()) ? 
                    "TaskDayColor" :
                        "TaskRegColor");

        // Disable the extra space on the left
        views.setInt(R.id.leftBadgePlaceholder, "setVisibility",
            (dayType == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);

        final int completionTransparency;
        final boolean italicize;

        // Only completed tasks get the completion mask and italics. Other tasks use a full mask
        // and plain text, so their colors pass through unchanged.
        if (model.isCompleted()){
            completionTransparency = mCompTransparency;
            italicize = mCompItalic;
        }else{
            completionTransparency = 0xFFFFFFFF;
            italicize = false;
        }

        // Handle the different color settings
        views.setInt(R.id.leftBadge, "setVisibility",
            (dayType == Prefs.ITEM_COLOR_BADGE) ? View.VISIBLE : View.GONE);

        // Type 1 switches all four check-box layers to the recurring icon set.
        final boolean isRecurring = model.mType == 1;

        // Checkbox
        if (mShowCheck){
            views.setImageViewResource(R.id.imageCheckOuter,
                (isRecurring) ?
                    R.drawable.icon_rcheck_outer : R.drawable.icon_check_outer);
            views.setImageViewResource(R.id.imageCheckInner,
                (isRecurring) ? 
                    R.drawable.icon_rcheck_inner : R.drawable.icon_check_inner);
            views.setImageViewResource(R.id.imageCheckBg,
                (isRecurring) ? 
                     R.drawable.icon_rcheck_bg : R.drawable.icon_check_bg);
            views.setImageViewResource(R.id.imageCheckCheck,
                (isRecurring) ? 
                    R.drawable.icon_rcheck_check : R.drawable.icon_check_check);

            views.setInt(R.id.checkBox, "setVisibility", View.VISIBLE);
        }else{
            views.setInt(R.id.checkBox, "setVisibility", View.GONE);
        }

        boolean isOverdue = model.isOverdue(mTodayJd);

        // In background mode an overdue task replaces the day color. In text mode the day color
        // stays, and the text takes the overdue color below instead.
        int dynamicBgColor = bgStyle;

        if (isOverdue && mOverdueBg){
            dynamicBgColor = mOverdueColor;
        }

        final int titleColor = model.getColor();

        if (dayType == Prefs.ITEM_COLOR_BADGE){
            views.setInt(R.id.leftBadge, "setBackgroundColor", titleColor);
        }

        final int textColor;

        // The overdue text color overrides whatever getTextColor would have derived from the color
        // mode and the background.
        if (isOverdue && !mOverdueBg){
            textColor = mOverdueColor;
        }else{
            textColor =
                getTextColor(dayType, dynamicBgColor, titleColor, settings.mTextColor);
        }

        views.setInt(R.id.separator, "setBackgroundColor", textColor);

        // Handle icon color
        final boolean invertAndroidIcons =
            Utils.isLight(textColor) ? ThemePrefs.isLight(mCtx, source) : !ThemePrefs.isLight(mCtx, source);

        // White icons are used when the text's lightness matches the theme's (light text on a
        // light theme, or dark on dark); black icons are used otherwise.
        final int iconColor =
            (invertAndroidIcons) ? mIconWhiteColor : mIconBlackColor;

        // Only the background color mode paints the row in the task's own color. Badge and plain
        // modes keep the day color, which may have been replaced by the overdue color. The opacity
        // mask from the widget settings is applied on top.
        mBgColor = (dayType != Prefs.ITEM_COLOR_BG) ? dynamicBgColor : titleColor;

        views.setInt(R.id.task_container, "setBackgroundColor",
            mBgColor & settings.mOpacity);

        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();

        // A single space carries an ImageSpan, so the star drawable is drawn in its place, aligned
        // to the text baseline.
        if (model.isStarred()){
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE),
                mBuilderTitle.length() - 1,
                mBuilderTitle.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Emoji icons for the task, its tag and its context come before the title text.
        mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mContextIcon));
        mBuilderTitle.append(model.getDisplayTitle(mCtx));

        // Italics
        if (italicize){
            // The italic span covers the whole title, including the star and the icons.
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC),
                0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Copying preserves the current text and spans even though mBuilderTitle is reused for the
        // next row.
        views.setTextViewText(R.id.textTitle,
            new SpannedString(mBuilderTitle));
        views.setInt(R.id.textTitle, "setTextColor", textColor & completionTransparency);

        // The date line is hidden when the task has neither a start day nor an end day, or when
        // dates are switched off. Otherwise computeMinutes runs before the date text is built.
        if ((model.mStartDay == 0 && model.mEndDay == 0) || !mShowDate){
            views.setInt(R.id.textDateTime, "setVisibility", View.GONE);
        }else{
            model.computeMinutes();
            views.setInt(R.id.textDateTime, "setTextColor",
                textColor & completionTransparency);
            views.setInt(R.id.textDateTime, "setVisibility", View.VISIBLE);

            this.prepareDateTime(mCtx, model);

            views.setTextViewText(R.id.textDateTime, new SpannedString(mBuilderTime));
        }

        // Folder
        if (model.mFolderTitle != null && mShowFolder){
            // The folder line, like the context line below, needs both a title and its show
            // preference. Its icon takes the contrast color chosen above.
            views.setTextViewText(R.id.textFolderName, model.mFolderTitle);
            views.setInt(R.id.textFolderName, "setTextColor", textColor & completionTransparency);
            views.setInt(R.id.iconFolder, "setColorFilter", iconColor);
            views.setInt(R.id.containerFolder, "setVisibility", View.VISIBLE);
        }else{
            views.setInt(R.id.containerFolder, "setVisibility", View.GONE);
        }

        // Context
        if (model.mContextTitle != null && mShowContext){
            views.setTextViewText(R.id.textContextName, model.mContextTitle);
            views.setInt(R.id.textContextName, "setTextColor", textColor & completionTransparency);
            views.setInt(R.id.iconContext, "setColorFilter", iconColor);
            views.setInt(R.id.containerContext, "setVisibility", View.VISIBLE);
        }else{
            views.setInt(R.id.containerContext, "setVisibility", View.GONE);
        }

        // Tags
        if (tagIds != null && tagIds.size() != 0 && mShowTag){
            // A single tag shows its colored icon and its name; several tags show only colored
            // icons.
            views.setInt(R.id.containerTags, "setVisibility", View.VISIBLE);
            views.setInt(R.id.containerTagSingle, "setVisibility",
                (tagIds.size() == 1) ? View.VISIBLE : View.GONE);
            views.setInt(R.id.containerTagMultiple, "setVisibility",
                (tagIds.size() > 1) ? View.VISIBLE : View.GONE);


            if (tagIds.size() == 1){
                final ItemTagDetail.TagInfo info = tags.get(tagIds.iterator().next());
                views.setInt(R.id.iconSingleTag, "setColorFilter", info.mColor);
                views.setTextViewText(R.id.textSingleTagName, info.mTitle);
                views.setInt(R.id.textSingleTagName, "setTextColor",
                    textColor & completionTransparency);
            }else{
                // Icon slots are filled in the set's iteration order, and unused slots are hidden.
                // For example, with five tags and three slots, three icons are colored and
                // iconTagMore appears because the iterator still has items.
                final Iterator<Long> iter = tagIds.iterator();

                for (int i = 0; i < ICON_IDS.length; i++){
                    final int id = ICON_IDS[i];
    
                    views.setInt(id, "setVisibility",
                        (iter.hasNext()) ? View.VISIBLE : View.GONE);
    
                    if (iter.hasNext()){
                        views.setInt(id, "setColorFilter", tags.get(iter.next()).mColor);
                    }
                }

                views.setInt(R.id.iconTagMore, "setVisibility",
                    (iter.hasNext()) ? View.VISIBLE : View.GONE);
            }
        }else{
            views.setInt(R.id.containerTags, "setVisibility", View.GONE);
        }

        // Icons
        prepareIcon(views, R.id.iconAlarm, model.hasAlarm(), iconColor);
        // The location and attachment icons are always passed false.
        prepareIcon(views, R.id.iconNote, model.hasNote(), iconColor);
        prepareIcon(views, R.id.iconRepeat, model.isRepeating(), iconColor);
        prepareIcon(views, R.id.iconLoc, false, iconColor);
        prepareIcon(views, R.id.iconAttach, false, iconColor);

        // Checkmark and importance color
        views.setInt(R.id.imageCheckCheck, "setVisibility",
            model.isCompleted() ? View.VISIBLE : View.GONE);
        // The check mark shows only for completed tasks, and the box background is tinted by
        // importance.
        views.setInt(R.id.imageCheckBg, "setColorFilter",
            ModelTask.getImportanceColor(model.getImportance(), mCtx, source));

        // RemoteViews.setTextViewTextSize exists only from API 16, so older versions keep the
        // layout's sizes. fontSize acts as a percentage: 120 with a base size of 15 gives 18sp.
        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)){
            final int fontSize = prefs.getInt("fontSize", mAppWidgetId);

            final float dateTextSize = fontSize * OTHER_TEXT_SIZE / 100;
            final float titleTextSize = fontSize * TITLE_TEXT_SIZE / 100;

            views.setTextViewTextSize(R.id.textTitle, TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            views.setTextViewTextSize(R.id.textDateTime, TypedValue.COMPLEX_UNIT_SP, dateTextSize);
            views.setTextViewTextSize(R.id.textFolderName, TypedValue.COMPLEX_UNIT_SP, dateTextSize);
            views.setTextViewTextSize(R.id.textContextName, TypedValue.COMPLEX_UNIT_SP, dateTextSize);
            views.setTextViewTextSize(R.id.textSingleTagName, TypedValue.COMPLEX_UNIT_SP, dateTextSize);
        }

        // These fill-in intents are merged with the list's pending-intent template. The check
        // button toggles completion, and the rest of the row opens the task.
        views.setOnClickFillInIntent(R.id.checkButton,
            getTaskCompletionIntent(source, model));

        views.setOnClickFillInIntent(R.id.task_container,
            getLaunchTaskFillInIntent(mCtx, source, model.mId));

        // Subtasks, which have a nonzero parent id, get a left placeholder that indents them.
        views.setViewVisibility(R.id.leftExpandPlaceholder, 
                model.mParentId == 0 ? View.GONE : View.VISIBLE);

        return views;
    }

    /**
     * Rebuilds mBuilderTime from the task's start and end. The start adds a day name and an
     * optional bold time. The end adds a dash, its own day name and, when the end falls on another
     * day, a year outside the current one, followed by an optional bold time.
     */
    private void prepareDateTime(Context context, ModelTask model){
        // Reset
        mBuilderTime.clear();
        mBuilderTime.clearSpans();
        
        // Start time
        int overrideYear = -1;
        // A value of -1 means no start year is pending. The position is set only when the start
        // date's year differs from the current year.
        int overrideYearPos = -1;
    
        if (model.mStartDate != 0){
            String date = UtilsDate.formatDayName(context, model.mStartDate, model.mStartDay, mTodayJd);
            mBuilderTime.append(date);
    
            // Get the proper year
            mTime.set(model.mStartDate);
            overrideYear = mTime.year;
    
            if (mTime.year != mCurrentYear){
                // The position sits just after the start day name and before any time, so an
                // inserted year lands between the date and the time.
                overrideYearPos = mBuilderTime.length();
            }
    
            if (model.mStartDateWithTime){
                mBuilderTime.append(" ");
                final int start = mBuilderTime.length();
    
                mBuilderTime.append(UtilsDate.dateToHoursMinutesStr(context, model.mStartDate));
    
                final int end = mBuilderTime.length();
                mBuilderTime.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    
        if (model.mEndDate != 0){
            // A dash is added only when both ends exist and the end contributes something: another
            // day or an end time. An end on the same day without a time adds nothing at all.
            if (model.mStartDate != 0 && (model.mStartDay != model.mEndDay || model.mEndDateWithTime)){
                mBuilderTime.append("-");
            }
    
            if (model.mStartDay != model.mEndDay){
                String date = UtilsDate.formatDayName(context, model.mEndDate, model.mEndDay, mTodayJd);
                mBuilderTime.append(date);
    
                mTime.set(model.mEndDate);
    
                if (mTime.year != mCurrentYear){
                    mBuilderTime.append(" ");
                    mBuilderTime.append(Integer.toString(mTime.year));
                }
    
                // Example: a start in the previous year and an end in the current one. No end year
                // is appended, but the start year differs from the end year, so it is inserted
                // after the start name. If both fell in the same past year, only the end year
                // would show. Resetting the position stops the final block from inserting the year
                // a second time.
                if (overrideYearPos != -1 && overrideYear != -1){
                    if (mTime.year != overrideYear){
                        mBuilderTime.insert(overrideYearPos, " " + Integer.toString(overrideYear));
                    }
    
                    overrideYearPos = -1;
                }
            }
    
            if (model.mEndDateWithTime){
                // A space is needed only after an end day name; on the same day the time follows
                // the dash directly.
                if (model.mStartDay != model.mEndDay){
                    mBuilderTime.append(" ");
                }
    
                final int start = mBuilderTime.length();
    
                mBuilderTime.append(UtilsDate.dateToHoursMinutesStr(context, model.mEndDate));
    
                final int end = mBuilderTime.length();
                mBuilderTime.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    
        // Attach the year override if applicable
        if (overrideYearPos != -1 && overrideYear != -1){
            // Reached with a pending year when there is no end date, or when the end falls on the
            // start day.
            mBuilderTime.insert(overrideYearPos, " " + Integer.toString(overrideYear));
        }
    }
}
