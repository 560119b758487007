/*
 * Backs up the app's preference stores, its two databases and its attachment files into one zip
 * archive, restores them, schedules automatic backups and prunes old archives. doBackup exports
 * each preference store to a temp file, asks the two content providers to dump their databases to
 * files, zips everything with attachments, then either uploads the zip to Dropbox or leaves it in
 * the backup folder, and finally trims the archives to the "backupKeep" count. doRestore reads the
 * archive back entry by entry and routes each entry by its name prefix, subject to restore flags.
 * The backup location lives in the Prefs keys "backupPath" and "backupUri", and is either a plain
 * file path or a storage-access document tree.
 */
package com.gardaza.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.gardaza.MainActivity;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.RatioPrefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.prefs.TagFilterPrefs;
import com.gardaza.provider.PIProvider;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import junit.framework.Assert;

/**
 * Holds no instance state: every method is static and works through the preference singletons,
 * content providers and backup files.
 */
public class Backup {
	
	public static final boolean DROPBOX_SUPPORTED = true;
	
	/**
	 * Action of the broadcast intent that reschedule() arms with AlarmManager.
	 */
	public static final String ACTION_AUTO_BACKUP = "com.gardaza.backup.ACTION_AUTO_BACKUP";
	
	/**
	 * Bit flags tested by doRestore: RESTORE_SETTINGS is bit 0 and RESTORE_DATA is bit 1.
	 * RESTORE_ALL sets all low eight bits, so 255 & 1 == 1 and 255 & 2 == 2, and both checks pass.
	 */
	public static final int RESTORE_SETTINGS = 1;
	public static final int RESTORE_DATA = 2;
	public static final int RESTORE_ALL = 255;
	
	/**
	 * Name prefixes for archive entries. doRestore recognises a non-attachment entry only when its
	 * name starts with one of these, so the export and dump steps must produce file names carrying
	 * the same prefix.
	 */
	private static final String PREFIX_MAIN_PREFS = "map";
	private static final String PREFIX_RATIO_PREFS = "rap";
	private static final String PREFIX_SYNC_PREFS = "syp";
	private static final String PREFIX_CONTACT_COLOR_PREFS = "ccp";
	private static final String PREFIX_TAG_FILTER_PREFS = "tfp";
	private static final String PREFIX_TEMPLATE_PREFS = "tem";
	private static final String PREFIX_DATABASE = "dat";
	private static final String PREFIX_CAL_DATABASE = "cdt";
	/**
	 * Attachment entries are stored as this prefix plus the attachment's own name, and doRestore
	 * strips the prefix to find the destination.
	 */
	private static final String PREFIX_ATTACHMENT = "attachment.";
	
	/**
	 * backupAsync
	 */
	public static void doBackupAsync(final MainActivity ctx, final boolean manual) {
		// Runs doBackup off the UI thread and reports the outcome on the UI thread. doInBackground
		// returns null when doBackup throws, and onPostExecute treats null the same as false.
		class BackupTask extends AsyncTask<Void, Void, Boolean> {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return doBackup(ctx, manual);
				} catch (Exception e) {
					Log.e("PIA3", "Error during backup", e);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				try {
					// A null or false result shows the error dialog, and success shows a
					// 1.5-second toast. Any exception while showing either is swallowed so the
					// callback cannot throw.
					if (result == null || !result) {
						Utils.showOkDialog(ctx, R.string.title_backup_error, R.string.message_backup_error);
					} else {
						PopupEngine.showToast(ctx.mContentView, ctx.getString(R.string.toast_backup_success), 1500);
					}
				} catch (Exception e) {
				}
			}
			@Override
			protected void onCancelled() {
			}
		}
		new BackupTask().execute();
	}
	
	/**
	 * backup
	 */
	public static boolean doBackup(final Context context, final boolean manual) {
		// Returns false as soon as any export, database dump or zip step fails. Upload errors
		// inside the inner Dropbox try are only logged and leave success unchanged; failures in
		// client creation, listing or pruning set it false. In local mode the result is the rename
		// outcome, or true when writing straight into the document folder.
		Log.d("PIA3", "Backup.doBackup() START");
		Prefs mPrefs = Prefs.getInstance(context);
		RatioPrefs mRatioPrefs = RatioPrefs.getInstance(context);
		SyncPrefs mSyncPrefs = SyncPrefs.getInstance(context);
		AccountColorPrefs mAccountColorPrefs = AccountColorPrefs.getInstance(context);
		TagFilterPrefs mTagFilterPrefs = TagFilterPrefs.getInstance(context);
		Log.d("PIA3", "Backup.doBackup() Retrieved instances");
		// Whether the zip goes to Dropbox is decided once, before any work: it does so when a
		// non-empty access token is stored.
		boolean modeDropbox = isDropBoxSetup(context);
		// backup to file
		File mainPrefs = BackupPrefs.exportSharedPrefsToTempFile(mPrefs.mPrefs, PREFIX_MAIN_PREFS, mPrefs.doNotExportKeys());
		File ratioPrefs =
			BackupPrefs.exportSharedPrefsToTempFile(mRatioPrefs.mPrefs, PREFIX_RATIO_PREFS, new String[] {});
		File syncPrefs =
			BackupPrefs.exportSharedPrefsToTempFile(mSyncPrefs.mPrefs, PREFIX_SYNC_PREFS, new String[] {});
		File accountColorPrefs =
			BackupPrefs.exportSharedPrefsToTempFile(mAccountColorPrefs.mPrefs, PREFIX_CONTACT_COLOR_PREFS, new String[] {});
		File tagFilterPrefs =
			BackupPrefs.exportSharedPrefsToTempFile(mTagFilterPrefs.mPrefs, PREFIX_TAG_FILTER_PREFS, new String[] {});
		// Holds only the preference exports. backupDatabase deletes these on failure, so an early
		// return does not leave them behind.
		File[] files = new File[] { mainPrefs, ratioPrefs, syncPrefs, accountColorPrefs, tagFilterPrefs };
		// The provider is told which prefix to use via "backup_prefix", and it returns the dump
		// file's path in the first column of the cursor. A null result means the dump failed.
		File database =
			backupDatabase(context, PIContract.BACKUP_URI.buildUpon().appendQueryParameter("backup_prefix", PREFIX_DATABASE)
					.build(), files);
		if (database == null) {
			Log.w("PIA3", "Main database backup failed");
			return false;
		}
		//
		File calDatabase =
			backupDatabase(context, PIOwnCalendarContract.BACKUP_URI.buildUpon()
					.appendQueryParameter("backup_prefix", PREFIX_CAL_DATABASE).build(), files);
		if (calDatabase == null) {
			Log.w("PIA3", "Calendar database backup failed");
			return false;
		}
		// Fixed order of seven entries; the zip loop below iterates exactly seven slots of this
		// array.
		File[] allFiles = new File[] { mainPrefs, ratioPrefs, syncPrefs, accountColorPrefs, tagFilterPrefs, database, calDatabase };
		//
		String backupFileName = BackupInfoModel.generateFileName(System.currentTimeMillis(), !manual ? 1 : 0);
		//
		Log.d("PIA3", "Backup.doBackup() Retrieved file references");
		File outFile = null;
		//
		ZipOutputStream out = null;
		FileOutputStream fout = null;
		ParcelFileDescriptor pfd = null;
		// 2048-byte copy buffer, reused for every entry added below.
		byte data[] = new byte[2048];
		//
		verifyBackupFolder(context);
		// verifyBackupFolder may rewrite "backupPath" first, so the reads below see the corrected
		// value.
		Log.d("PIA3", "Backup.doBackup() Verified backup folder");
		boolean useDocFile = false;
		String backupPath;
		String backupUri;
		DocumentFile documentFile;
		//
		{
			backupPath = mPrefs.getString("backupPath");
			backupUri = mPrefs.getString("backupUri");
			// The document tree is used only when "backupPath" equals "backupUri" ignoring case,
			// meaning the user's chosen folder is the tree URI itself. Otherwise the archive goes
			// to the plain path.
			if (backupPath != null && backupUri != null && backupPath.equalsIgnoreCase(backupUri)) {
				documentFile = getBackupPersistentFolder(context);
			} else {
				documentFile = null;
			}
			if (documentFile != null) {
				Log.d("PIA3", "Backup.doBackup() Using persistent folder");
				useDocFile = true;
			} else {
				Log.d("PIA3", "Backup.doBackup() Using old backup folder");
			}
		}
		//
		outFile = new File(mPrefs.getString("backupPath") + "/_backup.tmp");
		if (useDocFile) {
			try {
				// Any document with the same name is deleted first, so the new archive replaces it
				// instead of sitting beside it.
				DocumentFile existing =  documentFile.findFile(backupFileName);
				if (existing != null && existing.exists()) {
					existing.delete();
				}
				//
				DocumentFile newFile = documentFile.createFile("application/zip", backupFileName);
				//
				pfd = context.getContentResolver().openFileDescriptor(newFile.getUri(), "w");
				fout = new FileOutputStream(pfd.getFileDescriptor());
			} catch (Exception e) {
				Log.w("PIA3", "Assembling backup file failed", e);
				return false;
			}
		} else {
			try {
				outFile.createNewFile();
				fout = new FileOutputStream(outFile);
			} catch (Exception e) {
				Log.w("PIA3", "Assembling backup file failed", e);
				return false;
			}
		}
		try {
			out = new ZipOutputStream(new BufferedOutputStream(fout));
			try {
				//
				Log.d("PIA3", "Backup.doBackup() Adding files to backup (7 files)");
				//
				int nI = 0;
				// Null slots are skipped. nI counts only the files actually added and is used in
				// the log lines.
				for (int nJ = 0; nJ < 7; ++nJ) {
					File sourceFile = allFiles[nJ];
					if (sourceFile != null) {
						String fileName = sourceFile.getName();
						Log.d("PIA3", "Backup.doBackup() Adding file to backup (" + nI + "): " + fileName);
						++nI;
						addFileToBackup(out, sourceFile, fileName, data);
					}
				}
				//
				String[] attachmentFiles = PIProvider.getAllAttachmentFiles(context);
				if (attachmentFiles != null) {
					Log.d("PIA3", "Backup.doBackup() Adding attachment files to backup (" + attachmentFiles.length + " files)");
					nI = 0;
					for (String attachmentFileName : attachmentFiles) {
						File sourceFile = PIProvider.getAttachmentFile(context, attachmentFileName);
						if (sourceFile != null) {
							Log.d("PIA3", "Backup.doBackup() Adding attachment file to backup (" + nI + "): " + sourceFile.getName());
							++nI;
							addFileToBackup(out, sourceFile, PREFIX_ATTACHMENT + attachmentFileName, data);
						}
					}
				}
			} finally {
				// Closing the zip stream first writes the zip's central directory and closes fout
				// underneath it. The extra close of fout is harmless, and the descriptor is
				// released last.
				out.close();
				fout.close();
				if (pfd != null) {
					pfd.close();
				}
			}
		} catch (Exception e) {
			Log.w("PIA3", "Assembling backup file failed", e);
			return false;
		}
		Log.d("PIA3", "Backup.doBackup() Done with adding files to zip");
		//
		deleteFiles(allFiles);
		Log.d("PIA3", "Backup.doBackup() Deleted source files");
		//
		boolean success = true;
		if (modeDropbox) {
			try {
				Log.d("PIA3", "Backup.doBackup() Sending to dropbox");
				DbxClientV2 dbxClientV2 = getDropboxClient(context);
				//
				{
					FileInputStream inputStream = null;
					try {
						inputStream = new FileInputStream(outFile);
						//
						dbxClientV2.files().uploadBuilder("/" + backupFileName).uploadAndFinish(inputStream);
					} catch (UploadErrorException e) {
						Log.e("PIA3", "Uploading dropbox backup failed (UploadErrorException)", e);
						Log.e("PIA3", "UserMessage: " + e.getUserMessage());
						if (e.errorValue != null) {
							Log.e("PIA3", "ErrorValue: " + e.errorValue);
							Log.e("PIA3", "ErrorValue: " + e.errorValue.toStringMultiline());
						}
					} catch (DbxApiException e) {
						Log.e("PIA3", "Uploading dropbox backup failed (DbxApiException)", e);
						Log.e("PIA3", "UserMessage: " + e.getUserMessage());
					} catch (Exception e) {
						Log.e("PIA3", "Uploading dropbox backup failed", e);
					} finally {
						inputStream.close();
					}
				}
				//
				ArrayList<BackupInfoModel> dropboxBackups = getDropboxSortedList(dbxClientV2, 1);
				//
				int maxBackups = mPrefs.getInt("backupKeep");
				if (maxBackups < 1) {
					// ensure at least one backup is kept
					maxBackups = 1;
				}
				// Removes from the tail until the kept count is reached. For example, with 5
				// remote backups and backupKeep 3, indices 4 and then 3 are deleted.
				while (dropboxBackups.size() > maxBackups) {
					// delete old
					dbxClientV2.files().deleteV2(dropboxBackups.get(dropboxBackups.size() - 1).mDropboxFile.getPathLower());
					//
					dropboxBackups.remove(dropboxBackups.size() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PIA3", "Backup.doBackup()", e);
				success = false;
			}
		} else {
			// local
			Log.d("PIA3", "Backup.doBackup() Saving backup to phone");
			// In document mode the zip was already written under its final name. Otherwise
			// renameTo moves the temp file and reports failure as false.
			if (useDocFile) {
				// already written to the persistent folder
			} else {
				success = outFile.renameTo(new File(mPrefs.getString("backupPath") + "/" + backupFileName));
			}
			if (!success) {
				Log.w("PIA3", "Backup rename failed");
			}
			//
			Log.d("PIA3", "Backup.doBackup() Removing excess backups");
			// getSortedList merges the current folder with the legacy default folders, so pruning
			// can also delete old archives kept there.
			ArrayList<BackupInfoModel> backups = getSortedList(context, 1);
			int maxBackups = mPrefs.getInt("backupKeep");
			if (maxBackups < 1) {
				// ensure at least one backup is kept
				maxBackups = 1;
			}
			// Same tail trimming as the Dropbox branch. Each model deletes its own file or
			// document.
			while (backups.size() > maxBackups) {
				// delete old
				backups.get(backups.size() - 1).delete();
				//
				backups.remove(backups.size() - 1);
			}
		}
		//
		Log.d("PIA3", "Backup.doBackup() END");
		return success;
	}
	
	/**
	 * Asks the provider at uri to dump its database and returns the dump file named by column 0 of
	 * the first row. A null cursor or an empty cursor deletes the given files and returns null,
	 * which doBackup treats as failure. The cursor is closed on both non-null paths.
	 */
	private static File backupDatabase(final Context context, final Uri uri, final File[] files) {
		Cursor cursor =
			context.getContentResolver().query(uri, null, // projection
					null, // selection
					null, // selectionArgs
					null);
		if (cursor == null) {
			deleteFiles(files);
			return null;
		}
		if (cursor.moveToFirst()) {
			File file = new File(cursor.getString(0));
			cursor.close();
			return file;
		} else {
			deleteFiles(files);
			cursor.close();
			return null;
		}
	}

	/**
	 * Writes one zip entry named entryName holding the file's bytes, copied in chunks the size of
	 * data. The source stream is closed even when the copy throws; closeEntry runs only after a
	 * complete copy.
	 */
	public static void addFileToBackup(final ZipOutputStream out, final File file, final String entryName, final byte[] data)
		throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
		FileInputStream origin = new FileInputStream(file);
		try {
			int count;
			while ((count = origin.read(data)) > 0) {
				out.write(data, 0, count);
			}
		} finally {
			origin.close();
		}
		out.closeEntry();
	}

	/***
	 * restore
	 */
	public static boolean doRestore(Context context, BackupInfoModel backupInfoModel, int flags) {
		// The archive source is chosen in order: local file, then Dropbox file, then document. A
		// local archive found in a legacy default folder is first copied into the current default
		// folder, unless a file of that name already exists there, and it is read from that copy
		// whenever the copy exists.
		try {
			InputStream inputStream;
			if (backupInfoModel.mFile != null) {
				if (backupInfoModel.mFile.getParent().equalsIgnoreCase(Backup.getBackupFolderDefaultOld())
						|| backupInfoModel.mFile.getParent().equalsIgnoreCase(Backup.getBackupFolderDefaultOld2(context))) {
					// move to default folder
					File newFile = new File(Backup.getBackupFolderDefault(context), backupInfoModel.mFile.getName());
					GardaZaLog.logDebug(
							"PIA3",
							"doRestore() Copying old backup to new location: " + backupInfoModel.mFile.toString() + " -> "
									+ newFile.toString());
					//
					if (!newFile.exists()) {
						ActionUtils.copyFile(backupInfoModel.mFile, newFile);
					}
					if (newFile.exists()) {
						backupInfoModel.mFile = newFile;
					}
				}
				//
				inputStream = new FileInputStream(backupInfoModel.mFile);
			} else if (backupInfoModel.mDropboxFile != null) {
				//
				DbxClientV2 dbxClientV2 = Backup.getDropboxClient(context);
				// The Dropbox archive is downloaded in full to a temp file in the cache dir. The
				// output is closed before the file is opened for reading.
				File file = File.createTempFile("dropbox_download", null, context.getCacheDir());
				//
				FileOutputStream output = new FileOutputStream(file);
				try {
					dbxClientV2.files().downloadBuilder(backupInfoModel.mDropboxFile.getPathLower()).download(output);
				} finally {
					output.close();
				}
				inputStream = new FileInputStream(file);
			} else if (backupInfoModel.mDocumentFile != null) {
				inputStream = context.getContentResolver().openInputStream(backupInfoModel.mDocumentFile.getUri());
			} else {
				// Assert.fail throws an Error, not an Exception, so the catch below does not
				// handle it and it propagates to the caller.
				Assert.fail();
				inputStream = null;
			}
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
			try {
				ZipEntry entry;
				byte data[] = new byte[2048];
				// Entries are handled in stream order, and each is written to disk before it is
				// imported.
				while ((entry = zipInputStream.getNextEntry()) != null) {
					String fileName = entry.getName();
					// Entries whose name contains a ".." segment are ignored, whichever slash
					// separates the segments.
					if (hasParentReference(fileName)) {
						continue;
					}
					boolean sharedPrefs;
					File dstFile;
					// Attachment entries go to the provider's attachment location and stay there.
					// Every other entry is extracted into the files dir and must resolve inside
					// it.
					if (fileName.startsWith(PREFIX_ATTACHMENT)) {
						sharedPrefs = false;
						dstFile = PIProvider.getAttachmentFile(context, fileName.substring(PREFIX_ATTACHMENT.length()));
					} else {
						sharedPrefs = true;
						dstFile = new File(context.getFilesDir() + "/" + fileName);
						if (!isWithinFolder(context.getFilesDir(), dstFile)) {
							continue;
						}
					}
					// An entry whose destination cannot be created is skipped. An already existing
					// file does not throw, and the FileOutputStream below overwrites it.
					try {
						dstFile.createNewFile();
					} catch (Exception e) {
						continue;
					}
					FileOutputStream out = new FileOutputStream(dstFile);
					try {
						//
						int count;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies exactly one entry.
						while ((count = zipInputStream.read(data)) != -1) {
							out.write(data, 0, count);
						}
					} finally {
						out.close();
					}
					//
					if (sharedPrefs) {
						// Each settings store is imported only when its flag bit is set. Sync
						// prefs need both bits, so flags 1 (RESTORE_SETTINGS alone) gives 1 & 2 ==
						// 0 and skips them.
						if (fileName.startsWith(PREFIX_MAIN_PREFS) && (flags & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
							Prefs mPrefs = Prefs.getInstance(context);
							// the backup folder of this device is not in the backup; keep it
							String backupPath = mPrefs.getString("backupPath");
							BackupPrefs.importSharedPrefsFromFile(mPrefs.mPrefs, dstFile, true);
							// The singleton reloads the imported values before the saved path is
							// written back, so the restore cannot overwrite the local path.
							mPrefs.readData();
							mPrefs.setString("backupPath", backupPath);
						} else if (fileName.startsWith(PREFIX_RATIO_PREFS) && (flags & RESTORE_SETTINGS) == RESTORE_SETTINGS) {

							RatioPrefs mRatioPrefs = RatioPrefs.getInstance(context);
							BackupPrefs.importSharedPrefsFromFile(mRatioPrefs.mPrefs, dstFile, true);
							mRatioPrefs.readData();
						} else if (fileName.startsWith(PREFIX_SYNC_PREFS) && (flags & RESTORE_SETTINGS) == RESTORE_SETTINGS
								&& (flags & RESTORE_DATA) == RESTORE_DATA) {
							SyncPrefs mSyncPrefs = SyncPrefs.getInstance(context);
							BackupPrefs.importSharedPrefsFromFile(mSyncPrefs.mPrefs, dstFile, true);
						} else if (fileName.startsWith(PREFIX_CONTACT_COLOR_PREFS) && (flags & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
							AccountColorPrefs mAccountColorPrefs = AccountColorPrefs.getInstance(context);
							BackupPrefs.importSharedPrefsFromFile(mAccountColorPrefs.mPrefs, dstFile, true);
							mAccountColorPrefs.readData();
						} else if (fileName.startsWith(PREFIX_TAG_FILTER_PREFS) && (flags & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
							TagFilterPrefs mTagFilterPrefs = TagFilterPrefs.getInstance(context);
							BackupPrefs.importSharedPrefsFromFile(mTagFilterPrefs.mPrefs, dstFile, true);
						} else if (fileName.startsWith(PREFIX_DATABASE) && (flags & RESTORE_DATA) == RESTORE_DATA) {
							// Database restore hands the provider the absolute path of the
							// extracted file as "restore_file_name". The cursor is only closed and
							// its content is ignored.
							Cursor cursor = context.getContentResolver().query(
									PIContract.RESTORE_URI.buildUpon()
											.appendQueryParameter("restore_file_name", dstFile.getAbsolutePath()).build(), null, // projection
									null, // selection
									null, // selectionArgs
									null);
							if (cursor != null) {
								cursor.close();
							}
						} else if (fileName.startsWith(PREFIX_CAL_DATABASE) && (flags & RESTORE_DATA) == RESTORE_DATA) {
							Cursor cursor = context.getContentResolver().query(
									PIOwnCalendarContract.RESTORE_URI.buildUpon()
											.appendQueryParameter("restore_file_name", dstFile.getAbsolutePath()).build(), null, // projection
									null, // selection
									null, // selectionArgs
									null);
							if (cursor != null) {
								cursor.close();
							}
						}
						// The extracted file is deleted after handling, including when the flags
						// caused it to be skipped.
						dstFile.delete();
					}
				}
			} finally {
				// Closing the zip stream also closes the wrapped stream, so the second close is
				// redundant but harmless.
				zipInputStream.close();
				inputStream.close();
			}
		} catch (Exception e) {
			// Any exception aborts the restore and returns false. Entries already imported before
			// the failure stay applied.
			GardaZaLog.logError("PIA3", "Restore exception", e);
			return false;
		}
		return true;
	}

	/**
	 * Splits on both '/' and '\'. For example, "a/../b" yields the segment ".." and returns true,
	 * while "a..b" is a single segment and returns false.
	 */
	private static boolean hasParentReference(final String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares canonical paths, which resolves "." and ".." segments and symlinks. The trailing
	 * separator keeps a sibling such as ".../files2/x" from matching the folder ".../files".
	 */
	private static boolean isWithinFolder(final File folder, final File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * reschedule
	 */
	public static void reschedule(Context context) {
		// The due time is the Julian day of the last automatic backup plus "backupEvery" days,
		// shifted by "backupMinutes" minutes. An alarm is armed only when that time has already
		// passed, and then it fires 30 seconds from now; a future due time sets nothing here.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_AUTO_BACKUP);
		PI.setComponentName(intent);
		Calendar calendar = Calendar.getInstance();
		PendingIntent pendingIntent;
		
		// FLAG_IMMUTABLE is used only from API 23 on. The same request code and intent yield the
		// same PendingIntent, so cancel followed by set replaces any earlier alarm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		}
		int backupTime = Prefs.getInstance(context).getInt("backupMinutes");
		long nextTime = UtilsDate.julianDayToDate(Prefs.getInstance(context).getInt("backupAutoLastJD")
			+ Prefs.getInstance(context).getInt("backupEvery"));
		calendar.setTimeInMillis(nextTime);
		calendar.add(Calendar.MINUTE, backupTime);
		//
		SimpleDateFormat iso = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
		GardaZaLog.logInfo("PIA3", "Next auto-backup at: " + iso.format(calendar.getTime()));
		//
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			// backup due
			GardaZaLog.logInfo("PIA3", "Starting auto-backup in 30 seconds");
			am.cancel(pendingIntent);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 30, pendingIntent);
		}
	}

	/**
	 * get list
	 */
	public static ArrayList<BackupInfoModel> getSortedList(Context context) {
		// Uses 255 as the count limit passed to the list builder.
		return getSortedList(context, 255);
	}
	
	/**
	 * get list
	 */
	public static ArrayList<BackupInfoModel> getSortedList(Context context, int count) {
		// Builds the list from the document tree when "backupPath" starts with "backupUri" and the
		// tree resolves, and otherwise from the plain path. It then appends archives from each
		// legacy folder that differs from the current path, and from the second legacy folder only
		// when it also differs from the first. The result is sorted newest name first.
		Prefs mPrefs = Prefs.getInstance(context);
		verifyBackupFolder(context);
		ArrayList<BackupInfoModel> backups;
		//
		String backupPath = mPrefs.getString("backupPath");
		String backupOld = getBackupFolderDefaultOld();
		String backupOld2 = getBackupFolderDefaultOld2(context);
		//
		if (isDocumentFile(context, backupPath)) {
			DocumentFile documentFile = getBackupPersistentFolder(context);
			if (documentFile != null) {
				backups = BackupInfoModel.buildList(documentFile, count);
			} else {
				backups = null;
			}
		} else {
			backups = null;
		}
		if (backups == null) {
			backups = BackupInfoModel.buildList(backupPath, count);
		}
		if (backupPath != null && backupOld != null && !backupOld.equalsIgnoreCase(backupPath)) {
			ArrayList<BackupInfoModel> backupsOld = BackupInfoModel.buildList(backupOld, count);
			if (backupsOld != null && backupsOld.size() > 0) {
				backups.addAll(backupsOld);
			}
		}
		if (backupPath != null && backupOld2 != null && !backupOld2.equalsIgnoreCase(backupPath)
				&& !backupOld2.equalsIgnoreCase(backupOld)) {
			ArrayList<BackupInfoModel> backupsOld2 = BackupInfoModel.buildList(backupOld2, count);
			if (backupsOld2 != null && backupsOld2.size() > 0) {
				backups.addAll(backupsOld2);
			}
		}
		// Null models or names sort first. Other entries sort by file name in descending order;
		// for example, names "b" and "a" come out as "b", then "a".
		Collections.sort(backups, new Comparator<BackupInfoModel>() {
			@Override
			public int compare(BackupInfoModel arg0, BackupInfoModel arg1) {
				boolean a0isnull = arg0 == null || arg0.getFileName() == null;
				boolean a1isnull = arg1 == null || arg1.getFileName() == null;
				if (a0isnull && a1isnull) {
					return 0;
				}
				if (a0isnull && !a1isnull) {
					return -1;
				}
				if (!a0isnull && a1isnull) {
					return 1;
				}
				return -arg0.getFileName().compareTo(arg1.getFileName());
			}
		});
		//
		return backups;
	}

	public static ArrayList<BackupInfoModel> getDropboxSortedList(DbxClientV2 dbxClientV2) {
		return getDropboxSortedList(dbxClientV2, 255);
	}

	/**
	 * Sorts Dropbox archives by name in descending order, matching the order of local lists, so
	 * doBackup prunes from the tail.
	 */
	public static ArrayList<BackupInfoModel> getDropboxSortedList(DbxClientV2 dbxClientV2, int count) {
		ArrayList<BackupInfoModel> backups = BackupInfoModel.buildDropboxList(dbxClientV2, count);
		Collections.sort(backups, new Comparator<BackupInfoModel>() {
			@Override
			public int compare(BackupInfoModel lhs, BackupInfoModel rhs) {
				return -lhs.mDropboxFile.getName().compareTo(rhs.mDropboxFile.getName());
			}
		});
		return backups;
	}

	/**
	 * Returns null when no non-empty token is stored. An empty "dropBoxHost" uses the library's
	 * default hosts; otherwise all four host roles use the same host. Any exception while building
	 * the client clears the stored token, which makes isDropBoxSetup false from then on.
	 */
	public static DbxClientV2 getDropboxClient(final Context context) {
		Prefs mPrefs = Prefs.getInstance(context);
		String accessToken = mPrefs.containsKey("dropBoxAccessToken") ? mPrefs.getString("dropBoxAccessToken") : null;
		DbxClientV2 dbxClientV2 = null;
		if (accessToken != null && accessToken.length() > 0) {
			try {
				DbxRequestConfig requestConfig = new DbxRequestConfig("GardaZa");
				// Pref dropBoxHost points the client at another Dropbox server.
				String host = mPrefs.getString("dropBoxHost");
				dbxClientV2 = host.length() > 0 ? new DbxClientV2(requestConfig, accessToken, new DbxHost(host, host, host, host))
					: new DbxClientV2(requestConfig, accessToken);
			} catch (Exception e) {
				GardaZaLog.logError("ERROR", e);
				mPrefs.setString("dropBoxAccessToken", "");
			}
		}
		return dbxClientV2;
	}

	/**
	 * delete all
	 */
	public static void deleteAll(final Context context) {
		// Deletes every archive listed from the current "backupPath", whether a plain file or a
		// document. It also collects Dropbox metadata from that list and from the account's own
		// listing, then deletes the collected remote files in one pass. Errors on individual items
		// are ignored.
		Prefs mPrefs = Prefs.getInstance(context);
		verifyBackupFolder(context);
		ArrayList<BackupInfoModel> backups = BackupInfoModel.buildList(mPrefs.getString("backupPath"), 255);
		ArrayList<Metadata> dropboxToDelete = new ArrayList<Metadata>();
		for (BackupInfoModel model : backups) {
			try {
				if (model.mFile != null) {
					model.mFile.delete();
				}
				if (model.mDocumentFile != null) {
					model.mDocumentFile.delete();
				}
				if (model.mDropboxFile != null) {
					dropboxToDelete.add(model.mDropboxFile);
				}
			} catch (Exception e) {
			}
		}
		ArrayList<BackupInfoModel> dropboxBackups = getDropboxSortedList(getDropboxClient(context));
		if (dropboxBackups != null) {
			for (BackupInfoModel model : dropboxBackups) {
				dropboxToDelete.add(model.mDropboxFile);
			}
		}
		if (dropboxToDelete.size() > 0) {
			deleteFiles(context, dropboxToDelete);
		}
	}
	
	/**
	 * Best effort: a failed delete is ignored and the loop continues.
	 */
	private static void deleteFiles(final File[] files) {
		for (File file : files) {
			try {
				file.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null list is a no-op; otherwise each delete is attempted independently.
	 */
	public static void deleteFiles(final List<File> files) {
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				file.delete();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Same best-effort deletion for documents. A null list does nothing.
	 */
	public static void deleteDocumentFiles(final List<DocumentFile> files) {
		if (files == null) {
			return;
		}
		for (DocumentFile file : files) {
			try {
				file.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes each remote file by its lower-cased path. A DbxException on one file does not stop
	 * the rest.
	 */
	public static void deleteFiles(final Context context, final List<Metadata> files) {
		DbxClientV2 dbxClientV2 = getDropboxClient(context);
		for (Metadata file : files) {
			try {
				dbxClientV2.files().deleteV2(file.getPathLower());
			} catch (DbxException e) {
			}
		}
	}
	
	/**
	 * Uses the same non-empty token test as getDropboxClient, but without building a client.
	 */
	public static boolean isDropBoxSetup(final Context aContext) {
		Prefs mPrefs = Prefs.getInstance(aContext);
		String accessToken = mPrefs.containsKey("dropBoxAccessToken") ? mPrefs.getString("dropBoxAccessToken") : null;
		return accessToken != null && accessToken.length() > 0;
	}
	
	/**
	 * Prefers the stored tree URI when it is non-empty and persistent storage access verifies.
	 * Otherwise falls back to the app's external files dir.
	 */
	public static String getBackupFolderDefault(final Context context) {
		Prefs mPrefs = Prefs.getInstance(context);
		String backupUri = mPrefs.getString("backupUri");
		if (backupUri != null && backupUri.length() > 0 && BaseActivity.verifyPersistentStorage(context)) {
			return backupUri;
		}
		return getBackupFolderDefaultOld2(context);
	}
	
	/**
	 * Legacy location at the root of shared external storage.
	 */
	public static String getBackupFolderDefaultOld() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GardaZa";
	}

	/**
	 * Returns null when there is no context or the external files dir is unavailable.
	 */
	public static String getBackupFolderDefaultOld2(final Context context) {
		if (context == null) {
			return null;
		}
		File file = context.getExternalFilesDir(null);
		if (file == null) {
			return null;
		}
		return file.getAbsolutePath();
	}
	
	public static void verifyBackupFolder(final Context context) {
		Prefs mPrefs = Prefs.getInstance(context);
		String backupPath = mPrefs.getString("backupPath");
		String pathOld = getBackupFolderDefaultOld();
		String pathOld2 = getBackupFolderDefaultOld2(context);
		// Any "backupPath" containing either legacy location as a substring is reset to the
		// current default. Because the second legacy location is also that default's fallback, a
		// path inside it can come back unchanged.
		if (backupPath != null && pathOld != null && backupPath.indexOf(pathOld) >= 0
				|| (backupPath != null && pathOld2 != null && backupPath.indexOf(pathOld2) >= 0)) {
			String backupFolder = getBackupFolderDefault(context);
			if (backupFolder != null) {
				mPrefs.setString("backupPath", backupFolder);
			}
		}
	}
	
	/**
	 * Resolves "backupUri" to a tree and returns the "Informant" directory: the tree itself when
	 * it has that name, else an existing child, else a newly created child. Returns null when no
	 * URI is stored, the tree is missing or not a directory, or resolving throws.
	 */
	public static DocumentFile getBackupPersistentFolder(final Context context) {
		Prefs mPrefs = Prefs.getInstance(context);
		String backupUri = mPrefs.getString("backupUri");
		if (backupUri != null && backupUri.length() != 0) {
			try {
				DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse(backupUri));
				if (file.exists() && file.isDirectory()) {
					if (file.getName().equalsIgnoreCase("Informant")) {
						return file;
					} else {
						DocumentFile folder = file.findFile("Informant");
						if (folder != null && folder.exists() && folder.isDirectory()) {
							return folder;
						}
						file = file.createDirectory("Informant");
						return file;
					}
				}
			} catch (Exception e) {
				Log.e("PIA3", "Backup.getBackupPersistentFolder()", e);
			}
		}
		return null;
	}
	
	/**
	 * Decided by plain text: true when "backupPath" begins with the stored "backupUri" string.
	 */
	public static boolean isDocumentFile(final Context context, final String backupPath) {
		String backupUri = Prefs.getInstance(context).getString("backupUri");
		return (backupUri != null && backupPath.startsWith(backupUri));
	}
}
