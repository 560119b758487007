/*
 * Hosts the settings screen: a ViewSwitcher whose factory builds two swipe containers, each
 * wrapping a SettingsContainer that splits a page list and one settings page by a ratio. Ratio 1
 * is treated as list-only and 0 as page-only, so swiping or pressing back moves between the list
 * and the active page. The active page id, the relaunch flag and the stored ratio are shared
 * state, passed through extras, saved state and the activity result. While resumed, a receiver
 * tracks sync progress per account and updates the sync page. Calls from menus and activity
 * results go to the current page's adapter.
 */
package com.gardaza.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.gardaza.R;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarRelativeActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.RatioPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.pio.model.ModelSubscription;

import java.util.HashSet;

public class SettingsActivity extends ActionBarRelativeActivity implements ViewSwitcher.ViewFactory {
	
	/**
	 * Extra keys; when all three arrive in the launch extras, onCreate rebroadcasts their values.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_SKU = "sku";
	public static final String KEY_PREF = "pref";
	
	/**
	 * Page ids are not contiguous; the order shown to the user comes only from PAGES.
	 */
	public static final int PAGE_SYNC = 6;
	public static final int PAGE_APPEARANCE = 1;
	public static final int PAGE_FONTS = 9;
	public static final int PAGE_THEMES = 8;
	public static final int PAGE_CALENDAR_STORE = 22;
	public static final int PAGE_FOLLOWUP = 23;
	public static final int PAGE_CALENDAR_VIEWS = 15;
	public static final int PAGE_WORK = 16;
	public static final int PAGE_APPLICATION = 2;
	public static final int PAGE_BACKUP = 3;
	public static final int PAGE_CONFIRMATIONS = 4;
	public static final int PAGE_CONTACTS = 5;
	public static final int PAGE_SYNC_ERRORS = 24;
	public static final int PAGE_TASK_VIEW = 13;
	public static final int PAGE_TEMPLATES = 7;
	public static final int PAGE_ACTION_BAR = 12;
	public static final int PAGE_TRAVEL_ASSIST = 19;
	public static final int PAGE_ALARM = 11;
	public static final int PAGE_WEATHER = 20;
	public static final int PAGE_LANG = 17;
	public static final int PAGE_SUPPORT = 21;
	public static final int PAGE_ABOUT = 14;
	public static final int PAGE_WIDGET = 18;
	public static final int SEND_LOG_REQUEST_PERMISION = 1002;
	// separator entry in the page list
	public static final int SPACE = 1002;
	
	/**
	 * PAGES, LABELS, ICONS and COLORIZE are parallel arrays of 21 entries each, read by the same
	 * index, so an entry added to one must be added to all four at the same position.
	 */
	public static final int PAGES[] = {
		PAGE_SYNC,
		PAGE_SYNC_ERRORS,
		PAGE_BACKUP,	
		SPACE,
		PAGE_THEMES,
		PAGE_APPEARANCE,
		PAGE_FONTS,
		SPACE,
		PAGE_CALENDAR_VIEWS,
		PAGE_WORK,
		PAGE_TASK_VIEW,
		PAGE_TEMPLATES,
		PAGE_CONTACTS,
		PAGE_TRAVEL_ASSIST,
		PAGE_ALARM,
		PAGE_WEATHER,
		SPACE,
		PAGE_SUPPORT,
		PAGE_ABOUT,
		PAGE_APPLICATION,
		PAGE_LANG,
	};
	
	public static final int LABELS[] = {
		R.string.label_settings_sync,
		R.string.label_sync_error,
		R.string.label_settings_backup,
		R.string.show_not_empty_optional,
		R.string.label_settings_themes,
		R.string.label_settings_appearance,
		R.string.label_settings_fonts,
		R.string.show_not_empty_optional,
		R.string.label_settings_calendar_views,
		R.string.label_settings_work,
		R.string.label_settings_task_view,
		R.string.label_settings_templates,
		R.string.label_settings_contacts,
		R.string.label_settings_travel_assist,
		R.string.label_settings_alarm,
		R.string.label_settings_weather,
		R.string.show_not_empty_optional,
		R.string.label_settings_support,
		R.string.label_settings_about,
		R.string.label_settings_application,
		R.string.label_settings_lang,
	};
	
	public static final int ICONS[] = {
		R.drawable.btn_sync,
		R.drawable.ic_baseline_sync_problem_24,
		R.drawable.icon_backup,
		R.drawable.icon_tag_empty,
		R.drawable.icon_themes,
		R.drawable.icon_appearance,
		R.drawable.icon_fonts,
		R.drawable.icon_tag_empty,
		R.drawable.icon_calendar,
		R.drawable.icon_work,
		R.drawable.btn_tasks,
		R.drawable.icon_template,
		R.drawable.icon_contact,
		R.drawable.icon_travel_assist,
		R.drawable.icon_alarm_settings,
		R.drawable.icon_weather,
		R.drawable.icon_tag_empty,
		R.drawable.icon_support,
		R.drawable.icon_about,
		R.drawable.icon_app,
		R.drawable.icon_lang,
			
	};
	
	/**
	 * One flag per list entry, at the same index as PAGES.
	 */
	public final static boolean COLORIZE[] = {
		true,
		true,
		true,
		true,
		false,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		false,
		true,
	};
	
	/**
	 * Linear search of PAGES, then reads the label at the matching index; e.g. PAGE_FONTS (9) is
	 * found at index 6 and gives label_settings_fonts. Ids absent from PAGES, such as
	 * PAGE_CALENDAR_STORE, return null, and SPACE matches its first separator entry.
	 */
	public static String pageToString(Context context, int page) {
		int label = 0;
		for (int i=0; i<PAGES.length; i++) {
			if (PAGES[i] == page) {
				label = LABELS[i];
				break;
			}
		}
		if (label != 0) {
			return context.getString(label);
		}
		return null;
	}
	
	/**
	 * View created by the ViewSwitcher factory, wrapping a SettingsContainer
	 * so that it can be swiped horizontally.
	 */
	public class SettingsSwipeContainer extends HScrollContainer
	{
		SettingsContainer mContainer;
		/**
		 * Takes the activity's switcher, so this must only be built after mViewSwitcher is
		 * assigned, which makeView guarantees.
		 */
		public SettingsSwipeContainer() {
			super(mViewSwitcher);
			mContainer = new SettingsContainer(SettingsActivity.this);
			addView(mContainer);
		}

		/**
		 * A swipe from the left needs the list filling the container and a chosen page; a swipe
		 * back needs the page filling it.
		 */
		@Override protected boolean scrollAllowed(boolean fromLeft) {
			if (fromLeft) {
				return mContainer.getRatio() == 1f && mActivePage != -1;
			} else {
				return mContainer.getRatio() == 0f;
			}
		}
		/**
		 * Prepares the incoming container: from the left it shows only the page with tracking off,
		 * otherwise it shows only the list and hides the menu; both are then refreshed for their
		 * visible pane.
		 */
		@Override protected void initNextView(HScrollContainer container, boolean fromLeft) {
			SettingsContainer c = ((SettingsSwipeContainer)container).mContainer;
			if (fromLeft) {
				c.setRatio(0);
				c.setTrackingAllowed(false);
			} else {
				mActionBar.hideMenu();
				c.setRatio(1f);
			}
			c.refresh();
		}
		/**
		 * Sets the title from the incoming view, so the header matches the target while the switch
		 * runs.
		 */
		@Override protected void viewSwitchInProgress(boolean down) {
			SettingsSwipeContainer nextContainer =
					(SettingsSwipeContainer)mViewSwitcher.getNextView();
			updateHeader(nextContainer);
		}
		/**
		 * The single child gets exactly this view's size, whatever the measure modes.
		 */
		@Override protected void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) 
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			mContainer.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}
		/**
		 * The child sits at the origin with the size measured above.
		 */
		@Override protected void onLayout(boolean changed,
				int l, int t, int r, int b) 
		{
			mContainer.layout(0, 0,
					mContainer.getMeasuredWidth(),
					mContainer.getMeasuredHeight());
		}		
	}
		
	public Prefs getPrefs() { return mPrefs; }
	public RatioPrefs getRatioPrefs() { return mRatioPrefs; }
	
	Prefs mPrefs;
	RatioPrefs mRatioPrefs;
	/**
	 * Set when a change needs the caller to restart; returned through saved state and the result
	 * intent.
	 */
	public boolean mNeedsRelaunch;
	
	/**
	 * -1 means no page is chosen; only the list is meaningful then.
	 */
	int mActivePage;
	ViewSwitcher mViewSwitcher; // contains two HScrollContainers
	public Drawable mMenuDrawable;
	ActionBarEx.BarButton mTitleButton;
	
	// async loading/sync status tracking
	public HashSet<Long> mActiveSync;
	/**
	 * Kept in mActiveSync, one id per account currently syncing; the sync page icon is updated
	 * only when that set changes.
	 */
	BroadcastReceiver mSyncStatusReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			boolean updateIcon = false;
			// A missing accountId counts as account 0.
			long account = intent.getLongExtra("accountId", 0L);
			String action = intent.getAction();
			if ("com.gardaza.sync.net.SyncService.ACTION_REPORT_PROGRESS".equals(action)) {
				// Only the first progress report per account changes the set, so repeated reports
				// do not redraw.
				if (!mActiveSync.contains(account)) {
					mActiveSync.add(account);
					updateIcon = true;
				}
			} else if ("com.gardaza.sync.net.SyncService.ACTION_REPORT_FINISH".equals(action)) {
				if (mActiveSync.contains(account)) {
					mActiveSync.remove(account);
					updateIcon = true;
					try {
						// Redraws the sync page once an account it showed as running has finished.
						if (mActivePage == PAGE_SYNC) {
							getCurrentSwipeView().mContainer.refresh();
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			} else if ("com.gardaza.sync.net.SyncService.ACTION_REPORT_ERROR".equals(action)) {
				// A missing messageId passes 0 to the dialog.
				int textId = intent.getIntExtra("messageId", 0);
				Utils.showOkDialog(context, R.string.title_sync_error, textId);
			}
			if (updateIcon) {
				// Each link of the chain is null-checked because the page or its adapter may not
				// exist yet.
				runOnUiThread(new Runnable() {
					@Override public void run() {
						try {
							if (mActivePage == PAGE_SYNC &&
									getCurrentSwipeView() != null &&
									getCurrentSwipeView().mContainer != null &&
									getCurrentSwipeView().mContainer.mPage != null &&
									getCurrentSwipeView().mContainer.mPage.mAdapter != null) {

								// Relies on the sync page's adapter being a PageSync, which the
								// mActivePage check implies.
								PageSync sync = (PageSync)
										getCurrentSwipeView().
												mContainer.
												mPage.mAdapter;
								sync.updateSyncStatus();
							}
						}catch(Exception e){
							e.printStackTrace();
						}

					}
				});
			}
		}
	};

	/**
	 * Menu selections go to whatever page adapter the current swipe view shows.
	 */
	@Override protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override public void itemSelected(int id) {
				SettingsSwipeContainer s =
						getCurrentSwipeView();
				s.mContainer.mPage.mAdapter.
					itemSelected(id);
			}
		};
	}

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.initLocale(this);

        mPrefs = Prefs.getInstance(this);
        mRatioPrefs = RatioPrefs.getInstance(this);
        mActiveSync = new HashSet<Long>();
        mNeedsRelaunch = false;

		Bundle extras;
        // On recreation the saved state, written by onSaveInstanceState, replaces the launch
        // extras.
        if (savedInstanceState == null) {
        	extras = getIntent().getExtras();
        } else {
        	extras = savedInstanceState;
        }
        mActivePage = -1;
        float value = 0f;
		boolean isLandscape = Utils.isLandscape(this);
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without telephony start list-only (ratio 1).
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			value = 1f;
		}
		if (extras != null) {
			if (extras.containsKey("page")) {
				mActivePage = extras.getInt("page");
				// A requested non-zero page overrides that, so the page is shown instead.
				if (mActivePage != 0 && value == 1f) {
					value = 0f;
				}
			}
			if (extras.containsKey("needsRelaunch")) {
				mNeedsRelaunch = extras.getBoolean("needsRelaunch");
			}
		}

		// The start ratio is stored per orientation under the same keys
		// SettingsContainer.trackingFinished writes.
		String prefKey = isLandscape ? "appSettingsRatioL" : "appSettingsRatioP";
		mRatioPrefs.setFloat(prefKey, value);
		if (value == 1f) mActionBar.hideMenu();
		
		mActionBar.setCompactMode(false);
		// 20 scaled by Utils.scale, used as the gap between the dismiss button and the title.
		int hpad = Utils.scale(mActionBar.getContext(), 20);
		ActionBarEx.BarButton backButton = new ActionBarEx.BarButton(mActionBar);
		backButton.setText(R.string.menu_dismiss);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});
		backButton.setPadding(0, 0, hpad, 0);
		mActionBar.addOptionalButton(backButton); 
		mTitleButton = mActionBar.addTitleButton(R.string.title_settings);
		mTitleButton.setPadding(hpad, 0, 0, 0);

		// setFactory calls makeView to build both child views, so getCurrentView is usable right
		// after it.
		mViewSwitcher = new ViewSwitcher(this);
		mViewSwitcher.setLayoutParams(Utils.fillLayout()); 
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();
		
		boolean toolbarOnTop = mActionBar.isOnTop();
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(toolbarOnTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The content fills the parent on the toolbar's side and stops at view id 1.
		contentParams.addRule(toolbarOnTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		// positioned relative to the toolbar view (id 1)
		contentParams.addRule(toolbarOnTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
		mViewSwitcher.setLayoutParams(contentParams);
		
		mContainer.addView(mViewSwitcher);
		
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		// SRC_IN replaces the drawable's colours with the theme icon colour and keeps its alpha.
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);

		updateHeader(getCurrentSwipeView());
		
		// All three keys must be present; their values are copied into a new broadcast whose
		// action is the KEY_ACTION value.
		if (extras != null && 
				extras.containsKey(KEY_ACTION) &&
				extras.containsKey(KEY_SKU) &&
				extras.containsKey(KEY_PREF))
		{
			Intent broadcast = new Intent(extras.getString(KEY_ACTION))
					.putExtra(KEY_SKU, extras.getString(KEY_SKU))
					.putExtra(KEY_PREF, extras.getString(KEY_PREF));
			sendBroadcast(broadcast);				
		}
		// Runs even with -1, so the header and the first fling are always set up.
		setActivePage(mActivePage);
    }
    
    /**
     * Same keys that onCreate reads back, so saved state and result intents round-trip.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
     	outState.putInt("page", mActivePage);
     	outState.putBoolean("needsRelaunch", mNeedsRelaunch);
    	super.onSaveInstanceState(outState);
    }
    
    @Override public void onResume() {
    	super.onResume();
    	// Registered here and unregistered in onPause, so sync reports arrive only while the
    	// screen is in front.
    	IntentFilter filter = new IntentFilter("com.gardaza.sync.net.SyncService.ACTION_REPORT_ERROR");
    	filter.addAction("com.gardaza.sync.net.SyncService.ACTION_REPORT_PROGRESS");
    	filter.addAction("com.gardaza.sync.net.SyncService.ACTION_REPORT_FINISH");
		filter.addAction("com.gardaza.sync.net.SyncService.ACTION_PIO_EXPIRATION");
    	registerReceiver(mSyncStatusReceiver, filter);
		// Redraws the visible pane, since prefs or sync state may have changed while paused.
		getCurrentSwipeView().mContainer.refresh();
		if (getCurrentSwipeView().mContainer != null &&
				getCurrentSwipeView().mContainer.mPage != null &&
				(getCurrentSwipeView().mContainer.mPage).mAdapter != null) {
			getCurrentSwipeView().mContainer.mPage.mAdapter.onResume();
		}

    }
    
    /**
     * A failure to unregister is logged rather than thrown, so super.onPause still runs.
     */
    @Override public void onPause() {
    	try {
			if (mSyncStatusReceiver != null) {
				unregisterReceiver(mSyncStatusReceiver);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
    	super.onPause();
    }
    
    @Override protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Returns the page and relaunch flag to the caller by saving state into the launching intent.
     */
    private void saveAndFinish() {
    	Intent intent = getIntent();
    	Bundle result = new Bundle();
    	onSaveInstanceState(result);
    	intent.putExtras(result);
    	setResult(RESULT_OK, intent);    	
    	finish();
    }

    /**
     * The inherited handler goes first; otherwise back leaves the page for the list, and from the
     * list it closes the screen.
     */
    @Override public void onBackPressed() {
    	if (!processBackButton()) {
    		if (getCurrentSwipeView().scrollAllowed(false)) {
    			getCurrentSwipeView().doManualFling(false);
    		} else {
    			saveAndFinish();
    		}
    	} else {
    		// just ignore
    	}
    }  

	public void setNeedsRelaunch() { mNeedsRelaunch = true; }
	
	/**
	 * Finishes with the saved state and starts the same intent again, so the new instance reopens
	 * the same page and keeps the relaunch flag.
	 */
	public void onThemeChanged() {
		mNeedsRelaunch = true;
    	Intent intent = getIntent();
    	Bundle result = new Bundle();
    	onSaveInstanceState(result);
    	intent.putExtras(result);
       	setResult(RESULT_OK, intent);
    	finish();
       	startActivity(intent);
	}

	/**
	 * The page adapter sees every result first; a success then redraws the visible pane, and any
	 * exception is only printed so super still runs.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (getCurrentSwipeView().mContainer != null && getCurrentSwipeView().mContainer.mPage != null &&
					getCurrentSwipeView().mContainer.mPage.mAdapter != null) {
				getCurrentSwipeView().mContainer.mPage.mAdapter.onActivityResult(requestCode, resultCode, data);
			}
			if (resultCode == RESULT_OK) {
				getCurrentSwipeView().mContainer.refresh();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by the ViewSwitcher for each of its two children.
	 */
	@Override public View makeView() {
		SettingsSwipeContainer result = new SettingsSwipeContainer();
		result.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return result;
	}
	/**
	 * The fling is posted so it runs after the refresh is laid out; it passes true when the list
	 * fills the container and false otherwise.
	 */
	public void setActivePage(int page) {
		mActivePage = page;
		final SettingsSwipeContainer swipeContainer = getCurrentSwipeView();
		swipeContainer.mContainer.refresh();
		swipeContainer.post(new Runnable() { @Override public void run() {
			if (swipeContainer.mContainer.getRatio() == 1f) {
				swipeContainer.doManualFling(true);
			} else {
				swipeContainer.doManualFling(false);
			}
		}});
		updateHeader(getCurrentSwipeView());
	}

	/**
	 * The generic title and a hidden menu are used whenever no page is visible.
	 */
	public void updateHeader(SettingsSwipeContainer current) {
		if (current.mContainer.getRatio() == 1f || mActivePage == -1) {
			mTitleButton.setText(R.string.title_settings);
			mActionBar.hideMenu();
		} else {
			mTitleButton.setText(pageToString(this, mActivePage));
		}
	}
	/**
	 * Valid only after onCreate set the factory, which makes every child a SettingsSwipeContainer.
	 */
	public SettingsSwipeContainer getCurrentSwipeView() {
		return (SettingsSwipeContainer)mViewSwitcher.getCurrentView();
	}

	/**
	 * Both branches hand the log to Utils.sendLog with this activity as context.
	 */
	public void sendLog() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				Utils.sendLog(SettingsActivity.this);
			}
		}else {
			Utils.sendLog(SettingsActivity.this);
		}
	}


	/**
	 * After the inherited handling, tells the user and redraws the visible pane.
	 */
	@Override
	public void onNextToPreferance(ModelSubscription subscription) {
		super.onNextToPreferance(subscription);
		Toast.makeText(SettingsActivity.this, R.string.subscription_renewed, Toast.LENGTH_SHORT).show();
		getCurrentSwipeView().mContainer.refresh();
	}

}
