/*
 * Shows the tags stored by a content provider in a list, in one of two modes. Manage mode lets the
 * user create, edit and delete tags. Filter mode adds a check box to each row and a "mode" row at
 * the top, so the user can build a tag filter. The filter is the shared state: mFilter holds the
 * checked tag ids and mFilterMode holds the mode index. Both are kept in Prefs under mKey, and
 * that copy is refreshed on every list reload and every check change. Saved named filters go to
 * TagFilterPrefs: saveNewFilter asks NoteEditActivity for a title, onActivityResult stores the
 * filter, and applyFilter() loads one back.
 */
package com.gardaza.managers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionTag;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.IconCheckMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.data.model.TagFilter;
import com.gardaza.mainview.editors.TagEditorActivity;
import com.gardaza.mainview.listitems.BaseItemView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.TagFilterPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.initializers.SettingInitializer;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;

public class TagManagerActivity extends ActionBarListActivity
{
	/**
	 * Read from the "mode" extra and stored in mMode; it decides the menu, whether check boxes
	 * show, and the row layout of the adapter.
	 */
	public final static int MODE_MANAGE = 0;
	public final static int MODE_FILTER = 1;
	
	/**
	 * Columns queried by TagListAdapter.updateList and read back by TagView.setTag through the
	 * entity's ContentValues.
	 */
	public final static String[] PROJECTION_TAG =
		{
			"_id",
			"tag_title",
			"tag_color",
			"tag_icon"
		};
	
	int mMode;
	/**
	 * Prefs key of the working filter, read from the bundle only in filter mode; saveFilter writes
	 * the ids under it and the mode under the key plus "Mode".
	 */
	String mKey;
	
	/**
	 * Ids of checked tags, where id 0 stands for the "no tags" row; updateList prunes ids whose
	 * tags no longer exist.
	 */
	ArrayList<Long> mFilter;
	/**
	 * Index into MainActivity.TAG_FILTER_MODE_LABELS; it is the preselected choice in the mode
	 * dialog and the label text of the mode row.
	 */
	int mFilterMode;
	
	Prefs mPrefs;
	
	/**
	 * Action bar commands: 6002 opens the tag editor (result code 105), 6103 and 6104 load and
	 * save named filters, and 6100 and 6101 select all or none.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int command)
			{
				switch (command)
				{
					case 6002:
					{
						Intent intent = new Intent(TagManagerActivity.this, TagEditorActivity.class);
						startActivityForResult(intent, 105);
					}
					break;
					
					case 6103:
					{
						applyFilter();
					}
					break;
					
					case 6104:
					{
						saveNewFilter();
					}
					break;

					// Both commands clear the filter first; only 6100 passes true so updateList
					// refills it with every listed id. For example, with tags 5 and 9 in filter
					// mode, "check all" gives [0, 5, 9] and "uncheck all" gives [].
					case 6100:
					case 6101:
					{
						mFilter.clear();
						mAdapter.updateList(command == 6100);
					}
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before restoreFromBundle, whose bundle branch appends into it through
		// Utils.addAll.
		mFilter = new ArrayList<Long>();
		
		mPrefs = Prefs.getInstance(this);
		
		// Tinted once here and passed to every TagView, so it must be set before restoreFromBundle
		// creates the adapter.
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);		
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		

		// With saved state, onRestoreInstanceState does the setup instead, so the action bar and
		// adapter are built only once.
		if (savedInstanceState == null)
		{
			restoreFromBundle(getIntent().getExtras());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Storing "filter" matters: its presence makes restoreFromBundle take the bundle values
		// instead of reloading from Prefs, so unsaved check changes survive recreation.
		outState.putInt("mode", mMode);
		
		if (mKey != null)
		{
			outState.putString("key", mKey);
		}
		
		outState.putLongArray("filter", Utils.toArrayLong(mFilter));
		outState.putInt("filterMode", mFilterMode);
				
		super.onSaveInstanceState(outState);
	}
		
	protected void saveFilter()
	{
		// Stored as a string by Utils.listToString; restoreFromBundle reads it back with
		// Utils.stringToList under the same keys.
		mPrefs.setString(mKey, Utils.listToString(mFilter));
		mPrefs.setInt(mKey + "Mode", mFilterMode);
	}
	
	/**
	 * Receives either the launching intent's extras or the saved instance state, then builds the
	 * whole screen: action bar, menu, adapter and click handling.
	 */
	private void restoreFromBundle(Bundle bundle)
	{
		mMode = bundle.getInt("mode");

		if (mMode == MODE_FILTER)
		{
			mKey = bundle.getString("key");
		}
		
		if (bundle.containsKey("filter"))
		{
			Utils.addAll(mFilter, bundle.getLongArray("filter"));
			mFilterMode = bundle.getInt("filterMode");
		}
		else
		{
			/*
			 * Load initial filter prefs
			 */
			mFilter = Utils.stringToList(mPrefs.getString(mKey));
			// Mode is read under the same derived key that saveFilter writes.
			mFilterMode = mPrefs.getInt(mKey + "Mode");
		}
		
		mActionBar.setCompactMode(true);
		
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TagManagerActivity.this.finish();
			}
		});
		
		switch (mMode)
		{
			case MODE_MANAGE:
			{
				mActionBar.addTitleButton(R.string.title_tag_manager);
				mActionBar.setMenu(
					new int[] {R.string.menu_new_tag},
					new int[] {6002});
			}
			break;
			
			case MODE_FILTER:
			{
				mActionBar.addTitleButton(R.string.title_tag_filter);
				// Labels and commands pair up by index, so the zero entries must sit at the same
				// positions in both arrays.
				mActionBar.setMenu(
					new int[] {
						R.string.menu_new_tag,
						0,
						R.string.menu_apply_saved_filter,
						R.string.menu_save_filter,
						0,
						R.string.menu_check_all,
						R.string.menu_uncheck_all,
					},
					new int[] {
						6002,
						0,
						6103,
						6104,
						0,
						6100,
						6101,
				});
			}
			break;
			
		}

		int indent = mActionBar.enableLandscapePadding(true) * 3;
		mContainer.setPadding(indent, 0, indent, 0);

		// The adapter constructor queries tags and, in filter mode, saves the filter at once, so
		// mMode, mKey and mFilter must be set before this line.
		mAdapter = new TagListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Object item = mAdapter.getItem(position);

				// Items that are not a ParcelableEntity open the mode chooser; in filter mode,
				// position 0 is such an item because getItem returns the boxed mFilterMode there.
				if (item instanceof ParcelableEntity)
				{
					ParcelableEntity tag = (ParcelableEntity) item;
					ActionTag.edit(TagManagerActivity.this, tag.getEntityValues());
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(TagManagerActivity.this);
					builder.setInverseBackgroundForced(true);
					builder.setTitle(R.string.label_mode);
					builder.setSingleChoiceItems(UtilsText.getStringArray(TagManagerActivity.this, MainActivity.TAG_FILTER_MODE_LABELS),
						mFilterMode, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The dialog can outlive the activity, so the click is ignored
								// once the activity is finishing or destroyed.
								if (!isDestroyed() && !isFinishing())
								{
									mFilterMode = which;
									// Redraws the mode row so its label shows the new index before
									// the choice is persisted.
									mAdapter.notifyDataSetChanged();
									dialog.dismiss();
									saveFilter();
								}
							}
						});

					builder.show();
				}
			}
		});
	}
	
	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// 650 is the request code used by saveNewFilter; the returned "note" extra is the
			// title the user typed.
			if (requestCode == 650)
			{
				if (data.hasExtra("note"))
				{
					String title = data.getStringExtra("note");
					TagFilter filter = new TagFilter(title, mFilter, mFilterMode);
					TagFilterPrefs prefs = TagFilterPrefs.getInstance(this);
					prefs.addUpdateFilter(filter);
					PopupEngine.showToast(mContentView, getString(R.string.toast_filter_saved), 1500L);
				}
			}

			// Any successful result reloads the list, so tags created or renamed in the editor
			// appear, and ids of deleted tags drop out of the filter.
			mAdapter.updateList(false);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists saved filters by title in a single-choice dialog; choosing one replaces the working
	 * filter, and the neutral button opens TagFilterManagerActivity.
	 */
	private void applyFilter()
	{
		final ArrayList<TagFilter> filters = TagFilterPrefs.getInstance(this).getFilters();

		if (filters.size() == 0)
		{
			Utils.showOkDialog(this, R.string.title_no_saved_filters, R.string.message_no_saved_filters);
		}
		else
		{
			/*
			 * First, drop any filters without a title
			 */
			for (int i = filters.size() - 1; i >= 0; i--)
			{
				// The loop walks backwards so that removing an entry does not shift the indices
				// still to be visited.
				if (filters.get(i).mTitle == null)
				{
					filters.remove(i);
				}
			}
			
			int len = filters.size();
			CharSequence[] items = new CharSequence[len];
			int[] values = new int[len];
			
			int i = 0;
			for (TagFilter filter : filters)
			{
				items[i] = filter.mTitle;
				values[i] = i;
				i++;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.title_select_filter);
			// -1 preselects nothing; "which" indexes the pruned list, which stays in the same
			// order as items.
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (!isDestroyed() && !isFinishing())
					{
						dialog.dismiss();
						TagFilter filter = filters.get(which);
						applyFilter(filter);
					}
				}
			});
			
			builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (!isDestroyed() && !isFinishing())
					{
						Intent intent = new Intent(TagManagerActivity.this, TagFilterManagerActivity.class);
						startActivity(intent);
					}
				}
			});
			
			builder.setNegativeButton(R.string.button_cancel, null);

			builder.show();
		}
	}
	
	private void applyFilter(TagFilter filter)
	{
		// Builds a fresh list instead of reusing the saved filter's tags, so later check changes
		// do not alter the TagFilter object.
		mFilter = new ArrayList<Long>();
		
		for (long tagId : filter.mTags)
		{
			mFilter.add(tagId);
		}
		
		mFilterMode = filter.mMode;
		
		// Refreshes the check boxes and, through updateList, drops ids of tags deleted since the
		// filter was saved.
		mAdapter.updateList(false);
	}
	
	private void saveNewFilter()
	{
		Intent edit = new Intent(this, NoteEditActivity.class);
		edit.putExtra("note", "");
		// The editor must reject an empty title; the reply arrives in onActivityResult under
		// request code 650.
		edit.putExtra("allowEmpty", false);
		edit.putExtra("richEdit", false);
		edit.putExtra("hint", getString(R.string.label_saved_filter_title));
		startActivityForResult(edit, 650);		
	}
	
	/**
	 * One list row for a tag, or for the "no tags" entry when given null. In filter mode its check
	 * box edits mFilter directly.
	 */
	private class TagView extends IconCheckMenuListItem
	{
		ParcelableEntity mTag;
		/**
		 * Boxed on purpose: mFilter.remove(mId) then removes the value through remove(Object)
		 * rather than treating it as an index.
		 */
		Long mId;
		
		@Override
		public int[] getMenuLabels()
		{
			return new int[] {
				R.string.menu_edit,
				R.string.menu_delete,
			};
		}

		@Override
		public int[] getMenuCommands()
		{
			// Paired by index with getMenuLabels: 7004 is edit and 7005 is delete.
			return new int[] {
				7004,
				7005,
			};
		}

		@Override
		public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{
				@Override
				public void itemSelected(final int command)
				{
					switch (command)
					{
						case 7004:
						{
							ActionTag.edit(TagManagerActivity.this, mTag.getEntityValues());
						}
						break;
							
						case 7005:
						{
							ActionTag.delete(TagManagerActivity.this.mContentView, mTag.getEntityValues(), new Runnable()
							{
								@Override
								public void run()
								{
									// Reloading after the delete removes the row and prunes the
									// deleted id from the filter.
									mAdapter.updateList(false);
								}
							});
						}
						break;
							
					}
				}
			};
		}

		public TagView(Context context)
		{
			super(context, TagManagerActivity.this.mMenuDrawable, TagManagerActivity.this.mContentView);
			
			mMenu.setFocusable(false);
			
			if (TagManagerActivity.this.mMode == MODE_FILTER)
			{
				mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
						{
							// The contains checks keep ids unique and skip needless saves. They
							// also make the programmatic setChecked in setTag a no-op when the
							// state already matches.
							if (!mFilter.contains(mId))
							{
								// Newly checked ids go to the front of the list.
								mFilter.add(0, mId);
								saveFilter();
							}
						}
						else
						{
							if (mFilter.contains(mId))
							{
								mFilter.remove(mId);
								saveFilter();
							}
						}
					}
				});
			}
			else
			{
				mCheck.setVisibility(View.GONE);
			}
		}

		public void setTag(ParcelableEntity tagEntity)
		{
			if (tagEntity == null)
			{
				mIcon.setBackgroundDrawable(null);
				mName.setText(R.string.label_no_tags);
				mMenu.setVisibility(View.INVISIBLE);
				// The "no tags" row uses id 0, the same value updateList keeps in the filter for
				// it.
				mId = 0L;
			}
			else
			{
				ContentValues tag = tagEntity.getEntityValues();
				// OR-ing 0xFF000000 forces full alpha, so a stored color of 0x3366CC draws as
				// opaque 0xFF3366CC.
				mIcon.setBackgroundDrawable(new ColorBadgeDrawable(0xFF000000 | tag.getAsInteger("tag_color"), mButtonSize));
				
				mBuilder.clear();
				mBuilder.clearSpans();
				
				mBuilder.append(UtilsText.emojiToString(tag.getAsString("tag_icon")));
				mBuilder.append(tag.getAsString("tag_title"));
				
				mName.setText(mBuilder);
				mMenu.setVisibility(View.VISIBLE);
				
				// mId must be updated before setChecked below, so the listener of a recycled view
				// compares against this row's id and not the previous one.
				mId = tag.getAsLong("_id");
			}
			
			// The check box is visible only in filter mode; its state is taken from mFilter each
			// time a view is bound.
			if (mCheck.getVisibility() == View.VISIBLE)
			{
				mCheck.setChecked(mFilter.contains(mId));
			}

			mTag = tagEntity;
		}
		
		
	}
	
	private class TagListAdapter extends BaseAdapter
	{
		private final static int TYPE_TAG = 0;
		private final static int TYPE_MODE = 1;

		ArrayList<ParcelableEntity> mTags;
		
		public TagListAdapter()
		{			
			updateList(false);
		}
		
		/**
		 * Rebuilds the tag list from the provider, sorted case-insensitively by title, and prunes
		 * ids of vanished tags from mFilter. It can fill the filter with every id when asked, and
		 * in filter mode it saves the result.
		 */
		public void updateList(boolean selectAllIfEmpty)
		{
			ArrayList<ParcelableEntity> tags = new ArrayList<ParcelableEntity>();
			ContentResolver resolver = TagManagerActivity.this.getContentResolver();
			
			// Starts as a copy of the filter; each id found is struck off, so what remains belongs
			// to deleted tags. For example, a filter [0, 5, 9] with only tag 5 present leaves [9].
			ArrayList<Long> removeFromFilterList = new ArrayList<Long>(mFilter);
			ArrayList<Long> allTagIds = new ArrayList<Long>();

			if (mMode == MODE_FILTER)
			{
				tags.add(null); // "No tags" entry
				removeFromFilterList.remove(Long.valueOf(0)); // Keep the "no tags" id in the filter
				allTagIds.add(Long.valueOf(0));
			}
			
			Cursor color = resolver.query(PIContract.PITags.CONTENT_URI, PROJECTION_TAG, null, null,
				"tag_title COLLATE NOCASE");

			// With a null cursor only the "no tags" entry is listed, and every filter id except 0
			// is pruned.
			if (color != null)
			{
				ParcelableEntityIterator iter = PIContract.PITagEntity.newEntityIterator(color);
				while (iter.hasNext())
				{
					ParcelableEntity entity = iter.next();
					tags.add(entity);
					long id = entity.getEntityValues().getAsLong("_id");
					
					removeFromFilterList.remove(Long.valueOf(id));
					allTagIds.add(id);	// In case we need to fill the filter 
				}
				iter.close();
			}

			/*
			 * Remove any deleted tags from the current filter
			 */
			for (Long id : removeFromFilterList)
			{
				mFilter.remove(id);
			}
			
			if (selectAllIfEmpty)
			{
				if (mFilter.isEmpty())
				{
					mFilter.addAll(allTagIds);
				}
			}

			// Every list refresh in filter mode also persists the filter, so callers such as
			// applyFilter(TagFilter) need no separate save.
			if (mMode == MODE_FILTER)
			{
				saveFilter();
			}
			mTags = tags;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			if (mMode == MODE_FILTER)
			{
				// The extra row is the mode row at position 0; mTags already holds the null "no
				// tags" entry, which lands at position 1.
				return 1 + mTags.size();
			}
			else
			{
				return mTags.size();
			}
		}

		@Override
		public int getViewTypeCount()
		{
			if (mMode == MODE_FILTER)
			{
				return 2;
			}
			else
			{
				return 1;
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			if (mMode == MODE_FILTER && position == 0)
			{
				return TYPE_MODE;
			}
			else
			{
				return TYPE_TAG;
			}
		}

		@Override
		public Object getItem(int position)
		{
			if (mMode == MODE_FILTER)
			{
				if (position == 0)
				{
					return mFilterMode;
				}
				else
				{
					// Shifts past the mode row so that position 1 maps to mTags index 0.
					position--;
				}
			}
			
			return mTags.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			
			if (type == TYPE_TAG)
			{
				// The cast of convertView holds because getItemViewType separates the two row
				// kinds and getViewTypeCount reports both.
				TagView view = (convertView == null) ? new TagView(TagManagerActivity.this) : (TagView) convertView;
				view.setTag((ParcelableEntity) getItem(position));
				return view;
			}
			else
			{
				ModeView view = (convertView == null) ? new ModeView(TagManagerActivity.this) : (ModeView) convertView;
				view.getLeftTextView().setText(R.string.label_mode);
				view.getRightTextView().setText(MainActivity.TAG_FILTER_MODE_LABELS[mFilterMode]);
				return view;
			}
		}
	}
	
	Drawable mMenuDrawable;
	TagListAdapter mAdapter;
	
	/**
	 * Two-text row showing the filter mode label, drawn with a one-pixel separator line at its
	 * bottom.
	 */
	public class ModeView extends BaseItemView implements GroupedListAdapter.ItemViewInterface
	{
		public static final int FONT_SIZE = 20;
		
		public GroupedListAdapter.GroupedListItem mItem;
		Point mLastCoordinates = new Point(0, 0);
		Paint mPaint;

		@Override
		public GroupedListAdapter.GroupedListItem getItem()
		{
			return mItem;
		}
		
		public ModeView(Context context)
		{
			super(context, TagManagerActivity.this.mListView, false, FONT_SIZE, 0, false);
			mPaint = new Paint();
			mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
			mRight.setSingleLine(false);
			setBackgroundColor(0);
			
			mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
			mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);
		}

		@Override
		public void setItem(GroupedListAdapter.GroupedListItem item)
		{
			mItem = item;
			
			// The item's cookie is expected to be a SettingInitializer, or null. With null, the
			// right-hand side is cleared and the full font size is used.
			SettingInitializer si = (SettingInitializer) item.mCookie;
			
	        mLeft.setText(item.mTitle);
	        setLeftIndent(item.mIndentLevel);
	        
			if (si != null)
			{
				mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, si.getRightDrawable(), null);
		        mRight.setText(si.getValue());
		        // Disabled settings get a left label 3 points smaller, 17 instead of 20.
		        mLeft.setTextSize(si.isEnabled() ? FONT_SIZE : FONT_SIZE - 3);
			} else {
				
				mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mRight.setText(null);
				mLeft.setTextSize(FONT_SIZE);
			}
		}

		public void setTextColor(boolean selected)
		{
			ThemePrefs theme = ThemePrefs.getInstance(getContext());
			int color = selected ? theme.getColor(ThemePrefs.COLOR_TEXT) : theme.getColor(ThemePrefs.COLOR_TEXT_FADED);
			mLeft.setTextColor(color);
			mRight.setTextColor(color);
		}

		/**
		 * @see com.gardaza.controls.GroupedListAdapter.ItemViewInterface#getLastCoordinates()
		 */
		@Override
		public Point getLastCoordinates()
		{
			return mLastCoordinates;
		}
		
		/**
		 * @see com.gardaza.controls.GroupedListAdapter.ItemViewInterface#isInMenuTrigger(int, int)
		 */
		@Override
		public boolean isInMenuTrigger(int x, int y)
		{
			SettingInitializer si = (SettingInitializer) mItem.mCookie;
			return (si == null) ? false : si.isInMenuTrigger(this, x, y);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			// Records each touch position so the grouped-list code can ask for it through
			// getLastCoordinates.
			mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
			return super.onInterceptTouchEvent(ev);
		}
				
		/**
		 * @see android.view.View#onDraw(android.graphics.Canvas)
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			int w = getMeasuredWidth();
			// Using height minus one keeps the separator on the last pixel row inside the view.
			int h = getMeasuredHeight() - 1;
			
			canvas.drawLine(0, h, w, h, mPaint);
		}
		

	}
}
