/*
 * Lists the stored contexts from the content provider, sorted by title without regard to case, and
 * lets the user create, edit or delete them. ContextListAdapter.updateList reads the PIContexts
 * rows through an entity iterator and swaps in a new list. It runs when the adapter is built,
 * after any OK activity result, and from the delete callback. Screen setup is done in
 * restoreFromBundle, once for each creation: from the launch extras on a fresh start, or from the
 * saved state on re-creation, where "mode" is the only value saved. Tapping a row, or choosing
 * Edit from its menu, opens the context through ActionContext.edit.
 */
package com.gardaza.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.gardaza.R;
import com.gardaza.actions.ActionContext;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.mainview.editors.ContextEditorActivity;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;

public class ContextManagerActivity extends ActionBarListActivity
{
	/**
	 * The only mode defined here; it adds the manager title. Bundle.getInt returns 0 for a missing
	 * "mode" key, so the default is this mode.
	 */
	public static final int MODE_MANAGE = 0;
	int mMode;

	ContextListAdapter mAdapter;
	Drawable mMenuDrawable;

	/**
	 * Columns read for each context. The row view uses account_type, context_title and
	 * context_icon.
	 */
	public static final String[] PROJECTION_CONTEXT =
	{
    	"_id",
        "context_title",
        "account_type",
        "context_icon"
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);

		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS),
			 PorterDuff.Mode.SRC_IN);

		// On re-creation, onRestoreInstanceState receives the saved bundle and does the setup
		// instead, so restoreFromBundle runs only once.
		if (savedInstanceState == null)
			restoreFromBundle(getIntent().getExtras());
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		restoreFromBundle(bundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    // Only the mode is saved, because the list is queried again from the provider when the
	    // adapter is rebuilt.
	    outState.putInt("mode", mMode);
		super.onSaveInstanceState(outState);
	}

	private static final int ACTION_NEW = 6000;
	private static final int ACTIVITY_CONTEXT_NEW = 108;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int itemAction)
			{
				if (itemAction == ACTION_NEW)
				{
					Intent newContextIntent = new Intent(ContextManagerActivity.this, ContextEditorActivity.class);
					// The reply is used only to trigger a reload. onActivityResult does not check
					// the request code.
					startActivityForResult(newContextIntent, ACTIVITY_CONTEXT_NEW);
				}
			}
		};
	}

	private void restoreFromBundle(Bundle bundle)
	{
		mMode = bundle.getInt("mode");
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		if (mMode == MODE_MANAGE)
		{
			mActionBar.addTitleButton(R.string.title_context_manager);
		}
		mActionBar.setMenu(new int[] {R.string.menu_new_context}, new int[] {ACTION_NEW});
        int landscapePadding = 3 * mActionBar.enableLandscapePadding(true);
        mContainer.setPadding(landscapePadding, 0, landscapePadding, 0);

		// A new adapter is built on each setup, and its constructor runs the first provider query.
		mAdapter = new ContextListAdapter();
		mListView.setAdapter(mAdapter);

		// A row tap edits its context. The row's menu button is made non-focusable in ContextView,
		// so the list item can still receive the click.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ParcelableEntity model = (ParcelableEntity)mAdapter.getItem(position);
				ActionContext.edit(ContextManagerActivity.this, model.getEntityValues());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any OK result from any request reloads the list from the provider.
		if (resultCode == RESULT_OK)
	        mAdapter.updateList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ContextListAdapter extends BaseAdapter
	{
		ArrayList<ParcelableEntity> mContexts;

		public ContextListAdapter()
		{
			updateList();
		}

		public void updateList()
		{
			ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
	
			ContentResolver resolver = getContentResolver();
			// Title order without regard to case: "apple", "Banana", "cherry" sort in that order,
			// not capitals first.
			String order = "context_title COLLATE NOCASE";
			Cursor cursor = resolver.query(PIContract.PIContexts.CONTENT_URI,
				PROJECTION_CONTEXT,
		        null, null, order);
			// A null cursor leaves the list empty. The iterator is closed once it has been fully
			// read.
			if (cursor != null)
			{
				ParcelableEntityIterator iterator = PIContract.PIContextEntity.newEntityIterator(cursor);
				while (iterator.hasNext())
				{
					ParcelableEntity context = iterator.next();
					models.add(context);
				}
				iterator.close();
			}
			mContexts = models;
			notifyDataSetChanged();
		}

		@Override
    	public int getCount()
    	{
			return mContexts.size();
    	}

		@Override
    	public Object getItem(int position)
    	{
			return mContexts.get(position);
    	}

		@Override
    	public long getItemId(int position)
    	{
			return position;
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ContextView view = (convertView != null) ? (ContextView)convertView : new ContextView(ContextManagerActivity.this);
			view.setContext((ParcelableEntity)getItem(position));
			return view;
		}
	}

	private class ContextView extends IconMenuListItem
	{
		public static final int ACTION_EDIT = 7004;
		public static final int ACTION_DELETE = 7005;

		ParcelableEntity mContext;
		/**
		 * The type icons are wrapped in PaddedDrawable once per view at the scaled size of 32 and
		 * reused on each rebind.
		 */
		Drawable mDrawablePio;
		Drawable mDrawableTdld;

		public ContextView(Context context)
		{
			super(context, ContextManagerActivity.this.mMenuDrawable, ContextManagerActivity.this.mContentView);

			int iconSize = Utils.scale(context, 32.0f);
			mDrawablePio = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_pi_online), iconSize);
			mDrawableTdld = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_toodledo), iconSize);

			mMenu.setFocusable(false);
		}

		@Override
		public int[] getMenuLabels()
		{
			return new int[] {R.string.menu_edit, R.string.menu_delete};
		}

		@Override
		public int[] getMenuCommands()
		{
			return new int[] {ACTION_EDIT, ACTION_DELETE};
		}

		@Override
		public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{
				@Override
				public void itemSelected(int id)
				{
					if (id == ACTION_EDIT)
					{
						ActionContext.edit(ContextManagerActivity.this, mContext.getEntityValues());
					}
					else if (id == ACTION_DELETE)
					{
						// Deletion is handed to ActionContext along with the content view. The
						// list reloads only when ActionContext runs the Runnable.
						ActionContext.delete(ContextManagerActivity.this.mContentView, mContext.getEntityValues(), new Runnable()
						{
							@Override
							public void run()
							{
								mAdapter.updateList();
							}
						});
					}
				}
			};
		}

		public void setContext(ParcelableEntity model)
		{
			ContentValues context = model.getEntityValues();
			int typeId = context.getAsInteger("account_type");

			// Account type 1 shows the PI Online icon, 2 and 7 the Toodledo icon
			switch (typeId)
			{
			case 1:
				mIcon.setImageDrawable(mDrawablePio);
				break;
			case 2:
			case 7:
				mIcon.setImageDrawable(mDrawableTdld);
				break;
			}

			// The row's builder is reused across binds, so both its text and its spans are cleared
			// first. The emoji, if present, is placed directly before the title with no separator.
			mBuilder.clear();
			mBuilder.clearSpans();
			if (context.containsKey("context_icon"))
				mBuilder.append(UtilsText.emojiToString(context.getAsString("context_icon")));
			if (context.containsKey("context_title"))
				mBuilder.append(context.getAsString("context_title"));
			mName.setText(mBuilder);
			// Stored so that the row's Edit and Delete menu actions act on the context now shown.
			mContext = model;
		}
	}
}
