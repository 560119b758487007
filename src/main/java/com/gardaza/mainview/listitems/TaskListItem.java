/*
 * A list row view that renders one task. init reads display preferences and theme colors once and
 * caches views, then setTask fills in the title, the date or time, the folder, context and tag
 * chips and the status icons for a model. setTask picks background, text and icon colors from the
 * overdue state and the per-task color preference. init must run before setTask, because setTask
 * uses the check images and flags that init stores. prepareDateTime and prepareTime both write
 * into the shared mBuilderTime buffer, which setTask then copies into a text view, while
 * customDraw shades a progress bar using the model that setTask stored.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.gardaza.R;
import com.gardaza.actions.ActionTask;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TaskListItem extends BaseListItem {

    /**
     * Slots for tasks with more than one tag: the first five tags get a colored icon each, and any
     * further tags only turn on the "more" icon.
     */
    static final int[] ICON_IDS = new int[] {
            R.id.iconTag1, R.id.iconTag2, R.id.iconTag3, R.id.iconTag4, R.id.iconTag5
    };

    /**
     * Paint for the progress overlay drawn in customDraw; init gives it a translucent color that
     * depends on whether the theme is light or dark.
     */
    Paint mProgressPaint = new Paint();

    /**
     * The four stacked images that make up the check box are looked up in init, scaled together
     * there, and given drawables and tints in setTask.
     */
    ImageView mCheckOuter;
    ImageView mCheckBg;
    ImageView mCheckCheck;
    ImageView mCheckInner;

    /**
     * Task bound by the latest setTask call; customDraw draws nothing while this is still null.
     */
    ModelTask mModel;

    /**
     * True when the "OverdueColor" preference is 0, so overdue tasks get a tinted background;
     * otherwise mOverdueColor is used as their text color instead.
     */
    boolean mOverdueBg;
    int mOverdueColor;

    /**
     * Mask ANDed with the text color of completed tasks: 0xffffffff leaves it unchanged, while
     * 0x60ffffff keeps the RGB and lowers the alpha to 0x60.
     */
    int mCompTransparency;
    boolean mCompItalic;

    boolean mShowCheck;
    boolean mShowDate;
    boolean mShowTag;
    boolean mShowFolder;
    boolean mShowContext;

    /**
     * When set, tasks with children show an expand arrow, whose click handler comes from
     * registerOnExpandListener.
     */
    boolean mParentExpandable;

    public TaskListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(float scale) {
        // Defaults to a non-main view with expandable 0, so the title line limit comes from
        // preferences and the color badge is not hidden here.
        init(scale, false, 0);
    }

    public void init(float scale, int expandable) {
        init(scale, false, expandable);
    }

    /**
     * Reads every preference once per row so that setTask, which runs on each bind, does not look
     * them up again.
     */
    public void init(float scale, boolean mainView, int expandable) {
        super.init(scale);

        Button checkButton = findViewById(R.id.checkButton);
        checkButton.setBackgroundDrawable(ThemePrefs.getInstance(getContext()).getButtonBg());

        Context context = getContext();
        ThemePrefs themePrefs = ThemePrefs.getInstance(context);
        Prefs prefs = Prefs.getInstance(context);
        mOverdueBg = prefs.getInt("OverdueColor") == 0;
        mOverdueColor = themePrefs.getColor(mOverdueBg ? ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);
        mParentExpandable = prefs.getBoolean("taskExpandableParents");

        // Progress.
        if (themePrefs.isLight()) {
            // ARGB values: dark at low alpha to shade a light theme, and white at a little higher
            // alpha to lighten a dark theme.
            mProgressPaint.setColor(0x10000000);
        } else {
            mProgressPaint.setColor(0x28ffffff);
        }

        // Completed style.
        mCompTransparency = 0xffffffff;
        mCompItalic = false;
        // styleTaskComp 1 fades completed tasks, 2 makes them italic and 3 does both; any other
        // value leaves them looking like open tasks.
        switch (prefs.getInt("styleTaskComp")) {
        case 1:
            mCompTransparency = 0x60ffffff;
            break;
        case 2:
            mCompItalic = true;
            break;
        case 3:
            mCompTransparency = 0x60ffffff;
            mCompItalic = true;
            break;
        }

        // Display parameters.
        mShowCheck = prefs.getBoolean("taskShowCheck");
        mShowDate = prefs.getBoolean("taskShowDate");
        mShowTag = prefs.getBoolean("taskShowTag");
        mShowFolder = prefs.getBoolean("taskShowFolder");
        mShowContext = prefs.getBoolean("taskShowContext");

        TextView left = findViewById(R.id.leftTimePlaceholder);
        // Two lines of the widest time string give the time column a fixed width; setTask makes
        // this placeholder INVISIBLE when a time is shown so that it still takes its space.
        left.setText(UtilsDate.getLongestTime(mIs24, false) + "\n" + UtilsDate.getLongestTime(mIs24, false));

        // Text sizes.
        setTextSize(R.id.textTitle, scale, mainView);
        setTextSize(R.id.textDateTime, scale);
        setTextSize(R.id.textFolderName, scale);
        setTextSize(R.id.textContextName, scale);
        setTextSize(R.id.textSingleTagName, scale);
        setTextSize(R.id.leftTimePlaceholder, scale);
        setTextSize(R.id.textTime, scale);

        setMinSize(R.id.content, scale);

        // Outside the main view the title wraps to "taskLines" lines: 1 or 2, while any other
        // value means no limit (Integer.MAX_VALUE), and then no ellipsis is set.
        if (!mainView) {
            int lineCount = Integer.MAX_VALUE;
            switch (prefs.getInt("taskLines")) {
                case 1:
                    lineCount = 1;
                    break;
                case 2:
                    lineCount = 2;
                    break;
            }
            TextView text;
            text = findViewById(R.id.textTitle);
            text.setSingleLine(false);
            text.setMaxLines(lineCount);
            if (lineCount < Integer.MAX_VALUE) {
                text.setEllipsize(TextUtils.TruncateAt.END);
            }

        }

        findViewById(R.id.checkBox).setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        findViewById(R.id.leftCheckPlaceholder).setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        // With the check column gone, the content gets left padding so the text does not touch the
        // row edge.
        if (!mShowCheck) {
            findViewById(R.id.content).setPadding(mPadding, 0, 0, 0);
        }

        ImageButton exp = findViewById(R.id.leftExpand);
        exp.setColorFilter(themePrefs.getColor(ThemePrefs.COLOR_TEXT));
        exp.setBackgroundDrawable(themePrefs.getButtonBg());
        exp.setFocusable(false);

        mCheckOuter = findViewById(R.id.imageCheckOuter);
        mCheckInner = findViewById(R.id.imageCheckInner);
        mCheckBg = findViewById(R.id.imageCheckBg);
        mCheckCheck = findViewById(R.id.imageCheckCheck);

        // Only sizes below 1 shrink the check images; a scale of 1 or more keeps their natural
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

        // Hide the color badge.
        if (expandable == 1) {
            findViewById(R.id.leftBadge).setVisibility(View.GONE);
            findViewById(R.id.leftBadgePlaceholder).setVisibility(View.GONE);
        }
    }

    public int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    public Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    /**
     * date is the day being shown, and 0 means none; every id in tags must have an entry in info,
     * because the tag code reads the entry's fields without a null check.
     */
    public void setTask(
            ModelTask model,
            int date,
            int bgColor,
            int top,
            boolean expanded,
            Set<Long> tags,
            HashMap<Long, ItemTagDetail.TagInfo> info) {

        mModel = model;

        Context context = getContext();
        // Type 1 tasks use checklist-style boxes.
        boolean check = mModel.mType == 1;

        mCheckCheck.setImageResource(check ? R.drawable.ic_checklist_checked : R.drawable.ic_round_checked_on);

        // All-day and regular tasks each have their own color preference: 0 uses the task color as
        // the row background and 2 shows it as a left badge.
        int colorPref = Prefs.getInstance(context).getInt(model.drawAsAllDay() ? "TaskDayColor" : "TaskRegColor");

        View leftPh = findViewById(R.id.leftBadgePlaceholder);
        leftPh.setVisibility(colorPref == 2 ? View.VISIBLE : View.GONE);

        // Completed tasks take the fade mask and the italic flag chosen in init; open tasks keep
        // full opacity and upright text.
        int trans = model.isCompleted() ? mCompTransparency : 0xffffffff;
        boolean italic = model.isCompleted() && mCompItalic;

        View left = findViewById(R.id.leftBadge);
        left.setVisibility(colorPref == 2 ? View.VISIBLE : View.GONE);

        boolean overdue = model.isOverdue(mTodayJd);
        // Item background color.
        if (overdue && mOverdueBg) {
            bgColor = mOverdueColor;
        }

        // Item color.
        int modelColor = model.getColor();
        if (colorPref == 2) {
            left.setBackgroundColor(modelColor);
        }
        // Text color.
        int textColor = (overdue && !mOverdueBg) ? mOverdueColor : getTextColor(colorPref, bgColor, modelColor);

        boolean lightIcons = Utils.isLight(textColor);
        // On a dark theme light text gets mIconBlackColor and dark text gets mIconWhiteColor; a
        // light theme reverses this pairing.
        int iconColor = !ThemePrefs.getInstance(context).isLight() ? (lightIcons ? mIconBlackColor : mIconWhiteColor) : (lightIcons ? mIconWhiteColor : mIconBlackColor);

        // Preference 0 paints the whole row in the task color; otherwise the row uses bgColor,
        // which may already be the overdue color.
        mBgColor = (colorPref == 0) ? modelColor : bgColor;

        // Each drawable is wrapped before it is tinted gray, and its bounds are set to its
        // intrinsic size; the outer and inner images share the same wrapper d.
        Drawable d = DrawableCompat.wrap(
                getDrawable(check ? R.drawable.ic_checklist_unchecked : R.drawable.ic_round_checked_bg));
        DrawableCompat.setTint(d, Color.GRAY);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Drawable bg = DrawableCompat.wrap(
                getDrawable(check ? R.drawable.ic_checklist_bg: R.drawable.ic_round_checked__bg));
        DrawableCompat.setTint(bg, Color.GRAY);
        bg.setBounds(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
        mCheckBg.setImageDrawable(bg);
        mCheckOuter.setImageDrawable(d);
        mCheckInner.setImageDrawable(d);

        TextView text;

        // Title row.
        text = findViewById(R.id.textTitle);
        // mBuilderTitle is reused on every bind, so both its text and its old spans are cleared
        // before building the new title.
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        if (model.isStarred()) {
            // A single space holds the place of the star, and the ImageSpan covers exactly that
            // one character.
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1,
                    mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mContextIcon));
        // A non-empty priority is shown in brackets before the title, so a priority of 2 becomes
        // "[2]".
        if (!TextUtils.isEmpty(model.mFCPriority)) {
            mBuilderTitle.append("[");
            mBuilderTitle.append(model.mFCPriority);
            mBuilderTitle.append("]");
        }
        mBuilderTitle.append(model.getDisplayTitle(context));
        int percent = mModel.mProgress;
        // Only values strictly between 0 and 100 are shown, so 40 adds " (40%)"; this is the same
        // range customDraw uses for the bar.
        if (percent > 0 && percent < 100) {
            mBuilderTitle.append(" (");
            mBuilderTitle.append(String.valueOf(percent));
            mBuilderTitle.append("%)");
        }
        if (italic) {
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // The builder's contents are copied so that later reuse of mBuilderTitle does not change
        // the text already shown.
        text.setText(new SpannedString(mBuilderTitle));
        // The fade applies to every text view below, for example 0xff202020 & 0x60ffffff =
        // 0x60202020.
        textColor = textColor & trans;
        text.setTextColor(textColor);

        // Date row.
        TextView dateView = findViewById(R.id.textDateTime);
        TextView time = findViewById(R.id.textTime);
        // Show the date if no day is given or the task does not start and end on that day.
        if (date == 0 || !(model.mStartDay == date && model.mEndDay == date)) {
            time.setVisibility(View.GONE);
            findViewById(R.id.leftTimePlaceholder).setVisibility(View.GONE);
            // The date line needs the preference and at least one day set; computeMinutes runs
            // before the builder reads the task's times.
            if (mShowDate && (model.mStartDay != 0 || model.mEndDay != 0)) {
                model.computeMinutes();
                dateView.setTextColor(textColor);
                dateView.setVisibility(View.VISIBLE);
                prepareDateTime(context, model);
                dateView.setText(new SpannedString(mBuilderTime));
            } else {
                dateView.setVisibility(View.GONE);
            }
        } else {
            dateView.setVisibility(View.GONE);
            // A task that falls on the date but has no times shows nothing in either the time or
            // the date spot.
            if (!model.mStartDateWithTime && !model.mEndDateWithTime) {
                time.setVisibility(View.GONE);
                findViewById(R.id.leftTimePlaceholder).setVisibility(View.GONE);
            } else {
                time.setTextColor(textColor);
                time.setVisibility(View.VISIBLE);
                findViewById(R.id.leftTimePlaceholder).setVisibility(View.INVISIBLE);
                prepareTime(context, date, model);
                // The length check guards the case where prepareTime leaves the buffer empty; time
                // and placeholder are then collapsed instead of showing a blank column.
                if (mBuilderTime.length() != 0) {
                    time.setText(new SpannedString(mBuilderTime));
                } else {
                    time.setVisibility(View.GONE);
                    findViewById(R.id.leftTimePlaceholder).setVisibility(View.GONE);
                }
            }
        }

        if (mShowFolder && model.mFolderTitle != null) {
            TextView infoView = findViewById(R.id.textFolderName);
            infoView.setText(model.mFolderTitle);
            infoView.setTextColor(textColor);
            ImageView icon = findViewById(R.id.iconFolder);
            icon.setColorFilter(iconColor);
            findViewById(R.id.containerFolder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.containerFolder).setVisibility(View.GONE);
        }

        if (mShowContext && model.mContextTitle != null) {
            TextView infoView = findViewById(R.id.textContextName);
            infoView.setText(model.mContextTitle);
            infoView.setTextColor(textColor);
            ImageView icon = findViewById(R.id.iconContext);
            icon.setColorFilter(iconColor);
            findViewById(R.id.containerContext).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.containerContext).setVisibility(View.GONE);
        }

        // With no tags or the preference off, the tag area is hidden; one tag shows its name and
        // color; with more, for example 7 tags, five colored icons and the "more" icon appear.
        if (!mShowTag || tags == null || tags.size() == 0) {
            findViewById(R.id.containerTags).setVisibility(View.GONE);
        } else {
            findViewById(R.id.containerTags).setVisibility(View.VISIBLE);
            findViewById(R.id.containerTagSingle).setVisibility(tags.size() == 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.containerTagMultiple).setVisibility(tags.size() > 1 ? View.VISIBLE : View.GONE);
            if (tags.size() == 1) {
                ItemTagDetail.TagInfo tagInfo = info.get(tags.iterator().next());
                ImageView iv = findViewById(R.id.iconSingleTag);
                iv.setColorFilter(tagInfo.mColor);
                TextView tv = findViewById(R.id.textSingleTagName);
                tv.setText(tagInfo.mTitle);
                tv.setTextColor(textColor);
            } else {
                Iterator<Long> iterator = tags.iterator();
                for (int i = 0; i < ICON_IDS.length; i++) {
                    ImageView tagIcon = findViewById(ICON_IDS[i]);
                    // Icons past the last tag are set to GONE, so a row rebound with fewer tags
                    // shows no stale icons.
                    tagIcon.setVisibility(iterator.hasNext() ? View.VISIBLE : View.GONE);
                    if (iterator.hasNext()) {
                        ItemTagDetail.TagInfo tagInfo = info.get(iterator.next());
                        tagIcon.setColorFilter(tagInfo.mColor);
                    }
                }
                findViewById(R.id.iconTagMore).setVisibility(iterator.hasNext() ? View.VISIBLE : View.GONE);
            }
        }

        prepareIcon(R.id.iconAlarm, model.hasAlarm(), iconColor);
        prepareIcon(R.id.iconNote, model.hasNote(), iconColor);
        prepareIcon(R.id.iconRepeat, model.isRepeating(), iconColor);
        // The location icon is always hidden.
        prepareIcon(R.id.iconLoc, false, iconColor);
        prepareIcon(R.id.iconAttach, model.hasAttachments(context), iconColor);

        // The check mark is set from the model on each bind, and toggleCompleted flips it
        // afterward.
        findViewById(R.id.imageCheckCheck).setVisibility(model.isCompleted() ? View.VISIBLE : View.GONE);
        ImageView bgCheck = findViewById(R.id.imageCheckBg);
        // The check background is tinted with the color for the task's importance level.
        int imp = ModelTask.getImportanceColor(ThemePrefs.getInstance(context), model.getImportance());
        bgCheck.setColorFilter(imp);

        // The click handler captures the model from this bind; once the completion action runs its
        // callback, the check mark is flipped on this row.
        findViewById(R.id.checkButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionTask.completeFromMainView(getContext(), model, new Runnable() {
                    public void run() {
                       toggleCompleted();
                    }
                });
            }
        });

        // The arrow points down when expanded and right when collapsed, and MULTIPLY blends it
        // with the theme icon color.
        if (mParentExpandable && model.hasChildren()) {
            findViewById(R.id.leftExpandPlaceholder).setVisibility(View.VISIBLE);
            ImageButton icon = findViewById(R.id.leftExpand);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(expanded ?
                    R.drawable.ic_baseline_arrow_drop_down_24 : R.drawable.ic_baseline_arrow_right_24);
            icon.setColorFilter(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.MULTIPLY);
        } else {
            findViewById(R.id.leftExpandPlaceholder).setVisibility(View.GONE);
            findViewById(R.id.leftExpand).setVisibility(View.GONE);
        }
    }

    public void registerOnExpandListener(OnClickListener onExpandClickListener) {
        // The listener is set on the arrow button separately from setTask, which never replaces
        // it.
        findViewById(R.id.leftExpand).setOnClickListener(onExpandClickListener);
    }

    public void toggleCompleted() {
        View v = findViewById(R.id.imageCheckCheck);
        // Any state other than GONE, INVISIBLE included, becomes GONE.
        v.setVisibility(v.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void customDraw(Canvas canvas) {
        if (mModel == null) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int percent = mModel.mProgress;
        // The bar spans the same share of the row width as the progress: for a width of 500 and 40
        // percent it covers 0 to 200; multiplying before dividing keeps integer precision.
        if (percent > 0 && percent < 100) {
            canvas.drawRect(0, 0, width * percent / 100, height, mProgressPaint);
        }
    }

    // Builds the start–end date range; years are added where they differ from the current one.
    private void prepareDateTime(Context context, ModelTask model) {
        mBuilderTime.clear();
        mBuilderTime.clearSpans();
        // A value of -1 means no start year or no pending insertion point.
        int startYear = -1;
        int startYearIndex = -1;
        if (model.mStartDate != 0) {
            mBuilderTime.append(UtilsDate.formatDayName(context, model.mStartDate, model.mStartDay, mTodayJd));
            mTime.set(model.mStartDate);
            startYear = mTime.year;
            // The start year is not written yet: its position is saved and it is inserted only
            // once the end shows whether it is needed.
            if (mTime.year != mCurrentYear) {
                startYearIndex = mBuilderTime.length();
            }
            if (model.mStartDateWithTime) {
                mBuilderTime.append(" ");
                int start = mBuilderTime.length();
                mBuilderTime.append(UtilsDate.dateToHoursMinutesStr(context,model.mStartDate));
                // Only the time part is bold, while the day name stays plain.
                mBuilderTime.setSpan(new StyleSpan(Typeface.BOLD), start, mBuilderTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        if (model.mEndDate != 0) {
            // The dash appears only when a start exists and the end adds something, either a
            // different day or an end time.
            if (model.mStartDate != 0 && (model.mStartDay != model.mEndDay || model.mEndDateWithTime)) {
                mBuilderTime.append("\u2013");
            }
            if (model.mStartDay != model.mEndDay) {
                mBuilderTime.append(UtilsDate.formatDayName(context, model.mEndDate, model.mEndDay, mTodayJd));
                mTime.set(model.mEndDate);
                if (mTime.year != mCurrentYear) {
                    mBuilderTime.append(" ");
                    mBuilderTime.append(Integer.toString(mTime.year));
                }
                // When the end is on another day, the start year is inserted only if it differs
                // from the end year. Example with current year Y: a start in Y−1 and an end in Y
                // gives the start " Y−1"; with both in Y+1 only the end shows the year, so it is
                // not printed twice.
                if (startYearIndex != -1 && startYear != -1) {
                    if (mTime.year != startYear) {
                        mBuilderTime.insert(startYearIndex, " " + Integer.toString(startYear));
                    }
                    startYearIndex = -1;
                }
            }
            if (model.mEndDateWithTime) {
                // The space separates the end time from the end day name; on the same day the time
                // follows the dash directly.
                if (model.mStartDay != model.mEndDay) {
                    mBuilderTime.append(" ");
                }
                int start = mBuilderTime.length();
                mBuilderTime.append(UtilsDate.dateToHoursMinutesStr(context,model.mEndDate));
                mBuilderTime.setSpan(new StyleSpan(Typeface.BOLD), start, mBuilderTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        // A range with no separate end day never reached the check above, so a start that is not
        // in the current year gets its year here.
        if (startYearIndex != -1 && startYear != -1) {
            mBuilderTime.insert(startYearIndex, " " + Integer.toString(startYear));
        }
    }

    /**
     * Builds the one or two lines of the time column for a task that starts and ends on the given
     * date.
     */
    private void prepareTime(Context context, int date, ModelTask model) {
        mBuilderTime.clear();
        mBuilderTime.clearSpans();
        model.computeMinutes();
        // A point in time with both times set shows a single time; otherwise the start time and
        // the end time appear on separate lines, so 9:00 to 17:00 gives "9:00\n17:00", which fits
        // the two-line placeholder.
        if (model.getStartMillis() == model.getEndMillis() && model.mStartDateWithTime && model.mEndDateWithTime) {
            UtilsDate.minutesToTimeString(mIs24, mBuilderTime, model.getStartTime(), false);
        } else {
            if (model.mStartDay != 0 && model.mStartDay == date
                    && model.mStartDateWithTime) {
                UtilsDate.minutesToTimeString(mIs24, mBuilderTime, model.getStartTime(), false);
            }
            if (model.mEndDay != 0 && model.mEndDay == date && model.mEndDateWithTime) {
                if (mBuilderTime.length() > 0) {
                    mBuilderTime.append("\n");
                }
                UtilsDate.minutesToTimeString(mIs24, mBuilderTime, model.getEndTime(), false);
            }
        }
    }
}
