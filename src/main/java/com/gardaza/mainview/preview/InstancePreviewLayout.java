/*
 * Builds the preview panel for one calendar event instance. setModel stores the instance and loads
 * extra event columns into mExtraFields. It then fills each field row in a fixed order, and
 * addStatus must run before addDatesDuration because it sets the start and end millis used there.
 * Field menus carry numeric ids that come back through itemSelected. That method sends known ids
 * to ActionEvent calls and passes the rest to mSetFieldMenu, which also answers the submenu
 * queries. configureToolbar adds delete, duplicate, convert-to-task and send buttons that act on
 * the same model.
 */
package com.gardaza.mainview.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ical.values.RRule;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionMenu;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.attendee.AttendeesConfigureActivity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.shared.UtilsText;

import java.util.HashMap;

public class InstancePreviewLayout extends BasePreviewLayout {

    /**
     * Base edge of each tag icon, converted through Utils.scale and then multiplied by mScale in
     * addTags.
     */
    private static final int TAG_SIZE = 20;

    /**
     * Set only by setModel; every field builder and menu action reads the model from here.
     */
    ModelInstance mModel;
    /**
     * Start of the shown range in millis, written by addStatus and read by addDatesDuration.
     */
    long mDateStart;
    long mDateEnd;
    /**
     * Created in setModel, so hasSubmenu, getSubmenuValues, getSubmenuLabels and the default
     * branch of itemSelected rely on setModel having run.
     */
    ActionMenu.SetFieldMenuListener mSetFieldMenu;
    /**
     * Event row plus its sub-values (reminders, attachments). setModel replaces a failed load with
     * an empty entity, so this field itself is not null for the builders.
     */
    ParcelableEntity mExtraFields;

    public InstancePreviewLayout(Context context) {
        super(context);
    }

    public InstancePreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstancePreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        super.init();
        // Registers the field rows that setModel later fills or hides.
        initFields(new int[] {
                R.id.fieldTitle, R.id.fieldLocations, R.id.fieldDates, R.id.fieldRecur,
                R.id.fieldAlarms,
                R.id.fieldAttendees, R.id.fieldTags, R.id.fieldAttachments, R.id.fieldSensitivity,
                R.id.fieldNote, R.id.fieldURL
        });
    }

    public void setModel(ModelInstance instance) {
        mModel = instance;
        // The cast requires the view to be inflated with an Activity context; the same cast recurs
        // in the click handlers and in itemSelected.
        mSetFieldMenu = new ActionMenu.SetFieldMenuListener((Activity) getContext(), mModel);
        Context ctx = getContext();

        // Only these columns are read later: calendar_id for the title icon, rrule in addRecur,
        // description in addNote and case 4027, accessLevel in addSensitivity, and url in addURL.
        String[] projection = new String[] {"_id", "calendar_id", "rrule", "description",
                "accessLevel", "url"};
        mExtraFields = PICalendarContractUtils.getEvent(ctx, projection,
                instance.mId);
        if (mExtraFields == null) {
            // fall back to loading the event without column selection
            mExtraFields = PICalendarContractUtils.getEvent(ctx, null, instance.mId);
        }
        if (mExtraFields == null) {
            mExtraFields = new ParcelableEntity();
        }

        SpannableStringBuilder title = new SpannableStringBuilder();
        // If calendar_id is absent, getAsLong returns null and unboxing it to long throws. The
        // catch logs the error, and the title keeps whichever icons were already appended.
        try {
            // Icons
            title.append(UtilsText.emojiToString(instance.mEventIcon));
            title.append(UtilsText.emojiToString(instance.mTagIcon));

            long calendarId = mExtraFields.getEntityValues().getAsLong("calendar_id");
            title.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(ctx).getIcon(calendarId)));
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "InstancePreviewLayout.setModel()", e);
        }

        // Title
        int beforeLen = title.length();
        SpannableStringBuilder titleString = new SpannableStringBuilder();
        titleString.append(mModel.getTitle());
        // Links are added to the separate builder before it is appended, so the phone-number spans
        // travel with the text into title.
        Linkify.addLinks(titleString, Linkify.PHONE_NUMBERS);
        title.append(titleString);

        // The size span starts at 0 and covers the icons too.
        title.setSpan(new RelativeSizeSpan(1.3f), 0, title.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Bold starts at beforeLen, so it covers only the title text. Example: if the icons take 2
        // chars and the title is "Lunch", the size span covers 0–7 and bold covers 2–7.
        title.setSpan(new StyleSpan(Typeface.BOLD), beforeLen, title.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        boolean locationExists = !TextUtils.isEmpty(mModel.location);
        SpannableStringBuilder location = null;
        if (locationExists) {
            // Location
            location = new SpannableStringBuilder();
            location.append(mModel.location);
            Linkify.addLinks(location, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        }

        // labels and ids are parallel: the label at index i is offered with the id at index i. The
        // 0 entries sit at the same position in both arrays.
        int[] labels = new int[] {R.string.menu_edit_title,
                R.string.menu_edit_locations,
                R.string.menu_edit_calendar,
                R.string.menu_set_tags,
                0,
                R.string.menu_set_field};

        // The title menu ids come back through itemSelected. 1507 and 1517 have no case there, so
        // they fall to mSetFieldMenu.itemSelected.
        int[] ids = new int[] {4000,
                4001,
                1516,
                1507,
                0,
                1517
        };

        // Both arrays get two entries prepended so they stay aligned. Both arrays then hold 8
        // entries, with show-on-map (4006) at index 0.
        if (locationExists) {
            labels = Utils.combineInt(new int[] {R.string.menu_show_on_map, 0}, labels);
            ids = Utils.combineInt(new int[] {4006, 0}, ids);
        }

        setupField(R.id.fieldTitle,
                null, title, labels, ids);

        ((TextView) findViewById(R.id.fieldTitle).findViewById(R.id.textValue))
                .setTextColor(0xff000000);

        // Start and end dates
        addStatus();

        addLocations(R.id.fieldLocations, mModel.location, mExtraFields);

        // Dates and Duration
        addDatesDuration();

        // Attendees
        addAttendees();

        // Recurrence
        addRecur();

        // Alarms
        addAlarms();

        addCalender();

        addTags();

        // Attachments
        addAttachments(R.id.fieldAttachments, mExtraFields
                .getSubValues(PIContract.PIAttachments.CONTENT_URI));

        // Sensitivity
        addSensitivity();

        // Notes
        addNote();

        addURL();
    }

    /**
     * Unlike the other builders, this does not hide its row first; it just returns when the
     * calendar row or its display name is missing.
     */
    private void addCalender() {
        Context ctx = getContext();

        ParcelableEntity calendar = PICalendarContractUtils.getCalendar(ctx, mModel.mCalendarId);
        if (calendar == null || calendar.getEntityValues() == null) {
            return;
        }
        String calendarName = calendar.getEntityValues().getAsString("calendar_displayName");
        if (calendarName == null) {
            return;
        }

        setupField(R.id.fieldCalender, null, getSpannableFieldData(ctx, R.string.label_calendar,
                calendarName), new int[0], new int[0]);
    }

    /**
     * init runs before setModel so the field rows are registered before setModel fills them.
     */
    public static InstancePreviewLayout getInstance(LayoutInflater inflater, ModelInstance model) {
        InstancePreviewLayout me = (InstancePreviewLayout) inflater.inflate(
                R.layout.preview_instance, null);
        me.init();
        me.setModel(model);
        return me;
    }

    /**
     * Fills mDateStart and mDateEnd, which addDatesDuration formats.
     */
    private void addStatus() {
        Context ctx = getContext();

        if (mModel.allDay) {
            mDateStart = UtilsDate.julianDayToDate(mModel.getStartDay());
            // An all-day end is the start of the day after the end day, minus one second. For a
            // single-day event on day D, the end is 1 s before day D+1 begins, so the end time
            // still falls on D.
            mDateEnd = UtilsDate.julianDayToDate(mModel.getEndDay() + 1) - 1000;
        } else {
            // The preference chooses between the local-time millis and the absolute millis from
            // the model.
            if (Prefs.getInstance(ctx).getBoolean("calendarLocalTimezone")) {
                mDateStart = mModel.getStartMillis();
                mDateEnd = mModel.getEndMillis();
            } else {
                mDateStart = mModel.getStartAbsoluteMillis();
                mDateEnd = mModel.getEndAbsoluteMillis();
            }
        }
    }

    private void addDatesDuration() {
        Context ctx = getContext();
        // All-day events count whole days: a one-day event gives 86,400,000 ms and a three-day
        // event gives 259,200,000 ms. Timed events use the difference of the range set by
        // addStatus.
        long dur = mModel.allDay ? ((mModel.getEndDay() - mModel.getStartDay() + 1) * 86400000L)
                : mDateEnd - mDateStart;
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionEvent.editDateTime((Activity) getContext(), mModel);
            }

        };

        // The date label is formatted from the start time.
        String date = UtilsDate.dateToWeekDateMonthEventPopup(ctx, mDateStart);
        String interval = UtilsDate.formatInterval(ctx, dur, false);
        StringBuilder value = new StringBuilder();
        String startTime = UtilsDate.dateToHoursMinutesStr(ctx, mDateStart);
        String endTime = UtilsDate.dateToHoursMinutesStr(ctx, mDateEnd);
        // Shown as "start - end (interval)", built from the times of mDateStart and mDateEnd.
        value.append(startTime).append(" - ").append(endTime).append(" (").append(interval)
                .append(")");
        setupField(R.id.fieldDates, date, value, onClick);
        setColor(R.id.fieldDates, theme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
    }

    private void addRecur() {

        // Each builder hides its row first, so the row stays hidden whenever the checks below
        // fail.
        hideField(R.id.fieldRecur);

        if (mModel.isRepeating()) {
            // A missing or unparsable rrule gives r == null, which leaves the row hidden even for
            // a repeating instance.
            RRule r = UtilsRRule.stringToRRule(mExtraFields.getEntityValues().getAsString("rrule"));
            if (r != null) {
                Context ctx = getContext();
                String rrdStr = UtilsRRule.rruleToDesc(ctx, r);
                // 4007 and 4010 map to editRecurrence and editRecurrenceEnd in itemSelected.
                setupField(R.id.fieldRecur, ctx.getString(R.string.label_recurrence), rrdStr,
                        new int[] {R.string.menu_edit_recurrence,
                                R.string.menu_edit_recurrence_end}, new int[] {
                                4007, 4010});
            }
        }
    }

    private void addAlarms() {

        hideField(R.id.fieldAlarms);

        if (mModel.hasAlarm) {
            // Formats the reminder sub-values loaded with mExtraFields. An empty result keeps the
            // row hidden even when hasAlarm is set.
            CharSequence formatted = AlarmConfigureActivity.formatEventAlarms(
                    getContext(), mExtraFields.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI), false);
            if (!TextUtils.isEmpty(formatted)) {
                // 4011 opens the alarm editor and 4012 deletes the alarms.
                setupField(R.id.fieldAlarms, null, formatted, R.drawable.icon_alarm, new int[] {
                        R.string.menu_edit_alarms, R.string.menu_remove_alarms}, new int[] {
                        4011, 4012});
            }
        }
    }

    private void addAttendees() {

        hideField(R.id.fieldAttendees);

        CharSequence attendeesString = AttendeesConfigureActivity.formatEventAttendees(
                mExtraFields, false);
        if (!TextUtils.isEmpty(attendeesString)) {
            // The only menu entry, 4015, sends an email through ActionEvent.sendEmail.
            setupField(R.id.fieldAttendees, null, getSpannableFieldData(getContext(),
                    R.string.label_attendees, attendeesString),
                    new int[] {R.string.menu_send_email}, new int[] {4015});
        }

    }

    private void addTags() {

        hideField(R.id.fieldTags);

        Context ctx = getContext();

        HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
        // The map is keyed by tag id, so each tag appears once. HashMap iteration order is
        // unspecified, so the tag order below is not guaranteed.
        ItemTagDetail.loadEventTagDetails(ctx, mModel.mId, tags);

        if (tags.size() == 0) {
            return;
        }

        // Icon edge in pixels, used for the drawable bounds below.
        int tagSize = (int) (Utils.scale(ctx, TAG_SIZE) * mScale);

        SpannableStringBuilder formatted = new SpannableStringBuilder();

        ThemePrefs theme = ThemePrefs.getInstance(ctx);

        for (ItemTagDetail.TagInfo tag : tags.values()) {

            int color = tag.mColor;

            // A tag colored like the main background would be invisible, so it is replaced by a
            // contrast color. Pure black and white are softened to dark and light grey.
            if (color == theme.getColor(ThemePrefs.COLOR_BG_MAIN)) {
                color = Utils.getContrastColor(color);

                if (color == Color.BLACK) {
                    color = 0xff222222;
                } else if (color == Color.WHITE) {
                    color = 0xffeeeeee;
                }
            }
            Drawable drawable = new FilteredDrawable(ctx, R.drawable.icon_tag);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.setBounds(0, 0, tagSize, tagSize);

            // Tags are separated by newlines. Each line is a single space that the ImageSpan draws
            // as the tinted tag icon, followed by the title, e.g. "[icon]Work\n[icon]Home".
            if (formatted.length() != 0) {
                formatted.append("\n");
            }
            formatted.append(" ");
            // The span covers only the space just appended, so the title text after it is not
            // replaced.
            formatted.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    formatted.length() - 1,
                    formatted.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            formatted.append(tag.mTitle);
        }

        CharSequence tagsString = formatted;
        // 6003 maps to editTags and 4014 to deleteTags in itemSelected.
        setupField(R.id.fieldTags, null, tagsString, new int[] {R.string.menu_edit_tags,
                R.string.menu_remove_tags}, new int[] {6003, 4014});
    }

    private void addSensitivity() {

        hideField(R.id.fieldSensitivity);

        // A missing accessLevel counts as 0. Only the value 2 shows a row, labelled with
        // BaseModel.SENS_LABELS[2].
        int eventAccess = mExtraFields.getEntityValues().containsKey("accessLevel") ? mExtraFields
                .getEntityValues().getAsInteger("accessLevel") : 0;
        if (eventAccess == 2) {

            Context ctx = getContext();

            setupField(R.id.fieldSensitivity, null, getSpannableFieldData(ctx,
                    R.string.label_sensitivity,
                    ctx.getString(BaseModel.SENS_LABELS[2])),
                    0, 0, null);
        }
    }

    private void addNote() {

        hideField(R.id.fieldNote);

        String eventNote = mExtraFields.getEntityValues().getAsString("description");
        // The note is cleaned before the emptiness check. The isEmpty test on the left guards
        // against null before trim, and whitespace-only notes are skipped.
        eventNote = PICalendarContractUtils.cleanNotes(eventNote);

        if (!TextUtils.isEmpty(eventNote) && !TextUtils.isEmpty(eventNote.trim())) {
            SpannableString content = new SpannableString(UtilsText.formatCS(eventNote));
            Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS
                    | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

            View v = setupField(R.id.fieldNote,
                    getBoldTitle(getContext(), R.string.label_comments), content, new int[0],
                    new int[0]);

            // Pin the menu button to the top of the note field
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.findViewById(R.id.btnMenu).getLayoutParams();
            // addRule with 0 removes the bottom alignment, leaving only the top alignment set on
            // the next line.
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    private void addURL() {

        hideField(R.id.fieldURL);

        String eventUrl = mExtraFields.getEntityValues().getAsString("url");
        // The same null and whitespace checks as in addNote; a URL of only spaces shows no row.
        if (!TextUtils.isEmpty(eventUrl) && !TextUtils.isEmpty(eventUrl.trim())) {
            SpannableString content = new SpannableString(UtilsText.formatCS(eventUrl));
            Linkify.addLinks(content, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS
                    | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

            setupField(R.id.fieldURL, null, content, new int[0], new int[0]);
        }
    }

    @Override
    public void configureToolbar(BiDirToolbar toolbar) {
        // Delete passes a callback that leaves the preview once the deletion completes.
        toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionEvent.delete(ItemPreviewContainerNew.getPopupWrapper((Activity) getContext()), mModel,
                        new Runnable() {

                            @Override
                            public void run() {
                                ItemPreviewContainerNew.exitPreview((Activity) getContext(), mModel);
                            }
                        });
            }
        });

        toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionEvent.copy((Activity) getContext(), mModel);
                // Inside MainActivity the preview closes after a delay; in any other host
                // activity, such as ItemPreviewActivity, that activity is finished.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).exitPreviewDelayed();
                } else {
                    ((Activity) getContext()).finish();
                }
            }
        });

        toolbar.addButton(R.drawable.convert_task, R.string.menu_convert_to_task, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionEvent.convertToTask((Activity) getContext(), mModel);
            }
        });

        toolbar.addButton(R.drawable.btn_send, R.string.button_send, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionEvent.send((Activity) getContext(), mModel);
            }
        });
    }

    @Override
    public boolean hasSubmenu(int id) {
        return mSetFieldMenu.hasSubmenu(id);
    }

    @Override
    public int[] getSubmenuValues(int id) {
        return mSetFieldMenu.getSubmenuValues(id);
    }

    @Override
    public CharSequence[] getSubmenuLabels(int id) {
        return mSetFieldMenu.getSubmenuLabels(id);
    }

    @Override
    public void itemSelected(int id) {

        Activity ctx = (Activity) getContext();

        switch (id) {
            case 4000: {
                ActionEvent.editTitle(ctx, mModel);
            }
                break;

            case 4001: {
                ActionEvent.editLocations(ctx, mModel);
            }
                break;

            case 1516: {
                ActionEvent.editCalendar(ctx, mModel);
            }
                break;

            case 6003: {
                ActionEvent.editTags(ctx, mModel);
            }
                break;

            case 4013: {
                ActionEvent.editNote(ctx, mModel);
            }
                break;

            case 4005: {
                ActionEvent.editDateTime(ctx, mModel);
            }
                break;
            case 4004: {
                ActionEvent.editDuration(ctx, mModel);
            }
                break;
            case 4007: {
                ActionEvent.editRecurrence(ctx, mModel);
            }
                break;
            case 4010: {
                ActionEvent.editRecurrenceEnd(ctx, mModel);
            }
                break;
            case 4011: {
                ActionEvent.editAlarms(ctx, mModel);
            }
                break;
            case 4012: {
                ActionEvent.deleteAlarms(ctx, mModel);
            }
                break;
            case 4016: {
                ActionEvent.editAttendees(ctx, mModel);
            }
                break;
            case 4017: {
                ActionEvent.deleteAttendees(ctx, mModel);
            }
                break;
            case 4018: {
                ActionEvent.editAttachments(ctx, mModel);
            }
                break;
            case 4006: {
                ActionEvent.showOnMap(ctx, mModel.mId);
            }
                break;
            case 4015: {
                ActionEvent.sendEmail(ctx, mModel);
            }
                break;

            case 4014: {
                ActionEvent.deleteTags(ctx, mModel);
            }
                break;

            case 4027: {
                // Copies the raw description column, not the cleaned text that addNote displays.
                String note = mExtraFields.getEntityValues().getAsString("description");
                Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(ctx), note);
            }
                break;

            default:
                mSetFieldMenu.itemSelected(id);
                break;
        }
    }
}
