/*
 * Edits a list of attachment records passed in the launching intent's "list" extra, along with an
 * optional "cookie" string that is carried through unchanged. The adapter reads and changes
 * mAttachments in place. Done returns whatever the list holds at that moment, under the same keys,
 * with RESULT_OK, while Cancel returns RESULT_CANCELED with no data. On a fresh start init runs
 * from onCreate; after recreation it runs from onRestoreInstanceState, using the keys that
 * onSaveInstanceState wrote. The static formatAttachments builds a text summary of an entity's
 * attachments.
 */
package com.gardaza.controls.attachment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsVCard;

import java.util.ArrayList;

public class AttachmentConfigureActivity extends ActionBarListActivity {

	/**
	 * Copied from the input extras to the result; when the caller sent none it stays null and no
	 * "cookie" key is returned.
	 */
	String mCookie;
	ArrayList<ContentValues> mAttachments;

	AttachmentListAdapter mAdapter;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mActionBar.addButton(
				mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}));

		mActionBar.addButtonFinish(
				mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent result = new Intent();
						Bundle extras = new Bundle();
						extras.putParcelableArrayList("list", mAttachments);
						if (mCookie != null) {
							extras.putString("cookie", mCookie);
						}
						result.putExtras(extras);

						setResult(Activity.RESULT_OK, result);
						finish();
					}
		}));

		mActionBar.hideMenu();

		// On recreation this block is skipped, and init is left to onRestoreInstanceState with the
		// saved bundle.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			init (extras);

			// If the attachment list is empty, fire 'add' right away, once the list
			// has been through its next update cycle.
			if (mAttachments.size() == 0) {
				mListView.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.addNewAttachment();
					}
				});
			}
		}
	}

	private void init(Bundle extras) {
		if (extras.containsKey("cookie")) {
			mCookie = extras.getString("cookie");
		}
		// The adapter reads this same list object through its parent, so the list must be assigned
		// before the adapter is created.
		mAttachments = extras.getParcelableArrayList("list");
		mAdapter = new AttachmentListAdapter(this);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// init runs before super so that the list view already has its adapter when the framework
		// restores view state.
		init (state);
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}
		outState.putParcelableArrayList("list", mAttachments);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The adapter started these activities through this activity, so it matches their request
		// codes itself.
		mAdapter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Static methods connected with attachment management

	public static CharSequence formatAttachments(Context ctx, ParcelableEntity entity) {
		ArrayList<ContentValues> attachments = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
		// An entity with no attachments yields null, not an empty text.
		if (attachments.size() == 0) {
			return null;
		}
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int photos = 0;
		int pdfs = 0;
		// Contacts are listed by name, one per line, while type 1 entries are counted as images
		// and type 100 entries as PDFs; entries of any other type without a vCard add nothing. For
		// two contacts and three images the result is both names, then a line with the formatted
		// image count.
		for (ContentValues attachment : attachments) {
			String vcard = attachment.getAsString("virtualContactVCard");
			if (!TextUtils.isEmpty(vcard)) {
				if (sb.length() != 0) {
					sb.append("\n");
				}
				sb.append(UtilsVCard.getName(vcard));
			}
			else {
				if (attachment.getAsInteger("type").intValue() == 1) {
					photos++;
				}
				else if (attachment.getAsInteger("type").intValue() == 100) {
					pdfs++;
				}
			}
		}
		if (photos != 0) {
			if (sb.length() != 0) {
				sb.append("\n");
			}
			// formatInterval is given both the singular and the plural label to pair with the
			// count.
			sb.append(UtilsDate.formatInterval(ctx, photos, R.string.label_image, R.string.label_images));
		}
		if (pdfs != 0) {
			if (sb.length() != 0) {
				sb.append("\n");
			}
			sb.append(UtilsDate.formatInterval(ctx, pdfs, R.string.label_pdf_document, R.string.label_pdf_documents));
		}
		return sb;
	}
}
