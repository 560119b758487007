/*
 * Hosts the main screen of a calendar, task, contact and note app: it builds the action bar, two
 * tab bars, the floating add button, a bottom sheet and a swipeable container that holds one main
 * view at a time, and turns tab, menu, key and intent input into view changes. The current view is
 * described by mViewMode, one day count per 7-day mode, mCurrentDay and m7DayMode; setViewMode is
 * the usual way to change them, pushing the old state onto mHistory, saving the new one to Prefs
 * and rebuilding the view through updateViewMode. Intents are parsed in onCreate and onNewIntent
 * into pending ids and flags, and onResume acts on one of them, or applies the default view when
 * the app was idle longer than TREAT_AS_STARTUP_DELAY. Data changes arrive through a content
 * observer, broadcast receivers and CalendarController events that onResume registers and onPause
 * releases. Multiselect, search and sort each take over the action bar and the menu until they are
 * closed.
 */
package com.gardaza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.helpshift.Helpshift;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionMultiselect;
import com.gardaza.actions.ActionNote;
import com.gardaza.actions.ActionTask;
import com.gardaza.actions.ActionUtils;
import com.gardaza.alerts.AlertService;
import com.gardaza.audio.Audio;
import com.gardaza.backend.BackendInterface;
import com.gardaza.backup.Backup;
import com.gardaza.compatibility.loader.ActivityWithLoader;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.AutoResizeButton;
import com.gardaza.controls.ClipTagFilterIndicatorView;
import com.gardaza.controls.CurrentDayTracker;
import com.gardaza.controls.MultipleViewsScrollContainer;
import com.gardaza.controls.NavAssistView;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.SearchControls;
import com.gardaza.controls.ShadowView;
import com.gardaza.controls.SortControls;
import com.gardaza.controls.TabBarEx;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.mainview.agenda.MainViewAgenda;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.mainview.contact.MainViewContact;
import com.gardaza.mainview.editors.ContextEditorActivity;
import com.gardaza.mainview.editors.FolderEditorActivity;
import com.gardaza.mainview.editors.SmartGroupEditorActivity;
import com.gardaza.mainview.editors.TagEditorActivity;
import com.gardaza.mainview.month.MainViewMonth;
import com.gardaza.mainview.note.MainViewNote;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.mainview.task.MainViewTask;
import com.gardaza.mainview.xday.MainViewXDay;
import com.gardaza.mainview.xday.list.popup.DayListView;
import com.gardaza.managers.CalendarManagerActivity;
import com.gardaza.managers.ContactAccountManagerActivity;
import com.gardaza.managers.ContextManagerActivity;
import com.gardaza.managers.FolderManagerActivity;
import com.gardaza.managers.SmartGroupManagerActivity;
import com.gardaza.managers.TagManagerActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.RatioPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.PIProvider;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.shared.AppRater;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.ParcelablePair;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsPrint;
import com.gardaza.shared.UtilsText;
import com.gardaza.shared.Weather;
import com.gardaza.sync.Sync;
import com.gardaza.sync.net.pio.model.ModelSubscription;
import com.gardaza.sync.ui.signup.SignupActivity;
import com.gardaza.widget.popup.PointerPopupWindow;
import com.gardaza.widget.trigger.PITriggerWidget;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import junit.framework.Assert;

/**
 * The activity implements the tab, popup menu, controller and tab drawing callbacks itself, so
 * both tab bars, the action bar menus and CalendarController call straight back into this class
 * rather than into separate listener objects.
 */
public class MainActivity
        extends ActivityWithLoader
        implements
        TabBarEx.TabListener,
        PopupEngine.MenuListener,
        CalendarController.EventHandler,
        CurrentDayTracker,
        TabBarEx.ExtraDrawer,
        PopupMenu.OnMenuItemClickListener {

    /**
     * View modes held in mViewMode and saved as appViewMode. isCalendarMode groups the date views
     * (X_DAY, MONTH, AGENDA, YEAR) apart from the task, contact and note lists, and many branches
     * below switch on that split.
     */
    public static final int MODE_X_DAY = 0;
    public static final int MODE_MONTH = 1;
    public static final int MODE_AGENDA = 2;
    public static final int MODE_TASK = 3;
    public static final int MODE_CONTACT = 4;
    public static final int MODE_NOTE = 5;
    public static final int MODE_YEAR = 6;
    /**
     * Layout of the X_DAY view, one of Prefs.XDAY_MODE_LIST, XDAY_MODE_DAY or XDAY_MODE_HOUR. It
     * decides which of the three day counts getNumDays returns, and it is saved as the XDayMode7
     * pref.
     */
    int m7DayMode = Prefs.XDAY_MODE_LIST;

    /**
     * Button ids for both tab bars: the main bar uses CALENDAR, TASK, CONTACT and NOTE, the
     * calendar bar uses DAY, WEEK, COLUMN_WEEK, MONTH and AGENDA. The same numbers are reused as
     * item ids in the calendar popup built by showPopup, which is why onMenuItemClick can switch
     * on BUTTON_ constants directly.
     */
    public static final int BUTTON_CALENDAR = 0;
    public static final int BUTTON_TASK = 1;
    public static final int BUTTON_CONTACT = 2;
    public static final int BUTTON_NOTE = 3;
    public static final int BUTTON_SETTINGS = 4;
    public static final int BUTTON_DAY = 4;
    public static final int BUTTON_WEEK = 5;
    public static final int BUTTON_AGENDA = 7;
    public static final int BUTTON_MONTH = 6;
    public static final int BUTTON_COLUMN_WEEK = 8;
    public static final int BUTTON_YEAR = 9;
    public static final int _BUTTONS = 8;

    /**
     * View ids given to the action bar, tag filter indicator and tab bar so the RelativeLayout
     * rules in onCreate can place other views BELOW, ABOVE or LEFT_OF them. In the anchor
     * variables of onCreate, 0 stands for aligning to the parent instead of to one of these.
     */
    public static final int ID_ACTION_BAR = 10000;
    public static final int ID_TAG_FILTER = 10001;
    public static final int ID_TAB_BAR = 10002;

    /**
     * How a tag filter combines its tags. The value comes from the pref named by the filter key
     * plus TAG_FILTER_MODE_SUFFIX and is handed to MainActivityUtils.filterByTags by
     * applyTagFilter. TAG_FILTER_MODE_LABELS is indexed by these values, so its order must stay
     * OR, AND, NOT.
     */
    public static final int TAG_FILTER_MODE_OR = 0;
    public static final int TAG_FILTER_MODE_AND = 1;
    public static final int TAG_FILTER_MODE_NOT = 2;
    public static final int[] TAG_FILTER_MODE_LABELS = new int[] {
            R.string.label_filter_or,
            R.string.label_filter_and,
            R.string.label_filter_not
    };
    /**
     * A tag filter key K stores its tag list under K and its combine mode under K followed by this
     * suffix, as read in updateTagFilter.
     */
    public static final String TAG_FILTER_MODE_SUFFIX = "Mode";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes. onResume applies the default view and the
     * switch-to-today setting only when more than this has passed since appLastUsageTime, which
     * onPause writes and a startup launch resets to 0.
     */
    public static final long TREAT_AS_STARTUP_DELAY = 30 * 60 * 1000;

    /**
     * MODE_YEAR counts as a calendar mode because doGoToDate sets it while the calendar picker
     * covers the date view, and the calendar tab must stay active then.
     */
    public static boolean isCalendarMode(int mode) {
        return (mode == MODE_X_DAY ||
                mode == MODE_MONTH ||
                mode == MODE_AGENDA ||
                mode == MODE_YEAR);
    }

    ContentResolver mContentResolver;
    Prefs mPrefs;
    RatioPrefs mRatioPrefs;
    public Prefs getPrefs() {
        return mPrefs;
    }
    public RatioPrefs getRatioPrefs() {
        return mRatioPrefs;
    }
    private DayListView mDayView;
    CalendarController mController;
    public Handler mHandler;
    ModelLoader mModelLoader;
    public CoordinatorLayout mContentView;
    /**
     * The coordinator layout from PopupEngine.wrapContentCoordinatorLayout doubles as the popup
     * wrapper; PopupEngine.getContainerFromWrapper is called with it to show full-screen controls
     * and to dismiss open menus.
     */
    public View getPopupWrapper() {
        return mContentView;
    }
    public ActionBarEx getActionBarEx() {
        return mActionBar;
    }
    public TabBarEx getTabBarEx() {
        return mTabBar;
    }
    public SearchControls getSearchControls() {
        return mSearchControls;
    }
    public ModelLoader getLoader() {
        return mModelLoader;
    }

    /**
     * Returns the day count kept for the current 7-day mode.
     */
    public int getNumDays() {
        return getNumDays(m7DayMode);
    }

    /**
     * Each 7-day mode keeps its own count: LIST reads mNumDays, DAY reads mNumDaysDayMode, and any
     * other value falls through to mNumDaysHourMode. Moving from a 7-day week to the single-day
     * layout and back therefore restores 7 rather than carrying 1 over.
     */
    public int getNumDays(int mode7Day) {
        return mode7Day == Prefs.XDAY_MODE_LIST ? mNumDays : (mode7Day == Prefs.XDAY_MODE_DAY ? mNumDaysDayMode : mNumDaysHourMode);
    }

    /**
     * mLastCalendarMode remembers the last date mode so the calendar tab, the back path and the
     * idle reset can return to it from a list view. mVisibleIndex is the child of
     * mMainViewContainer that holds the main view, and mCurrentDay is a Julian day number.
     */
    int mViewMode;
    int mNumDays;
    int mNumDaysHourMode;
    int mNumDaysDayMode;
    int mLastCalendarMode;
    int mVisibleIndex;
    int mCurrentDay;

    /**
     * Replaced by updateViewMode on every rebuild; most menu commands, data refreshes and back
     * presses are forwarded to it.
     */
    BaseMainView mMainView;
    /**
     * In X_DAY and MONTH modes it holds the calendar picker panel at index 0 and the main view
     * after it; in other modes only the main view.
     */
    MultipleViewsScrollContainer mMainViewContainer;
    RelativeLayout mCalendarContainer;
    RelativeLayout mMainLayout;
    AutoResizeButton mCurrentFilter;

    /**
     * Stack of earlier view states, pushed by setViewMode and popped by the back key; it is saved
     * and restored across recreation under viewHistory. mBackPushed is set on back key down, so
     * onKeyUp only reacts to a back press whose down event reached this activity.
     */
    ArrayList<MainActivityUtils.ViewHistoryElement> mHistory;
    boolean mBackPushed;
    long mBackToastShown;
    /**
     * Created by addOptionalButtons; its running animation is cancelled there and in onPause
     * before the button is dropped.
     */
    public ActionBarEx.BarButton mSyncButton;
    public boolean mSyncInProgress;

    /**
     * Pending intent results. parseViewAction and parseEditAction fill them, onCreate or
     * onNewIntent sets the view mode from them, and onResume acts on the first one that is set and
     * resets it to -1, false or null so it runs once. mTaskFilter is instead applied by
     * updateViewMode when it builds the task list.
     */
    private ModelTask.TaskFilter mTaskFilter = null;
    private ModelTask.TaskFilter mEditTaskFilter = null;
    private long mViewEventId = -1;
    private long mViewTaskId = -1;
    private long mViewNoteId = -1;
    private long mEditTaskId = -1;
    private boolean mNewEvent = false;
    private boolean mNewNote = false;
    private boolean mNewItem = false;
    private Bundle mNewEventExtras;
    private long mIntentEventStartMillis = -1;
    private long mIntentEventEndMillis = -1;
    /**
     * True when an intent already chose the mode and day, so the idle-reset branch of onResume
     * leaves them alone; that branch clears it again.
     */
    private boolean mOpenedWithParam;

    /**
     * Stores numDays in the slot of the current 7-day mode and reports whether anything changed.
     * With m7DayMode DAY and mNumDaysDayMode already 1, setNumDays(1) returns false and writes
     * nothing. It neither saves prefs nor rebuilds the view; setViewMode does both after calling
     * it.
     */
    public boolean setNumDays(int numDays) {
        if (getNumDays() == numDays)
            return false;
        if (m7DayMode == Prefs.XDAY_MODE_LIST)
            mNumDays = numDays;
        else if (m7DayMode == Prefs.XDAY_MODE_DAY)
            mNumDaysDayMode = numDays;
        else
            mNumDaysHourMode = numDays;

        return true;
    }

    public CalendarController getController() {
        return mController;
    }
    public BaseMainView getMainView() {
        return mMainView;
    }

    /**
     * Calendar picker shown in the side panel of X_DAY and MONTH modes and by doGoToDate.
     */
    CalendarListView mCalendarView;

    public ArrayList<Long> getTagFilter() {
        return mTagFilter;
    }
    public int getTagFilterMode() {
        return mTagFilterMode;
    }
    /**
     * Tag ids of the active filter and its combine mode, loaded by updateTagFilter for the main
     * view's filter key. An empty list turns filtering off in applyTagFilter, and an id of 0 in it
     * selects items that have no tags.
     */
    ArrayList<Long> mTagFilter;
    int mTagFilterMode;

    public ArrayList<ParcelablePair<Boolean, String>> getClipboard() {
        return mClipboard;
    }
    /**
     * Entries shown by the tag filter indicator through updateClipboard; saved and restored under
     * clipboard.
     */
    ArrayList<ParcelablePair<Boolean, String>> mClipboard;

    public boolean isMultiselect() {
        return mMultiSelect;
    }
    TextView mMultiselectStatus;
    /**
     * While true, taps toggle items instead of opening them. Each selected item is stored as a
     * pair of its model class name and unique id, which is what countMultiselectItemTypes counts
     * and isMultiselected compares by equality.
     */
    boolean mMultiSelect;
    public ArrayList<ParcelablePair<String, String>> getMultiselectedItems() {
        return mMultiselectedItems;
    }
    ArrayList<ParcelablePair<String, String>> mMultiselectedItems;
    /**
     * mSortControls and mSearchControls are non-null only while their full-screen control is open;
     * their presence changes how initMainMenu builds the menu and how itemSelected routes a
     * choice.
     */
    ActionBarEx mActionBar;
    ClipTagFilterIndicatorView mTagFilterIndicator;
    TabBarEx mTabBar;
    TabBarEx mCalendarTabBar;
    ItemPreviewContainerNew mItemPreview;
    SortControls mSortControls;
    SearchControls mSearchControls;
    LinearLayout mCurrentFilterContainer;


    /**
     * Width left for the filler control, computed in the action bar's onMeasure and then used as
     * the exact width of mCurrentFilterContainer.
     */
    int mActionBarWidth;

    /**
     * Builds the screen in a fixed order: prefs, controller and theme; then restored or fresh
     * state; then the view mode from prefs and the launching intent; then the layout; and last the
     * floating button, bottom sheet and permission request. updateViewMode needs mViewMode, the
     * containers and both bars to exist, so it runs only after the layout is complete.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Utils.initLocale(this);
        // Installed before the rest of setup so failures during it already reach the custom
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new Utils.CustomExceptionHandler(this));

        mPrefs = Prefs.getInstance(this);
        mRatioPrefs = RatioPrefs.getInstance(this);
        mController = CalendarController.getInstance(this);
        mHandler = new Handler();
        mContentResolver = getContentResolver();
        ThemePrefs themePrefs = ThemePrefs.getInstance(this);
        // Only a fresh start checks the support link, so recreation does not open the conversation
        // again. Posting defers it until onCreate has returned and the window exists.
        if (state == null){
            if (getIntent().getData()!=null && getIntent().getData().equals(Uri.parse("gardaza://open_support"))){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> startupConfig = new HashMap<>();
                        Helpshift.showConversation(MainActivity.this, startupConfig);
                    }
                });
            }
        }
        // setTheme runs before any view is created so the chosen style applies to all of them.
        // With appDarkBgFix set, the dark theme is used whatever the light setting says.
        if (!mPrefs.getBoolean("appDarkBgFix")) {
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !Utils.isKindle()) {
                setTheme(themePrefs.isLight()
                        ? R.style.MainThemeLight
                        : R.style.MainThemeDark);
            } else if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
                setTheme(themePrefs.isLight()
                        ? R.style.MainThemeLight
                        : R.style.MainThemeDark);
            } else {
                setTheme(themePrefs.isLight()
                        ? R.style.MainThemeLight
                        : R.style.MainThemeDark);
            }
        }
        else {
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !Utils.isKindle())
                setTheme(R.style.MainThemeDark);
            else if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB))
                setTheme(R.style.MainThemeDark);
            else
                setTheme(R.style.MainThemeDark);
        }

        // Created before any main view because the views load their models through getLoader.
        mModelLoader = new ModelLoader(this);

        // A tapped day becomes the current day of the main view, and the container flings back
        // from the picker panel to it.
        mCalendarView = new CalendarListView(this, this, false, 1) {
            @Override
            public void onDayTapped(int dayNumber) {
                switchCurrentDay(dayNumber);
                mMainViewContainer.doManualFling(true);
            }
        };
        mCalendarView.getBoxLines().set(false, false, true, false);
        NavAssistView wrapper = new NavAssistView(this);
        wrapper.setTexts(
                null,
                getString(R.string.label_calendar),
                getString(R.string.label_back)
        );
        // appendToView returns the wrapping container; that wrapper, not the list itself, is what
        // updateViewMode places at index 0 and what doGoToDate makes visible.
        mCalendarContainer = wrapper.appendToView(mCalendarView, true);

        // One preview container is reused; openModel gives it a new model and puts it into a fresh
        // pointer popup each time.
        mItemPreview = new ItemPreviewContainerNew(this);
        mItemPreview.setFullScreen(true);

        // The result is discarded; the call only makes sure the shared weather instance has been
        // requested before the views start.
        Weather.getInstance(this);

        // Reads back what onSaveInstanceState stored under the same keys. A failure is logged, and
        // any field not yet read keeps its default of null or false.
        if (state != null){
            try {
                mHistory = state.getParcelableArrayList("viewHistory");
                mMultiSelect = state.getBoolean("multiselect");
                mMultiselectedItems = state.getParcelableArrayList("multiselectedItems");
                mClipboard = state.getParcelableArrayList("clipboard");
            }
            catch (Exception ex) {
                Log.e("PIA3",
                        "onCreate() savedInstanceState", ex);

            }

            // Posted so audio recording resumes after the activity has finished creating.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio.resumeRecordingIfNeeded(MainActivity.this);
                }
            });
            Backup.reschedule(this);
        }
        else {
            // Fresh start: empty history, selection and clipboard.
            mHistory = new ArrayList<MainActivityUtils.ViewHistoryElement>();
            Backup.reschedule(this);

            mMultiSelect = false;
            mMultiselectedItems = new ArrayList<ParcelablePair<String, String>>();
            mClipboard = new ArrayList<ParcelablePair<Boolean, String>>();

            Intent intent = getIntent();
            // A missing startup extra counts as a startup; the relaunches in updateDemo and
            // onThemeChanged put false and so skip this block.
            boolean startup = intent != null
                    ? intent.getBooleanExtra("startup", true)
                    : false;

            if (startup) {
                // Zeroing appLastUsageTime makes onResume see far more than TREAT_AS_STARTUP_DELAY
                // since last use, so the default view is applied on this launch; sync of the
                // accounts and the maintenance broadcast also run only here.
                mPrefs.setLong("appLastUsageTime", 0);
                Sync.triggerSync(this, "account_type!=0");
                sendBroadcast(new Intent("com.gardaza.ACTION_DO_MAINTENANCE"));
            }
            AppRater.triggerRater(this);
        }

        // Window features have to be requested before setContentView, which is why this comes
        // before the layout is built.
        requestWindowFeature(1);

        // General setup
        mViewMode = mPrefs.getInt("appViewMode");
        // The single-day count is not read from prefs and always starts at 1. If the saved day was
        // today when it was last set and the date has moved on since, the view opens on the new
        // today; a day picked in the past or future stays as saved.
        mNumDays = mPrefs.getInt("appNumDays");
        mNumDaysHourMode = mPrefs.getInt("appNumDaysHourMode");
        mNumDaysDayMode = 1;
        mLastCalendarMode =  mPrefs.getInt("appLastCalendarMode");
        mCurrentDay = mPrefs.getInt("appCurrentDay1");
        m7DayMode = mPrefs.getInt("XDayMode7");
        int todayJD = UtilsDate.getTodayJulianDay();
        if (mPrefs.getBoolean("appCurrentDateWasToday") && mCurrentDay != todayJD) {
            mCurrentDay = todayJD;
        }

        mTaskFilter = null;
        // Only a fresh start reads the launching intent; after recreation the restored state wins.
        // A VIEW intent is tried as an iCalendar file first, then as an item or time link; with no
        // time in it, the note list opens when a note id was parsed and the task list otherwise,
        // taking a taskFilter extra when present.
        if (state == null) {
            String action = getIntent().getAction();
            if(Intent.ACTION_VIEW.equals(action)) {
                if (parseViewIcs(getIntent())) {
                }
                else {
                    // An event or time link opens the last calendar mode on that day, and
                    // mOpenedWithParam keeps onResume from replacing that choice with the default
                    // view.
                    long time = parseViewAction(getIntent());
                    if (time != -1) {
                        mCurrentDay = UtilsDate.getJulianDay(time);
                        mViewMode = mLastCalendarMode;
                        mOpenedWithParam = true;
                    }
                    else {
                        Intent intent = getIntent();
                        mViewMode = (mViewNoteId == -1 ? MODE_TASK : MODE_NOTE);
                        if (intent.hasExtra("taskFilter"))
                            mTaskFilter = new ModelTask.TaskFilter(intent.getStringExtra("taskFilter"));
                    }
                }
            }
            else if(Intent.ACTION_EDIT.equals(action)) {
                // An event link moves to the event's day; other edit targets only set pending
                // flags that onResume acts on.
                long time = parseEditAction(getIntent());
                if (time != -1) {
                    mCurrentDay = UtilsDate.getJulianDay(time);
                    mViewMode = mLastCalendarMode;
                    mOpenedWithParam = true;
                }
            }
            else if (Intent.ACTION_MAIN.equals(action)){
                parseMainAction( getIntent() );
            }
            else {
                processSendActions(getIntent());
            }
        }

        // The RelativeLayout holds the bars and the main container; the coordinator around it also
        // holds the floating button and bottom sheet and serves as the popup wrapper.
        mContentView = PopupEngine.wrapContentCoordinatorLayout(mMainLayout = new RelativeLayout(this));
        setContentView(mContentView);

        boolean isLandscape = Utils.isLandscape(this);
        boolean isTablet = Utils.isTablet(this);
        // abActionBarPos 0 puts the action bar at the top. abViewSelectorPos 2 makes the tab bar
        // follow the action bar's side; otherwise the value 1 sets tabBarLeft.
        boolean actionBarLeft = mPrefs.getInt("abActionBarPos") == 0;
        boolean dynamicTabBar = mPrefs.getInt("abViewSelectorPos") == 2;
        boolean tabBarLeft;
        if (dynamicTabBar)
            tabBarLeft = actionBarLeft;
        else
            tabBarLeft = (mPrefs.getInt("abViewSelectorPos") == 1);
        boolean tabBarText = mPrefs.getBoolean("abShowViewName");

        ArrayList<TabBarEx.TabButtonInfo> buttons = new ArrayList<TabBarEx.TabButtonInfo>();
        // isLocked is passed to the task, note and contact buttons but not to the calendar button,
        // matching tabClicked, which sends any locked tap except on the calendar tab to the
        // purchase screen.
        boolean locked = isLocked();
        if (mPrefs.getBoolean("abViewCalendar")) {
            buttons.add(
                    new TabBarEx.TabButtonInfo(this,
                            BUTTON_CALENDAR,
                            R.drawable.btn_calendar,
                            (tabBarText ? R.string.label_calendar : 0), false));
        }

        if (mPrefs.getBoolean("abViewTasks")) {
            buttons.add(
                    new TabBarEx.TabButtonInfo(this,
                            BUTTON_TASK,
                            R.drawable.btn_tasks,
                            (tabBarText ? R.string.label_tasks : 0), locked)
            );
        }
        if (mPrefs.getBoolean("abViewNotes")) {
            buttons.add(
                    new TabBarEx.TabButtonInfo(this,
                            BUTTON_NOTE,
                            R.drawable.btn_notes,
                            (tabBarText ? R.string.label_notes : 0), locked)
            );
        }
        if (mPrefs.getBoolean("abViewContacts")) {
            buttons.add(
                    new TabBarEx.TabButtonInfo(this,
                            BUTTON_CONTACT,
                            R.drawable.ic_contacts,
                            (tabBarText ? R.string.label_contacts : 0), locked)
            );
        }
        // With at most one tab, or a tab bar that follows the action bar, the tab bar is shrunk to
        // size 0 and the action bar keeps the menu; otherwise the action bar hides its menu and
        // the tab bar's menu is used. Example: calendar and tasks enabled with abViewSelectorPos 0
        // gives two buttons and a separate tab bar that carries the menu.
        boolean singleTabBar = (buttons.size() <= 1 || dynamicTabBar);

        // actionBarAnchoredId is the view the content area is placed below and tabBarAnchoredId
        // the view the tag filter sits above. A 0 means no bar to anchor to at that edge in
        // landscape, where the tab bar moves to the right side, so the parent edge is used
        // instead.
        int actionBarAnchoredId = (actionBarLeft
                ? ID_ACTION_BAR
                : (isLandscape ? 0 : ID_TAB_BAR));
        int tabBarAnchoredId = (tabBarLeft
                ? (isLandscape ? 0 : ID_TAB_BAR)
                : ID_ACTION_BAR);


        // params1 pins a full-width bar to the top and params2 to the bottom; in landscape with a
        // separate tab bar, params2 also stops left of the tab bar so the two do not overlap.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (isLandscape && !singleTabBar)
            params2.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The landscape tab bar runs down the right edge from the action bar to the far edge:
        // BELOW the action bar when that sits on top, ABOVE it when it sits at the bottom.
        params3.addRule(actionBarLeft
                ? RelativeLayout.BELOW
                : RelativeLayout.ABOVE,

                ID_ACTION_BAR);
        if (!singleTabBar)
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (!actionBarLeft)
            params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // mActionBarWidth is the offered width minus the right-side tab bar (only when the action
        // bar is at the bottom in landscape with a separate tab bar) minus three or four 10-unit
        // gaps. If Utils.scale(this, 10) gives 30 pixels, a 1080-wide bar with a single tab bar
        // leaves 1080 - 4 * 30 = 960, and the calendar tab bar gets min(150, 960) = 150.
        mActionBar = new ActionBarEx(this, mContentView, actionBarLeft, this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                mActionBarWidth = maxWidth -
                        ((actionBarLeft || !isLandscape || singleTabBar) ? 0 : mTabBar.getSize()) -
                        (singleTabBar ? 4 : 3) * Utils.scale(MainActivity.this, 10);

                if (mCalendarTabBar != null) {
                    int requiredSize = 5 * Utils.scale(MainActivity.this, 10);
                    mCalendarTabBar.setLength(Math.min(requiredSize, mActionBarWidth));
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            // Both bars rebuild the menu just before it opens, so it reflects the current mode and
            // whether multiselect, search or sort is active.
            @Override
            protected void menuWillShow() {
                initMainMenu();
            }
        };
        // A separate tab bar carries the menu, so the action bar's own menu button is hidden.
        if (!singleTabBar)
            mActionBar.hideMenu();
        // Evenly spread buttons only on portrait phones; landscape and tablets keep the default
        // spacing.
        mActionBar.setEvenButtons(!isLandscape && !isTablet);

        mActionBar.setLayoutParams(actionBarLeft ? params1 : params2);
        mActionBar.setId(ID_ACTION_BAR);

        // In landscape the tab bar sits on the right; in portrait tabBarLeft puts it at the bottom
        // and otherwise at the top.
        mTabBar = new TabBarEx(
                this,
                mContentView,
                this,
                this,
                (isLandscape
                        ? TabBarEx.Position.RIGHT
                        : (tabBarLeft
                        ? TabBarEx.Position.BOTTOM
                        : TabBarEx.Position.TOP))) {
            @Override
            protected void menuWillShow() {
                initMainMenu();
            }
        };

        mTabBar.setLayoutParams(isLandscape ? params3 : (tabBarLeft ? params2 : params1));
        mTabBar.setId(ID_TAB_BAR);

        if (singleTabBar)
            mTabBar.getMenu().setVisibility(View.GONE);

        TabBarEx.TabButton calendarButton;
        mTabBar.setButtons(buttons);

        // Long-pressing the calendar tab or any calendar layout button opens the calendar picker
        // through doGoToDate.
        View.OnLongClickListener longClickGoToDate = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                doGoToDate();
                return true;
            }
        };
        // The calendar tab is optional (abViewCalendar), so getButton may return null here.
        // setExtraDrawer makes drawTabButton paint today's day onto the button.
        calendarButton = mTabBar.getButton(BUTTON_CALENDAR);
        if (calendarButton != null) {
            calendarButton.setOnLongClickListener(longClickGoToDate);
            calendarButton.setExtraDrawer(this);
        }

        // A single tab or a following tab bar collapses to size 0; otherwise, without labels in
        // portrait, the bar is switched to its no-text form.
        if (buttons.size() <= 1 || dynamicTabBar)
            mTabBar.setSize(0);
        else if (!tabBarText && !isLandscape)
            mTabBar.setNoText();


        mMainLayout.addView(mActionBar);
        mMainLayout.addView(mTabBar);

        // Second bar with the calendar layouts; updateViewButtons keeps its active button in step
        // with the mode.
        mCalendarTabBar = new TabBarEx(this,
                mContentView,
                this,
                this,
                (actionBarLeft
                        ? TabBarEx.Position.TOP
                        : TabBarEx.Position.BOTTOM));
        mCalendarTabBar.setButtons(new TabBarEx.TabButtonInfo[]{
                new TabBarEx.TabButtonInfo(this, BUTTON_DAY, R.drawable.btn_day, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_WEEK, R.drawable.btn_week, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_COLUMN_WEEK, R.drawable.btn_week, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_MONTH, R.drawable.btn_month, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_AGENDA, R.drawable.btn_agenda, 0)
        });
        TabBarEx.TabButton b;
        int[] buttonIdsCalendar = new int[] {
                BUTTON_DAY, BUTTON_WEEK, BUTTON_COLUMN_WEEK, BUTTON_MONTH, BUTTON_AGENDA
        };
        // Every id here is one of the five buttons set just above, so getButton returns a button
        // for each and no null check is needed.
        for (int id : buttonIdsCalendar) {
            b = mCalendarTabBar.getButton(id);
            b.setOnLongClickListener(longClickGoToDate);
        }

        mCalendarTabBar.getMenu().setVisibility(View.GONE);
        mCalendarTabBar.setSize(mActionBar.MIN_BUTTON_SIZE);
        // Forced to exactly mActionBarWidth by MIN_BUTTON_SIZE whatever the parent offers, so the
        // filter title fills the gap between action bar buttons.
        mCurrentFilterContainer = new LinearLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.makeMeasureSpec(mActionBarWidth,
                        MeasureSpec.EXACTLY);
                int height = MeasureSpec.makeMeasureSpec(mActionBar.MIN_BUTTON_SIZE,
                        MeasureSpec.EXACTLY);

                super.onMeasure(width, height);
            }
        };
        // Shows the active list filter's icon and name, set through onFilterChange; text is sized
        // between 14 and 26 scaled units on a single line ending in an ellipsis.
        mCurrentFilter = new AutoResizeButton(this);
        mCurrentFilter.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        mCurrentFilter.setBackgroundDrawable(themePrefs.getButtonBg());
        mCurrentFilter.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        mCurrentFilter.setMaxTextSize(Utils.scale(this, 26));
        mCurrentFilter.setMinTextSize(Utils.scale(this, 14));
        mCurrentFilter.setSingleLine();
        mCurrentFilter.setEllipsize(TextUtils.TruncateAt.END);
        mCurrentFilter.setPadding(
                Utils.scale(this, 8),
                0,
                Utils.scale(this, 8),
                0
        );
        // Tapping the filter title gives the main view the same chance to step back that the back
        // key gives it in onKeyUp.
        mCurrentFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainView.consumeBackButton();
            }
        });
        mCurrentFilterContainer.addView(mCurrentFilter);

        // Strip showing the tag filter and clipboard: in landscape a column left of the tab bar
        // below the top anchor, in portrait a row above the tab bar anchor.
        mTagFilterIndicator = new ClipTagFilterIndicatorView(this);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                isLandscape
                        ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : RelativeLayout.LayoutParams.MATCH_PARENT,
                isLandscape
                        ? RelativeLayout.LayoutParams.MATCH_PARENT
                        : RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        if (isLandscape) {
            if (actionBarAnchoredId != 0)
                params4.addRule(RelativeLayout.BELOW, actionBarAnchoredId);
            else
                params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params4.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);
        }
        else
            params4.addRule(RelativeLayout.ABOVE, tabBarAnchoredId);
        mTagFilterIndicator.setLayoutParams(params4);
        mTagFilterIndicator.setId(ID_TAG_FILTER);
        mMainLayout.addView(mTagFilterIndicator);

        // Swiping is allowed only while the picker panel is showing, so the user can swipe back to
        // the main view but not away from it; the tab highlight is refreshed after each switch.
        mMainViewContainer = new MultipleViewsScrollContainer(this) {
            @Override
            protected void onViewSwitched(int index) {
                super.onViewSwitched(index);

                mVisibleIndex = index;
                setSwipeEnabled(getChildAt(mVisibleIndex) != mMainView);
                updateViewButtons();
            }
        };
        // The container fills the space below the top anchor and before the tag filter indicator;
        // in landscape it also stays above the tab bar anchor.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        if (actionBarAnchoredId != 0)
            params.addRule(RelativeLayout.BELOW, actionBarAnchoredId);
        else
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(isLandscape ? RelativeLayout.LEFT_OF : RelativeLayout.ABOVE, ID_TAG_FILTER);
        if (isLandscape && tabBarAnchoredId != 0)
            params.addRule(RelativeLayout.ABOVE, tabBarAnchoredId);

        mMainViewContainer.setLayoutParams(params);
        mMainViewContainer.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MAIN));
        mMainViewContainer.setSwipeEnabled(false);
        mMainLayout.addView(mMainViewContainer);

        // These need the bars, indicator and container built above; updateViewMode creates the
        // first main view.
        initViewButtons();
        updateViewMode();

        checkInstance(state);
        // Search is reopened 100 ms later with the saved text, after the action bar has been laid
        // out, since SearchControls is sized from its measured height.
        if (state != null && state.containsKey("searchText")) {
            final String text = state.getString("searchText");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doSearch(text);
                }
            }, 100);
        }

        // Restores the preview pair written by onSaveInstanceState.
        if (state != null)
            mPreviewItem =
                    (ParcelablePair<String, String>) state.getParcelable("previewItem");

        // List modes keep the action bar visible (see updateActionBar), so only they get a shadow
        // along its edge.
        if ( ! isCalendarMode( mViewMode ) ) {
            ShadowView topShadowView = new ShadowView(this, actionBarLeft ?
                    ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
            topShadowView.setupRelativeLayoutParams(mActionBar.getId());
            mMainLayout.addView(topShadowView);
        }

        // Shadow along the tab bar's inner edge, pointing away from it: leftward in landscape,
        // upward for a bottom bar, downward for a top bar.
        ShadowView bottomShadowView = new ShadowView(
                this,
                isLandscape ?
                        ShadowView.Direction.RIGHT_TO_LEFT :
                        (tabBarLeft ?
                                ShadowView.Direction.BOTTOM_TO_TOP :
                                ShadowView.Direction.TOP_TO_BOTTOM));
        bottomShadowView.setupRelativeLayoutParams(mTabBar.getId());
        mMainLayout.addView(bottomShadowView);
        // The floating button starts hidden and showFab reveals it once the bottom sheet has been
        // added.
        addFloatingButton();
        addBottomSheet();
        showFab();

        // Calendar, contacts and location are requested together; POST_NOTIFICATIONS is added on
        // API 33 and later, where posting notifications needs a runtime grant. A denial is only
        // logged.
        List<String> permissionsNeeded = new ArrayList<>();
        permissionsNeeded.add(Manifest.permission.READ_CALENDAR);
        permissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
        permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        permissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
        permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        delayedRequestPermission(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), new Runnable() {
            @Override
            public void run() {
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.d("PIA3","delayedRequestPermission() Permission denied");
            }
        });
    }

    /**
     * On a fresh start, refreshes the birthday calendar, registers for push and runs at most one
     * step of the first-run chain per launch: no onboarding only logs; the first launch time is
     * stamped next; on a later launch the email subscription prompt is marked and shown after 1 s;
     * after that the old-accounts notice is shown whenever old accounts remain. Beta expiration is
     * checked on every creation, restored or not.
     */
    private void checkInstance( Bundle state )
    {
        if (state == null) {
            ActionContact.refreshBirthdayCalendar(this);

            if (!mPrefs.getBoolean("appOnboardLaunchStatus")) {
                GardaZaLog.logInfo(
                        "onboard",
                        "Redirect to Welcome screen"
                );
            }
            else if (mPrefs.getLong("appFirstLaunchTime") == 0) {
                mPrefs.setLong("appFirstLaunchTime", System.currentTimeMillis());
            }
            else if (!mPrefs.getBoolean("appEmailSubscription")) {
                mPrefs.setBoolean("appEmailSubscription", true);

                mHandler.postDelayed(
                        MainActivityUtils.getEmailSubscriptionMessageRunnable(this),
                        1000
                );
            }
            else if ( MainActivityUtils.hasOldAccounts(this) ) {
                mHandler.postDelayed(
                        MainActivityUtils.getOldAccountsMessageRunnable(this),
                        1000
                );
            }
            MainActivityUtils.registerGcm( this );

        }

        MainActivityUtils.checkBetaExpiration( this );
    }

    /**
     * Adds the add button at the bottom end of the coordinator, hidden until showFab. The margin
     * toward the tab bar grows by the bar's size so the button clears it: in landscape the end
     * margin is size + 5, in portrait the bottom margin is size + 10. If the icon cannot be loaded
     * the method returns before the button is added to the layout.
     */
    private void addFloatingButton() {
        Configuration config = getResources().getConfiguration();
        int mode = config.orientation;

        floatingActionButton = new FloatingActionButton(this);
        //Create layout parameters for FAB
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);

        //Set gravity of fab to bottom of screen, to right side
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(
                5,
                5,
                (mode == Configuration.ORIENTATION_LANDSCAPE
                        ? mTabBar.getSize() + 5
                        : 50),
                (mode == Configuration.ORIENTATION_PORTRAIT
                        ? mTabBar.getSize() + 10
                        : 60)
        );

        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_add);
        }
        catch (Exception ex) {
            Log.e("PIA3", "addFloatingButton()", ex);
            return;
        }

        // The icon is tinted with the main background color and the button with the icon color, so
        // it reads as an inverted icon in any theme.
        DrawableCompat.setTint(drawable, ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));

        floatingActionButton.setImageDrawable(drawable);
        floatingActionButton.setLayoutParams(params);
        floatingActionButton.setImageTintList(ColorStateList.valueOf(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN)));
        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS)));
        floatingActionButton.setUseCompatPadding(true);
        floatingActionButton.setVisibility(View.GONE);
        // An open popup menu is closed first. In the task and contact lists the new item takes the
        // list's active filter; every other mode opens the creation menu.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(getPopupWrapper());
                if (container != null) {
                    container.dismissMenu();
                }
                switch (mViewMode) {
                    case MainActivity.MODE_TASK:
                        {
                            if (mMainView instanceof MainViewTask) {
                                ActionTask.newTask(MainActivity.this, ((MainViewTask) mMainView).mTaskAdapter.getActiveFilter());
                            }
                        }
                        break;

                    case MainActivity.MODE_CONTACT:
                        {
                            if (mMainView instanceof MainViewContact) {
                                ActionContact.newContact(MainActivity.this, ((MainViewContact) mMainView).mContactAdapter.getActiveFilter());
                            }
                        }
                        break;

                    default:
                        {
                            popupMenu();
                        }
                }
            }
        });

        mContentView.addView(floatingActionButton, params);
    }

    FloatingActionButton floatingActionButton;
    private BottomSheetBehavior bottomSheetBehavior;


    /**
     * In a date view the menu offers event, task and note when tasks or notes are allowed in that
     * mode; otherwise a new event for the current day starts at once. In the note list it offers a
     * note or a voice note. The ids 8500, 8000, 8002 and 8006 only link these entries to the
     * listener below.
     */
    private void popupMenu(){
        PopupMenu popup = new PopupMenu(this, floatingActionButton, Gravity.NO_GRAVITY);
        popup.setGravity(Gravity.CENTER);

        if(mMainView!=null && mMainView.isDateView()){



            if(isTaskDisplayAllowed() || isNoteDisplayAllowed()) {

                ArrayList<String> menuItems = new ArrayList<>();

                popup.getMenu().add(Menu.NONE, 8500, 1, R.string.menu_new_event);
                popup.getMenu().add(Menu.NONE, 8000, 2, R.string.menu_new_task);
                popup.getMenu().add(Menu.NONE, 8002, 3, R.string.menu_new_note);

            }
            else {
                ActionEvent.newEvent(this, getCurrentDay());
            }

        }
        else //task/note
            if(mViewMode== MainActivity.MODE_NOTE && mMainView instanceof MainViewNote){
                popup.getMenu().add(Menu.NONE, 8002, 3, R.string.menu_new_note);
                popup.getMenu().add(Menu.NONE, 8006, 3, R.string.menu_new_voice_note);
            }

        // A date view creates the chosen item on the current day; the note list creates it with
        // the note view's active filter, and nothing is created when that filter is null.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item){

                if(mMainView!=null && mMainView.isDateView()) {

                    switch (item.getItemId()) {


                        case 8500:
                            ActionEvent.newEvent(MainActivity.this, getCurrentDay());
                            break;
                        case 8002:
                            ActionNote.newNote(MainActivity.this, getCurrentDay());
                            break;
                        case 8000:
                            ActionTask.newTask(MainActivity.this, getCurrentDay());
                            break;
                    }

                }
                else{
                    if(mViewMode==MODE_NOTE){
                        ModelNote.NoteFilter notefilter = null;
                        if(mMainView!=null)
                            notefilter = ((MainViewNote)mMainView).mNoteAdapter.getActiveFilter();
                            if(notefilter!=null)
                                switch (item.getItemId()){
                                    case 8006:
                                        ActionNote.newVoiceNote(MainActivity.this, notefilter);
                                        break;
                                    case 8002:
                                        ActionNote.newNote(MainActivity.this,notefilter);
                                }
                    }
                }
                return false;
            }
        });

        // Theme 2 wraps the context in the EventPopupMenuWhite style. MenuPopupHelper is used
        // instead of popup.show() so icons can be forced on, and the list background is set after
        // show() once the popup has built its list.
        ThemePrefs themePrefs = ThemePrefs.getInstance(this);
        Context context = null;
        if (themePrefs.getActiveTheme() == 2) {
            context = new ContextThemeWrapper(this, R.style.EventPopupMenuWhite);
        }
        MenuPopupHelper popupHelper = new MenuPopupHelper(
                context == null ? this : context,
                (MenuBuilder) popup.getMenu(),
                floatingActionButton
        );

        popupHelper.setGravity(Gravity.START);
        popupHelper.setForceShowIcon(true);
        popupHelper.show();
        ListView list = popupHelper.getListView();
        list.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN));

    }

    /**
     * X_DAY reads task1Day for a one-day view and taskMultiday otherwise; MONTH and AGENDA have
     * their own prefs; the task list always allows tasks and every other mode (contacts, notes,
     * year) does not. popupMenu uses this to decide whether to offer a choice of item.
     */
    public boolean isTaskDisplayAllowed(){
        boolean isTaskAlowed = true;

        switch (mViewMode) {
            case MODE_X_DAY:
                if (getNumDays() == 1)
                    isTaskAlowed = mPrefs.getBoolean("task1Day");
                else
                    isTaskAlowed = mPrefs.getBoolean("taskMultiday");
                break;
            case MODE_MONTH:
                isTaskAlowed = mPrefs.getBoolean("taskMonth");
                break;
            case MODE_AGENDA:
                isTaskAlowed = mPrefs.getBoolean("taskAgenda");
                break;

            case MODE_TASK:
                isTaskAlowed = true;
                break;

            default:
                isTaskAlowed = false;
                break;
        }

        return isTaskAlowed;
    }

    /**
     * Same rules with the note prefs; MODE_TASK returns true here as well, while the note list
     * itself returns false.
     */
    public boolean isNoteDisplayAllowed(){
        boolean isNoteAlowed = true;

        switch (mViewMode) {
            case MODE_X_DAY:
                if (getNumDays() == 1)
                    isNoteAlowed = mPrefs.getBoolean("note1Day");
                else
                    isNoteAlowed = mPrefs.getBoolean("noteMultiday");
                break;
            case MODE_MONTH:
                isNoteAlowed = mPrefs.getBoolean("noteMonth");
                break;
            case MODE_AGENDA:
                isNoteAlowed = mPrefs.getBoolean("noteAgenda");
                break;

            case MODE_TASK:
                isNoteAlowed = true;
                break;

            default:
                isNoteAlowed = false;
                break;
        }


        return isNoteAlowed;
    }
    /**
     * Keys must match the ones read in onCreate. The search text is saved only while search is
     * open, and its presence is what makes onCreate reopen search.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putParcelableArrayList("viewHistory", mHistory);

        state.putBoolean("multiselect", mMultiSelect);
        state.putParcelableArrayList("multiselectedItems", mMultiselectedItems);
        state.putParcelable("previewItem", mPreviewItem);

        state.putParcelableArrayList("clipboard", mClipboard);

        if (mSearchControls != null)
            state.putString("searchText", mSearchControls.getSearchText());
    }

    /**
     * Registers the observers, receivers and loader thread that onPause releases, asks every view
     * to reload, then acts on at most one pending intent result.
     */
    @Override
    public void onResume() {
        super.onResume();

        GardaZaLog.logInfo( "PIA3", "MainActivity.onResume" );

        // Registers this activity as handler 0 for the events named in getSupportedEventTypes;
        // onPause removes it.
        mController.registerFirstEventHandler(0, this);

        // The app's own events are always watched; the device calendar and contacts only when
        // their read permission is held.
        mContentResolver.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI,
                true, mObserver);
        if (hasPermission(new String[] {Manifest.permission.READ_CALENDAR}))
            mContentResolver.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI,
                    true, mObserver);
        if (hasPermission(new String[] {Manifest.permission.READ_CONTACTS}))
            mContentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    true, mObserver);

        mModelLoader.startBackgroundThread();
        IntentFilter intentFilter = new IntentFilter("com.gardaza.importer.ImportService.ACTION_REPORT_ERROR");
        intentFilter.addAction("com.gardaza.importer.ImportService.ACTION_REPORT_PROGRESS");
        registerReceiver(mImportStatusReceiver, intentFilter);
        intentFilter = new IntentFilter("com.gardaza.sync.net.SyncService.ACTION_REPORT_ERROR");
        intentFilter.addAction("com.gardaza.sync.net.SyncService.ACTION_REPORT_PROGRESS");
        intentFilter.addAction("com.gardaza.sync.net.SyncService.ACTION_REPORT_FINISH");
        intentFilter.addAction("com.gardaza.sync.net.SyncService.ACTION_PIO_EXPIRATION");
        registerReceiver(mSyncStatusReceiver, intentFilter);
        registerReceiver(mPIDataChangeReceiver,
                new IntentFilter("com.gardaza.provider.ACTION_DATA_CHANGED"));

        // Data may have changed while paused, so every resume refreshes the views.
        mController.sendEvent(this, CalendarController.EventType.DATA_CHANGED);

        View currentView = (View) getMainView();

        // The weather prerequisites are checked only while appOnboardLaunchStatus is false.
        boolean appOnboardStatus = mPrefs.getBoolean("appOnboardLaunchStatus");

        if (!appOnboardStatus) {
            checkWeatherRequirements();
        }

        // Pending results are tried in this order and each is reset after use: view event, view
        // task, view note, edit task, new event, new note, new item. The idle check at the end
        // runs only when none of them is pending.
        if(mViewEventId != -1 && mIntentEventStartMillis != -1 && mIntentEventEndMillis != -1) {
            // The event is looked up by id and start time; an instance that no longer exists is
            // silently skipped.
            ModelInstance instance =
                    ModelInstance.getInstance(this, mViewEventId, mIntentEventStartMillis);
            if (instance != null)
                openModel(instance, currentView);

            mViewEventId = -1;
            mIntentEventStartMillis = mIntentEventEndMillis = -1;
        }
        else if (mViewTaskId != -1) {
            BaseModel task = ModelTask.loadTask(this, mViewTaskId);
            if (task != null)
                openModel(task, currentView);
            mViewTaskId = -1;
        }

        else if (mViewNoteId != -1) {
            BaseModel note = ModelNote.loadNote(this, mViewNoteId);
            if (note != null)
                openModel(note, currentView);
            mViewNoteId = -1;
        }

        else if (mEditTaskId != -1) {
            // An edit task id of 0 comes from a tasks link with no id and means a new task in
            // mEditTaskFilter.
            if (mEditTaskId == 0) {
                ActionTask.newTask(this, mEditTaskFilter);
                mEditTaskFilter = null;
            }
            else {
                ActionTask.edit(this, mEditTaskId);
            }
            mEditTaskId = -1;
        }

        else if (mNewEvent) {
            // Extras from another app's insert request prefill the event; with none, a blank event
            // for today opens.
            if(mNewEventExtras!=null && mNewEventExtras.size()!=0) {
                ActionEvent.newEvent(this, mNewEventExtras);
            }
            else {
                ActionEvent.newEvent(this, UtilsDate.getTodayJulianDay());
            }
            mNewEvent = false;
            mNewEventExtras = null;
        }
        else if (mNewNote) {
            ActionNote.newNote(this, UtilsDate.getTodayJulianDay());
            mNewNote = false;
        }
        else if (mNewItem) {
            ActionUtils.newItem(this,UtilsDate.getTodayJulianDay());
            mNewItem = false;
        }
        else if (System.currentTimeMillis() - mPrefs.getLong("appLastUsageTime") >
                TREAT_AS_STARTUP_DELAY) {
            // More than TREAT_AS_STARTUP_DELAY since last use: with a default view set or
            // switch-to-today on, the view is reset unless an intent already chose one. Example:
            // appDefaultView VIEW_MONTH after an hour away opens the month on the saved day, or on
            // today when appSwitchToToday is set.
            int mode = mPrefs.getInt("appDefaultView");
            boolean switchToToday = mPrefs.getBoolean("appSwitchToToday");

            boolean changeMode = ((mode != Prefs.VIEW_NONE) || switchToToday);
            if (!mOpenedWithParam && changeMode) {
                GardaZaLog.logInfo( "PIA3", "Changing view to " + mode);
                int newMode;
                int newDays;
                int newCurrentDay;
                int new7DayMode;

                // Starts from the current values so that fields the default view does not name
                // pass through unchanged.
                newMode = mViewMode;
                newDays = getNumDays();
                newCurrentDay = switchToToday
                        ? UtilsDate.getTodayJulianDay()
                        : mCurrentDay;
                new7DayMode = m7DayMode;

                // VIEW_DAY gives one day in XDAY_MODE_DAY, VIEW_WEEK seven days in XDAY_MODE_LIST,
                // VIEW_WEEK2 seven days in XDAY_MODE_HOUR, and the others month, agenda, tasks,
                // contacts and notes. Any other value keeps the current mode.
                switch (mode) {
                    case Prefs.VIEW_DAY:
                        newMode = MODE_X_DAY;
                        newDays = 1;
                        new7DayMode = Prefs.XDAY_MODE_DAY;
                        break;

                    case Prefs.VIEW_WEEK:
                        newMode = MODE_X_DAY;
                        newDays = 7;
                        new7DayMode = Prefs.XDAY_MODE_LIST;
                        break;

                    case Prefs.VIEW_MONTH:
                    {
                        newMode = MODE_MONTH;
                    } break;

                    case Prefs.VIEW_AGENDA:
                        newMode = MODE_AGENDA;
                        break;

                    case Prefs.VIEW_TASK:
                        newMode = MODE_TASK;
                        break;

                    case Prefs.VIEW_CONTACT:
                        newMode = MODE_CONTACT;
                        break;

                    case Prefs.VIEW_NOTE:
                        newMode = MODE_NOTE;
                        break;

                    case Prefs.VIEW_WEEK2:
                        {
                            newMode = MODE_X_DAY;
                            newDays = 7;
                            new7DayMode = Prefs.XDAY_MODE_HOUR;
                        }
                        break;
                }

                // setViewMode pushes the previous view onto mHistory when something changed; that
                // entry is removed so back does not return to the view from before the idle reset.
                int size = mHistory.size();
                setViewMode(newMode,
                            newDays,
                            newCurrentDay,
                            new7DayMode);

                if (mHistory.size() > size) {
                    mHistory.remove(size);
                }
            }

            mOpenedWithParam = false;
        }
        // Redraws the tab bar so the day number drawn on the calendar button by drawTabButton
        // matches the date after a resume.
        if(mTabBar!=null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabBar.invalidate();
                }
            });
    }

    /**
     * VIEW intents change the view immediately here; EDIT intents only set pending state that the
     * following onResume acts on. Any exception is logged instead of propagating.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        try {
            if (Intent.ACTION_VIEW.equals(action)) {
                if (parseViewIcs(intent)) {
                }
                else {
                    // Without an event or time link the task or note list opens, a taskFilter
                    // extra is applied to it, and the time is taken from the intent's extras
                    // instead.
                    long time = parseViewAction(intent);
                    if (time == -1) {
                        setViewMode(
                                (mViewNoteId == -1 ? MODE_TASK : MODE_NOTE),
                                -1);
                        if (intent.hasExtra("taskFilter"))
                            ((MainViewTask)mMainView).setActiveFilter(
                                    new ModelTask.TaskFilter(intent.getStringExtra("taskFilter"))
                            );
                        time = UtilsDate.timeFromIntentInMillis(intent);
                        mOpenedWithParam = true;
                    }

                    // A valid time with no event id returns to the last calendar mode if a list is
                    // showing and moves to that day.
                    if (time != -1 && mViewEventId == -1 && mController != null) {
                        if ( ! isCalendarMode( mViewMode ) )
                            setViewMode(mLastCalendarMode);
                        switchCurrentDay(UtilsDate.getJulianDay(time));
                    }
                }
            }
            else if (Intent.ACTION_EDIT.equals(action)) {
                // mViewMode is set directly rather than through setViewMode, so no history entry
                // is pushed and the view is not rebuilt here.
                long time = parseEditAction(intent);
                if (time != -1) {
                    mCurrentDay = UtilsDate.getJulianDay(time);
                    mViewMode = mLastCalendarMode;
                    mOpenedWithParam = true;
                }
            }
            else if(Intent.ACTION_MAIN.equals(action)){
                parseMainAction( intent );
            }
            else {
                processSendActions(intent);
            }
        }
        catch (Exception ex) {
            Log.e("PIA3", "MainActivity.onNewIntent()", ex);
        }
    }

    /**
     * Three send forms create tasks: the auto-send action makes a task from EXTRA_TEXT, posts a
     * notification, moves the app to the back after 500 ms and cancels the notification after 2000
     * ms; a SEND with the voice self-note category starts a task for today; any other SEND with
     * text opens a task prefilled with it through newTaskNoSave.
     */
    private void processSendActions( Intent intent ) {
        String type = intent.getAction();

        if ("com.google.android.gm.action.AUTO_SEND".equals(type)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String taskText = intent.getExtras().getString(Intent.EXTRA_TEXT);
                    ActionTask.newTask(MainActivity.this, taskText);

                    final NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this);

                    builder.setContentTitle( getString( R.string.label_task_created ) );
                    builder.setTicker( getString( R.string.label_task_created ) );
                    builder.setContentText(taskText);
                    builder.setSmallIcon( R.drawable.icon_task );
                    // Android 8.0 and later drop notifications posted without a channel, so one is
                    // set on those versions.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AlertService.setNotificationChannel(builder, AlertService.findNotificationChannelID(MainActivity.this));
                    }
                    // 1234 is the id used both to post and to cancel this notification, so the two
                    // must stay equal.
                    notifManager.notify(1234, builder.build() );

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moveTaskToBack(true);
                        }
                    }, 500);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifManager.cancel(1234);
                        }
                    }, 2000);
                }
            });
        }
        else if (
                Intent.ACTION_SEND.equals(type)
                &&
                        (intent.getCategories() != null
                        &&
                        intent.getCategories().contains("com.google.android.voicesearch.SELF_NOTE")
                )
        ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActionTask.newTask(MainActivity.this, UtilsDate.getTodayJulianDay() );
                }
            });
        }
        else if (
            Intent.ACTION_SEND.equals(type) &&
            intent.getExtras() != null &&
            intent.getExtras().getString(Intent.EXTRA_TEXT) != null
        ) {
            ActionTask.newTaskNoSave( this, intent.getExtras().getString(Intent.EXTRA_TEXT) );
        }
    }

    /**
     * Treats a text/calendar VIEW intent as an iCalendar file: Biweekly parses it, the first
     * calendar's first event is taken, and a new event is opened from it after 500 ms. Returns
     * true only when an event was found; a missing file or read error prints its stack trace and
     * returns false, so the caller falls back to link parsing.
     */
    private boolean parseViewIcs( Intent intent )
    {
        boolean handled = false;
        Uri uri = intent.getData();

        if (uri != null && "text/calendar".equals(intent.getType())) {
            InputStream contentStream = null;

            try {
                contentStream = getContentResolver().openInputStream(uri);

                ICalendar calendar = Biweekly.parse(contentStream).first();

                if (calendar != null) {
                    List<VEvent> events = calendar.getEvents();
                    if (events.size() != 0)
                    {
                        final VEvent event = events.get(0);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActionEvent.newEvent( MainActivity.this, event );
                            }
                        }, 500);

                        handled = true;
                    }
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (contentStream != null) {
                    try {
                        contentStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Reads links with exactly two path segments. events/ID records the id with the beginTime and
     * endTime extras (0 when absent) and returns the begin time; time/MILLIS returns that time;
     * tasks/ID and notes/ID record the id and return -1. Example: events/42 with beginTime B
     * returns B and leaves mViewEventId at 42 for onResume. A non-numeric last segment is ignored.
     */
    private long parseViewAction( Intent intent )
    {
        long result = -1;

        // The three ids are reset first so an id from an earlier intent cannot be reopened.
        mViewTaskId = -1;
        mViewNoteId = -1;
        mViewEventId = -1;

        Uri data = intent.getData();
        if ((data != null) && data.isHierarchical()) {
            List<String> pathSegments = data.getPathSegments();

            if (pathSegments.size() == 2) {
                String firstSegment = pathSegments.get(0);

                if (firstSegment.equals("events")) {
                    try {
                        mViewEventId = Long.valueOf(data.getLastPathSegment());
                        if (mViewEventId != -1) {
                            mIntentEventStartMillis =
                                    intent.getLongExtra("beginTime",
                                            0);
                            mIntentEventEndMillis =
                                    intent.getLongExtra("endTime",
                                            0);
                            result = mIntentEventStartMillis;
                        }
                    }
                    catch (NumberFormatException nfe) {

                    }
                }
                else if (firstSegment.equals("tasks")) {
                    try {
                        mViewTaskId = Long.valueOf(data.getLastPathSegment());
                    }
                    catch (NumberFormatException nfe) {

                    }
                }
                else if (firstSegment.equals("notes")) {
                    try {
                        mViewNoteId = Long.valueOf(data.getLastPathSegment());
                    }
                    catch (NumberFormatException nfe) {

                    }
                }
                else if (firstSegment.equals("time"))
                {
                    try {
                        result = Long.valueOf(data.getLastPathSegment());
                    }
                    catch (NumberFormatException nfe) {

                    }
                }
            }
        }
        return result;
    }

    /**
     * A link with the store scheme checked below carries a coupon query parameter that is sent to
     * the backend check; an empty coupon is ignored. Any other data URI is compared with the
     * widget URIs after 200 ms, once the layout is in place, to switch the view, open search or
     * start a new item; an unmatched URI does nothing.
     */
    private void parseMainAction( Intent intent ){
        if(intent == null) return;
        final Uri data = intent.getData();
        if(data == null) return;

        if(data.getScheme().equals("informantstore")){
            final String coupon = data.getQueryParameter("coupon");
            if(TextUtils.isEmpty(coupon)) return;
            BackendInterface.checkCoupon(this,coupon);
            return;
        }



        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(data.equals(PITriggerWidget.URI_DAY)){
                    setViewMode(MODE_X_DAY, 1);
                } else if(data.equals(PITriggerWidget.URI_WEEK)){
                    setViewMode(MODE_X_DAY, 7);
                } else if(data.equals(PITriggerWidget.URI_MONTH)){
                    setViewMode(MODE_MONTH);
                } else if(data.equals(PITriggerWidget.URI_AGENDA)){
                    setViewMode(MODE_AGENDA);
                } else if(data.equals(PITriggerWidget.URI_TASK)){
                    setViewMode(MODE_TASK);
                } else if(data.equals(PITriggerWidget.URI_CONTACT)){
                    setViewMode(MODE_CONTACT);
                } else if(data.equals(PITriggerWidget.URI_NOTE)){
                    setViewMode(MODE_NOTE);
                } else if(data.equals(PITriggerWidget.URI_SEARCH)){
                    // Wait until the view is ready then open search
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // SearchControls is sized from the measured action bar, so the poll
                            // repeats every 100 ms until layout has produced a height.
                            if(mContentView.getMeasuredHeight() != 0)
                                doSearch();
                            else
                                mHandler.postDelayed(this, 100);
                        }
                    };

                    mHandler.post(r);
                } else if(data.equals(PITriggerWidget.URI_NEW_EVENT)){
                    ActionEvent.newEvent(MainActivity.this, UtilsDate.getTodayJulianDay());
                } else if(data.equals(PITriggerWidget.URI_NEW_TASK)){
                    ActionTask.newTask(MainActivity.this, UtilsDate.getTodayJulianDay());
                } else if(data.equals(PITriggerWidget.URI_NEW_CONTACT)){
                    ActionContact.newContact(MainActivity.this, null);
                } else if(data.equals(PITriggerWidget.URI_NEW_NOTE)){
                    ActionNote.newNote(MainActivity.this, null);
                }
            }
        }, 200);

    }

    /**
     * Clears every pending edit flag and logs all extras, then maps the link: events/ID stores the
     * id and begin and end times and returns the begin time; tasks/ID edits that task; a single
     * segment tasks, events, notes or newItem asks for a new item of that kind, tasks taking an
     * optional taskFilter; with no data or non-hierarchical data, the event item type asks for a
     * new event from the intent's extras. Only events/ID returns a time; all other forms return
     * -1.
     */
    private long parseEditAction( Intent intent )
    {
        long result = -1;

        mEditTaskId = -1;
        mEditTaskFilter = null;
        mNewEvent = false;
        mNewNote = false;
        mNewItem = false;

        Uri data = intent.getData();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            GardaZaLog.logInfo( "PIA3", "Edit Action, extras");
            for (String key : extras.keySet()) {
                GardaZaLog.logInfo( "PIA3",
                        "Key:" + key + ", value:" + extras.get(key));
            }
        }

        if ((data != null) && data.isHierarchical()) {
            List<String> pathSegments = data.getPathSegments();

            if (pathSegments.size() == 2) {
                String firstSegment = pathSegments.get(0);

                if (firstSegment.equals("events")) {
                    try {
                        mViewEventId = Long.valueOf(data.getLastPathSegment());
                        if (mViewEventId != -1) {
                            mIntentEventStartMillis =
                                    intent.getLongExtra("beginTime",
                                            0);
                            mIntentEventEndMillis =
                                    intent.getLongExtra("endTime",
                                            0);
                            result = mIntentEventStartMillis;
                        }
                    }
                    catch (NumberFormatException nfe) {

                    }
                }

                if (firstSegment.equals("tasks")) {
                    try {
                        mEditTaskId = Long.valueOf(data.getLastPathSegment());
                    }
                    catch (NumberFormatException nfe) {

                    }
                }
            }
            else if (pathSegments.size() == 1) {
                String firstSegment = pathSegments.get(0);

                if (firstSegment.equals("tasks")) {
                    mEditTaskId = 0;
                    if (intent.hasExtra("taskFilter"))
                        mEditTaskFilter = new ModelTask.TaskFilter(
                                intent.getStringExtra("taskFilter")
                        );
                }
                if (firstSegment.equals("events")) {
                    mNewEvent = true;
                }
                if (firstSegment.equals("notes")) {
                    mNewNote = true;
                }
                if (firstSegment.equals("newItem")) {
                    mNewItem = true;
                }
            }
        }
        else if ("vnd.android.cursor.item/event".equals(intent.getType()))  {
            // New event requested by another application
            mNewEvent = true;
            mNewEventExtras = intent.getExtras();
        }
        return result;
    }

    /**
     * Codes 115 and 121 are handled whatever the result: the tag manager reloads the tag filter
     * and the contact account manager sends DATA_CHANGED. Other codes need RESULT_OK and go to
     * ActionUtils.processEdits first; only results it does not consume reach the switch. The
     * floating button is shown again in every case because menus and editors hide it.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        if (requestCode == 115) {
            updateTagFilter();
        }
        else if (requestCode == 121) {
            mController.sendEvent(this, CalendarController.EventType.DATA_CHANGED);
        }
        else if (resultCode == RESULT_OK){
            boolean edited = ActionUtils.processEdits( this, intent, requestCode, resultCode );
            if(!edited){
                // 100 returns from settings, 6000 and 6001 from sign-in, 127, 155 and 154 from the
                // multiselect move, color and icon pickers, and 1002 from the print range picker.
                // Each multiselect action leaves multiselect mode once its callback runs.
                switch (requestCode) {
                    case 100:
                        // Settings ask for a relaunch when a change needs the activity rebuilt,
                        // such as a theme that setTheme can only apply in onCreate.
                        if (intent.hasExtra("needsRelaunch")) {
                            if(intent.getBooleanExtra("needsRelaunch",false)){
                                onThemeChanged();
                            }

                        }
                        break;
                    case 6000:
                    case 6001:
                        {
                            Toast.makeText(getApplicationContext(), "Logged in successfully", Toast.LENGTH_SHORT).show();
                            updateDemo();
                        }
                        break;
                    case 127:
                        // A missing date falls back to now.
                        ActionMultiselect.processMultiselectMove(
                                MainActivity.this,
                                intent.getLongExtra("date1", System.currentTimeMillis()),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        multiselectMode(false);
                                    }
                                }
                        );
                        break;

                    case 155:{
                        int val = intent.getIntExtra("color", 0);
                        ActionMultiselect.processMultiselectColor(this, val, new Runnable() {
                            @Override
                            public void run() {
                                multiselectMode(false);
                            }
                        });
                    }
                    break;

                    case 154:{
                        String val = intent.getStringExtra("icon");
                        ActionMultiselect.processMultiselectIcon(this, val, new Runnable() {
                            @Override
                            public void run() {
                                multiselectMode(false);
                            }
                        });
                    }
                    break;

                    case 1002:
                        // Defaults cover one week from now when the picker returns no dates.
                        UtilsPrint.printDateRange(
                                MainActivity.this,
                                intent.getLongExtra(
                                        "date1",
                                        System.currentTimeMillis()
                                ),
                                intent.getLongExtra(
                                        "date2",
                                        System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS
                                )
                        );
                        break;


                }
            }
        }
        showFab();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Restarts with the same intent; startup false keeps onCreate from zeroing the last usage
     * time, starting a sync and sending the maintenance broadcast again.
     */
    private void updateDemo() {
        Intent intent = getIntent(); // gets the previously created intent
        finish(); // finish and restarting current activity
        intent.putExtra("startup", false);
        startActivity(intent);
    }
    /**
     * Same restart as updateDemo, so onCreate calls setTheme with the new theme before any view
     * exists.
     */
    public void onThemeChanged(){
        Intent intent = getIntent(); // gets the previously created intent
        finish(); // finish and restarting current activity
        intent.putExtra("startup", false);
        startActivity(intent);
    }

    /**
     * Releases what onResume registered. Each unregister has its own try so one failure does not
     * skip the rest. The usage time written at the end is what onResume compares with
     * TREAT_AS_STARTUP_DELAY.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            mContentResolver.unregisterContentObserver(mObserver);
        }
        catch(Exception ex) {
            PI.log(ex);
        }

        mController.deregisterEventHandler(0);

        mModelLoader.stopBackgroundThread();

        try {
            unregisterReceiver(mImportStatusReceiver);
        }
        catch (Exception ex) {
            PI.log(ex);
        }

        try {
            unregisterReceiver(mSyncStatusReceiver);
        } catch (Exception ex) {
            PI.log(ex);
        }

        try {
            unregisterReceiver(mPIDataChangeReceiver);
        } catch (Exception ex) {
            PI.log(ex);
        }

        // A running sync animation is cancelled so it does not keep running on a paused screen.
        if ((mSyncButton != null) &&
            (mSyncButton.getAnimation() != null)) {
            mSyncButton.getAnimation().cancel();
            mSyncButton.setAnimation(null);
        }

        mPrefs.setLong("appLastUsageTime", System.currentTimeMillis());
    }

    /**
     * Drops every controller handler and this activity's controller instance before the base class
     * destroys the activity; the license checker is released only when one was created.
     */
    @Override
    protected void onDestroy() {
        mController.deregisterAllEventHandlers();
        CalendarController.removeInstance(this);

        if (mChecker != null) {
            mChecker.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public int getCurrentDay() {
        return mCurrentDay;
    }

    /**
     * Records the day and moves the main view to it; setCurrentDay alone records the day without
     * telling the main view.
     */
    public void switchCurrentDay(int dayNumber) {
        setCurrentDay(dayNumber);
        if (mMainView != null)
            mMainView.setCurrentDay(dayNumber);
    }

    /**
     * Besides the day, stores whether it is today, which onCreate uses to move a view left on
     * today to the new today on a later launch, and refreshes the tab highlight.
     */
    public void setCurrentDay(int dayNumber) {
        mCurrentDay = dayNumber;
        mPrefs.setInt("appCurrentDay1", mCurrentDay);
        mPrefs.setBoolean(
                "appCurrentDateWasToday",
                UtilsDate.getTodayJulianDay() == mCurrentDay
        );
        updateViewButtons();
    }

    /**
     * Keeps the day of the month and writes only when month or year differ, so scrolling within
     * the shown month does not rewrite prefs. Example: on 12 March, a report of April sets 12
     * April.
     */
    @Override
    public void setCurrentMonthYear(int month, int year) {
        Time time = new Time();
        UtilsDate.jdToTime(mCurrentDay, time);

        if ((month != time.month) || (year != time.year)) {
            time.month = month;
            time.year = year;
            setCurrentDay(UtilsDate.getJulianDay(time.toMillis(true)));
        }
    }

    /**
     * Multiselect puts the action bar in compact form with a finish button and a status text as
     * its filler; leaving it restores the normal form.
     */
    public void initViewButtons() {
        if (mMultiSelect) {
            mActionBar.setCompactMode(true);
            mActionBar.addIconButton(R.drawable.btn_finish,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            multiselectMode(false);
                        }
                    });

            // Takes whatever width the bar offers but is forced to MIN_BUTTON_SIZE high so the
            // text lines up with the buttons.
            mMultiselectStatus = new AppCompatTextView(this) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                    int width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                            MeasureSpec.EXACTLY);
                    int height = MeasureSpec.makeMeasureSpec(mActionBar.MIN_BUTTON_SIZE,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(width, height);
                }
            };
            mMultiselectStatus.setSingleLine(true);
            mMultiselectStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mMultiselectStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mMultiselectStatus.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_HEADER_ICONS));
            mActionBar.setFillerControl(mMultiselectStatus);
        }
        else {
            mActionBar.setCompactMode(false);
        }
    }

    /**
     * In multiselect only the status text is rewritten. Otherwise the tab and calendar layout
     * matching the mode are highlighted, the filler is cleared in calendar modes or set to the
     * filter title in list modes, and the optional buttons are rebuilt.
     */
    public void updateViewButtons() {
        int calendarIndex = -1;
        int buttonIndex = -1;
        if (mMultiSelect) {
            HashMap<String, Integer> itemCounts = countMultiselectItemTypes();
            final String[] checkStrings = new String[]{
                    ModelInstance.class.getName(),
                    ModelTask.class.getName(),
                    ModelContact.class.getName(),
                    ModelNote.class.getName()
            };
            final int[] checkResSing = new int[] {
                    R.string.label_event,
                    R.string.label_task,
                    R.string.label_contact,
                    R.string.label_note
            };
            final int[] checkResPlur = new int[] {
                    R.string.label_events,
                    R.string.label_tasks,
                    R.string.label_contacts,
                    R.string.label_notes
            };
            // Counts are listed in event, task, contact, note order and joined with a comma; two
            // tasks and one note give the formatInterval texts for 2 tasks and 1 note followed by
            // the selected label, and an empty selection gives the none-selected label.
            StringBuffer buf = new StringBuffer();
            for (int i = 0 ; i < checkStrings.length ; i++) {
                String itemType = checkStrings[i];
                if (itemCounts.containsKey(itemType)) {
                    if (buf.length() != 0)
                        buf.append(", ");
                    buf.append( UtilsDate.formatInterval(
                            this,
                            itemCounts.get(itemType),
                            checkResSing[i],
                            checkResPlur[i] ) );
                }
            }
            if (buf.length() == 0)
                buf.append(getText(R.string.label_none_selected));
            else {
                buf.append(" ");
                buf.append(getText(R.string.label_selected));
            }
            mMultiselectStatus.setText(buf);
        }
        else {
            // X_DAY picks BUTTON_DAY for one day and, for more days, BUTTON_WEEK or
            // BUTTON_COLUMN_WEEK by the XDayMode7 pref; MODE_YEAR leaves calendarIndex at -1 so no
            // layout button is marked.
            if (isCalendarMode(mViewMode)) {
                buttonIndex = BUTTON_CALENDAR;
                if (mViewMode == MODE_X_DAY && getNumDays() == 1)
                    calendarIndex = BUTTON_DAY;
                else if (mViewMode == MODE_X_DAY && getNumDays() > 1)
                    if (getPrefs().getInt("XDayMode7") == 0)
                        calendarIndex = BUTTON_WEEK;
                    else
                        calendarIndex = BUTTON_COLUMN_WEEK;
                else if (mViewMode == MODE_MONTH)
                    calendarIndex = BUTTON_MONTH;
                else if (mViewMode == MODE_AGENDA)
                    calendarIndex = BUTTON_AGENDA;
            }
            else {
                // A mode that is neither a calendar mode nor one of the three lists makes
                // Assert.fail throw.
                if (mViewMode == MODE_TASK)
                    buttonIndex = BUTTON_TASK;
                else if (mViewMode == MODE_CONTACT)
                    buttonIndex = BUTTON_CONTACT;
                else if (mViewMode == MODE_NOTE)
                    buttonIndex = BUTTON_NOTE;
                else
                    Assert.fail("Mode not recognized");
            }

            mTabBar.setActiveButton(buttonIndex);
            mCalendarTabBar.setActiveButton(calendarIndex);
            if (isCalendarMode(mViewMode)) {
                mActionBar.setFillerControl(null);
            }
            else {
                mActionBar.setFillerControl(mCurrentFilterContainer);
            }
            addOptionalButtons();
        }
    }

    /**
     * A FilteredDrawable without its own color filter keeps its colors and the wrapping background
     * is left unfiltered; any other icon is tinted with the header icon color, both itself and
     * through the background.
     */
    public void onFilterChange(Drawable icon, String text) {

        mCurrentFilter.setTextColor(
                ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_HEADER_ICONS)
        );
        Drawable background = new ItemIconDrawable(this).setDrawable(icon);
        if(icon instanceof FilteredDrawable && ((FilteredDrawable) icon).getColorFilter()==null)
            background.setColorFilter(null);
        else {
            icon.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_HEADER_ICONS), PorterDuff.Mode.SRC_IN);
            background.setColorFilter(new PorterDuffColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_HEADER_ICONS), PorterDuff.Mode.SRC_IN));
        }
        mCurrentFilter.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null);
        mCurrentFilter.setText(text);
    }

    /**
     * Paints today's day at the center of the button's content area. Example: a 120-pixel-high
     * button with 10 top and 20 bottom padding gives y = 10 + (120 - 10 - 20) / 2 = 55.
     */
    @Override
    public void drawTabButton(TabBarEx.TabButton button, Canvas canvas) {
        boolean active = button.mActive;
        int color = active
                ? button.mColorBorderActive
                : button.mColorBorder;
        Utils.drawTodayDay(
                this,
                canvas,
                color,
                button.getMeasuredWidth() / 2,
                button.getPaddingTop() +
                        ((button.getMeasuredHeight() -
                                button.getPaddingTop() -
                                button.getPaddingBottom()) / 2));
    }

    /**
     * Returns the wrapped drawable, which is the one carrying the tint, so callers must use the
     * return value rather than the argument.
     */
    public static Drawable setTint(Drawable drawable, ThemePrefs themePrefs){
        Drawable mDrawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(mDrawable, themePrefs.getColor(ThemePrefs.COLOR_HEADER_ICONS));
        return mDrawable;
    }

    /**
     * Locked while the subscription is not valid; note that updateViewMode also accepts
     * appPurchased as unlocking the list views.
     */
    private boolean isLocked(){
        return !mPrefs.isSubscriptionValid();
    }

    /**
     * A locked tap on any tab but the calendar goes to the purchase screen. The calendar tab opens
     * the layout popup or returns to the last calendar mode; the list tabs keep their day count.
     */
    @Override
    public void tabClicked(int tab) {

        if(isLocked() && tab!=BUTTON_CALENDAR) {
            goToPurchase();
            return;
        }


        switch (tab) {
            case BUTTON_CALENDAR:
                showPopup();
                break;

            case BUTTON_TASK:
                setViewMode(MODE_TASK, -1);
                break;

            case BUTTON_CONTACT:
                setViewMode(MODE_CONTACT, -1);
                break;

            case BUTTON_NOTE:
                setViewMode(MODE_NOTE, -1);
                break;
        }

    }

    /**
     * In a calendar mode the calendar tab opens a menu of layouts whose ids equal the BUTTON_
     * constants handled in onMenuItemClick; from a list mode the same tap returns to the last
     * calendar mode with its day count.
     */
    private void showPopup() {
        if (isCalendarMode( mViewMode )) {

            ThemePrefs themePrefs = ThemePrefs.getInstance(this);
            PopupMenu popup = new PopupMenu(this, mTabBar, Gravity.NO_GRAVITY);

            popup.getMenu().add(Menu.NONE, 7, 1, R.string.label_agenda)
                    .setIcon(setTint(ContextCompat.getDrawable(this, R.drawable.btn_agenda), themePrefs))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().add(Menu.NONE, 4, 1, R.string.label_days)
                    .setIcon(setTint(ContextCompat.getDrawable(this, R.drawable.btn_day), themePrefs))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().add(Menu.NONE, 5, 1, R.string.label_week)
                    .setIcon(setTint(ContextCompat.getDrawable(this, R.drawable.btn_week), themePrefs))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().add(Menu.NONE, 8, 1, R.string.label_column_week)
                    .setIcon(setTint(ContextCompat.getDrawable(this, R.drawable.btn_column_week), themePrefs))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().add(Menu.NONE, 6, 1, R.string.label_month)
                    .setIcon(setTint(ContextCompat.getDrawable(this, R.drawable.btn_month), themePrefs))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            popup.getMenu().add(Menu.NONE, 9, 1, R.string.label_year)
                    .setIcon(setTint(ContextCompat.getDrawable(this, R.drawable.btn_year), themePrefs))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            popup.setOnMenuItemClickListener(this);

            Context context = null;
            if (themePrefs.getActiveTheme() == 2) {
                context = new ContextThemeWrapper(this, R.style.EventPopupMenuWhite);
            }
            MenuPopupHelper popupHelper = new MenuPopupHelper(
                    context == null ? this : context,
                    (MenuBuilder) popup.getMenu(),
                    mTabBar.getButton(BUTTON_CALENDAR)
            );

            popupHelper.setGravity(Gravity.START);
            popupHelper.setForceShowIcon(true);
            popupHelper.show();
            ListView list = popupHelper.getListView();
            list.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN));
        }
        else {
            setViewMode(mLastCalendarMode, getNumDays());
        }
    }

    /**
     * newDays -1 keeps the current count; the shorter forms fill in the current day and the
     * current 7-day mode.
     */
    public void setViewMode(int newMode) {
        setViewMode(newMode, getNumDays(), getCurrentDay());
    }

    public void setViewMode(int newMode, int newDays) {
        setViewMode(newMode, newDays, getCurrentDay());
    }

    /**
     * Same as setViewMode(mode, newDays) followed by a centered toast naming the count. The
     * toast's view can be null, in which case it keeps its default look.
     */
    public void updateViewMode(int mode, int newDays) {
        setViewMode(mode, newDays, getCurrentDay());
        Toast myToast =
                Toast.makeText(
                        this,
                        String.format("Showing %d Days", newDays),
                        Toast.LENGTH_SHORT);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        View view = myToast.getView();
        if (view != null && view.getBackground() != null) {
            Objects.requireNonNull(view.getBackground()).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            TextView text = (TextView) view.findViewById(android.R.id.message);
            text.setTextColor(Color.WHITE);
        }

        myToast.show();
    }

    public void setViewMode(int newMode, int newDays, int newDay) {
        setViewMode(newMode, newDays, newDay, m7DayMode);
    }

    /**
     * Does nothing when mode, day count, day and 7-day mode all match. Otherwise pushes the
     * current state on mHistory, clears the preview, stores the new values, remembers a calendar
     * mode in mLastCalendarMode, saves to prefs and rebuilds the view. Example: from the task
     * list, setViewMode(MODE_X_DAY, 1) in LIST mode pushes the task state, widens to 7 days and
     * saves appViewMode 0.
     */
    public void setViewMode(int newMode, int newDays, int newDay, int new7DayMode) {
        if ((newMode != mViewMode) ||
                ((newDays != -1) && (newDays != getNumDays())) ||
                (newDay != getCurrentDay()) ||
                (m7DayMode != new7DayMode))
        {
            // The year picker only covers the calendar view below it, which is the one to return to.
            mHistory.add(new MainActivityUtils.ViewHistoryElement(mViewMode == MODE_YEAR ? mLastCalendarMode : mViewMode,
                    getNumDays(),
                    mCurrentDay,
                    m7DayMode));
            mPreviewItem = null;
            mCurrentDay = newDay;
            mViewMode = newMode;
            if (isCalendarMode(newMode))
                mLastCalendarMode = newMode;
            m7DayMode = new7DayMode;

            // A one-day request outside day mode is widened to a week. With XDAY_MODE_LIST,
            // setViewMode(MODE_X_DAY, 1) shows 7 days; only XDAY_MODE_DAY keeps a single day.
            if (newDays == 1 && m7DayMode != Prefs.XDAY_MODE_DAY)
                newDays = 7;
            if (newDays != -1)
                setNumDays(newDays);

            // The single-day count is not saved, matching onCreate, which always starts it at 1.
            mPrefs.setInt("appViewMode", mViewMode);
            mPrefs.setInt("appLastCalendarMode", mLastCalendarMode);
            mPrefs.setInt("appNumDays", mNumDays);
            mPrefs.setInt("appNumDaysHourMode", mNumDaysHourMode);
            mPrefs.setInt("appCurrentDay1", mCurrentDay);
            mPrefs.setBoolean(
                    "appCurrentDateWasToday",
                    UtilsDate.getTodayJulianDay() == mCurrentDay
            );
            mPrefs.setInt("XDayMode7", m7DayMode);

            updateViewMode(); // sets viewbuttons
        }
    }

    /**
     * Calendar modes hide the action bar unless search is open; list modes always show it.
     */
    public void updateActionBar() {
        if ((!isCalendarMode(mViewMode)) || mSearchControls != null)
            mActionBar.setVisibility(View.VISIBLE);
        else
            mActionBar.setVisibility(View.GONE);
    }

    /**
     * Only records the press; all back handling happens on key up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mBackPushed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Menu opens the tab bar menu when it is the visible one and the action bar menu otherwise.
     * Back is handled in layers, and the first that takes it wins: an open popup container, the
     * calendar side panel, the main view's own back handling, the view history, the bottom sheet,
     * and finally exit on a second press within 1500 ms. Exceptions are logged and the key goes to
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The floating button is hidden or shown to match the menu's visibility after
                // showMenu.
                if (mTabBar.getMenu().getVisibility() == View.VISIBLE) {
                    mTabBar.showMenu();
                    if (mTabBar.getMenu().getVisibility() == View.VISIBLE) {
                        hideFab();
                    }else{
                        showFab();
                    }

                }
                else {
                    mActionBar.showMenu();
                }
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK && ! isFinishing() ) {
                if (mBackPushed) {
                    PopupEngine.PopupContainer container =
                            PopupEngine.getContainerFromWrapper(mContentView);
                    if (container != null && container.onBackPressed()) {
                        // Calendar modes keep the action bar hidden, so closing a popup such as
                        // search hides it again.
                        if (isCalendarMode(mViewMode))
                            mActionBar.setVisibility(View.GONE);
                        return true;
                    }
                    else if (mMainViewContainer != null && mMainViewContainer.getCurrentView() != mMainView) {
                        // Leaves the side panel for the main view; with the panel at index 0 this
                        // is the same fling a tapped day uses.
                        if (mMainViewContainer.getDisplayedChild() == 0)
                            mMainViewContainer.doManualFling(true);
                        else
                            mMainViewContainer.doManualFling(false);
                        return true;
                    }
                    else if (mMainView != null && mMainView.consumeBackButton()) {
                        return true;
                    }
                    // Restoring a history entry through setViewMode pushes the current view on
                    // top, so two entries are removed: the one just pushed and the one restored.
                    // Example: [A, B] while showing C restores B, becomes [A, B, C], then [A].
                    if (mHistory != null && mHistory.size() != 0) {
                        MainActivityUtils.ViewHistoryElement hist = mHistory.get(mHistory.size() - 1);
                        setViewMode(hist.getMode(),
                                hist.getNumDays(),
                                hist.getDay(),
                                hist.get7DayMode());

                        if (mHistory.size() > 0) {
                            mHistory.remove(mHistory.size() - 1);
                        }
                        if (mHistory.size() > 0) {
                            mHistory.remove(mHistory.size() - 1);
                        }
                        mBackPushed = false;
                        return true;
                    }
                    // Without history, the same press goes on to collapse the
                    // bottom sheet or reach the exit check.
                    if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                        dismissBottomsheet();

                    }
                    else {
                        // Two presses 1 s apart exit; presses 2 s apart only show the hint again.
                        if (System.currentTimeMillis() - mBackToastShown < 1500)
                            super.onBackPressed();
                        else {
                            PopupEngine.showToast(
                                    mContentView,
                                    getString(R.string.toast_back_to_exit),
                                    1500
                            );
                            mBackToastShown = System.currentTimeMillis();
                        }
                    }
                    mBackPushed = false;
                }
                return true;
            }
        }
        catch (Exception ex) {
            GardaZaLog.logError("PIA3", "MainActivity.onKeyUp()", ex);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Holding back finishes the activity at once, skipping history and the exit hint.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Waits 500 ms before leaving the preview.
     */
    public void exitPreviewDelayed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPreview();
            }
        }, 500);
    }
    /**
     * Clears the saved preview, then either lets the main view close its preview or, when the
     * panel is showing at a child other than 0, flings away from it.
     */
    public void exitPreview() {
        if (mMainViewContainer == null || mMainView == null)
            return;
        mPreviewItem = null;
        if (mMainViewContainer.getCurrentView() == mMainView)
            mMainView.exitPreview();
        else if (mMainViewContainer.getDisplayedChild() != 0)
            mMainViewContainer.doManualFling(false);
    }

    /**
     * Rebuilds the container from scratch: old views and every controller handler are dropped
     * first, so the new main view must register its own. In X_DAY and MONTH the picker panel goes
     * in hidden at index 0 and mVisibleIndex becomes 1; otherwise the main view is child 0.
     */
    private void updateViewMode() {

        mMainViewContainer.removeAllViews();
        mController.deregisterAllEventHandlers();

        mVisibleIndex = 0;
        if (mViewMode == MODE_X_DAY ||
            mViewMode == MODE_MONTH) {
            mCalendarContainer.setVisibility(View.GONE);
            mMainViewContainer.addView(mCalendarContainer);
            ++mVisibleIndex;
        }

        switch (mViewMode) {
            case MODE_X_DAY:
                mMainView = new MainViewXDay(this);
                break;

            // The swipe and zoom help appears only when switching from an existing view, never on
            // the first build.
            case MODE_MONTH:
                if(mMainView!=null)
                    Utils.showHelp(
                            this,
                            getPopupWrapper(),
                            new int[]{R.string.label_month_swipe_help, R.string.label_month_zoom_help},
                            new String[]{"helpMonthSwipe", "helpMonthZoom"}
                    );
                mMainView = new MainViewMonth(this);
                break;

            case MODE_AGENDA:
                mMainView = new MainViewAgenda(this);
                break;

            // MODE_TASK shares its branch with default, so any unknown mode also gets the task
            // list. Without appPurchased or a valid subscription the purchase screen opens and
            // mMainView keeps its earlier view.
            case MODE_TASK:
            default:
                if(!mPrefs.getBoolean("appPurchased") && !mPrefs.isSubscriptionValid()){
                    goToPurchase();
                    break;
                }
                mMainView = new MainViewTask(this);
                if(mTaskFilter!=null){
                    ((MainViewTask)mMainView).setActiveFilter(mTaskFilter);
                    mTaskFilter = null;
                }
                break;

            case MODE_CONTACT:
                if(!mPrefs.getBoolean("appPurchased") && !mPrefs.isSubscriptionValid()){
                    goToPurchase();
                    break;
                }
                mMainView = new MainViewContact(this);
                break;

            case MODE_NOTE:
                if(!mPrefs.getBoolean("appPurchased") && !mPrefs.isSubscriptionValid()){
                    goToPurchase();
                    break;
                }
                mMainView = new MainViewNote(this);
                break;
        }
        updateActionBar();
        // With no main view yet, for example a refused purchase on the first build, the method
        // stops here and the container stays empty.
        if (mMainView == null)
            return;

        mMainViewContainer.addView((View) mMainView);
        mMainViewContainer.setSwipeEnabled(false);
        // Shows the main view rather than the picker panel.
        mMainViewContainer.setDisplayedChild(mVisibleIndex);

        updateViewButtons();
        updateTagFilter();

        updateClipboard();
        updateCalenderIcon();
    }

    /**
     * The sign-in screen returns as request 6000; on RESULT_OK onActivityResult shows a toast and
     * restarts the activity through updateDemo.
     */
    private void goToPurchase(){
        Intent signupIntent =
                new Intent(this, SignupActivity.class);
        signupIntent.putExtra("signupWindow", 11001);
        startActivityForResult(signupIntent, 6000);
    }

    /**
     * Agenda is the fallback icon; X_DAY picks week, column week or day by its 7-day mode, and
     * MODE_YEAR shows the year icon.
     */
    private void updateCalenderIcon(){
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.btn_agenda);
        switch (mViewMode) {
            case MainActivity.MODE_X_DAY:
                if(m7DayMode == Prefs.XDAY_MODE_LIST)
                    icon = ContextCompat.getDrawable(this, R.drawable.btn_week);
                else if(m7DayMode == Prefs.XDAY_MODE_HOUR)
                    icon = ContextCompat.getDrawable(this, R.drawable.btn_column_week);
                else
                    icon = ContextCompat.getDrawable(this, R.drawable.btn_day);
                break;
            case MainActivity.MODE_MONTH:
                icon = ContextCompat.getDrawable(this, R.drawable.btn_month);
                break;
            case MainActivity.MODE_AGENDA:
                icon = ContextCompat.getDrawable(this, R.drawable.btn_agenda);
                break;
            case MainActivity.MODE_YEAR:
                icon = ContextCompat.getDrawable(this, R.drawable.btn_year);
                break;

        }
        mTabBar.updateCalenderButtonDrawable(icon);
    }

    /**
     * A key K loads the tag list from pref K and the combine mode from K plus
     * TAG_FILTER_MODE_SUFFIX; a null key clears the filter and sets OR.
     */
    public void updateTagFilter(String key) {
        if (key != null) {
            mTagFilter = Utils.stringToList(getPrefs().getString(key));
            mTagFilterMode = getPrefs().getInt(key + TAG_FILTER_MODE_SUFFIX);
        }
        else {
            mTagFilter = new ArrayList<Long>();
            mTagFilterMode = TAG_FILTER_MODE_OR;
        }

        mTagFilterIndicator.setTagFilter(mTagFilter);

    }

    /**
     * Needs mMainView to be set, since it reads that view's filter key.
     */
    private void updateTagFilter() {
        updateTagFilter(mMainView.getTagFilterKey());
    }

    /**
     * Pushes the current clipboard entries to the indicator strip.
     */
    public void updateClipboard() {
        mTagFilterIndicator.setClipboard(mClipboard);
    }

    /**
     * Null does nothing; in multiselect the tap toggles the selection; with editOnTap the matching
     * editor opens by model type; weather items do nothing; anything else opens a preview popup
     * pointing at itemView. Exceptions are logged.
     */
    public void openModel(BaseModel model, View itemView) {
        try {
            ThemePrefs themePrefs = ThemePrefs.getInstance(this);
            if (model == null)
                return;
            else if (mMultiSelect)
                toggleMultiselect(model);
            else
                if (mPrefs.getBoolean("editOnTap")) {
                    if (model instanceof ModelInstance) {
                        ActionEvent.edit(this, (ModelInstance) model);
                    }
                    else if (model instanceof ModelTask) {
                        ActionTask.edit(this, model.mId);
                    }
                    else if (model instanceof ModelContact) {
                        ActionContact.edit(this, (ModelContact) model);
                    }
                    else if (model instanceof ModelNote) {
                        ActionNote.edit(this, model.mId);
                    }
                }
                else if (model instanceof ModelWeather)
                    return;


                else {
                    savePreviewModel(model);
                    mItemPreview.setModel(model);
                    // The preview takes half the wrapper's height less 40 and the full width less
                    // 50, and the popup is 30 taller. Example: an 1800 by 1080 wrapper gives an
                    // 860 by 1030 preview in an 890-high popup.
                    int height = getPopupWrapper().getHeight() / 2 - 40;
                    int width = mContentView.getWidth() - 50;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            width,
                            height,
                            1
                    );
                    params.gravity = Gravity.CENTER;
                    mItemPreview.setLayoutParams(params);

                    tooltipView = new PointerPopupWindow(this, width, height + 30);
                    tooltipView.setContentView(mItemPreview);
                    boolean windowIsShown = false;
                    // Without an anchor view, or when anchoring fails, the popup is centered over
                    // the picker container.
                    if(itemView != null) {
                        try{
                            tooltipView.showAsPointer(itemView);
                            windowIsShown = true;
                        }catch(Exception ex){
                            GardaZaLog.logError("PIA3", "MainActivity.openModel().showAsPointer()", ex);
                            windowIsShown = false;
                        }
                    }
                    // Backup plan
                    if(!windowIsShown){
                        try{
                        tooltipView.showAtCenter(mCalendarContainer, 0, 0);
                        }catch(Exception ex){
                            GardaZaLog.logError("PIA3", "MainActivity.openModel().showAtCenter()", ex);
                        }

                    }
                }
        }
        catch (Exception ex) {
            GardaZaLog.logError("PIA3", "openModel()", ex);
        }

    }
    /**
     * Stores the class name and unique id, the same pair form used for multiselect, so
     * onSaveInstanceState can save the preview item.
     */
    public void savePreviewModel(BaseModel model){
        mPreviewItem = new ParcelablePair<String, String>(
                model.getClass().getName(),
                String.class,
                model.getUniqueId(),
                String.class
        );
    }
    /**
     * Builds parallel label and id lists; a null label with id 0 is placed between groups.
     * Multiselect, sort and search each supply their own menu, in that priority; otherwise the
     * menu depends on the mode. The list goes to the tab bar menu when it is the visible one and
     * to the action bar menu otherwise. The floating button is hidden while the menu is open.
     */
    private void initMainMenu() {

        hideFab();
        ArrayList<CharSequence> labelsArray = new ArrayList<CharSequence>();
        ArrayList<Integer> idsArray = new ArrayList<Integer>();

        if (mMultiSelect) {
            ActionMultiselect.setupMultiselectMenu(
                    this,
                    countMultiselectItemTypes(),
                    labelsArray,
                    idsArray
            );
        }
        else if (mSortControls != null) {
            mSortControls.prepareMenu(labelsArray, idsArray);
        }
        else if (mSearchControls != null) {
            mSearchControls.prepareMenu(labelsArray, idsArray);
        }
        else {
            // When the tab bar follows the action bar, the view switcher lives in the menu as
            // submenu 1020.
            if (mPrefs.getInt("abViewSelectorPos") == 2) {
                labelsArray.add(getText(R.string.menu_view));
                idsArray.add(1020);
                labelsArray.add(null);
                idsArray.add(0);
            }


            if (labelsArray.size()!=0) {
                labelsArray.add(null);
                idsArray.add(0);
            }

            // Calendar modes offer visible calendars, tag filter and a toggle for completed items;
            // each list offers visible accounts, sort and group with ids that itemSelected and the
            // submenu methods map to that list.
            if (isCalendarMode(mViewMode)) {

                labelsArray.add(getText(R.string.menu_visible_calendars));
                idsArray.add(2000);
                labelsArray.add(getText(R.string.menu_tag_filter));
                idsArray.add(2001);
                labelsArray.add(getText(getPrefs().getBoolean("calendarShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed));
                idsArray.add(2011);

            }
            else if (mViewMode == MODE_TASK) {

                labelsArray.add(getText(R.string.menu_visible_accounts));
                idsArray.add(2006);
                labelsArray.add(getText(R.string.menu_tag_filter));
                idsArray.add(2001);

                labelsArray.add(getText(R.string.menu_sort));
                idsArray.add(2002);
                labelsArray.add(getText(R.string.menu_group));
                idsArray.add(2003);
            }
            else if (mViewMode == MODE_CONTACT) {

                labelsArray.add(getText(R.string.menu_visible_accounts));
                idsArray.add(2010);

                labelsArray.add(getText(R.string.menu_sort));
                idsArray.add(2009);
                labelsArray.add(getText(R.string.menu_group));
                idsArray.add(2004);
            }
            else if (mViewMode == MODE_NOTE) {

                labelsArray.add(getText(R.string.menu_visible_accounts));
                idsArray.add(2008);

                labelsArray.add(getText(R.string.menu_sort));
                idsArray.add(2007);
                labelsArray.add(getText(R.string.menu_group));
                idsArray.add(2005);
            }

            labelsArray.add(null);
            idsArray.add(0);
            // Multiselect is offered in the lists and in agenda only.
            if(!isCalendarMode( mViewMode ) || mViewMode==MODE_AGENDA ) {
                labelsArray.add( getText( R.string.menu_multiselect ) );
                idsArray.add(1505);
            }

            // Print appears only when the platform supports printing and the current view can
            // print.
            if(UtilsPrint.isPrintingSupported() && mMainView!=null && mMainView.supportsPrinting()) {
                labelsArray.add( getText( R.string.menu_print ) );
                idsArray.add(1700);
            }

            labelsArray.add(getText(R.string.menu_settings));
            idsArray.add(1500);
            labelsArray.add(getText(R.string.button_search));
            idsArray.add(1006);
            labelsArray.add(getText(R.string.button_sync));
            idsArray.add(1008);

            labelsArray.add(null);
            idsArray.add(0);
            labelsArray.add(getText(R.string.menu_exit));
            idsArray.add(1009);
        }

        if (mTabBar.getMenu().getVisibility() == View.VISIBLE)
            mTabBar.setMenu(labelsArray, idsArray);
        else
            mActionBar.setMenu(labelsArray, idsArray);

    }

    /**
     * Routes a chosen id: to open sort controls first, then to open search outside multiselect,
     * then to multiselect commands, then to the three group submenus, then to the main view; only
     * ids none of these take reach the switch. The floating button is shown again because the menu
     * hid it.
     */
    @Override
    public void itemSelected(int id) {
        showFab();
        if (mSortControls != null)
            mSortControls.itemSelected(id);
        else if (mSearchControls != null && !mMultiSelect)
            mSearchControls.itemSelected(id);
        else if (mMultiSelect)
            ActionMultiselect.processMultiselectMenuCommand(this, id, new Runnable() {
                @Override
                public void run() {
                    multiselectMode(false);
                }
            });
        else {
            int groupVal;
            // Group ids are stored as the group value for their list, and the list regroups if it
            // is the one showing.
            if ((groupVal = menuToTaskGroupMode(id)) != -1) {
                if (mPrefs != null) mPrefs.setInt("appTaskGroup", groupVal);
                if (mMainView instanceof MainViewTask) ((MainViewTask) mMainView).updateGroupMode();
            }
            else if ((groupVal = menuToNoteGroupMode(id)) != -1) {
                if (mPrefs != null) mPrefs.setInt("appNoteGroup", groupVal);
                if (mMainView instanceof MainViewNote) ((MainViewNote) mMainView).updateGroupMode();
            }
            else if ((groupVal = menuToContactGroupMode(id)) != -1) {
                if (mPrefs != null) mPrefs.setInt("appContactGroup", groupVal);
                if (mMainView instanceof MainViewContact) ((MainViewContact) mMainView).updateGroupMode();
            }
            else if (mMainView != null && mMainView.processMenuCommand(id))
                return;
            else{

                PopupEngine.PopupContainer container;

                switch (id) {
                    case 1000:
                        switchCurrentDay(UtilsDate.getTodayJulianDay());
                        break;
                    case 1003:
                        doGoToDate();
                        break;
                    case 1005: {
                        // jump to the next Monday
                        int day = UtilsDate.getTodayJulianDay();
                        do {
                            day++;
                        } while (UtilsDate.julianDayToWeekday(day) != 1);
                        switchCurrentDay(day);
                    }
                    break;
                    case 1021:
                        // From a date view this returns to today; from a list it returns to the
                        // last calendar mode.
                        if(isCalendarMode(mViewMode)){
                            switchCurrentDay(UtilsDate.getTodayJulianDay());
                        }
                        else{
                            setViewMode(mLastCalendarMode, getNumDays());
                        }
                        break;

                    // Exit finishes the activity directly.
                    case 1009:
                        updateActionBar();
                        finish();
                        break;

                    case 3000:
                        setViewMode(MODE_X_DAY, 1);
                        break;

                    case 3001:
                        setViewMode(MODE_X_DAY, 7);
                        break;

                    case 3002:
                        setViewMode(MODE_MONTH, -1);
                        break;

                    case 3003:
                        setViewMode(MODE_AGENDA, -1);
                        break;

                    case 1022:
                        setViewMode(MODE_TASK, -1);
                        break;

                    case 1023:
                        setViewMode(MODE_CONTACT, -1);
                        break;

                    case 1024:
                        setViewMode(MODE_NOTE, -1);
                        break;

                    case 1008:
                        Sync.doFullSync(this);
                        break;

                    // A date view asks for a date range first, and the picker returns as request
                    // 1002 to UtilsPrint.printDateRange; other views print themselves. The demo
                    // check gates both.
                    case 1700:

                        if(Prefs.getInstance(this).checkShowDemoWarning(this, R.string.label_printing_demo)) {
                            if (mMainView.isDateView()) {
                                Intent intent = new Intent(this, DateTimeSelectionActivity.class);
                                intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_RANGE);
                                intent.putExtra("cookie", "2131887609");
                                intent.putExtra("date1", System.currentTimeMillis());
                                intent.putExtra("date2", System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
                                startActivityForResult(intent, 1002);
                            } else {
                                mMainView.print();
                            }
                        }

                        break;

                    case 1500:
                        {
                            Intent settings = new Intent(this, SettingsActivity.class);
                            startActivityForResult(settings, 100);
                        }
                        break;

                    case 1006:
                        doSearch();
                        break;

                    // Sort ids 2002, 2007 and 2009 map to sort types 0, 1 and 2. The controls fill
                    // the screen beside the action bar, and closing them restores the bar and
                    // clears mSortControls.
                    case 2002:
                    case 2007:
                    case 2009:
                        container = PopupEngine.getContainerFromWrapper(mContentView);
                        if (container != null) {
                            int sortType;
                            if (id == 2002)
                                sortType = 0;
                            else if (id == 2007)
                                sortType = 1;
                            else
                                sortType = 2;
                            container.showFullScreen(mSortControls = new SortControls(this, sortType),
                                    (mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0),
                                    (!mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mActionBar.clear();
                                            mActionBar.setCompactMode(false);
                                            initViewButtons();
                                            updateViewButtons();
                                            mSortControls = null;
                                        }
                                    });
                        }
                        break;

                    case 2001:
                    {
                        Intent intent2 = new Intent(MainActivity.this, TagManagerActivity.class);
                        intent2.putExtra("mode", 1);
                        intent2.putExtra("key", mMainView.getTagFilterKey());
                        startActivityForResult(intent2, 115);
                    }
                    break;

                    case 2011:
                        getPrefs().setBoolean("calendarShowCompleted", !getPrefs().getBoolean("calendarShowCompleted"));
                        dataChanged();
                        break;

                    case 2010:
                    {
                        Intent intent2 = new Intent(MainActivity.this, ContactAccountManagerActivity.class);
                        startActivityForResult(intent2, 121);
                    }
                    break;

                    // Calendar manager modes: 2000 gives 0, 2006 gives 1, 2008 keeps 2.
                    case 2006:
                    case 2000:
                    case 2008: {
                        Intent intent2 = new Intent(MainActivity.this, CalendarManagerActivity.class);
                        intent2.putExtra("mode", 2);
                        if(id == 2006){
                            intent2.putExtra("mode", 1);
                        }else
                        if (id == 2000) {
                            intent2.putExtra("mode", 0);

                        }
                        startActivityForResult(intent2, 103);
                    }
                    break;


                    // Folder, tag, context and smart group editors and managers; their results
                    // come back through onActivityResult, where RESULT_OK results reach
                    // ActionUtils.processEdits.
                    case 6000: {
                        startActivityForResult(new Intent(MainActivity.this, FolderEditorActivity.class), 108);
                    }
                    break;

                    case 6001: {
                        Intent intent2 = new Intent(MainActivity.this, FolderManagerActivity.class);
                        intent2.putExtra("mode", 0);
                        startActivityForResult(intent2, 109);
                    }
                    break;

                    case 6002: {
                        startActivityForResult(new Intent(MainActivity.this, TagEditorActivity.class), 105);
                    }
                    break;

                    case 6003: {
                        Intent intent = new Intent(MainActivity.this, TagManagerActivity.class);
                        intent.putExtra("mode", 0);
                        startActivityForResult(intent, 106);
                    }
                    break;

                    case 6004: {
                        startActivityForResult(new Intent(MainActivity.this, ContextEditorActivity.class), 110);
                    }
                    break;

                    case 6005: {
                        Intent intent2 = new Intent(MainActivity.this, ContextManagerActivity.class);
                        intent2.putExtra("mode", 0);
                        startActivityForResult(intent2, 111);
                    }
                    break;

                    case 6006: {
                        Utils.showNotImplemented(this);
                    }
                    break;

                    case 6007: {
                        Utils.showNotImplemented(this);
                    }
                    break;

                    // The demo check returns false to stop here without opening the editor.
                    case 6008: {
                        if (!Prefs.getInstance(this).checkShowDemoWarning(this, R.string.label_sg_demo)) return;
                        startActivityForResult(new Intent(MainActivity.this, SmartGroupEditorActivity.class), 117);
                    }
                    break;

                    case 6009: {
                        if (!Prefs.getInstance(this).checkShowDemoWarning(this, R.string.label_sg_demo)) return;
                        Intent intent2 = new Intent(MainActivity.this, SmartGroupManagerActivity.class);
                        intent2.putExtra("mode", 0);
                        startActivityForResult(intent2, 118);
                    }
                    break;

                    case 1505:
                        multiselectMode(true);
                        break;
                }
            }
        }
    }

    /**
     * Closing a menu without a choice brings the floating button back.
     */
    @Override
    public void menuDismissed() {
        GardaZaLog.logError("TAg", "menuDismissed");
        showFab();

    }

    /**
     * In multiselect ActionMultiselect decides; otherwise the view switcher, go-to and group
     * entries have submenus.
     */
    @Override
    public boolean hasSubmenu(int id) {
        if (mMultiSelect)
            return ActionMultiselect.hasSubmenu(id);
        else
            switch (id) {
                case 1020:
                case 1004:
                case 2003:
                case 2004:
                case 2005:
                    return true;

                default:
                    return false;
            }
    }

    /**
     * Labels must line up index by index with getSubmenuValues for the same id. For 1004,
     * go-to-date is dropped while a date is visible.
     */
    @Override
    public CharSequence[] getSubmenuLabels(int id) {
        CharSequence[] labels = null;

        if (mMultiSelect)
            labels = ActionMultiselect.getSubmenuLabels(this, id);
        else {
            switch (id) {
                case 1004:
                    final int[] strIds =
                            (mMainView.isDateVisible())
                                    ? new int[]{R.string.menu_goto_today, R.string.menu_goto_monday}
                                    : new int[]{R.string.menu_goto_date, R.string.menu_goto_today, R.string.menu_goto_monday};
                    labels = UtilsText.getStringArray(this, strIds);
                    break;
                case 1020:
                    final int[] strIds2 =
                            new int[]{R.string.button_calendar, R.string.button_task, R.string.button_contact, R.string.button_note};
                    labels = UtilsText.getStringArray(this, strIds2);
                    break;

                case 2003:
                    labels = UtilsText.getStringArray(this, new int[] {
                                    R.string.menu_group_none,
                            R.string.menu_group_progress,
                            R.string.menu_group_date,
                            R.string.menu_group_action,
                            R.string.menu_group_importance,
                            R.string.menu_group_project,
                            R.string.menu_group_context,
                            R.string.menu_group_tag
                    }
                    );
                    break;

                case 2005:
                    labels = UtilsText.getStringArray(this, new int[] {
                                    R.string.menu_group_none,
                            R.string.menu_group_date,
                            R.string.menu_group_project,
                            R.string.menu_group_tag
                    }
                    );
                    break;

                case 2004:
                    labels = UtilsText.getStringArray(this, new int[] {
                            R.string.menu_group_none,
                            R.string.menu_group_org,
                            R.string.menu_group_group,
                            R.string.menu_group_last_contact
                    });
                    break;

            }
        }

        return labels;
    }

    /**
     * For 1004 a visible date gives [1000, 1005] and otherwise [1003, 1000, 1005], matching the
     * labels. For 2003 the order 2500, 2501, 2502, 2503, 2504, 2507, 2505, 2506 maps through
     * menuToTaskGroupMode to group values 0 to 7, so each value equals its label's position;
     * project is sixth, id 2507, value 5.
     */
    @Override
    public  int[] getSubmenuValues(int id) {
        if (mMultiSelect)
            return ActionMultiselect.getSubmenuValues(this, id);
        else
        switch (id) {
            case 1004:

                return (mMainView.isDateVisible())
                        ? (new int[]{1000, 1005})
                        : (new int[]{1003, 1000, 1005});

            case 1020:
                return new int[] {
                        1021,
                    1022,
                    1023,
                    1024
                };

            case 2003:
                return new int[] {
                        2500,
                        2501,
                        2502,
                        2503,
                        2504,
                        2507,
                        2505,
                        2506,
                };

            case 2005:
                return new int[]{
                        2600,
                        2601,
                        2602,
                        2603,
                };

            case 2004:
                return new int[]{
                        2700,
                        2701,
                        2702,
                        2703,
                };

        }
        return null;
    }

    /**
     * Group entries and the view choices 3000 to 3003 are shown with check marks; isChecked
     * decides which.
     */
    @Override
    public boolean isCheckable(int id) {
        switch (id) {
            case 2500:
            case 2501:
            case 2502:
            case 2503:
            case 2504:
            case 2505:
            case 2506:
            case 2507:

            case 2600:
            case 2601:
            case 2602:
            case 2603:

            case 2700:
            case 2701:
            case 2702:
            case 2703:

            case 3000:
            case 3001:
            case 3002:
            case 3003:
                return true;
            }
        return false;
    }

    /**
     * A group entry is checked when its value equals the stored group for its list; the view
     * entries compare the mode and day counts.
     */
    @Override
    public boolean isChecked(int id) {
        int groupVal;
        if ((groupVal = menuToTaskGroupMode(id)) != -1) {
            return mPrefs.getInt("appTaskGroup") == groupVal;
        } else if ((groupVal = menuToNoteGroupMode(id)) != -1)
            return (mPrefs.getInt("appNoteGroup") == groupVal);
        else if ((groupVal = menuToContactGroupMode(id)) != -1)
            return (mPrefs.getInt("appContactGroup") == groupVal);
        else
        switch (id) {
            case 3000:
                return (mViewMode == MODE_X_DAY && getNumDays(Prefs.XDAY_MODE_LIST) == 1);

            case 3001:
                return (mViewMode == MODE_X_DAY && getNumDays(Prefs.XDAY_MODE_HOUR) > 1);

            case 3002:
                return (mViewMode == MODE_MONTH);

            case 3003:
                return (mViewMode == MODE_AGENDA);
        }
        return false;
    }

    /**
     * Sends UPDATE_COLOR with the id from a days_info change, as mPIDataChangeReceiver does
     * instead of a full refresh.
     */
    public void updateColor(int id){
        mController.sendEvent(this, CalendarController.EventType.UPDATE_COLOR, id);
    }

    /**
     * Sends DATA_CHANGED to the views, refreshes search and both previews, and reloads the bottom
     * sheet day list in the background, closing the preview popup when its model has disappeared.
     * Exceptions are logged.
     */
    public void dataChanged() {
        try {
            if (mController != null)
                mController.sendEvent(this, CalendarController.EventType.DATA_CHANGED);

            if (mSearchControls != null)
                mSearchControls.refresh();
            if (mItemPreview != null)
                mItemPreview.reloadModel();

            if (mMainView != null)
                mMainView.reloadPreviewModel();

            if (mDayView != null) {
                final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
                getLoader()
                    .loadModelsInBackground(1,
                            models,
                            mDayView.getCurrentDay(),
                            getPrefs().getBoolean("taskMonth"),
                            getPrefs().getBoolean("noteMonth"),
                            new Runnable() {
                                @Override
                                public void run() {
                                    mDayView.setModels(models, 1);
                                    if(tooltipView!=null && tooltipView.isShowing() && mItemPreview!=null && mItemPreview.getModel() == null){
                                        tooltipView.dismiss();
                                    }
                                    mDayView.refreshDisplay();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
            }

            updateActionBar();
        }catch (Exception ex){
            Log.e("PIA3", "MainActivity.dataChanged()", ex);
        }
    }
    /**
     * Returns a new list, leaving both inputs unchanged; removeAll drops every occurrence, so [1,
     * 2, 2, 3] minus [2] is [1, 3].
     */
    public <T> List<T> difference(List<T> list1, List<T> list2) {
        List<T> diff = new ArrayList<T>(list1);
        diff.removeAll(list2);
        return diff;
    }

    /**
     * Shows the calendar picker with the current range selected and marks the mode as MODE_YEAR
     * without setViewMode, so no history or pref is written; agenda flings its own swipe view
     * instead of the picker.
     */
    private void doGoToDate() {
        // If the picker panel is already showing, the container first returns to the main view.
        if (mMainViewContainer.getCurrentView() != mMainView) {
            for (int i = 0 ; i < mMainViewContainer.getChildCount() ; i++) {
                if (mMainViewContainer.getChildAt(i) == mMainView) {
                    mMainViewContainer.setDisplayedChild(i);
                    break;
                }
            }
        }

        if (mViewMode == MODE_AGENDA) {
            ((MainViewAgenda) mMainView).getCurrentSwipeView().doManualFling(false);
        }
        else {

            // X_DAY selects from the current day through the last shown day, D to D + 6 for a week
            // starting at D.
            if (mViewMode == MODE_X_DAY) {
                mCalendarView.setSelection(getCurrentDay(), getCurrentDay() + getNumDays() - 1, true);
            }
            else if (mViewMode == MODE_MONTH) {
                // Setting day 1 gives the month's first day, and month++ with normalize gives the
                // next month's first day, so the selection is the whole month. Example: a day in
                // February 2023 gives 1 to 28 February.
                Time rangeStart = new Time();

                UtilsDate.jdToTime(getCurrentDay(), rangeStart);
                rangeStart.monthDay = 1;
                int start = UtilsDate.getJulianDay(rangeStart.normalize(true));
                rangeStart.month++;
                int end = UtilsDate.getJulianDay(rangeStart.normalize(true));

                mCalendarView.setSelection(start, end - 1, true);
            }
            else
                mCalendarView.setSelection(getCurrentDay(), getCurrentDay(), true);

            // The panel is made visible before the fling so there is something to fling to.
            mCalendarContainer.setVisibility(View.VISIBLE);
            mMainViewContainer.doManualFling(false);
        }

        mViewMode = MODE_YEAR;

    }

    private void doSearch() {
        doSearch(null);
    }

    /**
     * The action bar is made visible and the work posted so the bar is measured before
     * SearchControls is sized from it. Closing search restores the bar and buttons, clears
     * mSearchControls and shows the floating button again.
     */
    private void doSearch(final String startingText) {
        mActionBar.setVisibility(View.VISIBLE);
        mActionBar.post(new Runnable() {
            @Override
            public void run() {
                PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mContentView);
                if (container != null) {
                    mSearchControls = new SearchControls(MainActivity.this, startingText);
                    container.showFullScreen(mSearchControls,
                            (mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0),
                            (!mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0),
                            new Runnable() {
                                @Override
                                public void run() {
                                    updateActionBar();
                                    mActionBar.clear();
                                    mActionBar.setCompactMode(false);
                                    initViewButtons();
                                    updateViewButtons();
                                    mSearchControls = null;
                                    showFab();
                                }
                            });
                }
            }
        });
    }

    /**
     * Forwards to whichever list is showing; date views ignore it.
     */
    public void sortOrderUpdated() {

        if (mMainView instanceof MainViewTask)
            ((MainViewTask) mMainView).sortOrderUpdated();
        else if (mMainView instanceof MainViewNote)
            ((MainViewNote) mMainView).sortOrderUpdated();
        else if (mMainView instanceof MainViewContact)
            ((MainViewContact) mMainView).sortOrderUpdated();
    }

    /**
     * Does nothing when the mode is unchanged. Switching clears the selection and the action bar,
     * then rebuilds the bar normally or through the open search controls.
     */
    public void multiselectMode(boolean on) {

        if (mMultiSelect == on)
            return;

        mMultiselectedItems.clear();
        mActionBar.clear();

        mMultiSelect = on;
        if (mSearchControls == null) {
            initViewButtons();
            updateViewButtons();
            mController.sendEvent(this, CalendarController.EventType.REFRESH_DISPLAY);
        }
        else {
            mSearchControls.initActionBar();
            mSearchControls.refresh();
        }

    }

    /**
     * Only search needs refreshing; other views repaint through controller events.
     */
    public void refreshOverlays() {
        if (mSearchControls != null)
            mSearchControls.refresh();
    }


    /**
     * Adds the item's class name and id pair when absent and removes it when present, then updates
     * the status text and repaints.
     */
    public void toggleMultiselect(BaseModel model) {
        ParcelablePair<String, String> id = new ParcelablePair<String, String>(
                model.getClass().getName(),
                String.class,
                model.getUniqueId(),
                String.class);
        if (mMultiselectedItems.contains(id))
            mMultiselectedItems.remove(id);
        else
            mMultiselectedItems.add(id);

        updateViewButtons();
        mController.sendEvent(this, CalendarController.EventType.REFRESH_DISPLAY);
    }

    /**
     * Outside multiselect nothing counts as selected, even when stale pairs remain.
     */
    public boolean isMultiselected(BaseModel model) {
        if (!mMultiSelect)
            return false;

        ParcelablePair<String, String> id = new ParcelablePair<String, String>(
                model.getClass().getName(),
                String.class,
                model.getUniqueId(), String.class);
        return mMultiselectedItems.contains(id);
    }

    /**
     * Counts by class name; two tasks and a note give {ModelTask: 2, ModelNote: 1}.
     */
    public HashMap<String, Integer> countMultiselectItemTypes() {
        HashMap<String, Integer> results = new HashMap<String, Integer>();

        for (ParcelablePair<String, String> item : mMultiselectedItems) {
            if (results.containsKey( item.first ))
                results.put(item.first, results.get(item.first) + 1);
            else
                results.put(item.first, 1);
        }
        return results;
    }

    /**
     * True only when the button exists and is visible.
     */
    public boolean checkForOptionalButton(String cookie) {
        ActionBarEx.BarButton b = mActionBar.getOptionalButton(cookie);
        return (b != null && b.getVisibility() == View.VISIBLE);
    }

    /**
     * Runs only once prefs, the action bar and a main view exist. The old button's animation is
     * cancelled before the optional buttons are removed. The new button backs up when
     * backupOnToolbar is set and otherwise syncs; when no account can sync, a dialog offers
     * settings page 6.
     */
    private void addOptionalButtons() {
        if (getPrefs() != null && mActionBar != null && mMainView != null) {
            if ((mSyncButton != null) &&
                    (mSyncButton.getAnimation() != null)) {
                mSyncButton.getAnimation().cancel();
                mSyncButton.setAnimation(null);
            }

            mActionBar.removeOptionalButtons();
            mSyncButton = null;

            boolean backup = mPrefs.getBoolean("backupOnToolbar");
            mSyncButton =
                    mActionBar.getIconButton(
                            (backup
                                    ? R.drawable.icon_backup
                                    : R.drawable.btn_sync),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mPrefs.getBoolean("backupOnToolbar"))
                                        Backup.doBackupAsync(MainActivity.this, true);
                                    else if (!Sync.doFullSync(MainActivity.this))
                                        Utils.showYesNoDialog(
                                                MainActivity.this,
                                                R.string.title_no_sync_accounts,
                                                R.string.message_no_sync_accounts,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (isDestroyed() || isFinishing())
                                                            return;

                                                        Intent intent = new Intent(
                                                                MainActivity.this,
                                                                SettingsActivity.class);
                                                        intent.putExtra(
                                                                "page",
                                                                6);
                                                        startActivityForResult(intent, 100);
                                                    }
                                                });
                                }
                            });
        }
    }

    /**
     * An empty or missing filter leaves the list untouched. Tags are loaded in bulk for all tasks
     * and events first, then each item is checked against the filter and its combine mode.
     */
    public void applyTagFilter(ArrayList<BaseModel> models) {

        if (mTagFilter == null || mTagFilter.size() == 0)
            return;

        HashMap<Long, HashSet<Long>> taskTags = new HashMap<Long, HashSet<Long>>();
        HashMap<Long, HashSet<Long>> eventTags = new HashMap<Long, HashSet<Long>>();
        ItemTagDetail.loadTaskTagDetails(this, models, taskTags, null);
        ItemTagDetail.loadEventTagDetails(this, models, eventTags, null);

        // A 0 in the filter means untagged items also match.
        boolean applyToItemsWithoutTags = mTagFilter.contains(0L);

        // Iterating from the end means a removal at index i by filterByTags leaves the lower
        // indexes still to visit unchanged.
        for (int i = models.size() - 1 ; i >= 0 ; i--) {
            BaseModel model = models.get(i);
            long id = model.mId;
            HashSet<Long> tags = null;

            // Only tasks and event instances are filtered; other models are skipped and stay. An
            // item with no loaded tags is checked with null tags.
            if (model instanceof ModelTask) {
                if (taskTags.containsKey(id))
                    tags = taskTags.get(id);
            }
            else if (model instanceof ModelInstance) {
                if (eventTags.containsKey(id))
                    tags = eventTags.get(id);
            }
            else
                continue;

            MainActivityUtils.filterByTags(models, i, tags, mTagFilter, mTagFilterMode, applyToItemsWithoutTags);
        }
    }

    /**
     * Both receivers are built by MainActivityUtils, registered in onResume and unregistered in
     * onPause.
     */
    BroadcastReceiver mImportStatusReceiver =
            MainActivityUtils.getImportStatusReceiver(this);

    BroadcastReceiver mSyncStatusReceiver =
            MainActivityUtils.getSyncStatusReceiver(this);

    public static final int UPDATE_BROADCAST_MSG = 1;

    /**
     * Runs on the main thread and turns a debounced change into a DATA_CHANGED event.
     */
    private final Handler mBroadcastHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == UPDATE_BROADCAST_MSG)
               mController.sendEvent(this, CalendarController.EventType.DATA_CHANGED);
        }
    };

    /**
     * deliverSelfNotifications makes changes written by this app refresh the views too. Each
     * change cancels the pending message and schedules a new one 350 ms out, so changes 100 ms
     * apart give one refresh 350 ms after the last.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG))
                mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
            final Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
            mBroadcastHandler.sendMessageDelayed(msg, 350);
        }
    };

    // Preview support
    ParcelablePair<String, String> mPreviewItem;
    /**
     * The current preview popup, dismissed by dataChanged when its model is gone and by
     * dismissPopup.
     */
    public PointerPopupWindow tooltipView;

    /**
     * Weather counts as enabled when any of the month, day or week views shows it.
     */
    private boolean isWeatherEnabled() {
        boolean result = mPrefs.getBoolean("weatherShowMonth");
        if (!(result))
            result = mPrefs.getBoolean("weatherShowDay");
        if (!(result))
            result = mPrefs.getBoolean("weatherShowWeek");
        return result;
    }

    /**
     * A null or empty location query means the device location is used.
     */
    private boolean isWeatherUsingGps() {
        String weatherQuery = mPrefs.getString("weatherLocationQuery");
        return !(weatherQuery != null && weatherQuery.length() != 0);
    }

    /**
     * Only applies when weather is on and uses the device location. Missing location permission
     * asks to request it and checks again after the request; a disabled location service asks to
     * request permission and then opens location settings. Saying no to either turns weather off
     * in all three views.
     */
    private void checkWeatherRequirements() {
        if (isWeatherEnabled() && isWeatherUsingGps()) {
            final String perms[] = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // locationEnabled stays true unless GPS is off and reading LOCATION_MODE throws. With
            // GPS off and the setting readable, location counts as enabled unless the mode is off.
            boolean locationEnabled = true;
            boolean gpsEnabled = false;
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsEnabled) {
                    // fails when the location mode setting is not available
                    locationEnabled = Settings.Secure.getInt(
                            getContentResolver(),
                            Settings.Secure.LOCATION_MODE ) != Settings.Secure.LOCATION_MODE_OFF;
                }
            }
            catch (Exception ex) {
                locationEnabled = gpsEnabled;
            }
            if (!hasPermission(perms)) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_attachment_type);
                builder.setMessage(R.string.location_permissions_not_available_for_weather);
                builder.setPositiveButton(
                        R.string.button_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isDestroyed() || isFinishing())
                                    return;

                                requestPermission(perms, new Runnable() {
                                    @Override
                                    public void run() {
                                        checkWeatherRequirements();
                                    }
                                });
                            }
                        });
                builder.setNegativeButton(
                        R.string.button_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPrefs.setBoolean("weatherShowMonth", false);
                                mPrefs.setBoolean("weatherShowDay", false);
                                mPrefs.setBoolean("weatherShowWeek", false);
                            }
                        });
                builder.show();
            } else if (!locationEnabled) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_attachment_type);
                builder.setMessage(R.string.location_service_not_enabled);
                builder.setPositiveButton(
                        R.string.button_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isDestroyed() || isFinishing())
                                    return;

                                requestPermission(perms, new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                });
                            }
                        });
                builder.setNegativeButton(
                        R.string.button_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPrefs.setBoolean("weatherShowMonth", false);
                                mPrefs.setBoolean("weatherShowDay", false);
                                mPrefs.setBoolean("weatherShowWeek", false);
                            }
                        });
                builder.show();
            }
            // Missing purchases are only logged; weather stays enabled.
            if(!mPrefs.getBoolean("weatherPurchased")) {
                PI.log("Weather settings active, but weather not purchased");
            }
            if(!mPrefs.getBoolean("appPurchased")) {
                PI.log("Weather settings active, but app not purchased");
            }
        }
    }

    // Google-related
    public LicenseChecker mChecker;
    /**
     * mChecker is released in onDestroy when it has been set.
     */
    public LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Item ids equal the BUTTON_ constants added in showPopup. Choosing the layout already shown
     * re-centers on the current day; any other choice switches through setViewMode. Returning
     * false leaves the click to the default handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int currentDay = getCurrentDay();
        switch (item.getItemId()) {
            case BUTTON_AGENDA:
                if (mViewMode == MODE_AGENDA)
                    switchCurrentDay(currentDay);
                else
                    setViewMode(MODE_AGENDA, getNumDays());
                break;
            case BUTTON_MONTH:
                if (mViewMode == MODE_MONTH)
                    switchCurrentDay(currentDay);
                else
                    setViewMode(MODE_MONTH, getNumDays());
                break;

            case BUTTON_COLUMN_WEEK:
                // Day and column week set every XDAY_MODE_KEYS pref to 1, week sets them to 0.
                for (String key : Prefs.XDAY_MODE_KEYS)
                    getPrefs().setInt(key, 1);
                // Requires XDAY_MODE_HOUR as well, so moving from week to column week always counts
                // as a change.
                if (mViewMode == MODE_X_DAY && getNumDays(Prefs.XDAY_MODE_HOUR) > 1 && m7DayMode == Prefs.XDAY_MODE_HOUR)
                    switchCurrentDay(currentDay);
                else
                    setViewMode(MODE_X_DAY, getNumDays(Prefs.XDAY_MODE_HOUR), getCurrentDay(), Prefs.XDAY_MODE_HOUR);
                break;

            case BUTTON_DAY:
                for (String key : Prefs.XDAY_MODE_KEYS)
                    getPrefs().setInt(key, 1);
                if (mViewMode == MODE_X_DAY && getNumDays(Prefs.XDAY_MODE_DAY) == 1 && m7DayMode == Prefs.XDAY_MODE_DAY)
                    switchCurrentDay(currentDay);
                else
                    setViewMode(MODE_X_DAY, getNumDays(Prefs.XDAY_MODE_DAY), getCurrentDay(), Prefs.XDAY_MODE_DAY);
                break;

            case BUTTON_WEEK:
                    Log.e("MODE_X_DAY","=> 0");
                    for (String key : Prefs.XDAY_MODE_KEYS)
                        getPrefs().setInt(key, 0);

                    if (mViewMode == MODE_X_DAY && getNumDays(Prefs.XDAY_MODE_LIST) > 1 && m7DayMode == Prefs.XDAY_MODE_LIST)
                        switchCurrentDay(currentDay);
                    else
                        setViewMode(MODE_X_DAY, getNumDays(Prefs.XDAY_MODE_LIST), getCurrentDay(), Prefs.XDAY_MODE_LIST);
                    break;
            // The year item opens the picker and updates the calendar icon, since doGoToDate sets
            // MODE_YEAR without rebuilding.
            case BUTTON_YEAR:
                doGoToDate();
                updateCalenderIcon();
                break;
            default:
                break;

        }
        return false;
    }
    /**
     * A batch whose first element is days_info only recolors that id; any other batch, or none,
     * triggers a full dataChanged.
     */
    BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                ArrayList<PIProvider.DataUpdateElement> data = intent
                        .getParcelableArrayListExtra("data");
                if (data != null && data.size() > 0) {
                    if(data.get(0).mDataType.equals("days_info")){
                            updateColor((int) data.get(0).mId);
                            return;
                    }
                }
            dataChanged();
        }
    };


    /**
     * Both check isShown first so repeated calls do not restart the animation.
     */
    public void hideFab(){
        if(floatingActionButton.isShown()) floatingActionButton.hide();
    }
    public void showFab(){
        if(!floatingActionButton.isShown()) floatingActionButton.show();
    }

    /**
     * Display height less the action bar button size and a scaled allowance of 280, or 130 when
     * the display is wider than tall. Example: if MIN_BUTTON_SIZE is 150 and scale(280) is 840, a
     * 2000-pixel-high display gives 2000 - 990 = 1010.
     */
    private int getSheetHeight() {

        // Gets the actual display size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int H = 280;
        if(metrics.widthPixels > metrics.heightPixels){
            H = 130;
        }

        return metrics.heightPixels - (mActionBar.MIN_BUTTON_SIZE + Utils.scale(this, H));
    }
    private DetailsView bottomSheetView;
    /**
     * The sheet is a fixed-height DetailsView attached to a new BottomSheetBehavior;
     * bottomSheetBehavior is read back from the view so the back key and showOverFlow can drive
     * it.
     */
    public void addBottomSheet(){

        int containerHeight = getSheetHeight();

        bottomSheetView =
                new DetailsView(this);
        bottomSheetView.setLayoutParams(new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
        ));
        ((CoordinatorLayout.LayoutParams)bottomSheetView.getLayoutParams()).setBehavior(new BottomSheetBehavior());
        bottomSheetView.getLayoutParams().height = containerHeight;
        mContentView.addView(bottomSheetView);

        bottomSheetBehavior =
                BottomSheetBehavior.from(bottomSheetView);
    }

    /**
     * Builds a fresh day list in the sheet, loads that day's models in the background, applies the
     * tag filter to them and expands the sheet. mCurrentDay is set directly, without prefs or the
     * main view.
     */
    public void showOverFlow(int currentDay){

        mCurrentDay = currentDay;
        mDayView = new DayListView(this, currentDay, 0, 3, false, true, true);
        mDayView.setPopup(true);

        bottomSheetView.removeAllViews();
        bottomSheetView.addView( mDayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ) );

        boolean isLandscape = Utils.isLandscape(this);
        mDayView.getBoxLines().set(false, !isLandscape, true, false);
        mDayView.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomsheet();
            }
        });
        showFab();

        final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        getLoader()
                .loadModelsInBackground(1,
                        models,
                        currentDay,
                        getPrefs().getBoolean("taskMonth"),
                        getPrefs().getBoolean("noteMonth"),
                        new Runnable() {
                            @Override
                            public void run() {
                                applyTagFilter(models);
                                mDayView.setModels(models, 1);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

        if(null != bottomSheetBehavior){
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }

    /**
     * Collapses only from the expanded state; other states are left as they are.
     */
    public void dismissBottomsheet() {
        if(
                bottomSheetBehavior!=null &&
                bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
        ){
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
    /**
     * Closes the preview popup and, when a day list and a model exist, removes the model from that
     * list.
     */
    public void dismissPopup(BaseModel model){
        Log.e("dismiss popup called","YES");
        if(tooltipView!=null && tooltipView.isShowing()){
            tooltipView.dismiss();
        }
        if(mDayView != null) {
            if (null != model)
                if(mDayView!=null) {
                    GardaZaLog.logError("model id to remove", "=>" + model.getUniqueId());
                    mDayView.refreshDisplay();
                    mDayView.removeItem(model);
                }
        }
    }

    /**
     * Sets the action bar visibility for the current mode before the base class handles back.
     */
    @Override
    public void onBackPressed() {
        updateActionBar();
        super.onBackPressed();
    }

    /**
     * Forwards the result unchanged to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Scroll container for the bottom sheet, filled with the main background color so the day list
     * has an opaque backing.
     */
    public static class DetailsView extends NestedScrollView {

        public DetailsView(Context context) {
            super(context);
            setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN));
        }
    }

    /**
     * Adds a confirmation toast after the base class handles the renewed subscription.
     */
    @Override
    public void onNextToPreferance(ModelSubscription modelSubscription) {
        super.onNextToPreferance(modelSubscription);
        Toast.makeText(this, R.string.subscription_renewed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The controller delivers only these three event types to this activity; the mask is a bitwise
     * OR of their flags.
     */
    @Override
    public long getSupportedEventTypes() {
        return CalendarController.EventType.VIEW_EVENT | CalendarController.EventType.GO_TO
                | CalendarController.EventType.UPDATE_TITLE;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo eventInfo) {

    }

    /**
     * Returns the task group value for a group item, or -1 so itemSelected and isChecked can try
     * the note and contact maps next. 2507 maps to 5 and 2505 to 6 to match the label order in
     * getSubmenuValues.
     */
    public static int menuToTaskGroupMode(int itemId) {
        switch (itemId) {
            case 2500:
                return 0;

            case 2501:
                return 1;

            case 2502:
                return 2;

            case 2503:
                return 3;

            case 2507:
                return 5;
            case 2505:
                return 6;

            case 2504:
                return 4;

            case 2506:
                return 7;

            default:
                return -1;
        }
    }

    /**
     * Note group items 2600 to 2603 map to 0 to 3 in label order; any other id gives -1.
     */
    public static int menuToNoteGroupMode(int itemId) {
        switch (itemId) {
            case 2600:
                return 0;
            case 2601:
                return 1;
            case 2602:
                return 2;
            case 2603:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Contact group items 2700 to 2703 map to 0 to 3 in label order; any other id gives -1.
     */
    public static int menuToContactGroupMode(int itemId) {
        switch (itemId) {
            case 2700:
                return 0;
            case 2701:
                return 1;
            case 2702:
                return 2;
            case 2703:
                return 3;
            default:
                return -1;
        }
    }
}
