/*
 * Tests Backup against real files and a local DropboxServer. The tests cover a manual backup whose
 * settings and data are restored separately, a scheduled auto backup that prunes old auto files, a
 * round trip through Dropbox, and the Settings page's back-up-now entry. setUp empties the folder
 * named by backupPath, so each test counts only the zips it makes itself. The snooze pref serves
 * as the marker for a settings restore, and a titled task serves as the marker for a data restore.
 * Both helpers that write idle one second after the write.
 */
package com.gardaza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.dropbox.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private Application app;
	private ContentResolver cr;
	private Prefs prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		prefs = Prefs.getInstance(app);
		// listFiles returns null when the folder is missing, and the loop guard covers that case.
		File[] files = new File(prefs.getString("backupPath")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Puts the task in the default task calendar. The idle second lets any work queued by the
	 * insert finish before the next step.
	 */
	private void insertTask(String title) {
		ContentValues task = new ContentValues();
		task.put("title", title);
		task.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		cr.insert(PIContract.PITasks.CONTENT_URI, task);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private int countTasks(String title) {
		Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "title=?", new String[] { title }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private void setSnooze(int minutes) {
		// The idle second lets this write reach storage before a backup or restore reads it.
		prefs.setInt("alarmDefaultSnooze", minutes);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	@Test
	public void backupNowListAndRestore() throws Exception {
		insertTask("Kept by the backup");
		setSnooze(45);
		assertTrue(Backup.doBackup(app, true));

		ArrayList<BackupInfoModel> backups = Backup.getSortedList(app);
		assertEquals(1, backups.size());
		File zip = backups.get(0).mFile;
		assertTrue(zip.getName().endsWith(".zip") && zip.length() > 0);

		// Both the settings and the data change after the backup, so each restore below can be
		// seen undoing only its own part.
		setSnooze(5);
		cr.delete(PIContract.PITasks.CONTENT_URI, "title=?", new String[] { "Kept by the backup" });
		assertEquals(0, countTasks("Kept by the backup"));

		// Restoring settings brings the snooze back to 45 but leaves the deleted task gone.
		// Restoring data afterwards brings the task back.
		assertTrue(Backup.doRestore(app, backups.get(0), Backup.RESTORE_SETTINGS));
		assertEquals(45, Prefs.getInstance(app).getInt("alarmDefaultSnooze"));
		assertEquals(0, countTasks("Kept by the backup"));
		assertTrue(Backup.doRestore(app, backups.get(0), Backup.RESTORE_DATA));
		assertEquals(1, countTasks("Kept by the backup"));
		// the restored settings keep this device's backup folder
		assertEquals(zip.getParent(), Prefs.getInstance(app).getString("backupPath"));
	}

	@Test
	public void autoBackupRunsOnItsAlarmAndKeepsTheNewestAutoBackups() throws Exception {
		String folder = prefs.getString("backupPath");
		// One day in milliseconds (86,400,000).
		long day = 24 * 3600 * 1000L;
		long now = System.currentTimeMillis();
		// The files are created empty, because only their names matter. There is one with flag 0
		// that is nine days old, and three with flag 1 from one, two and three days ago.
		String manual = BackupInfoModel.generateFileName(now - 9 * day, 0);
		assertTrue(new File(folder, manual).createNewFile());
		for (int i = 1; i <= 3; i++) {
			assertTrue(new File(folder, BackupInfoModel.generateFileName(now - i * day, 1)).createNewFile());
		}
		prefs.setInt("backupKeep", 2);
		// Keeps two backups and sets the last auto run to two Julian days ago, so that a completed
		// run visibly changes it to today.
		prefs.setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay() - 2);

		// reschedule must leave an alarm whose PendingIntent carries ACTION_AUTO_BACKUP. Sending
		// the PendingIntent runs it at once instead of waiting for the alarm time.
		Backup.reschedule(app);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(Backup.ACTION_AUTO_BACKUP, shadowOf(alarm.operation).getSavedIntent().getAction());
		alarm.operation.send();
		// The backup finishes off the main thread. Up to 200 rounds of 100 ms of looper time and a
		// 50 ms sleep wait for backupAutoLastJD to become today.
		for (int i = 0; i < 200 && prefs.getInt("backupAutoLastJD") != UtilsDate.getTodayJulianDay(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertEquals(UtilsDate.getTodayJulianDay(), prefs.getInt("backupAutoLastJD"));

		// the new auto backup and the newest old one stay, the manual backup is not counted
		ArrayList<BackupInfoModel> backups = Backup.getSortedList(app);
		// The list is sorted newest first: the new file, the one-day-old flag-1 file, then the
		// nine-day-old flag-0 file. The two- and three-day-old flag-1 files are gone.
		assertEquals(3, backups.size());
		assertTrue(backups.get(0).getFileName().endsWith("_auto.zip"));
		assertEquals(BackupInfoModel.generateFileName(now - day, 1), backups.get(1).getFileName());
		assertEquals(manual, backups.get(2).getFileName());
	}

	@Test
	public void backupToAndRestoreFromDropbox() throws Exception {
		// The server is built for token-1, which is the same token stored in dropBoxAccessToken
		// below.
		DropboxServer server = new DropboxServer("token-1");
		DropboxServer.routeHttpsToHttp();
		try {
			prefs.setString("dropBoxAccessToken", "token-1");
			// Points the Dropbox client at the local server's host.
			prefs.setString("dropBoxHost", server.getHost());
			setSnooze(30);
			assertTrue(Backup.doBackup(app, true));
			// The backup lands on the server, and the local list below stays empty.
			assertEquals(1, server.getFiles().size());

			ArrayList<BackupInfoModel> backups = Backup.getDropboxSortedList(Backup.getDropboxClient(app));
			assertEquals(1, backups.size());
			// The listed entry matches the server's only stored path, compared in lower case.
			assertEquals(server.getFiles().keySet().iterator().next(), backups.get(0).mDropboxFile.getPathLower());
			assertFalse(Backup.getSortedList(app).size() > 0);

			setSnooze(10);
			assertTrue(Backup.doRestore(app, backups.get(0), Backup.RESTORE_SETTINGS));
			assertEquals(30, Prefs.getInstance(app).getInt("alarmDefaultSnooze"));
		} finally {
			// Runs even when an assertion fails, so the server never outlives the test.
			server.stop();
		}
	}

	/** Settings (menu 1500) → Backup page → "Back up now": the backup runs in the background and the page lists it. */
	@Test
	public void backupNowFromTheSettingsPage() throws Exception {
		prefs.onBoardComplete();
		prefs.setBoolean("appPurchased", true);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		com.gardaza.MainActivity main = org.robolectric.Robolectric.buildActivity(com.gardaza.MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.itemSelected(1500);
		// Builds the settings screen from the intent that MainActivity started for a result, so it
		// receives the same extras.
		com.gardaza.settings.SettingsActivity settings = org.robolectric.Robolectric.buildActivity(
				com.gardaza.settings.SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		settings.setActivePage(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The entry sits in the action bar's menu, which must be shown before its text can be
		// found.
		settings.mActionBar.showMenu();
		shadowOf(Looper.getMainLooper()).idle();
		View root = settings.getWindow().getDecorView();
		View item = find(root, app.getString(com.gardaza.R.string.menu_backup_now));
		// find returns the text view. This loop climbs to the first ancestor with a click
		// listener, which is the view that handles the tap.
		while (!item.hasOnClickListeners())
			item = (View) item.getParent();
		item.performClick();
		// Waits up to 100 rounds, about 5 s of sleep, until some view under the page shows
		// toast_backup_success.
		for (int i = 0; i < 100 && find(root, app.getString(com.gardaza.R.string.toast_backup_success)) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}

		ArrayList<BackupInfoModel> backups = Backup.getSortedList(app);
		assertEquals(1, backups.size());
		// The page must show this backup's display text as formatted for today's Julian day.
		String shown = backups.get(0).getDisplayInfo(settings, UtilsDate.getTodayJulianDay());
		assertTrue(shown, find(root, shown) != null);
	}

	private static View find(View v, String text) {
		// Unlike ControlsTestBase.findText, this also matches text views that are not shown.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
