/*
 * Provides the shared editor screen that event and task editors extend: a subclass builds a
 * BaseEditorAdapter around a ParcelableEntity, and initViews stacks one view per adapter field
 * inside a scrolling vertical layout. The Done and Back paths both lead to saveAndClose, which
 * runs the subclass's verify and then its doSave exactly once per activity instance. Back compares
 * the live entity with the mInitialEntity snapshot, and both are carried through recreation as
 * parcelables. Helpers turn entity sub-values into ContentProviderOperation batches for locations
 * and attachments, save and apply templates, and convert an event entity into a task entity or
 * back.
 */
package com.gardaza.mainview.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.vcard.VCardComposer;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.controls.activities.FieldListEditActivity;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorAdapter;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Subclasses must implement initAdapter, verify and doSave, and must set mAdapter before back,
 * save or state saving runs, because those paths read mAdapter.getEntity() without a null check.
 */
public abstract class BaseEditorActivity extends ActionBarListActivity {

	/**
	 * Snapshot of the entity as first loaded; onBackPressed compares it with the live entity to
	 * decide whether to ask about saving, and it survives recreation under the "initialModel" key.
	 */
	protected ParcelableEntity mInitialEntity;

	/**
	 * Owns the entity being edited; its mFields size sets how many views initViews builds, and its
	 * getEntity() is the model read by every save, back and state path.
	 */
	protected BaseEditorAdapter mAdapter;
	/**
	 * mParent holds the field views and sits inside mScroller, which onCreate adds to mContainer.
	 */
	LinearLayout mParent;
	ScrollView mScroller;

	/**
	 * Ready-made Runnable that reports RESULT_OK and finishes the activity.
	 */
	protected Runnable mOkCloseRunnable = new Runnable() {
		@Override
		public void run() {
			BaseEditorActivity.this.setResult(Activity.RESULT_OK);
			BaseEditorActivity.this.finish();
		}
	};

	/**
	 * Compares the root view height with the content view height and treats a gap of more than 100
	 * pixels as the soft keyboard being shown; it is added in onResume and removed in onPause.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int heightDiff = mContentView.getRootView().getHeight() - mContentView.getHeight();

			if (heightDiff > 100) { // Keyboard is displayed
				getCurrentFocus();
			}
		}
	};

	/**
	 * Editors use the basic listener and add no menu handling of their own here.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Each new instance starts able to save; continueSaveAndClose sets this once and nothing
		// in this class clears it again.
		mSaveStarted = false;

		mScroller = new ScrollView(this);
		mParent = new LinearLayout(this);
		mParent.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The scroller fills the space between the view with id 10000 and the bottom of the
		// parent.
		layoutParms.addRule(RelativeLayout.BELOW, 10000);
		layoutParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mScroller.setLayoutParams(layoutParms);
		mScroller.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));
		mParent.setBackgroundColor(Color.TRANSPARENT);
		mContainer.addView(mScroller);

		mScroller.addView(mParent);

		// The inherited list view is hidden; fields are laid out as plain children of mParent, so
		// the editor never scrolls by list recycling.
		mListView.setVisibility(View.GONE);
		mListView.setId(R.id.baseEditorListView);

		mActionBar
				.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}));
		// The button is disabled only while saveAndClose runs; the dialogs it may open return at
		// once, so repeated saves are blocked by mSaveStarted rather than by this flag.
		ActionBarEx.BarButton done = mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				saveAndClose();
				v.setEnabled(true);
			}
		});
		mActionBar.addButtonFinish(done);

		// The returned density unit sets a side padding of three units on the field container.
		int dens = mActionBar.enableLandscapePadding(true);
		mActionBar.enableMenuLandscapePadding(true);
		mParent.setPadding(3 * dens, 0, 3 * dens, 0);
	}

	/**
	 * Must rebuild mAdapter from the given entity; it is called after state restore, after the
	 * field-list editor returns, and after a task template is applied.
	 */
	protected abstract void initAdapter(ParcelableEntity model);

	/**
	 * An entity counts as new while its values carry no "_id".
	 */
	protected boolean isNew() {
		return mAdapter.getEntity().getEntityValues().get("_id") == null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 203 comes from showEditListActivity; whatever the result code, the adapter is
		// rebuilt around the current unsaved entity so the changed field list shows without losing
		// edits. Other results reach the adapter only on RESULT_OK, while super always sees them.
		if (requestCode == 203) {
			// pass on the unsaved entity to the adapter
			initAdapter(mAdapter.getEntity());
		} else {
			if (resultCode == Activity.RESULT_OK) {
				mAdapter.onActivityResult(requestCode, resultCode, data);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removal is wrapped so that an observer which is no longer alive cannot make onPause
		// throw.
		try {
			mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Unchanged edits close silently; otherwise a three-way dialog offers No to discard, Yes
		// to save (verify can still stop it) and Cancel to stay. Each button re-checks isDestroyed
		// and isFinishing, so a click that arrives while the activity is going away does nothing.
		boolean same = mAdapter.getEntity().equals(mInitialEntity);
		if (same) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setInverseBackgroundForced(true);
			dialog.setTitle(R.string.title_save_changes);
			dialog.setMessage(R.string.message_save_changes);
			dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!BaseEditorActivity.this.isDestroyed() && !BaseEditorActivity.this.isFinishing()) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}
			});
			dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					if (!BaseEditorActivity.this.isDestroyed() && !BaseEditorActivity.this.isFinishing()) {
						saveAndClose();
					}
				}
			});
			dialog.setNeutralButton(R.string.button_cancel, null);
			dialog.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Focus is cleared first, so focus-change handling of the current field runs before the
		// entity is written out.
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}

		outState.putParcelable("model", mAdapter.getEntity());
		outState.putParcelable("initialModel", mInitialEntity);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The entity is restored through initAdapter before the snapshot and before super restores
		// view state, so the rebuilt views exist when their saved state is applied.
		ParcelableEntity model = (ParcelableEntity) savedInstanceState.getParcelable("model");
		initAdapter(model);

		mInitialEntity = (ParcelableEntity) savedInstanceState.getParcelable("initialModel");

		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void initViews() {
		initViews(false);
	}

	/**
	 * Clears mParent and asks the adapter for a fresh view for each field index, with no
	 * convertView or parent. When separators is true, a one-pixel line in the theme separator
	 * colour follows every field, including the last. A field whose view throws is logged and
	 * skipped, so the other fields still render.
	 */
	protected void initViews(boolean separators) {
		mParent.removeAllViews();
		int color = ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_SEPARATORS);

		for (int f = 0; f < mAdapter.mFields.size(); ++f) {
			try {
				mParent.addView(mAdapter.getView(f, null, null));
				if (separators) {
					mParent.addView(Utils.getSeparatorView(this, color, 1));
				}
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "BaseEditorActivity.initViews()", e);

			}
		}
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void initMenu() {
	}

	protected void showEditListActivity(String[] fields) {
		Intent intent = new Intent(this, FieldListEditActivity.class);
		// Field names travel as one comma-joined string, for example {"title","note"} becomes
		// "title,note"; request code 203 is handled in onActivityResult.
		intent.putExtra("fields", TextUtils.join(",", fields));
		startActivityForResult(intent, 203);
	}

	// 0 - ok, < 0 - ok but confirm, > 0 - cannot save (with error msg)
	protected abstract int verify(ParcelableEntity model);

	/**
	 * Returns whether the activity should finish after saving; continueSaveAndClose sets RESULT_OK
	 * whatever it returns.
	 */
	protected abstract boolean doSave(ParcelableEntity model);

	/**
	 * One-shot guard that makes continueSaveAndClose run doSave at most once per activity
	 * instance.
	 */
	boolean mSaveStarted;

	protected void saveAndClose() {
		final ParcelableEntity model = mAdapter.getEntity();
		// The verify code picks the path: 0 saves at once; a positive code is a string resource
		// shown as an error with no save; a negative code is negated to a string resource used as
		// a yes/no confirmation, for example -R.string.x shows x, and Yes continues the save.
		int result = verify(model);
		if (result == 0) {
			continueSaveAndClose(model);
		} else {
			if (result > 0) {
				Utils.showOkDialog(this, R.string.title_cannot_save, result);
			} else {
				Utils.showYesNoDialog(this, R.string.title_confirm_save, -result, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!BaseEditorActivity.this.isDestroyed() && !BaseEditorActivity.this.isFinishing()) {
							continueSaveAndClose(model);
						}
					}
				});
			}
		}
	}

	protected void continueSaveAndClose(final ParcelableEntity model) {
		// Ignores repeat entries from double taps or late dialog confirmations once a save has
		// begun.
		if (mSaveStarted) return;

		mSaveStarted = true;

		boolean goBack = doSave(model);

		setOkResult(model);

		if (goBack) {
			finish();
		}
	}

	/**
	 * Hook for subclasses that need to return more than the bare RESULT_OK.
	 */
	protected void setOkResult(ParcelableEntity model) {
		setResult(Activity.RESULT_OK);
	}

	public static ArrayList<ContentValues> loadCalendars(ContentResolver cr, int itemType) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();

		// Only calendars of the given item_type are listed. Sorting on "_sync_id IS NOT NULL" puts
		// rows without a sync id first, then orders by display name case-insensitively.
		Cursor calendarCursor = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] {
				"_id", "calendar_displayName",
				"calendar_color", "owner_account", }, "item_type"
				+ "=" + itemType, null, "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");

		if (calendarCursor != null) {
			if (calendarCursor.moveToFirst()) {
				do {
					// The label appends the owner in brackets when one is set, so "Work" with
					// owner "team" becomes "Work (team)"; a null cursor yields an empty list.
					BaseEditorAdapter.addToListColor(
							list,
							calendarCursor.getLong(0),
							calendarCursor.getString(1)
									+ (TextUtils.isEmpty(calendarCursor.getString(3)) ? "" : " (" + calendarCursor.getString(3) + ")"),
							calendarCursor.getInt(2));
				} while (calendarCursor.moveToNext());
			}

			calendarCursor.close();
		}
		return list;
	}

	/**
	 * Reconciles the stored location rows of one parent with the entity's location sub-values,
	 * only queueing operations into ops for the caller to apply. A stored row whose _id matches an
	 * entry is updated from it without its _id, and that entry is removed from cps so it is not
	 * inserted again. Any other stored row is deleted, and the entries left over are inserted with
	 * the parent keys. With updateTemplate true no row matches, so every stored row is deleted and
	 * all entries are inserted fresh.
	 */
	protected void saveLocations(ContentResolver cr, ParcelableEntity entity, String parentId, int parentType,
			boolean updateTemplate, ArrayList<ContentProviderOperation> ops) {
		ArrayList<ContentValues> cps = entity.getSubValues(PIContract.PILocations.CONTENT_URI);

		GardaZaLog.logError("locations", cps + "");

		Cursor cursor = cr.query(PIContract.PILocations.CONTENT_URI, new String[] { "_id" },
				"parent_type" + "=" + parentType + " AND "
						+ "parent_id" + "=" + parentId, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					Uri uri = PIContract.PILocations.CONTENT_URI.buildUpon().appendPath(id + "").build();
					ContentValues cv = null;
					if (!updateTemplate) {
						cv = Utils.cvGet(cps, "_id", id);
					}
					if (cv != null) {
						ContentValues tcv = new ContentValues(cv);
						tcv.remove("_id");
						ops.add(ContentProviderOperation.newUpdate(uri).withValues(tcv).build());
						cps.remove(cv);
					} else {
						ops.add(ContentProviderOperation.newDelete(uri).build());
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		for (ContentValues cv : cps) {
			ContentValues tcv = new ContentValues(cv);
			tcv.put("parent_type", parentType);
			tcv.put("parent_id", parentId);
			ops.add(ContentProviderOperation.newInsert(PIContract.PILocations.CONTENT_URI).withValues(tcv).build());
		}
	}

	/**
	 * Works like saveLocations for attachments, except that a matched stored row gets no update
	 * operation and is simply left as it is. New rows also receive account_id.
	 */
	public static void saveAttachments(ContentResolver cr, ArrayList<ContentValues> cps, String parentId, int parentType,
			boolean updateTemplate, long accountId, ArrayList<ContentProviderOperation> ops) {
		Cursor cursor = cr.query(PIContract.PIAttachments.CONTENT_URI, new String[] { "_id" },
				"parent_type" + "=" + parentType + " AND "
						+ "parent_id" + "=" + parentId, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					Uri uri = PIContract.PIAttachments.CONTENT_URI.buildUpon().appendPath(id + "").build();
					ContentValues cv = null;
					if (!updateTemplate) {
						cv = Utils.cvGet(cps, "_id", id);
					}
					if (cv != null) {
						cps.remove(cv);
					} else {
						ops.add(ContentProviderOperation.newDelete(uri).build());
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		for (ContentValues cv : cps) {
			ContentValues tcv = new ContentValues(cv);
			tcv.put("parent_type", parentType);
			tcv.put("parent_id", parentId);
			tcv.put("account_id", accountId);

			// A pending vCard becomes a real contact row when there is no contact_id yet, or
			// always for templates. That insert runs immediately through the resolver, outside the
			// ops batch, and its new id is stored as contact_id. The vCard key is then dropped
			// before the row is queued.
			if (tcv.containsKey("virtualContactVCard")) {
				if (!tcv.containsKey("contact_id") || updateTemplate) {
					ContentValues vcard = new ContentValues();
					vcard.put("vcard", tcv.getAsString("virtualContactVCard"));
					Uri uri = cr.insert(PIContract.PIContacts.CONTENT_URI, vcard);
					tcv.put("contact_id", uri.getLastPathSegment());
				}
				tcv.remove("virtualContactVCard");
			}
			ops.add(ContentProviderOperation.newInsert(PIContract.PIAttachments.CONTENT_URI).withValues(tcv).build());
		}
	}

	/**
	 * Requires a non-empty title, which doubles as template_title. The copy has its ids removed by
	 * ActionUtils.deleteIds, and for tasks the initial-checklist list is emptied and rowId is
	 * stripped from the checklist entries.
	 */
	public void saveAsNewTemplate() {
		boolean isEvent = this instanceof EventEditorActivity;
		ParcelableEntity pe = mAdapter.getEntity();
		ContentValues cv = mAdapter.getEntity().getEntityValues();
		String templateTitle = cv.getAsString("title");

		if (TextUtils.isEmpty(templateTitle)) {
			Utils.showOkDialog(this, R.string.title_cannot_save, R.string.error_template_title_empty);
			return;
		}

		ParcelableEntity template = new ParcelableEntity(pe);
		ActionUtils.deleteIds(template);
		template.getEntityValues().put("template_title", templateTitle);
		if (!isEvent) {
			template.setSubValues(TaskEditorActivity.CHECKLIST_INITIAL_CONTENT_URI, new ArrayList<ContentValues>());
			ArrayList<ContentValues> checklist = template.getSubValues(TaskEditorActivity.CHECKLIST_CONTENT_URI);
			for (ContentValues ccv : checklist) {
				ccv.remove("rowId");
			}
		}

		// Iterates a copy, because addSubValue adds to the collection being read. Editor-side
		// attendees are re-added under the template attendee table, and reminder minutes become
		// seconds in "relative", so 15 minutes becomes 900.
		ArrayList<Entity.NamedContentValues> ncvs = new ArrayList<Entity.NamedContentValues>(template.getSubValues());
		for (Entity.NamedContentValues ncv : ncvs) {
			if (ncv.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
				template.addSubValue(PIContract.PIAttendees.CONTENT_URI, ncv.values);
			} else if (ncv.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
				ContentValues _cv = new ContentValues();
				_cv.put("relative",
						ncv.values.getAsInteger("minutes") * 60);
				template.addSubValue(PIContract.PIReminders.CONTENT_URI, _cv);
			}
		}

		// Dispatches to the subclass's two-argument doSave with its flag set to true; the toast
		// shows for 1500 ms whatever that save returns.
		if (isEvent) {
			((EventEditorActivity) this).doSave(template, true);
		} else {
			((TaskEditorActivity) this).doSave(template, true);
		}
		PopupEngine.showToast(mContentView, getString(R.string.toast_template_created), 1500L);
	}

	public void applyTemplate() {
		final boolean isEvent = this instanceof EventEditorActivity;

		// Every event template is listed, but only task templates with parentId 0 are; both lists
		// are sorted by title case-insensitively.
		Cursor c = getContentResolver().query(
				isEvent ? PIContract.PIEventTemplates.CONTENT_URI : PIContract.PITaskTemplates.CONTENT_URI,
				new String[] { "_id", "template_title" },
				isEvent ? null : "parentId=0",
				null, "template_title" + " COLLATE NOCASE");

		if (c == null) return;

		if (c.moveToFirst()) {
			int entries = c.getCount();
			CharSequence[] options = new CharSequence[entries];
			int[] indexes = new int[entries];
			Drawable[] icons = new Drawable[entries];
			int icon = R.drawable.icon_template;

			Drawable drawable = Utils.getColoredIcon(this, icon);
			// These arrays run in parallel, so the chosen index i maps to ids[i]. The ids are
			// copied out because the cursor is closed before the user picks.
			final long[] ids = new long[entries];
			int i = 0;
			do {
				ids[i] = c.getLong(0);
				options[i] = c.getString(1);
				indexes[i] = i;
				icons[i] = drawable;
				i++;
			} while (c.moveToNext());

			ListDialog.selectItem(this, R.string.title_select_template, R.string.message_select_template, options, icons,
					indexes, new ListDialog.AlertConfigurator() {
						@Override
						public void configureAlert(AlertDialog.Builder dialog) {
							// Manage opens the templates page of the settings with request 100,
							// which onActivityResult passes to the adapter only on RESULT_OK.
							dialog.setPositiveButton(R.string.button_manage, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (!BaseEditorActivity.this.isDestroyed() && !BaseEditorActivity.this.isFinishing()) {
										Intent intent = new Intent(BaseEditorActivity.this, SettingsActivity.class);
										intent.putExtra("page", SettingsActivity.PAGE_TEMPLATES);
										startActivityForResult(intent, 100);
									}
								}
							});
						}
					}, new ListDialog.OnItemSelected() {
						@Override
						public void onItemSelected(int index) {
							long id = ids[index];
							applyTemplate(id, isEvent, mAdapter.getEntity(), true);
						}
					});
		} else {
			Utils.showOkDialog(this, R.string.title_no_templates, R.string.message_no_templates);
		}
		c.close();
	}

	/**
	 * Loads the template with the given id and merges it into the target entity. A missing
	 * template, or one with no values, changes nothing. With init true an event adapter refreshes
	 * in place; for a task, checklist mode follows task_type equal to 1 and the adapter is rebuilt
	 * from its own entity, which the picker passes as the target.
	 */
	public void applyTemplate(long id, boolean isEvent, ParcelableEntity template, boolean init) {
		ParcelableEntity pe;

		if (isEvent) {
			pe = PIContractUtils.getEventTemplate(this, null, id);
		} else {
			// The task template query takes the editor's projection plus template_title.
			String proj[] = Utils.combine(new String[][] { TaskEditorActivity.PROJECTION,
					new String[] { "template_title" } });
			pe = PIContractUtils.getTaskTemplate(this, proj, id);
		}

		if (pe == null || pe.getEntityValues().size() == 0) {
			// nothing to apply
		} else {
			if (isEvent) {
				ActionEvent.applyTemplate(getContentResolver(), template, pe);
				if (init) {
					((EventEditorAdapter) mAdapter).refreshEverything();
				}
			} else {
				ActionTask.applyTemplate(this, template, pe);
				if (init) {
					((TaskEditorActivity) this).mChecklistEdit = template.getEntityValues().getAsInteger(
							"task_type") == 1;
					initAdapter(mAdapter.getEntity());
				}
			}
		}
	}

	/**
	 * Returns null without asking when READ_CONTACTS is not granted. Otherwise it composes one
	 * vCard for the contact id and releases the composer in finally, even if composing throws. The
	 * vCard is then stored as a type 0 attachment under virtualContactVCard, for saveAttachments
	 * to turn into a contact row.
	 */
	public String attachContact(ParcelableEntity template, long id, int parentType) {
		VCardComposer composer =
				new VCardComposer(this, -1073741823);
		if (!hasPermission(new String[] { "android.permission.READ_CONTACTS" })) {
			return null;
		}
		composer.init(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id + ""), null, null, null);
		String vcardstr;
		try {
			vcardstr = composer.createOneEntry();
		} finally {
			composer.terminate();
		}
		ContentValues cv = new ContentValues();
		cv.put("virtualContactVCard", vcardstr);
		cv.put("type", 0);
		cv.put("parent_type", parentType);
		template.addSubValue(PIContract.PIAttachments.CONTENT_URI, cv);
		return vcardstr;
	}

	/**
	 * Copies the content of a task into an event (toEvent true) or of an event into a task. The
	 * two arrays map fields by index: title to title, description to note and rrule to rrule.
	 */
	public void applyEventTask(ParcelableEntity source, boolean toEvent, ParcelableEntity destination) {
		String eventMap[] = { "title", "description", "rrule" };
		String taskMap[] = { "title", "note", "rrule" };

		if (!toEvent) {
			// Locations are copied only when converting an event into a task, and _id is removed
			// so that saveLocations inserts them as new rows.
			ArrayList<ContentValues> locations = source.getSubValues(PIContract.PILocations.CONTENT_URI);
			for (ContentValues cv : locations) {
				cv.remove("_id");
				destination.addSubValue(PIContract.PILocations.CONTENT_URI, cv);
			}
		}

		ContentValues cvs = source.getEntityValues();
		ContentValues cvd = destination.getEntityValues();
		for (int i = 0; i < eventMap.length; ++i) {
			cvd.put(toEvent ? eventMap[i] : taskMap[i], cvs.getAsString(toEvent ? taskMap[i] : eventMap[i]));
		}

		if (toEvent) {
			PICalendarContractUtils.saveEventIcon(destination, cvs.getAsString("task_icon"));
			PICalendarContractUtils.saveEventColor(destination, cvs.getAsInteger("task_color"));
		} else {
			// Zero and null mean no event icon or colour, so the task keeps its own values.
			String icon = PICalendarContractUtils.loadEventIcon(source);
			int color = PICalendarContractUtils.loadEventColor(source);
			if (icon != null) {
				cvd.put("task_icon", icon);
			}
			if (color != 0) {
				cvd.put("task_color", color);
			}
		}

		if (toEvent) {
			boolean allDay = ModelTask.drawAsAllDay(cvs);
			long startDate = 0l;
			long endDate = 0l;
			// For all-day tasks the stored startDay or endDay Julian day is preferred; when it is
			// 0, the Julian day of the millisecond date is used. A zero date stays 0.
			if (allDay) {
				if (cvs.getAsLong("startDate") != 0) {
					int sday = Utils.getCvInt(cvs, "startDay", 0);
					if (sday != 0) {
						startDate = UtilsDate.julianDayToDate(sday, TimeZone.getDefault().getID());
					} else {
						startDate =
								UtilsDate.julianDayToDate(UtilsDate.getJulianDay(cvs.getAsLong("startDate")));
					}
				}
				if (cvs.getAsLong("endDate") != 0) {
					int eday = Utils.getCvInt(cvs, "endDay", 0);
					if (eday != 0) {
						endDate = UtilsDate.julianDayToDate(eday, TimeZone.getDefault().getID());
					} else {
						endDate =
								UtilsDate.julianDayToDate(UtilsDate.getJulianDay(cvs.getAsLong("endDate")));
					}
				}
			} else {
				startDate = cvs.getAsLong("startDate");
				endDate = cvs.getAsLong("endDate");
			}
			// Each missing end copies the start and each missing start copies the end; only when
			// both are 0 does start become now (truncated for all-day), and only then does the
			// default duration below apply.
			if (endDate == 0) {
				endDate = startDate;
			}
			if (startDate == 0) {
				startDate = endDate;
			}
			if (startDate == 0) {
				startDate = System.currentTimeMillis();
				if (allDay) {
					startDate = UtilsDate.truncateDate(startDate);
				}
			}
			if (endDate == 0) {
				Prefs prefs = Prefs.getInstance(this);
				if (allDay) {
					// An all-day end is the start plus the pref duration in days, minus one, when
					// appEventAllDay is on, and otherwise the same day; a pref of 3 adds 2 to
					// monthDay. A timed end uses the pref minutes unless that flag is on, and
					// otherwise 30 minutes, so 45 minutes gives the start plus 2,700,000 ms.
					int numberOfDays = prefs.getBoolean("appEventAllDay") ? prefs.getInt("appEventDuration") : 1;
					Time time = new Time();
					time.set(startDate);
					time.monthDay += (numberOfDays - 1);
					endDate = time.normalize(true);
				} else {
					int minutes = !prefs.getBoolean("appEventAllDay") ? prefs.getInt("appEventDuration") : 30;
					endDate = startDate + minutes * 60000L;
				}
			}
			cvd.put("allDay", allDay ? 1 : 0);
			cvd.put("dtstart", startDate);
			if (endDate != 0) {
				cvd.put("dtend", endDate);
			}
		} else {
			long startDate = cvs.getAsLong("dtstart");
			boolean allDay = cvs.getAsInteger("allDay") == 1;

			long endDateLong = 0l;
			// Without a non-zero dtend, the end is dtstart plus the parsed duration, or 30 minutes
			// when none is given. All-day durations lose one day, so "P1D" ends on the start day.
			if (cvs.get("dtend") != null && cvs.getAsLong("dtend") != 0) {
				endDateLong = cvs.getAsLong("dtend");
			} else {
				String str = cvs.getAsString("duration");
				long duration = 30 * 60000l;

				if (!TextUtils.isEmpty(str)) {
					UtilsRRule.Duration d = new UtilsRRule.Duration();
					d.parse(str);
					if (allDay) --d.days;
					duration = d.getMillis();
				}
				endDateLong = startDate + duration;
			}

			cvd.put("startDate", startDate);
			cvd.put("endDate", endDateLong);
			cvd.put("startDateWithTime", allDay ? 0 : 1);
			cvd.put("endDateWithTime", allDay ? 0 : 1);
		}

		if (toEvent) {
			// Task tag ids are collected and saved as event tags; in the other direction each
			// event tag becomes a task tag sub-value with is_template 0.
			ArrayList<ContentValues> taskTags = source.getSubValues(PIContract.PITasksTags.CONTENT_URI);
			ArrayList<Long> tags = new ArrayList<Long>();
			for (ContentValues ctv : taskTags) {
				ContentValues ecv = new ContentValues();
				tags.add(ctv.getAsLong("tag_id"));
			}
			PICalendarContractUtils.saveEventTags(getContentResolver(), destination, tags);

		} else {
			long[] tags = PICalendarContractUtils.loadEventTagsAsLong(getContentResolver(), source);
			if (tags != null) {
				for (long tag : tags) {
					ContentValues ecv = new ContentValues();
					ecv.put("tag_id", tag);
					ecv.put("is_template", 0);
					destination.addSubValue(PIContract.PITasksTags.CONTENT_URI, ecv);
				}
			}
		}

		ArrayList<ContentValues> attachments = source.getSubValues(PIContract.PIAttachments.CONTENT_URI);
		// Attachment ids are not copied, so the rows are inserted as new. A contact attachment
		// (type 0) that has a contact_id is re-read to its vCard, so that saveAttachments creates
		// a fresh contact for the destination.
		for (ContentValues avs : attachments) {
			ContentValues avd = new ContentValues();
			int type = avs.getAsInteger("type");
			avd.put("type", type);
			if (type == 0) {
				String contactId = avs.getAsString("contact_id");
				if (!TextUtils.isEmpty(contactId)) {
					ParcelableEntity contact = PIContractUtils.getContact(this, Long.parseLong(contactId));
					ContentValues cv = contact.getEntityValues();
					avd.put("virtualContactVCard", cv.getAsString("vcard"));
				}
			}
			avd.put("seq", avs.getAsInteger("seq"));
			avd.put("data_uri", avs.getAsString("data_uri"));
			destination.addSubValue(PIContract.PIAttachments.CONTENT_URI, avd);
		}
	}
}
