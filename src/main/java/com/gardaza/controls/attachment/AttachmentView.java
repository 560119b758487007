/*
 * Shows one row of the attachment list, using the label and delete button from RemovableListItem.
 * setAttachment stores the record and redraws the label from it. The delete button hands that same
 * record to the OnDeleteListener given at construction.
 */
package com.gardaza.controls.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.controls.RemovableListItem;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsVCard;

public class AttachmentView
	extends RemovableListItem  {

	ContentValues mValues;

	public interface OnDeleteListener {
		public void onDelete(ContentValues sender);
	}

	public AttachmentView(Context context, final OnDeleteListener handler) {
		super(context);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mValues is read at click time, so the handler gets whichever record
				// setAttachment last bound to this recycled view.
				handler.onDelete(mValues);
			}
		});
	}

	public void setAttachment(ContentValues values) {
		mValues = values;
		Context ctx = getContext();

		String vcard = mValues.getAsString("virtualContactVCard");
		if (!TextUtils.isEmpty(vcard)) {
			mLabel.setCompoundDrawablesWithIntrinsicBounds(
					new ItemIconDrawable(ctx).setDrawable(
					Utils.getColoredIcon(ctx, R.drawable.btn_contact)), null, null, null);

			mLabel.setText(UtilsVCard.getName(vcard));
		}
		else {
			// The icon and text are cleared first because the row may be reused from another
			// attachment, and not every branch below sets them.
			mLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mLabel.setText(null);

			int mediaType = mValues.getAsInteger("type");
			String mediaURI = mValues.getAsString("data_uri");
			// A type 1 entry with a URI shows its image as a thumbnail; if the bitmap cannot be
			// loaded, the label stays blank.
			if (mediaType == 1 && !TextUtils.isEmpty(mediaURI)) {
				Bitmap bm = PIContractUtils.getImageByUri(ctx.getContentResolver(), mediaURI);
				if (bm != null) {
					BitmapDrawable bd;
					if (bm.getWidth() == bm.getHeight()) {
						bd = new BitmapDrawable(ctx.getResources(),
								Bitmap.createScaledBitmap(bm, Utils.scale(ctx, 100),
										Utils.scale(ctx, 100), true));
					}
					else {
						// Scales so that the longer side becomes 100 scaled units: a 400x200
						// bitmap, with Utils.scale giving 100 pixels, uses a factor of 0.25 and
						// becomes 100x50.
						float scale = (float) Utils.scale(ctx, 100);
						int maxPixels = Math.max(bm.getWidth(), bm.getHeight());
						scale /= maxPixels;
						bd = new BitmapDrawable(ctx.getResources(),
								Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale),
										(int) (bm.getHeight() * scale), true));
					}
					mLabel.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
					mLabel.setText(" ");
				}
			}
			else if (mediaType == 100) {
				mLabel.setText(R.string.label_pdf_document);
			}
		}
		mLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
}
