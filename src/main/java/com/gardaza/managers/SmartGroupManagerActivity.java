/*
 * Lists all smart groups from the provider, sorted by title ignoring case, and offers create, edit
 * and delete for them. restoreFromBundle runs from onCreate on a fresh start or from
 * onRestoreInstanceState after recreation, builds the action bar and installs
 * SmartGroupListAdapter, whose updateList re-queries the whole table into a new list.
 * SmartGroupView rows bind one entity each and send Edit and Delete to ActionSmartGroup. A
 * RESULT_OK from a child activity and each finished delete both trigger updateList.
 */
package com.gardaza.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import com.gardaza.R;
import com.gardaza.actions.ActionSmartGroup;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine.BasicMenuListener;
import com.gardaza.controls.PopupEngine.MenuListener;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.mainview.editors.SmartGroupEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class SmartGroupManagerActivity extends ActionBarListActivity
{
	public static final int MODE_MANAGE = 0;
	/**
	 * Only _id and title are fetched; setSmartGroup reads title, and the values passed to
	 * ActionSmartGroup carry the _id.
	 */
	public static final String[] PROJECTION_SG = 
	{
		"_id",
		"title"
	};
	
	SmartGroupListAdapter mAdapter;
	/**
	 * Tinted once in onCreate and shared by every row's menu button.
	 */
	Drawable mMenuDrawable;
	int mMode;
	
	@Override
	protected MenuListener prepareMenuListener()
	{
		return new BasicMenuListener()
		{
			@Override
			public void itemSelected(int itemId)
			{
				if (itemId == R.id.cmd_new_sg)
				{
					// When checkShowDemoWarning returns false the editor is not opened and nothing
					// else happens.
					if (!Prefs.getInstance(SmartGroupManagerActivity.this).checkShowDemoWarning(SmartGroupManagerActivity.this, R.string.label_sg_demo))
						return;
					
					Intent i = new Intent(SmartGroupManagerActivity.this, SmartGroupEditorActivity.class);
					// The result arrives in onActivityResult, which reloads on RESULT_OK without
					// checking request code 117.
					startActivityForResult(i, 117);
				}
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
		
		// After recreation onRestoreInstanceState does the setup instead, so it runs once per
		// creation.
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
		outState.putInt("mode", mMode);
		super.onSaveInstanceState(outState);
	}
	
	private void restoreFromBundle(Bundle bundle)
	{
		// A missing key gives 0, i.e. MODE_MANAGE, so the title button is added by default.
		mMode = bundle.getInt("mode");
		
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		if (mMode == MODE_MANAGE)
			mActionBar.addTitleButton(R.string.title_sg_manager);
		mActionBar.setMenu(new int[] {R.string.menu_new_sg}, new int[] {R.id.cmd_new_sg});
		
		// Side padding is three times the action bar's landscape padding value, e.g. 12 gives 36
		// px each side.
		int lPad = mActionBar.enableLandscapePadding(true) * 3;
		mContainer.setPadding(lPad, 0, lPad, 0);
		
		mAdapter = new SmartGroupListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ParcelableEntity pe = (ParcelableEntity)mAdapter.getItem(position);
				ActionSmartGroup.edit(SmartGroupManagerActivity.this, pe.getEntityValues());
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK) mAdapter.updateList();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class SmartGroupListAdapter extends BaseAdapter
	{
		ArrayList<ParcelableEntity> mSmartGroups;
		
		public SmartGroupListAdapter()
		{
			updateList();
		}
		
		public void updateList()
		{
			// Filled completely before replacing mSmartGroups; a null Cursor leaves the list
			// empty.
			ArrayList<ParcelableEntity> groups = new ArrayList<>();
			
			// NOCASE collation orders titles ignoring case.
			Cursor c = getContentResolver().query(PIContract.PISmartGroups.CONTENT_URI, PROJECTION_SG,
					null, null, "title COLLATE NOCASE");
			if (c != null)
			{
				ParcelableEntityIterator pei = PIContract.PISmartGroupEntity.newEntityIterator(c);
				while (pei.hasNext())
					groups.add(pei.next());
				pei.close();
			}
			
			mSmartGroups = groups;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mSmartGroups.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mSmartGroups.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id; _id lives only in the entity values.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SmartGroupView sgv;
			// Every row here is a SmartGroupView, so convertView is cast and rebound when present.
			if (convertView == null) sgv = new SmartGroupView(SmartGroupManagerActivity.this);
			else sgv = (SmartGroupView)convertView;
			sgv.setSmartGroup((ParcelableEntity)getItem(position));
			return sgv;
		}
	}
	
	private class SmartGroupView extends IconMenuListItem
	{
		ParcelableEntity mSmartGroup;
		
		public SmartGroupView(Context context)
		{
			super(context, SmartGroupManagerActivity.this.mMenuDrawable, SmartGroupManagerActivity.this.mContentView);
			// Every smart group shows the same coloured icon, so it is set once here rather than
			// in setSmartGroup.
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_sg));
			// Keeps the menu button from taking focus so the ListView still delivers row clicks.
			mMenu.setFocusable(false);
		}
		
		public void setSmartGroup(ParcelableEntity smartGroup)
		{
			ContentValues smartGroupValues = smartGroup.getEntityValues();
			// Text and spans are both cleared so nothing from the group bound before stays on a
			// recycled row.
			mBuilder.clear();
			mBuilder.clearSpans();
			mBuilder.append(smartGroupValues.getAsString("title"));
			mName.setText(mBuilder);
			// Kept for the menu listener, which acts on the group this view shows now.
			mSmartGroup = smartGroup;
		}

		@Override
		public int[] getMenuLabels()
		{
			return new int[] {R.string.menu_edit, R.string.menu_delete};
		}

		@Override
		public int[] getMenuCommands()
		{
			// These are the folder command ids; getMenuListener switches on the same ids, and
			// labels and commands pair up by index.
			return new int[] {R.id.cmd_folder_edit, R.id.cmd_folder_delete};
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
					case R.id.cmd_folder_edit:
						ActionSmartGroup.edit(SmartGroupManagerActivity.this, mSmartGroup.getEntityValues());
						break;
						
					case R.id.cmd_folder_delete:
						// The callback reloads the adapter once ActionSmartGroup runs it after the
						// delete.
						ActionSmartGroup.delete(SmartGroupManagerActivity.this.mContentView, mSmartGroup.getEntityValues(), new Runnable()
						{
							@Override
							public void run()
							{
								mAdapter.updateList();
							}
						});
						break;
					}
				}
			};
		}
	}
}
