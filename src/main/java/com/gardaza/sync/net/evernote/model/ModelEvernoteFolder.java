/*
 * Two-way sync between Evernote notebooks and one account's local folder rows. syncFolders first
 * applies server state: it deletes rows for expunged notebooks, then inserts or updates rows for
 * the fetched ones. It then handles local state: dirty rows are created or updated on the server
 * and marked clean, and rows flagged deleted are removed locally. saveToDevice and loadFromDevice
 * convert between a Notebook and the row columns in each direction.
 */
package com.gardaza.sync.net.evernote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.sync.net.evernote.EvernoteSyncEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ModelEvernoteFolder
{
    /**
     * Folder URI marked as a sync-adapter call, built once and used for every query, insert,
     * update and delete here.
     */
    static Uri uri = null;
    static
    {
        uri = PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }
    public static final String[] PROJECTION_FOLDER = new String[] { "_id", "_sync_id",
            "folder_title"
    };

    /**
     * Rows written from server data are marked clean, so they are not pushed back.
     */
    private static void saveToDevice(final Notebook notebook, final ContentValues values)
    {
        values.put("folder_title", notebook.getName());
        values.put("_sync_id", notebook.getGuid());
        values.put("dirty", 0);
    }

    /**
     * Returns true when the row has no sync id yet, meaning it must be created on the server;
     * otherwise the GUID is copied so the update targets the existing notebook.
     */
    private static boolean loadFromDevice(final ContentValues values, final Notebook notebook)
    {
        final String id = values.getAsString("_sync_id");
        final boolean local = TextUtils.isEmpty(id);
        if (!local)
        {
            notebook.setGuid(id);
        }
        notebook.setName(values.getAsString("folder_title"));
        return local;
    }

    public static boolean syncFolders(final EvernoteSyncEngine engine, final NoteStore.Client noteStore, final List<Notebook> notebooks, final List<String> expungedNotebooks)
    {
        boolean hasLocalChanges = false;
        final ContentResolver resolver = engine.mCtx.getContentResolver();
        // When mLastServerChange is 0, local deletions are not applied. Expunged notebooks only
        // come from a delta sync, which follows an earlier sync.
        final boolean isFirst = engine.mAccount.mLastServerChange == 0;
        for (final String notebook : expungedNotebooks)
        {
            // Scoped to this account, so a GUID unknown locally simply matches no row.
            resolver.delete(uri, "_sync_id = ?" + " AND " + "folder_account_id" + "=" + engine.mAccount.mId, new String[] { notebook });
        }
        for (final Notebook notebook : notebooks)
        {
            try
            {
                // The account's default notebook is not mirrored as a folder here; if reading that
                // setting fails, the notebook is processed normally.
                if (engine.mAccount.mExtraParams.has("defaultNotebook") && notebook.getGuid().equals(engine.mAccount.mExtraParams.getString("defaultNotebook")))
                    continue;
            }
            catch (final JSONException e1)
            {
                e1.printStackTrace();
            }
            long id = 0;
            final Cursor cursor = resolver.query(uri, new String[] { "_id" }, "_sync_id = ?" + " AND " + "folder_account_id"
                    + "=" + engine.mAccount.mId, new String[] { notebook.getGuid() }, null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    id = cursor.getLong(0);
                }
                else
                {
                    // When no row has this GUID, a folder with the same title is reused, so a
                    // matching local folder gets linked to the server notebook instead of
                    // duplicated.
                    final Cursor cursor2 = resolver.query(uri, new String[] { "_id" }, "folder_title" + "=? AND " + "folder_account_id"
                            + "=" + engine.mAccount.mId, new String[] { notebook.getName() }, null);
                    if (cursor2 != null)
                    {
                        if (cursor2.getCount() > 0)
                        {
                            cursor2.moveToFirst();
                            id = cursor2.getLong(0);
                        }
                        cursor2.close();
                    }
                }
                cursor.close();
            }
            final ContentValues values = new ContentValues();
            saveToDevice(notebook, values);
            values.put("folder_account_id", engine.mAccount.mId);
            // Id 0 means no match by GUID or title, or a null cursor, so a new row is inserted.
            if (id == 0)
            {
                resolver.insert(uri, values);
            }
            else
            {
                resolver.update(uri.buildUpon().appendPath(id + "").build(), values, null, null);
            }
        }
        // Read after server data is written, so rows just saved as clean are not included.
        final ArrayList<ParcelableEntity> changed = SyncUtils.getModifiedFolders(resolver, PROJECTION_FOLDER, engine.mAccount.mId);
        if (!isFirst)
        {
            // Rows flagged deleted are removed from the provider only; no server call is made for
            // them here.
            final ArrayList<String> deleteSyncIDs = SyncUtils.getDeletedFolders(resolver, engine.mAccount.mId);
            for (final String syncId : deleteSyncIDs)
            {
                try
                {
                    resolver.delete(uri, "_sync_id = ?" + " AND " + "folder_account_id" + "=" + engine.mAccount.mId, new String[] { syncId });
                }
                catch (final Exception ex)
                {
                }
            }
        }
        // Now that the cache is updated, handle any modified folder
        for (final ParcelableEntity entry : changed)
        {
            final Notebook notebook = new Notebook();
            // Check for add/update
            final boolean create = loadFromDevice(entry.getEntityValues(), notebook);
            final Uri myUri = uri.buildUpon().appendPath(entry.getEntityValues().getAsString("_id")).build();
            final ContentValues values = new ContentValues();
            values.put("dirty", 0);
            try
            {
                if (create)
                {
                    // The GUID returned by the server is stored together with the clean flag, so
                    // the next run updates this notebook instead of creating it again.
                    values.put("_sync_id", noteStore.createNotebook(engine.mAccount.mPassword, notebook).getGuid());
                    resolver.update(myUri, values, null, null);
                }
                else
                {
                    noteStore.updateNotebook(engine.mAccount.mPassword, notebook);
                    resolver.update(myUri, values, null, null);
                }
                hasLocalChanges = true;
            }
            catch (final Exception ex)
            {
                // A failed push leaves the row dirty, so it is tried again on the next sync and
                // does not count as a local change.
                ex.printStackTrace();
            }
        }
        return hasLocalChanges;
    }
}
