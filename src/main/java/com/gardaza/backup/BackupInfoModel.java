package com.gardaza.backup;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.gardaza.R;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One backup file, held in exactly one of three places: a plain folder (mFile), a document tree
 * (mDocumentFile) or Dropbox (mDropboxFile). The name carries the backup time and whether it was
 * an automatic backup.
 */
public class BackupInfoModel {

	/**
	 * Kind bits for the list filters: 1 lists automatic backups, 2 manual ones, 255 all.
	 */
	private static final int KIND_AUTO = 1;
	private static final int KIND_MANUAL = 2;

	private static final String NAME_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
	private static final Pattern NAME_PATTERN =
		Pattern.compile("^Backup_(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})(_auto)?\\.zip$");

	public File mFile;
	public DocumentFile mDocumentFile;
	public Metadata mDropboxFile;

	/**
	 * Name of a new backup. The time comes first so that name order is time order.
	 */
	public static String generateFileName(long time, int auto) {
		return "Backup_" + new SimpleDateFormat(NAME_DATE_FORMAT, Locale.US).format(time) + (auto != 0 ? "_auto" : "")
				+ ".zip";
	}

	private static boolean matches(String name, int kinds) {
		Matcher m = name != null ? NAME_PATTERN.matcher(name) : null;
		if (m == null || !m.matches()) {
			return false;
		}
		return (kinds & (m.group(2) != null ? KIND_AUTO : KIND_MANUAL)) != 0;
	}

	public static ArrayList<BackupInfoModel> buildList(String path, int kinds) {
		ArrayList<BackupInfoModel> list = new ArrayList<BackupInfoModel>();
		File[] files = path != null ? new File(path).listFiles() : null;
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && matches(file.getName(), kinds)) {
					BackupInfoModel model = new BackupInfoModel();
					model.mFile = file;
					list.add(model);
				}
			}
		}
		return list;
	}

	public static ArrayList<BackupInfoModel> buildList(DocumentFile folder, int kinds) {
		ArrayList<BackupInfoModel> list = new ArrayList<BackupInfoModel>();
		for (DocumentFile file : folder.listFiles()) {
			if (file.isFile() && matches(file.getName(), kinds)) {
				BackupInfoModel model = new BackupInfoModel();
				model.mDocumentFile = file;
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Lists the backups in the app's Dropbox folder. A missing client gives an empty list.
	 */
	public static ArrayList<BackupInfoModel> buildDropboxList(DbxClientV2 client, int kinds) {
		ArrayList<BackupInfoModel> list = new ArrayList<BackupInfoModel>();
		if (client == null) {
			return list;
		}
		try {
			ListFolderResult result = client.files().listFolder("");
			while (true) {
				for (Metadata metadata : result.getEntries()) {
					if (metadata instanceof FileMetadata && matches(metadata.getName(), kinds)) {
						BackupInfoModel model = new BackupInfoModel();
						model.mDropboxFile = metadata;
						list.add(model);
					}
				}
				if (!result.getHasMore()) {
					break;
				}
				result = client.files().listFolderContinue(result.getCursor());
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "BackupInfoModel.buildDropboxList()", e);
		}
		return list;
	}

	public String getFileName() {
		if (mFile != null) {
			return mFile.getName();
		}
		if (mDocumentFile != null) {
			return mDocumentFile.getName();
		}
		if (mDropboxFile != null) {
			return mDropboxFile.getName();
		}
		return null;
	}

	/**
	 * Deletes a local or document backup; Dropbox files are deleted through the Dropbox client.
	 */
	public boolean delete() {
		if (mFile != null) {
			return mFile.delete();
		}
		if (mDocumentFile != null) {
			return mDocumentFile.delete();
		}
		return false;
	}

	private long getTime() {
		Matcher m = NAME_PATTERN.matcher(String.valueOf(getFileName()));
		if (m.matches()) {
			try {
				return new SimpleDateFormat(NAME_DATE_FORMAT, Locale.US).parse(m.group(1)).getTime();
			} catch (ParseException e) {
			}
		}
		return mFile != null ? mFile.lastModified() : 0;
	}

	private long getSize() {
		if (mFile != null) {
			return mFile.length();
		}
		if (mDocumentFile != null) {
			return mDocumentFile.length();
		}
		if (mDropboxFile instanceof FileMetadata) {
			return ((FileMetadata) mDropboxFile).getSize();
		}
		return 0;
	}

	/**
	 * Day (today, yesterday or the date, against jdToday) and time of the backup.
	 */
	public String getDisplayDate(Context context, int jdToday) {
		long time = getTime();
		return UtilsDate.formatLongDayName(context, time, UtilsDate.getJulianDay(time), jdToday) + " "
				+ UtilsDate.dateToHoursMinutesStr(context, time);
	}

	/**
	 * The row text of the backup list: date, "automatic" for auto backups, and size.
	 */
	public String getDisplayInfo(Context context, int jdToday) {
		StringBuilder sb = new StringBuilder(getDisplayDate(context, jdToday));
		if (matches(getFileName(), KIND_AUTO)) {
			sb.append(" (").append(context.getString(R.string.label_automatic)).append(")");
		}
		sb.append(", ").append(Utils.formatFileSize(getSize()));
		return sb.toString();
	}
}
