/*
 * Helpers over the PIContract content provider. They decode an image from a content URI, map sync
 * accounts to calendar ids, and translate between local _id and _sync_id. Single rows are loaded
 * as ParcelableEntity through getEntity, with a per-type IteratorCreator that turns the cursor
 * into an entity. commitTask and commitNote insert a new parent row at once so its id can be
 * written into its sub-rows, then queue the sub-row inserts in a caller-owned operation list that
 * the caller must apply afterwards. The remove helpers strip sync and view columns from entities
 * in place.
 */
package com.gardaza.contract.provider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity.NamedContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;

import java.util.ArrayList;

public class PIContractUtils {
	
	/**
	 * Opens the URI read-only, decodes the bitmap from the descriptor and closes the descriptor.
	 * Any exception, including a null descriptor from the resolver, is logged and the method
	 * returns null.
	 */
	public static Bitmap getImageByUri(ContentResolver resolver, String uri) {
		Bitmap image = null;
		try {
			final Uri smallImage = Uri.parse(uri);
			final ParcelFileDescriptor imageFd = resolver.openFileDescriptor(smallImage, "r");
			image = BitmapFactory.decodeFileDescriptor(imageFd.getFileDescriptor());
			imageFd.close();
		} catch(Exception e) {
			Log.e("PI3", "Drawing load exception", e);
		}
		return image;
	}
	
	// Maps the task or note calendar id of each sync account to the account id.
	public static BiMap<Long, Long> getCalendarAccounts(Context context, boolean isTaskAccs) {
		// Keys are the calendar column (cursor index 1) and values are the account _id (index 0).
		// For example, a row with _id 3 and taskCalendarId 12 gives put(12, 3), and
		// getKeyByValue(3) gives back 12. If two accounts share a calendar id, the later row wins.
		final BiMap<Long, Long> accounts = new BiMap<Long, Long>();
		final Cursor c = context.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI,
				new String[] { "_id", isTaskAccs ? "taskCalendarId" : "noteCalendarId" },
				null, null, null);
		// A null or empty cursor yields an empty map.
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					accounts.put(c.getLong(1), c.getLong(0));
				} while(c.moveToNext());
			}
			c.close();
		}
		
		return accounts;
	}
	
	public static String getSyncIdById(Context context, Uri contentUri, long id) {
		String syncId = null;
		// The id becomes an item path segment, so id 42 queries contentUri/42. The result is null
		// when the cursor is null or has no row, and the column value itself may also be null.
		final Cursor c = context.getContentResolver().query(Uri.withAppendedPath(contentUri, id + ""),
				new String[] { "_sync_id" }, null, null, null);
		if(c != null) {
			if(c.moveToFirst()) {
				syncId = c.getString(0);
			}
			c.close();
		}
		return syncId;
	}
	
	public static long getIdBySyncId(Context context, Uri contentUri, String syncId) {
		// 0 serves as the not-found result, for a null cursor or no matching row. When several
		// rows share the sync id, the first row returned is used.
		long id = 0;
		final Cursor c = context.getContentResolver().query(contentUri, new String[] { "_id" },
				"_sync_id=?", new String[] { syncId }, null);
		if(c != null) {
			if(c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}
		return id;
	}
	
	/**
	 * Each getter below delegates to getEntity and differs only in the base URI and the entity
	 * iterator used. The overloads that take a Uri let callers query a different base URI with the
	 * same row-to-entity conversion.
	 */
	public static ParcelableEntity getCalendar(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PICalendars.CONTENT_URI, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PICalendarEntity.newEntityIterator(c);
			}
		});
	}
	
	public static ParcelableEntity getTag(Context context, String[] projection, long id) {
		return getTag(context, PIContract.PITags.CONTENT_URI, projection, id);
	}
	public static ParcelableEntity getTag(Context context, Uri uri, String[] projection, long id) {
		return getEntity(context, uri, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PITagEntity.newEntityIterator(c);
			}
		});
	}
	public static ParcelableEntity getFolder(Context context, String[] projection, long id) {
		return getFolder(context, PIContract.PIFolders.CONTENT_URI, projection, id);
	}
	public static ParcelableEntity getFolder(Context context, Uri uri, String[] projection, long id) {
		return getEntity(context, uri, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PIFolderEntity.newEntityIterator(c);
			}
		});
	}
	public static ParcelableEntity getContext(Context context, String[] projection, long id) {
		return getContext(context, PIContract.PIContexts.CONTENT_URI, projection, id);
	}
	public static ParcelableEntity getContext(Context context, Uri uri, String[] projection, long id) {
		return getEntity(context, uri, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PIContextEntity.newEntityIterator(c);
			}
		});
	}
	public static ParcelableEntity getContact(Context context, long id) {
		// A null projection asks the provider for all columns.
		return getEntity(context, PIContract.PIContacts.CONTENT_URI, null, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PIContactEntity.newEntityIterator(c);
			}
		});
	}
	public static ParcelableEntity getSmartGroup(Context context, String[] projection, long id) {
		return getSmartGroup(context, PIContract.PISmartGroups.CONTENT_URI, projection, id);
	}
	public static ParcelableEntity getSmartGroup(Context context, Uri uri, String[] projection, long id) {
		return getEntity(context, uri, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PISmartGroupEntity.newEntityIterator(c);
			}
		});
	}
	/**
	 * This getter and the three below it pass the content resolver to their iterator, so the
	 * context is captured as a final variable by the anonymous class.
	 */
	public static ParcelableEntity getTask(final Context ctx, String[] projection, long id) {
		return getEntity(ctx, PIContract.PITasks.CONTENT_URI, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PITaskEntity.newEntityIterator(c, ctx.getContentResolver());
			}
		});
	}
	public static ParcelableEntity getTaskTemplate(final Context ctx, String[] projection, long id) {
		return getEntity(ctx, PIContract.PITaskTemplates.CONTENT_URI, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PITaskTemplateEntity.newEntityIterator(c, ctx.getContentResolver());
			}
		});
	}
	public static ParcelableEntity getEventTemplate(final Context ctx, String[] projection, long id) {
		return getEntity(ctx, PIContract.PIEventTemplates.CONTENT_URI, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PIEventTemplateEntity.newEntityIterator(c, ctx.getContentResolver());
			}
		});
	}
	public static ParcelableEntity getNote(final Context ctx, String[] projection, long id) {
		return getEntity(ctx, PIContract.PINotes.CONTENT_URI, projection, id, new IteratorCreator() {
			@Override public ParcelableEntityIterator create(Cursor c) {
				return PIContract.PINoteEntity.newEntityIterator(c, ctx.getContentResolver());
			}
		});
	}
	
	/**
	 * Keeps getEntity independent of row type. getEntity closes only the returned iterator and
	 * never the cursor directly, so the iterator's close must release it.
	 */
	public interface IteratorCreator {
		ParcelableEntityIterator create(Cursor c);
	}
	
	// Returns an empty entity when the row could not be loaded.
	public static ParcelableEntity getEntity(Context context, Uri baseUri, String[] projection, long id,
			IteratorCreator creator) {
		// Only the first entity is taken, and any further rows are ignored.
		ParcelableEntity entity = null;
		final Cursor c = context.getContentResolver().query(Uri.withAppendedPath(baseUri, id + ""),
				projection, null, null, null);
		if(c != null) {
			final ParcelableEntityIterator iter = creator.create(c);
			if(iter.hasNext()) {
				entity = iter.next();
			}
			iter.close();
		}
		// Callers therefore never receive null. A missing row shows up as an entity with empty
		// values and no sub-values.
		if(entity == null) {
			entity = new ParcelableEntity();
		}
		return entity;
	}
	
	public static boolean isCalendarVisible(Context context, long id) {
		// Returns true only when the visible column equals 1. A missing row, a missing or null
		// column, or values such as 0 or 2 give false.
		final ParcelableEntity calentity = getCalendar(context, new String[] { "_id", "visible" }, id);
		if(calentity == null) {
			return false;
		} else if(calentity.getEntityValues() == null) {
			return false;
		} else if(calentity.getEntityValues().get("visible") == null) {
			return false;
		} else {
			return calentity.getEntityValues().getAsInteger("visible") == 1;
		}
	}
	
	
	public static long commitTask(ContentResolver resolver, ParcelableEntity entity, ArrayList<ContentProviderOperation> ops) {
		final long id;
		// Without an _id, the task row is inserted now, and its new id is the last path segment of
		// the returned URI, so .../57 becomes 57. That id is written into attachment, reminder and
		// location sub-rows as parent_id and into tag links as task_id. Each sub-row, including
		// those of other URIs left unchanged, becomes an insert operation appended to ops. With an
		// _id present, nothing is inserted or queued and the existing id is returned.
		if(entity.getEntityValues().get("_id") == null) {
			final Uri localUri = resolver.insert(PIContract.PITasks.CONTENT_URI, entity.getEntityValues());
			final String id_s = localUri.getLastPathSegment();
			for(NamedContentValues subentity : entity.getSubValues()) {
				// The sub-row ContentValues are modified in place, so the entity itself gains
				// these foreign keys.
				if(subentity.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
					subentity.values.put("parent_id", id_s);
				} else if(subentity.uri.equals(PIContract.PITasksTags.CONTENT_URI)){
					subentity.values.put("task_id", id_s);
				} else if(subentity.uri.equals(PIContract.PIReminders.CONTENT_URI)) {
					subentity.values.put("parent_id", id_s);
				} else if(subentity.uri.equals(PIContract.PILocations.CONTENT_URI)) {
					subentity.values.put("parent_id", id_s);
				} 
				ops.add(ContentProviderOperation.newInsert(subentity.uri).withValues(subentity.values).build());
			}
			// This needs a non-null URI with a numeric last segment; otherwise the exception
			// reaches the caller.
			id = Long.parseLong(id_s);
		} else {
			id = entity.getEntityValues().getAsLong("_id");
		}
		return id;
	}
	
	public static long commitNote(ContentResolver resolver, ParcelableEntity entity, ArrayList<ContentProviderOperation> ops) {
		final long id;
		// Works like commitTask, except only attachments (parent_id) and note tag links (note_id)
		// receive the new id. Sub-rows of other URIs are queued unchanged.
		if(entity.getEntityValues().get("_id") == null) {
			final Uri localUri = resolver.insert(PIContract.PINotes.CONTENT_URI, entity.getEntityValues());
			final String id_s = localUri.getLastPathSegment();
			for(NamedContentValues subentity : entity.getSubValues()) {
				if(subentity.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
					subentity.values.put("parent_id", id_s);
				} else if(subentity.uri.equals(PIContract.PINotesTags.CONTENT_URI)){
					subentity.values.put("note_id", id_s);
				}
				ops.add(ContentProviderOperation.newInsert(subentity.uri).withValues(subentity.values).build());
			}
			id = Long.parseLong(id_s);
		} else {
			id = entity.getEntityValues().getAsLong("_id");
		}
		return id;
	}
	
	/**
	 * Removes _sync_id from the main values and from location, attachment and reminder sub-rows,
	 * in place. Tag-link and other sub-rows keep their values.
	 */
	public static void removeTaskSyncFields(ParcelableEntity entity) {
		entity.getEntityValues().remove("_sync_id");
		for(NamedContentValues ncv : entity.getSubValues()) {
			if(PIContract.PILocations.CONTENT_URI.equals(ncv.uri)) {
				ncv.values.remove("_sync_id");
			} else if(PIContract.PIAttachments.CONTENT_URI.equals(ncv.uri)) {
				ncv.values.remove("_sync_id");
			} else if(PIContract.PIReminders.CONTENT_URI.equals(ncv.uri)) {
				ncv.values.remove("_sync_id");
			}
		}
	}
	
	public static void removeNoteSyncFields(ParcelableEntity entity) {
		entity.getEntityValues().remove("_sync_id");
		for(NamedContentValues ncv : entity.getSubValues()) {
			if(PIContract.PILocations.CONTENT_URI.equals(ncv.uri)) {
				ncv.values.remove("_sync_id");
			} else if(PIContract.PIAttachments.CONTENT_URI.equals(ncv.uri)) {
				ncv.values.remove("_sync_id");
			} else if(PIContract.PIReminders.CONTENT_URI.equals(ncv.uri)) {
				ncv.values.remove("_sync_id");
			}
		}
	}
	
	/**
	 * Removing an absent key has no effect, so this works on partial value sets. The note variant
	 * below leaves the context columns in place.
	 */
	public static void removeTaskViewFields(ContentValues taskCv) {
		taskCv.remove("visible");
		taskCv.remove("calendar_color");
		taskCv.remove("tag_color");
		taskCv.remove("tag_icon");
		taskCv.remove("context_title");
		taskCv.remove("context_icon");
		taskCv.remove("folder_title");
	}
	
	public static void removeNoteViewFields(ContentValues noteCv) {
		noteCv.remove("visible");
		noteCv.remove("calendar_color");
		noteCv.remove("tag_color");
		noteCv.remove("tag_icon");
		noteCv.remove("folder_title");
	}
}
