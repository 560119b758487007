/*
 * Opens the editor for a smart group, or deletes a smart group with confirmation and undo. edit
 * starts SmartGroupEditorActivity for a result with request code 117 and the row id. delete asks
 * for confirmation, deletes the row by its _id through the content resolver, triggers a sync for
 * account_type=1 and runs the callback. It then offers a three-second undo toast that writes
 * deleted = 0 to the same row and repeats the sync and the callback.
 */
package com.gardaza.actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.mainview.editors.SmartGroupEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.sync.Sync;

public class ActionSmartGroup
{
	public static void edit(
			final BaseActivity ctx,
			ContentValues smartGroup)
	{
		// Leaves without opening the editor when the demo warning check returns false.
		if(!Prefs.getInstance(ctx).checkShowDemoWarning(ctx, R.string.label_sg_demo))
			return;

		Intent editIntent = new Intent(ctx, SmartGroupEditorActivity.class);
		editIntent.putExtra("rowId", smartGroup.getAsLong("_id"));
		ctx.startActivityForResult(editIntent, 117);
	}

	public static void delete(
			final View v, 
			final ContentValues smartGroup,
			final Runnable onDelete)
	{
		final Context ctx = v.getContext();
		// Everything inside the runnable happens only after the user confirms; "confirmDelete" is
		// the key passed to actionConfirmation.
		ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_smart_group),
				String.format(ctx.getString(R.string.message_confirm_smart_group_delete_template), smartGroup.getAsString("title")), new Runnable() { public void run()
				{
					final ContentResolver cr = ctx.getContentResolver();
					cr.delete(PIContract.PISmartGroups.CONTENT_URI
									.buildUpon()
									.appendPath(smartGroup.getAsString("_id"))
									.build(), 
							null, 
							null);
					Sync.triggerSync(ctx, "account_type=1");
					if(onDelete != null)
						onDelete.run();

					PopupEngine.showToast(v, 
						ctx.getString(R.string.toast_smart_group_deleted), 
						R.drawable.btn_undo, 
						new Runnable() {
							// Undo updates the same row URI with deleted = 0, then syncs and runs
							// onDelete again so the caller refreshes.
							@Override public void run()
							{
								ContentValues values = new ContentValues();
								values.put("deleted", 0);
								cr.update(PIContract.PISmartGroups.CONTENT_URI
												.buildUpon()
												.appendPath(smartGroup.getAsString("_id"))
												.build(), 
										values, 
										null, 
										null);
								Sync.triggerSync(ctx, "account_type=1");
								if(onDelete != null)
									onDelete.run();
							}
						}, 3000L);
				}
			});
	}
}
