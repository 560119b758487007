/*
 * Activity that edits a context row (its title, icon and owning account) in either task or note
 * mode, chosen by a preference. It loads a map between calendar ids and account ids first, because
 * the account picker lists calendars but stores each choice as that calendar's account id. Saving
 * writes to the contexts table; when an existing context's account has changed, the old row is
 * deleted and a new one inserted. A delete menu item appears only for existing contexts and hands
 * off to ActionContext.
 */
package com.gardaza.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.actions.ActionContext;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.initializers.IconInitializer;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.Sync;

import java.util.ArrayList;

public class ContextEditorActivity extends BaseEditorActivity
{
    // Members
    BiMap<Long, Long> mCalendarAccounts;
    /**
     * True unless the stored appViewMode is 5; it selects the task or note calendars, the default
     * calendar key and the visibility check.
     */
    boolean mIsTask;

    //----------------------------------------------------------------------
    // prepareMenuListener
    //----------------------------------------------------------------------
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
        return new PopupEngine.BasicMenuListener()
        {
            /**
             * The delete menu item was selected.
             */
            @Override
            public void itemSelected
                (
                    int itemId
                )
            {
                // Matches the id given to the delete item in initAdapter; any other id does
                // nothing.
                if (itemId == 7005)
                {
                    // Deletion works on the live adapter values, and the OK-close runnable is
                    // passed along with them.
                    ActionContext.delete(ContextEditorActivity.this.getPopupWrapper(),
                                         ContextEditorActivity.this.mAdapter.getEntity().getEntityValues(),
                                         ContextEditorActivity.this.mOkCloseRunnable);
                }
            }
        };
    }

    //----------------------------------------------------------------------
    // onCreate
    //----------------------------------------------------------------------
    @Override
    public void onCreate
        (
            Bundle savedInstanceState
        )
    {
        // Init
        super.onCreate(savedInstanceState);
        Prefs prefs = Prefs.getInstance(this);

        // Task or note mode?
        mIsTask = (prefs.getInt("appViewMode") != 5);

        // Get user accounts
        mCalendarAccounts = PIContractUtils.getCalendarAccounts(this, mIsTask);

        // Fresh start?
        if (savedInstanceState == null)
        {
            // Load context
            Intent intent = getIntent();
            // A rowId of 0 or a missing extra asks for a new context, which comes back as an
            // entity with no values.
            long id = intent.getLongExtra("rowId", 0);
            String[] requests = new String[4];
            requests[0] = "_id";
            requests[1] = "context_title";
            requests[2] = "context_icon";
            requests[3] = "context_account_id";
            ParcelableEntity entity = PIContractUtils.getContext(this, requests, id);

            // If new, get a default account
            if (entity.getEntityValues().size() == 0)
            {
                // Account of the default calendar, else the first one
                long calendarId = prefs.getLong(mIsTask ? "defaultTaskCalendar" :
                                                          "defaultNoteCalendar");
                // Falls back to the first account in the map when the default calendar is not in
                // it; the map must hold at least one entry, or next() throws.
                long accountId = (mCalendarAccounts.containsKey(calendarId) ? mCalendarAccounts.get(calendarId) :
                                  mCalendarAccounts.values().iterator().next());
                entity.getEntityValues().put("context_account_id", accountId);
            }

            // Init
            initAdapter(entity);

            // Cloning
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    //----------------------------------------------------------------------
    // initAdapter
    //----------------------------------------------------------------------
    @Override
    protected void initAdapter
        (
            ParcelableEntity entity
        )
    {
        // Initialize editor and action bar
        mAdapter = new ContextEditorAdapter(entity);
        // isNew decides between hiding the menu and showing the single delete item with id 7005.
        initViews();

        // Delete menu only for existing contexts
        if (isNew())
            mActionBar.hideMenu();
        else
            mActionBar.setMenu(new int[] { R.string.menu_delete },
                               new int[] { 7005 });
    }

    //----------------------------------------------------------------------
    // verify
    //----------------------------------------------------------------------
    @Override
    protected int verify
        (
            ParcelableEntity entity
        )
    {
        // Require a title
        ContentValues entityValues = entity.getEntityValues();
        // A missing title blocks saving with an error id.
        if (TextUtils.isEmpty(entityValues.getAsString("context_title")))
            return R.string.error_context_title_empty;

        // Check if account is visible
        else if (!SyncPrefs.isAccountVisible(this,
                                             entityValues.getAsLong("context_account_id"),
                                             mIsTask))
        {
            // An account hidden in the sync settings gives a warning, returned as the negated
            // resource id, unlike the title error, which is returned as it is.
            return -R.string.warning_account_invisible;
        }
        return 0;
    }

    //----------------------------------------------------------------------
    // doSave
    //----------------------------------------------------------------------
    @Override
    protected boolean doSave
        (
            ParcelableEntity entity
        )
    {
        // Populate a set of values to be saved in the database.
        ContentValues entityValues = entity.getEntityValues();
        ContentResolver cr = getContentResolver();

        // Account id changed?  If so, delete from map
        if (mInitialEntity.getEntityValues()
                          .getAsLong("context_account_id").longValue()
                != entityValues.getAsLong("context_account_id").longValue())
        {
            // Account changed?  If this is an update, going to have to second guess and delete it
            if (entityValues.get("_id") != null)
            {
                // The existing row under the old account is deleted and its _id cleared, so the
                // insert branch below creates a new row; for example, moving context 12 from
                // account 3 to account 4 deletes row 12 and inserts a new one.
                Uri url = PIContract.PIContexts.CONTENT_URI.buildUpon()
                                              .appendPath(entityValues.getAsString("_id"))
                                              .build();
                cr.delete(url, null, null);
                entityValues.putNull("_id");
            }
        }

        // Always save our values
        ContentValues values = new ContentValues();
        // All three columns are written on both insert and update; the account id goes in as its
        // string form.
        values.put("context_title",
                   UtilsText.trim(entityValues.getAsString("context_title")));
        values.put("context_icon",
                   entityValues.getAsString("context_icon"));
        values.put("context_account_id",
                   entityValues.getAsString("context_account_id"));

        // Create
        if (entityValues.get("_id") == null)
            cr.insert(PIContract.PIContexts.CONTENT_URI, values);

        // Update
        else
        {
            // An update addresses the row by appending its _id to the contexts URI.
            Uri url = PIContract.PIContexts.CONTENT_URI.buildUpon().appendPath(entityValues.getAsString("_id")).build();
            cr.update(url, values, null, null);
        }

        // Trigger a sync
        Sync.triggerSync(this, "account_type!=0");
        return true;
    }

    //****************************************************************************
    // ContextEditorAdapter
    //****************************************************************************
    class ContextEditorAdapter extends BaseEditorAdapter
    {
        //------------------------------------------------------------------
        // Constructor
        // Hook up all the fields
        //------------------------------------------------------------------
        public ContextEditorAdapter
            (
                ParcelableEntity entity
            )
        {
            // Builds the title, icon and account fields, loading the account choices from the
            // calendars table for the current mode.
            super(ContextEditorActivity.this, entity);

            // Title
            mFields.add(new FieldInfo(ContextEditorActivity.this.getString(R.string.label_title),
                                      "context_title",
                                      FieldInfo.TYPE_EDIT));

            // Load calendars and filter by item type
            ArrayList<ContentValues> calendarValues = new ArrayList<ContentValues>();
            ContentResolver cr = ContextEditorActivity.this.getContentResolver();
            // Lists calendars of the current item type (0 for tasks, 1 for notes) that are
            // visible, plus the calendar mapped to the context's current account, so the existing
            // choice stays listed even when hidden; rows without a sync id sort first, then by
            // name ignoring case.
            Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI,
                              new String[] { "_id", 
                                             "calendar_displayName",
                                             "calendar_color" },
                              "(item_type=" + (mIsTask ? 0 : 1) + ") AND " +
                              "(visible=1 OR " + "_id" +
                               "=" + mCalendarAccounts.getKeyByValue(entity.getEntityValues()
                                                                           .getAsLong("context_account_id")) +
                               ") ",
                              null,
                              "_sync_id" + " IS NOT NULL, " +
                              "calendar_displayName" +
                              " COLLATE NOCASE");
            if (c != null && c.moveToFirst())
            {
                do
                {
                    ContentValues values = new ContentValues();
                    // Each choice's id is the calendar's account id, so two calendars of one
                    // account give two entries with the same id.
                    values.put("rowId", mCalendarAccounts.get(c.getLong(0)));
                    values.put("value", c.getString(1));
                    values.put("color", c.getInt(2));
                    calendarValues.add(values);
                }
                while (c.moveToNext());
            }
            // The cursor is closed whenever the query returned one, including when it had no rows.
            if (c != null)
                c.close();

            // Icon
            FieldInfo field = new FieldInfo(ContextEditorActivity.this.getString(R.string.label_icon),
                                            "context_icon",
                                            FieldInfo.TYPE_BUTTON);
            field.setCustomInitializer(new IconInitializer());
            mFields.add(field);

            // Account
            field = new FieldInfo(ContextEditorActivity.this.getString(R.string.label_account),
                                  "context_account_id",
                                  FieldInfo.TYPE_BUTTON,
                                  calendarValues);
            field.setCustomInitializer(new IdValueInitializer());
            mFields.add(field);
        }
    }
}
