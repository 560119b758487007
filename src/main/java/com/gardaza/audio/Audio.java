/*
 * Front end for voice playback and recording: static methods send numbered commands to
 * AudioService through startService, and broadcast receivers turn the service's broadcasts into UI
 * updates and stored rows. Recording starts with startRecording, which keeps the note filter in a
 * static field and shows a dialog whose StatusView is refreshed by recording-progress broadcasts.
 * When the finish broadcast carries a valid recording uri, the shared receiver creates a note, its
 * tag rows and an attachment row pointing at the recording file. The static mStatusView and
 * mFilter are shared by the dialog, the receiver and the start call, so each new recording
 * replaces them.
 */
package com.gardaza.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.data.model.ModelNote;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.PIProvider;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public class Audio {
	/**
	 * Actions broadcast by AudioService: the report actions answer the query commands, progress
	 * actions repeat about every 200 ms while playing or recording, and finish actions follow the
	 * end of a playback or recording.
	 */
	public final static String	ACTION_PLAYBACK_REPORT	= "com.gardaza.audio.Audio.ACTION_PLAYBACK_REPORT";
	public final static String	ACTION_PLAYBACK_PROGRESS	= "com.gardaza.audio.Audio.ACTION_PLAYBACK_PROGRESS";
	public final static String	ACTION_PLAYBACK_FINISH	= "com.gardaza.audio.Audio.ACTION_PLAYBACK_FINISH";
	public final static String	ACTION_RECORD_REPORT	= "com.gardaza.audio.Audio.ACTION_RECORD_REPORT";
	public final static String	ACTION_RECORD_PROGRESS	= "com.gardaza.audio.Audio.ACTION_RECORD_PROGRESS";
	public final static String	ACTION_RECORD_FINISH	= "com.gardaza.audio.Audio.ACTION_RECORD_FINISH";

	// Amplitude meter
	public final static float	RANGE_FROM	= 0.1f;
	/**
	 * Window of normalized amplitude mapped onto the meter: below RANGE_FROM no dot lights,
	 * exactly RANGE_FROM lights the first dot, and RANGE_TO or more lights all AMP_DOTS.
	 */
	public final static float	RANGE_TO	= 0.8f;
	private static final int	AMP_DOTS	= 10;

	// Status label size
	private static final int	STATUS_LABEL_SIZE	= 20;

	// Static context
	private static StatusView	mStatusView;
	/**
	 * Filter from the last startRecording call, applied to the note built when that recording
	 * finishes.
	 */
	private static ModelNote.NoteFilter	mFilter;

	// Start playback
	public static void play(Context context, String uri, int position) {
		Intent startIntent = new Intent(context, AudioService.class);
		// Command codes must match the cases in AudioService.onStartCommand; position is in
		// milliseconds, 0 plays from the start.
		startIntent.putExtra("serviceCommand", 4);
		startIntent.putExtra("uri", uri);
		startIntent.putExtra("position", position);
		context.startService(startIntent);
	}

	// Stop playback
	public static void stop(Context context) {
		Intent startIntent = new Intent(context, AudioService.class);
		startIntent.putExtra("serviceCommand", 6);
		context.startService(startIntent);
	}

	// Request playback report
	public static void reportPlayback(Context context) {
		Intent startIntent = new Intent(context, AudioService.class);
		// The answer arrives as an ACTION_PLAYBACK_REPORT broadcast, carrying uri, index and total
		// only while a player exists.
		startIntent.putExtra("serviceCommand", 8);
		context.startService(startIntent);
	}

	// Register playback and recording receiver
	public static void registerReceiver(Activity activity, final BroadcastReceiver receiver) {
		// The filter leaves out both report actions, so a receiver registered here gets progress
		// and finish broadcasts only; reports need their own receiver.
		IntentFilter filter = new IntentFilter(ACTION_PLAYBACK_PROGRESS);
		filter.addAction(ACTION_PLAYBACK_FINISH);
		filter.addAction(ACTION_RECORD_PROGRESS);
		filter.addAction(ACTION_RECORD_FINISH);
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Shared receiver for the recording dialog: progress broadcasts refresh mStatusView, and the
	 * finish broadcast unregisters it and, only for a uri that passes isRecordingUri, stores the
	 * recording as a new note.
	 */
	private static BroadcastReceiver msRecordingReceiver	= new BroadcastReceiver() {
																@Override
																public void
																		onReceive(
																				Context context,
																				Intent intent) {
																	final String action = intent
																			.getAction();
																	if (ACTION_RECORD_PROGRESS
																			.equals(action)) {
																		// Display recording progress
																		try {
																			// Extras are file size in bytes, elapsed
																			// milliseconds and amplitude as a fraction of the
																			// recorder maximum; missing extras read as zero, and
																			// errors while updating the view are swallowed so a
																			// broadcast can't crash the receiver.
																			mStatusView.updateStatus(
																					intent
																							.getIntExtra(
																									"size",
																									0),
																					intent
																							.getIntExtra(
																									"length",
																									0),
																					intent
																							.getFloatExtra(
																									"amp",
																									0.0f));
																		} catch (Exception e) {
																		}
																	} else if (ACTION_RECORD_FINISH
																			.equals(action)) {
																		// Recording is over, drop the registration
																		try {
																			// Unregistering makes the receiver serve one
																			// recording; registerRecordingReceiver registers it
																			// again for the next one.
																			context.unregisterReceiver(this);
																		} catch (Exception e) {
																		}
																		// Create note
																		if (isRecordingUri(
																				context,
																				intent.getStringExtra("uri"))) {
																			ContentResolver resolver = context
																					.getContentResolver();
																			Prefs prefs = Prefs
																					.getInstance(context);
																			ContentValues values = new ContentValues();
																			long dateTime = System
																					.currentTimeMillis();
																			// The note title is the finish time, as a medium
																			// date followed by hours and minutes.
																			values.put("title",
																					UtilsDate.dateToMediumString(
																							context,
																							dateTime)
																							+ " "
																							+ UtilsDate
																									.dateToHoursMinutesStr(
																											context,
																											dateTime));
																			// The note goes into the calendar stored under
																			// defaultNoteCalendar, and the same id later picks
																			// the attachment's account.
																			long calendarId = prefs
																					.getLong("defaultNoteCalendar");
																			values.put(
																					"calendar_id",
																					calendarId);
																			values.put(
																					"voiceNote",
																					1);
																			ParcelableEntity entity = new ParcelableEntity(
																					values);
																			// Apply filter if any
																			if (mFilter != null)
																				mFilter.applyToModel(
																						context,
																						entity);
																			// Save note
																			Uri uri = resolver
																					.insert(PIContract.PINotes.CONTENT_URI,
																							values);
																			// The new note id is the last path segment of the
																			// uri returned by the insert.
																			long noteId = Long
																					.parseLong(uri
																							.getLastPathSegment());
																			// Sub-values of the entity that target PINotesTags
																			// are inserted after the note, since each needs the
																			// new note_id; sub-values with other uris are
																			// skipped.
																			if (entity
																					.getSubValues()
																					.size() != 0)
																				for (Entity.NamedContentValues ncv : entity
																						.getSubValues())
																					if (ncv.uri
																							.equals(PIContract.PINotesTags.CONTENT_URI)) {
																						ncv.values
																								.put("note_id",
																										noteId);
																						resolver.insert(
																								PIContract.PINotesTags.CONTENT_URI,
																								ncv.values);
																					}
																			// Save recording
																			String recordUri = intent
																					.getStringExtra("uri");
																			ContentValues cv = new ContentValues();
																			// The account is looked up by calendarId in what
																			// getCalendarAccounts returns; parent_id ties the
																			// attachment to the new note and data_uri points at
																			// the file the service wrote.
																			cv.put("account_id",
																					PIContractUtils
																							.getCalendarAccounts(
																									context,
																									false)
																							.get(calendarId));
																			cv.put("parent_type",
																					1);
																			cv.put("parent_id",
																					noteId);
																			cv.put("type",
																					2);
																			cv.put("seq",
																					0);
																			cv.put("data_uri",
																					recordUri);
																			resolver.insert(
																					PIContract.PIAttachments.CONTENT_URI,
																					cv);
																		}
																	}
																}
															};

	// Check that the uri names an existing recording file of the attachments provider
	private static boolean isRecordingUri(Context context, String uriString) {
		if (uriString == null)
			return false;
		Uri uri = Uri.parse(uriString);
		String recordId = uri.getLastPathSegment();
		if (recordId == null || recordId.length() == 0)
			return false;
		// Rebuilding the expected uri from the last segment rejects any other shape:
		// CONTENT_FILE_URI/abc passes, while CONTENT_FILE_URI/x/abc has the same last segment but
		// does not equal the rebuilt uri.
		Uri expected = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(recordId).build();
		if (!expected.equals(uri))
			return false;
		try {
			// The recording must still exist as a regular file, so a deleted recording creates no
			// note; any error while resolving the file counts as false.
			return PIProvider.getAttachmentFile(context, recordId).isFile();
		} catch (Exception e) {
			return false;
		}
	}

	// Show recording dialog
	private static void showRecordingProgress(final Context ctx) {
		// Register recording receiver
		registerRecordingReceiver(ctx);
		// Show recording progress dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_recording);
		// A new StatusView replaces the static one each time, so progress broadcasts update only
		// the latest dialog.
		mStatusView = new StatusView(ctx);
		builder.setView(mStatusView);
		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stop recording
				stopRecording(ctx, true);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel recording
				stopRecording(ctx, false);
			}
		});
		// Not cancelable, so the dialog closes only through Save or Cancel, and each of them sends
		// a stop command to the service.
		builder.setCancelable(false);
		builder.show();
	}

	// Start recording
	public static void startRecording(Context context, ModelNote.NoteFilter filter) {
		// Save filter
		mFilter = filter;
		// Show progress
		showRecordingProgress(context);
		// Start service
		Intent startIntent = new Intent(context, AudioService.class);
		// The receiver and dialog are set up before the start command is sent, so early progress
		// broadcasts already have a view to update.
		startIntent.putExtra("serviceCommand", 3);
		context.startService(startIntent);
	}

	// Check if there is pending recording
	public static void resumeRecordingIfNeeded(final Context ctx) {
		// Asks the service whether a recorder is active; the temporary receiver removes itself
		// after the first report and reopens the recording dialog only when the report has a uri,
		// which the service adds only while recording.
		try {
			// Register receiver
			final BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Unregister receiver
					try {
						context.unregisterReceiver(this);
					} catch (Exception e) {
					}
					// Recording
					if (intent.hasExtra("uri"))
						showRecordingProgress(ctx);
				}
			};
			ctx.registerReceiver(receiver, new IntentFilter(ACTION_RECORD_REPORT));
			// Start service
			Intent startIntent = new Intent(ctx, AudioService.class);
			// Command 7 is answered with an ACTION_RECORD_REPORT broadcast.
			startIntent.putExtra("serviceCommand", 7);
			ctx.startService(startIntent);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "Audio.resumeRecordingIfNeeded()", e);
		}
	}

	// Save or cancel recording
	public static void stopRecording(Context ctx, boolean save) {
		// Start service
		Intent startIntent = new Intent(ctx, AudioService.class);
		// With save false the service deletes the recording file and omits the uri from the finish
		// broadcast, so no note is created.
		startIntent.putExtra("serviceCommand", 5);
		startIntent.putExtra("save", save);
		ctx.startService(startIntent);
	}

	// Register recording receiver
	private static void registerRecordingReceiver(Context ctx) {
		try {
			// Unregistering first avoids a double registration when the dialog is shown again; the
			// exception for a receiver that isn't registered is ignored.
			ctx.unregisterReceiver(msRecordingReceiver);
		} catch (Exception e) {
		}
		IntentFilter filter = new IntentFilter(ACTION_RECORD_PROGRESS);
		filter.addAction(ACTION_RECORD_FINISH);
		ctx.registerReceiver(msRecordingReceiver, filter);
	}

	// Recording status view
	private static class StatusView extends LinearLayout {
		/**
		 * Children are, top to bottom, mSize, the row of AMP_DOTS images and mLength.
		 */
		TextView	mSize;
		LinearLayout	mAmpLayout;
		TextView	mLength;

		public StatusView(Context context) {
			super(context);
			// Create layout
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			setLayoutParams(Utils.fillLayout());
			int padding = Utils.scale(context, 5f);
			setPadding(padding, padding, padding, padding);

			// Theme prefs
			ThemePrefs prefs = ThemePrefs.getInstance(context);

			// Create file size label
			mSize = addStatusLabel(context, prefs);

			// Create amplitude meter
			mAmpLayout = new LinearLayout(context);
			mAmpLayout.setOrientation(LinearLayout.HORIZONTAL);
			mAmpLayout.setLayoutParams(Utils.wrapLayout());
			addView(mAmpLayout);
			for (int i = 0; i < AMP_DOTS; i++) {
				ImageView v = new ImageView(context);
				v.setLayoutParams(Utils.wrapLayout());
				v.setImageResource(R.drawable.volume_off);
				mAmpLayout.addView(v);
			}

			// Create recording length label
			mLength = addStatusLabel(context, prefs);
		}

		/**
		 * Adds a centered, theme-colored label with a transparent background to this layout and
		 * returns it for later updates.
		 */
		private TextView addStatusLabel(Context context, ThemePrefs prefs) {
			TextView v = new TextView(context);
			v.setLayoutParams(Utils.fillLineLayout());
			v.setTextSize(STATUS_LABEL_SIZE);
			v.setGravity(Gravity.CENTER);
			v.setTextColor(prefs.getColor(ThemePrefs.COLOR_TEXT));
			v.setBackgroundColor(0);
			addView(v);
			return v;
		}

		public void updateStatus(int size, int length, float amplitude) {
			// File size
			mSize.setText(Utils.formatFileSize(size));
			// Recording time
			mLength.setText(Utils.formatDuration(length));
			// Amplitude
			if (amplitude < RANGE_FROM)
				amplitude = -(1f - RANGE_FROM);
			else if (amplitude > RANGE_TO) amplitude = RANGE_TO;
			// dv is the amplitude's position in the window, and dot i lights while i/AMP_DOTS is
			// at most dv; e.g. 0.3 gives dv = 0.2/0.7 ≈ 0.29, so dots 0 to 2 light. Below
			// RANGE_FROM the amplitude becomes -0.9, dv goes negative and every dot is off; above
			// RANGE_TO it is clamped so dv is 1 and all ten light.
			float dv = amplitude - RANGE_FROM;
			dv = dv / (RANGE_TO - RANGE_FROM);
			float se = 0f;
			for (int i = 0; i < AMP_DOTS; i++) {
				ImageView v = (ImageView) mAmpLayout.getChildAt(i);
				if (se > dv)
					v.setImageResource(R.drawable.volume_off);
				else
					v.setImageResource(R.drawable.volume_on);
				se += 1f / (float) AMP_DOTS;
			}
		}
	}

	// Get duration
	public static int getDuration(Context context, String uri) {
		// Returns the length in milliseconds by preparing a throwaway MediaPlayer on the file; any
		// failure is logged and leaves 0.
		int duration = 0;
		ContentResolver resolver = context.getContentResolver();
		ParcelFileDescriptor fd = null;
		MediaPlayer player = null;
		try {
			fd = resolver.openFileDescriptor(Uri.parse(uri), "r");
			player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor());
			player.prepare();
			duration = player.getDuration();
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		} finally {
			// Player and descriptor are released in finally so a failed prepare doesn't keep them
			// open.
			if (player != null)
				player.release();
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {
				}
			}
		}
		return duration;
	}
}
