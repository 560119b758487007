/*
 * Binds one task to a compact list row. init reads display preferences once and caches them in
 * fields; setTask then uses those fields to colour the row, build a styled title in the inherited
 * mBuilderTitle and wire the completion button. init must run before setTask, because it looks up
 * the four check-mark images that setTask recolours. customDraw later draws a progress rectangle
 * from the model that setTask stored.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.actions.ActionTask;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.HashMap;
import java.util.Set;

public class TaskSmallListItem extends BaseListItem {
    Paint mProgressPaint = new Paint();
    ModelTask mModel;
    boolean mCompItalic;
    /**
     * ARGB mask ANDed with the title colour of completed tasks: 0xFFFFFFFF leaves the colour as it
     * is, while 0x60FFFFFF keeps the RGB and caps alpha at 0x60.
     */
    int mCompTransparency;
    boolean mShowCheck;
    boolean mOverdueBg;
    int mOverdueColor;
    boolean mParentExpandable;
    ImageView mCheckOuter, mCheckInner, mCheckBg, mCheckCheck;

    public TaskSmallListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskSmallListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(float scale) {
        init(scale, false);
    }

    /**
     * When large is true the line limit is skipped, so the title wraps freely; scale goes to the
     * base init and, below 1, also shrinks the check images.
     */
    public void init(float scale, boolean large) {
        super.init(scale);
        ((Button) findViewById(R.id.checkButton)).setBackgroundDrawable(ThemePrefs.getInstance(getContext()).getButtonBg());
        Context context = getContext();
        ThemePrefs theme = ThemePrefs.getInstance(context);
        Prefs prefs = Prefs.getInstance(context);
        int overdue = prefs.getInt("OverdueColor");
        // An "OverdueColor" value of 0 selects background mode, where overdue rows take
        // mOverdueColor as their background; any other value uses it as the title text colour
        // instead.
        mOverdueBg = overdue == 0;
        mOverdueColor = theme.getColor(mOverdueBg ? ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);
        mParentExpandable = prefs.getBoolean("taskExpandableParents");
        // The progress bar paint is black at alpha 0x10 on light themes and white at alpha 0x28 on
        // dark ones.
        if (theme.isLight()) {
            mProgressPaint.setColor(0x10000000);
        }
        else {
            mProgressPaint.setColor(0x28FFFFFF);
        }
        mCompTransparency = 0xFFFFFFFF;
        mCompItalic = false;
        // A value of 1 fades completed titles, 2 italicises them and 3 does both; 0 or any other
        // value keeps the plain defaults set just above.
        switch (prefs.getInt("styleTaskComp")) {
        case 0:
            break;
        case 1:
            mCompTransparency = 0x60FFFFFF;
            break;
        case 2:
            mCompItalic = true;
            break;
        case 3:
            mCompTransparency = 0x60FFFFFF;
            mCompItalic = true;
            break;
        }
        mShowCheck = prefs.getBoolean("taskShowCheck");
        setTextSize(R.id.textTitle, scale, large);
        if (!large) {
            int lines;
            // A taskLines value of 1 or 2 caps the title at that many lines; 0 or any other value
            // leaves it unlimited.
            switch (prefs.getInt("taskLines")) {
            case 0:
            default:
                lines = Integer.MAX_VALUE;
                break;
            case 1:
                lines = 1;
                break;
            case 2:
                lines = 2;
                break;
            }
            ((TextView) findViewById(R.id.textTitle)).setSingleLine(false);
            ((TextView) findViewById(R.id.textTitle)).setMaxLines(lines);
            // The end ellipsis is added only when a cap applies.
            if ((lines < Integer.MAX_VALUE))
                ((TextView) findViewById(R.id.textTitle)).setEllipsize(TextUtils.TruncateAt.END);
        }
        findViewById(R.id.checkBox).setVisibility(mShowCheck ? VISIBLE : GONE);
        findViewById(R.id.leftCheckPlaceholder).setVisibility(mShowCheck ? VISIBLE : GONE);
        // Without the check column the content needs its own left padding.
        if (!mShowCheck)
            findViewById(R.id.content).setPadding(mPadding, 0, 0, 0);
        mCheckOuter = (ImageView) findViewById(R.id.imageCheckOuter);
        mCheckInner = (ImageView) findViewById(R.id.imageCheckInner);
        mCheckBg = (ImageView) findViewById(R.id.imageCheckBg);
        mCheckCheck = (ImageView) findViewById(R.id.imageCheckCheck);
        // Scaling only shrinks: a scale of 1 or more leaves the check images at their natural
        // size.
        if (scale < 1) {
            mCheckOuter.setScaleX(scale);
            mCheckOuter.setScaleY(scale);
            mCheckInner.setScaleX(scale);
            mCheckInner.setScaleY(scale);
            mCheckBg.setScaleX(scale);
            mCheckBg.setScaleY(scale);
            mCheckCheck.setScaleX(scale);
            mCheckCheck.setScaleY(scale);
        }
    }

    public void setTask(final ModelTask task, int todayJd, int containerColor, int prefix, boolean showSubtask, Set<Long> linkedTasks,
            HashMap<Long, ItemTagDetail.TagInfo> tags) {
        mModel = task;
        Context context = getContext();
        // Type 1 uses the square checklist icons instead of the round ones, for both the empty and
        // the checked states.
        boolean isChecklist = mModel.mType == 1;
        mCheckOuter.setImageResource(isChecklist ? R.drawable.ic_checklist_unchecked : R.drawable.ic_round_checked_bg);
        mCheckInner.setImageResource(isChecklist ? R.drawable.ic_checklist_unchecked : R.drawable.ic_round_checked_bg);
        mCheckBg.setImageResource(isChecklist ? R.drawable.ic_checklist_unchecked : R.drawable.ic_round_checked_bg);
        mCheckOuter.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        mCheckInner.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        mCheckBg.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        mCheckCheck.setImageResource(isChecklist ? R.drawable.ic_checklist_checked : R.drawable.ic_round_checked_on);
        // The badge preference is chosen by all-day versus regular tasks. With 0 the row
        // background is the task colour, with 2 a coloured strip shows at the left, and any other
        // value uses containerColor.
        int badge = Prefs.getInstance(context).getInt(task.drawAsAllDay() ? "TaskDayColor" : "TaskRegColor");
        findViewById(R.id.leftBadgePlaceholder).setVisibility(badge == 2 ? VISIBLE : GONE);
        // For example, a completed task with the 0x60FFFFFF mask and a colour of 0xFF202020 is
        // drawn as 0x60202020.
        int comp = mModel.isCompleted() ? mCompTransparency : 0xFFFFFFFF;
        boolean italic = mModel.isCompleted() && mCompItalic;
        View colorView = findViewById(R.id.leftBadge);
        colorView.setVisibility(badge == 2 ? VISIBLE : GONE);
        boolean overdue = task.isOverdue(mTodayJd);
        // In background mode an overdue task replaces containerColor, so the overdue colour
        // reaches getTextColor and, unless badge is 0, mBgColor.
        if (overdue && mOverdueBg)
            containerColor = mOverdueColor;
        int taskColor = mModel.getColor();
        if (badge == 2)
            colorView.setBackgroundColor(taskColor);
        int color = overdue && !mOverdueBg ? mOverdueColor : getTextColor(badge, containerColor, taskColor);
        mBgColor = badge == 0 ? taskColor : containerColor;
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        // The builder is reused across binds, so its text and spans are reset before the title is
        // built.
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        // The start day takes precedence: once it is set, the end day is never checked, even when
        // the start is not today. A time prefix therefore shows only for a timed start on today
        // or, with no start day, a timed end on today.
        if (task.mStartDay != 0) {
            if (task.mStartDay == todayJd) {
                if (task.mStartDateWithTime) {
                    UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, task.getStartTime(), false);
                    mBuilderTitle.append(" ");
                    // SPAN_MARK_MARK keeps text appended later outside the span, so only the time
                    // and its trailing space shrink to 85%.
                    mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), 0, mBuilderTitle.length(), Spanned.SPAN_MARK_MARK);
                }
            }
        } else if (task.mEndDay != 0) {
            if (task.mEndDay == todayJd) {
                if (task.mEndDateWithTime) {
                    UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, task.getEndTime(), false);
                    mBuilderTitle.append(" ");
                    mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), 0, mBuilderTitle.length(), Spanned.SPAN_MARK_MARK);
                }
            }
        }
        // A single appended space is replaced visually by the star image through an ImageSpan over
        // that one character.
        if (mModel.isStarred()) {
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1,
                    mBuilderTitle.length(), Spanned.SPAN_MARK_MARK);
        }
        mBuilderTitle.append(UtilsText.emojiToString(mModel.mIcon));
        mBuilderTitle.append(UtilsText.emojiToString(mModel.mTagIcon));
        mBuilderTitle.append(UtilsText.emojiToString(mModel.mContextIcon));
        if (!TextUtils.isEmpty(mModel.mFCPriority)) {
            mBuilderTitle.append("[").append(mModel.mFCPriority).append("]");
        }
        mBuilderTitle.append(task.getDisplayTitle(context));
        int progress = mModel.mProgress;
        // Only partial progress from 1 to 99 is shown, so 40 appends " (40%)" while 0 and 100 add
        // nothing; customDraw uses the same range.
        if (progress > 0 && progress < 100) {
            mBuilderTitle.append(" (").append(String.valueOf(progress)).append("%)");
        }
        // The italic span covers the whole title, including any time prefix and star.
        if (italic) {
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, mBuilderTitle.length(), Spanned.SPAN_MARK_MARK);
        }
        // A SpannedString copy goes to the view so that clearing the builder on the next bind
        // leaves this text intact.
        textTitle.setText(new SpannedString(mBuilderTitle));
        textTitle.setTextColor(color & comp);
        findViewById(R.id.imageCheckCheck).setVisibility(task.isCompleted() ? VISIBLE : GONE);
        ImageView bgView = (ImageView) findViewById(R.id.imageCheckBg);
        bgView.setColorFilter(ModelTask.getImportanceColor(ThemePrefs.getInstance(context), task.getImportance()));
        // The listener captures this task. Its callback flips only the check image, and colours
        // and title stay as bound until the next setTask.
        findViewById(R.id.checkButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionTask.completeFromMainView(v.getContext(), task, new Runnable() {
                    @Override
                    public void run() {
                        toggleCompleted();
                    }
                });
            }
        });
    }

    /**
     * Flips the visibility of the check-mark image without rebinding the task.
     */
    public void toggleCompleted() {
        View checkView = findViewById(R.id.imageCheckCheck);
        checkView.setVisibility(checkView.getVisibility() == GONE ? VISIBLE : GONE);
    }

    @Override
    protected void customDraw(Canvas canvas) {
        // There is nothing to draw before the first setTask.
        if (mModel == null)
            return;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int progress = mModel.mProgress;
        if (progress > 0 && progress < 100) {
            // For example, a width of 400 and progress of 25 draw a rectangle 100 px wide from the
            // left edge; multiplying before dividing keeps small percentages from truncating to 0.
            canvas.drawRect(0, 0, width * progress / 100, height, mProgressPaint);
        }
    }

}
