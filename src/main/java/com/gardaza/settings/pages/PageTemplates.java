/*
 * Shows the saved event and task templates as two groups in a settings list and lets the user
 * create, edit, delete or mark one as the default. refresh() queries the content provider for each
 * template kind, refills the two groups with one item per row, and sets the action-bar menu for
 * new templates. Each row is drawn by an inner view class chosen by which group holds the item,
 * and that view reads the row's ContentValues from the item cookie. The default template of each
 * kind is the id stored under a preference key, and any change to it or any deletion calls
 * refresh() again to redraw the list.
 */
package com.gardaza.settings.pages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;

import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

public class PageTemplates extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

	
	/**
	 * Common base for the event and task row views; mTemplate is set by the subclass's setTemplate
	 * before any menu method reads the id from it.
	 */
	private abstract class TemplateView extends IconMenuListItem {
		
		
		ContentValues mTemplate;
		public TemplateView(Context context) {
			super(context, PageTemplates.this.mMenuDrawable, PageTemplates.this.mParent.mContentView);
			mMenu.setFocusable(false);
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_template));
		}
		
		/**
		 * Labels and commands are parallel arrays, so label i goes with command i; only the first
		 * entry depends on whether this row is the default, offering to clear the default or to
		 * set it.
		 */
		public int[] getMenuLabels(boolean isDefault) {
			if (isDefault)
				return new int[] { 
					R.string.menu_clear_default,
					R.string.menu_edit,
					R.string.menu_delete 
				};
			else
				return new int[] { 
					R.string.menu_set_default,
					R.string.menu_edit,
					R.string.menu_delete 
				};				
		}
		
		public int[] getMenuCommands(boolean isDefault) {
			if (isDefault)
				return new int[] { 
					5008,
					7004,
					7005 
				};

			else
				return new int[] { 
					5000,
					7004,
					7005 
				};				

		}
		
	}
	private class EventTemplateView extends TemplateView {
		
		public EventTemplateView(Context context) {
			super(context);
		}
		
		public void setTemplate(ContentValues template) {
			mTemplate = template;
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(UtilsText.notNull(getContext(),
							mTemplate.getAsString("template_title"),
							R.string.label_no_title));
			
			// A row is the default when its _id equals the long stored under defaultEventTemplate;
			// it then gets a second line with the default label at three quarters of the normal
			// text size.
			if (mTemplate.getAsLong("_id").longValue() == PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate")) {
				sb.append("\n");
				int startIndex = sb.length();
				sb.append(PageTemplates.this.mParent.getString(R.string.label_default));
				sb.setSpan(new RelativeSizeSpan(0.75f), startIndex, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			mName.setText(sb);
		}
		
		/**
		 * Checks the default preference again on each call rather than caching it, so the menu
		 * matches the current preference even if it changed after setTemplate.
		 */
		@Override
		public int[] getMenuLabels() {
			return super.getMenuLabels(mTemplate.getAsLong("_id").longValue() 
											== PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate"));
		}
		
		@Override
		public int[] getMenuCommands() {
			return super.getMenuCommands(mTemplate.getAsLong("_id").longValue() 
											== PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate"));

		}
		

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				
				@Override
				public void itemSelected(int command) {
					// Setting or clearing the default writes the preference and then calls refresh
					// so every row's default label and menu are rebuilt; clearing writes 0. Edit
					// opens the editor by id, and delete gets refresh as its callback so the list
					// redraws only once the delete action finishes.
					switch (command) {
					case 5000:
						PageTemplates.this.mParent.getPrefs().setLong("defaultEventTemplate", mTemplate.getAsLong("_id").longValue());
						PageTemplates.this.refresh();
						break;
					case 5008:
						PageTemplates.this.mParent.getPrefs().setLong("defaultEventTemplate", 0L);
						PageTemplates.this.refresh();
						break;
					case 7004:
						ActionEvent.editTemplate(PageTemplates.this.mParent, mTemplate.getAsLong("_id"));
						break;
					case 7005:
						ActionEvent.deleteTemplate(PageTemplates.this.mParent.mContentView, mTemplate, new Runnable() {
							
							@Override
							public void run() {
								PageTemplates.this.refresh();
							}
						});
						break;
					}
				}				
			};
		}
		
	}

	/**
	 * Same as EventTemplateView, but the default is kept under the defaultTaskTemplate key and the
	 * edit and delete actions go through ActionTask.
	 */
	private class TaskTemplateView extends TemplateView {
		
		public TaskTemplateView(Context context) {
			super(context);
		}
		
		public void setTemplate(ContentValues template) {
			mTemplate = template;
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(UtilsText.notNull(getContext(),
							mTemplate.getAsString("template_title"),
							R.string.label_no_title));
			
			if (mTemplate.getAsLong("_id").longValue() == PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate")) {
				sb.append("\n");
				int startIndex = sb.length();
				sb.append(PageTemplates.this.mParent.getString(R.string.label_default));
				sb.setSpan(new RelativeSizeSpan(0.75f), startIndex, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			mName.setText(sb);
		}
		
		@Override
		public int[] getMenuLabels() {
			return super.getMenuLabels(mTemplate.getAsLong("_id").longValue() 
											== PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate"));
		}
		
		@Override
		public int[] getMenuCommands() {
			return super.getMenuCommands(mTemplate.getAsLong("_id").longValue() 
											== PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate"));

		}
		

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				
				@Override
				public void itemSelected(int command) {
					switch (command) {
					case 5000:
						PageTemplates.this.mParent.getPrefs().setLong("defaultTaskTemplate", mTemplate.getAsLong("_id").longValue());
						PageTemplates.this.refresh();
						break;
					case 5008:
						PageTemplates.this.mParent.getPrefs().setLong("defaultTaskTemplate", 0L);
						PageTemplates.this.refresh();
						break;
					case 7004:
						ActionTask.editTemplate(PageTemplates.this.mParent, mTemplate.getAsLong("_id"));
						break;
					case 7005:
						ActionTask.deleteTemplate(PageTemplates.this.mParent.mContentView, mTemplate, new Runnable() {
							
							@Override
							public void run() {
								PageTemplates.this.refresh();
							}
						});
						break;
					}
				}				
			};
		}
		
	}

	/**
	 * Both groups are filled by refresh and used by identity to tell which kind of template an
	 * item belongs to.
	 */
	GroupedListAdapter.GroupedListGroup mEventTemplatesGroup;
	GroupedListAdapter.GroupedListGroup mTaskTemplatesGroup;
	
	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		if (group == mEventTemplatesGroup) {
			return R.string.label_no_event_templates;
		}
		else if (group == mTaskTemplatesGroup) {
			return R.string.label_no_task_templates;
		}
		
		return 0;
	}
	
	public PageTemplates(SettingsActivity context, SettingsPage parent) {
		super(context, parent);

	    // Event templates are added first, so their group appears above the task group.
	    mEventTemplatesGroup = new GroupedListGroup(this, 
				mParent.getString(R.string.label_event_templates), null,
				false, false, null, null);	    
		mGroups.add(mEventTemplatesGroup);

		mTaskTemplatesGroup = new GroupedListGroup(this, 
				mParent.getString(R.string.label_task_templates), null,
				false, false, null, null);	    
		mGroups.add(mTaskTemplatesGroup);
		
		
		// Picks the row view for an item by which group contains it. configureView casts the
		// cookie to ContentValues, which holds because refresh only adds items whose cookie is a
		// row's values.
		mCustomFields = new GroupedListAdapter.CustomFieldInitializer[] {
				new CustomFieldInitializer() {
			
					@Override
					public boolean isTypeOf(GroupedListItem item) {
						return mEventTemplatesGroup.contains(item);
					}
					
					@Override
					public View createView() {
						return new EventTemplateView(mParent);
					}
					
					@Override
					public void configureView(View v, GroupedListItem item, int groupPos) {
						EventTemplateView etv = (EventTemplateView)v;
						ContentValues values = (ContentValues)item.mCookie;
						etv.setTemplate(values);
					}
				},
				new CustomFieldInitializer() {
					
					@Override
					public boolean isTypeOf(GroupedListItem item) {
						return mTaskTemplatesGroup.contains(item);
					}
					
					@Override
					public View createView() {
						return new TaskTemplateView(mParent);
					}
					
					@Override
					public void configureView(View v, GroupedListItem item, int groupPos) {
						TaskTemplateView ttv = (TaskTemplateView)v;
						ContentValues values = (ContentValues)item.mCookie;
						ttv.setTemplate(values);
					}
				}
			};	
		
		// Runs last because it fills the groups and calls notifyDataSetChanged, which needs the
		// groups and the view initializers above to exist.
		refresh();
	}

	@Override
	public int getPage() {
		return SettingsActivity.PAGE_TEMPLATES;
	}

	@Override
	public void refresh() {
		
		// The two action-bar commands here are handled in itemSelected below, which starts a new
		// event or task template.
		mParent.mActionBar.setMenu(new int[] {
				R.string.menu_new_event_template,
				R.string.menu_new_task_template
			},  
			new int[] {
				5006,
				5007
		});
		
		ContentValues templateValues;
		
		ContentResolver cr = mParent.getContentResolver();
		// Only _id and template_title are read, sorted by title without regard to case, so "alpha"
		// comes before "Beta".
		Cursor cursor = cr.query(PIContract.PIEventTemplates.CONTENT_URI,
							new String[] { "_id", "template_title" },
							null, null, "template_title COLLATE NOCASE");
		
		// The group is cleared whether or not the query returns a cursor, so repeated refreshes
		// never duplicate rows, and a null cursor leaves the group empty.
		mEventTemplatesGroup.clear();
		
		if (cursor != null) {
			ParcelableEntityIterator iterator = 
					PIContract.PIEventTemplateEntity.newEntityIterator(cursor, null /* No mapper */);
			while (iterator.hasNext()) {
				templateValues = iterator.next().getEntityValues();
				mEventTemplatesGroup.add(new GroupedListAdapter.GroupedListItem(
						0, null, templateValues));			
			}

			iterator.close();
		}
		
		// Only task templates whose parentId is 0 are listed.
		cursor = cr.query(PIContract.PITaskTemplates.CONTENT_URI,
						new String[] { "_id", "template_title" },
						"parentId=0", null, "template_title COLLATE NOCASE");
		
		mTaskTemplatesGroup.clear();
		
		if (cursor != null) {
			ParcelableEntityIterator iterator = 
					PIContract.PITaskTemplateEntity.newEntityIterator(cursor, null /* No mapper */);
			while (iterator.hasNext()) {
				templateValues = iterator.next().getEntityValues();
				mTaskTemplatesGroup.add(new GroupedListAdapter.GroupedListItem(
						0, null, templateValues));			
			}

			iterator.close();
		}
		notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		//NOOP
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int id, long pos) {
		// The int parameter is the position in the list and is used as such for getItem. A click
		// on a template row opens its editor, choosing the event or task editor by which group
		// holds the item; headers and other entries are ignored.
		Object item = getItem(id);
		
		if (item instanceof GroupedListItem) {
			GroupedListItem tl = (GroupedListItem)item;
			if (tl.mCookie instanceof ContentValues) {

				ContentValues values = (ContentValues)tl.mCookie;
				if (mEventTemplatesGroup.contains((GroupedListItem)item)) {
					ActionEvent.editTemplate(mParent, values.getAsLong("_id"));
				}
				else if (mTaskTemplatesGroup.contains((GroupedListItem)item)) {
					ActionTask.editTemplate(mParent, values.getAsLong("_id"));
				}
			}
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//NOOP
	}

	@Override
	public void itemSelected(int command) {
		switch (command) { 
		case 5006:
			ActionEvent.newTemplate(mParent);
			break;
		case 5007:
			ActionTask.newTemplate(mParent);
			break;
		}
	}

}
