/*
 * Reads local folder, context, task, note and tag rows from the content provider to prepare a
 * sync. It builds three kinds of result: maps from sync id to local id, lists of locally changed
 * rows as entities, and lists of sync ids of rows marked deleted. Every query limits rows to one
 * account. Folders and contexts do this with their own account column, tasks and notes with
 * calendar_id, and tags with an account_id URI parameter. The change and deletion queries add
 * caller_is_syncadapter=true to the URI. Each method opens its own cursor and closes it, or closes
 * the iterator wrapping it, before returning.
 */
package com.gardaza.contract.shared;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.gardaza.contract.provider.PIContract.PIContextEntity;
import com.gardaza.contract.provider.PIContract.PIContexts;
import com.gardaza.contract.provider.PIContract.PIFolderEntity;
import com.gardaza.contract.provider.PIContract.PIFolders;
import com.gardaza.contract.provider.PIContract.PINoteEntity;
import com.gardaza.contract.provider.PIContract.PINotes;
import com.gardaza.contract.provider.PIContract.PITagEntity;
import com.gardaza.contract.provider.PIContract.PITags;
import com.gardaza.contract.provider.PIContract.PITaskEntity;
import com.gardaza.contract.provider.PIContract.PITasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SyncUtils {

    /**
     * Column 0 is read as the sync id and column 1 as the local id, so callers must project in
     * that order. A null cursor yields an empty map, and an empty cursor skips the loop but is
     * still closed.
     */
    public static BiMap<String, Long> buildIndexAndCloseCursor(Cursor cursor) {
        BiMap<String, Long> map = new BiMap<String, Long>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    long localId = cursor.getLong(1);
                    map.put(syncId, localId);
                } while (cursor.moveToNext());
            }
            // The cursor is closed here, so callers hand over ownership and must not use it
            // afterwards.
            cursor.close();
        }
        return map;
    }

    public static BiMap<String, Long> buildFolderIndex(ContentResolver resolver, long calendarId) {
        // The calendarId argument is matched against folder_account_id, so only that account's
        // folders are indexed.
        String query = "folder_account_id=" + calendarId;
        // The projection lists _sync_id before _id to match the column order that
        // buildIndexAndCloseCursor expects.
        Cursor cursor = resolver.query(PIFolders.CONTENT_URI, new String[] { "_sync_id", "_id" }, query, null, null);
        return buildIndexAndCloseCursor(cursor);
    }

    public static BiMap<String, Long> buildContextIndex(ContentResolver resolver, long calendarId) {
        String query = "context_account_id=" + calendarId;
        Cursor cursor = resolver.query(PIContexts.CONTENT_URI, new String[] { "_sync_id", "_id" }, query, null, null);
        return buildIndexAndCloseCursor(cursor);
    }

    public static BiMap<String, Long> buildTagIndex(ContentResolver resolver, long calendarId) {
        // Tags are scoped to the account by the account_id URI parameter, not by a selection, so
        // the query passes a null selection.
        Uri tagsUri = PITags.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_id", "" + calendarId).build();
        Cursor cursor = resolver.query(tagsUri, new String[] { "_sync_id", "_id" }, null, null, null);
        return buildIndexAndCloseCursor(cursor);
    }

    /**
     * The caller's projection is passed both to the query and, through the cursor, to the folder
     * entity iterator.
     */
    public static ArrayList<ParcelableEntity> getModifiedFolders(ContentResolver resolver, String[] projection, long accountId) {
        ArrayList<ParcelableEntity> folders = new ArrayList<ParcelableEntity>();
        Uri uri = PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // Only rows changed locally and not marked deleted are returned; deleted rows are reported
        // by getDeletedFolders.
        String selection = "dirty = 1 AND deleted = 0 AND folder_account_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            ParcelableEntityIterator entityIterator = PIFolderEntity.newEntityIterator(cursor);
            while (entityIterator.hasNext()) {
                ParcelableEntity entity = entityIterator.next();
                folders.add(entity);
            }
            // The iterator is closed here; this method does not close the cursor directly.
            entityIterator.close();
        }
        return folders;
    }

    public static ArrayList<String> getDeletedFolders(ContentResolver resolver, long accountId) {
        ArrayList<String> folders = new ArrayList<String>();
        Uri uri = PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // Rows with a null _sync_id are left out, so each returned string is a non-null sync id.
        String selection = "deleted = 1 AND _sync_id IS NOT NULL"
                + " AND folder_account_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, new String[] { "_sync_id" }, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    folders.add(syncId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return folders;
    }

    public static ArrayList<ParcelableEntity> getModifiedContexts(ContentResolver resolver, String[] projection, long accountId) {
        ArrayList<ParcelableEntity> contexts = new ArrayList<ParcelableEntity>();
        Uri uri = PIContexts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // The same dirty/not-deleted filter as for folders, scoped by context_account_id.
        String selection = "dirty = 1 AND deleted = 0 AND context_account_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            ParcelableEntityIterator entityIterator = PIContextEntity.newEntityIterator(cursor);
            while (entityIterator.hasNext()) {
                ParcelableEntity entity = entityIterator.next();
                contexts.add(entity);
            }
            entityIterator.close();
        }
        return contexts;
    }

    public static ArrayList<String> getDeletedContexts(ContentResolver resolver, long accountId) {
        ArrayList<String> contexts = new ArrayList<String>();
        Uri uri = PIContexts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // As for folders, only deleted contexts that already have a sync id are listed.
        String selection = "deleted = 1 AND _sync_id IS NOT NULL" + " AND context_account_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, new String[] { "_sync_id" }, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    contexts.add(syncId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contexts;
    }

    public static ArrayList<ParcelableEntity> getModifiedTasks(ContentResolver resolver, String[] projection, long accountId) {
        ArrayList<ParcelableEntity> contexts = new ArrayList<ParcelableEntity>();
        Uri uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // Tasks are scoped by calendar_id rather than an account column.
        String selection = "dirty = 1 AND deleted = 0 AND calendar_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // Unlike the folder and context iterators, the task iterator factory takes a second
            // argument, passed here as null.
            ParcelableEntityIterator entityIterator = PITaskEntity.newEntityIterator(cursor, null);
            while (entityIterator.hasNext()) {
                ParcelableEntity entity = entityIterator.next();
                contexts.add(entity);
            }
            entityIterator.close();
        }
        // Sort to make sure sub tasks are at the end of the list
        boolean containsParentId = false;
        // The sort below reads parentId from each entity, so it runs only when the caller's
        // projection includes that column. Otherwise the query's order is kept.
        for (String id : projection) {
            if (id.equals("parentId")) {
                containsParentId = true;
                break;
            }
        }
        if (containsParentId) {
            // Collections.sort is stable, so top-level tasks keep their query order among
            // themselves, and so do subtasks.
            Collections.sort(contexts, new Comparator<ParcelableEntity>() {
                @Override
                public int compare(ParcelableEntity arg0, ParcelableEntity arg1) {
                    // A parentId of 0 marks a top-level task. For example, values 0 and 5 return
                    // -1, putting the top-level task first. Values 5 and 9 return 0, leaving their
                    // order unchanged.
                    long parent1 = arg0.getEntityValues().getAsLong("parentId");
                    long parent2 = arg1.getEntityValues().getAsLong("parentId");
                    if ((parent1 == 0 && parent2 == 0) || (parent1 != 0 && parent2 != 0)) {
                        return 0;
                    } else if (parent1 == 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return contexts;
    }

    public static ArrayList<String> getDeletedTasks(ContentResolver resolver, long accountId) {
        ArrayList<String> contexts = new ArrayList<String>();
        Uri uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // Tasks are only listed as deleted once they have a sync id, scoped by calendar_id.
        String selection = "deleted = 1 AND _sync_id IS NOT NULL" + " AND calendar_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, new String[] { "_sync_id" }, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    contexts.add(syncId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contexts;
    }

    public static ArrayList<ParcelableEntity> getModifiedNotes(ContentResolver resolver, String[] projection, long accountId) {
        ArrayList<ParcelableEntity> contexts = new ArrayList<ParcelableEntity>();
        Uri uri = PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // voiceNote = 0 keeps voice notes out of the changed list, and getDeletedNotes applies the
        // same filter.
        String selection = "dirty = 1 AND voiceNote = 0 AND deleted = 0 AND calendar_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // As with tasks, the note iterator factory gets null as its second argument.
            ParcelableEntityIterator entityIterator = PINoteEntity.newEntityIterator(cursor, null);
            while (entityIterator.hasNext()) {
                ParcelableEntity entity = entityIterator.next();
                contexts.add(entity);
            }
            entityIterator.close();
        }
        return contexts;
    }

    public static ArrayList<String> getDeletedNotes(ContentResolver resolver, long accountId) {
        ArrayList<String> contexts = new ArrayList<String>();
        Uri uri = PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        // Deleted voice notes and notes without a sync id are both excluded.
        String selection = "voiceNote = 0 AND deleted = 1 AND _sync_id IS NOT NULL" + " AND calendar_id=" + accountId;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, new String[] { "_sync_id" }, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    contexts.add(syncId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contexts;
    }

    /**
     * Fixed projection for getModifiedTags. Unlike the other change queries, callers cannot supply
     * their own columns.
     */
    public static final String[] PROJECTION_TAG = new String[] {
            "_id", "_sync_id", "tag_title", "tag_color", "tag_icon" };

    public static ArrayList<ParcelableEntity> getModifiedTags(ContentResolver resolver, long accountId) {
        ArrayList<ParcelableEntity> folders = new ArrayList<ParcelableEntity>();
        Uri uri = PITags.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_id", "" + accountId).build();
        // The account filter lives in the URI parameter, so the selection only checks the dirty
        // and deleted flags.
        String selection = "dirty = 1 AND deleted = 0";
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, PROJECTION_TAG, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            ParcelableEntityIterator entityIterator = PITagEntity.newEntityIterator(cursor);
            while (entityIterator.hasNext()) {
                ParcelableEntity entity = entityIterator.next();
                folders.add(entity);
            }
            entityIterator.close();
        }
        return folders;
    }

    public static ArrayList<String> getDeletedTags(ContentResolver resolver, long accountId) {
        ArrayList<String> folders = new ArrayList<String>();
        Uri uri = PITags.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_id", "" + accountId).build();
        // Only deleted tags that already have a sync id are listed, with the account again scoped
        // through the URI.
        String selection = "deleted = 1 AND _sync_id IS NOT NULL";
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, new String[] { "_sync_id" }, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String syncId = cursor.getString(0);
                    folders.add(syncId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return folders;
    }

    /**
     * An overload of buildTagIndex that groups values by key. It projects keyColumn then valColumn
     * and runs the caller's selection without arguments. Rows (1,10), (1,11), (2,10) give
     * {1:[10,11], 2:[10]}. Duplicate pairs are kept, lists follow cursor order, and a null or
     * empty cursor gives an empty map.
     */
    public static HashMap<Long, ArrayList<Long>> buildTagIndex(ContentResolver resolver, Uri uri, String keyColumn, String valColumn, String selection) {
        HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
        Cursor cursor = resolver.query(uri, new String[] { keyColumn, valColumn }, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long key = cursor.getLong(0);
                    long val = cursor.getLong(1);
                    // A list is created the first time a key appears, so the add below always has
                    // a list to append to.
                    if (!map.containsKey(key)) {
                        ArrayList<Long> list = new ArrayList<Long>();
                        map.put(key, list);
                    }
                    map.get(key).add(val);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the query returned one.
            cursor.close();
        }
        return map;
    }
}
