/*
 * Lists every folder from the provider's folder table, sorted by title ignoring case, and lets the
 * user create, edit or delete folders. Setup happens in restoreFromBundle, which runs from
 * onCreate on a fresh start or from onRestoreInstanceState after recreation, and installs the
 * action bar buttons, side padding and FolderListAdapter. The adapter reads the whole table into a
 * list in updateList, and each FolderView row binds one ParcelableEntity and routes its popup menu
 * to ActionFolder. A RESULT_OK coming back to this activity and each completed delete both call
 * updateList again, so the rows follow the provider.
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
import com.gardaza.actions.ActionFolder;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine.BasicMenuListener;
import com.gardaza.controls.PopupEngine.MenuListener;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.mainview.editors.FolderEditorActivity;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class FolderManagerActivity extends ActionBarListActivity
{
	public static final int MODE_MANAGE = 0;
	/**
	 * Columns read by updateList; setFolder uses folder_title and account_type, and _id travels
	 * inside the values handed to ActionFolder.
	 */
	public static final String[] PROJECTION_FOLDER = 
	{
		"_id",
		"folder_title",
		"account_type"
	};
	
	FolderListAdapter mAdapter;
	/**
	 * One tinted drawable is shared by every FolderView through the IconMenuListItem constructor,
	 * so it must exist before the adapter creates rows.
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
				// The result of the editor comes back through onActivityResult, which looks only
				// at resultCode and ignores request code 108.
				if (itemId == R.id.cmd_new_project)
				{
					Intent i = new Intent(FolderManagerActivity.this, FolderEditorActivity.class);
					startActivityForResult(i, 108);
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
		// SRC_IN keeps the drawable's alpha shape and replaces its colour with the theme icon
		// colour.
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		
		// When there is saved state, onRestoreInstanceState does the setup instead, so
		// restoreFromBundle runs once on either path.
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
		// A missing "mode" key yields 0, which equals MODE_MANAGE, so the title button is shown by
		// default.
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
			mActionBar.addTitleButton(R.string.title_project_manager);
		mActionBar.setMenu(new int[] {R.string.menu_new_project}, new int[] {R.id.cmd_new_project});
		
		// The action bar's landscape padding value is tripled and applied to both sides, e.g. 10
		// becomes 30 px left and right with no top or bottom padding.
		int lPad = mActionBar.enableLandscapePadding(true) * 3;
		mContainer.setPadding(lPad, 0, lPad, 0);
		
		mAdapter = new FolderListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ParcelableEntity pe = (ParcelableEntity)mAdapter.getItem(position);
				ActionFolder.edit(FolderManagerActivity.this, pe.getEntityValues());
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any OK result reloads the list, whatever the request code.
		if (resultCode == RESULT_OK) mAdapter.updateList();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class FolderListAdapter extends BaseAdapter
	{
		/**
		 * Only updateList assigns this field and it swaps in a whole new list, so getCount and
		 * getItem read one complete snapshot.
		 */
		ArrayList<ParcelableEntity> mFolders;
		
		public FolderListAdapter()
		{
			updateList();
		}
		
		public void updateList()
		{
			// The new list is filled first and then swapped in; a null Cursor leaves the adapter
			// empty instead of keeping the old rows.
			ArrayList<ParcelableEntity> folders = new ArrayList<>();
			
			// The NOCASE collation sorts "alpha" before "Beta".
			Cursor c = getContentResolver().query(PIContract.PIFolders.CONTENT_URI, PROJECTION_FOLDER,
					null, null, "folder_title COLLATE NOCASE");
			if (c != null)
			{
				ParcelableEntityIterator pei = PIContract.PIFolderEntity.newEntityIterator(c);
				while (pei.hasNext())
					folders.add(pei.next());
				pei.close();
			}
			
			mFolders = folders;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mFolders.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The list position doubles as the id; the folder's _id stays inside the entity
			// values.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FolderView fv;
			// This adapter creates only FolderView rows, so a recycled convertView can be cast and
			// rebound.
			if (convertView == null) fv = new FolderView(FolderManagerActivity.this);
			else fv = (FolderView)convertView;
			fv.setFolder((ParcelableEntity)getItem(position));
			return fv;
		}
	}
	
	private class FolderView extends IconMenuListItem
	{
		ParcelableEntity mFolder;
		Drawable mDrawablePio, mDrawableTdld, mDrawableGTask;
		
		public FolderView(Context context)
		{
			super(context, FolderManagerActivity.this.mMenuDrawable, FolderManagerActivity.this.mContentView);
			
			// Each row builds its own three account icons, padded to the scaled size of 32.
			int iconSize = Utils.scale(context, 32);
			mDrawablePio = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_pi_online), iconSize);
			mDrawableTdld = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_toodledo), iconSize);
			mDrawableGTask = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_gtask), iconSize);
			// A focusable child in a ListView row keeps the row from getting item clicks, so the
			// menu button is made non-focusable to keep onItemClick working.
			mMenu.setFocusable(false);
		}
		
		public void setFolder(ParcelableEntity folder)
		{
			ContentValues folderValues = folder.getEntityValues();
			
			// icon by account type
			switch (folderValues.getAsInteger("account_type"))
			{
			case 1:
				mIcon.setImageDrawable(mDrawablePio);
				break;
				
			case 2:
			case 7:
				mIcon.setImageDrawable(mDrawableTdld);
				break;
				
			case 3:
				mIcon.setImageDrawable(mDrawableGTask);
				break;
			}
			
			mBuilder.clear();
			mBuilder.append(folderValues.getAsString("folder_title"));
			mName.setText(mBuilder);
			// Stored so the popup menu acts on the folder this recycled view shows now.
			mFolder = folder;
		}

		@Override
		public int[] getMenuLabels()
		{
			return new int[] {R.string.menu_edit, R.string.menu_delete};
		}

		@Override
		public int[] getMenuCommands()
		{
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
						ActionFolder.edit(FolderManagerActivity.this, mFolder.getEntityValues());
						break;
						
					case R.id.cmd_folder_delete:
						// The Runnable reloads the list once ActionFolder runs it after the
						// delete.
						ActionFolder.delete(FolderManagerActivity.this.mContentView, mFolder.getEntityValues(), new Runnable()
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
