/*
 * Launches the folder editor and runs a confirmed delete of a folder with an undo, in the same way
 * as for contexts. After confirmation the folder row is deleted by its _ID URI, a sync is
 * triggered with the filter "account_type!=0", and onDelete runs. An undo toast, given 3 *
 * SECOND_IN_MILLIS (3000 ms), can write deleted=0 back to that row, sync again and rerun onDelete.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.FolderEditorActivity;
import com.gardaza.sync.Sync;

public class ActionFolder {
	
	public static void edit(final Activity activity, final ContentValues folder) {
		// Any exception from building or starting the intent is logged under tag PIA3 and
		// swallowed, so the caller sees no error.
		try {
			Intent intent = new Intent(activity, FolderEditorActivity.class);
			intent.putExtra("rowId", folder.getAsLong(BaseColumns._ID));
			// The result returns to the activity's onActivityResult with request code 108.
			activity.startActivityForResult(intent, 108);
		} catch (Exception e) {
			Log.e("PIA3", "ActionFolder.edit()", e);
		}
	}

	public static void delete(final View rootView, final ContentValues folder, final Runnable onDelete) {		
		final Context appContext = rootView.getContext();
		ActionUtils.actionConfirmation(
				appContext, 
				"confirmDelete", 
				appContext.getString(R.string.title_delete_project),
				String.format(
						appContext.getString(R.string.message_confirm_folder_delete_template), 
						folder.getAsString("folder_title")), 
				new Runnable() {
					@Override
					public void run() {
						final ContentResolver cr = appContext.getContentResolver();
						// The URI ends with the folder's _ID, for example CONTENT_URI/7 for _ID 7,
						// and the undo targets that same URI.
						cr.delete(
								PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(folder.getAsString(BaseColumns._ID)).build(), 
								null, null);
						Sync.triggerSync(appContext, "account_type!=0");
						
						if (onDelete != null) {
							onDelete.run();
						}
						
						PopupEngine.showToast(
								rootView,
								appContext.getString(R.string.toast_project_deleted), 
								R.drawable.btn_undo, 
								new Runnable() {
									@Override
									public void run() {
										ContentValues cv = new ContentValues();
										cv.put("deleted", 0);
										cr.update(
												PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(folder.getAsString(BaseColumns._ID)).build(), 
												cv, null, null);
										
										// The undo repeats the sync and onDelete, so the restore
										// is synced and the caller refreshes just as it did after
										// the delete.
										Sync.triggerSync(appContext, "account_type!=0");
										if (onDelete != null) {
											onDelete.run();
										}
									}
								}, 3 * DateUtils.SECOND_IN_MILLIS);
					}
				});
	}
}
