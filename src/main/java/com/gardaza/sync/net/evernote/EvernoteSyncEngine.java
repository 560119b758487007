/*
 * Synchronizes one account's selected Evernote notebooks and their notes with the local content
 * provider, folders first and notes second. syncAccount reads the stored update counter lastChange
 * from the account's extra parameters. It then either pages through filtered sync chunks after
 * that counter (delta sync) or lists everything afresh (full sync, also forced when the notebook
 * selection changes). Folders go through ModelEvernoteFolder.syncFolders and note batches through
 * ModelEvernoteNote.syncNotes, with the folder and tag indexes rebuilt between the two phases. The
 * account, including any full-sync resume state, is persisted in finally even when the sync fails.
 */
package com.gardaza.sync.net.evernote;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evernote.client.conn.mobile.TEvernoteHttpClient;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.BaseSyncEngine;
import com.gardaza.sync.net.SyncService;
import com.gardaza.sync.net.evernote.model.ModelEvernoteFolder;
import com.gardaza.sync.net.evernote.model.ModelEvernoteNote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvernoteSyncEngine extends BaseSyncEngine
{
    /**
     * Upper bound on entries per delta sync chunk and on notes per metadata page in the full sync;
     * a notebook with 25 notes is read as pages at offsets 0, 10 and 20.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Rebuilt from the provider in every sync after the folder phase and before any note batch is
     * synced.
     */
    public BiMap<String, Long> mFolderIndex;
    /**
     * Tag title to local row id for the current account, rebuilt by buildTagNameIndex right after
     * the folder index.
     */
    public BiMap<String, Long> mTagIndex;

    public EvernoteSyncEngine(final SyncService ss)
    {
        super(ss);
    }

    /**
     * Reads every non-deleted tag row of the given account, as a sync-adapter call, into a map
     * from trimmed title to row _id. A null cursor or no rows yields an empty map, and the cursor
     * is closed once read.
     */
    public static BiMap<String, Long> buildTagNameIndex(final ContentResolver resolver, final long accountId)
    {
        final Uri uri = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_id", "" + accountId).build();
        final Cursor cursor = resolver.query(uri, new String[] { "tag_title", "_id" },
                "deleted=0", null, null);
        final BiMap<String, Long> map = new BiMap<String, Long>();
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // Titles are trimmed, so rows whose titles differ only in surrounding spaces
                    // share one key.
                    map.put(cursor.getString(0).trim(), cursor.getLong(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    @Override
    public void syncAccount(final SyncAccount account)
    {
        // A call made while a sync is already running returns at once without touching the
        // account.
        if (isSyncing())
        {
            return;
        }
        super.syncAccount(account);
        // Paired with endSync in the finally block, which runs on success and on failure.
        startSync(account.mId);
        try
        {
            reportProgress(R.string.message_sync_authenticating, -1, -1);
            final ContentResolver resolver = mCtx.getContentResolver();
            final long syncStart = System.currentTimeMillis();
            reportProgress(R.string.message_sync, -1, -1);
            int lastChange = 0;
            // A missing counter leaves lastChange at 0, which selects a full sync below.
            if (mAccount.mExtraParams.has("lastChange"))
            {
                lastChange = mAccount.mExtraParams.getInt("lastChange");
            }
            final NoteStore.Client noteStore = PI.getEvernoteSession(mCtx).getClientFactory().createNoteStoreClient().getClient();
            final TEvernoteHttpClient transport = (TEvernoteHttpClient) noteStore.getInputProtocol().getTransport();
            transport.setConnectTimeout(0);
            transport.setReadTimeout(0);
            boolean fullSync = lastChange == 0;
            // In a delta sync, server work is needed only when the server's update count has
            // passed the stored counter; for example, stored 120 with a server count of 120 means
            // nothing to fetch. In a full sync the short-circuit skips the getSyncState call.
            boolean necessary = fullSync == true || noteStore.getSyncState(mAccount.mPassword).getUpdateCount() > lastChange;
            final JSONArray notebooksName = mAccount.mExtraParams.getJSONArray("notebooks");
            final JSONArray last = mAccount.mExtraParams.optJSONArray("lastNotebooks");
            // A changed notebook selection, or none stored from a previous run, forces a full
            // sync, because delta chunks after lastChange would not carry unchanged notes that
            // already sat in a newly selected notebook.
            if (last == null || !last.equals(notebooksName))
            {
                necessary = true;
                fullSync = true;
            }
            // Selected notebook GUIDs; notebooks and notes below are filtered by membership in
            // this set.
            final HashSet<String> contains = new HashSet<String>();
            for (int i = 0; i < notebooksName.length(); ++i)
            {
                contains.add(notebooksName.getString(i));
            }
            final ArrayList<Notebook> filteredNotebooks = new ArrayList<Notebook>();
            final ArrayList<String> expungedNotebooks = new ArrayList<String>();
            // Stays at lastChange when no folder work is needed, so it cannot lower the counter
            // computed at the end.
            int lastFolderChange = lastChange;
            if (necessary)
            {
                if (!fullSync)
                {
                    final SyncChunkFilter deltaFilter = new SyncChunkFilter();
                    deltaFilter.setIncludeNotebooks(true);
                    deltaFilter.setIncludeExpunged(true);
                    SyncChunk lastSync = null;
                    do
                    {
                        // The first request starts after the stored counter and each later one
                        // after the previous chunk's high USN, so chunks are fetched in order
                        // without overlap.
                        lastSync = noteStore.getFilteredSyncChunk(mAccount.mPassword, lastSync == null ? lastChange : lastSync.getChunkHighUSN(), PAGE_SIZE, deltaFilter);
                        // A high USN of 0 is treated as no further data and ends the loop.
                        if (lastSync.getChunkHighUSN() == 0)
                            break; // caught up!
                        if (lastSync.getNotebooks() != null)
                        {
                            for (final Notebook notebook : lastSync.getNotebooks())
                            {
                                if (contains.contains(notebook.getGuid()))
                                {
                                    filteredNotebooks.add(notebook);
                                }
                            }
                        }
                        if (lastSync.getExpungedNotebooks() != null)
                        {
                            // Expunged notebook GUIDs are kept whether selected or not; deleting
                            // an unknown GUID locally matches no row.
                            for (final String notebook : lastSync.getExpungedNotebooks())
                            {
                                expungedNotebooks.add(notebook);
                            }
                        }
                        // The loop ends once a chunk reaches the server's update count; for
                        // example, chunks ending at 130, 140 and 145 with an update count of 145
                        // stop after the third.
                        lastFolderChange = lastSync.getChunkHighUSN();
                    } while (lastSync.getUpdateCount() != lastSync.getChunkHighUSN());
                }
                else
                {
                    List<Notebook> notebooks = noteStore.listNotebooks(mAccount.mPassword);
                    for (final Notebook notebook : notebooks)
                    {
                        if (contains.contains(notebook.getGuid()))
                        {
                            filteredNotebooks.add(notebook);
                        }
                    }
                    // A full listing carries no USN, so the counter is taken from the server's
                    // current sync state.
                    lastFolderChange = noteStore.getSyncState(mAccount.mPassword).getUpdateCount();
                }
            }
            boolean hasLocalChanges = false;
            // Runs even when nothing was fetched, with empty lists, so dirty local folders are
            // still pushed.
            hasLocalChanges |= ModelEvernoteFolder.syncFolders(this, noteStore, filteredNotebooks, expungedNotebooks);
            // Rebuilt after syncFolders so the index includes folders it just inserted.
            mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);
            mTagIndex = buildTagNameIndex(resolver, mAccount.mId);
            reportProgress(R.string.message_sync_notes, -1, -1);
            int lastNotebookChange = lastChange;
            if (necessary)
            {
                if (!fullSync)
                {
                    final SyncChunkFilter deltaFilter = new SyncChunkFilter();
                    deltaFilter.setIncludeNotes(true);
                    deltaFilter.setIncludeNoteAttributes(true);
                    if (!fullSync)
                    {
                        deltaFilter.setIncludeExpunged(true);
                    }
                    SyncChunk lastSync = null;
                    // True only for the first batch passed to syncNotes in this run.
                    boolean firstUpdate = true;
                    do
                    {
                        final ArrayList<String> notes = new ArrayList<String>();
                        final ArrayList<String> expungedNotes = new ArrayList<String>();
                        lastSync = noteStore.getFilteredSyncChunk(mAccount.mPassword, lastSync == null ? lastChange : lastSync.getChunkHighUSN(), PAGE_SIZE, deltaFilter);
                        if (lastSync.getChunkHighUSN() == 0)
                            break; // caught up!
                        if (lastSync.getNotes() != null)
                        {
                            for (final Note note : lastSync.getNotes())
                            {
                                // Active notes of selected notebooks are collected for fetching.
                                // An inactive note, or any note now in an unselected notebook,
                                // goes into the expunged list instead.
                                if (contains.contains(note.getNotebookGuid()))
                                {
                                    if (note.isActive())
                                    {
                                        notes.add(note.getGuid());
                                    }
                                    else if (!fullSync)
                                    {
                                        expungedNotes.add(note.getGuid());
                                    }
                                }
                                else if (!fullSync)
                                { // note is in a notebook that is not synced
                                    expungedNotes.add(note.getGuid());
                                }
                            }
                        }
                        if (lastSync.getExpungedNotes() != null)
                        {
                            for (final String note : lastSync.getExpungedNotes())
                            {
                                expungedNotes.add(note);
                            }
                        }
                        // Each chunk is synced as it arrives, so a later failure keeps earlier
                        // chunks applied while the stored counter stays unchanged.
                        hasLocalChanges |= ModelEvernoteNote.syncNotes(this, noteStore, notes, expungedNotes, firstUpdate, fullSync);
                        lastNotebookChange = lastSync.getChunkHighUSN();
                        firstUpdate = false;
                    } while (lastSync.getUpdateCount() != lastSync.getChunkHighUSN());
                }
                else
                {
                    // Full sync is resumable: unfinishedSync maps each notebook GUID to the offset
                    // already synced, with -1 for a finished notebook, and lastTempChange holds
                    // the highest update count seen. Both live in the account's extra parameters,
                    // which the finally block persists, so an interrupted run resumes where it
                    // stopped.
                    JSONObject unfinished = null;
                    if (mAccount.mExtraParams.has("unfinishedSync"))
                    {
                        unfinished = mAccount.mExtraParams.getJSONObject("unfinishedSync");
                    }
                    else
                    {
                        unfinished = new JSONObject();
                        mAccount.mExtraParams.put("unfinishedSync", unfinished);
                    }
                    int tempChange = lastChange;
                    if (mAccount.mExtraParams.has("lastTempChange"))
                    {
                        tempChange = mAccount.mExtraParams.getInt("lastTempChange");
                    }
                    final NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
                    final ArrayList<String> expungedNotes = new ArrayList<String>();
                    boolean first = true;
                    notebooks: for (final Notebook notebook : filteredNotebooks)
                    {
                        if (!contains.contains(notebook.getGuid()))
                        {
                            continue;
                        }
                        int offset = 0;
                        if (unfinished.has(notebook.getGuid()))
                        {
                            offset = unfinished.getInt(notebook.getGuid());
                            // A notebook already finished in an earlier, interrupted run is
                            // skipped.
                            if (offset == -1)
                            {
                                continue notebooks;
                            }
                        }
                        do
                        {
                            final ArrayList<String> notes = new ArrayList<String>();
                            final NoteFilter filter = new NoteFilter();
                            filter.setNotebookGuid(notebook.getGuid());
                            // Pages through the notebook's notes by offset; only their GUIDs are
                            // used.
                            final NotesMetadataList meta = noteStore.findNotesMetadata(mAccount.mPassword, filter, offset, PAGE_SIZE, spec);
                            for (final NoteMetadata m : meta.getNotes())
                            {
                                notes.add(m.getGuid());
                            }
                            // first is true only for the first page of the first notebook that is
                            // not skipped.
                            hasLocalChanges |= ModelEvernoteNote.syncNotes(this, noteStore, notes, expungedNotes, first, fullSync);
                            offset += meta.getNotesSize();
                            tempChange = Math.max(tempChange, meta.getUpdateCount());
                            // Progress is recorded after each page, so a failure on the next page
                            // restarts from here, for example offset 20 after two full pages.
                            unfinished.put(notebook.getGuid(), offset);
                            mAccount.mExtraParams.put("lastTempChange", tempChange);
                            // Stops when the offset reaches the notebook's total; with a total of
                            // 25, the offsets go 10, 20, then 25, which ends the loop.
                            if (meta == null || meta.getTotalNotes() <= offset)
                                break;
                            first = false;
                        } while (true);
                        if (unfinished.has(notebook.getGuid()))
                        {
                            // Marks the notebook finished for a resumed run.
                            unfinished.put(notebook.getGuid(), -1);
                        }
                        first = false;
                    }
                    // On completion the highest update count seen becomes the note counter and the
                    // resume state is dropped, so a later full sync starts from offset 0.
                    if (mAccount.mExtraParams.has("lastTempChange"))
                    {
                        lastNotebookChange = mAccount.mExtraParams.getInt("lastTempChange");
                        mAccount.mExtraParams.remove("lastTempChange");
                    }
                    if (mAccount.mExtraParams.has("unfinishedSync"))
                    {
                        mAccount.mExtraParams.remove("unfinishedSync");
                    }
                }
            }
            else
            {
                // No server changes: syncNotes still runs as the first batch, with empty lists.
                ArrayList<String> expungedNotes = new ArrayList<String>();
                final ArrayList<String> notes = new ArrayList<String>();
                hasLocalChanges |= ModelEvernoteNote.syncNotes(this, noteStore, notes, expungedNotes, true, fullSync);
            }
            // The largest counter reached wins; for example, stored 100, folders 120 and notes 130
            // give 130.
            int newLastChange = Math.max(Math.max(lastChange, lastFolderChange), lastNotebookChange);
            if (hasLocalChanges)
            {
                // Pushing local changes raises the server's update count, so the count is read
                // again and the next delta starts after this run's own uploads instead of fetching
                // them back.
                newLastChange = noteStore.getSyncState(mAccount.mPassword).getUpdateCount();
            }
            mAccount.mExtraParams.put("lastChange", newLastChange);
            mAccount.mExtraParams.put("lastNotebooks", notebooksName);
            // Set only on success, so a failure keeps the previous sync time.
            account.mLastSync = syncStart;
        }
        catch (final Exception ex)
        {
            // Failures are broadcast with the message, account user name and service type, then
            // logged. lastChange is not advanced, so the next run repeats the work.
            mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR").putExtra("text", String.format(mCtx.getString(R.string.error_evernote_sync), ex.getLocalizedMessage()))
                    .putExtra("email", mAccount.mUsername).putExtra("type", "Evernote"));
            GardaZaLog.logError("PIA3", "Evernote sync exception", ex);
        }
        finally
        {
            // persist the account state
            SyncPrefs.getInstance(mCtx).updateAccount(account);
            reportFinish();
            endSync(account.mId);
        }
    }
}
