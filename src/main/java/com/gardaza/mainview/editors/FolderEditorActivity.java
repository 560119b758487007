/*
 * Edits a folder's title and account: it loads the folder named by the "rowId" extra, picks a
 * default account when nothing is loaded, checks the input, then writes through the content
 * resolver and starts a sync. onCreate sets task or note mode and builds the calendar-to-account
 * map, which is used for the default account and for the account picker. initAdapter builds the
 * editor, and onCreate then snapshots the entity into mInitialEntity. doSave compares that
 * snapshot with the result to spot an account change.
 */
package com.gardaza.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.R;
import com.gardaza.actions.ActionFolder;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.Sync;

import java.util.ArrayList;

public class FolderEditorActivity extends BaseEditorActivity {
	/**
	 * Stays false unless the "appViewMode" preference exists and is not 5, so notes mode is the
	 * fallback.
	 */
	boolean mIsTask;
	/**
	 * Keys are calendar row ids and values are account ids: the default calendar id is looked up
	 * to get an account, and getKeyByValue turns a folder's account back into its calendar.
	 */
	BiMap<Long, Long> mCalendarAccounts;

	@Override protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() { @Override public void itemSelected(int id) {
			// 7005 is the id given to the delete entry in initAdapter.
			if(id == 7005) { ActionFolder.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable); }
		}};
	}
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Prefs prefs = Prefs.getInstance(this);
		if(prefs.containsKey("appViewMode")) { mIsTask = (prefs.getInt("appViewMode") != 5); }
		mCalendarAccounts = PIContractUtils.getCalendarAccounts(this, mIsTask);
		if(savedInstanceState==null){
			String[] projection = {"_id", "folder_title", "folder_account_id"};
			ParcelableEntity folder = PIContractUtils.getFolder(this, projection, getIntent().getLongExtra("rowId", 0));
			// No values means no folder matched the row id. The account then comes from the
			// default calendar if it is mapped, otherwise from the map's first value, otherwise it
			// is 0.
			if((folder.getEntityValues() == null) || (folder.getEntityValues().size() == 0)){
				long id = prefs.getLong(mIsTask ? "defaultTaskCalendar" : "defaultNoteCalendar");
				folder.getEntityValues().put("folder_account_id", mCalendarAccounts.containsKey(id) ? mCalendarAccounts.get(id).longValue() : (mCalendarAccounts.values() != null && mCalendarAccounts.values().size() > 0) ? mCalendarAccounts.values().iterator().next().longValue() : 0L);
			}
			initAdapter(folder);
			// A copy, so edits made through the adapter do not change the snapshot that doSave
			// compares against.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());	
		}
	}
	@Override protected void initAdapter(ParcelableEntity list) {
		mAdapter = new FolderEditorAdapter(list);
		initViews();
		// A new folder has no stored row, so it gets no delete menu.
		if(isNew()) { mActionBar.hideMenu(); } else {
			mActionBar.setMenu(new int[]{ R.string.menu_delete }, new int[]{ 7005 });
		}
	}
	@Override protected int verify(ParcelableEntity entity){
		ContentValues folder = entity.getEntityValues();
		if(TextUtils.isEmpty(folder.getAsString("folder_title"))){ return R.string.error_project_title_empty; }
		// Returned negated, which sets it apart from the title error's positive id.
		if(!SyncPrefs.isAccountVisible(this, folder.getAsLong("folder_account_id"), mIsTask)){ return -R.string.warning_account_invisible; }
		return 0;
	}
	@Override protected boolean doSave(ParcelableEntity result) {
		ContentValues folder = result.getEntityValues();
		ContentResolver cr = getContentResolver();
		// Moving an existing folder to another account: delete it and insert it anew
		if(mInitialEntity.getEntityValues().getAsLong("folder_account_id").longValue() != folder.getAsLong("folder_account_id").longValue() && folder.get("_id") != null) {
			cr.delete(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(folder.getAsString("_id")).build(), null, null);
			folder.putNull("_id");
		}
		ContentValues values = new ContentValues();
		// Only the title, trimmed, and the account are written. Other columns in the entity are
		// not passed to insert or update.
		values.put("folder_title", UtilsText.trim(folder.getAsString("folder_title")));
		values.put("folder_account_id", folder.getAsLong("folder_account_id"));
		if(folder.get("_id") == null) { cr.insert(PIContract.PIFolders.CONTENT_URI, values); } else {
			cr.update(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(folder.getAsString("_id")).build(), values, null, null);
		}
		Sync.triggerSync(this, "account_type!=0");
		return true;
	}

	class FolderEditorAdapter extends BaseEditorAdapter {
		public FolderEditorAdapter(ParcelableEntity entity) {
			super(FolderEditorActivity.this, entity);
			try {
				mFields.add(new FieldInfo(getString(R.string.label_title), "folder_title", FieldInfo.TYPE_EDIT));
				ArrayList<ContentValues> accounts = new ArrayList<ContentValues>();
				// Lists only calendars of the current kind (0 for tasks, 1 for notes) that are
				// visible, plus the folder's current calendar even if it is hidden, so the
				// existing choice stays listed. Rows with a null _sync_id sort first, then names
				// without regard to case.
				Cursor cur = getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] {
					"_id",
					"calendar_displayName",
					"calendar_color"
				}, "(item_type=" + (mIsTask ? 0 : 1) + ") AND (visible=1 OR _id=" + mCalendarAccounts.getKeyByValue(entity.getEntityValues().getAsLong("folder_account_id")) + ") ", null, "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");
				if(cur!=null && cur.moveToFirst()){
					do{
						ContentValues account = new ContentValues();
						// Stores the account id mapped from the calendar id, so picking an entry
						// yields a folder_account_id value.
						account.put("rowId", mCalendarAccounts.get(cur.getLong(0)));
						account.put("value", cur.getString(1));
						account.put("color", cur.getInt(2));
						accounts.add(account);
					}while(cur.moveToNext());
				}
				if(cur!=null) { cur.close(); }
				FieldInfo account = new FieldInfo(getString(R.string.label_account), "folder_account_id", FieldInfo.TYPE_BUTTON, accounts);
				account.setCustomInitializer(new IdValueInitializer());
				mFields.add(account);
			}catch (Exception e) {
				// On any failure the adapter keeps only the fields added before the exception.
				Log.e("PIA3", "FolderEditorActivity.FolderEditorAdapter()", e);
			}
		}
	}
}
