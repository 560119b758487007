/*
 * Lets the user configure one home screen widget instance, identified by the app widget id from
 * the launching intent. On first creation it starts from defaults and overrides each setting that
 * Prefs already holds for that id. On recreation it restores the settings from the saved bundle
 * instead. The rows are built in code; each tap opens a single-choice dialog or flips a flag, then
 * refreshLabels copies the fields into the row texts. The Next button starts a mode-specific
 * activity for a result. On RESULT_OK the common and mode-specific settings are written to Prefs,
 * the widget id is returned, and an update broadcast is sent.
 */
package com.gardaza.homewidgets.widget.configure;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.controls.BaseItemView;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

public class MainActivity extends Activity {

	/**
	 * Passed as the same argument to each of the four BaseItemView rows built in onCreate.
	 */
	public static final int FONT_SIZE = 19;
	private static final int FONT_SIZE_INC = 5;
	private static final int SIZE_FROM = 50;
	private static final int SIZE_TO = 150;
	/**
	 * Holds (150 - 50) / 5 + 1 = 21 entries: 50, 55, ..., 150.
	 */
	private static final int[] SIZES = new int[(SIZE_TO - SIZE_FROM) / FONT_SIZE_INC + 1];
	/**
	 * Parallel to SIZES, so a dialog position indexes both arrays. Each label is drawn at the size
	 * it names.
	 */
	private static CharSequence[] SIZE_LABELS_CS = new CharSequence[SIZES.length];
	static {
		// Every five percent until 150%
		for (int fontSize = SIZE_FROM; fontSize <= SIZE_TO; fontSize += FONT_SIZE_INC) {
			// Maps a percentage to its slot, e.g. 75 gives (75 - 50) / 5 = 5.
			int index = (fontSize - SIZE_FROM) / FONT_SIZE_INC;
			SIZES[index] = fontSize;
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(fontSize + "%");
			// Scales the label text by fontSize / 100, e.g. 0.75 for "75%", so the list previews
			// each size.
			sb.setSpan(new RelativeSizeSpan((float) fontSize / (float) 100), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			SIZE_LABELS_CS[index] = sb;
		}
	}

	/**
	 * mMode is 0 to 3 and picks both the mode title and the follow-up activity in goNext. mOpacity
	 * and mFontSize are percentages.
	 */
	int mFontSize, mAppWidgetId, mMode, mOpacity;
	boolean mShowSettings;
	BaseItemView mModeView, mOpacityView, mShowSettingsView, mFontSizeView;
	/**
	 * Stay null if the theme yields no attribute. refreshLabels then shows no drawable for the
	 * checkbox row.
	 */
	Drawable mCheckBoxOn, mCheckBoxOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get checkbox Drawables
		TypedArray styledAttrs = getTheme().obtainStyledAttributes(new int[] {
				android.R.attr.listChoiceIndicatorMultiple
		});
		if (styledAttrs != null && styledAttrs.length() > 0) {
			// mutate keeps the state changes below from altering the drawable shared with other
			// views. getCurrent picks the frame for the state just set.
			Drawable d = styledAttrs.getDrawable(0).mutate();
			d.setState(new int[] {
					android.R.attr.state_enabled
			});
			mCheckBoxOff = d.getCurrent();
			d.setState(new int[] {
					android.R.attr.state_checked,
					android.R.attr.state_enabled
			});
			mCheckBoxOn = d.getCurrent();
		}
		// Recycling is needed whether or not a drawable was read.
		if (styledAttrs != null) {
			styledAttrs.recycle();
		}

		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// Used only for the top padding of the button row.
		int separatorHeight = Utils.scale(this, 5);

		// Info
		rootLayout.addView(Utils.getTextView(this, R.string.label_main_info));
		rootLayout.addView(Utils.getSeparatorView(this));

		// Saved data
		if (savedInstanceState == null) {
			// Set defaults
			mMode = 0;
			mShowSettings = true;
			mOpacity = 100;
			mFontSize = 100;

			// Load from prefs
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Prefs prefs = Prefs.getInstance(this);
			if (prefs.contains("mode", mAppWidgetId)) {
				mMode = prefs.getInt("mode", mAppWidgetId);
			}
			if (prefs.contains("showSettings", mAppWidgetId)) {
				mShowSettings = prefs.getBoolean("showSettings", mAppWidgetId);
			}
			if (prefs.contains("opacity", mAppWidgetId)) {
				mOpacity = prefs.getInt("opacity", mAppWidgetId);
			}
			if (prefs.contains("fontSize", mAppWidgetId)) {
				mFontSize = prefs.getInt("fontSize", mAppWidgetId);
			}
		} else {
			mMode = savedInstanceState.getInt("mode");
			mShowSettings = savedInstanceState.getBoolean("showSettings");
			mOpacity = savedInstanceState.getInt("opacity");
			mFontSize = savedInstanceState.getInt("fontSize");
			// Reads back the value stored by onSaveInstanceState under the same key.
			mAppWidgetId = savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}

		// Mode
		mModeView = new BaseItemView(this, null, false, FONT_SIZE, 0);
		mModeView.getLeftTextView().setText(R.string.label_mode);
		rootLayout.addView(mModeView);
		mModeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				// These codes match the branches in goNext and getModeTitle.
				int[] modes = new int[] { 0, 1, 2, 3 };
				CharSequence[] source = new CharSequence[modes.length];
				// Stays -1, meaning nothing preselected, if mMode is not in the list.
				int checkedItem = -1;
				int index = 0;
				for (int mode : modes) {
					if (mode == mMode) {
						checkedItem = index;
					}
					source[index++] = getString(getModeTitle(mode));
				}
				builder.setTitle(R.string.label_select_mode);
				builder.setSingleChoiceItems(source, checkedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skips the update when a late click arrives while the activity is
						// finishing or destroyed.
						if (!isDestroyed() && !isFinishing()) {
							dialog.dismiss();
							// The dialog position equals the mode code because the modes are
							// listed as 0 to 3 in order.
							mMode = which;
							refreshLabels();
						}
					}
				});
				builder.show();
			}
		});
		rootLayout.addView(Utils.getSeparatorView(this));

		// Appearance
		TextView appearance = Utils.getTextView(this, R.string.label_appearance);
		Typeface currentTypeface = appearance.getTypeface();
		appearance.setTypeface(Typeface.create(currentTypeface, Typeface.BOLD));
		rootLayout.addView(appearance);
		rootLayout.addView(Utils.getSeparatorView(this));

		// Show settings
		mShowSettingsView = new BaseItemView(this, null, false, FONT_SIZE, 0);
		mShowSettingsView.getLeftTextView().setText(R.string.label_show_settings);
		rootLayout.addView(mShowSettingsView);
		mShowSettingsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShowSettings = !mShowSettings;
				refreshLabels();
			}
		});
		rootLayout.addView(Utils.getSeparatorView(this));

		// Opacity
		mOpacityView = new BaseItemView(this, null, false, FONT_SIZE, 0);
		mOpacityView.getLeftTextView().setText(R.string.label_opacity);
		rootLayout.addView(mOpacityView);
		mOpacityView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				// Steps of 10. A stored value such as 55 matches none of them and leaves nothing
				// preselected.
				int[] opacities = new int[] { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
				CharSequence[] source = new CharSequence[opacities.length];
				int checkedItem = -1;
				int index = 0;
				for (int opacity : opacities) {
					if (opacity == mOpacity) {
						checkedItem = index;
					}
					source[index++] = opacity + "%";
				}
				builder.setTitle(R.string.title_opacity);
				builder.setSingleChoiceItems(source, checkedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!isDestroyed() && !isFinishing()) {
							dialog.dismiss();
							// Turns the position back into a percentage, e.g. position 3 gives 30.
							mOpacity = opacities[which];
							refreshLabels();
						}
					}
				});
				builder.show();
			}
		});
		rootLayout.addView(Utils.getSeparatorView(this));

		// Font size
		mFontSizeView = new BaseItemView(this, null, false, FONT_SIZE, 0);
		mFontSizeView.getLeftTextView().setText(R.string.label_font_size);
		rootLayout.addView(mFontSizeView);
		mFontSizeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				int checkedItem = -1;
				int index = 0;
				// Only looks for the preselected position, since the labels were built statically.
				// For example, 100 is at position 10.
				for (int size : SIZES) {
					if (size == mFontSize) {
						checkedItem = index;
					}
					index++;
				}
				builder.setTitle(R.string.title_font_size);
				builder.setSingleChoiceItems(SIZE_LABELS_CS, checkedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!isDestroyed() && !isFinishing()) {
							dialog.dismiss();
							// For example, position 2 gives 60.
							mFontSize = SIZES[which];
							refreshLabels();
						}
					}
				});
				builder.show();
			}
		});
		rootLayout.addView(Utils.getSeparatorView(this));

		RelativeLayout buttonLayout = new RelativeLayout(this);
		buttonLayout.setGravity(Gravity.RIGHT);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The padding is five times the separator height.
		buttonLayout.setPadding(0, separatorHeight * 5, 0, 0);
		rootLayout.addView(buttonLayout);

		// Button
		Button buttonNext = new Button(this);
		buttonNext.setText(R.string.button_next);
		// The button is as wide as the shorter screen side divided by 2.5, e.g. 1080 gives 432.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ((float) Utils.getMinScreenSide(this)
				/ (float) 2.5), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonNext.setLayoutParams(params);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goNext();
			}
		});
		buttonLayout.addView(buttonNext);

		// Version
		StringBuilder sb = new StringBuilder("v.");
		// If the lookup throws, the label stays "v.".
		try {
			sb.append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception ex) {
			// Disregard
		}
		TextView version = Utils.getTextView(this, sb.toString());
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) ((float) Utils.getMinScreenSide(this)
				/ (float) 2.5), LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		version.setLayoutParams(params2);
		buttonLayout.addView(version);

		// Refresh labels
		refreshLabels();

		// Set content view
		ScrollView scrollView = new ScrollView(this);
		// The ScrollView keeps every row reachable on short screens.
		scrollView.addView(rootLayout);
		setContentView(scrollView);
	}

	/**
	 * Each mode has its own request code, 1000 to 1003. onActivityResult switches on that code to
	 * decide which returned extras to store. Modes 2 and 3 also pass "source" 0. Any other mode
	 * value starts nothing.
	 */
	private void goNext() {
		if (mMode == 0) {
			Intent intent = new Intent(this, ModeDayActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			startActivityForResult(intent, 1000);
		} else if (mMode == 1) {
			Intent intent = new Intent(this, ModeAgendaActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			startActivityForResult(intent, 1001);
		} else if (mMode == 2) {
			Intent intent = new Intent(this, ModeTaskListActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			intent.putExtra("source", 0);
			startActivityForResult(intent, 1002);
		} else if (mMode == 3) {
			Intent intent = new Intent(this, ModeMonthGridActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			intent.putExtra("source", 0);
			startActivityForResult(intent, 1003);
		}
	}

	/**
	 * Uses the same keys that onCreate reads when recreating.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mMode);
		outState.putBoolean("showSettings", mShowSettings);
		outState.putInt("opacity", mOpacity);
		outState.putInt("fontSize", mFontSize);
		outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	}

	/**
	 * Called after every change and once at startup. The mode row shows a title string, and the
	 * checkbox row shows a drawable to the right of a blank text.
	 */
	public void refreshLabels() {
		mModeView.getRightTextView().setText(getModeTitle(mMode));

		mShowSettingsView.getRightTextView().setText(" ");
		mShowSettingsView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(null, null,
				mShowSettings ? mCheckBoxOn : mCheckBoxOff, null);

		mOpacityView.getRightTextView().setText(mOpacity + "%");

		mFontSizeView.getRightTextView().setText(mFontSize + "%");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result goes to the superclass and leaves this screen open, with the choices
		// kept in the fields.
		if (resultCode == RESULT_OK) {
			// Shared Prefs
			Prefs prefs = Prefs.getInstance(this);
			// These four settings are stored for every mode before the mode-specific extras.
			prefs.setInt("mode", mAppWidgetId, mMode);
			prefs.setBoolean("showSettings", mAppWidgetId, mShowSettings);
			prefs.setInt("opacity", mAppWidgetId, mOpacity);
			prefs.setInt("fontSize", mAppWidgetId, mFontSize);
			Log.i("Main Activity", "Save Prefs for id: " + mAppWidgetId);

			switch (requestCode) {
				// Day and agenda return the same extras. An absent extra stores the default given
				// here, e.g. showEmptyDays false.
				case 1000 :
				case 1001 :
					prefs.setBoolean("showTasks", mAppWidgetId, data.getBooleanExtra("showTasks", true));
					prefs.setBoolean("showEvents", mAppWidgetId, data.getBooleanExtra("showEvents", true));
					prefs.setBoolean("showNotes", mAppWidgetId, data.getBooleanExtra("showNotes", true));
					prefs.setBoolean("hidePastEvents", mAppWidgetId, data.getBooleanExtra("hidePastEvents", true));
					prefs.setBoolean("showEmptyDays", mAppWidgetId, data.getBooleanExtra("showEmptyDays", false));
					prefs.setBoolean("compactModeKey", mAppWidgetId, data.getBooleanExtra("compactModeKey", false));
					prefs.setInt("tasksLogic", mAppWidgetId, data.getIntExtra("tasksLogic", 0));
					break;
				// Task list mode stores only its filter string and the compact flag.
				case 1002 :
					prefs.setString("taskFilter", mAppWidgetId, data.getStringExtra("taskFilter"));
					prefs.setBoolean("compactModeKey", mAppWidgetId, data.getBooleanExtra("compactModeKey", false));
					break;
				// Month grid mode stores the three visibility flags and showStartTimeSetting,
				// which defaults to 0.
				case 1003 :
					prefs.setBoolean("showTasks", mAppWidgetId, data.getBooleanExtra("showTasks", true));
					prefs.setBoolean("showEvents", mAppWidgetId, data.getBooleanExtra("showEvents", true));
					prefs.setBoolean("showNotes", mAppWidgetId, data.getBooleanExtra("showNotes", true));
					prefs.setInt("showStartTimeSetting", mAppWidgetId,
							data.getIntExtra("showStartTimeSetting", 0));
					break;
			}

			// Finish activity
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();

			// Update widget
			Intent updateIntent = new Intent(Utils.getWidgetUpdateAction(this));
			sendBroadcast(updateIntent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 0 is day, 1 is agenda and 2 is task list. Any other value, including 3, gives month grid.
	 */
	private int getModeTitle(int mode) {
		return mode == 0 ? R.string.label_mode_day : mode == 2
				? R.string.label_mode_task_list : mode == 1 ? R.string.label_mode_agenda
						: R.string.label_mode_month_grid;
	}

	/**
	 * Source 0 gives one label, and any other value gives the other.
	 */
	@SuppressWarnings("unused")
	private int getSourceTitle(int source) {
		return source == 0 ? R.string.label_data_source_pi_full
				: R.string.label_data_source_pi_demo;
	}
}
