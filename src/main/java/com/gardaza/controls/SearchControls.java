/*
 * Shows a full-screen search panel over the main activity, with a text field in the action bar and
 * the results below it, grouped as tasks, events, contacts and notes. Each text change calls
 * doSearch. For empty text it clears the adapter; otherwise it queues a SearchLoadRequest that
 * carries the text and the current filter flags. processRequest runs inside the activity's loader,
 * builds one group per kind that has hits, and posts them to the activity handler. There the
 * adapter's groups are replaced, and refreshVisibility shows the hint, the empty-result label or
 * the list. A settings popup flips the three filter flags, and each flip reruns the search. Taps
 * edit, preview or mark an item, and long taps open a context menu.
 */
package com.gardaza.controls;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.gardaza.MainActivity;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionNote;
import com.gardaza.actions.ActionTask;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.listitems.BaseListItem;
import com.gardaza.mainview.listitems.ContactListItem;
import com.gardaza.mainview.listitems.EventLargeListItem;
import com.gardaza.mainview.listitems.NoteListItem;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.mainview.preview.ItemPreviewActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.TreeGroupPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as its own listener for list taps, long taps, the settings button and the three filter
 * switches, so each handler tells its sources apart by argument or view id.
 */
public class SearchControls extends FrameLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    EditText mSearch;
    FrameLayout mContainer;
    TextView mTypeToSearch;
    TextView mNothingFound;
    ListView mListView;
    MainActivity mActivity;
    LayoutInflater mLayoutInflater;
    LinearLayout mSearchContainer;
    String mLastSearchString;
    /**
     * True from the moment a request is queued until its results are posted back; while it is
     * true, refreshVisibility keeps the "nothing found" label hidden, so the label does not flash
     * before results arrive.
     */
    boolean mSearchInProgress;
    SearchListAdapter mAdapter;

    /**
     * These filter flags are copied into each SearchLoadRequest when it is queued, so a change
     * only affects searches started afterwards; events and tasks start included, completed tasks
     * excluded.
     */
    private boolean includeEvents = true;
    private boolean includeTasks = true;
    private boolean includeCompletedTasks = false;

    /**
     * Flat list of every model found by the most recent processed request, in group order tasks,
     * events, contacts, notes; it is cleared at the start of each request.
     */
    private ArrayList<BaseModel> mAllModels = new ArrayList<BaseModel>();

    /**
     * Returns the field itself, so a caller sees later searches refill the same list.
     */
    public ArrayList<BaseModel> getAllModels() {
        return mAllModels;
    }

    /**
     * Opens the panel with an empty field, which leaves the "type to search" hint showing.
     */
    public SearchControls(MainActivity activity) {
        this(activity, null);
    }

    /**
     * Builds the whole panel; when srcText is given it is placed in the field and searched at the
     * end. setText runs before the text watcher is attached, so it does not trigger a search by
     * itself, and the explicit doSearch at the end covers that case.
     */
    public SearchControls(final MainActivity activity, String srcText) {
        super(activity);
        mActivity = activity;
        // Leaves multiselect mode before initActionBar runs, because that method takes a different
        // branch and skips adding the search field while multiselect is on.
        mActivity.multiselectMode(false);

        mLayoutInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSearchContainer = new LinearLayout(mActivity);
        mSearch = new EditText(activity);
        if (srcText != null) {
            mSearch.setText(srcText);
            // Puts the cursor after the prefilled text so further typing appends to it.
            mSearch.setSelection(mSearch.getText().length());
        }
        mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);

        ThemePrefs theme = ThemePrefs.getInstance(activity);
        int backColor = theme.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN);
        // Only on a dark header background does the field take the header icon color for its text
        // and the header color for its background; on a light header it keeps the default EditText
        // look.
        if (!Utils.isLight(backColor)) {
            mSearch.setTextColor(theme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
            mSearch.setBackgroundColor(backColor);
        }

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Every change, deletions included, reruns the search with the whole current text,
                // not just the edited part.
                doSearch();
            }
        });
        mSearch.setSingleLine(true);

        initActionBar();
        // Focus and the soft keyboard are requested 100 ms later on this view's message queue,
        // after construction has finished.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearch, 0);
            }
        }, 100);

        theme = ThemePrefs.getInstance(activity);

        // Swallows every touch so taps on the empty parts of the panel never reach the screen
        // beneath it.
        mContainer = new FrameLayout(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // consume touches so they don't reach the views underneath
                return true;
            }
        };
        mContainer.setLayoutParams(Utils.fillLayout());
        mContainer.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
        addView(mContainer);

        // The field gets weight 1 of a weight sum of 1, so it takes all the width that the
        // settings button leaves free.
        mSearchContainer.setLayoutParams(Utils.fillLayout());
        mSearchContainer.setOrientation(LinearLayout.HORIZONTAL);
        mSearchContainer.setWeightSum(1.0f);
        mSearchContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        searchParams.weight = 1.0f;
        mSearchContainer.addView(mSearch, searchParams);

        {
            // The settings button's id is what onClick checks; its height is set to the action
            // bar's current height so it fills the bar vertically.
            ImageButton btn = new ImageButton(mActivity);
            btn.setId(R.id.search_settings);
            btn.setBackground(ContextCompat.getDrawable(mActivity, android.R.drawable.list_selector_background));
            btn.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.btn_settings));
            btn.setColorFilter(theme.getColor(ThemePrefs.COLOR_ICONS));
            int height = mActivity.getActionBarEx().getHeight();
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            btnParams.gravity = Gravity.CENTER;
            btn.setLayoutParams(btnParams);
            btn.setOnClickListener(this);

            mSearchContainer.addView(btn);
        }

        // Hint shown only while the field is empty.
        mTypeToSearch = new TextView(activity);
        mTypeToSearch.setLayoutParams(Utils.fillLayout());
        mTypeToSearch.setText(R.string.label_type_to_search);
        mTypeToSearch.setGravity(Gravity.CENTER);
        mTypeToSearch.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
        mTypeToSearch.setBackgroundColor(theme
                .getColor(ThemePrefs.COLOR_BG_MAIN));

        // Shown only when a finished search with non-empty text produced no groups.
        mNothingFound = new TextView(activity);
        mNothingFound.setLayoutParams(Utils.fillLayout());
        mNothingFound.setText(R.string.label_nothing_found);
        mNothingFound.setGravity(Gravity.CENTER);
        mNothingFound.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
        mNothingFound.setBackgroundColor(theme
                .getColor(ThemePrefs.COLOR_BG_MAIN));

        mListView = new ListView(activity);
        mListView.setCacheColorHint(0);
        mListView.setLayoutParams(Utils.fillLayout());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setFadingEdgeLength(0);

        mListView.setSelector(ThemePrefs.getInstance(mActivity).getButtonBg());

        mAdapter = new SearchListAdapter();
        mListView.setAdapter(mAdapter);

        // The hint, the empty label and the list are stacked in one frame; refreshVisibility keeps
        // at most one of them visible at a time.
        mContainer.addView(mTypeToSearch);
        mContainer.addView(mNothingFound);
        mContainer.addView(mListView);

        // Runs before any search, so an empty field starts with only the hint visible.
        refreshVisibility();

        // Added after the container, so the shadow is drawn on top of the results at the panel's
        // top edge.
        ShadowView scroll = new ShadowView(mActivity,
                ShadowView.Direction.TOP_TO_BOTTOM);
        scroll.setLayoutParams(new LayoutParams(scroll
                .getPreferredWidth(), scroll.getPreferredHeight()));
        addView(scroll);

        // Needed because the prefilled text was set before the watcher existed.
        if (srcText != null)
            doSearch();
    }

    /**
     * Rebuilds the action bar from scratch. In multiselect mode it hands the bar to the activity's
     * own view buttons and returns without the search field; otherwise it shows a compact bar with
     * a back button and the search row as the filler.
     */
    public void initActionBar() {
        ActionBarEx actionBar = mActivity.getActionBarEx();
        actionBar.clear();

        if (mActivity.isMultiselect()) {
            mActivity.initViewButtons();
            mActivity.updateViewButtons();
            return;
        } else {
            mActivity.mSyncButton = null;
        }
        actionBar.setCompactMode(true);
        // The back button hides the keyboard, dismisses the full-screen popup that wraps the
        // content view if there is one, and then lets the activity restore its normal action bar.
        actionBar.addIconButton(R.drawable.btn_prev, new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);

                PopupEngine.PopupContainer popup = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
                if (popup != null)
                    popup.dismissFullScreenView();

                mActivity.updateActionBar();
            }
        });
        actionBar.setFillerControl(mSearchContainer);
    }

    /**
     * Adds a single menu entry; the command value 1505 is the same one itemSelected checks.
     */
    public void prepareMenu(ArrayList<CharSequence> captions,
            ArrayList<Integer> cmds) {
        int labelId = R.string.menu_multiselect;
        {
            captions.add(mActivity.getText(labelId));
            cmds.add(1505);
        }
    }

    /**
     * Only command 1505 is handled; any other value is ignored.
     */
    public void itemSelected(int cmd) {
        if (cmd == 1505) {
            mActivity.multiselectMode(true);
        }
    }

    /**
     * Resolves the tapped row to a model and does nothing for rows that are not GroupedListItems
     * or whose cookie is not a BaseModel.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long viewId) {

        Object obj = mAdapter.getItem(pos);

        if (!(obj instanceof GroupedListAdapter.GroupedListItem))
            return;

        GroupedListAdapter.GroupedListItem item = (GroupedListAdapter.GroupedListItem) obj;

        if (!(item.mCookie instanceof BaseModel))
            return;

        BaseModel model = (BaseModel) item.mCookie;

        // In multiselect mode a tap toggles the model, and the adapter is notified so
        // updateMultiselect redraws the mark.
        if (mActivity.isMultiselect()) {
            mActivity.toggleMultiselect(model);
            mAdapter.notifyDataSetChanged();
        } else {
            // With the "editOnTap" preference set, the editor is chosen by model type: tasks and
            // notes are opened by mId, events and contacts by the model object. Any other model
            // type does nothing.
            if (Prefs.getInstance(mActivity).getBoolean("editOnTap")) {
                if (model instanceof ModelTask) {
                    ActionTask.edit(mActivity,
                            model.mId);
                } else if (model instanceof ModelInstance) {
                    ActionEvent.edit(
                            mActivity,
                            (ModelInstance) model);
                } else if (model instanceof ModelNote) {
                    ActionNote.edit(mActivity,
                            model.mId);
                } else if (model instanceof ModelContact) {
                    ActionContact.edit(
                            mActivity,
                            (ModelContact) model);
                }
            } else {
                // Without "editOnTap", the preview activity gets the model's class name and unique
                // id to look the item up.
                Intent intent = new Intent(mActivity, ItemPreviewActivity.class);
                intent.putExtra("type", model.getClass().getName());
                intent.putExtra("rowId", model.getUniqueId());
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * The raw adapter item, whatever its type, goes to the context menu, and its return value
     * decides whether the long tap is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
            long viewId) {
        Object obj = mAdapter.getItem(pos);

        return ActionMenu.showMainViewContextMenu(mActivity, v, obj);
    }

    /**
     * Reruns the current text with the current filters, for example after data has changed
     * elsewhere.
     */
    public void refresh() {
        doSearch();
    }

    public String getSearchText() {
        return mSearch.getText().toString();
    }

    /**
     * The guard covers any call made before the adapter exists. Empty text clears the groups at
     * once without a request. For non-empty text the old groups stay in the list until the new
     * request posts its results: typing "ab" after "a" keeps the "a" hits visible meanwhile.
     */
    private void doSearch() {
        if (mAdapter == null)
            return;
        String searchString = mSearch.getText().toString();

        if (TextUtils.isEmpty(searchString)) {
            mAdapter.mGroups.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            mSearchInProgress = true;
            mActivity.getLoader().loadCustomRequest(new SearchLoadRequest(searchString, includeEvents, includeTasks, includeCompletedTasks));
        }

        refreshVisibility();
    }

    /**
     * The null guard covers calls made before the labels exist. The outcomes are: empty text shows
     * only the hint; non-empty text with groups shows only the list; non-empty text, no groups and
     * a search running shows none of the three, just the container background; non-empty text, no
     * groups and no search running shows "nothing found".
     */
    private void refreshVisibility() {

        if (mTypeToSearch == null)
            return;

        boolean isCountEmpty = TextUtils.isEmpty(mSearch.getText());

        mTypeToSearch.setVisibility(isCountEmpty ? View.VISIBLE : View.GONE);

        boolean isDataEmpty = mAdapter.mGroups.isEmpty();

        mListView.setVisibility(!isCountEmpty && !isDataEmpty ? View.VISIBLE
                : View.GONE);

        mNothingFound.setVisibility(isCountEmpty || mSearchInProgress
                || !isDataEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a new popup each time it is called, with a title over three labelled switches that
     * are preset from the current filter flags. Its width is the popup wrapper's width divided by
     * 1.5: a wrapper 900 px wide gives a 600 px popup.
     */
    public PopupWindow popupDisplay(ThemePrefs theme) {
        final Context context = mActivity;

        // The title uses half of this value as padding on every side, and the settings list uses
        // all of it as left padding.
        final int scale = Utils.scale(mActivity, 8.0f);
        final PopupWindow popup = new PopupWindow(this);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setBackgroundResource(R.drawable.shadow);
        mainLayout.setFadingEdgeLength(0);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleLabel = new TextView(context);
        titleLabel.setText(R.string.search_settings_lbl);
        titleLabel.setLayoutParams(Utils.fillLineLayout());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_ICONS));
        titleLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_BG_MENU));
        titleLabel.setPadding(scale / 2,
                scale / 2,
                scale / 2,
                scale / 2);
        titleLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f));
        mainLayout.addView(titleLabel);

        LinearLayout settingsLayout = new LinearLayout(context);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        settingsLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        settingsLayout.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MENU));
        settingsLayout.setPadding(scale, 0, 0, 0);

        StateListDrawable switchColors = new StateListDrawable();
        switchColors.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(Color.RED));
        switchColors.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.BLUE));
        switchColors.addState(new int[]{}, new ColorDrawable(Color.GREEN));

        SwitchCompat eventsSwitch = new SwitchCompat(mActivity);
        SwitchCompat tasksSwitch = new SwitchCompat(mActivity);
        SwitchCompat tasksCompletedSwitch = new SwitchCompat(mActivity);
        // ColorStateList uses the first matching state set: a disabled switch gets a gray thumb,
        // an enabled unchecked one light gray, and an enabled checked one dark gray.
        ColorStateList thumbStates = new ColorStateList(
                new int[][] {
                    new int[] { -android.R.attr.state_enabled },
                    new int[] { -android.R.attr.state_checked },
                    new int[] {}
                },
                new int[] {
                    Color.GRAY,
                    Color.LTGRAY,
                    Color.DKGRAY
                }
        );
        // The track is gray in both the disabled and the default state, so only the thumb shows
        // whether a switch is on.
        ColorStateList trackStates = new ColorStateList(
                new int[][] {
                    new int[] { -android.R.attr.state_enabled },
                    new int[] { }
                },
                new int[] {
                    Color.GRAY,
                    Color.GRAY
                }
        );
        // All three switches share the same two color lists.
        eventsSwitch.setTrackTintList(trackStates);
        eventsSwitch.setThumbTintList(thumbStates);
        tasksSwitch.setTrackTintList(trackStates);
        tasksSwitch.setThumbTintList(thumbStates);
        tasksCompletedSwitch.setTrackTintList(trackStates);
        tasksCompletedSwitch.setThumbTintList(thumbStates);

        LinearLayout eventsRow = new LinearLayout(mActivity);
        eventsRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));
        eventsRow.setOrientation(LinearLayout.HORIZONTAL);
        eventsRow.setWeightSum(1.0f);
        TextView eventsLabel = new TextView(mActivity);
        eventsLabel.setText(R.string.label_events);
        eventsRow.addView(eventsLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        eventsSwitch.setId(R.id.search_event_filter);
        eventsSwitch.setChecked(includeEvents);

        tasksSwitch.setId(R.id.search_task_filter);
        tasksSwitch.setChecked(includeTasks);

        tasksCompletedSwitch.setId(R.id.search_task_include_completed_filter);
        tasksCompletedSwitch.setChecked(includeCompletedTasks);
        // The completed-tasks switch can only be used while tasks are included; onCheckedChanged
        // keeps this in step after later toggles.
        tasksCompletedSwitch.setEnabled(tasksSwitch.isChecked());

        eventsRow.addView(eventsSwitch);
        settingsLayout.addView( eventsRow );
        // The listener is attached after setChecked, so presetting the switch does not fire
        // onCheckedChanged and start an extra search.
        eventsSwitch.setOnCheckedChangeListener(this);
        settingsLayout.addView( Utils.getSeparatorView(mActivity, theme.getColor(ThemePrefs.COLOR_NH_SEPARATORS), 1) );

        LinearLayout tasksRow = new LinearLayout(mActivity);
        tasksRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        tasksRow.setOrientation(LinearLayout.HORIZONTAL);
        tasksRow.setWeightSum(1.0f);
        TextView tasksLabel = new TextView(mActivity);
        tasksLabel.setText(R.string.label_tasks);
        tasksRow.addView(tasksLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        tasksRow.addView(tasksSwitch);
        settingsLayout.addView( tasksRow );
        tasksSwitch.setOnCheckedChangeListener(this);
        settingsLayout.addView( Utils.getSeparatorView(mActivity, theme.getColor(ThemePrefs.COLOR_NH_SEPARATORS), 1) );

        LinearLayout tasksCompletedRow = new LinearLayout(mActivity);
        tasksCompletedRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        tasksCompletedRow.setOrientation(LinearLayout.HORIZONTAL);
        tasksCompletedRow.setWeightSum(1.0f);
        TextView tasksCompletedLabel = new TextView(mActivity);
        tasksCompletedLabel.setText(R.string.label_filter_completed_tasks);
        tasksCompletedRow.addView(tasksCompletedLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        tasksCompletedRow.addView(tasksCompletedSwitch);
        settingsLayout.addView(tasksCompletedRow);
        tasksCompletedSwitch.setOnCheckedChangeListener(this);
        settingsLayout.addView( Utils.getSeparatorView(mActivity, theme.getColor(ThemePrefs.COLOR_NH_SEPARATORS), 1) );

        mainLayout.addView(settingsLayout);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        // Focusable so the popup receives touches and key events while it is open.
        popup.setFocusable(true);
        popup.setWidth((int) (((float) mActivity.getPopupWrapper().getWidth()) / 1.5f));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(mainLayout);

        return popup;
    }

    /**
     * Only the settings button is handled; each tap builds a fresh popup and drops it directly
     * below the button.
     */
    @Override
    public void onClick(View view) {

        if( view.getId() == R.id.search_settings ) {
            ThemePrefs theme = ThemePrefs.getInstance(mActivity);
            PopupWindow popup = popupDisplay(theme);
            popup.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * Supplies one row type per model kind through mCustomFields: each initializer claims items by
     * the class of their cookie, inflates its own layout, and fills it from the model. Every
     * layout is initialized with ITEM_FONT_SIZE / 16, so a size of 24 gives a factor of 1.5.
     */
    private class SearchListAdapter
            extends GroupedListAdapter {
        public SearchListAdapter() {
            super(SearchControls.this.mActivity, SearchControls.this.mListView, "fontSearchP");

            mCustomFields = new CustomFieldInitializer[] {
                    new CustomFieldInitializer() {
                        @Override
                        public boolean isTypeOf(GroupedListItem item) {
                            return item.mCookie instanceof ModelTask;
                        }
                        @Override
                        public View createView() {
                            TaskListItem item = (TaskListItem) SearchListAdapter.this.mLayoutInflater.inflate(R.layout.list_item_task, null);
                            item.init(ITEM_FONT_SIZE / 16.0f);
                            return item;
                        }
                        @Override
                        public void configureView(View view, GroupedListItem item, int pos) {
                            ModelTask task = (ModelTask) item.mCookie;
                            TaskListItem taskListItem = (TaskListItem) view;
                            taskListItem.setItem(item);
                            taskListItem.setTask(task, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 2, true, null, null);
                            updateMultiselect(view, task);
                        }
                    },
                    new CustomFieldInitializer() {
                        @Override
                        public boolean isTypeOf(GroupedListItem item) {
                            return item.mCookie instanceof ModelInstance;
                        }
                        @Override
                        public View createView() {
                            EventLargeListItem item = (EventLargeListItem) SearchListAdapter.this.mLayoutInflater.inflate(R.layout.list_item_event_large, null);
                            item.init(ITEM_FONT_SIZE / 16.0f);
                            return item;
                        }
                        @Override
                        public void configureView(View view, GroupedListItem item, int pos) {
                            ModelInstance instance = (ModelInstance) item.mCookie;
                            EventLargeListItem eventItem = (EventLargeListItem) view;
                            eventItem.setItem(item);
                            eventItem.setEvent(instance, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
                            updateMultiselect(view, instance);
                        }
                    },
                    new CustomFieldInitializer() {
                        @Override
                        public boolean isTypeOf(GroupedListItem item) {
                            return item.mCookie instanceof ModelContact;
                        }
                        @Override
                        public View createView() {
                            ContactListItem item = (ContactListItem) SearchListAdapter.this.mLayoutInflater.inflate(R.layout.list_item_contact, null);
                            item.init(ITEM_FONT_SIZE / 16.0f);
                            return item;
                        }
                        @Override
                        public void configureView(View view, GroupedListItem item, int pos) {
                            ModelContact contact = (ModelContact) item.mCookie;
                            ContactListItem contactItem = (ContactListItem) view;
                            contactItem.setItem(item);
                            contactItem.setContact(contact, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
                            updateMultiselect(view, contact);
                        }
                    },
                    new CustomFieldInitializer() {
                        @Override
                        public boolean isTypeOf(GroupedListItem item) {
                            return item.mCookie instanceof ModelNote;
                        }
                        @Override
                        public View createView() {
                            NoteListItem item = (NoteListItem) SearchListAdapter.this.mLayoutInflater.inflate(R.layout.list_item_note, null);
                            item.init(ITEM_FONT_SIZE / 16.0f);
                            return item;
                        }
                        @Override
                        public void configureView(View view, GroupedListItem item, int pos) {
                            ModelNote note = (ModelNote) item.mCookie;
                            NoteListItem noteItem = (NoteListItem) view;
                            noteItem.setItem(item);
                            noteItem.setNote(note, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 2, null, null);
                            updateMultiselect(view, note);
                        }
                    },
            };

        }

        /**
         * The mark is set on every bind, to the selection state in multiselect mode and to false
         * otherwise, so a mark never lingers on a row after the mode ends.
         */
        private void updateMultiselect(View itemView, BaseModel model) {
            if (SearchControls.this.mActivity.isMultiselect()) {
                ((BaseListItem)itemView).setMarked(SearchControls.this.mActivity.isMultiselected(model));
            } else {
                ((BaseListItem)itemView).setMarked(false);
            }
        }
    }

    /**
     * Holds a snapshot of the text and the three filter flags taken when the request was created,
     * so later edits or toggles cannot change a request that is already queued.
     */
    private class SearchLoadRequest implements ModelLoader.LoadRequest {

        String mSearchString;
        private boolean isEventEnabled;
        private boolean isTasksEnabled;
        private boolean isCompletedTasks;

        public SearchLoadRequest(String searchString, boolean isEventEnabled, boolean isTasksEnabled, boolean isCompletedTasks) {
            mSearchString = searchString;
            this.isEventEnabled = isEventEnabled;
            this.isTasksEnabled = isTasksEnabled;
            this.isCompletedTasks = isCompletedTasks;
        }

        /**
         * Searches tasks, events, contacts and notes in that order, each skipped kind leaving its
         * group null. All four kinds reuse one list, which is cleared before each new kind. Groups
         * are built here, but the adapter's group list is only replaced inside the posted
         * runnable.
         */
        @Override
        public void processRequest(ModelLoader loader) {
            mSearchInProgress = true;

            mAllModels.clear();
            ArrayList<BaseModel> data = new ArrayList<BaseModel>();
            TreeGroupPrefs parent = TreeGroupPrefs.getInstance(mActivity);

            GroupedListAdapter.GroupedListGroup tasksGroup = null;
            // Completed tasks are passed to the task search only through the isCompletedTasks
            // flag; if tasks are excluded that flag has no effect.
            if (isTasksEnabled) {
                ModelTask.searchTasks(mActivity, data, mSearchString, null, isCompletedTasks);
                // Sorts by task date, then by compare title when dates are equal. The cast holds
                // because only the task search has filled the list at this point. Comparing the
                // values instead of subtracting them avoids long overflow: dates 1000 and 2000
                // give -1.
                Collections.sort(data, new Comparator<BaseModel>() {
                    @Override
                    public int compare(BaseModel lhs, BaseModel rhs) {
                        long lhsMillis = ((ModelTask) lhs).getDate();
                        long rhsMillis = ((ModelTask) rhs).getDate();
                        if (lhsMillis == rhsMillis) {
                            String lhsTitle = lhs.getCompareTitle();
                            String rhsTitle = rhs.getCompareTitle();
                            return lhsTitle.compareTo(rhsTitle);
                        }
                        return lhsMillis < rhsMillis ? -1 : 1;
                    }
                });

                // An empty result leaves the group null, and the loop below then runs zero times,
                // so nothing is added to a null group.
                if (data.size() == 0) {
                    tasksGroup = null;
                } else {
                    tasksGroup = new GroupedListAdapter.GroupedListGroup(
                            mAdapter, mActivity.getString(R.string.label_tasks),
                            null, false, true, parent,
                            "appSearchTasksCollapsed");
                }
                for (BaseModel model : data) {
                    GroupedListAdapter.GroupedListItem item =
                            new GroupedListAdapter.GroupedListItem(0, null, model);
                    tasksGroup.add(item);
                }
                mAllModels.addAll(data);
            }

            GroupedListAdapter.GroupedListGroup eventsGroup = null;
            if (isEventEnabled) {
                data.clear();
                ModelInstance.searchEvents(mActivity, data, mSearchString, null);
                GardaZaLog.logError("models", "count =>" + data.size());
                // Sorts events by start time, with equal starts ordered by compare title.
                Collections.sort(data, new Comparator<BaseModel>() {
                    @Override
                    public int compare(BaseModel lhs, BaseModel rhs) {
                        long lhsMillis = lhs.getStartMillis();
                        long rhsMillis = rhs.getStartMillis();
                        if (lhsMillis == rhsMillis) {
                            String lhsTitle = lhs.getCompareTitle();
                            String rhsTitle = rhs.getCompareTitle();
                            return lhsTitle.compareTo(rhsTitle);
                        }
                        return lhsMillis < rhsMillis ? -1 : 1;
                    }
                });

                // Each group gets its own string key, alongside the shared TreeGroupPrefs
                // instance.
                if (data.size() == 0) {
                    eventsGroup = null;
                } else {
                    eventsGroup = new GroupedListAdapter.GroupedListGroup(mAdapter,
                            mActivity.getString(R.string.label_events), null, false, true,
                            parent, "appSearchEventsCollapsed");

                }
                for (BaseModel model : data) {
                    GroupedListAdapter.GroupedListItem item;
                    item = new GroupedListAdapter.GroupedListItem(0, null, model);
                    eventsGroup.add(item);
                }
                mAllModels.addAll(data);
            }

            // Contacts are always searched whatever the filters say; their query is lower-cased
            // and URI-encoded first, while the other kinds receive the raw text.
            data.clear();
            ModelContact.searchContacts(mActivity, data,
                    UtilsUri.encode(mSearchString.toLowerCase()), null);

            GroupedListAdapter.GroupedListGroup contactsGroup = null;
            if (data.size() == 0) {
                contactsGroup = null;
            } else {
                contactsGroup = new GroupedListAdapter.GroupedListGroup(
                        mAdapter, mActivity.getString(R.string.label_contacts),
                        null, false, true, parent,
                        "appSearchContactsCollapsed");
            }
            for (BaseModel model : data) {
                GroupedListAdapter.GroupedListItem item =
                        new GroupedListAdapter.GroupedListItem(0, null, model);
                contactsGroup.add(item);
            }
            mAllModels.addAll(data);

            data.clear();
            // Notes are also always searched. They stay in the order the note search returns, as
            // contacts do.
            ModelNote.searchNotes(mActivity, data, mSearchString, null);

            GroupedListAdapter.GroupedListGroup notesGroup = null;
            if (data.size() == 0) {
                notesGroup = null;
            } else {
                notesGroup = new GroupedListAdapter.GroupedListGroup(
                        mAdapter, mActivity.getString(R.string.label_notes), null,
                        false, true, parent, "appSearchNotesCollapsed");
            }
            for (BaseModel model : data) {
                GroupedListAdapter.GroupedListItem item =
                        new GroupedListAdapter.GroupedListItem(0, null, model);
                notesGroup.add(item);
            }
            mAllModels.addAll(data);

            mLastSearchString = mSearchString;

            // Final copies are needed because the group variables are reassigned above, and an
            // anonymous class can only capture final or effectively final locals.
            final GroupedListAdapter.GroupedListGroup finalTasksGroup = tasksGroup;
            final GroupedListAdapter.GroupedListGroup finalEventsGroup = eventsGroup;
            final GroupedListAdapter.GroupedListGroup finalContactsGroup = contactsGroup;
            final GroupedListAdapter.GroupedListGroup finalNotesGroup = notesGroup;
            // Replaces the adapter's groups in the fixed order tasks, events, contacts, notes,
            // refreshes the list, then clears the in-progress flag before refreshVisibility so
            // "nothing found" can appear if no group was added.
            mActivity.mHandler.post(new Runnable() {
                public void run() {
                    mAdapter.mGroups.clear();
                    if (finalTasksGroup != null) {
                        mAdapter.mGroups.add(finalTasksGroup);
                    }
                    if (finalEventsGroup != null) {
                        mAdapter.mGroups.add(finalEventsGroup);
                    }
                    if (finalContactsGroup != null) {
                        mAdapter.mGroups.add(finalContactsGroup);
                    }
                    if (finalNotesGroup != null) {
                        mAdapter.mGroups.add(finalNotesGroup);
                    }
                    mAdapter.notifyDataSetChanged();

                    mSearchInProgress = false;
                    refreshVisibility();
                }
            });
        }

        @Override
        public void skipRequest(ModelLoader loader) {
            // do nothing
        }
    }

    /**
     * Stores the new value of whichever switch changed and then reruns the search, so results
     * follow every toggle; with an empty field that just clears the list.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.search_event_filter: {
                includeEvents = b;
                break;
            }
            case R.id.search_task_filter: {
                includeTasks = b;
                // The completed-tasks switch is looked up from the popup's root view, because the
                // popup's switches are not kept in fields; it is disabled whenever tasks are
                // excluded.
                View root = compoundButton.getRootView();
                View completed = root.findViewById(R.id.search_task_include_completed_filter);
                completed.setEnabled(b);
                break;
            }
            case R.id.search_task_include_completed_filter: {
                includeCompletedTasks = b;
                break;
            }
        }

        doSearch();
    }
}
