/*
 * Shows the saved tag filters held in TagFilterPrefs and lets the user inspect or delete them.
 * restoreFromBundle runs from onCreate or from onRestoreInstanceState, sets up the action bar with
 * its menu hidden and installs TagFilterListAdapter, which copies the filter list from
 * TagFilterPrefs in updateList. Tapping a row builds a text summary of the filter's tags and mode
 * and shows it in a dialog with a Delete button, and the row's popup menu offers the same delete.
 * Both delete paths remove the filter by its title through TagFilterPrefs.deleteAccount and then
 * reload the adapter.
 */
package com.gardaza.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine.BasicMenuListener;
import com.gardaza.controls.PopupEngine.MenuListener;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.data.model.TagFilter;
import com.gardaza.prefs.TagFilterPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class TagFilterManagerActivity extends ActionBarListActivity
{
	public static final String[] PROJECTION_SG = 
	{
		"_id", 
		"title"
	};
	
	TagFilterListAdapter mAdapter;
	Drawable mMenuDrawable;
	
	@Override
	protected MenuListener prepareMenuListener()
	{
		// The action bar menu is hidden in restoreFromBundle, so this listener has no commands to
		// handle.
		return new BasicMenuListener()
		{
			@Override
			public void itemSelected(int itemId)
			{
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// icons for dropdown menus
		Resources res = getResources();
		mMenuDrawable = res.getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		
		// After recreation onRestoreInstanceState performs the setup instead.
		if (savedInstanceState == null)
			restoreFromBundle(getIntent().getExtras());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		restoreFromBundle(state);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// No state of its own is saved; the list is read again from TagFilterPrefs whenever the
		// adapter is built.
		super.onSaveInstanceState(outState);
	}
	
	private void restoreFromBundle(Bundle bundle)
	{
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		mActionBar.addTitleButton(R.string.title_saved_filter_manager);
		mActionBar.hideMenu();
		
		int lPad = mActionBar.enableLandscapePadding(true) * 3;
		mContainer.setPadding(lPad, 0, lPad, 0);
		
		mAdapter = new TagFilterListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Final so the dialog's delete callback can still reach the tapped filter after
				// this method returns.
				final TagFilter tf = (TagFilter)mAdapter.getItem(position);
				
				StringBuffer buffer = new StringBuffer();
				ParcelableEntity pe;
				// A null or empty tag list means the filter includes everything, shown as one
				// label.
				if (tf.mTags == null || tf.mTags.size() == 0)
					buffer.append(getString(R.string.label_filter_include_all));
				else
				{
					buffer.append(getString(R.string.label_filter_include));
					buffer.append(": ");
					
					boolean first = true;
					// Joins tag titles by tf.mMode: modes 0 and 1 put the mode label between each
					// pair ("Include: A <label> B"), mode 2 puts it once before the first tag with
					// commas after ("Include: <label> A, B"), and any other mode uses only commas.
					for (Long tagId : tf.mTags)
					{
						String tagTitle = null;
						
						// Tag id 0 starts with the no-tags label; the lookup below still runs and
						// replaces it if an entity comes back.
						if (tagId == 0)
						{
							tagTitle = getString(R.string.label_no_tags);
						}
						pe = PIContractUtils.getTag(TagFilterManagerActivity.this, new String[] {"_id", "tag_title"}, tagId);
						if (pe != null) tagTitle = pe.getEntityValues().getAsString("tag_title");
						
						// Tags without a title are skipped, and first stays true until a title is
						// actually written, so no separator comes before the first tag.
						if (tagTitle != null)
						{
							if (!first) // apply current filter mode
							{
								if (tf.mMode == 0 || tf.mMode == 1)
								{
									buffer.append(" ");
									// mMode indexes TAG_FILTER_MODE_LABELS here only when it is 0
									// or 1, and below only when it is 2.
									buffer.append(getString(MainActivity.TAG_FILTER_MODE_LABELS[tf.mMode]));
									buffer.append(" ");
								}
								else buffer.append(", ");
							}
							else if (tf.mMode == 2) // mode label goes before the first tag
							{
								buffer.append(getString(MainActivity.TAG_FILTER_MODE_LABELS[tf.mMode]));
								buffer.append(" ");
							}
							
							buffer.append(tagTitle);
							first = false;
						}
					}
				}
				
				// show dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(TagFilterManagerActivity.this);
				builder.setTitle(tf.mTitle);
				builder.setMessage(buffer);
				builder.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The button can be pressed while the activity is going away; delete and
						// reload run only while it is neither destroyed nor finishing.
						if (!TagFilterManagerActivity.this.isDestroyed() && !TagFilterManagerActivity.this.isFinishing())
						{
							// Filters are removed by title, the same key the menu delete uses.
							TagFilterPrefs.getInstance(TagFilterManagerActivity.this).deleteAccount(tf.mTitle);
							mAdapter.updateList();
						}
					}
				});
				// A null listener means OK just closes the dialog.
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK) mAdapter.updateList();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class TagFilterListAdapter extends BaseAdapter
	{
		ArrayList<TagFilter> mTagFilters;
		
		public TagFilterListAdapter()
		{
			updateList();
		}
		
		public void updateList()
		{
			// Replaces the whole list with the one TagFilterPrefs returns, then tells the ListView
			// to redraw.
			mTagFilters = TagFilterPrefs.getInstance(TagFilterManagerActivity.this).getFilters();
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mTagFilters.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mTagFilters.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id; filters are told apart only by title.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TagFilterView tfv;
			// Only TagFilterView rows are created, so a recycled convertView can be cast and
			// rebound.
			if (convertView == null) tfv = new TagFilterView(TagFilterManagerActivity.this);
			else tfv = (TagFilterView)convertView;
			tfv.setTagFilter((TagFilter)getItem(position));
			return tfv;
		}
	}
	
	private class TagFilterView extends IconMenuListItem
	{
		TagFilter mTagFilter;
		
		public TagFilterView(Context context)
		{
			super(context, TagFilterManagerActivity.this.mMenuDrawable, TagFilterManagerActivity.this.mContentView);
			// Every filter shows the same coloured tag icon, so it is set once at construction.
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_tag));
			// Keeps the menu button from taking focus so row taps still reach onItemClick.
			mMenu.setFocusable(false);
		}
		
		public void setTagFilter(TagFilter tagFilter)
		{
			mBuilder.clear();
			mBuilder.clearSpans();
			mBuilder.append(tagFilter.mTitle);
			mName.setText(mBuilder);
			// Kept so the menu listener deletes the filter this recycled view shows now.
			mTagFilter = tagFilter;
		}
		
		@Override
		public int[] getMenuLabels()
		{
			// Delete is the only entry; its label pairs by index with the single command below.
			return new int[] {R.string.menu_delete};
		}

		@Override
		public int[] getMenuCommands()
		{
			return new int[] {R.id.cmd_folder_delete};
		}

		@Override
		public MenuListener getMenuListener()
		{
			return new BasicMenuListener()
			{
				@Override
				public void itemSelected(int itemId)
				{
					switch (itemId)
					{	
					case R.id.cmd_folder_delete:
						// The same delete-by-title and reload as the dialog's Delete button, done
						// here without the lifecycle check.
						TagFilterPrefs.getInstance(TagFilterManagerActivity.this).deleteAccount(mTagFilter.mTitle);
						mAdapter.updateList();
						break;
					}
				}
			};
		}
	}
}
