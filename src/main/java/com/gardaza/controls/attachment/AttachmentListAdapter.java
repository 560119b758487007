/*
 * Backs the attachment list of AttachmentConfigureActivity, with one row for each entry in the
 * parent's mAttachments and a trailing plus row for adding. Tapping the plus row opens a chooser
 * that starts a contact picker, the drawing activity or an image picker through the parent. The
 * parent forwards each result to onActivityResult here, which appends an entry and refreshes the
 * list. Tapping an existing entry opens a PDF viewer or reopens the drawing activity, and a row's
 * delete button removes its entry. Every change goes straight into the parent's list, which the
 * parent returns as its result.
 */
package com.gardaza.controls.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.vcard.VCardComposer;
import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.activities.NoteDrawActivity;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class AttachmentListAdapter
	extends BaseAdapter
	implements AdapterView.OnItemClickListener, AttachmentView.OnDeleteListener {

	AttachmentConfigureActivity mParent;

	public AttachmentListAdapter(AttachmentConfigureActivity parent) {
		super();
		mParent = parent;
	}

	public int getCount() {
		// The attachments plus one for 'new attachment' button
		return mParent.mAttachments.size() + 1;
	}

	/**
	 * Two view types keep recycled rows apart, so the plus ImageView is never handed back as
	 * convertView for an attachment row, nor the reverse.
	 */
	private final static int TYPE_ATTACHMENT = 0;
	private final static int TYPE_NEW = 1;

	private final static int _TYPE_COUNT = 2;

	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < mParent.mAttachments.size()) {
			return TYPE_ATTACHMENT;
		}
		return TYPE_NEW;
	}

	/**
	 * Null marks the trailing plus row; getView and onItemClick both use this to tell the rows
	 * apart.
	 */
	public Object getItem(int position) {
		if (position < mParent.mAttachments.size()) {
			return mParent.mAttachments.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object item = getItem(position);
		// A view is created only when no recycled view is offered; a recycled attachment row just
		// gets new values below.
		if (convertView == null) {
			if (item == null) {
				ImageView plus = new ImageView(mParent);
				int pad = Utils.scale(mParent, 4);
				plus.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus,
						5));
				plus.setPadding(0, pad, 0, pad);
				convertView = plus;
			}
			else if (item instanceof ContentValues) {
				convertView = new AttachmentView(mParent, this);
			}
		}
		if ((item != null) && (item instanceof ContentValues)) {
			ContentValues cv = (ContentValues) item;
			((AttachmentView)convertView).setAttachment(cv);
		}
		// In all other cases leave as is.
		return convertView;
	}

	@Override
	public void onDelete(ContentValues sender) {
		// ContentValues equality compares contents, so when two entries hold identical values the
		// first of them is removed.
		mParent.mAttachments.remove(sender);
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object item = getItem(position);
		if (item == null) {
			addNewAttachment();
		}
		else if (item instanceof ContentValues) {
			ContentValues cv = (ContentValues)item;
			// Type 100 entries open as a PDF. Type 1 entries reopen in the drawing activity with
			// the same URI in both the "uri" and "cookie" extras, and onActivityResult checks for
			// that cookie.
			if (cv.getAsInteger("type").intValue() == 100) {
				ActionUtils.showPdfAttachment(mParent, cv.getAsString("data_uri"));
			}
			if (cv.getAsInteger("type").intValue() == 1) {
				Intent intent = new Intent(mParent, NoteDrawActivity.class);
				intent.putExtra("uri", cv.getAsString("data_uri"));
				intent.putExtra("cookie", cv.getAsString("data_uri"));
				mParent.startActivityForResult(intent, 600);
			}
		}
	}

	public void addNewAttachment() {

		AlertDialog.Builder boxBuilder = new AlertDialog.Builder(mParent);
		boxBuilder.setInverseBackgroundForced(true);
		boxBuilder.setTitle(R.string.title_attachment_type);
		// The order of these labels fixes the "which" index used in the switch below: 0 is
		// contact, 1 is drawing, 2 is image file.
		boxBuilder.setItems(UtilsText.getStringArray(mParent,
				new int[] {
					R.string.label_contact,
					R.string.label_drawing,
					R.string.label_image_file }),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity may be dead by this time
					if ((mParent == null) || mParent.isDestroyed() || mParent.isFinishing()) {
						return;
					}
					switch (which) {
					case 0:
						Intent i = new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						// Each option uses its own request code, which onActivityResult matches:
						// 129 for contacts, 600 for drawings, 601 for image files.
						mParent.startActivityForResult(i, 129);
						break;
					case 1:
						i = new Intent(mParent, NoteDrawActivity.class);
						mParent.startActivityForResult(i, 600);
						break;
					case 2:
						i = new Intent(Intent.ACTION_PICK);
						i.setType("image/*");
						mParent.startActivityForResult(i, 601);
						break;
					}
				}
			});
		boxBuilder.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean success = false;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 129) {
				try {
					Uri contactData = data.getData();
					// Builds a vCard string for the picked contact and stores it as a type 0
					// entry; the list row and formatAttachments show it by name. Any failure is
					// logged and nothing is added.
					VCardComposer composer = new VCardComposer(mParent, -1073741823);
					composer.init(contactData, null, null, null);
					String vcard = composer.createOneEntry();
					composer.terminate();
					ContentValues cv = new ContentValues();
					cv.put("virtualContactVCard", vcard);
					cv.put("type", 0);
					mParent.mAttachments.add(cv);
					notifyDataSetChanged();
				}
				catch (Exception e) {
					GardaZaLog.logError("PIA3", "Contact attachment exception", e);
				}
			}
			else if (requestCode == 600) {
				// Only a result without a "cookie" extra adds a new type 1 entry holding the
				// returned URI; onItemClick sets that extra when it reopens an existing drawing.
				if (!data.hasExtra("cookie")) {
					ContentValues cv = new ContentValues();
					cv.put("data_uri", data.getStringExtra("uri"));
					cv.put("type", 1);
					mParent.mAttachments.add(cv);
				}
				notifyDataSetChanged();
			}
			else if (requestCode == 601) {
				// Manually copy the image to our internal content back-end.

				Uri sourceUri = data.getData();
				Uri savedUri = null;
				Uri destUri = null;
				// Each copy gets a fresh random name under the attachment file URI, so separate
				// picks get separate destinations.
				String id = UUID.randomUUID().toString();
				destUri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(id).build();

				// Read out the orientation first, so the copy can be rotated upright
				ContentResolver content_resolver = mParent.getContentResolver();
				try {
					int orientation = 0;
					// Takes the orientation column from the first row; if that column is missing
					// or the query returns nothing, orientation stays 0 and the file is copied
					// byte for byte.
					Cursor cur = content_resolver.query(sourceUri, null, null, null, null);
					if (cur != null) {
						if (cur.moveToFirst()) {
							int orientation_index = cur.getColumnIndex("orientation");
							if (orientation_index >= 0) {
								orientation = cur.getInt(orientation_index);
							}
						}
						cur.close();
					}

					ParcelFileDescriptor pfd = content_resolver.openFileDescriptor(destUri, "rw");

					try {
						if (orientation == 0) {
							FileOutputStream fos;
							fos = new FileOutputStream(pfd.getFileDescriptor());
							InputStream in = new BufferedInputStream(content_resolver.openInputStream(sourceUri));
							try {
								byte[] buf = new byte[1024];
								int len;
								// Copies in 1024-byte chunks until read returns no more data.
								while ((len = in.read(buf)) > 0) {
									fos.write(buf, 0, len);
								}
								fos.close();
							}
							finally {
								in.close();
							}
						}
						else {
							try {
								ParcelFileDescriptor in_fd = content_resolver.openFileDescriptor(sourceUri, "r");
								try {
									Bitmap src = BitmapFactory.decodeFileDescriptor(in_fd.getFileDescriptor());
									Matrix matrix = new Matrix();
									// Rotates by the orientation value in degrees and re-encodes
									// as JPEG at quality 100, so a rotated copy is JPEG whatever
									// the source format was.
									matrix.setRotate(orientation);
									GardaZaLog.logDebug("PIA3", "Attempting to rotate bitmap attachment: " + src.getWidth() + "x" + src.getHeight());
									Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
									FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
									rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									fos.close();
									rotated.recycle();
									src.recycle();
								}
								finally {
									in_fd.close();
								}
							}
							catch (Exception exc) {
								GardaZaLog.logError("PIA3", "Rotating attachment image", exc);
								// Rethrown so that the outer catch also skips the entry.
								throw exc;
							}
						}
					}
					finally {
						pfd.close();
					}
					// Reached only when either copy branch finished without an exception;
					// otherwise savedUri stays null and no entry is added, though the list is
					// still refreshed.
					savedUri = destUri;
				}
				catch (Exception exc) {
					GardaZaLog.logError("PIA3", "Photo save exception", exc);
				}
				// Add the copied image as an attachment
				if (savedUri != null) {
					ContentValues cv = new ContentValues();
					cv.put("data_uri", savedUri.toString());
					cv.put("type", 1);
					mParent.mAttachments.add(cv);
				}
				notifyDataSetChanged();
			}
			// success becomes true for any RESULT_OK, even if the work above failed or the request
			// code matched none of the branches.
			success = true;
		}
		if (!success) {
			// A contact or drawing request that did not return RESULT_OK, while the list is empty,
			// closes the whole activity as cancelled. This pairs with the chooser the activity
			// opens by itself when it starts with no attachments. Image picks (601) are left out
			// of this check.
			if (requestCode == 129 || requestCode == 600) {
				// If the adapter is empty assume the user decided to cancel out
				if (mParent.mAttachments.size() == 0) {
					mParent.setResult(Activity.RESULT_CANCELED);
					mParent.finish();
				}
			}
		}
	}
}
