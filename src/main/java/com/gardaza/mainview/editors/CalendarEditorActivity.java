/*
 * Activity that edits a calendar row: it loads an existing calendar or starts a blank one, shows
 * title, color and icon fields through an inner adapter, and writes changes to the own-calendar
 * provider through a URI marked as the sync adapter. Color and icon are also kept in
 * CalendarInfoCache, so onCreate lays the cached values over the loaded row and doSave writes them
 * back after the database step. onCreate clones the adapter's entity into mInitialEntity after
 * initAdapter, because doSave compares the title against that copy to choose between a full update
 * and a color-only update. Each successful save ends by triggering a sync.
 */
package com.gardaza.mainview.editors;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.mainview.editors.initializers.ColorInitializer;
import com.gardaza.mainview.editors.initializers.IconInitializer;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.Sync;

import java.util.ArrayList;
import java.util.TimeZone;

public class CalendarEditorActivity extends BaseEditorActivity
{
    // Constants
    private static final String KEY_ACCOUNT_NAME_TYPE = "accountNameAndType";
    /**
     * Entity key for the icon, which has no provider column here and is read from and written to
     * the cache.
     */
    private static final String KEY_VIRTUAL_ICON = "virtualIcon";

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

        // Get calendar id
        if (savedInstanceState == null)
        {
            // Load calendar
            Intent intent = getIntent();
            // A rowId of 0, or no extra at all, means a new calendar; an id that loads nothing
            // also falls back to a blank entity.
            long id = intent.getLongExtra("rowId", 0);
            ParcelableEntity entity = null;
            if (id == 0)
                entity = new ParcelableEntity();                // New
            else
            {
                entity = PICalendarContractUtils.getCalendar(this, id);
            }
            if (entity == null)
                entity = new ParcelableEntity();

            // Existing calendar
            if (id != 0)
            {
                // Set color
                int color = CalendarInfoCache.getInstance(this).getColor(id);
                // A cached color of 0 counts as none, which leaves the provider's color or the one
                // initAdapter generates.
                if (color != 0)
                    entity.getEntityValues().put("calendar_color", color);

                // Set icon
                entity.getEntityValues().put(KEY_VIRTUAL_ICON, 
                                             CalendarInfoCache.getInstance(this).getIcon(id));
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
        // Generate a new Color?
        ContentValues entityValues = entity.getEntityValues();
        // A new color is generated only when the entity has none, using Utils with the
        // calendar_color column of the calendars table.
        if (entityValues.get("calendar_color") == null)
        {
            int newColor = Utils.getNewColor(this, PIOwnCalendarContract.Calendars.CONTENT_URI,
                                             "calendar_color");
            entityValues.put("calendar_color", newColor);
        }

        // Fill in account
        if (!entityValues.containsKey("account_type"))
        {
            // A calendar with no account_type is treated as local; the combined key is the account
            // name, a tab, then the account type.
            entityValues.put(KEY_ACCOUNT_NAME_TYPE,
                             "PIO Calendar" + "\t" + PI.PIO_ACCOUNT_TYPE);
        }
        else
        {
            entityValues.put(KEY_ACCOUNT_NAME_TYPE,
                             entityValues.getAsString("account_name") + "\t" +
                             entityValues.getAsString("account_type"));
        }

        // Initialize editor and action bar
        mAdapter = new CalendarEditorAdapter(entity);
        initViews();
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
        // Cannot be empty
        ContentValues entityValues = entity.getEntityValues();
        // A null or empty display name blocks saving with the title error.
        if (TextUtils.isEmpty(entityValues.getAsString("calendar_displayName")))
            return R.string.error_calendar_title_empty;
        return 0;
    }

    //----------------------------------------------------------------------
    // save
    //----------------------------------------------------------------------
    @Override
    protected boolean doSave
        (
            ParcelableEntity entity
        )
    {
        // Create the URI
        ContentValues entityValues = entity.getEntityValues();
        Uri localUri = PIOwnCalendarContract.Calendars.CONTENT_URI;
        // Every write goes through a URI flagged as coming from the sync adapter and carrying the
        // entity's account name and type.
        localUri = localUri.buildUpon()
                           .appendQueryParameter("caller_is_syncadapter",
                                                 "true")
                           .appendQueryParameter("account_name",
                                                 entityValues.getAsString("account_name"))
                           .appendQueryParameter("account_type",
                                                 entityValues.getAsString("account_type"))
                           .build();
        // The stored color drops the alpha byte: 0xFF3366CC is written as 0x3366CC, and the cache
        // later receives it with full alpha again.
        int color = entityValues.getAsInteger("calendar_color") & 0xffffff;
        String id = entityValues.getAsString("_id");
        ContentResolver cr = getContentResolver();
        // Set when the insert or the title update has already written the color, so the color-only
        // update below is skipped.
        boolean dirty = false;
        try
        {
            // Save?
            if (TextUtils.isEmpty(id))
            {
                // With no _id the calendar is new and is always created under the local account,
                // whatever account the entity shows.
                ContentValues dbValues = new ContentValues();
                dbValues.put("calendar_displayName",
                             UtilsText.trim(entityValues.getAsString("calendar_displayName")));
                dbValues.put("name",
                             UtilsText.trim(entityValues.getAsString("calendar_displayName")));
                dbValues.put("calendar_color", color);
                dbValues.put("dirty", 1);

                // Insert local calendar info
                dbValues.put("account_name", "PIO Calendar");
                dbValues.put("account_type", PI.PIO_ACCOUNT_TYPE);
                dbValues.put("calendar_access_level", 700);
                dbValues.put("calendar_timezone", TimeZone.getDefault().getID());
                dbValues.put("sync_events", 1);
                dbValues.put("calendar_access_level", 700);
                if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                    dbValues.put("canOrganizerRespond", 0);
                dbValues.put("visible", 1);

                // Create
                Uri row = cr.insert(localUri, dbValues);
                // The new row id is the last path segment of the returned URI and is needed for
                // the cache mapping below.
                id = row.getLastPathSegment();
                dirty = true;
            }

            // Update
            else if (!mInitialEntity.getEntityValues()
                                    .getAsString("calendar_displayName")
                                    .equals(entityValues.getAsString("calendar_displayName")) )
            {
                // An existing calendar whose title differs from the loaded copy gets its title,
                // name and color rewritten together and is marked dirty.
                ContentValues dbValues = new ContentValues();
                dbValues.put("calendar_displayName",
                             UtilsText.trim(entityValues.getAsString("calendar_displayName")));
                dbValues.put("name",
                             UtilsText.trim(entityValues.getAsString("calendar_displayName")));
                dbValues.put("calendar_color", color);
                dbValues.put("dirty", 1);
                Uri url = Uri.withAppendedPath(localUri, id);
                cr.update(url, dbValues, null, null);
                dirty = true;
            }
        }

        // Provider errors fail the save
        catch (Exception e) { return false; }

        // Update color
        if (!dirty && !TextUtils.isEmpty(id))
        {
            // Set dirty
            ContentValues dbValues = new ContentValues();
            // Reached for an existing calendar with an unchanged title: the color is rewritten and
            // dirty set even when only the icon changed.
            dbValues.put("calendar_color", color);
            dbValues.put("dirty", 1);
            Uri url = Uri.withAppendedPath(localUri, id);
            cr.update(url, dbValues, null, null);
        }

        // Add mappings
        CalendarInfoCache.getInstance(this)
                         .setColorIcon(Long.parseLong(id),
                                       color | 0xff000000,
                                       entityValues.getAsString(KEY_VIRTUAL_ICON));

        // Trigger a sync
        Sync.triggerSync(this, "account_type!=0");
        // At this point the provider calls have succeeded and the cache holds this id's color with
        // full alpha along with its icon.
        return true;
    }

    //****************************************************************************
    // CalendarEditorAdapter
    //****************************************************************************
    class CalendarEditorAdapter extends BaseEditorAdapter
    {
        //------------------------------------------------------------------
        // Constructor
        // Hook up all the fields
        //------------------------------------------------------------------
        public CalendarEditorAdapter
            (
                ParcelableEntity entity
            )
        {
            // Registers the fields in display order: the title as text, then color and icon as
            // buttons, each with its own picker initializer.
            super(CalendarEditorActivity.this, entity);

            // Fields
            mFields.add(new FieldInfo(CalendarEditorActivity.this.getString(R.string.label_title),
                                      "calendar_displayName",
                                      FieldInfo.TYPE_EDIT));
            FieldInfo field = new FieldInfo(CalendarEditorActivity.this.getString(R.string.label_color),
                                            "calendar_color",
                                            FieldInfo.TYPE_BUTTON);
            field.setCustomInitializer(new ColorInitializer());
            mFields.add(field);
            field = new FieldInfo(CalendarEditorActivity.this.getString(R.string.label_icon),
                                  KEY_VIRTUAL_ICON,
                                  FieldInfo.TYPE_BUTTON);
            field.setCustomInitializer(new IconInitializer());
            mFields.add(field);
        }

        //------------------------------------------------------------------
        // addAccounts
        //------------------------------------------------------------------
        private void addAccounts()
        {
            // Load accounts
            ArrayList<ContentValues> accounts = new ArrayList<ContentValues>();
            loadAccounts(accounts);
            // Builds an account picker whose entries come from loadAccounts and whose chosen value
            // is stored under the combined name-and-type key.
            FieldInfo field = new FieldInfo(mCtx.getString(R.string.label_account),
                                            KEY_ACCOUNT_NAME_TYPE,
                                            FieldInfo.TYPE_BUTTON,
                                            accounts);
            // The initializer keeps the parent given to init, so each value change asks for the
            // selected item on that same parent.
            field.setCustomInitializer(new IdValueInitializer(true)
                {
                    private Object mParent = null;
                    @Override
                    public void init
                        (
                            Object parent,
                            FieldInfo fieldInfo
                        )
                    {
                        super.init(parent, fieldInfo);
                        mParent = parent;
                    }

                    @Override
                    public void onValueChange()
                    {
                        super.onValueChange();
                        getSelectedItem(mParent);
                    }
                });
            mFields.add(field);
        }

        //------------------------------------------------------------------
        // loadAccounts
        //------------------------------------------------------------------
        private void loadAccounts
            (
                ArrayList<ContentValues> accounts
            )
        {
            // Authenticators
            AccountManager accountManager = AccountManager.get(mCtx);
            // If the authenticator array is null, the list holds only the local entry.
            AuthenticatorDescription[] authenticators =
                                               accountManager.getAuthenticatorTypes();

            // Defaults
            try
            {
                // Local
                ContentValues account = new ContentValues();
                // The local entry always comes first, and its rowId matches the key initAdapter
                // builds for local calendars.
                account.put("rowId", "PIO Calendar" + "\t" + PI.PIO_ACCOUNT_TYPE);
                account.put("value", mCtx.getString(R.string.app_name));
                account.put("accountType", PI.PIO_ACCOUNT_TYPE);
                account.put("accountName", "PIO Calendar");
                account.put("icon2", R.drawable.icon_pi_online);
                accounts.add(account);

                // Remote
                if (authenticators != null)
                {
                    for(AuthenticatorDescription auth : authenticators)
                    {
                        // Only Google authenticator accounts
                        if (! auth.type.equalsIgnoreCase("com.google"))
                            continue;
    
                        // Load accounts
                        Account[] accountsAuth = accountManager.getAccountsByType(auth.type);
                        // Each account of a matching authenticator becomes an entry whose rowId is
                        // the type, a tab, then the account name, with the type also kept under
                        // icon2Account.
                        for (Account acc : accountsAuth)
                        {
                            account = new ContentValues();
                            account.put("rowId", auth.type + "\t" + acc.name);
                            account.put("value", acc.name);
                            account.put("accountType", auth.type);
                            account.put("accountName", acc.name);
                            account.put("icon2Account", auth.type);
                            // Any exception while listing accounts ends the loop silently and
                            // keeps the entries added so far.
                            accounts.add(account);
                        }
                    }
                }
            }
            catch (Exception e) { }
        }
    }
}
