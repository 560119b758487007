package com.gardaza;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.evernote.client.android.EvernoteSession;
import com.gardaza.backup.Backup;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.Sync;

import java.io.File;

/**
 * Static helpers shared by the whole app.
 */
public class PI {

	/**
	 * account_type of the own cloud calendars in the own calendar provider.
	 */
	public static final String PIO_ACCOUNT_TYPE = "com.gardaza.pio";

	public static void log(String msg) {
		GardaZaLog.logDebug("PIA3", msg);
	}

	public static void log(Throwable t) {
		GardaZaLog.logError("PIA3", "", t);
	}

	public static void log(Object o) {
		log(String.valueOf(o));
	}

	/**
	 * Makes the app's own alarm broadcasts explicit, since implicit broadcasts no longer reach
	 * manifest receivers: the sync alarms go to SyncReceiver, the others stay within the app.
	 */
	public static void setComponentName(Intent intent) {
		String action = intent.getAction();
		if (Sync.ACTION_AUTO_SYNC.equals(action) || Sync.ACTION_IMMEDIATE_SYNC.equals(action)) {
			intent.setClassName(BuildConfig.APPLICATION_ID, "com.gardaza.sync.SyncReceiver");
		} else {
			intent.setPackage(BuildConfig.APPLICATION_ID);
		}
	}

	public static boolean isAccountTypeExchange(String accountType) {
		return accountType != null && accountType.toLowerCase().contains("exchange");
	}

	/**
	 * Key for the Google Places and geocoding services.
	 */
	public static String getGoogleAPIKey() {
		return "YOUR_GOOGLE_API_KEY";
	}

	public static EvernoteSession getEvernoteSession(Context context) {
		return EvernoteSession.getInstance(context, "YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET",
				EvernoteSession.EvernoteService.PRODUCTION, false);
	}

	/**
	 * The folder the backup folder picker opens in: the primary storage's Documents folder.
	 */
	public static Uri getDefaultPublicBackupFolder(Context context) {
		return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
				"primary:" + Environment.DIRECTORY_DOCUMENTS);
	}

	/**
	 * The first folder, among the backup path and the old default folders, that exists, or null.
	 */
	public static String findExistingBackupFolder(Context context) {
		String[] folders = { Prefs.getInstance(context).getString(Prefs.BACKUP_AUTO_PATH),
				Backup.getBackupFolderDefaultOld(), Backup.getBackupFolderDefaultOld2(context) };
		for (String folder : folders) {
			if (folder != null && folder.length() > 0 && new File(folder).isDirectory())
				return folder;
		}
		return null;
	}
}
