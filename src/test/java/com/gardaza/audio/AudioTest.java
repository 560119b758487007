/*
 * Drives a voice note from start to finish: the Notes tab's floating button starts a recording
 * through AudioService, the test checks that a voice note and its attachment were stored, and then
 * it plays that attachment and stops it. Robolectric does not run service starts by itself, so
 * runStartedService passes each queued AudioService intent to one ServiceController. waitFor polls
 * the broadcasts caught by a receiver registered through Audio. The pref writes come first and are
 * followed by idle time before MainActivity is built.
 */
package com.gardaza.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private Application app;
	/**
	 * Created on the first AudioService start and reused after that, so the recording, playback
	 * and stop commands all reach the same service instance.
	 */
	private ServiceController<AudioService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Grants the recording permission to the shadow application before any screen asks for it.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Prefs.getInstance(app).setBoolean("appPurchased", true);
	}

	/** Hands the app's latest AudioService start to the running service, as Android does. */
	private void runStartedService() {
		Intent intent;
		// Skips queued starts of other services until one names AudioService. The queue is
		// consumed, so each call takes the next AudioService start after the one the previous call
		// took.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!AudioService.class.getName().equals(intent.getComponent().getClassName()));
		if (service == null) {
			service = Robolectric.buildService(AudioService.class, intent).create();
		}
		// Passes no flags and start id 1 to onStartCommand, which delivers the intent the way a
		// real start would.
		service.withIntent(intent).startCommand(0, 1);
	}

	/** The first ListView under v. */
	private static android.view.View findList(android.view.View v) {
		if (v instanceof android.widget.ListView)
			return v;
		// Depth-first search in child order. It returns null when no ListView exists anywhere
		// under v.
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static android.view.View findFab(android.view.View v) {
		// Only a shown button matches, so hidden floating buttons elsewhere in the hierarchy are
		// passed over.
		if (v instanceof com.google.android.material.floatingactionbutton.FloatingActionButton && v.isShown())
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = findFab(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Checks up to 100 times for a received broadcast with this action. Each round sleeps 30 ms of
	 * real time for background threads, then runs 200 ms of main-looper work so that queued
	 * deliveries reach the receiver. After about 100 × 30 ms = 3 s of sleep it fails.
	 */
	private void waitFor(ArrayList<Intent> received, String action) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					return;
				}
			}
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void recordVoiceNoteAndPlayItBack() throws Exception {
		Prefs.getInstance(app).onBoardComplete();
		// Sets appLastPioExpiration to one day from now (86400000 ms).
		Prefs.getInstance(app).setLong("appLastPioExpiration", System.currentTimeMillis() + 86400000L);
		// Idles 300 ms, which is past the 200 ms delay after which, as ControlsTestBase notes,
		// pref writes reach their file.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		com.gardaza.MainActivity activity = Robolectric.buildActivity(com.gardaza.MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.tabClicked(com.gardaza.MainActivity.BUTTON_NOTE);
		shadowOf(Looper.getMainLooper()).idle();
		final ArrayList<Intent> received = new ArrayList<Intent>();
		// Keeps every broadcast in arrival order. waitFor and the progress lookup below both read
		// this list.
		Audio.registerReceiver(activity, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});

		// the Notes tab's floating button offers a text or a voice note
		findFab(activity.getWindow().getDecorView()).performClick();
		// The button opens a popup window. Its content holds the list of note kinds.
		android.widget.ListView menu = (android.widget.ListView) findList(shadowOf(app).getLatestPopupWindow().getContentView());
		// Items are compared by String.valueOf of the adapter item, and each one equal to
		// menu_new_voice_note is clicked.
		for (int i = 0; i < menu.getCount(); i++)
			if (app.getString(com.gardaza.R.string.menu_new_voice_note).equals(String.valueOf(menu.getItemAtPosition(i))))
				menu.performItemClick(null, i, i);
		// Choosing a voice note starts AudioService, and that start is delivered before the dialog
		// is answered.
		runStartedService();
		// Confirms the dialog. The start that follows goes to the same service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		waitFor(received, Audio.ACTION_RECORD_FINISH);

		Cursor note = app.getContentResolver().query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "voiceNote=1", null,
				null);
		// Exactly one note with voiceNote=1 must exist after the recording.
		assertEquals(1, note.getCount());
		note.moveToFirst();
		long noteId = note.getLong(0);
		note.close();
		// The attachment with parent_type 1 and this note's id holds, in data_uri, the uri that is
		// played below.
		Cursor attachment = app.getContentResolver().query(PIContract.PIAttachments.CONTENT_URI, new String[] { "data_uri" },
				"parent_type=1 AND parent_id=" + noteId, null, null);
		assertTrue(attachment.moveToFirst());
		String uri = attachment.getString(0);
		attachment.close();

		// Every data source reports a 3000 ms duration with no preparation delay, which is the
		// total the progress broadcast must carry.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Audio.play(activity, uri, 0);
		runStartedService();
		waitFor(received, Audio.ACTION_PLAYBACK_PROGRESS);
		Intent progress = null;
		// Keeps the last progress broadcast, because more than one may have arrived.
		for (Intent intent : received) {
			if (Audio.ACTION_PLAYBACK_PROGRESS.equals(intent.getAction())) {
				progress = intent;
			}
		}
		assertEquals(uri, progress.getStringExtra("uri"));
		assertEquals(3000, progress.getIntExtra("total", 0));
		// Stopping also goes through the service, and ACTION_PLAYBACK_FINISH confirms it.
		Audio.stop(activity);
		runStartedService();
		waitFor(received, Audio.ACTION_PLAYBACK_FINISH);
	}
}
