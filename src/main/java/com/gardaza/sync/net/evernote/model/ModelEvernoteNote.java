/*
 * Moves notes between the local notes provider and an Evernote note store in both directions.
 * syncNotes drives the pass: it applies server deletions and fetches each changed server note,
 * converts it with saveToDevice and contentServerToDevice, then stores its tags and, for notes new
 * to the device, its image and PDF resources. When asked, it then pushes local deletions and dirty
 * rows, converted by loadFromDevice and contentDeviceToServer. The engine's folder and tag indexes
 * map server notebook guids and tag names to local ids. saveTagsToDevice adds each tag it creates
 * to the tag index, so later notes in the same pass reuse it.
 */
package com.gardaza.sync.net.evernote.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Resource;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.evernote.EvernoteSyncEngine;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class ModelEvernoteNote {

	/**
	 * Notes URI flagged as a sync-adapter caller; every note query, insert, update and delete in
	 * this class goes through it or a child path built from it.
	 */
	static Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter(
			"caller_is_syncadapter", "true").build();

	/**
	 * Columns read for each dirty note before loadFromDevice converts it; they cover every key
	 * loadFromDevice reads from the row.
	 */
	static public final String[] PROJECTION_NOTE = new String[] {
			"_id",
			"_sync_id",
			"title",
			"note",
			"folderId",
			"pinDate",
			"completedDate",
			"createdDate",
			"modifiedDate",
			"reminderAdded"};

	/**
	 * Fills values from a server note. Reminder fields the server leaves unset are stored as 0,
	 * and dirty is set to 0 to mark the row as matching the server.
	 */
	private static void saveToDevice(EvernoteSyncEngine engine, Note note,
			ContentValues values) {
		values.put("title", note.getTitle());
		
		String content = contentServerToDevice(note.getContent());
		values.put("note", content);

		if (note.getAttributes() != null && note.getAttributes().isSetReminderTime()) {
			// Only the reminder time is rounded to five minutes; the done time and order are
			// stored as received.
			long roundedDate = roundTime(note.getAttributes().getReminderTime());
			values.put("pinDate", roundedDate);
		} else {
			values.put("pinDate", 0);
		}

		if (note.getAttributes() != null && 
				note.getAttributes().isSetReminderDoneTime()) {
			values.put("completedDate", 
					note.getAttributes().getReminderDoneTime());
		}
		else {
			values.put("completedDate", 0);
		}

		if (note.getAttributes() != null && note.getAttributes().isSetReminderOrder()) {
			values.put("reminderAdded",
					note.getAttributes().getReminderOrder());
		}
		else {
			values.put("reminderAdded", 0);	
		}
		
		values.put("_sync_id", note.getGuid());
		
		// Stays 0 (no folder) when the notebook guid is the account's default, is missing from the
		// folder index, or when reading the default notebook throws a JSON error.
		long folderID = 0;
		
		String notebook = note.getNotebookGuid();

		// the default notebook maps to no folder
		if (!notebook.isEmpty()) {
			try {
				if (!engine.mAccount.mExtraParams.has("defaultNotebook") ||
						!notebook.equals(engine.mAccount.mExtraParams.getString("defaultNotebook"))) {
					if (engine.mFolderIndex.containsKey(notebook)) {
						folderID = engine.mFolderIndex.get(notebook);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		values.put("folderId", folderID);
		values.put("createdDate", note.getCreated());
		values.put("modifiedDate", note.getUpdated());
		values.put("dirty", 0);
	}
	
	/**
	 * Fills note from a local row and returns true when the row has no sync id, meaning the note
	 * must be created on the server rather than updated. The title is trimmed and the body wrapped
	 * as ENML. Tag names are read only when syncTags is true; otherwise the note's tag list stays
	 * unset.
	 */
	private static boolean loadFromDevice(EvernoteSyncEngine engine,
			ContentValues values, Note note, boolean syncTags) {
		String guid = values.getAsString("_sync_id");
		if (!TextUtils.isEmpty(guid)) {
			note.setGuid(guid);
		}

		note.setTitle(values.getAsString("title").trim());

		String content = contentDeviceToServer(values.getAsString("note"));
		note.setContent(content);

		if (note.getAttributes() == null) {
			note.setAttributes(new NoteAttributes());
		}
		note.getAttributes()
				.setReminderTime(values.getAsLong("pinDate"));
		note.getAttributes().setReminderDoneTime(
				values.getAsLong("completedDate"));
		note.getAttributes().setReminderOrder(
				values.getAsLong("reminderAdded"));

		long folderID = values.getAsLong("folderId");
		String notebook = null;
		
		// A folder id that is 0 or no longer in the folder index falls back to the account's
		// default notebook; if none is configured, the notebook guid is left unset on the note.
		if (folderID != 0 && engine.mFolderIndex
				.containsValue(folderID)) {
			notebook = engine.mFolderIndex.getKeyByValue(folderID);
		}
		else {
			if (engine.mAccount.mExtraParams.has("defaultNotebook")) {
				try {
					notebook = engine.mAccount.mExtraParams.getString("defaultNotebook");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (notebook != null) {
			note.setNotebookGuid(notebook);
		}

		note.setCreated(values.getAsLong("createdDate"));
		note.setUpdated(values.getAsLong("modifiedDate"));
		if (syncTags) {
			note.setTagNames(loadTagsFromDevice(engine,
					values.getAsLong("_id")));
		}

		return TextUtils.isEmpty(guid);
	}

	/**
	 * Returns true if at least one create, update or delete reached the server. Server changes are
	 * written first and clear the dirty flag, so a note changed on both sides ends with the server
	 * copy before local changes are collected. Deletions in both directions are skipped on the
	 * first sync.
	 */
	public static boolean syncNotes(EvernoteSyncEngine engine,
			NoteStore.Client noteStoreClient, List<String> modifiedNoteGuids,
			List<String> deletedNoteGuids, boolean syncLocal, boolean firstSync) {

		boolean wroteToServer = false;
		// Tag syncing defaults to on; only an explicit false in the account extras turns it off.
		boolean skipTags = !engine.mAccount.mExtraParams.optBoolean("syncTags", true);

		ContentResolver resolver = engine.mCtx.getContentResolver();

		// Each server deletion removes only rows with that sync id in this account's note
		// calendar.
		if (!firstSync) {
			for (String guid : deletedNoteGuids) {
				resolver.delete(
						uri,
						"_sync_id"
								+ " = ? AND " + "calendar_id"
								+ "=" + engine.mAccount.mNoteCalendarId,
						new String[] { guid });
			}
		}

		if (modifiedNoteGuids.size() != 0) {
			// Built once, before the loop, from the note-tag link table as note id to tag ids;
			// saveTagsToDevice diffs each note's server tags against this snapshot.
			HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils
					.buildTagIndex(engine.mCtx.getContentResolver(),
							PIContract.PINotesTags.CONTENT_URI,
							"note_id",
							"tag_id", null);

			for (String guid : modifiedNoteGuids) {
				long localId = 0;

				Cursor item = resolver.query(uri, new String[] { "_id" },
						"_sync_id" + " = ? AND " + "calendar_id"
								+ "=" + engine.mAccount.mNoteCalendarId,
						new String[] { guid }, null);
				if (item != null) {
					if (item.getCount() > 0) {
						item.moveToFirst();
						localId = item.getLong(0);
					}
					item.close();
				}
				boolean isNew = (localId == 0);
				
				try {
					// Content is always fetched, but resource data only for notes not yet on the
					// device, matching the later saveResourcesToDevice call that runs only for new
					// notes.
					Note note = noteStoreClient.getNote(
							engine.mAccount.mPassword, guid, true, isNew, false,
							false);
					ContentValues values = new ContentValues();
					saveToDevice(engine, note, values);
					values.put("calendar_id", engine.mAccount.mNoteCalendarId);
					Uri updatedItem;

					if (localId == 0) {
						updatedItem = resolver.insert(uri, values);
						if (updatedItem != null) {
							// The new row id is the last segment of the returned URI; if insert
							// returns null, localId stays 0 and tags and resources are skipped.
							localId = Long.parseLong(updatedItem
									.getLastPathSegment());
						}
					}
					else {
						updatedItem = uri.buildUpon().appendPath(localId + "").build();
						resolver.update(updatedItem,
								values, null, null);
					}

					if (localId != 0 && !skipTags) {
						saveTagsToDevice(
								engine,
								localId,
								noteStoreClient.getNoteTagNames(
										engine.mAccount.mPassword, guid), tagIndex);
					}
					if (localId != 0 && isNew) {
						saveResourcesToDevice(engine, localId,
								note.getResources());
					}

				} catch (Exception e) {
					// A failing note is logged and skipped, so the remaining guids still sync.
					e.printStackTrace();
				}
			}
		}

		if (syncLocal) {
			ArrayList<ParcelableEntity> modifiedNotes = SyncUtils
					.getModifiedNotes(resolver, PROJECTION_NOTE, engine.mAccount.mNoteCalendarId);
			if (!firstSync) {
				ArrayList<String> deleted = SyncUtils.getDeletedNotes(resolver, engine.mAccount.mNoteCalendarId);
				for (String guid : deleted) {
					try {
						noteStoreClient.deleteNote(engine.mAccount.mPassword, guid);
						resolver.delete(uri, "_sync_id" + " = ? AND "
								+ "calendar_id" + "=" + engine.mAccount.mNoteCalendarId
								, new String [] { guid });
						wroteToServer = true;
					} catch (Exception e) {
						GardaZaLog.logVerbose("PIA3", "Delete ex", e);
					}
				}
			}
			for (ParcelableEntity item : modifiedNotes) {
				boolean isCreate = false;
				Note note = new Note();
				isCreate = loadFromDevice(engine, item.getEntityValues(), note, !skipTags);
				Uri updateEntity = uri.buildUpon().appendPath(item.getEntityValues().getAsString("_id")).build();

				ContentValues values = new ContentValues();
				// Dirty is cleared only after the server call succeeds; on an exception the row
				// stays dirty and is retried on a later sync.
				values.put("dirty", 0);

				if (isCreate) {
					try {
						// The returned note carries the server guid, stored as the sync id so the
						// next push updates instead of creating again.
						note = noteStoreClient.createNote(engine.mAccount.mPassword, note);
						values.put("_sync_id", note.getGuid());
						resolver.update(updateEntity, values, null, null);
						wroteToServer = true;
					} catch (Exception e) {
						GardaZaLog.logVerbose("PIA3", "Create ex", e);
						GardaZaLog.logVerbose("PIA3", "title=" + note.getTitle());
					}
				}
				else {
					try {
						noteStoreClient.updateNote(engine.mAccount.mPassword, note);
						resolver.update(updateEntity, values, null, null);
						wroteToServer = true;
					} catch (Exception e) {
						GardaZaLog.logVerbose("PIA3", "Update ex", e);
					}
				}
			}
		}
		return wroteToServer;
	}

	/**
	 * Turns device HTML into ENML. Every <br> becomes <br/>. Content that already starts with an
	 * XML declaration passes through unchanged, a bare en-note element only gains the XML and
	 * DOCTYPE header, and anything else is wrapped in an en-note element.
	 */
	private static String contentDeviceToServer(String content) {
		content = content.replace("<br>", "<br/>");

		if (content.startsWith("<?xml")) {
			return content;
		}

		if (content.startsWith("<en-note")) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
					+ content;
		}

		// The text between "<div" and the final "</div>" is kept, so <div class="x">hi</div>
		// becomes <en-note class="x">hi</en-note> and the outer div's attributes move onto
		// en-note.
		if (content.startsWith("<div") && content.endsWith("</div>") && isSingleDiv(content)) {
			content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note"
					+ content.substring(4, content.length() - 6) + "</en-note>";
		} else {
			content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
					+ content + "</en-note>";
		}

		return content;

	}

	/**
	 * Returns true when the first top-level div closes exactly at the end of the string. For
	 * example, <div><div>a</div></div> gives true, while <div>a</div><div>b</div> gives false
	 * because depth returns to 0 before the end. Any text starting with <div counts as an opening
	 * tag.
	 */
	private static boolean isSingleDiv(String content) {
		int depth = 0;
		int i = 0;
		while (i < content.length()) {
			if (content.startsWith("<div", i)) {
				depth++;
				i += 4;
			} else if (content.startsWith("</div>", i)) {
				depth--;
				i += 6;
				if (depth == 0) {
					return i == content.length();
				}
			} else {
				i++;
			}
		}
		return false;
	}

	/**
	 * Drops everything before the first <en-note, such as the XML declaration and DOCTYPE, and
	 * renames every en-note occurrence to div, so <en-note>x</en-note> becomes <div>x</div>.
	 * Content without en-note is returned unchanged.
	 */
	private static String contentServerToDevice(String content) {
		int index = content.indexOf("<en-note");
		if (index == -1) {
			return content;
		}
		String bodyContent = content.substring(index);
		bodyContent = bodyContent.replaceAll("en-note", "div");
		return bodyContent;
	}

	/**
	 * Resolves the server tag names to local ids, creating any unknown tags, then makes the note's
	 * link rows match that set in one batch.
	 */
	private static void saveTagsToDevice(EvernoteSyncEngine engine, long noteID,
			List<String> tags, HashMap<Long, ArrayList<Long>> tagIndex) {
		final ContentResolver resolver = engine.mCtx.getContentResolver();
		
		ArrayList<Long> newTagIDs = new ArrayList<Long>();

		if (tags != null) {
			for (String name : tags) {
				name = name.trim();
				if (engine.mTagIndex.containsKey(name)) {
					newTagIDs.add(engine.mTagIndex.get(name));
				} else {
					Uri tagUri = PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter(
									"caller_is_syncadapter",
									"true")
							.appendQueryParameter(
									"account_id",
									engine.mAccount.mId + "")
							.build();

					ContentValues newTag = new ContentValues();
					newTag.put("tag_title", name);
					newTag.put("tag_color",
							Utils.getNewColor(engine.mCtx,
									PIContract.PITags.CONTENT_URI,
									"tag_color"));

					// A new tag gets a color from Utils.getNewColor and is added to the engine's
					// tag index, so a later note naming the same tag reuses this id.
					long id = Long.parseLong(resolver.insert(tagUri,
							newTag).getLastPathSegment());
					
					engine.mTagIndex.put(name, id);

					newTagIDs.add(id);
				}
			}
		}
		
		ArrayList<Long> currentTagIDs;
		
		if (tagIndex.containsKey(noteID)) {
			currentTagIDs = tagIndex.get(noteID);
		}
		else {
			currentTagIDs = new ArrayList<Long>();
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		// Links in the server list but not in the snapshot are inserted; links in the snapshot but
		// not in the server list are deleted. A null or empty tag list therefore removes every
		// link of the note.
		for (long tagID: newTagIDs) {
			if (!currentTagIDs.contains(tagID)) {
				ContentValues newTag = new ContentValues();
				newTag.put("tag_id", tagID);
				newTag.put("note_id", noteID);
				operations.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI)
						.withValues(newTag).build());
			}
		}
		for (long tagID: currentTagIDs) {
			if (!newTagIDs.contains(tagID)) {
				operations.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
						.withSelection("tag_id" + "=" + tagID
						+ " AND " + "note_id" + "=" + noteID, null).build());
			}
		}
		
		// All link changes go in one batch on the com.gardaza.data authority; a failure is logged
		// and not rethrown.
		try {
			if (operations.size() != 0) { 
				resolver.applyBatch("com.gardaza.data", operations);
			}
		}
		catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	/**
	 * Rounds to the nearest five minutes (300000 ms), with halves going up: 449999 gives 300000
	 * and 450000 gives 600000.
	 */
	private static long roundTime(long time) {
		long delta = (5 * 60 * 1000);
		return ((time + delta / 2) / delta) * delta;
	}

	/**
	 * Each saved resource is written to a new randomly named file through the attachments file
	 * URI, then an attachment row links it to the note with parent_type 1. seq counts only
	 * resources actually saved, so for [image, text, pdf] the image gets 0 and the PDF 1.
	 */
	private static void saveResourcesToDevice(EvernoteSyncEngine engine, long noteID, List<Resource> resources) {
		if (resources == null) {
			return;
		}
		int seq = 0;
		for (Resource resource : resources) {
			// only images and PDFs are saved as attachments
			boolean saveAttachment = false;
			
			ContentValues attachment = new ContentValues();
			String mime = resource.getMime();

			if (mime.startsWith(MIME_IMAGE)) {
				attachment.put("type", 1);
				saveAttachment = true;
			}
			else if (mime.equals(MIME_PDF)) {
				attachment.put("type", 100);
				saveAttachment = true;
			}
			
			if (saveAttachment) {
				String fileName = UUID.randomUUID().toString();

				Uri path = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon()
						.appendPath(fileName).build();

				final ContentResolver resolver = engine.mCtx.getContentResolver();

				ParcelFileDescriptor fileDescriptor = null;
				FileOutputStream fileOutputStream = null;
				try
				{
					fileDescriptor = resolver.openFileDescriptor(path, "rw");

					fileOutputStream = new FileOutputStream(
							fileDescriptor.getFileDescriptor());

					fileOutputStream.write(resource.getData().getBody());

					fileOutputStream.close();
					fileDescriptor.close();
				}
				catch (Exception e)
				{
					GardaZaLog.logError("PIA3", "Photo save exception", e);
					if (fileOutputStream != null) {
						try { fileOutputStream.close(); } catch (Exception ignored) { }
					}
					if (fileDescriptor != null) {
						try { fileDescriptor.close(); } catch (Exception ignored) { }
					}
					// Clearing path means no attachment row is inserted for a file that failed to
					// write.
					path = null;
				}

				if (path != null) {
					final String attachmentFilePath = path.toString();

					attachment.put("data_uri", attachmentFilePath);
					attachment.put("parent_id", noteID);
					attachment.put("parent_type", 1);
					attachment.put("seq", seq);
					attachment.put("account_id", engine.mAccount.mId);

					resolver.insert(PIContract.PIAttachments.CONTENT_URI, attachment);

					seq++;
				}
			}
		}
	}

	/**
	 * Looks up the note's tag ids in the link table and maps each to a name through the engine's
	 * tag index, skipping ids the index doesn't hold. Returns null instead of an empty list when
	 * no names are found.
	 */
	private static ArrayList<String> loadTagsFromDevice
		(EvernoteSyncEngine engine, long noteID) {

		ContentResolver resolver = engine.mCtx.getContentResolver();
		ArrayList<String> tags = null;
		Cursor tagsWithNote = resolver.query(
				PIContract.PINotesTags.CONTENT_URI,
				new String[] {"tag_id"},
				"note_id" + "=" + noteID,
				null, null);
		if (tagsWithNote != null) {
			if (tagsWithNote.moveToFirst()){
				tags = new ArrayList<String>();
				do {
					long tagId = tagsWithNote.getLong(0);
					if (engine.mTagIndex.containsValue(tagId)) {
						tags.add(engine.mTagIndex.getKeyByValue(tagId));
					}
				}
				while (tagsWithNote.moveToNext());
			}

			tagsWithNote.close();
		}

		if (tags == null || tags.size() != 0) {
			return tags;
		}

		return null;
	}

	/**
	 * Matched by prefix, so every image subtype counts as an image attachment.
	 */
	private static final String MIME_IMAGE = "image/";
	private static final String MIME_PDF = "application/pdf";

}
