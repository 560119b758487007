/*
 * Lets the user edit a smart group rule held in mRule, a list of OR groups that each hold
 * comparisons, and returns it as JSON. RuleAdapter flattens mRule into typed rows. A tap opens the
 * comparison editor with a packed position, and onActivityResult unpacks it to replace or append
 * the returned comparison, growing mRule when the group is new. Every change to mRule goes through
 * notifyDataSetChanged, which rebuilds the rows first. State survives recreation as the cookie and
 * the rule JSON, restored through init.
 */
package com.gardaza.controls.sg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.data.model.ModelSmartGroup;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Edits a smart group rule: OR groups of AND comparisons. Each comparison is edited in
 * SmartGroupPredicateConfigureActivity, which gets and returns "position" (group << 16 | index;
 * an index at the end of the group adds a comparison) and "rule" (the comparison as JSON).
 *
 * <p>
 * Receives/sends via intent: cookie, rule (JSON of ModelSmartGroup.PredicateOrList).
 */
public class SmartGroupRuleConfigureActivity extends ActionBarListActivity
{
	String mCookie;
	ModelSmartGroup.PredicateOrList mRule;
	RuleAdapter mAdapter;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
		// Done returns the rule with empty groups dropped, and returns the cookie only when one
		// was received.
		mActionBar.addButtonFinish(mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent data = new Intent();
				Bundle extras = new Bundle();
				extras.putString("rule", getRuleJson());
				if (mCookie != null)
					extras.putString("cookie", mCookie);
				data.putExtras(extras);
				setResult(RESULT_OK, data);
				finish();
			}
		}));
		mActionBar.hideMenu();

		// A recreated activity skips this step; onRestoreInstanceState calls init with the saved
		// bundle instead.
		if (savedInstanceState == null)
		{
			init(getIntent().getExtras());
		}
	}

	private void init(Bundle extras)
	{
		mCookie = extras.getString("cookie");
		mRule = ModelSmartGroup.parseRule(extras.getString("rule"));
		mAdapter = new RuleAdapter();
		// The adapter is also the click listener, so row taps reach onItemClick.
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Empty groups are dropped; no comparison at all gives null.
	 */
	String getRuleJson()
	{
		ModelSmartGroup.PredicateOrList rule = new ModelSmartGroup.PredicateOrList();
		for (ModelSmartGroup.PredicateAndList group : mRule)
		{
			if (!group.isEmpty())
				rule.add(group);
		}
		JSONObject o = rule.toJson();
		return o != null ? o.toString() : null;
	}

	void editPredicate(int group, int index)
	{
		Intent intent = new Intent(this, SmartGroupPredicateConfigureActivity.class);
		// The group goes in the high 16 bits and the index in the low ones: group 2, index 3 gives
		// 131075. The index must stay below 65536 to decode back.
		intent.putExtra("position", (group << 16) | index);
		// An index past the end means a new comparison, so no rule extra is sent.
		if (index < mRule.get(group).size())
		{
			try
			{
				intent.putExtra("rule", mRule.get(group).get(index).toJson().toString());
			}
			catch (Exception e) {;}
		}
		startActivityForResult(intent, 120);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 120 && resultCode == RESULT_OK && data.getStringExtra("rule") != null)
		{
			int position = data.getIntExtra("position", 0);
			int group = position >> 16;
			// Unpacks the position: 131075 gives group 2, index 3.
			int index = position & 0xFFFF;
			ModelSmartGroup.ComparisonPredicate predicate = new ModelSmartGroup.ComparisonPredicate(data.getStringExtra("rule"));
			// A group opened from the add-group row is still empty, and empty groups are dropped
			// when state is saved, so after recreation it may be missing and is added back here.
			while (group >= mRule.size())
				mRule.add(new ModelSmartGroup.PredicateAndList());
			if (group < mRule.size())
			{
				if (index < mRule.get(group).size())
					mRule.get(group).set(index, predicate);
				else
					mRule.get(group).add(predicate);
			}
			// Rebuilds the rows so the new or replaced comparison shows.
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The adapter is set before super restores the view hierarchy state.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		// The rule is saved through getRuleJson, so empty groups are not kept.
		outState.putString("rule", getRuleJson());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Rows per group: an "or" label before every group but the first, the comparisons and an add
	 * row. A last row adds an OR group.
	 */
	class RuleAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PredicateListItemView.OnDeleteListener
	{
		static final int TYPE_OR = 0;
		static final int TYPE_PREDICATE = 1;
		static final int TYPE_ADD = 2;
		static final int TYPE_ADD_GROUP = 3;

		// Each row: {type, group, index}
		final ArrayList<int[]> mRows = new ArrayList<int[]>();

		RuleAdapter()
		{
			buildRows();
		}

		private void buildRows()
		{
			mRows.clear();
			for (int g = 0; g < mRule.size(); g++)
			{
				// The or label sits between groups, so the first group has none.
				if (g > 0)
					mRows.add(new int[] { TYPE_OR, g, 0 });
				for (int i = 0; i < mRule.get(g).size(); i++)
					mRows.add(new int[] { TYPE_PREDICATE, g, i });
				// The add row's index is the group size, which editPredicate treats as an append.
				mRows.add(new int[] { TYPE_ADD, g, mRule.get(g).size() });
			}
			// The add-group row's group is mRule.size(), the index a new group will get.
			mRows.add(new int[] { TYPE_ADD_GROUP, mRule.size(), 0 });
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Rows are rebuilt before super so the list sees the new count.
			buildRows();
			super.notifyDataSetChanged();
		}

		public int getCount()
		{
			return mRows.size();
		}

		public int getViewTypeCount()
		{
			return 4;
		}

		public int getItemViewType(int position)
		{
			return mRows.get(position)[0];
		}

		public Object getItem(int position)
		{
			return mRows.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// The or labels can't be tapped.
			return mRows.get(position)[0] != TYPE_OR;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			int[] row = mRows.get(position);
			SmartGroupRuleConfigureActivity ctx = SmartGroupRuleConfigureActivity.this;
			int padding = Utils.scale(ctx, 4);
			switch (row[0])
			{
			// Recycled views match the row type, since getItemViewType returns the type and
			// getViewTypeCount allows all four.
			case TYPE_PREDICATE:
				if (convertView == null)
					convertView = new PredicateListItemView(ctx, this);
				((PredicateListItemView) convertView).setPredicate(mRule.get(row[1]).get(row[2]));
				return convertView;
			case TYPE_ADD:
				if (convertView == null)
				{
					ImageView add = new ImageView(ctx);
					add.setImageDrawable(Utils.getColoredIcon(ctx, R.drawable.btn_plus, 5));
					add.setPadding(0, padding, 0, padding);
					convertView = add;
				}
				return convertView;
			// Handles both label rows: a plain or for TYPE_OR and + or for the add-group row.
			default:
				if (convertView == null)
				{
					TextView label = new TextView(ctx);
					label.setGravity(Gravity.CENTER);
					label.setPadding(0, padding, 0, padding);
					label.setTextColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_TEXT));
					convertView = label;
				}
				((TextView) convertView).setText(row[0] == TYPE_OR ? getText(R.string.label_or) : "+ " + getText(R.string.label_or));
				return convertView;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int[] row = mRows.get(position);
			if (row[0] == TYPE_ADD_GROUP)
			{
				// The empty group is added first so the editor's result for index 0 lands in it.
				mRule.add(new ModelSmartGroup.PredicateAndList());
				editPredicate(row[1], 0);
				notifyDataSetChanged();
			}
			else if (row[0] == TYPE_PREDICATE || row[0] == TYPE_ADD)
			{
				editPredicate(row[1], row[2]);
			}
		}

		@Override
		public void onDelete(ModelSmartGroup.ComparisonPredicate predicate)
		{
			// An emptied group goes too, but one group always stays to add to.
			for (ModelSmartGroup.PredicateAndList group : mRule)
			{
				// Removes the predicate from the first group whose remove succeeds, then stops.
				if (group.remove(predicate))
				{
					if (group.isEmpty() && mRule.size() > 1)
						mRule.remove(group);
					break;
				}
			}
			notifyDataSetChanged();
		}
	}
}
