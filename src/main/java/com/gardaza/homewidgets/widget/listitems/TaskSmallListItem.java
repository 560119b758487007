/*
 * Builds a compact one-line RemoteViews row for a task. The row has an always-visible check box
 * and a title that may begin with the task's time, a star, emoji icons and a bracketed priority.
 * The constructor reads the overdue and completion-style preferences once per widget source.
 * createWithTask stores the task in mModel, picks the row and text colors from the color mode,
 * overdue state and completion style, builds the title in the reused mBuilderTitle, and attaches
 * the completion and launch intents.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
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
import java.util.Set;

public class TaskSmallListItem extends BaseListItem{
    Context mCtx;
    boolean mCompItalic;
    /**
     * True when the OverdueColor preference is 0. Overdue rows then get mOverdueColor as their
     * background; otherwise it becomes their text color.
     */
    boolean mOverdueBg;
    /**
     * Mask ANDed onto completed tasks' text color. 0x60FFFFFF caps alpha at 0x60, while 0xFFFFFFFF
     * keeps colors as they are.
     */
    int mCompTransparency;
    /**
     * Fixed at construction, so overdue checks compare against the day this object was created.
     */
    int mTodayJd;
    int mOverdueColor;
    
    /**
     * The task of the most recent createWithTask call. It is set first and then read for the check
     * box, the importance tint and the intents.
     */
    ModelTask mModel;
    boolean mShowCheck;
    boolean mParentExpandable;
    
    Paint mProgressPaint = new Paint();

    public TaskSmallListItem(Context context, int appWidgetId){
        super(context, appWidgetId);
        mCtx = context;

        final Prefs prefs =
            Prefs.getInstance(mCtx);
        final int source =
            prefs.getInt("source", mAppWidgetId);

        mCompTransparency = 0xFFFFFFFF;
        mCompItalic = false;

        mTime.setToNow();
        mCurrentYear = mTime.year;
        mTodayJd = UtilsDate.getTodayJulianDay();

        mOverdueBg = InformantWidgetProvider.getIntPref(mCtx, source,
            "OverdueColor") == 0;

        mOverdueColor = InformantWidgetProvider.getColor(mCtx, source,
            mOverdueBg ?
                ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);

        final int styleComp = InformantWidgetProvider.getIntPref(mCtx, source,
            "styleTaskComp");

        // Unknown style values keep the defaults above, which means no completion styling.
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

    public RemoteViews createWithTask(ModelTask model, WidgetDataSettings settings,
            Set<Long> tagIds, HashMap<Long, ItemTagDetail.TagInfo> tags, int dayIndex){
        // Overwritten on every call, so an item object holds only the last task it built.
        mModel = model;

        final Prefs prefs =
            Prefs.getInstance(mCtx);
        final int source =
            prefs.getInt("source", mAppWidgetId);

        final int bgStyle =
            Utils.getDayColor(mCtx, dayIndex, source);

        RemoteViews views =
            new RemoteViews(mCtx.getPackageName(), R.layout.list_item_task_small_widget);

        // All-day and timed tasks each have their own color mode: badge strip, whole row in the
        // task color, or neither.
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

        // Type 1 selects the small recurring check icons. Unlike the full row, this check box is
        // never hidden.
        final boolean isRecurring = mModel.mType == 1;

        // Checkbox
        views.setImageViewResource(R.id.imageCheckOuter,
            (isRecurring) ?
                R.drawable.icon_rcheck_small_outer : R.drawable.icon_check_small_outer);
        views.setImageViewResource(R.id.imageCheckInner,
            (isRecurring) ? 
                R.drawable.icon_rcheck_small_inner : R.drawable.icon_check_small_inner);
        views.setImageViewResource(R.id.imageCheckBg,
            (isRecurring) ? 
                 R.drawable.icon_rcheck_small_bg : R.drawable.icon_check_small_bg);
        views.setImageViewResource(R.id.imageCheckCheck,
            (isRecurring) ? 
                R.drawable.icon_rcheck_small_check : R.drawable.icon_check_small_check);

        boolean isOverdue = model.isOverdue(mTodayJd);

        int dynamicBgColor = bgStyle;

        // In background mode an overdue task replaces the day color; in text mode it replaces the
        // text color instead.
        if (isOverdue && mOverdueBg){
            dynamicBgColor = mOverdueColor;
        }

        final int titleColor = model.getColor();

        if (dayType == Prefs.ITEM_COLOR_BADGE){
            views.setInt(R.id.leftBadge, "setBackgroundColor", titleColor);
        }

        final int textColor;

        if (isOverdue && !mOverdueBg){
            textColor = mOverdueColor;
        }else{
            textColor =
                getTextColor(dayType, dynamicBgColor, titleColor, settings.mTextColor);
        }

        views.setInt(R.id.separator, "setBackgroundColor", textColor);

        // Only the background color mode fills the row with the task color, and the widget's
        // opacity mask is applied on top.
        mBgColor = (dayType == Prefs.ITEM_COLOR_BG) ? titleColor : dynamicBgColor;

        views.setInt(R.id.task_container, "setBackgroundColor",
            mBgColor & settings.mOpacity);

        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();

        // Text start time
        if (model.mStartDay != 0){
            // The time is shown only when the task starts on this row's day and the start has a
            // time. If a start day exists but is another day, the end time is never tried. The
            // 0.85 scale spans from index 0, which at this point covers only the time and its
            // trailing space.
            if (model.mStartDay == dayIndex && model.mStartDateWithTime){
                UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, model.getStartTime(), false);
                mBuilderTitle.append(" ");
    
                mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f),
                    0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }else if (model.mEndDay != 0){
            // The end time is reached only when the task has no start day, and it is shown only
            // when the task ends on this row's day and the end has a time.
            if (model.mEndDay == dayIndex && model.mEndDateWithTime){
                UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, model.getEndTime(), false);
                mBuilderTitle.append(" ");
    
                // Scale down the time
                mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f),
                    0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        if (model.isStarred()){
            mBuilderTitle.append(" ");
            // A single space stands in for the star drawable through the ImageSpan.
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE),
                mBuilderTitle.length() - 1,
                mBuilderTitle.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mContextIcon));

        // Account for priority
        if (!TextUtils.isEmpty(model.mFCPriority)){
            // A priority such as A1 appears as [A1] just before the title; a null or empty
            // priority adds nothing.
            mBuilderTitle.append("[");
            mBuilderTitle.append(model.mFCPriority);
            mBuilderTitle.append("]");
        }

        mBuilderTitle.append(model.getDisplayTitle(mCtx));

        // Italics
        if (italicize){
            // The italic span covers the time prefix and the icons as well as the title.
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC),
                0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // A copy is set because mBuilderTitle is cleared for the next row.
        views.setTextViewText(R.id.textTitle, new SpannedString(mBuilderTitle));
        views.setTextColor(R.id.textTitle, textColor & completionTransparency);

        // The check mark shows only for completed tasks, and the box background is tinted by
        // importance.
        views.setViewVisibility(R.id.imageCheckCheck,
            mModel.isCompleted() ? View.VISIBLE : View.GONE);
        views.setInt(R.id.imageCheckBg, "setColorFilter",
            ModelTask.getImportanceColor(mModel.getImportance(), mCtx, source));

        // Fill-in intents merge with the list's template: the check button toggles completion, and
        // the row opens the task.
        views.setOnClickFillInIntent(R.id.checkButton, getTaskCompletionIntent(source, mModel));
        views.setOnClickFillInIntent(R.id.task_container,
            getLaunchTaskFillInIntent(mCtx, source, mModel.mId));

        // Text size is set only from API 16, where RemoteViews supports it. fontSize is a
        // percentage of the base title size, so 120 with a base of 15 gives 18sp.
        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)){
            final int fontSize = prefs.getInt("fontSize", mAppWidgetId);
    
            final float titleTextSize = fontSize * TITLE_TEXT_SIZE / 100;
    
            views.setTextViewTextSize(R.id.textTitle, TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        }

        return views;
    }
}
