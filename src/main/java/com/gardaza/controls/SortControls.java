/*
 * Edits the stored sort order for one item type. The constructor picks the preference key and
 * label table from the type, loads the stored list and appends any missing fields, then shows it
 * in a ListView and takes over the action bar. A direction toggle, a move up or a reset changes
 * mOrder in place and then goes through save, which writes the whole list back, redraws the rows
 * and calls the activity's sortOrderUpdated.
 */
package com.gardaza.controls;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.sort.BaseSortOrderInfo;
import com.gardaza.prefs.sort.ContactSortOrderInfo;
import com.gardaza.prefs.sort.NoteSortOrderInfo;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

/**
 * The full-screen sort panel for tasks (type 0), notes (1) and contacts (2). It lists the sort
 * fields in priority order: a tap on a field reverses its direction, its arrow moves it one place
 * up. Each change is stored at once and the main view re-sorts; the menu resets to the default
 * order.
 */
public class SortControls extends FrameLayout implements AdapterView.OnItemClickListener {

	/**
	 * Menu command id that prepareMenu offers and itemSelected matches.
	 */
	static final int CMD_RESET = 2020;

	/**
	 * Each label's index is the field index it names, and the array length sets how many fields
	 * load guarantees are in the list.
	 */
	static final int[] TASK_LABELS = {
		R.string.sort_title, R.string.sort_starred, R.string.sort_date, R.string.sort_importance,
		R.string.sort_completed, R.string.sort_undated, R.string.sort_overdue, R.string.sort_next_action,
		R.string.sort_start_date, R.string.sort_due_date, R.string.sort_has_time, R.string.sort_fc_letter,
		R.string.sort_fc_number, R.string.sort_has_fc
	};
	static final int[] NOTE_LABELS = {
		R.string.sort_title, R.string.sort_starred, R.string.sort_date, R.string.sort_completed,
		R.string.sort_modified, R.string.sort_pinned, R.string.sort_pin_date
	};
	static final int[] CONTACT_LABELS = {
		R.string.sort_first_name, R.string.sort_last_name, R.string.sort_starred, R.string.sort_last_contact
	};

	MainActivity mActivity;
	int mSortType;
	String mPrefKey;
	int[] mLabels;
	ArrayList<BaseSortOrderInfo> mOrder;
	SortAdapter mAdapter;
	ThemePrefs mTheme;

	public SortControls(MainActivity activity, int sortType) {
		super(activity);
		mActivity = activity;
		mSortType = sortType;
		mTheme = ThemePrefs.getInstance(activity);
		// Any type other than 0 or 1 is treated as contacts.
		mPrefKey = sortType == 0 ? Prefs.APP_TASK_SORT_ORDER
				: sortType == 1 ? Prefs.APP_NOTE_SORT_ORDER : Prefs.APP_CONTACT_SORT_ORDER;
		mLabels = sortType == 0 ? TASK_LABELS : sortType == 1 ? NOTE_LABELS : CONTACT_LABELS;
		load();

		ListView list = new ListView(activity) {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				super.onTouchEvent(ev);
				// Touches stop here and never reach the views underneath.
				return true;
			}
		};
		list.setLayoutParams(Utils.fillLayout());
		list.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
		// A zero cache colour hint turns off the scrolling cache tint, so the theme background
		// shows while scrolling.
		list.setCacheColorHint(0);
		list.setSelector(mTheme.getButtonBg());
		list.setOnItemClickListener(this);
		mAdapter = new SortAdapter();
		list.setAdapter(mAdapter);
		addView(list);

		initActionBar();
		Utils.showHelp(activity, activity.getPopupWrapper(), R.string.sort_help, Prefs.HELP_SORT_CONTROLS);
	}

	/**
	 * Reads the stored order; fields it lacks are listed after it, ascending.
	 */
	@SuppressWarnings("unchecked")
	private void load() {
		String stored = Prefs.getInstance(mActivity).getString(mPrefKey);
		if (stored == null)
			stored = "";
		// The cast goes through ArrayList<?> because a list of a subtype does not convert directly
		// to a list of the base type.
		if (mSortType == 0)
			mOrder = (ArrayList<BaseSortOrderInfo>) (ArrayList<?>) TaskSortOrderInfo.stringToArray(stored);
		else if (mSortType == 1)
			mOrder = (ArrayList<BaseSortOrderInfo>) (ArrayList<?>) NoteSortOrderInfo.stringToArray(stored);
		else
			mOrder = (ArrayList<BaseSortOrderInfo>) (ArrayList<?>) ContactSortOrderInfo.stringToArray(stored);
		// If the stored task order names only fields 2 and 0, fields 1 and 3 to 13 are appended
		// ascending after them, giving all 14 fields.
		for (int field = 0; field < mLabels.length; field++) {
			boolean found = false;
			for (BaseSortOrderInfo info : mOrder)
				found |= info.mFieldIndex == field;
			if (!found)
				mOrder.add(create(field, true));
		}
	}

	private BaseSortOrderInfo create(int field, boolean asc) {
		if (mSortType == 0)
			return new TaskSortOrderInfo(field, asc);
		if (mSortType == 1)
			return new NoteSortOrderInfo(field, asc);
		return new ContactSortOrderInfo(field, asc);
	}

	/**
	 * Every change to mOrder must end here, or the stored order and the shown rows drift apart.
	 */
	private void save() {
		Prefs.getInstance(mActivity).setString(mPrefKey, BaseSortOrderInfo.arrayToString(mOrder));
		mAdapter.notifyDataSetChanged();
		mActivity.sortOrderUpdated();
	}

	private void initActionBar() {
		ActionBarEx actionBar = mActivity.getActionBarEx();
		actionBar.clear();
		// The action bar is cleared, so the activity's reference to its sync button is dropped
		// along with it.
		mActivity.mSyncButton = null;
		actionBar.setCompactMode(true);
		actionBar.addIconButton(R.drawable.btn_prev, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow closes the full-screen popup holding this panel when the content
				// view sits inside one.
				PopupEngine.PopupContainer popup = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
				if (popup != null)
					popup.dismissFullScreenView();
			}
		});
		actionBar.addTitleButton(R.string.menu_sort);
	}

	public void prepareMenu(ArrayList<CharSequence> captions, ArrayList<Integer> cmds) {
		captions.add(mActivity.getText(R.string.menu_reset));
		cmds.add(CMD_RESET);
	}

	/**
	 * Gets every menu command while the panel is open.
	 */
	public void itemSelected(int cmd) {
		// Reset writes the default order, reloads it so missing fields are appended, then saves
		// the completed list and refreshes the display.
		if (cmd == CMD_RESET) {
			String def;
			if (mSortType == 0)
				def = BaseSortOrderInfo.arrayToString(TaskSortOrderInfo.getDefault());
			else if (mSortType == 1)
				def = BaseSortOrderInfo.arrayToString(NoteSortOrderInfo.getDefault());
			else
				def = BaseSortOrderInfo.arrayToString(ContactSortOrderInfo.getDefault());
			Prefs.getInstance(mActivity).setString(mPrefKey, def);
			load();
			save();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows map one to one onto mOrder, so the click position indexes it directly.
		BaseSortOrderInfo info = mOrder.get(position);
		info.mAsc = !info.mAsc;
		save();
	}

	/**
	 * Position 0 is ignored; its arrow is hidden anyway.
	 */
	void moveUp(int position) {
		if (position > 0) {
			Utils.moveListItems(mOrder, position, position - 1);
			save();
		}
	}

	class SortAdapter extends BaseAdapter {
		public int getCount() {
			return mOrder.size();
		}

		public Object getItem(int position) {
			return mOrder.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its children in the same order, label first and arrow second,
			// which the getChildAt calls below rely on.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				int padding = Utils.scale(mActivity, 10);
				row = new LinearLayout(mActivity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// Blocking descendant focus and making the button unfocusable lets a tap on the
				// row still reach onItemClick while the row holds a button.
				row.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
				TextView label = new TextView(mActivity);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				label.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
				label.setPadding(padding, padding, padding, padding);
				row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				ImageButton up = new ImageButton(mActivity);
				up.setImageResource(R.drawable.ic_arrow_up);
				up.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS));
				up.setBackgroundDrawable(mTheme.getButtonBg());
				up.setFocusable(false);
				row.addView(up, new LinearLayout.LayoutParams(Utils.scale(mActivity, 48), Utils.scale(mActivity, 48)));
			}
			BaseSortOrderInfo info = mOrder.get(position);
			((TextView) row.getChildAt(0)).setText(mActivity.getString(mLabels[info.mFieldIndex]) + " ("
					+ mActivity.getString(info.mAsc ? R.string.sort_ascending : R.string.sort_descending) + ")");
			View up = row.getChildAt(1);
			// INVISIBLE rather than GONE keeps the first row's label the same width as the rest.
			up.setVisibility(position == 0 ? INVISIBLE : VISIBLE);
			// The listener is set again on every bind because a recycled row may now show a
			// different position.
			up.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					moveUp(position);
				}
			});
			return row;
		}
	}
}
