/*
 * Opens the tag editor, or deletes a tag with confirmation and undo. edit starts TagEditorActivity
 * for a result with request code 105 and the row id. delete confirms using tag_title, deletes by
 * _id, triggers a sync for account_type!=0 and runs the callback. It then shows a three-second
 * undo toast that sets deleted = 0 on that row, syncs and calls back again.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.TagEditorActivity;
import com.gardaza.sync.Sync;

public class ActionTag
{
	public static void edit(
			final Activity ctx,
			ContentValues tag)
	{
		Intent editIntent = new Intent(ctx, TagEditorActivity.class);
		editIntent.putExtra("rowId", tag.getAsLong("_id"));
		ctx.startActivityForResult(editIntent, 105);
	}

	public static void delete(
			final View v, 
			final ContentValues tag,
			final Runnable onDelete)
	{
		final Context ctx = v.getContext();
		ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_tag),
				String.format(ctx.getString(R.string.message_confirm_tag_delete_template), tag.getAsString("tag_title")), new Runnable() { public void run()
				{
					final ContentResolver cr = ctx.getContentResolver();
					cr.delete(PIContract.PITags.CONTENT_URI
									.buildUpon()
									.appendPath(tag.getAsString("_id"))
									.build(), 
							null, 
							null);
					// The sync selection covers every account type other than 0, while the smart
					// group delete syncs only account_type=1.
					Sync.triggerSync(ctx, "account_type!=0");
					if(onDelete != null)
						onDelete.run();

					PopupEngine.showToast(v, 
						ctx.getString(R.string.toast_tag_deleted), 
						R.drawable.btn_undo, 
						new Runnable() {
							// Undo reuses the resolver and the row id captured at delete time, so
							// it targets the same row that was deleted.
							@Override public void run()
							{
								ContentValues values = new ContentValues();
								values.put("deleted", 0);
								cr.update(PIContract.PITags.CONTENT_URI
												.buildUpon()
												.appendPath(tag.getAsString("_id"))
												.build(), 
										values, 
										null, 
										null);
								Sync.triggerSync(ctx, "account_type!=0");
								if(onDelete != null)
									onDelete.run();
							}
						}, 3000L);
				}
			});
	}
}
