/*
 * Static helpers that carry out note actions for the app's screens. Some start an editor or picker
 * activity with startActivityForResult, passing the note's unique id as a "cookie" extra; a
 * matching overload then writes the returned value to the notes provider. Others change notes
 * directly, through single ContentResolver updates or through ContentProviderOperation lists
 * applied as one batch to the "com.gardaza.data" authority. Many writes end with Sync.triggerSync
 * limited to "account_type!=0". Actions on several notes take their ids as strings and join them
 * into "_id IN (...)" selections. setAccount moves notes by deleting and re-creating them, and it
 * rewrites the caller's id list so that later steps, such as setFolder, act on the new rows.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.audio.Audio;
import com.gardaza.contract.provider.PIContract.PICalendars;
import com.gardaza.contract.provider.PIContract.PINotes;
import com.gardaza.contract.provider.PIContract.PINotesTags;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.shared.UtilsText;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelNote.NoteFilter;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.NoteEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.Utils.LongArg;
import com.gardaza.shared.UtilsDate;
import com.gardaza.sync.Sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ActionNote
{
	/**
	 * Characters that exportToFile replaces with '_' in a note title before using it as a file
	 * name.
	 */
	private static final char[] FILE_NAME_RESERVED = new char[] { '|', '\\', '/', '?', '*', '<', '\"', ':', '>' };
	
	public static void newNote(final Activity a, int day)
	{
		// Both creation paths stop here if no note calendar can be found, because
		// checkForDefaultCalendar has already shown the "no accounts" dialog. The demo limit is
		// checked only after that.
		if(!checkForDefaultCalendar(a))
			return;
		if(MainActivityUtils.checkDemoLimit(a, PINotes.CONTENT_URI) == false)
			return;
		
		final Intent i = new Intent(a, NoteEditorActivity.class);
		// The editor receives the day as an extra. The result comes back to the caller's
		// onActivityResult under request code 124, the code shared by the editor launches in this
		// class.
		i.putExtra("day", day);
		a.startActivityForResult(i, 124);
	}
	
	public static void newNote(final Activity a, final NoteFilter filter)
	{
		if(!checkForDefaultCalendar(a))
			return;
		if(MainActivityUtils.checkDemoLimit(a, PINotes.CONTENT_URI) == false)
			return;
		
		final Intent i = new Intent(a, NoteEditorActivity.class);
		// A null filter just sends no "filter" extra. Otherwise the filter travels as its string
		// form.
		if(filter != null)
			i.putExtra("filter", filter.toString());
		a.startActivityForResult(i, 124);
	}
	
	public static void newVoiceNote(final Activity a, final NoteFilter filter)
	{
		// Unlike newNote, this path does not check for a default calendar before recording starts.
		if(MainActivityUtils.checkDemoLimit(a, PINotes.CONTENT_URI) == false)
			return;
		
		// If RECORD_AUDIO is missing, the request callback calls this method again, so the
		// permission and demo checks run a second time before recording. The cast requires the
		// activity to be a BaseActivity.
		if(BaseActivity.hasPermission(a, new String[] { "android.permission.RECORD_AUDIO" }) == false)
			((BaseActivity) a).requestPermission(new String[] { "android.permission.RECORD_AUDIO" }, new Runnable() { public void run() { 
				newVoiceNote(a, filter); }}, null);
		else
			Audio.startRecording(a , filter);
	}
	
	/**
	 * Checks that a default note calendar exists and stores it in the preferences.
	 * @return true if a note calendar exists, false otherwise
	 */
	private static boolean checkForDefaultCalendar(final Activity a)
	{
		// Index of "_id" in the single-column projection below.
		final int CALENDAR_COLUMN_ID = 0;
		
		Prefs pi = Prefs.getInstance(a);
		long id = pi.getLong("defaultNoteCalendar");
		
		// The sort puts the stored default first, because "_id!=id" gives 0 for it and 1 for every
		// other calendar, and then visible calendars. Example: stored id 5 and calendars 3, 5 and
		// 7 gives 5 first. With a stored id of 0, every row gets 1, so the first visible note
		// calendar wins.
		Cursor c = a.getContentResolver().query(PICalendars.CONTENT_URI, new String[] { "_id" }, 
				"item_type=1", null, "_id!=" + id + ", visible DESC");
		
		if(c != null)
		{
			// Whichever row sorts first becomes the saved default. If the query returns no rows,
			// id keeps the stored preference value.
			if(c.moveToFirst())
			{
				id = c.getLong(CALENDAR_COLUMN_ID);
				pi.setLong("defaultNoteCalendar", id);
			}
			
			c.close();
		}
		
		// An id of 0 means no stored default and no note calendar was found.
		if(id == 0)
		{
			Utils.showOkDialog(a, R.string.title_no_accounts, R.string.message_no_accounts);
			return false;
		}
		else
			return true;
	}
	
	public static void edit(final Activity a, long id)
	{
		final Intent i = new Intent(a, NoteEditorActivity.class);
		i.putExtra("rowId", id);
		a.startActivityForResult(i, 124);
	}
	
	public static void copy(final Activity a, final ModelNote e)
	{
		final Intent i = new Intent(a, NoteEditorActivity.class);
		// Loads the full note with its sub-values. Its ids, sync fields and view fields are then
		// removed, so the editor receives it as new, unsaved content under the "model" extra.
		ParcelableEntity pe = PIContractUtils.getNote(a, null, e.mId);
		ActionUtils.deleteIds(pe);
		PIContractUtils.removeNoteSyncFields(pe);
		PIContractUtils.removeNoteViewFields(pe.getEntityValues());
		i.putExtra("model", pe);
		a.startActivityForResult(i, 124);
	}
	
	public static void send(final Context a, final ModelNote note)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Voice notes also attach their audio, using the attachment URI with ".mp4" added as the
		// stream.
		if (note.isVoiceNote()) 
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(note.getVoiceAttachmentUri(a) + ".mp4"));
		
		ParcelableEntity e = PIContractUtils.getNote(a, null, note.mId);
		intent.putExtra(Intent.EXTRA_SUBJECT, note.mTitle);
		String s = e.getEntityValues().getAsString("note");
		// HTML bodies go in EXTRA_TEXT as formatted text. On Jelly Bean and later, the raw HTML is
		// also sent as EXTRA_HTML_TEXT and the MIME type changes from text/plain to text/html.
		final boolean html = UtilsText.isHtml(s);
		if(html)
		{
			s = UtilsText.formatCS(s).toString();
		}
		intent.putExtra(Intent.EXTRA_TEXT, s);
		
		if(html && Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN))
		{
			intent.putExtra(Intent.EXTRA_HTML_TEXT, e.getEntityValues().getAsString("note"));
			intent.setType("text/html");
		}
		a.startActivity(Intent.createChooser(intent, a.getText(R.string.label_send_note)));
	}
	
	public static void delete(final View view, final ModelNote e, final Runnable onDelete)
	{
		// Wraps the model's id and title in ContentValues so that both delete paths share one
		// implementation.
		final ContentValues v = new ContentValues();
		v.put("_id", e.mId);
		v.put("title", e.mTitle);
		delete(view, v, onDelete);
	}
	
	public static void delete(final View view, final ContentValues note, final Runnable onDelete)
	{
		final Context a = view.getContext();

		// Nothing is deleted until the "confirmDelete" confirmation runs the Runnable. The dialog
		// text puts the note title into the template.
		ActionUtils.actionConfirmation(a, "confirmDelete", a.getString(R.string.title_delete_note), 
				String.format(a.getString(R.string.message_confirm_note_delete_template), 
					note.getAsString("title")), new Runnable() {
			public void run()
			{
				final ContentResolver cr = a.getContentResolver();
				// This URI is built once. It is reused both by the delete and by the undo update.
				final Uri uri = PINotes.CONTENT_URI.buildUpon().appendPath(note.getAsString("_id")).build();
				cr.delete(uri, null, null);
				Sync.triggerSync(a, "account_type!=0");
				
				if(onDelete != null)
					onDelete.run();
				
				// The toast offers an undo button. Undo writes deleted=0 to the same note URI,
				// triggers sync again and calls onDelete again, so the caller can refresh its view
				// a second time.
				PopupEngine.showToast(view, a.getString(R.string.toast_note_deleted), R.drawable.btn_undo, 
					new Runnable() { public void run() {
						ContentValues v = new ContentValues();
						v.put("deleted", 0);
						cr.update(uri, v, null, null);
						Sync.triggerSync(a, "account_type!=0");
						
						if(onDelete != null)
							onDelete.run();
					}}, 3000L); 
			}});
	}

	public static void justDelete(final Activity owner, final ArrayList<String> ids)
	{
		final int size = ids.size();
		if(size == 0)
			return;

		// Builds one delete per id and applies them together in a single batch. If the batch
		// throws, the error is only logged, and sync is still triggered.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(); 
		for(String noteId : ids)
			ops.add(ContentProviderOperation.newDelete(
					Uri.withAppendedPath(PINotes.CONTENT_URI, noteId)).build());
		try
		{
			owner.getContentResolver().applyBatch("com.gardaza.data", ops);
		}
		catch(Exception e)
		{
			PI.log(e);
		}
		Sync.triggerSync(owner, "account_type!=0");
	}
	
	public static void setStarred(final Activity owner, ArrayList<String> ids, int starred)
	{
		final ContentValues cv = new ContentValues(1);
		cv.put("starred", starred);
		
		// ActionUtils.setMultiple writes the same starred value to every listed id. The value is
		// passed through as given, not toggled.
		ActionUtils.setMultiple(owner, ids, PINotes.CONTENT_URI, cv);
		Sync.triggerSync(owner, "account_type!=0");
	}
	
	public static void setTags(final Activity owner, final ArrayList<String> ids, final ArrayList<Long> selected)
	{
		final int size = ids.size();
		if(size == 0)
			return;
		
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Every existing tag link of each note is removed first, and then every selected tag is
		// linked to every note, all in one batch. Example: 2 notes and 3 tags give 2 deletes and 6
		// inserts. An empty selection only clears the tags.
		for(String id : ids)
			ops.add(ContentProviderOperation.newDelete(
					PINotesTags.CONTENT_URI).withSelection("note_id=" + id, 
						null).build());
		
		for(String id : ids)
			for(Long tagId : selected)
			{
				final ContentValues v = new ContentValues();
				v.put("note_id", id);
				v.put("tag_id", tagId);
				ops.add(ContentProviderOperation.newInsert(PINotesTags.CONTENT_URI).
					withValues(v).build());
			}
		try
		{
			owner.getContentResolver().applyBatch("com.gardaza.data", ops);
		}
		catch(Exception e)
		{
			// Well just don't store the tag..
		}
		Sync.triggerSync(owner, "account_type!=0");
	}
	
	public static void setAccount(final Activity root, final ArrayList<String> ids, final Runnable onChange)
	{
		final int size = ids.size();
		if(size == 0)
			return;
		
		// Finds the calendar that all listed notes share. Example: ids on calendars 4, 4 and 4
		// preselect 4, while 4 and 9 reset to -1 and stop the loop. The picker then opens with no
		// account preselected.
		final LongArg selected = new LongArg(-1);
		for(String id : ids)
		{
			ModelNote mn = (ModelNote) ModelNote.loadNote(root, Long.parseLong(id));
			if(selected.getValue() == -1)
				selected.setValue(mn.mCalendarId);
			else
			if(selected.getValue() != mn.mCalendarId)
			{
				selected.setValue(-1);
				break;
			}
		}
		
		ActionUtils.selectAccount(root, 1, selected, new Runnable() {
			public void run()
			{
				final long value = selected.getValue();
				// -1 means no account was chosen, so nothing changes.
				if(value == -1)
					return;
				
				final ArrayList<String> newIds = new ArrayList<String>(size);
				
				final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				final ContentResolver cr = root.getContentResolver();
				
				for(String id : ids)
				{
					// Delete the note and re-create it in the new account
					final ParcelableEntity entity = PIContractUtils.getNote(root, null, 
							Long.parseLong(id));
					// For each note, the delete of the old row and the operations of the
					// re-created copy go into the same list. The copy has its ids, sync fields and
					// view fields stripped and gets the chosen calendar_id.
					ops.add(ContentProviderOperation.newDelete(
							Uri.withAppendedPath(PINotes.CONTENT_URI, id)).build());

					ActionUtils.deleteIds(entity);
					PIContractUtils.removeNoteSyncFields(entity);
					PIContractUtils.removeNoteViewFields(entity.getEntityValues());

					entity.getEntityValues().put("calendar_id", value);
					// The value returned by commitNote, as a string, is taken as the new note's
					// id. It is used to replace the caller's ids below.
					newIds.add(String.valueOf(PIContractUtils.commitNote(cr, entity, ops)));
				}
	
				if(ops.size() != 0)
				{
					try
					{
						cr.applyBatch("com.gardaza.data", ops);	
					}
					catch(Exception e)
					{
						PI.log(e);
						// If the batch fails, the method returns before ids is rewritten and
						// before onChange runs.
						return;
					}
				}

				// The caller's list is changed in place, so a chained action such as setFolder
				// sees the ids of the re-created notes.
				ids.clear();
				for(String id : newIds)
					ids.add(id);
				
				if(onChange != null)
					onChange.run();
			}});
	}
	
	public static void setFolder(final Activity owner, final ArrayList<String> ids, final Runnable onChange)
	{
		setFolder(owner, ids, -1, onChange);
	}
	
	public static void setFolder(final Activity root, final ArrayList<String> ids, final long folderId, final Runnable onChange)
	{
		final int size = ids.size();
		if(size == 0)
			return;
		
		final LongArg account = new LongArg(-1);
		// A folder belongs to one account, so notes from different accounts must first be moved to
		// a single account.
		if(!checkSameAccount(root, ids, account))
		{
			Utils.showYesNoDialog(root, R.string.title_multiple_acconts, R.string.message_multiple_accounts, 
			new OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
				
					// When the dialog's listener fires and the activity is still alive, setAccount
					// moves the notes. Its callback re-enters setFolder with the updated ids,
					// which now pass checkSameAccount.
					if(root != null && !root.isDestroyed() && !root.isFinishing())
						ActionNote.setAccount(root, ids, new Runnable() { public void run() { ActionNote.setFolder(root, ids, folderId, onChange); }});
				}});
			return;
		}
		
		// folderId seeds the picker's preselection. The plain overload passes -1.
		final LongArg selected = new LongArg(folderId);
		ActionUtils.selectFolder(root, account.getValue(), selected, new Runnable() { public void run() {
			final ContentValues cv = new ContentValues(1);
			// Whatever folder the picker leaves in selected is written to every listed note in one
			// update.
			cv.put("folderId", selected.getValue());
			root.getContentResolver().update(PINotes.CONTENT_URI, cv, "_id IN (" +
					TextUtils.join(",", ids) + ")", null);
			Sync.triggerSync(root, "account_type!=0");
			
			if(onChange != null)
				onChange.run();
		}});
	}
	
	/**
	 * Checks if the notes are stored in the same account
	 * and returns the account id, or -1 if none was found
	 * @param root Context
	 * @param ids An array of note ids to check
	 * @param account Argument to store the account
	 * @return True if all the notes are from the same account, false otherwise
	 */
	public static boolean checkSameAccount(final Context root, final ArrayList<String> ids, final LongArg account)
	{
		// Resets the output first, so an empty id list returns true with -1.
		account.setValue(-1);
		
		final BiMap<Long, Long> cals = PIContractUtils.getCalendarAccounts(root, false);
		for(String id : ids)
		{
			final ParcelableEntity e = PIContractUtils.getNote(root, 
					new String[] { "_id", "calendar_id" }, 
					Long.parseLong(id));
			final long cal = e.getEntityValues().getAsLong("calendar_id");
			// Notes whose calendar is missing from the calendar-to-account map are skipped and do
			// not count as a different account.
			if(!cals.containsKey(cal))
				continue;
			
			// The first known account becomes the reference. Example: notes whose calendars map to
			// accounts 2, 2 and 3 return false once the 3 is reached, with account left at 2.
			final long newAccount = cals.get(cal).longValue();
			if(account.getValue() == -1)
				account.setValue(newAccount);
			else if(account.getValue() != newAccount)
				return false;
		}
		return true;
	}
	
	// Note specific stuff
	public static void editAccount(final Activity root, ModelNote note)
	{
		final ArrayList<String> ids = new ArrayList<String>();
		// Reuses the list-based setAccount. The one-element list is local, so the id rewrite is
		// not seen by the caller.
		ids.add(note.getUniqueId());
		setAccount(root, ids, null);
	}

	public static void editTitle(final Activity root, ModelNote note)
	{
		final Intent i = new Intent(root, NoteEditActivity.class);
		// A null title is sent as an empty string. The edit activity is told not to accept an
		// empty result and to use plain editing.
		i.putExtra("note", (note.mTitle == null ? "" : note.mTitle.toString()));
		i.putExtra("allowEmpty", false);
		i.putExtra("richEdit", false);
		i.putExtra("cookie", note.getUniqueId());
		root.startActivityForResult(i, 136);
	}
	
	public static void editTitle(final Activity root, final long noteId, final String title)
	{
		final ContentValues cv = new ContentValues(1);
		cv.put("title", title);
		// Writes the title returned from the edit activity. Unlike most writes in this class, it
		// does not trigger a sync.
		root.getContentResolver().update(Uri.withAppendedPath(PINotes.CONTENT_URI, String.valueOf(noteId)), cv, null, null);
	}

	public static void editNote(final Activity root, final ModelNote note)
	{
		// The note body is read from the provider, not from the model, and the edit activity
		// starts with it. The result comes back under request code 142.
		final ParcelableEntity e = PIContractUtils.getNote(root, null, note.mId);
		final Intent i = new Intent(root, NoteEditActivity.class);
		i.putExtra("note", e.getEntityValues().getAsString("note"));
		i.putExtra("cookie", note.getUniqueId());
		root.startActivityForResult(i, 142);
	}
	
	public static void editNote(final Activity root, final long noteId, final String note)
	{
		final ContentValues cv = new ContentValues(1);
		cv.put("note", note);
		root.getContentResolver().update(Uri.withAppendedPath(PINotes.CONTENT_URI, String.valueOf(noteId)), cv, null, null);
	}

	public static void toggleStarred(final Activity root, final ModelNote note)
	{
		final ContentValues cv = new ContentValues(1);
		// Writes the opposite of the model's current starred state.
		cv.put("starred", note.isStarred() ? 0 : 1);
		root.getContentResolver().update(Uri.withAppendedPath(PINotes.CONTENT_URI, String.valueOf(note.mId)), cv, null, null);
	}

	public static void editTags(final Activity root, final ModelNote model)
	{
		final ArrayList<Long> selected = new ArrayList<Long>();
		// Only "_id" is requested for the entity, because just the tag sub-values are read. Their
		// tag_id values preselect the tag picker.
		final ParcelableEntity e = PIContractUtils.getNote(root, new String[] { "_id" }, 
				model.mId);
		for(ContentValues v : e.getSubValues(PINotesTags.CONTENT_URI))
		{
			long id = v.getAsLong("tag_id");
			selected.add(id);
		}
		ActionUtils.selectTags(root, selected, 
			new Runnable() { public void run() { 
				final ArrayList<String> ids = new ArrayList<String>();
				ids.add(String.valueOf(model.mId));
				ActionNote.setTags(root, ids, selected); }});
	}

	public static void deleteTags(final Activity root, final ModelNote model)
	{
		// Removes every tag link of the note directly, without a batch or a sync.
		root.getContentResolver().delete(PINotesTags.CONTENT_URI, "note_id=" + model.mId, null);
	}

	public static void editAttachments(final Activity root, final ModelNote model)
	{
		final ParcelableEntity e = PIContractUtils.getNote(root, null, 
				model.mId);
		// Opens the attachment editor for the full note entity, with the note's unique id as
		// cookie and request code 152.
		ActionUtils.editAttachments(root, e, model.getUniqueId(), 152);
	}

	public static void editAttachments(final Activity root, final long id, final ArrayList<ContentValues> attachmentChanges)
	{
		final ParcelableEntity e = PIContractUtils.getNote(root, null, id);
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final ContentResolver cr = root.getContentResolver();
		// The note's calendar_id is mapped through the calendar-to-account map to get the account
		// that the attachment operations are saved under.
		final BiMap<Long, Long> accounts = PIContractUtils.getCalendarAccounts(root, false);
		final long accountId = accounts.get(e.getEntityValues().getAsLong("calendar_id"));
		BaseEditorActivity.saveAttachments(cr, attachmentChanges, String.valueOf(id), 
			1, false, accountId, ops);
		
		try
		{
			// The batch is applied only if saveAttachments produced any operations. A failure is
			// only logged.
			if(ops.size() != 0)
				cr.applyBatch("com.gardaza.data", ops);
		}
		catch(Exception e2)
		{
			PI.log(e2);
		}
		
		// Clear the cached attachment data
		ModelNote.resetAttachments();
	}

	public static void editFolder(final Activity root, final ModelNote model)
	{
		final ArrayList<String> ids = new ArrayList<String>();
		ids.add(String.valueOf(model.mId));
		// The note's current folder is used as the picker's preselection.
		setFolder(root, ids, model.mFolderId, null);
	}
	
	public static void exportToFile(final Activity root, final ModelNote note)
	{
		// The export goes to the app's external files directory and is always written as an .mp4
		// file.
		final String dir = root.getExternalFilesDir(null).getAbsolutePath();
		String fileName = note.getTitle();
		
		// Replace illegal characters with _
		for(char c : FILE_NAME_RESERVED)
			fileName = fileName.replace(c, '_');
		
		// Find a file name that does not exist
		File file = new File(dir + "/" + fileName + ".mp4");
		int i = 1;
		// Appends a counter until the name is free. Example: title "a/b" becomes "a_b.mp4", then
		// "a_b-1.mp4", then "a_b-2.mp4".
		while(file.exists())
		{
			file = new File(dir + "/" + fileName + "-" + i + ".mp4");
			i++;
		}

		final String src = note.getVoiceAttachmentUri(root);
		
        try 
        {
    		// The nested try/finally blocks close the output stream, the input stream and the file
    		// descriptor in reverse order of opening, even when the copy throws.
    		file.createNewFile();
    		// Get the ContentResolver
    		final ContentResolver cr = root.getContentResolver();
    		// Get the parcelable file descriptor for the voice attachment
    		ParcelFileDescriptor pfd = cr.openFileDescriptor(Uri.parse(src), "r");
    		try
    		{
    			// Open the streams
    			final FileInputStream  fis = new FileInputStream(pfd.getFileDescriptor());
    			try
    			{
    				final FileOutputStream fos = new FileOutputStream(file);
    				try
    				{
    					// Copy contents to external file
    					Utils.streamCopy(fis, fos);
    				}
    				finally
    				{
    					fos.close();
    				}
    			}
    			finally
    			{
    				// Close streams and parcelable file descriptor
    				fis.close();
    			}
    		}
    		finally
    		{
    			pfd.close();
    		}
    		
    		// The success dialog appears only after the copy finishes. Any exception along the way
    		// is logged instead, and no dialog is shown.
    		Utils.showOkDialog(root, R.string.title_export_finished, String.format(
    				root.getString(R.string.message_export_finished, fileName, "GardaZa")));
        } catch (Exception e) {
        	GardaZaLog.logError("PIA3", "Note export exception", e);
        }
	}
	
	public static void pin(final Activity root, final ModelNote model)
	{
		final Intent i = new Intent(root, DateTimeSelectionActivity.class);
		i.putExtra("mode", DateTimeSelectionActivity.MODE_NOTE_EDIT);
		i.putExtra("allowEmpty", true);
		// The picker starts with the current pin date. "time1" is set only when that date has a
		// non-zero time part.
		i.putExtra("date1", model.getPinDate());
		i.putExtra("time1", UtilsDate.hasNonZeroTime(model.getPinDate()));
		i.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(i, 502);
	}
	
	public static void processPin(final Activity root, final Bundle b)
	{
		final ArrayList<String> ids = new ArrayList<String>();
		ids.add(b.getString("cookie"));
		// Reads back the cookie and date that pin sent and that the picker returned.
		long date = b.getLong("date1");
		
		// If we are not given a time, pin to the start of the day
		if(!b.getBoolean("time1"))
			date = UtilsDate.truncateDate(date);
		
		justPin(root, ids, date);
	}
	
	public static void complete(Context root, ModelNote model)
	{
		final ContentResolver cr = root.getContentResolver();
		final ContentValues cv = new ContentValues(1);
		// Toggles completion: an open note gets the current time, and a completed note is reset to
		// 0.
		cv.put("completedDate", model.mCompletedDate == 0 ? System.currentTimeMillis() : 0);
		cr.update(ContentUris.withAppendedId(PINotes.CONTENT_URI, model.mId), cv, null, null);
		Sync.triggerSync(root, "account_type!=0");
	}

	public static void justPin(final Activity root, final ArrayList<String> ids, long pin)
	{
		if(ids.size() == 0)
			return;
		
		final ContentResolver cr = root.getContentResolver();
		final ContentValues cv = new ContentValues(1);
		cv.put("pinDate", pin);
		// Every listed note gets the same pinDate in one update.
		cr.update(PINotes.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
		Sync.triggerSync(root, "account_type!=0");
	}

	public static void justPinNDays(final Activity root, final ArrayList<String> ids, int days)
	{
		if(ids.size() == 0)
			return;
		
		final ContentResolver cr = root.getContentResolver();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Each note is shifted from its own stored pinDate, so the rows are read first and updated
		// one by one in a single batch.
		Cursor c = cr.query(PINotes.CONTENT_URI, new String[] {"_id", "pinDate"}, "_id IN (" +
				TextUtils.join(",", ids) + ")", null, null);

		final Time t = new Time();
		
		if(c != null)
		{
			while(c.moveToNext())
			{
				String id = c.getString(0);
				long pinDate = c.getLong(1);
				
				// Unpinned notes keep 0 but are still written back.
				if(pinDate != 0)
				{
					t.set(pinDate);
					// Time.normalize carries day overflow into the month and year. Example: 30
					// January plus 3 days gives monthDay 33, which normalizes to 2 February in a
					// non-leap year. A negative days value moves the date backwards.
					t.monthDay += days;
					pinDate = t.normalize(true);
				}
			
				final ContentValues cv = new ContentValues(1);
				cv.put("pinDate", pinDate);
				ops.add(ContentProviderOperation.newUpdate(
						Uri.withAppendedPath(PINotes.CONTENT_URI, id)).withValues(cv).build());
			}
			c.close();
		}
		try
		{
			if(ops.size() != 0)
				cr.applyBatch("com.gardaza.data", ops);
		}
		catch(Exception e)
		{
			PI.log(e);
		}
		Sync.triggerSync(root, "account_type!=0");
	}
}
