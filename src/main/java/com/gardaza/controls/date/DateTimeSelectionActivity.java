/*
 * Runs a date and time editing screen whose mode, taken from the launching intent's extras, picks
 * one DateControls view to show the editable fields, while a VirtualRadioGroup tracks which field
 * is checked. Under the fields, year, date, time and timezone selectors share one container, and
 * updateControls shows only the one matching the checked field id and loads it with that field's
 * day, time and zone. Selector callbacks write their values back into the checked field, and
 * pullChanges flushes pending time entry before a field switch, a default save, a state save or
 * Done. Done returns the controls' saved state plus mode and cookie as result extras, and a
 * recreated screen is rebuilt through the same init path from its saved bundle.
 */
package com.gardaza.controls.date;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.CurrentDayTracker;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.VirtualRadioGroup;
import com.gardaza.controls.activities.ActionBarFrameActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.RatioPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class DateTimeSelectionActivity extends ActionBarFrameActivity implements VirtualRadioGroup.SelectionListener, CurrentDayTracker {
	/**
	 * The mode arrives as the "mode" extra and is echoed back in the result; init maps each mode
	 * to a DateControls class, with MODE_EVENT_MOVE and MODE_DATE_TIME_PICKER sharing
	 * DateControlsDateTimePicker.
	 */
	public final static int MODE_EVENT_EDIT = 0;
	public final static int MODE_TASK_EDIT = 1;
	public final static int MODE_EVENT_MOVE = 2;
	public final static int MODE_DATE_TIME_PICKER = 3;
	public final static int MODE_DATE_PICKER = 4;
	public final static int MODE_EVENT_TEMPLATE_EDIT = 5;
	public final static int MODE_NOTE_EDIT = 6;
	public final static int MODE_DATE_TIME_RANGE = 7;
	public final static int MODE_DATE_RANGE = 8;

	/**
	 * Passed through from the caller and returned unchanged; in MODE_DATE_RANGE it is also parsed
	 * as an integer for the title button.
	 */
	String mCookie;
	int mMode;
	BaseModel mModel;
	DateControls mDateControls;
	boolean mIs24;
	int mJdToday;
	ModelLoader mModelLoader;
	/**
	 * When true, updateControls uses id -1, which matches no selector, so all four are hidden.
	 */
	boolean mHideSelectors; 
	/**
	 * Reported through CurrentDayTracker; starts at today and changes only in switchCurrentDay,
	 * and SelectorDate reads it when its views are built.
	 */
	int currentDay = UtilsDate.getTodayJulianDay();
	
	VirtualRadioGroup mGroup;
	LinearLayout mRoot;
	FrameLayout mSelectorContainer;
	SelectorYear mSelectorYear;
	SelectorDate mSelectorDate;
	SelectorTime mSelectorTime;
	SelectorTz mSelectorTz;

	ThemePrefs mTheme;
	Prefs mPrefs;
	RatioPrefs mRatioPrefs;

	ActionBarEx.BarButton mBtnCancel;
	ActionBarEx.BarButton mBtnFinish;
	
	/**
	 * Field ids come in two sets, _1 and _2, one per field group; updateControls maps each id to
	 * the selector it shows, and the NONE ids also show the date selector.
	 */
	public interface DateControls {
		final int ID_YEAR_1=2;
		final int ID_YEAR_2=5;
		final int ID_MONTHDAY_1=1;
		final int ID_MONTHDAY_2=4;
		final int ID_TIME_1=3;
		final int ID_TIME_2=6;
		final int ID_NONE_1=10;
		final int ID_NONE_2=11;
		final int ID_TZ_1=15;
		final int ID_TZ_2=16;

		final int IDS_1[]={ID_MONTHDAY_1,ID_YEAR_1,ID_TIME_1,ID_NONE_1, ID_TZ_1};
		final int IDS_2[]={ID_MONTHDAY_2,ID_YEAR_2,ID_TIME_2,ID_NONE_2, ID_TZ_2}; 

		public int getDay(int id);
		public void setDay(int id, int jdDay);
		public int getTime(int id);
		public void setTime(int id, int jdTime);		
		public String getTz(int id);
		public void setTz(int id, String tzId);		
		public boolean hasTzEditor();	
		public void selectFirstField();
		void updateFloatModel();
		public void saveState(Bundle bundle);

	}

	public Prefs getPrefs() {
		return mPrefs;
	}

	public RatioPrefs getRatioPrefs() {
		return mRatioPrefs;
	}


	public void setCurrentMonthYear(int month, int year) {
	}

	/**
	 * updateControls applies the change at once, or returns early if init has not built the
	 * selectors yet.
	 */
	public void setHideSelectors(boolean hideSelectors) {
		mHideSelectors = hideSelectors;
		updateControls(false); 
	}

	public ModelLoader getLoader() {
		return mModelLoader;
	}

	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
				// jd stays 0 for every command except the three quick-date picks, so only those
				// reach the setDay block at the end.
				int jd = 0; 

				switch (id) {
				case 5000: // set as default
					// Flushes digits typed into the time selector first so the stored default
					// includes them.
					pullChanges();
					if (mDateControls instanceof DateControlsTask) {
						DateControlsTask adc = (DateControlsTask) mDateControls;
						adc.setDefault();
						Utils.showOkDialog(DateTimeSelectionActivity.this, R.string.title_defaults_set, getString(R.string.message_task_defaults_set) + "\n\n" + Prefs.getInstance(DateTimeSelectionActivity.this).getTaskDefaultDateDesc());
					} else if (mDateControls instanceof DateControlsEvent) {
						DateControlsEvent adc = (DateControlsEvent) mDateControls;
						adc.setDefault();
						Utils.showOkDialog(DateTimeSelectionActivity.this, R.string.title_defaults_set, getString(R.string.message_event_defaults_set) + "\n\n" +Prefs.getInstance(DateTimeSelectionActivity.this).getEventDefaultDateDesc());
					}
					break;
				case 8700: // show/hide timezones
					boolean visible = !mPrefs.getBoolean("appShowTimezoneEdit");
					mPrefs.setBoolean("appShowTimezoneEdit", visible);					

					if (mDateControls instanceof DateControlsEvent) {
						DateControlsEvent dce = (DateControlsEvent)mDateControls;
						dce.updateShowTz();
					}

					// A checked timezone field would leave the hidden timezone selector with
					// nothing to edit, so the check moves to the month-day field of the same set
					// before the selectors are refreshed.
					if (!visible) {
						// Switch off timezone radio buttons
						if (mGroup.getCheckedControl()==DateControls.ID_TZ_1) {
							// month day
							mGroup.checkControl(DateControls.ID_MONTHDAY_1);
						} else if (mGroup.getCheckedControl()==DateControls.ID_TZ_2) {
							// month day
							mGroup.checkControl(DateControls.ID_MONTHDAY_2);
						}	
						updateControls(false);
					}

					// Rebuilt so the show/hide item's label follows the new preference value.
					initMenu();
					break;
				case 9000: // today
					jd=UtilsDate.getTodayJulianDay();
					break;
				case 9001: // tomorrow
					jd=UtilsDate.getTodayJulianDay()+1;
					break;
				case 9002: // next Monday
					// Starts from tomorrow, so when today already has weekday 1 the loop runs on
					// to the same weekday seven days later instead of returning today.
					jd=UtilsDate.getTodayJulianDay()+1;
					while (UtilsDate.julianDayToWeekday(jd)!=1) {
						jd++;
					}
					break;
				case 8701: // floating task due date
					mPrefs.setBoolean("shiftDueDate", !mPrefs.getBoolean("shiftDueDate"));
					initMenu();
					break;
				}

				// Quick dates go to whichever field is checked, then the selectors are reloaded
				// from it.
				if (jd!=0) {
					mDateControls.setDay(mGroup.getCheckedControl(),  jd);
					updateControls(false);
				}				
			}
		};
	}	


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		mIs24 = DateFormat.is24HourFormat(this);
		mJdToday = UtilsDate.getTodayJulianDay();
		// Its background thread is started in onResume.
		mModelLoader = new ModelLoader(this); 

		mGroup = new VirtualRadioGroup(this);

		mRoot = new LinearLayout(this);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(mRoot);

		mBtnCancel = mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Done flushes pending time input before saveState so typed digits are included, and
		// records the chosen zone in the timezone selector's recents.
		mBtnFinish = mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				final Bundle extras = new Bundle();

				pullChanges();
				mDateControls.saveState(extras);
				mSelectorTz.addToRecents();

				if (mCookie!=null) {
					extras.putString("cookie", mCookie);
				}

				extras.putInt("mode", mMode);		 

				data.putExtras(extras);

				setResult(RESULT_OK, data);
				finish();
			}
		});

		mActionBar.addButton(mBtnCancel);		
		mActionBar.addButtonFinish(mBtnFinish);

		// On first creation init reads the intent extras; after recreation onRestoreInstanceState
		// calls init with the saved bundle instead, so the views are built once either way, and
		// the help popup appears only on first creation.
		if (savedInstanceState==null) {
			init(getIntent().getExtras());

			if (mMode == MODE_TASK_EDIT) {
				Utils.showHelp(this, this.getPopupWrapper(), R.string.label_default_task_date_help, "helpDefaultTaskTime");
			} else if (mMode == MODE_EVENT_EDIT) {
				Utils.showHelp(this, this.getPopupWrapper(), R.string.label_default_event_duration_help, "helpDefaultEventDuration");
			}

		}

	}

	/**
	 * Builds the whole screen from a bundle holding "mode" and optionally "cookie", "model" and
	 * "selected"; the same keys are written by onSaveInstanceState.
	 */
	private void init(Bundle bundle) {
		if (bundle.containsKey("cookie")) {		 
			mCookie = bundle.getString("cookie");
		}		
		mMode = bundle.getInt("mode");
		mModel = (BaseModel) bundle.getParcelable("model");

		switch (mMode) {
		case MODE_EVENT_EDIT:
			mDateControls = new DateControlsEvent(this, bundle);
			break;
		case MODE_EVENT_TEMPLATE_EDIT:
			mDateControls = new DateControlsEventTemplate(this, bundle);
			break;
		case MODE_TASK_EDIT:
			mDateControls = new DateControlsTask(this, bundle);
			break;
		case MODE_NOTE_EDIT:
			mDateControls = new DateControlsNote(this, bundle);
			break;
		case MODE_EVENT_MOVE:
			mDateControls = new DateControlsDateTimePicker(this, bundle);
			break;
		case MODE_DATE_TIME_PICKER:
			mDateControls = new DateControlsDateTimePicker(this, bundle);
			break;
		case MODE_DATE_TIME_RANGE:
			mDateControls = new DateControlsDateTimeRange(this, bundle);
			break;
		case MODE_DATE_PICKER:
			mDateControls = new DateControlsDatePicker(this, bundle);
			break;
		// Date-range mode swaps the Cancel and Done buttons for a back icon, moves Done into the
		// menu and shows mCookie as a title, so here mCookie must be an integer string or
		// Integer.valueOf throws.
		case MODE_DATE_RANGE:

			mActionBar.removeButton(mBtnCancel);
			mActionBar.removeButton(mBtnFinish);			
			mActionBar.replaceMenu(mBtnFinish);
			mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			mActionBar.addTitleButton(Integer.valueOf(mCookie));			

			mDateControls = new DateControlsDateRange(this, bundle);
			break;
		}
		((View) mDateControls).setLayoutParams(Utils.fillLineLayout());

		FrameLayout frame = new FrameLayout(this);

		// Tablets get side padding, wider in landscape, to keep the fields from stretching across
		// the screen.
		if (Utils.isTablet(this)) {
			int padding = Utils.scale(this, Utils.isLandscape(this) ? 120.0f : 30.0f);
			frame.setPadding(padding, 0, padding, 0);
		}

		frame.addView((View) mDateControls); 
		mRoot.addView(frame);
		mRoot.addView(Utils.getSeparatorView(this, mTheme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));

		// Here the rest of the controls are built
		mSelectorContainer = new FrameLayout(this);
		// All four selectors are stacked in this one FrameLayout; visibility set in updateControls
		// decides which shows.
		mSelectorContainer.setLayoutParams(Utils.fillLayout());
		mRoot.addView(mSelectorContainer);

		mSelectorYear = new SelectorYear(this);
		mSelectorContainer.addView(mSelectorYear);

		mSelectorDate = new SelectorDate(this);
		mSelectorContainer.addView(mSelectorDate);		

		mSelectorTime = new SelectorTime(this);
		mSelectorContainer.addView(mSelectorTime);		

		mSelectorTz = new SelectorTz(this);
		mSelectorContainer.addView(mSelectorTz);

		// Fill controls with options we have

		mDateControls.selectFirstField();
		// selectFirstField runs before the saved "selected" id is applied, so a restored selection
		// overrides the default field.
		mDateControls.updateFloatModel();

		initMenu();

		if (bundle.containsKey("selected")) {
			mGroup.checkControl(bundle.getInt("selected"));
		} 

		updateControls(false);

	}

	/**
	 * Digit keys are forwarded to the time selector only while it is visible, and every key event
	 * is still passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Send data input to the time selector when time is selected
		char ch = event.getNumber();

		if (ch >= '0' && ch <= '9' && mSelectorTime.getVisibility() == View.VISIBLE) {
			mSelectorTime.consumeNumber(ch);
		} 
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * txt and cmd are parallel lists of label and command id; a null label paired with command 0
	 * separates the quick dates from the default item.
	 */
	private void initMenu() {
		ArrayList<CharSequence> txt = new ArrayList<CharSequence>();
		ArrayList<Integer> cmd = new ArrayList<Integer>();

		txt.add(getText(R.string.menu_set_today)); 
		cmd.add(9000);

		txt.add(getText(R.string.menu_set_tomorrow)); 
		cmd.add(9001);

		txt.add(getText(R.string.menu_set_next_monday)); 
		cmd.add(9002);

		if (mMode == MODE_TASK_EDIT || mMode == MODE_EVENT_EDIT) {
			txt.add(null);
			cmd.add(0);
			txt.add(getText(R.string.menu_set_default)); 
			cmd.add(5000);
		}

		if (mDateControls.hasTzEditor()) {
			txt.add(getText(mPrefs.getBoolean("appShowTimezoneEdit") ? R.string.menu_hide_timezone : R.string.menu_show_timezone));
			cmd.add(8700);				
		}

		if (mMode == MODE_TASK_EDIT) {			
			txt.add(getText(Prefs.getInstance(this).getBoolean("shiftDueDate") ? R.string.menu_floating_due_date_on : R.string.menu_floating_due_date_off));				
			cmd.add(8701);
		}

		mActionBar.setMenu(txt, cmd);
	}

	@Override
	public void onResume() {
		super.onResume();
		mModelLoader.startBackgroundThread();
	}

	@Override
	public void onPause() {
		super.onPause();		
	}

	@Override
	public int getCurrentDay() {
		return currentDay;
	}

	// --- Selector events

	public void dayChanged(int julianDay) {
		// Stores the day in the checked field without touching currentDay or the date selector.
		mDateControls.setDay(mGroup.getCheckedControl(), julianDay);
	}

	/**
	 * Unlike dayChanged, also moves currentDay and repositions the date selector to the new day.
	 */
	public void switchCurrentDay(int julianDay) {
		currentDay = julianDay;
		mDateControls.setDay(mGroup.getCheckedControl(), julianDay);
		mSelectorDate.setDay(julianDay);
	}

	public void timeChanged(int time) {
		mDateControls.setTime(mGroup.getCheckedControl(), time);
	}

	public void timezoneChanged(String tzId) {
		mDateControls.setTz(mGroup.getCheckedControl(), tzId);
	}

	// --- Virtual Radio Group Listener

	@Override
	public void beforeRadioSelected() {
		// Flushes typed time before the check moves, so the digits land in the field that was
		// checked when they were typed.
		pullChanges();
	}

	@Override
	public void radioSelected(int id) {
		updateControls(true);
	}	

	// --- Update Controls
	
	public void pullChanges() {
		// The time selector only holds pending input for the checked field while it is visible.
		if (mSelectorTime.getVisibility() == View.VISIBLE) {
			mSelectorTime.pullChanges();
		}
	}
	
	public void updateControls(boolean assumeAllChanges) {
		int id = -1;

		// Returns early until init has built the selectors.
		if (mSelectorYear==null) {
			return;
		}

		if (!mHideSelectors) {
			id = mGroup.getCheckedControl();
		}

		mSelectorYear.setVisibility(id==DateControls.ID_YEAR_1 || id==DateControls.ID_YEAR_2 ? View.VISIBLE : View.GONE);
		mSelectorDate.setVisibility(id==DateControls.ID_NONE_1 || id==DateControls.ID_NONE_2 || id==DateControls.ID_MONTHDAY_1 || id==DateControls.ID_MONTHDAY_2  ? View.VISIBLE : View.GONE);
		mSelectorTime.setVisibility(id==DateControls.ID_TIME_1 || id==DateControls.ID_TIME_2 ? View.VISIBLE : View.GONE);
		mSelectorTz.setVisibility(id==DateControls.ID_TZ_1 || id==DateControls.ID_TZ_2 ? View.VISIBLE : View.GONE);

		// What is the JD?
		int jd = mDateControls.getDay(id);

		// A field with no day yet (0) is shown against today, e.g. an empty task due date opens
		// the selectors on the current date.
		if (jd==0) {
			jd = UtilsDate.getTodayJulianDay();
		}

		if (mSelectorYear.getVisibility()==View.VISIBLE) {				
			mSelectorYear.setDay(jd);			
		}

		if (mSelectorDate.getVisibility()==View.VISIBLE) {				
			mSelectorDate.setDay(jd);			
		}

		if (mSelectorTime.getVisibility()==View.VISIBLE) {				
			mSelectorTime.setDayTime(jd, mDateControls.getTime(id));				
		}

		// The timezone selector is updated even while hidden, with the date of the field's day
		// passed alongside the zone id.
		String tzId = mDateControls.getTz(id);

		mSelectorTz.setTz(tzId, UtilsDate.julianDayToDate(jd));

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// init runs before the superclass so the views exist when the framework restores their
		// state.
		init(savedState); 
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		pullChanges();

		if (mCookie!=null) {
			outState.putString("cookie", mCookie);
		}			
		outState.putInt("mode", mMode);
		outState.putInt("selected", mGroup.getCheckedControl());

		// The model is stored only for ModelInstance and ModelTask; any other model type is not
		// written back.
		if (mModel instanceof ModelInstance) {
			outState.putParcelable("model", (ModelInstance) mModel);
		} else if (mModel instanceof ModelTask) {
			outState.putParcelable("model", (ModelTask) mModel);
		}
		mDateControls.saveState(outState);

		super.onSaveInstanceState(outState);
	}



}
