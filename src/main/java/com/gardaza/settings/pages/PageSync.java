/*
 * Builds the sync settings page: a list adapter with three groups (entries for adding an account,
 * the configured sync accounts, and auto-sync preferences) plus a help footer, and wires each
 * entry to the flows that create, edit, resync or delete sync accounts. The account list is
 * rebuilt by updateList from SyncPrefs, which also offers to make a newly added account's calendar
 * the default and starts a first sync for type 1 accounts that have never synced. Account rows are
 * drawn by the inner AccountView, whose popup menu dispatches on the ItemId constants. Sign-in and
 * token screens are started with startActivityForResult on the parent activity, and their results
 * return through onActivityResult keyed by request code, where mOnCreate is handed on as the
 * callback that reruns updateList. The shared state is mAccounts, a sorted copy of the stored
 * accounts used by the list rebuild, the add flows and the duplicate checks.
 */
package com.gardaza.settings.pages;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.GroupedListAdapter.AddSyncItem;
import com.gardaza.controls.GroupedListAdapter.CustomFieldInitializer;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerIcon;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.Sync;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.ui.evernote.EvernoteAuth;
import com.gardaza.sync.ui.extask.ExTaskAuthActivity;
import com.gardaza.sync.ui.extask.ExTaskSettingsActivity;
import com.gardaza.sync.ui.google.GoogleAuth;
import com.gardaza.sync.ui.google.calendar.GCalAuth;
import com.gardaza.sync.ui.google.tasks.GTaskAuth;
import com.gardaza.sync.ui.pio.PIOAuthActivity;
import com.gardaza.sync.ui.pio.PIOResetAuthActivity;
import com.gardaza.sync.ui.signup.SignupActivity;
import com.gardaza.sync.ui.toodledo.ToodledoAuth;
import com.gardaza.sync.ui.toodledo.ToodledoOAuthActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

/**
 * Settings page adapter for sync; it uses the inherited mParent, mCtx, mPage, mGroups and
 * mCustomFields and implements the SettingsPageAdapter hooks refresh, getPage, onResume,
 * itemSelected and onActivityResult.
 */
public class PageSync extends SettingsListAdapter
        implements SettingsPage.SettingsPageAdapter
{
    /**
     * mAccountsGroup holds one item per shown account, with the SyncAccount as cookie, and is
     * cleared and refilled by updateList; mSettingsGroup must keep the auto-sync checkbox at index
     * 0 because isEnabled compares items against mSettingsGroup.get(0).
     */
    GroupedListGroup mAccountsGroup, mSettingsGroup;
    
    /**
     * Sorted copy of all stored accounts, including those with a null username that get no row; it
     * is null until the first updateList, so that first call cannot show the new-account prompt.
     */
    ArrayList<SyncAccount> mAccounts;

    @Override
    public void refresh()
    {
        // Rereads the accounts from SyncPrefs and rebuilds the rows, so an account stored by a
        // finished sign-in flow appears on refresh.
        updateList();
    }

    /**
     * Builds the groups, installs the AccountView renderer for account rows, fills the accounts
     * and attaches a footer with a help button. mAccountsGroup has to exist before updateList
     * runs, because updateList clears and refills it.
     */
    public PageSync(SettingsActivity context, SettingsPage page)
    {
        super(context, page);

        // Sync settings
        mSettingsGroup = new GroupedListGroup(this, mParent.getString(R.string.menu_sync_settings), null, false, false, null, null);

        // Must stay the first item added to mSettingsGroup: isEnabled keeps exactly this item
        // clickable while auto sync is off, so the user can switch it back on. A change
        // reschedules the automatic sync.
        mSettingsGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_auto_sync_enabled),
                new InitializerCheckBox(mParent.getPrefs(), "syncAutoEnabled") {
                    @Override
                    protected void valueChanged() {
                        Sync.rescheduleAuto(mParent);
                    }
                }).setIndentLevel(1));

        mSettingsGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_sync_immediately),
                new InitializerCheckBox(mParent.getPrefs(), "syncImmediately")).setIndentLevel(1));

        // Allowed full-sync periods in minutes, from 10 up to 1440; the combo stores the chosen
        // minute value itself under syncFullEveryMinutes, not its position in the array.
        int []values = new int[] {10, 20, 30, 60, 120, 180, 240, 360, 540, 720, 1080, 1440};
        SparseArray<CharSequence> labels = new SparseArray<CharSequence>();

        for (int i = 0; i < values.length; i++) {
            // Labels are keyed by the minute value; e.g. 60 becomes 60 * 60 * 1000 = 3,600,000 ms
            // before formatInterval renders it. The L suffix keeps the product in long arithmetic.
            String minutes = UtilsDate.formatInterval(mParent, values[i] * 60 * 1000L, false);
            labels.put(values[i], minutes);
        }

        // Changing the period reschedules automatic sync so the new interval is used.
        mSettingsGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_sync_full_every),
                new InitializerComboInt(mParent.getPrefs(), "syncFullEveryMinutes", values, labels) {
                    @Override
                    protected void valueChanged() {
                        Sync.rescheduleAuto(mParent);
                    }
                }).setIndentLevel(1));

        // Accounts setup
        mAccountsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_sync_accounts), null, false, false, null, null);

        // Add account
        GroupedListGroup g = new GroupedListGroup(this, mParent.getString(R.string.add_sync_accounts), null, false, false, null, null);

        // The icon initializer's id 1 doubles as the action key: onItemClick reads it back from
        // the item's cookie and calls openIS.
        g.add(new AddSyncItem(0, mParent.getString(R.string.label_sync_add_is_accounts),
                new InitializerIcon(mCtx, 1, R.drawable.icon_pi_online))
                .setIndentLevel(1));

        // Carries ItemId.ADD_SYNC as its icon id, which onItemClick matches to open the
        // add-account chooser.
        g.add(new AddSyncItem(0, mParent.getString(R.string.label_sync_add_others),
                new InitializerIcon(mCtx, ItemId.ADD_SYNC, 0))
                .setIndentLevel(1));

        // The order of these adds is the on-screen order: add entries first, then existing
        // accounts, then the sync settings.
        mGroups.add(g);
        
        // Existing accounts and settings
        mGroups.add(mAccountsGroup);
        mGroups.add(mSettingsGroup);
        
        // Add custom initializers
        mCustomFields = new CustomFieldInitializer[] {
                new CustomFieldInitializer() {
                    // Any item inside the accounts group is drawn with an AccountView instead of
                    // the default row.
                    @Override
                    public boolean isTypeOf(GroupedListItem item)
                    {
                        return mAccountsGroup.contains(item);
                    }

                    @Override
                    public View createView()
                    {
                        // Creates an empty row; the account is bound afterwards through
                        // configureView and setAccount.
                        return new AccountView(mParent);
                    }

                    // Binds the row to the SyncAccount that updateList stored as the item's
                    // cookie.
                    @Override
                    public void configureView(View view, GroupedListAdapter.GroupedListItem item, int position)
                    {
                        ((AccountView) view).setAccount((SyncAccount) item.mCookie);
                    }
                }
        };
        
        // Populate accounts
        updateList();

        // Footer: a help button inset by a quarter of the screen width on each side; e.g. on a
        // 1080 px wide display the padding is 270 px left and right, leaving the button the middle
        // 540 px.
        Button helpButton = new Button(context);
        LinearLayout footerWithMargins = new LinearLayout(context);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int px = display.getWidth() / 4;

        footerWithMargins.setPadding(px, 0, px, 0);

        helpButton.setText(R.string.button_help);
        helpButton.setLayoutParams(Utils.fillLineLayout());
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final AlertDialog.Builder b = new AlertDialog.Builder(mParent);
                b.setTitle(R.string.title_help_topics);

                // HELP_LABELS and HELP_TOPICS are parallel arrays: the clicked index which picks
                // the title from one and the message from the other, so both must keep the same
                // length and order.
                final int[] HELP_LABELS = new int [] {
                        R.string.title_help_sync_config,
                        R.string.title_help_sync_trouble,
                        };

                final int[] HELP_TOPICS = new int [] {
                        R.string.message_help_sync_config,
                        R.string.message_help_sync_trouble,
                        };

                CharSequence []items = new CharSequence [HELP_LABELS.length];

                for (int i = 0; i < items.length; i++) {
                    items[i] = mParent.getString(HELP_LABELS[i]);
                }

                b.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mParent != null) {
                            
                            // Leaves the dialog untouched and opens nothing when the activity is
                            // being destroyed or finishing.
                            if (mParent.isDestroyed() || mParent.isFinishing()){
                                return;
                            }
                            
                            dialog.dismiss();
                            
                            // Shows the chosen topic; e.g. which = 1 shows title_help_sync_trouble
                            // with message_help_sync_trouble.
                            Utils.showOkDialog(mParent, HELP_LABELS[which], HELP_TOPICS[which]);
                        }
                    }
                });

                b.show();
            }
        });

        footerWithMargins.addView(helpButton);

        page.setFooter(footerWithMargins);
    }

    /**
     * Action ids matched by value in itemSelected and in the account popup menu's switch, so every
     * constant must stay distinct. ADD_SYNC is also the icon id of an add entry and must differ
     * from the id 1 used by the other add entry.
     */
    private class ItemId
    {
        static final int BASE = 7000;
        static final int ADD_SYNC = BASE;
        static final int SYNC_NOW = BASE + 3;
        static final int EDIT = BASE + 4;
        static final int DELETE = BASE + 5;
        static final int PIO_RESET = BASE + 17;
        static final int TASK_MAIL = BASE + 18;
        static final int TOODLEDO_TOKEN = BASE + 19;
        static final int EVERNOTE_NOTEBOOKS = BASE + 20;
        static final int RENEW_PIO = BASE + 21;
        /**
         * Not derived from BASE like the others, yet still distinct from all of them, which is
         * what the switches rely on.
         */
        static final int TASK_MAIL_NEW = 70181;
    }

    /**
     * Routes clicks: account rows go to editAccount, add entries dispatch on the icon id kept in
     * their cookie, and other items fall to the base adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object item = getItem(position);

        // Account rows are recognised by a SyncAccount cookie; editAccount acts on type 4 accounts
        // only, so taps on other account rows do nothing further.
        if (item instanceof GroupedListItem) {
            GroupedListItem listItem = (GroupedListItem) item;
            if (listItem.mCookie instanceof SyncAccount) {
                editAccount((SyncAccount) listItem.mCookie);
                return;
            }
        }

        // Add entries keep their InitializerIcon as cookie; its id picks doAddAccount
        // (ItemId.ADD_SYNC) or openIS (1). An AddSyncItem with a null cookie, or with another id,
        // does nothing and is not passed to the base adapter.
        if (item instanceof AddSyncItem) {
            AddSyncItem addItem = (AddSyncItem) item;
            if (addItem.mCookie != null) {
                if (((InitializerIcon) addItem.mCookie).getId() == ItemId.ADD_SYNC) {
                    doAddAccount();
                } else if (((InitializerIcon) addItem.mCookie).getId() == 1) {
                    openIS();
                }
            }
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public int getPage()
    {
        return SettingsActivity.PAGE_SYNC;
    }

    @Override
    public void onResume()
    {
    }

    /**
     * Allows one type 1 account: if mAccounts already holds one, an already-present message is
     * shown instead of the login screen.
     */
    private void openIS()
    {
        for (SyncAccount a : mAccounts) {
            if (a.mType == 1) {
                Utils.showOkDialog(mParent, R.string.title_pio_already_present, R.string.message_pio_already_present);
                return;
            }
        }
        gotoLogin();
    }
    
    /**
     * Starts the login activity with request code 101.
     */
    private void gotoLogin() {
        mParent.startActivityForResult(new Intent(mParent, PIOAuthActivity.class), 101);
    }

    /**
     * Gives the accounts group a no-accounts placeholder label and returns 0 for every other
     * group.
     */
    @Override
    protected int getEmptyGroupLabel(GroupedListAdapter.GroupedListGroup g)
    {
        if (g == mAccountsGroup) {
            return R.string.label_no_accounts;
        }
        return 0;
    }

    /**
     * While syncAutoEnabled is false, every GroupedListItem except the first settings item is
     * disabled, so account rows and the other settings stay inactive until auto sync is on again;
     * items that are not GroupedListItem keep the base rule.
     */
    @Override
    public boolean isEnabled(int position)
    {
        //If auto sync is disabled, only the auto sync switch stays enabled among the items
        if (!mParent.getPrefs().getBoolean("syncAutoEnabled")) {
            
            Object item = getItem(position);
            
            if (item instanceof GroupedListItem &&
                    item != mSettingsGroup.get(0)) {
                return false;
            }
        }
        
        return super.isEnabled(position);
    }

    /**
     * Handles action ids delivered to the page: ADD_SYNC repeats the add-account flow and
     * PIO_RESET starts the two-step reset.
     */
    @Override
    public void itemSelected(int id)
    {
        switch (id) {
            case ItemId.ADD_SYNC: {
                doAddAccount();
                break;
            }
            // Step one of the reset: after confirmation the reset screen starts with request code
            // 170, and onActivityResult then shows a last warning before Sync.resetPIOnline is
            // called with the credentials that screen returns.
            case ItemId.PIO_RESET: {
                Utils.showYesNoDialog(
                        mParent,
                        R.string.title_pi_online_reset,
                        R.string.message_pi_online_reset,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mParent != null) {
                                    if (mParent.isDestroyed() || mParent.isFinishing()){
                                        return;
                                    }
                                    mParent.startActivityForResult(new Intent(mParent, PIOResetAuthActivity.class), 170);
                                }
                            }
                        }
                );
                break;
            }
        }
    }

    /**
     * Refreshes the spinning indicator of every AccountView attached to the list right now; rows
     * not attached are skipped here, but setAccount re-evaluates the state whenever a row is
     * bound.
     */
    public void updateSyncStatus() {
        int count;

        // Logs and returns when the page or its list view is not available yet.
        if (mPage == null) {
            GardaZaLog.logError("PIA3", "PageSync.updateSyncStatus() Invalid page");
            return;
        }

        if (mPage.mListView == null) {
            GardaZaLog.logError("PIA3", "PageSync.updateSyncStatus() Invalid list view");
            return;
        }

        count = mPage.mListView.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = mPage.mListView.getChildAt(i);
            // Skips headers and any other rows that are not account views.
            if (!(view instanceof AccountView)) {
                continue;
            }

            ((AccountView) view).updateSyncStatus();
        }
    }
    
    /**
     * Reloads accounts from SyncPrefs, offers to make a newly added account's calendar the
     * default, sorts, rebuilds the account rows and notifies the list.
     */
    public void updateList()
    {
        ArrayList<SyncAccount> accounts = SyncPrefs.getInstance(mParent).getAccounts();

        //An account was added
        if (mAccounts != null &&
                accounts.size() > mAccounts.size()) {
            // A new account is detected only when the stored list is longer than the cached one;
            // the first stored account whose id is absent from mAccounts is treated as the new
            // one.
            for (final SyncAccount account : accounts) {

                boolean contains = false;
                for (SyncAccount a : mAccounts) {
                    if (a.mId == account.mId) {
                        contains = true;
                        break;
                    }
                }

                // Types 4, 3 and 7 offer their task calendar as the new default task calendar,
                // type 6 offers its note calendar; other types get no prompt.
                if (!contains) {

                    // Task sync types
                    if (account.mType == 4 ||
                            account.mType == 3 ||
                            account.mType == 7) {
                        final long taskCalendarId = account.mTaskCalendarId;

                        // No prompt when this calendar already is the default; the listener given
                        // to the yes/no dialog stores the id captured in the final local.
                        if (taskCalendarId != Prefs.getInstance(mParent).getLong("defaultTaskCalendar")) {
                            Utils.showYesNoDialog(mParent,
                                    R.string.title_new_account,
                                    R.string.message_set_as_default_task,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mParent != null) {
                                                if (mParent.isDestroyed() || mParent.isFinishing()){
                                                    return;
                                                }
                                                Prefs.getInstance(mParent).setLong("defaultTaskCalendar", taskCalendarId);
                                            }
                                        }
                                    });
                        }

                    } else if (account.mType == 6) {
                        final long noteCalendarId = account.mNoteCalendarId;

                        if (noteCalendarId != Prefs.getInstance(mParent).getLong("defaultNoteCalendar")) {
                            Utils.showYesNoDialog(mParent,
                                    R.string.title_new_account,
                                    R.string.message_set_as_default_note,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mParent != null) {
                                                if (mParent.isDestroyed() || mParent.isFinishing()){
                                                    return;
                                                }
                                                Prefs.getInstance(mParent).setLong("defaultNoteCalendar", noteCalendarId);
                                            }
                                        }
                                    });
                        }
                    }
                    // Stops after the first new account, so if several arrive at once only one of
                    // them gets the default-calendar prompt.
                    break;
                }
            }
        }

        // Sorting this new list leaves the list returned by SyncPrefs in its original order.
        mAccounts = new ArrayList<SyncAccount>(accounts);
        Collections.sort(mAccounts, new Comparator<SyncAccount>() {
            @Override
            public int compare(SyncAccount lhs, SyncAccount rhs)
            {
                // Orders by the localized account-type label, then by username, both ignoring
                // case, with usernames passed through Utils.notNull; e.g. two accounts with the
                // same type label named bob and Alice sort as Alice, bob.
                int cmp = mParent.getString(SyncPrefs.getTypeString(lhs)).compareToIgnoreCase(
                        mParent.getString(SyncPrefs.getTypeString(rhs)));

                if (cmp == 0) {
                    cmp = Utils.notNull(lhs.mUsername).compareToIgnoreCase(Utils.notNull(rhs.mUsername));
                }

                return cmp;
            }
        });

        // The group is rebuilt from scratch on each call, so rows are not duplicated across calls.
        mAccountsGroup.clear();

        for (SyncAccount a : mAccounts) {
            // Accounts without a username stay in mAccounts, and so still count for the duplicate
            // checks, but get no row.
            if (a.mUsername == null) {
                continue;
            }

            mAccountsGroup.add(new GroupedListItem(0, null, a));
            // A type 1 account whose mLastSync is 0 triggers a sync here, and again on each later
            // updateList until a sync time is recorded.
            if (a.mLastSync == 0 && a.mType == 1) {
                doSync(a.mId);
            }
        }

        // Tells the list to redraw with the rebuilt rows.
        notifyDataSetChanged();
    }

    /**
     * Completion callback handed to the account-creation flows so the list is rebuilt, and the
     * default-calendar prompt can run, once they finish.
     */
    Runnable mOnCreate = new Runnable() {
        @Override
        public void run()
        {
            updateList();
        }
    };
    
    /**
     * Handles the results of screens started from this page; any result other than RESULT_OK is
     * ignored. Codes 301 and 303 continue GTaskAuth, 300 and 302 continue GCalAuth, 1100 handles
     * the token screen, 170 finishes the reset and 14390 calls EvernoteAuth.createUpdateAccount.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (resultCode == Activity.RESULT_OK) {
            
            if (requestCode == 301) {
                
                // The picked account name is saved under tempGoogleAccountName because codes 303
                // and 302 arrive without it and read it back from there.
                final String newAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                
                //Remember as the last selected account in prefs
                mParent.getPrefs().setString("tempGoogleAccountName", newAccountName);
                
                // Continues task-account creation for the picked name, with mOnCreate as the
                // callback that reruns updateList.
                GTaskAuth.getAccountContinue().createAccountContinue(mParent, newAccountName, mOnCreate);
                
            } else  if (requestCode == 300) {
                
                final String newAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                
                //Remember as the last selected account in prefs
                mParent.getPrefs().setString("tempGoogleAccountName", newAccountName);
                
                GCalAuth.getAccountContinue().createAccountContinue(mParent, newAccountName, mOnCreate);
                
            } else if (requestCode == 303) {
                
                //Grant access dialog from google
                GTaskAuth.getAccountContinue().createAccountContinue(mParent, mParent.getPrefs().getString("tempGoogleAccountName"), mOnCreate);
                
            } else if (requestCode == 302) {
                
                //Grant access dialog from google
                GCalAuth.getAccountContinue().createAccountContinue(mParent, mParent.getPrefs().getString("tempGoogleAccountName"), mOnCreate);
                
            } else if (requestCode == 1100) {
                // Nothing happens without a code extra. The TOODLEDO_TOKEN menu action sets the
                // cookie extra to the account id; when it comes back the existing account is
                // updated, otherwise a new account is created with mOnCreate as callback.
                if (data.hasExtra("code")) {
                    
                    if (data.hasExtra("cookie")) {
                        ToodledoAuth.updateAccount(mParent, 
                                data.getStringExtra("code"),
                                data.getStringExtra("cookie"));
                    } else {
                        ToodledoAuth.createAccount(mParent, data.getStringExtra("code"), mOnCreate);
                    }
                }
            } else if (requestCode == 170) {
                // Second confirmation of the reset; the userName and password extras returned by
                // the reset screen are passed to Sync.resetPIOnline, followed by a sent message.
                Utils.showYesNoDialog(
                    mParent,
                    R.string.title_pi_online_reset,
                    R.string.message_pi_online_reset_last_warning,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mParent != null) {
                                if (mParent.isDestroyed() || mParent.isFinishing()){
                                    return;
                                }
                                Sync.resetPIOnline(mParent, data.getStringExtra("userName"), data.getStringExtra("password"));

                                Utils.showOkDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset_sent);
                            }
                        }
                    }
                    );
            } else if (requestCode == 14390) {
                // Passes no existing account, whereas the EVERNOTE_NOTEBOOKS menu action passes
                // one, plus mOnCreate to rebuild the list.
                EvernoteAuth.createUpdateAccount(mParent, null, mOnCreate);
            }
        }
    }
    
    /**
     * Add-account flow: gated on a purchase or valid subscription, then a chooser of account kinds
     * whose selected id starts the matching sign-in.
     */
    private void doAddAccount(){

        // Without appPurchased and without a valid subscription the signup screen opens with
        // signupWindow 11001 and request 6000, and no chooser is shown.
        if (!mParent.getPrefs().getBoolean("appPurchased") && !Prefs.isSubscriptionValid(mParent)){
            
            Intent intent = new Intent(mParent, SignupActivity.class);
            intent.putExtra("signupWindow", 11001);
            
            mParent.startActivityForResult(intent, 6000);
            return;
        }

        final Resources res = mParent.getResources();

        // Parallel to the label and icon arrays below: position 0 is id 7 with label_toodledo, 1
        // is id 3 with label_gtask and 2 is id 6 with label_evernote; the chosen id is what
        // onItemSelected receives.
        int [] ids = new int [] {
                7,
                3,
                6,
        };

        ListDialog.selectItem(
            mParent,
            R.string.title_new_account,
            R.string.message_new_account,
            UtilsText.getStringArray(mParent, new int [] {
                R.string.label_toodledo,
                R.string.label_gtask,
                R.string.label_evernote,
            }),
            new Drawable [] {
                res.getDrawable(R.drawable.icon_toodledo),
                res.getDrawable(R.drawable.icon_gtask),
                res.getDrawable(R.drawable.icon_evernote)
            },
            ids,
            new ListDialog.OnItemSelected() {
                @Override
                public void onItemSelected(int id)
                {
                    // Each branch continues only when checkShowDemoWarning returns true.
                    switch (id) {
                        case 7:
                            if (Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                mParent.startActivityForResult(new Intent(mParent, ToodledoOAuthActivity.class), 1100);
                            }
                            break;
                        case 4:
                            if (Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                mParent.startActivityForResult(new Intent(mParent, ExTaskAuthActivity.class), 101);
                            }
                            break;
                        case 3:
                            if (Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                GoogleAuth.createAccountStart(mParent, GTaskAuth.getAccountContinue(), mOnCreate, 3);
                            }
                            break;
                        case 5:
                            if (Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                
                            	//Search for gcal accounts already present
                                for (SyncAccount a : mAccounts) {
                                    if (a.mType == 5) {
                                        Utils.showOkDialog(mParent, R.string.title_gcal_already_present, R.string.message_gcal_already_present);
                                        return;
                                    }
                                }
                                
                                Utils.showYesNoDialog(
                                    mParent,
                                    R.string.title_google_calendar_sync,
                                    R.string.message_google_calendar_sync,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mParent != null) {
                                                if (mParent.isDestroyed() || mParent.isFinishing()){
                                                    return;
                                                }
                                                GoogleAuth.createAccountStart(
                                                    mParent,
                                                    GCalAuth.getAccountContinue(),
                                                    mOnCreate,
                                                    5
                                                );
                                            }
                                        }
                                    });
                            }
                            break;
                        case 6:
                            // Starts authentication on the session object returned by
                            // PI.getEvernoteSession.
                            if (Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo))
                                PI.getEvernoteSession(mParent).authenticate(mParent);
                            break;
                    }
                }
            });
    }

    /**
     * Removes an account. With deleteSyncData its calendars of the account type are deleted;
     * otherwise they are untied and its tasks, notes, folders and contexts move to local ones. In
     * both cases its task and note calendars and its stored entry are removed and the list is
     * rebuilt.
     */
    private void deleteAccount(SyncAccount a, boolean deleteSyncData) {
        Log.e("account.mType","=>" + a.mType);
        // For type 1 the stored expiration becomes 0, so isExpired then reports expired and
        // getPIOExpirationDate adds no expiry line.
        if(a.mType == 1){
            Prefs.getInstance(mCtx).setLong("appLastPioExpiration", 0);
        }
    	
        ContentResolver r = mParent.getContentResolver();
        // Account-type string matched against account_type; when it is null, deleting or untying
        // the calendars is skipped.
        String type = SyncPrefs.getAccountTypeString(a);

        if (deleteSyncData) {
            if (type != null) r.delete(PIOwnCalendarContract.Calendars.CONTENT_URI, " account_type = ?", new String [] { SyncPrefs.getAccountTypeString(a) });
        } else {
            if (type != null) {
                // Untie calendars
                ContentValues values = new ContentValues();
                // Clears _sync_id on every calendar whose account_type matches this account.
                values.putNull("_sync_id");
    
                //Need to pass the correct account credentials
                r.update(
                        PIOwnCalendarContract.Calendars.CONTENT_URI.
                                buildUpon().
                                appendQueryParameter("caller_is_syncadapter", "true").
                                appendQueryParameter("account_name", "PIO Calendar").
                                appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
                                build(),
                        values,
                        " account_type = ?",
                        new String [] { SyncPrefs.getAccountTypeString(a) }
                );
            }

            // Move tasks and notes to a local calendar of the same item type
            ContentValues updateTasks_CalendarId = new ContentValues();
            ContentValues updateNotes_CalendarId = new ContentValues();

            // Reads calendars with account_type 0 and keeps one id per item type, 0 for tasks and
            // 1 for notes; if several match, the last row read wins, and other item types are
            // ignored.
            Cursor c = r.query(
                PIContract.PICalendars.CONTENT_URI,
                new String [] { "item_type", "_id" },
                "account_type=0",
                null,
                null);
            
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int itemType = c.getInt(0);

                        switch (itemType) {
                            
                            case 0:
                                updateTasks_CalendarId.put("calendar_id", c.getLong(1));
                                break;
                            case 1:
                                updateNotes_CalendarId.put("calendar_id", c.getLong(1));
                                break;
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Tasks
            r.update(PIContract.PITasks.CONTENT_URI, updateTasks_CalendarId, "calendar_id=?", new String [] { a.mTaskCalendarId + "" });

            // Notes
            r.update(PIContract.PINotes.CONTENT_URI, updateNotes_CalendarId, "calendar_id=?", new String [] { a.mNoteCalendarId + "" });

            // Contexts / Folders should be updated as well
            String projection[] = {"_id"};

            // The first PISyncAccounts row with account_type 0 takes over the deleted account's
            // folders and contexts; when there is none they stay as they are.
            c = r.query(PIContract.PISyncAccounts.CONTENT_URI, projection, "account_type=0", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    ContentValues tasklist_values = new ContentValues();
                    ContentValues context_values = new ContentValues();
                    long newId = c.getLong(0);
                    tasklist_values.put("folder_account_id", newId);
                    context_values.put("context_account_id", newId);
                    // The old account id is built into the selection text; e.g. deleting account
                    // 12 gives folder_account_id=12.
                    r.update(PIContract.PIFolders.CONTENT_URI, tasklist_values, "folder_account_id=" + a.mId, null);
                    r.update(PIContract.PIContexts.CONTENT_URI, context_values, "context_account_id=" + a.mId, null);
                }
                c.close();
            }
        }

        // Deletes the account's task and note calendars by id in both modes; with deleteSyncData
        // false their tasks and notes were moved to other calendars above.
        r.delete(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath("" + a.mTaskCalendarId).build(), null, null);
        r.delete(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath("" + a.mNoteCalendarId).build(), null, null);

        // The entry is removed before updateList, so the stored list shrinks and the new-account
        // prompt does not fire.
        SyncPrefs.getInstance(mParent).deleteAccount(a.mId);

        updateList();
    }

    /**
     * Only type 4 has a settings screen here; it receives the account id as rowId and request code
     * 171. Other types are left as they are.
     */
    private void editAccount(final SyncAccount account)
    {
        switch (account.mType) {
            case 4:
                Intent intent = new Intent(mParent, ExTaskSettingsActivity.class);

                intent.putExtra("rowId", account.mId);
                mParent.startActivityForResult(intent, 171);
                break;
        }
    }
    
    private void doSync(final long accountId)
    {
        // Syncing needs both READ_CALENDAR and READ_CONTACTS; if either is missing, the sync is
        // passed to delayedRequestPermission to run after the grant, with a toast as the second
        // runnable.
        if (BaseActivity.hasPermission(mParent, new String [] {Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS})) {
            Sync.doSync(mParent, accountId);
        } else {
            mParent.delayedRequestPermission(new String [] {Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS}, new Runnable(){
                public void run()
                {
                    Sync.doSync(mParent, accountId);
                }
            }, new Runnable(){
                public void run()
                {
                    Toast.makeText(mParent,"Please Allow permission to start sync",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fetches a task email address for the account off the main thread, stores it in the account's
     * extra params under taskMail and shows it; used for the first lookup and for a new address.
     */
    private void generateNewEmail(final SyncAccount account)
    {
        new AsyncTask<String, String,String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mParent.progressVisibility(true);
            }

            @Override
            protected String doInBackground(String... params)
            {
                // Runs on the background thread with the account's username and password and the
                // trailing true flag; the error context only calls the default reportError.
                return PIONetUtils.getTaskMail(account.mUsername, account.mPassword, new PIONetUtils.ErrorContext()
                {
                    @Override
                    public void reportError()
                    {
                        super.reportError();
                    }
                }, true);
            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);
                mParent.progressVisibility(false);
                // An empty or null reply shows nothing and leaves the stored address unchanged.
                if(!TextUtils.isEmpty(s)){
                    try
                    {
                        // If putting the value fails, the trace is printed and the account is
                        // still saved, without the new address.
                        account.mExtraParams.put("taskMail",s);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();

                    }
                    SyncPrefs.getInstance(mCtx).updateAccount(account);
                    Utils.showOkDialog(mParent, R.string.title_task_email,
                            String.format(mParent.getString(R.string.message_task_email_template), s));

                }
            }
        }.execute();
    }
    
    /**
     * One row of the accounts list: sync indicator, name and last-sync text, enabled checkbox and
     * menu button, laid out horizontally; it reads and writes the SyncAccount bound by setAccount.
     */
    private class AccountView extends ViewGroup 
    {
        ImageView mSyncIndicator;
        LinearLayout mInfoContainer;
        TextView mName, mSyncDate;
        ImageButton mMenu;
        CheckBox mEnabled;

        /**
         * Set to null while setAccount updates the checkbox, so the change listener does not save.
         */
        SyncAccount mAccount;

        /**
         * Width of each of the three button slots and the minimum row height: 44 scaled by
         * Utils.scale.
         */
        int mButtonSize;

        /**
         * Creates the children; the indicator, info column, checkbox and menu are added in the
         * left-to-right order used by onLayout.
         */
        public AccountView(Context context)
        {
            super(context);
            final ThemePrefs theme = ThemePrefs.getInstance(context);

            // Sync indicator
            mSyncIndicator = new ImageView(context);
            mSyncIndicator.setBackgroundDrawable(theme.getButtonBg());
            mSyncIndicator.setScaleType(ImageView.ScaleType.CENTER);
            // Tapping the indicator syncs the bound account; the indicator is disabled while its
            // sync animation runs.
            mSyncIndicator.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    doSync(mAccount.mId);
                }
            });
            addView(mSyncIndicator);

            // Info container
            mInfoContainer = new LinearLayout(context);
            mInfoContainer.setOrientation(LinearLayout.VERTICAL);
            int p = Utils.scale(context, 5);
            mInfoContainer.setPadding(0, p, 0, p);
            addView(mInfoContainer);

            // Account name
            mName = new TextView(context);
            mName.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
            mName.setBackgroundColor(Color.TRANSPARENT);
            // The name is drawn at 1.3 times the default text size; e.g. a 30 px default becomes
            // 39 px.
            mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mName.getTextSize() * 1.3f);
            mName.setLayoutParams(Utils.fillLineLayout());
            mName.setGravity(Gravity.LEFT | Gravity.TOP);
            mInfoContainer.addView(mName);

            // Last sync date
            mSyncDate = new TextView(context);
            mSyncDate.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
            mSyncDate.setBackgroundColor(Color.TRANSPARENT);
            mInfoContainer.addView(mSyncDate);

            // Enabled
            mEnabled = new CheckBox(context);
            // Saves the enabled flag to SyncPrefs on every change while an account is bound.
            mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (mAccount != null) {
                        mAccount.mEnabled = isChecked;
                        SyncPrefs.getInstance(getContext()).updateAccount(mAccount);
                    }
                }
            });
            addView(mEnabled);

            // Menu
            mMenu = new ImageButton(context);
            mMenu.setBackgroundDrawable(theme.getButtonBg());
            // The menu icon is the drawable held by the parent activity.
            mMenu.setImageDrawable(PageSync.this.mParent.mMenuDrawable);
            mMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0)
                {
                    // The popup anchor is the button's centre, converted from this row's
                    // coordinates into the activity's content view where the popup is shown.
                    final Point point = new Point(
                            arg0.getLeft() + arg0.getMeasuredWidth() / 2,
                            arg0.getTop() + arg0.getMeasuredHeight() / 2
                    );

                    Utils.translateCoordinates(point, AccountView.this, PageSync.this.mParent.mContentView);

                    // Parallel lists: itemIds holds label string ids and itemActions the ItemId
                    // values, so the popup reports the action at the same index as the label
                    // picked.
                    final ArrayList<Integer> itemIds = new ArrayList<Integer>();
                    final ArrayList<Integer> itemActions = new ArrayList<Integer>();

                    itemIds.add(R.string.menu_sync_now);
                    itemActions.add(ItemId.SYNC_NOW);

                    // Type 1 accounts get a task email entry (cached address or fetched) and a new
                    // task email entry (fetched each time).
                    if(mAccount.mType == 1) {
                        itemIds.add(R.string.menu_task_email);
                        itemActions.add(ItemId.TASK_MAIL);

                        itemIds.add(R.string.menu_task_email_new);
                        itemActions.add(ItemId.TASK_MAIL_NEW);
                    }

                    // Separator
                    itemIds.add(0);
                    itemActions.add(0);

                    // The renew entry appears for type 1 accounts only when isExpired reports no
                    // whole day left.
                    if(mAccount.mType == 1 && isExpired(getContext())){
                        itemIds.add(R.string.menu_renew);
                        itemActions.add(ItemId.RENEW_PIO);
                    }

                    if(mAccount.mType == 7){
                        itemIds.add(R.string.menu_request_tokens);
                        itemActions.add(ItemId.TOODLEDO_TOKEN);
                    }

                    if(mAccount.mType == 6){
                        itemIds.add(R.string.menu_notebooks);
                        itemActions.add(ItemId.EVERNOTE_NOTEBOOKS);
                    }

                    itemIds.add(R.string.menu_delete);
                    itemActions.add(ItemId.DELETE);

                    // Label ids become strings and actions an int array; the menu opens upward and
                    // to the left of the anchor.
                    PopupEngine.showPopupMenu(
                        PageSync.this.mParent.mContentView,
                        UtilsText.getStringArray(getContext(), itemIds),
                        Utils.toArrayInt(itemActions),
                        point,
                        PopupEngine.MenuDirection.UP_LEFT,
                        new PopupEngine.BasicMenuListener() {
                            @Override
                            public void itemSelected(int actionId)
                            {
                                switch (actionId)
                                {
                                    // For an expired type 1 account the renewal dialog is shown
                                    // instead of syncing.
                                    case ItemId.SYNC_NOW:
                                        //Offer renewal instead of syncing when the subscription has expired
                                        if(mAccount.mType == 1 && isExpired(getContext())){
                                            renewNow();
                                            break;
                                        }
                                        doSync(mAccount.mId);
                                        break;

                                    case ItemId.TASK_MAIL: {
                                        // Uses the address cached in mExtraParams; an empty value
                                        // fetches one through generateNewEmail.
                                        String tempTaskMail = mAccount.mExtraParams.optString("taskMail", "");
                                        if (tempTaskMail.isEmpty()) {
                                            generateNewEmail(mAccount);
                                        } else {
                                            Utils.showOkDialog(PageSync.this.mParent, R.string.title_task_email,
                                                    String.format(PageSync.this.mParent.getString(R.string.message_task_email_template), tempTaskMail));
                                        }
                                        break;
                                    }
                                    case ItemId.TASK_MAIL_NEW: {
                                        generateNewEmail(mAccount);
                                        break;
                                    }
                                    case ItemId.RENEW_PIO: {
                                        renewNow();
                                        break;
                                    }

                                    case ItemId.EDIT:
                                        editAccount(mAccount);
                                        break;
                                    case ItemId.DELETE:
                                        Utils.showYesNoDialog(
                                            PageSync.this.mParent,
                                            R.string.title_delete_account,
                                            R.string.message_delete_account,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (PageSync.this.mParent != null) {
                                                        
                                                        if (PageSync.this.mParent.isDestroyed() || PageSync.this.mParent.isFinishing()){
                                                            return;
                                                        }
                                                        
                                                        // Second dialog of deletion: Delete calls
                                                        // deleteAccount with true, Keep calls it with false
                                                        // so items move to local calendars, and Cancel
                                                        // closes without changes.
                                                        final AlertDialog.Builder b = new AlertDialog.Builder(PageSync.this.mParent);
                                                        b.setInverseBackgroundForced(true);
                                                        b.setTitle(R.string.title_delete_data);
                                                        b.setMessage(R.string.message_delete_data);
                                                        b.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                
                                                                if (PageSync.this.mParent != null) {
                                                                    
                                                                    if (PageSync.this.mParent.isDestroyed() || PageSync.this.mParent.isFinishing()){
                                                                        return;
                                                                    }
                                                                    
                                                                    deleteAccount(mAccount, true);
                                                                }
                                                            }
                                                        });
                                                        b.setNegativeButton(R.string.button_keep, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                
                                                                if (PageSync.this.mParent != null) {
                                                                    
                                                                    if (PageSync.this.mParent.isDestroyed() || PageSync.this.mParent.isFinishing()){
                                                                        return;
                                                                    }
                                                                    
                                                                    deleteAccount(mAccount, false);
                                                                }
                                                                
                                                            }
                                                        });
                                                        b.setNeutralButton(R.string.button_cancel, null);
                                                        b.show();
                                                    }
                                                }
                                            });
                                        break;
                                    // Sends the account id as the cookie extra so the 1100 result
                                    // updates this account rather than creating one.
                                    case ItemId.TOODLEDO_TOKEN:{
                                        PageSync.this.mParent.startActivityForResult(new Intent(PageSync.this.mParent, ToodledoOAuthActivity.class).
                                                putExtra("cookie", String.valueOf(mAccount.mId)), 1100);

                                    }
                                        break;
                                    case ItemId.EVERNOTE_NOTEBOOKS:
                                        // Passes the bound account and no completion callback.
                                        EvernoteAuth.createUpdateAccount(PageSync.this.mParent, mAccount, null);
                                        break;
                                }
                            }
                        });
                }
            });
            addView(mMenu);

            mButtonSize = Utils.scale(context, 44);
        }

        /**
         * Asks whether to renew; Yes calls startSubscribe on the parent unless it is finishing or
         * destroyed, No closes the dialog.
         */
        private void renewNow()
        {
            if (PageSync.this.mParent != null) {
                final AlertDialog.Builder b = new AlertDialog.Builder(PageSync.this.mParent);
                b.setTitle(R.string.title_pio_expiration);
                b.setMessage(R.string.message_pio_expired);
                b.setInverseBackgroundForced(true);

                b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        
                        if (PageSync.this.mParent != null) {
                            
                            if (PageSync.this.mParent.isDestroyed() || PageSync.this.mParent.isFinishing()){
                                return;
                            }
                            
                            PageSync.this.mParent.startSubscribe();
                        }
                    }
                });

                b.setNegativeButton(R.string.button_no, null);
                b.show();

            }
        }

        /**
         * Starts the spinning animation when the account id is in the parent's mActiveSync and the
         * indicator is not already animating. Stopping is left to onAnimationRepeat, so after the
         * id leaves the set the spin ends at the next one-second cycle.
         */
        private void updateSyncStatus()
        {
            GardaZaLog.logError("updating sync status", "TRUE => " + new Gson().toJson(PageSync.this.mParent.mActiveSync));
            GardaZaLog.logError("updating sync status", "mAccount.mId => " + mAccount.mId);

            boolean syncing = PageSync.this.mParent.mActiveSync.contains(mAccount.mId);
            boolean active = mSyncIndicator.getAnimation() != null;

            if (syncing == active) {
                return;
            }

            if (syncing) {
                // One full turn around the view's centre per second, at a constant rate, repeated
                // until cancelled.
                RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                anim.setDuration(1000);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                        // On each repeat Sync.reportSyncStatus runs, then the id is checked again;
                        // once it is gone from mActiveSync the animation is cleared and the
                        // indicator re-enabled.
                        Sync.reportSyncStatus(mCtx);

                        if (!PageSync.this.mParent.mActiveSync.contains(mAccount.mId)) {
                            animation.cancel();
                            
                            mSyncIndicator.setAnimation(null);
                            mSyncIndicator.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                });

                mSyncIndicator.startAnimation(anim);
                
                // Disabled while spinning so a tap cannot start another sync of the same account.
                mSyncIndicator.setEnabled(false);
            }
        }

        /**
         * Binds the row to an account: tinted indicator, type label with username, last-sync line
         * plus expiry for type 1, focusability, enabled state and animation state.
         */
        public void setAccount(SyncAccount account)
        {
            Context context = getContext();

            // Set indicator
            FilteredDrawable d = new FilteredDrawable(context, R.drawable.btn_sync);

            // A color of 0 leaves the drawable untinted; any other color is applied with SRC_IN,
            // which keeps the drawable's shape and replaces its color.
            if (account.mColor != 0) {
                d.setColorFilter(account.mColor, PorterDuff.Mode.SRC_IN);
            }

            mSyncIndicator.setImageDrawable(d);

            // Account name
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // E.g. a type label Tasks with username ann reads Tasks (ann); updateList creates no
            // rows for null usernames.
            ssb.append(PageSync.this.mParent.getString(SyncPrefs.getTypeString(account)) + " (" + account.mUsername + ")");
            mName.setText(ssb);

            // Last sync date
            String lastSync;
            // A timestamp of 0 shows the never-synced label; otherwise the medium date is followed
            // by hours and minutes.
            if (account.mLastSync == 0) {
                lastSync = PageSync.this.mParent.getString(R.string.label_last_sync_never);
            } else {
                lastSync = UtilsDate.dateToMediumString(context, account.mLastSync) + (" " + UtilsDate.dateToHoursMinutesStr(context, account.mLastSync));
            }

            SpannableStringBuilder stringSyncExpire = new SpannableStringBuilder();
            stringSyncExpire.append(PageSync.this.mParent.getString(R.string.label_last_sync));
            stringSyncExpire.append(": ");
            stringSyncExpire.append(lastSync);

            //Check subscription time left
            if(account.mType == 1) {
                // Type 1 accounts get a second line with the subscription expiry.
                getPIOExpirationDate(context, stringSyncExpire);
            }

            mSyncIndicator.setFocusable(account.mType != 1);
            mEnabled.setFocusable(account.mType != 1);
            mMenu.setFocusable(account.mType != 1);
            mSyncDate.setText(stringSyncExpire);

            // Enabled; the account is detached so the listener does not save while the state is set
            mAccount = null;
            mEnabled.setChecked(account.mEnabled);
            mAccount = account;

            // The row may be rebound while a sync runs, so the animation state is re-evaluated for
            // the new account.
            updateSyncStatus();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Indicator and menu are forced to an mButtonSize square; the checkbox measures at its
            // own size with no practical limit.
            final int bs = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);
            final int as = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);

            mSyncIndicator.measure(bs, bs);
            mEnabled.measure(as, as);
            mMenu.measure(bs, bs);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The info column gets what remains after three button slots; e.g. width 1080 and
            // mButtonSize 132 leave 1080 - 396 = 684 px. The row is at least mButtonSize tall.
            int infoWidth = width - mButtonSize * 3;

            mInfoContainer.measure(MeasureSpec.makeMeasureSpec(infoWidth, MeasureSpec.EXACTLY), as);

            setMeasuredDimension(width, Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int height = getMeasuredHeight();

            // Left to right: indicator slot, info column, checkbox slot, menu; each child is
            // centred vertically, and the indicator and checkbox are centred horizontally in their
            // slot.
            int x = 0;
            // E.g. a 132 px indicator in a 200 px tall row gets top (200 - 132) / 2 = 34 and
            // bottom (132 + 200) / 2 = 166.
            mSyncIndicator.layout(
                    x + (mButtonSize - mSyncIndicator.getMeasuredWidth()) / 2,
                    (height - mSyncIndicator.getMeasuredHeight()) / 2,
                    x + (mButtonSize + mSyncIndicator.getMeasuredWidth()) / 2,
                    (mSyncIndicator.getMeasuredHeight() + height) / 2
            );

            x += mButtonSize;
            mInfoContainer.layout(
                    x,
                    (height - mInfoContainer.getMeasuredHeight()) / 2,
                    x + mInfoContainer.getMeasuredWidth(),
                    (mInfoContainer.getMeasuredHeight() + height) / 2
            );

            x += mInfoContainer.getMeasuredWidth();
            mEnabled.layout(
                    x + (mButtonSize - mEnabled.getMeasuredWidth()) / 2,
                    (height - mEnabled.getMeasuredHeight()) / 2,
                    x + (mButtonSize + mEnabled.getMeasuredWidth()) / 2,
                    (mEnabled.getMeasuredHeight() + height) / 2
            );

            x += mButtonSize;
            mMenu.layout(
                    x,
                    (height - mMenu.getMeasuredHeight()) / 2,
                    x + mMenu.getMeasuredWidth(),
                    (mMenu.getMeasuredHeight() + height) / 2
            );
        }
        
        /**
         * Gives code that holds only the row access to its owning page.
         */
        final PageSync getPageSync()
        {
            return PageSync.this;
        }
    }
    
    /**
     * True when no expiration is stored (0 or less) or less than one whole day remains; the days
     * are truncated, so 36 hours left gives 1 (not expired) and 20 hours gives 0 (expired).
     */
    private boolean isExpired(Context ctx){
        final Prefs prefs = Prefs.getInstance(ctx);

        long curTime = System.currentTimeMillis();
        long lastTsTime = prefs.getLong("appLastPioExpiration");

        // The divisor 86,400,000 ms is one day and still fits in an int, while the subtraction is
        // done in long.
        long leftTime = (lastTsTime - curTime)/(1000 * 60 * 60 * 24);

        //No expiration stored or no days left
        return (lastTsTime <= 0 || leftTime <= 0);
    }
    
    /**
     * Appends an expiry line to the given text when an expiration is stored: a red countdown
     * within 10 days, otherwise the expiry date; nothing is appended for a stored value of 0 or
     * less.
     */
    public static void getPIOExpirationDate(Context context, SpannableStringBuilder stringSyncExpire)
    {
        final Prefs prefs = Prefs.getInstance(context);

        long curTime = System.currentTimeMillis();
        long lastTsTime = prefs.getLong("appLastPioExpiration");

        if (lastTsTime > 0) {
            //to days
            long leftTimeDay = (lastTsTime - curTime)/(1000 * 60 * 60 * 24);
            stringSyncExpire.append("\n");
            // Ten or fewer whole days: e.g. 5 appends label_expires_in formatted with 5, 1 uses
            // the singular label, and 0 or below says expired.
            if(leftTimeDay <= 10){
                // Marks where the appended text starts, so the red span covers only the expiry
                // message and not the last-sync part.
                final int startPosition = stringSyncExpire.length();

                if(leftTimeDay <= 0){
                    stringSyncExpire.append(context.getString(R.string.label_expired));
                } else  if(leftTimeDay == 1) {
                    stringSyncExpire.append(context.getString(R.string.label_expires_in_1));
                } else {
                    String expiresInDays = String.format(context.getString(R.string.label_expires_in), leftTimeDay);
                    stringSyncExpire.append(expiresInDays);
                }

                // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the span's start red too, while
                // text appended after it stays uncoloured.
                stringSyncExpire.setSpan
                        (
                                new ForegroundColorSpan(Color.RED),
                                startPosition,
                                stringSyncExpire.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        );
            } else {
                //Subscription is still valid more than 10 days
                final String dateFormated = UtilsDate.dateToShortString(context, lastTsTime);

                // More than 10 days left shows the short expiry date instead of a count.
                String expiresInDays = String.format(context.getString(R.string.label_expires_date), dateFormated);
                stringSyncExpire.append(expiresInDays);
            }
        }
    }
}
