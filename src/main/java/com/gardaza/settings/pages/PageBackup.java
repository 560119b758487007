/*
 * Builds the backup settings page as a grouped list with three parts: the automatic-backup
 * preferences, the Dropbox backups (only if Dropbox is set up when the page is built) and the
 * local backups. updateList fills the local group at once from Backup.getSortedList and starts
 * LoadDropboxFiles to fill the Dropbox group in the background; every task that changes backups
 * ends by calling updateList again. Backup and restore run as AsyncTasks that share one progress
 * dialog through showProgress and hideProgress, and cancelling that dialog cancels whichever task
 * field is set. Dropbox sign-in is started by verifyDropBoxAccessToken and finished in onResume,
 * which stores the returned token in preferences. Each backup row is a BackupView whose popup menu
 * offers restore, delete, and delete this and older.
 */
package com.gardaza.settings.pages;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.Metadata;
import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.backup.Backup;
import com.gardaza.backup.BackupInfoModel;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.SettingInitializer;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.io.File;
import java.util.ArrayList;

public class PageBackup extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
	/**
	 * The progress dialog's cancel listener reads these task fields to cancel a running backup or
	 * restore. Each new start overwrites them, and they are never set back to null.
	 */
	protected BackupTask mBackupTask = null;
	protected RestoreTask mRestoreTask = null;
    /**
     * hideProgress dismisses mCurrentDialog, which is set only after show succeeds.
     * mProgressDialog is set before show and is not read in this class.
     */
    protected ProgressDialog mCurrentDialog = null;
    protected ProgressDialog mProgressDialog = null;

	/**
	 * Set by each updateList call; BackupView rows use it to format their dates relative to today.
	 */
	int mJdToday;

	GroupedListAdapter.GroupedListGroup mSettingsGroup;
	/**
	 * Stays null unless Dropbox was set up when the constructor ran, so every use of it checks for
	 * null first.
	 */
	GroupedListAdapter.GroupedListGroup mBackupsDropboxGroup;
	GroupedListAdapter.GroupedListGroup mBackupsGroup;

    @Override
    public void refresh() {
        // Rebuilds the action bar menu and both backup lists.
        updateList();
    }

    public PageBackup(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

        // Runs Backup.verifyBackupFolder before the first updateList below reads the local backup
        // list.
        Backup.verifyBackupFolder(parent);

		// main settings
        mSettingsGroup = new GroupedListAdapter.GroupedListGroup(this,
                mParent.getString(R.string.label_auto_backup_enabled),
                new InitializerCheckBox(mParent.getPrefs(), "backupEnabled"), false, true, null, null);
        // This row shows the Dropbox label when Dropbox is set up, and otherwise the stored
        // backupPath. Tapping it opens a two-choice selector.
        mSettingsGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_backup_to),
                new SettingInitializer() {
                    @Override
                    public CharSequence getValue() {
                        if (Backup.isDropBoxSetup(mParent))
                            return mParent.getString(R.string.label_backup_dropbox);
                        return mParent.getPrefs().getString("backupPath");
                    }

                    @Override
                    public boolean isSelectable() {
                        return true;
                    }
                    @Override
                    public boolean isEnabled() {
                        return true;
                    }
                    @Override
                    public boolean getRightPriority() {
                        return false;
                    }
                    @Override
                    public Drawable getRightDrawable() {
                        return null;
                    }
                    @Override
                    public boolean isInMenuTrigger(View v, int offsetX, int offsetY) {
                        return false;
                    }
                    @Override
					public void onTap(Context context, GroupedListAdapter adapter) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setInverseBackgroundForced(true);
						builder.setTitle(R.string.title_value_selector);
                        // Item 0 is local and item 1 is Dropbox; the current target is preselected
                        // from isDropBoxSetup.
                        int choice = Backup.isDropBoxSetup(context) ? 1 : 0;
                        final CharSequence[] labels = new CharSequence[] { context.getString(R.string.label_backup_local), context.getString(R.string.label_backup_dropbox) };
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mParent == null || mParent.isDestroyed() || mParent.isFinishing())
                                    return;
                                dialog.dismiss();

                                // Choosing Dropbox starts sign-in only when no non-empty token is
                                // stored; the token arrives later, in onResume. Choosing local
                                // stores an empty token. The boolean returned by
                                // verifyDropBoxAccessToken is ignored here.
                                if (which == 1) {
                                    verifyDropBoxAccessToken();
                                }
                                else {
                                    Prefs.getInstance(mParent).setString("dropBoxAccessToken", "");
                                }
                                // Redraws the list so the row calls getValue again and shows the
                                // new choice.
                                notifyDataSetChanged();
                            }
                        };
						builder.setSingleChoiceItems(labels, choice, listener);
						builder.show();
					}
				}
            ).setIndentLevel(1)
        );

        // Interval choices are 1 to 30, each labeled by UtilsDate.formatIntervalDays; for example,
        // index 6 holds value 7 with the formatted label for 7 days.
        final int[] everyValues = new int[30];
        final SparseArray everyLabels = new SparseArray();
        for (int i = 0; i < everyValues.length; i++) {
            everyValues[i] = i + 1;
            everyLabels.put(everyValues[i], UtilsDate.formatIntervalDays(parent, everyValues[i]));
        }
        mSettingsGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_backup_every), new InitializerComboInt(mParent.getPrefs(), "backupEvery", everyValues, everyLabels) {
            @Override
            protected void valueChanged() {
                // Writes today's Julian day under backupAutoLastJD before the base class handles
                // the new interval.
                Prefs.getInstance(mParent).setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay());
                super.valueChanged();
            }
        }).setIndentLevel(1));

        // Time choices are whole hours stored as minutes after midnight: i runs from 0 to 23 and
        // the value is i * 60, so i = 9 gives 540. Labels follow the device's 24-hour or 12-hour
        // setting.
        final int[] minuteValues = new int[24];
        final SparseArray minuteLabels = new SparseArray();
        boolean timeFormat24Hour = DateFormat.is24HourFormat(parent);
        for (int i = 0; i < minuteValues.length; i++) {
            minuteValues[i] = i * 60;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            UtilsDate.minutesToLongTimeString(timeFormat24Hour, sb, minuteValues[i]);
            minuteLabels.put(minuteValues[i], sb);
        }
        mSettingsGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_backup_at), new InitializerComboInt(mParent.getPrefs(), "backupMinutes", minuteValues, minuteLabels) {
            @Override
            protected void valueChanged() {
                // A new time calls Backup.reschedule before the base class records the change.
                Backup.reschedule(mParent);
                super.valueChanged();
            }
        }).setIndentLevel(1));

        // Keep choices are 1 to 10, labeled by formatInterval with the singular or plural
        // auto-backup string.
        final int[] keepValues = new int[10];
        final SparseArray keepLabels = new SparseArray();
        for (int i = 0; i < keepValues.length; i++) {
            keepValues[i] = i + 1;
            keepLabels.put(keepValues[i], UtilsDate.formatInterval(parent, keepValues[i], R.string.label_auto_backup, R.string.label_auto_backups));
        }
        mSettingsGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_backup_keep), new InitializerComboInt(mParent.getPrefs(), "backupKeep", keepValues, keepLabels)).setIndentLevel(1));
        // The settings group goes first and starts collapsed.
        mGroups.add(mSettingsGroup);
        mSettingsGroup.setCollapsed(true);

        // Whether the Dropbox group exists is decided once, here. It sits between the settings and
        // local groups, and changing the target later does not add or remove it in this instance.
        if (Backup.isDropBoxSetup(mParent)) {
            mBackupsDropboxGroup = new GroupedListAdapter.GroupedListGroup(this,
                    mParent.getString(R.string.label_existing_backups) + " (" + mParent.getString(R.string.label_backup_dropbox) + ")", null, false, false, null, null);
            mGroups.add(mBackupsDropboxGroup);
        }
        mBackupsGroup = new GroupedListAdapter.GroupedListGroup(this,
                mParent.getString(R.string.label_existing_backups) + " (" + mParent.getString(R.string.label_backup_local) + ")", null, false, false, null, null);
        mGroups.add(mBackupsGroup);

        // Every item in either backup group is drawn as a BackupView. configureView casts the
        // item's cookie to BackupInfoModel, so anything added to these groups must carry such a
        // cookie.
        mCustomFields = new GroupedListAdapter.CustomFieldInitializer[] { new GroupedListAdapter.CustomFieldInitializer() {
            public boolean isTypeOf(GroupedListAdapter.GroupedListItem item) {
                return (mBackupsGroup.contains(item) || (mBackupsDropboxGroup != null && mBackupsDropboxGroup.contains(item)));
            }

            public View createView() {
                return new BackupView(mParent);
            }

            public void configureView(View view, GroupedListAdapter.GroupedListItem groupItem, int groupPosition) {
                ((BackupView)view).setBackup((BackupInfoModel)groupItem.mCookie);
            }
        } };

        // First fill of both backup lists, after all groups and the custom field are in place.
        updateList();

        // request storage and calendar permissions
        final String[] permissions1 = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR };
        // Asks for storage and calendar permissions through the activity's delayed request, with
        // no callbacks.
        parent.delayedRequestPermission(permissions1, null, null);
	}

    @Override
    protected int getEmptyGroupLabel(GroupedListAdapter.GroupedListGroup group) {
        // Only the local group gets a "no backups" placeholder; returning 0 gives the settings and
        // Dropbox groups no empty label.
        if (group == mBackupsGroup)
            return R.string.label_no_backups;

        return 0;
    }

    @Override
    public boolean isEnabled(int position) {

        // the settings items are disabled while auto backup is off
        if (position > 0 && !mParent.getPrefs().getBoolean("backupEnabled")) {
            Object groupItem = getItem(position);
            if (groupItem instanceof GroupedListAdapter.GroupedListItem) {
                // Only items that belong to mSettingsGroup are disabled. Position 0 and the backup
                // rows keep the base class's answer.
                if (mSettingsGroup.indexOf(groupItem) >= 0)
                    return false;
            }
        }

        return super.isEnabled(position);
    }

    public void updateList() {
		// Labels and command ids are parallel arrays, and the zero entries pair with each other.
		// itemSelected handles the ids 1503, 1504 and 10200.
		mParent.mActionBar.setMenu(new int[] { R.string.menu_backup_now, 0, R.string.menu_delete_all, 0, R.string.menu_reset_backup_path }, new int[] { 1503, 0, 1504, 0, 10200 });
		mJdToday = UtilsDate.getTodayJulianDay();
        // The local list is rebuilt right away. The Dropbox group keeps its previous entries until
        // LoadDropboxFiles finishes, clears it and notifies again.
        ArrayList<BackupInfoModel> backups = Backup.getSortedList(mParent);
        mBackupsGroup.clear();
        for (BackupInfoModel model : backups) {
            mBackupsGroup.add(new GroupedListAdapter.GroupedListItem(0, null, model));
        }

        new LoadDropboxFiles().execute();

        notifyDataSetChanged();
    }

    public void itemSelected(int item) {
		switch (item) {
			case 1503:
				// Each request creates a new task, because an AsyncTask can run only once.
				mBackupTask = new BackupTask();
				mBackupTask.execute();
				break;
			case 1504: {
				// After confirmation, starts DeleteAllDropboxFiles, which runs Backup.deleteAll on
				// a background thread and then calls updateList.
				Utils.showYesNoDialog(mParent, R.string.title_delete_all_backups, R.string.message_delete_all_backups,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mParent == null || mParent.isDestroyed() || mParent.isFinishing())
								return;
                            //noinspection ConstantConditions
                            new DeleteAllDropboxFiles(mCtx).execute();
						}
			        }
		        );
				
				} break;
			case 10200: {
                onResetBackupPath();
                } break;
            }
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) { /* nothing to be handled here */ }

    /**
     * Returns true only when no non-empty token is stored and OAuth2 sign-in was started with the
     * app key. If a token is stored, nothing happens and false is returned.
     */
    protected boolean verifyDropBoxAccessToken() {
        boolean needsRelogin = false;

        Prefs prefs = Prefs.getInstance(mParent);
        final String key = "YOUR_DROPBOX_APP_KEY";

        String accessToken = null;
        if (prefs.containsKey("dropBoxAccessToken"))
            accessToken = prefs.getString("dropBoxAccessToken");
        if (accessToken == null || accessToken.length() == 0) {
            Auth.startOAuth2Authentication(mParent, key);
            needsRelogin = true;
        }
        return needsRelogin;
    }

    @Override
    public void onResume() {
        // Auth.getOAuth2Token gives the token from a finished sign-in, or null. Any non-null value
        // replaces the stored dropBoxAccessToken.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null)
            Prefs.getInstance(mParent).setString("dropBoxAccessToken", accessToken);
    }

	/**
	 * Opens an indeterminate, cancelable dialog. Cancelling it cancels each task field that is
	 * set, and AsyncTask then calls that task's onCancelled, which hides the dialog, instead of
	 * onPostExecute. If anything throws, the error is only logged and mCurrentDialog keeps its old
	 * value.
	 */
	protected void showProgress(int messageRes) {
		try {
			Log.d("PIA3", "PageBackup.showProgress()");
            final ProgressDialog progressDialog = new ProgressDialog(mParent);
            mProgressDialog = progressDialog;
            //noinspection ConstantConditions
            progressDialog.setMessage(mParent.getText(messageRes));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					if (mParent == null || mParent.isDestroyed() || mParent.isFinishing())
						return;
                    GardaZaLog.logInfo("PIA3", "user cancelling backup/restore");
					if (mBackupTask != null)
						mBackupTask.cancel(true);
					if (mRestoreTask != null)
						mRestoreTask.cancel(true);
				}
			};
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
            mCurrentDialog = progressDialog;
		} catch (Exception e) {
			Log.e("PIA3", "PageBackup.showProgress()", e);
		}
	}

	/**
	 * Dismisses the dialog only if it is still showing, then forgets it, so a second call only
	 * logs that there is no current dialog.
	 */
	protected void hideProgress() {
		try {
			if (mCurrentDialog != null) {
				Log.d("PIA3", "PageBackup.hideProgress()");
				if (mCurrentDialog.isShowing())
					mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			else
				Log.d("PIA3", "PageBackup.hideProgress() No current dialog");
		} catch (Exception e) {
			Log.e("PIA3", "PageBackup.hideProgress9)", e);
		}
	}

    // resets the backup folder to the default one and asks for persistent storage access
    private void onResetBackupPath() {
        // Creates the default folder if it is missing; mkdir creates only the last path level, and
        // its result is not checked. The path is then stored as backupPath, a Runnable is
        // registered to refresh the list once storage is selected, and the activity shows the
        // storage prompt.
        String defaultFolder = Backup.getBackupFolderDefault(mParent);
        File folder = new File(defaultFolder);
        if (!folder.exists()) {
            folder.mkdir();
        }
        Prefs.getInstance(mParent).setString("backupPath", defaultFolder);
        if (mParent != null) {
            mParent.setRunnablePersistentStorageSelected(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            mParent.showPersistentStorageRequiredForBackupsPrompt();
        }
        notifyDataSetChanged();
    }

    /**
     * Fetches the sorted Dropbox backup list on a background thread. It returns null when the page
     * has no Dropbox group, and also when the client or listing call throws, which is logged as a
     * warning.
     */
    private class LoadDropboxFiles extends AsyncTask<Void, Void, ArrayList<BackupInfoModel>> {

        @Override
        protected ArrayList<BackupInfoModel> doInBackground(Void... voids) {
            try {
                if (mBackupsDropboxGroup != null) {
                    return Backup.getDropboxSortedList(Backup.getDropboxClient(mParent));
                }
            }
            catch (Exception e) {
                GardaZaLog.logWarning("PIA3", "Failed to retrieve Dropbox file list",  e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<BackupInfoModel> files) {
            super.onPostExecute(files);
            // The group is cleared even when files is null, so a failed fetch leaves the Dropbox
            // group empty.
            if (mBackupsDropboxGroup != null) {
                mBackupsDropboxGroup.clear();
                if (files != null) {
                    for (BackupInfoModel model : files) {
                        mBackupsDropboxGroup.add(new GroupedListAdapter.GroupedListItem(0, null, model));
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Deletes the given Dropbox backups with one Backup.deleteFiles call on their Dropbox
     * metadata, then refreshes the list. The returned list is not used by onPostExecute.
     */
    private class DeleteDropboxFiles extends AsyncTask<BackupInfoModel, Void, ArrayList<BackupInfoModel>> {

        private Context mContext;
        public DeleteDropboxFiles(Context context) {
            mContext = context;
        }

        @Override
        protected ArrayList<BackupInfoModel> doInBackground(BackupInfoModel... models) {
            ArrayList<BackupInfoModel> deleted = new ArrayList<>();
            ArrayList<Metadata> files = new ArrayList<>();
            for (BackupInfoModel model : models) {
                files.add(model.mDropboxFile);
                deleted.add(model);
            }
            Backup.deleteFiles(mContext, files);
            return deleted;
        }

        @Override
        protected void onPostExecute(ArrayList<BackupInfoModel> deleted) {
            updateList();
        }
    }

    /**
     * Runs Backup.deleteAll with the given context on a background thread, then rebuilds the list
     * on the UI thread.
     */
    private class DeleteAllDropboxFiles extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        public DeleteAllDropboxFiles(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Backup.deleteAll(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            updateList();
        }
    }

	private class BackupView extends IconMenuListItem {
		/**
		 * Set by setBackup, which configureView calls each time a row view is bound or reused, so
		 * menu actions always act on the row's current backup.
		 */
		BackupInfoModel mModel;
		public BackupView(Context context) {
			super(context, PageBackup.this.mMenuDrawable, PageBackup.this.mParent.mContentView);
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_backup));
		}

		/**
		 * Labels and command ids are parallel: restore is 7010, delete is 7005, and delete this
		 * and older is 7011.
		 */
		public int[] getMenuLabels() {
			return new int[] { R.string.menu_restore, R.string.menu_delete, R.string.menu_delete_this_and_older };
		}
		public int[] getMenuCommands() {
			return new int[] { 7010, 7005, 7011 };
		}
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				public void itemSelected(int item) {
					final Context ctx = PageBackup.this.mParent;
                    // This date is computed against today's Julian day, not mJdToday, and fills
                    // every confirmation text below.
                    final String date = mModel.getDisplayDate(PageBackup.this.mParent, UtilsDate.getTodayJulianDay());
					switch (item) {
						// Restore asks which part to restore through three buttons, then confirms
						// again with the backup's date. "Both" runs RestoreTask(255), "settings"
						// runs RestoreTask(1) and "data" runs RestoreTask(2), each with this row's
						// model.
						case 7010:
							AlertDialog.Builder builder = new AlertDialog.Builder(PageBackup.this.mParent);
                            builder.setInverseBackgroundForced(true);
							builder.setTitle(R.string.title_restore_backup);
							builder.setMessage(R.string.message_restore_backup_what);
                            DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
                                        return;
                                    Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_all_template,
                                            date,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
                                                        return;
                                                    mRestoreTask = new RestoreTask(255);
                                                    mRestoreTask.execute(mModel);
                                                }
                                            });
                                }
                            };
                            builder.setPositiveButton(R.string.button_both, posListener);

                            DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
                                        return;
                                    Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_settings_template,
                                            date,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
                                                        return;
                                                    mRestoreTask = new RestoreTask(1);
                                                    mRestoreTask.execute(mModel);
                                                }
                                            });
                                }
                            };
                            builder.setNeutralButton(R.string.button_settings, settingsListener);

                            DialogInterface.OnClickListener dataListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
                                        return;
                                    Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_data_template,
                                            date,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
                                                        return;
                                                    mRestoreTask = new RestoreTask(2);
                                                    mRestoreTask.execute(mModel);
                                                }
                                            });
                                }
                            };
                            builder.setNegativeButton(R.string.button_data, dataListener);

                            builder.show();
							break;
						case 7005: {
                                ActionUtils.actionConfirmation(ctx, "confirmDeleteBackup",
                                        ctx.getString(R.string.title_delete_backup),
                                        String.format(ctx.getString(R.string.message_confirm_backup_delete_template), date),
                                        new Runnable() {
                                            public void run() {
                                                // Only the first non-null reference is deleted, in
                                                // the order local File, then DocumentFile, then
                                                // Dropbox. The Dropbox delete runs in the background
                                                // and refreshes when done, while the updateList
                                                // below runs at once.
                                                if (mModel.mFile != null) {
                                                    mModel.mFile.delete();
                                                }
                                                else if (mModel.mDocumentFile != null) {
                                                    mModel.mDocumentFile.delete();
                                                }
                                                else if (mModel.mDropboxFile != null) {
                                                    new DeleteDropboxFiles(getContext()).execute(mModel);
                                                }

                                                updateList();
                                            }
                                        });
							} break;
						case 7011: {
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (PageBackup.this.mParent == null || PageBackup.this.mParent.isDestroyed() || PageBackup.this.mParent.isFinishing())
											return;
                                        ArrayList<File> filesToDelete = new ArrayList<>();
                                        ArrayList<DocumentFile> docFilesToDelete = new ArrayList<>();
                                        ArrayList<BackupInfoModel> dropboxFilesToDelete = new ArrayList<>();
                                        boolean found = false;
                                        // Walks the local group in list order and collects the
                                        // chosen entry and every entry after it. For example, with
                                        // A, B, C and D listed and B chosen, B, C and D are
                                        // collected. These files are deleted right here on the UI
                                        // thread.
                                        for (GroupedListAdapter.GroupedListItem groupItem : mBackupsGroup) {
                                            if (groupItem.mCookie instanceof BackupInfoModel) {
                                                if (!found && groupItem.mCookie == mModel)
                                                    found = true;
                                                if (found) {
                                                    if (((BackupInfoModel)groupItem.mCookie).mFile != null)
                                                        filesToDelete.add(((BackupInfoModel)groupItem.mCookie).mFile);
                                                    if (((BackupInfoModel)groupItem.mCookie).mDocumentFile != null)
                                                        docFilesToDelete.add(((BackupInfoModel)groupItem.mCookie).mDocumentFile);
                                                }
                                            }
                                        }
                                        Backup.deleteFiles(filesToDelete);
                                        Backup.deleteDocumentFiles(docFilesToDelete);

                                        updateList();

                                        // also delete dropbox backups
                                        if (mBackupsDropboxGroup != null) {
                                            for (GroupedListAdapter.GroupedListItem groupItem : mBackupsDropboxGroup) {
                                                if (groupItem.mCookie instanceof BackupInfoModel) {
                                                    if (!found && groupItem.mCookie == mModel)
                                                        found = true;
                                                    if (found) {
                                                        if (((BackupInfoModel) groupItem.mCookie).mDropboxFile != null) {
                                                            dropboxFilesToDelete.add((BackupInfoModel) groupItem.mCookie);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // All collected Dropbox backups go to a single
                                        // DeleteDropboxFiles task, which refreshes the list again
                                        // when it finishes.
                                        if (dropboxFilesToDelete.size() > 0) {
                                            new DeleteDropboxFiles(mCtx).execute(dropboxFilesToDelete.toArray(new BackupInfoModel[dropboxFilesToDelete.size()]));
                                        }
									}
								};
								Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_delete_backups, R.string.message_confirm_backups_delete_template,
                                        date, listener);
							} break;
						}
					}
			};
		}

		public void setBackup(BackupInfoModel model) {
			// The label uses mJdToday from the last updateList, so relative dates match the rest
			// of the list.
			mName.setText(model.getDisplayInfo(PageBackup.this.mParent, mJdToday));
			mModel = model;
		}
	}

	/**
	 * Shows progress, then runs Backup.doBackup with true on a background thread. In
	 * onPostExecute, both false and the null returned after an exception count as failure and show
	 * an error dialog. Success shows a 1500 ms toast and refreshes the list.
	 */
	public class BackupTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
			showProgress(R.string.label_progress_backup);
        }
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				return Backup.doBackup(mParent, true);
			} catch (Exception e) {
				Log.e("PIA3", "Error during backup", e);
			}
			return null;
		}

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                hideProgress();

                if (!Boolean.TRUE.equals(success)) {
                    Utils.showOkDialog(mParent, R.string.title_backup_error, R.string.message_backup_error);
                }
                else {
                    String toast = mParent.getString(R.string.toast_backup_success);
                    PopupEngine.showToast(mParent.mContentView, toast, 1500);
                    updateList();
                }
            }
            catch (Exception e) {
                Log.e("PIA3", "Error during backup post execute", e);
            }
        }

        @Override
        protected void onCancelled() {
            hideProgress();
        }
	}

	public class RestoreTask extends AsyncTask<BackupInfoModel, Void, Boolean> {
		/**
		 * Set by the restore menu to 255, 1 or 2 and passed unchanged to Backup.doRestore.
		 */
		int mRestoreType;
		
		public RestoreTask(int restoreType) {
			super();
			mRestoreType = restoreType;
		}
		
		@Override
        protected void onPreExecute() {
			showProgress(R.string.label_progress_restore);
        }
		
		@Override
		protected Boolean doInBackground(BackupInfoModel...models) {
			try {
				// Only the first model is restored; the menu always passes exactly one.
				return Backup.doRestore(mParent, models[0], mRestoreType);
			} catch (Exception e) {
				Log.e("PIA3", "Error during restore", e);
			}
			
			return null;
		}
		
        @Override
        protected void onPostExecute(Boolean success) {
        	try {
                hideProgress();

                if (!Boolean.TRUE.equals(success)) {
                    Utils.showOkDialog(mParent, R.string.title_restore_error, R.string.message_restore_error);
                }
                else {
                    String toast = mParent.getString(R.string.toast_restore_success);
                    PopupEngine.showToast(mParent.mContentView, toast, 1500);
                }
                // Runs after both success and failure, once the dialog or toast has been shown.
                mParent.onThemeChanged();
            }
            catch (Exception e) {
                Log.e("PIA3", "RestoreTask.onPostExecute()");
            }
        }
		
        @Override
        protected void onCancelled() {
            hideProgress();
        }
	}

    @Override
    public int getPage() {
        // Tells SettingsActivity which page this adapter serves.
        return SettingsActivity.PAGE_BACKUP;
    }

}
