/*
 * Launches the context editor and runs a confirmed delete of a context with an undo. The runnable
 * given to ActionUtils.actionConfirmation deletes the row through the ContentResolver, triggers a
 * sync and calls onDelete. It then shows an undo toast whose action writes deleted=0 to the same
 * row, syncs again and calls onDelete again.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.ContextEditorActivity;
import com.gardaza.sync.Sync;

public class ActionContext {

	public static void edit(final Activity activity, final ContentValues context) {
		Intent intent = new Intent(activity, ContextEditorActivity.class);
		// The editor receives the row id under the extra "rowId", and its result returns to this
		// activity's onActivityResult with request code 110.
		intent.putExtra("rowId", context.getAsLong(BaseColumns._ID));
		activity.startActivityForResult(intent, 110);			
	}

	public static void delete(final View rootView, final ContentValues context, final Runnable onDelete) {		
		final Context appContext = rootView.getContext();
		ActionUtils.actionConfirmation(
				appContext, 
				"confirmDelete", 
				appContext.getString(R.string.title_delete_context),
				String.format(
						appContext.getString(R.string.message_confirm_context_delete_template), 
						context.getAsString("context_title")), 
				new Runnable() {
					@Override
					public void run() {
						final ContentResolver cr = appContext.getContentResolver();
						// The row URI is CONTENT_URI with the _ID appended as a path segment, so
						// an _ID of 42 targets CONTENT_URI/42; the undo below rebuilds the same
						// URI.
						cr.delete(
								PIContract.PIContexts.CONTENT_URI.buildUpon().appendPath(context.getAsString(BaseColumns._ID)).build(), 
								null, null);
				
						Sync.triggerSync(appContext, "account_type!=0");
						
						// onDelete is optional and runs after both the delete and the undo, so the
						// caller can refresh either way.
						if (onDelete != null) {
							onDelete.run();
						}
						
						PopupEngine.showToast(
								rootView,
								appContext.getString(R.string.toast_context_deleted), 
								R.drawable.btn_undo, 
								new Runnable() {
									@Override
									public void run() {
										ContentValues cv = new ContentValues();
										cv.put("deleted", 0);
										cr.update(
												PIContract.PIContexts.CONTENT_URI.buildUpon().appendPath(context.getAsString(BaseColumns._ID)).build(), 
												cv, null, null);
										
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
