/*
 * Shows a horizontal strip of days, three at a time, with one button that jumps to today and one
 * that opens a date dialog, and passes the chosen day on to the hosting screen. Picking a day in
 * the strip converts it to a Julian day and hands it to the host activity's switchCurrentDay. Both
 * buttons only move the strip, through goToDate. The host can push a day back into the strip
 * through updatePicker. The isManual flag is shared between the strip listener and updatePicker.
 */
package com.gardaza.mainview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.datepicker.HorizontalCalendar;
import com.gardaza.datepicker.utils.HorizontalCalendarListener;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsDate;

import java.util.Calendar;

public class PINavigationDatePicker extends FrameLayout implements View.OnClickListener {
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Number of days the host view shows. Only the value 7 changes behaviour here: it turns on
     * Monday alignment when weekStart is nonzero. Both constructors that take an AttributeSet
     * leave it at 0.
     */
    private final int numDays;
    private final int type;
    HorizontalCalendar horizontalCalendar;
    /**
     * Set to true once the user picks a day in the strip, or after the first updatePicker call;
     * updatePicker passes it as the last argument to goToDate.
     */
    private boolean isManual = false;
    /**
     * Copied from the host activity in initView; stays 0 for any other context.
     */
    int currentDay = 0;

    /**
     * Read from the xdayWeekStart preference; any nonzero value snaps seven-day jumps to Monday.
     */
    private int weekStart = 0;
    private Calendar selectedDate = Calendar.getInstance();

    public PINavigationDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        numDays = 0;
        type = 0;
        initView();
    }
    public PINavigationDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        numDays = 0;
        type = 0;
        initView();
    }
    public PINavigationDatePicker(Context context, int numDays, int type) {
        super(context);
        this.numDays = numDays;
        this.type = type;
        initView();
    }

    public PINavigationDatePicker(Context context, int numDays, int type, int firstDayJdDate) {
        super(context);
        this.numDays = numDays;
        this.type = type;
        // Must be set before initView runs, because initView hands selectedDate to the strip as
        // its initial selection.
        this.selectedDate.setTimeInMillis(UtilsDate.julianDayToDate(firstDayJdDate));
        initView();
    }


    private void initView() {
        ThemePrefs theme = ThemePrefs.getInstance(getContext());

        inflate(getContext(), R.layout.my_view_layout, this);
        weekStart = Prefs.getInstance( getContext( ) ).getInt( "xdayWeekStart" );
        if(getContext() instanceof MainActivity){
            MainActivity activity = (MainActivity) getContext();
            currentDay = activity.getCurrentDay();
        } else if(getContext() instanceof DateTimeSelectionActivity){
            DateTimeSelectionActivity activity = (DateTimeSelectionActivity) getContext();
            currentDay = activity.getCurrentDay();
        }

        TextView goto_today = findViewById(R.id.goto_today);
        ImageButton goto_date = findViewById(R.id.goto_date);

        goto_today.setText(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        goto_today.setOnClickListener(this);
        goto_date.setOnClickListener(this);

        // The strip's range runs from three years before now to three years after, with both ends
        // truncated to midnight before the week and month fields are reset.
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -3);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.clear(Calendar.MINUTE);
        startDate.clear(Calendar.SECOND);
        startDate.clear(Calendar.MILLISECOND);
        startDate.set(Calendar.WEEK_OF_YEAR, 0);
        startDate.set(Calendar.MONTH, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 3);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.clear(Calendar.MINUTE);
        endDate.clear(Calendar.SECOND);
        endDate.clear(Calendar.MILLISECOND);
        endDate.set(Calendar.WEEK_OF_YEAR, 0);
        endDate.set(Calendar.MONTH, 0);


        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(3)
                .mode(HorizontalCalendar.Mode.DAYS)

                .configure()
                .formatMiddleText("EEE dd MMM")
                .sizeMiddleText(14f)
                .textColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED), theme.getColor(ThemePrefs.COLOR_TEXT))
                .showBottomText(false)
                .showTopText(false)
                .selectorColor(R.color.color_header_accent)

                .end()
                .defaultSelectedDate(selectedDate)

                .build();


        // Each day picked in the strip is converted from millis to a Julian day and forwarded to
        // the host. It also marks later updatePicker calls as manual.
        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                isManual = true;
                gotoDate(UtilsDate.getJulianDay(date.getTimeInMillis()));
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.goto_today){
            Calendar cal = Calendar.getInstance();
            // In a seven-day view with weekStart set, today is moved to the Monday of its week, so
            // the strip lands on the week's first day.
            if(this.numDays == 7 && weekStart != 0){
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            horizontalCalendar.goToDate(cal, true, false);
        } else if(view.getId() == R.id.goto_date){
            // The dialog opens on the strip's current selection. Calendar and DatePicker both
            // number months from zero, so the month passes through unchanged.
            Calendar date = horizontalCalendar.getSelectedDate() ;
            DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), R.style.date_picker, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The chosen date is turned into a Julian day and back into millis. It is then
                    // aligned to Monday under the same rule as the today button.
                    int day = UtilsDate.getJDFromYearMonthDay(year, month, dayOfMonth);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis( UtilsDate.julianDayToDate(day));
                    if(numDays == 7 && weekStart != 0){
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    }
                    horizontalCalendar.goToDate(calendar, true, false);

                }
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    /**
     * On the first call goToDate gets isManual as false, unless the user has already picked a day;
     * every later call passes true.
     */
    public void updatePicker(int julianDay) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(UtilsDate.julianDayToDate(julianDay));
        horizontalCalendar.goToDate(c, true, isManual);
        isManual = true;
    }

    /**
     * Sends the day to MainActivity or DateTimeSelectionActivity, chosen by context type. Any
     * other context, and any exception thrown by the host, is only logged and not rethrown.
     */
    private void gotoDate(int day) {
        Log.e("julianDay", "=> "+ day);
        try {
            if ( getContext() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getContext();
                activity.switchCurrentDay( day );
            } else if(getContext() instanceof  DateTimeSelectionActivity){
                DateTimeSelectionActivity dateTimeSelectionActivity = (DateTimeSelectionActivity) getContext();
                dateTimeSelectionActivity.switchCurrentDay( day );
            }else {
                GardaZaLog.logError( "PIA3", "CalendarViewHeader.gotoDate() unsupported context type: " + getContext( ).getClass( ).toString( ) );
            }
        } catch ( Exception ex ) {
            GardaZaLog.logError( "PIA3", "CalendarViewHeader.gotoDate()", ex );
        }
    }
}
