/*
 * Gates startup on onboarding, sets up in-app billing and queries owned items, runs runtime
 * permission requests with success and failure callbacks, and manages a backup folder picked
 * through the Storage Access Framework. Permission callbacks are kept in a map keyed by an
 * incrementing request code and are looked up again in onRequestPermissionsResult. The backup flow
 * runs in a fixed order. verifyPersistentStorage shows a dialog and stores a pending runnable,
 * requestDocumentBackupFolder opens the picker with code 1200, and onActivityResult saves the
 * chosen URI. onBackupFolderSelected then runs that runnable once and clears it. On each resume,
 * isTimeForPersistentStorageCheck decides whether that prompt appears.
 */
package com.gardaza.controls.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.gardaza.MainActivity;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.backup.Backup;
import com.gardaza.onboard.OnBoardActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.inapp.IabHelper;
import com.gardaza.shared.inapp.IabResult;
import com.gardaza.shared.inapp.Inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseActivity extends FragmentActivity
{
    private static final String KIIP_TAG = "kiip_fragment_tag";

    // The helper object
    IabHelper mHelper;

    // Returns the in-app billing helper
    public IabHelper getInAppHelper() { return mHelper; }

    /**
     * Source of permission request codes, starting at 5231. Each request takes the current value
     * and increments it, so outstanding requests get distinct keys in the callback map.
     */
    private int m_iPermissionCallbackID = 5231;
    /**
     * Maps a permission request code to the callbacks registered for it;
     * onRequestPermissionsResult reads it to decide which runnable to run.
     */
    private HashMap<Integer, PermissionInfo> m_hashPermissionCallbacks = new HashMap<Integer, PermissionInfo>();

    public BaseActivity()
    {
        super();
    }

    /**
     * Hides the status and navigation bars. The LAYOUT flags lay content out as if the bars were
     * already hidden, so the view does not shift when they disappear, and IMMERSIVE keeps them
     * hidden until the user swipes from an edge.
     */
    public void screenshotHelper() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Created before the onboarding check, so mHandler exists even when the activity finishes
        // straight away.
        mHandler = new Handler();

        // check onboarding status & launch accordingly
        boolean onboardComplete = new Prefs(this).getBoolean("appOnboardLaunchStatus");

        GardaZaLog.logError("onboard status ", "=> " + onboardComplete);

        // When onboarding is not complete, the onboarding screen is launched and this activity
        // finishes. The early return skips billing setup and leaves mHelper null, which onDestroy
        // and onActivityResult both check for.
        if (!onboardComplete)
        {
            Intent i = new Intent(this, OnBoardActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // catch any possible logic errors below and prevent app crashes
        try {

            // the base64 encoded public key
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            // create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                // Runs asynchronously once the billing service connects; the rest of setup
                // continues only from here.
                public void onIabSetupFinished(IabResult result) {

                    // A failed setup stops silently, and no inventory query is made.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        return;
                    }

                    // A recreated activity (non-null saved state) skips the query, so it runs once
                    // per fresh launch.
                    if (savedInstanceState != null)
                        return;

                    // Only SettingsActivity and MainActivity instances go on to query inventory;
                    // other subclasses stop here.
                    if (!(BaseActivity.this instanceof SettingsActivity))
                        if (!(BaseActivity.this instanceof MainActivity))
                            return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    try {
                        List<String> additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add("com.gardaza.full");
                        // Queries owned items and details for the "com.gardaza.full" item; the
                        // result arrives in mGotInventoryListener.
                        mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                    }
                    catch (Exception ei) {
                        Log.e("PIA3", "BaseActivity.onCreate().onIabSetupFinished()", ei);
                    }
                }
            });

        }
        catch (Exception e) { }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // The inventory can be null when the query fails; it is logged either way.
            GardaZaLog.logInfo("PIA3", (inventory == null) ? "Inventory is null" : inventory.toString());

            // process the inventory
            Prefs.getInstance(BaseActivity.this).processInventory(getInAppHelper(), inventory);
        }
    };

    @Override
    protected void onStart()
    {
        // An exception thrown by the framework's onStart is logged instead of crashing the
        // activity.
        try {
            super.onStart();
        }
        catch (Exception e) {
            GardaZaLog.logError("PIA3", "BaseActivity.onStart()", e);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // very important:
        try {
            // Releases the billing service connection; any exception during release is ignored.
            if (mHelper != null) mHelper.dispose();
        }
        catch (Exception e) {
            // ignore
        }
        // Cleared so that later calls such as onActivityResult see no helper and skip billing
        // handling.
        mHelper = null;
    }

    protected Handler mHandler = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try {
            // Must match the request code used in requestDocumentBackupFolder, or the chosen
            // folder would never be stored.
            final int ACTIVITY_SELECT_BACKUP_FOLDER = 1200;
            if (requestCode == ACTIVITY_SELECT_BACKUP_FOLDER)
            {
                if (resultCode == RESULT_OK)
                {
                    try {
                        Prefs prefs = Prefs.getInstance(getContext());
                        Uri treeUri = intent.getData();
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        ContentResolver cr = getContentResolver();
                        // Taking a persistable grant keeps read and write access to the tree after
                        // restarts, which verifyPersistentStorage depends on when it reopens the
                        // saved URI.
                        cr.takePersistableUriPermission(treeUri, takeFlags);

                        String sUri = treeUri.toString();
                        // Stored as a string under "backupUri"; both verifyPersistentStorage
                        // variants read it back with Uri.parse.
                        prefs.setString("backupUri", sUri);

                        onBackupFolderSelected(treeUri);
                    }
                    catch (Exception e) {
                        Log.e("PIA3", "onActivityResult(ACTIVITY_SELECT_BACKUP_FOLDER)", e);
                    }
                }
                else {
                    // A cancelled picker also reaches onBackupFolderSelected, with null, which
                    // drops the pending success runnable without running it.
                    onBackupFolderSelected(null);
                }
            }
            // Pass on the activity result to the helper for handling
            else if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, intent))
            {
                // When the billing helper consumes the result, the framework's handler is skipped;
                // all other results fall through to super below.
                return;
            }
        }
        catch (Exception e) {
            Log.e("PIA3", "BaseActivity.onActivityResult()", e);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean hasPermission(String sPermission) {
        return hasPermission(this, sPermission);
    }
    public boolean hasPermission(String[] sPermission) {
        return hasPermission(this, sPermission);
    }
    public boolean hasPermissionForSDCard() {
        return hasPermissionForSDCard(this);
    }

    public void requestPermission(String[] sPermission, Runnable onSuccess) {
        requestPermission(sPermission, onSuccess, null);
    }

    public void requestPermission(String[] sPermission, Runnable onSuccess, Runnable onFailure)
    {
        // A null or empty permission list counts as success, so onSuccess runs at once.
        if (sPermission == null || sPermission.length == 0) {
            if (null != onSuccess) onSuccess.run();
            return;
        }

        // Filter out any permissions we already have
        List<String> sPermissionsList = new ArrayList<String>();
        // Keeps only permissions not yet granted, so the system dialog asks for the missing ones
        // alone.
        for (String sPerm : sPermission)
            if (!hasPermission(this, sPerm))
                sPermissionsList.add(sPerm);

        // When everything is already granted, onSuccess runs synchronously and no request code is
        // used.
        if (sPermissionsList.size() == 0) {
            if (null != onSuccess) onSuccess.run();
            return;
        }

        PermissionInfo info = new PermissionInfo();
        // Post-increment: this request gets the current value, and the next request gets the value
        // one higher.
        info.CallbackID = m_iPermissionCallbackID++;
        info.OnSuccess = onSuccess;
        info.OnFailure = onFailure;
        if (null != m_hashPermissionCallbacks)
            m_hashPermissionCallbacks.put(info.CallbackID, info);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(sPermissionsList.toArray(new String[sPermissionsList.size()]), info.CallbackID);
            }
        }
        catch (Exception e) {
            // If the system request throws, the failure callback runs at once. The map entry stays
            // unused.
            if (null != onFailure) onFailure.run();
        }
    }

    /**
     * Allows a short delay before asking for permission
     * @param sPermissions
     * @param onSuccessRunnable
     * @param onFailureRunnable
     */
    public void delayedRequestPermission(final String[] sPermissions, final Runnable onSuccessRunnable, final Runnable onFailureRunnable) {
        // The Handler is bound to the calling thread's looper; after 500 ms the normal
        // requestPermission flow runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPermission(sPermissions, onSuccessRunnable, onFailureRunnable);
            }
        }, 500L);
    }

    public static boolean hasPermission(Context context, String sPermission) {
        // A null context is treated as having the permission.
        if (context == null) return true;
        return (ContextCompat.checkSelfPermission(context, sPermission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only when every entry is granted; an empty array returns true.
     */
    public static boolean hasPermission(Context context, String[] sPermission)
    {
        for (String s : sPermission) {
            if (!hasPermission(context, s))
                return false;
        }

        return true;
    }

    /**
     * Requires both external storage write and read to be granted.
     */
    public static boolean hasPermissionForSDCard(Context context) {
        return hasPermission(context, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        });
    }

    /**
     * Holds the request code and the two callbacks for one pending permission request.
     */
    private static class PermissionInfo {
        public int CallbackID = 0;
        public Runnable OnSuccess = null;
        public Runnable OnFailure = null;
    }

    interface OnPermissionCallback {
        void requestResult(String [] permissions, int [] grantResults);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes not in the map, such as those from other components, are ignored apart
        // from the framework's handling.
        if (null != m_hashPermissionCallbacks && m_hashPermissionCallbacks.containsKey(requestCode))
        {
            PermissionInfo info = m_hashPermissionCallbacks.get(requestCode);
            if (null != info) {
                boolean bSuccess = false;

                // Success needs a non-empty result array with every entry granted. For example,
                // {GRANTED, DENIED} runs OnFailure, and an empty array from an interrupted request
                // also counts as failure.
                if (grantResults != null && grantResults.length > 0) {
                    bSuccess = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            bSuccess = false;
                            break;
                        }
                    }
                }

                if (bSuccess && null != info.OnSuccess)
                    info.OnSuccess.run();
                else if (!bSuccess && null != info.OnFailure)
                    info.OnFailure.run();
            }
        }
    }

    /**
     * Forwards an activity result to onActivityResult().
     */
    public void sendActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lets other code push a result through the same folder-picker and billing handling as a
        // real activity result.
        onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Check to see if we have persistent storage permission
     * @return true if a backup folder is set and exists
     */
    protected boolean verifyPersistentStorage(boolean bAutoPopDialog) {
        return verifyPersistentStorage(bAutoPopDialog, null, null, null);
    }
    /**
     * Passes null button labels, which the full overload replaces with the default yes and no
     * strings.
     */
    protected boolean verifyPersistentStorage(boolean bAutoPopDialog, String msg, Runnable runnablePersistentStorage, Runnable runnablePersistentStorageCanceled) {
        return verifyPersistentStorage(bAutoPopDialog, msg, runnablePersistentStorage, runnablePersistentStorageCanceled, null, null);
    }

    /**
     * Same folder check as the instance method, with no dialog, for callers that hold only a
     * Context.
     */
    public static boolean verifyPersistentStorage(Context context)
    {
        Prefs prefs = Prefs.getInstance(context);

        boolean b = false;
        String sUri = prefs.getString("backupUri");
        // A missing or empty saved URI means no folder, so the method returns false.
        if (sUri != null && sUri.length() > 0) {
            try {
                Uri treeUri = Uri.parse(sUri);
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                // The tree must still resolve and exist; a deleted folder or a failed lookup
                // leaves the result false.
                if (pickedDir != null && pickedDir.exists()) {
                    b = true;
                }
            } catch (Exception e) {
                Log.e("PIA3", "verifyPersistentStorage() failed", e);
            }
        }
        else {
            Log.d("PIA3", "verifyPersistentStorage() No uri set");
        }

        return b;
    }

    /**
     * Check to see if we have persistent storage permission, optionally prompting the user to select a folder
     * @return true if a backup folder is set and exists
     */
    protected boolean verifyPersistentStorage(boolean bAutoPopDialog, String msg, Runnable runnablePersistentStorage, Runnable runnablePersistentStorageCanceled, String sYesButton, String sNoButton)
    {
        Prefs prefs = Prefs.getInstance(getContext());

        boolean b = false;
        String sUri = prefs.getString("backupUri");
        // Same existence check as the static variant, resolved against getContext().
        if (sUri != null && sUri.length() > 0) {
            try {
                Uri treeUri = Uri.parse(sUri);
                DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), treeUri);
                if (pickedDir != null && pickedDir.exists()) {
                    b = true;
                }
            } catch (Exception e) {
                Log.e("PIA3", "verifyPersistentStorage() failed", e);
            }
        }
        else {
            Log.d("PIA3", "verifyPersistentStorage() No uri set");
        }

        // The dialog appears only when no usable folder exists and the caller asked for it.
        // Otherwise the result is returned without side effects.
        if (!b && bAutoPopDialog) {

            // Kept until the picker returns, where onBackupFolderSelected runs it only if a folder
            // was chosen.
            m_runnablePersistentStorage = runnablePersistentStorage;

            if (sYesButton == null || sYesButton.length() == 0)
                sYesButton = getString(R.string.button_yes);

            if (sNoButton == null || sNoButton.length() == 0)
                sNoButton = getString(R.string.button_no);

            // Set while the dialog is up so that showPersistentStorageRequiredForBackupsPrompt
            // does not stack a second one.
            m_bShowingPersistantStoragePrompt = true;
            AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
            bld.setTitle(R.string.app_name);
            bld.setMessage(msg);
            bld.setPositiveButton(sYesButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Ignores clicks that arrive while the activity is finishing or destroyed,
                    // since the picker cannot be started then.
                    if (isDestroyed() || isFinishing())
                        return;

                    m_bShowingPersistantStoragePrompt = false;

                    // Yes opens the folder picker; the stored runnable waits for its result.
                    requestDocumentBackupFolder();
                }
            });
            bld.setNegativeButton(sNoButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {

                    if (isDestroyed() || isFinishing())
                        return;

                    m_bShowingPersistantStoragePrompt = false;

                    // No runs the cancel callback. The success runnable stays stored until a later
                    // picker result clears it.
                    if (runnablePersistentStorageCanceled != null)
                        runnablePersistentStorageCanceled.run();
                }
            });
            // Also fires after either button, and clears the flag when the dialog is dismissed by
            // back or an outside tap.
            bld.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if (isDestroyed() || isFinishing())
                        return;

                    m_bShowingPersistantStoragePrompt = false;
                }
            });

            bld.show();
        }

        // Returns the state at call time; it does not wait for the user's choice in the dialog.
        return b;
    }

    /**
     * Opens a folder selector dialog to set a folder for backups
     */
    protected void requestDocumentBackupFolder() {
        int ACTIVITY_SELECT_BACKUP_FOLDER = 1200;

        Log.d("PIA3", "requestDocumentBackupFolder()");

        // May be null, in which case the picker opens at its own default location.
        Uri startingUri = PI.getDefaultPublicBackupFolder(this.getContext());

        String existingFolder = PI.findExistingBackupFolder(this.getContext());
        if (existingFolder != null && existingFolder.length() > 0) {

            // Clean up for display
            String sFolder = existingFolder;
            // Strips the primary storage prefix for display only. For example,
            // "/storage/emulated/0/Backups" is shown as "Backups". The match is case-insensitive,
            // but the substring keeps the original case.
            if (existingFolder.toLowerCase().startsWith("/storage/emulated/0/")) {
                sFolder = existingFolder.substring("/storage/emulated/0/".length());
            }

            Toast.makeText(this.getContext(), String.format(getString(R.string.possible_location), sFolder), Toast.LENGTH_SHORT).show();
        }

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (startingUri != null) {
            Log.d("PIA3", "requestDocumentBackupFolder() Using uri: " + startingUri);
            // Hints where the picker should open; the user can still move to any folder.
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startingUri);
        }
        else {
            Log.d("PIA3", "requestDocumentBackupFolder() Not using a default uri");
        }

        // The result returns through onActivityResult under code 1200.
        startActivityForResult(i, ACTIVITY_SELECT_BACKUP_FOLDER);
    }

    /**
     * Backup DocumentFile Uri was selected
     */
    protected void onBackupFolderSelected(Uri uri) {
        Log.d("PIA3", "onBackupFolderSelected(" + uri + ")");

        // Run callback
        if (m_runnablePersistentStorage != null) {
            // The pending runnable runs only when a folder was picked, and is cleared either way,
            // so each prompt's callback fires at most once.
            if (uri != null)
                m_runnablePersistentStorage.run();
            m_runnablePersistentStorage = null;
        }
    }

    /**
     * Check if we should check for persistent storage, and update internal timestamps
     * @return true if we need to perform a check
     */
    protected boolean isTimeForPersistentStorageCheck()
    {
        boolean bCheck = false;
        try {
            Prefs prefs = Prefs.getInstance(getContext());
            if (null == prefs)
                return false;

            // Returns false unless backups are enabled and no Dropbox backup is set up.
            if (!prefs.getBoolean("backupEnabled"))
                return false; // Backups are not enabled

            // If there is dropBox already setup, we will not prompt
            if (Backup.isDropBoxSetup(getContext()))
                return false;

            // A stored value of 0 is read as "never recorded".
            long lastLaunchCheck = prefs.getLong("backupLastLaunchCheck");
            long lastPromptCheck = prefs.getLong("backupLastPromptCheck");
            long lastLaunchVersion = prefs.getLong("backupLastLaunchVersion");

            long now = System.currentTimeMillis();
            long delta = now - lastLaunchCheck;
            long appVersion = MainActivityUtils.getAppVersion(getContext());

            final long msTimeBetweenChecks = 1000L * 60 * 60 * 24; // 24 hours

            final long msTimeBetweenPrompts = 1000l * 60 * 60 * 24 * 30; // 30 days;

            // If this is the first time running, setup counters and bail out
            if (lastLaunchCheck == 0 || appVersion != lastLaunchVersion || lastLaunchCheck > now) {
                // On a first run, a new app version, or a clock that moved backwards, the launch
                // timestamp and version are reset and no prompt is shown this time.
                prefs.setLong("backupLastLaunchCheck", System.currentTimeMillis());
                prefs.setLong("backupLastLaunchVersion", appVersion);
                return false;
            }

            // If we prompted recently, bail out
            if (lastPromptCheck != 0 && lastPromptCheck + msTimeBetweenPrompts > now)
                return false;

            // Wait at least a day after the last launch check
            if (now < (lastLaunchCheck + msTimeBetweenChecks))
                return false;

            // Bail out if not enough time has passed or a backup folder is already available
            if (delta <= msTimeBetweenChecks || verifyPersistentStorage(false))
                return false;

            // Restamps the launch check, so the next true result needs another full day. Example:
            // last check at day 0, no recent prompt and no folder; a resume at day 1.5 returns
            // true and stores day 1.5.
            prefs.setLong("backupLastLaunchCheck", now);
            bCheck = true;

            Log.d("PIA3", "isTimeForPersistentStorageCheck() returning true");

            return true;
        }
        catch (Exception e) {
            Log.e("PIA3", "isTimeForPersistentStorageCheck()", e);
        }

        // Reached only after an exception, when bCheck is still false.
        return bCheck;
    }

    /**
     * Show a dialog asking for user permission to select a public backup location
     */
    public void showPersistentStorageRequiredForBackupsPrompt() {
        showPersistentStorageRequiredForBackupsPrompt(0);
    }
    protected void showPersistentStorageRequiredForBackupsPrompt(final int nAttempt)
    {
        // Avoids opening a second dialog while one is already visible.
        if (m_bShowingPersistantStoragePrompt)
            return;

        Log.d("PIA3", "showPersistentStorageRequiredForBackupsPrompt()");

        String sMsg = getString(R.string.backups_require_public_folder);

        // If this is the second prompt, use the follow-up message
        boolean bSecondPrompt = (nAttempt > 0);
        // Any attempt after the first uses the follow-up wording.
        if (bSecondPrompt) {
            sMsg = getString(R.string.backups_require_public_folder_again);
        }

        // If a folder already exists, no dialog appears and neither runnable runs.
        verifyPersistentStorage(true, sMsg, new Runnable() {
            @Override
            public void run() {

                Log.d("PIA3", "showPersistentStorageRequiredForBackupsPrompt() successful");

                // Reached after the picker returns a folder; it forwards to the caller-supplied
                // runnable, if one was set.
                onPersistentStorageSelected();
            }
        }, new Runnable() {
            @Override
            public void run() {

                // The first cancel prompts once more with attempt 1. The negative button has
                // already cleared the showing flag, so the guard above lets the second dialog
                // open.
                if (nAttempt == 0) {
                    Log.d("PIA3", "showPersistentStorageRequiredForBackupsPrompt() canceled, prompting again");
                    showPersistentStorageRequiredForBackupsPrompt(nAttempt + 1);
                }
                else {
                    Log.d("PIA3", "showPersistentStorageRequiredForBackupsPrompt() canceled, already rejected second prompt");
                    // If we just rejected a second time, set the timer back
                    // to being a whole new 30 day prompt
                    Prefs.getInstance(getContext()).setLong("backupLastPromptCheck", System.currentTimeMillis());
                }
            }
        }, getString(R.string.select_folder), getString(R.string.button_cancel));
    }

    /**
     * Called after the folder picker returns from our prompt.
     */
    protected void onPersistentStorageSelected() {
        if (m_runnablePersistentStorageSelected != null)
            m_runnablePersistentStorageSelected.run();
    }

    private Runnable m_runnablePersistentStorage = null;
    /**
     * Set through setRunnablePersistentStorageSelected and run by onPersistentStorageSelected
     * after a successful pick from the backup prompt.
     */
    protected Runnable m_runnablePersistentStorageSelected = null;

    // True if the persistent storage prompt AlertDialog is visible
    private boolean m_bShowingPersistantStoragePrompt = false;

    public void setRunnablePersistentStorageSelected(Runnable runnablePersistentStorageSelected) {
        m_runnablePersistentStorageSelected = runnablePersistentStorageSelected;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume reruns the timing rules; at most one prompt appears per qualifying resume.
        if (isTimeForPersistentStorageCheck())
            showPersistentStorageRequiredForBackupsPrompt();
    }

    /**
     * Returns this activity; the prefs, dialogs and toasts in this class all use this context.
     */
    protected Context getContext() {
        return this;
    }
}
