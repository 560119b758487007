/*
 * Runs one MediaPlayer and one MediaRecorder, driven by numeric commands in start intents from
 * Audio, and reports back only through broadcasts. Starting playback or recording first stops the
 * current one. Each start spawns a thread that broadcasts progress every 200 ms while its player
 * or recorder is still the one in the field; once a stop, completion or replacement changes that
 * field, the thread sends a finish broadcast. Recordings are written through the content resolver
 * to a new attachments file uri named by a random UUID.
 */
package com.gardaza.audio;

import android.Manifest;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.provider.PIProvider;
import com.gardaza.shared.GardaZaLog;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioService extends Service {

	// Constants
	private final static int MAX_AMPLITUDE = 32768;

	// Variables
	MediaPlayer	mPlayer;
	MediaRecorder	mRecorder;
	/**
	 * Uri of the current recording; on cancel it is cleared before the recorder is dropped, which
	 * decides whether the finish broadcast carries the uri.
	 */
	String	mRecordUri;
	/**
	 * Uri of the current playback, sent in playback reports.
	 */
	String mPlaybackUri;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	// Start playback
	private void startPlayback(String uri, int position) {
		// Stop old playback
		stopPlayback();
		// Create new player
		try {
			final ContentResolver resolver = getContentResolver();
			mPlaybackUri = uri;
			final ParcelFileDescriptor fd = resolver.openFileDescriptor(Uri.parse(uri), "r");
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(fd.getFileDescriptor());
			fd.close();
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.getStreamMaxVolume(AudioManager.STREAM_RING);
			am.getStreamVolume(AudioManager.STREAM_RING);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						fd.close();
						mp.release();
					} catch (Exception e) {
						GardaZaLog.logError("PIA3", "", e);
					}
					try {
						// Clearing mPlayer after completion ends the progress thread's loop, which
						// then sends the finish broadcast.
						mPlayer = null;
					} catch (Exception e) {
						GardaZaLog.logError("PIA3", "", e);
					}
				}
			});
			mPlayer.prepare();
			mPlayer.seekTo(position);
			mPlayer.start();
			// Captured locals let the thread tell whether its player is still current:
			// stopPlayback, completion or a new startPlayback each change mPlayer and end the
			// loop, so a replaced playback still gets a finish broadcast with its own uri.
			final MediaPlayer player = mPlayer;
			final String playbackUri = uri;
			// Run progress update thread
			new Thread() {
				@Override
				public void run() {
					try {
						// Broadcasts every 200 ms while this player is current. Any exception also
						// leaves the loop, and the finish broadcast is still sent.
						while (mPlayer == player) {
							Intent progress = new Intent(Audio.ACTION_PLAYBACK_PROGRESS);
							progress.putExtra("uri", playbackUri);
							progress.putExtra("index", player.getCurrentPosition());
							progress.putExtra("total", player.getDuration());
							sendBroadcast(progress);
							try {
								sleep(200L);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
					Intent finished = new Intent(Audio.ACTION_PLAYBACK_FINISH);
					finished.putExtra("uri", playbackUri);
					sendBroadcast(finished);
				}
			}.start();
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	// Stop playback
	private void stopPlayback() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (Exception e) {
			}
			mPlayer.release();
			// Nulling mPlayer also ends this player's progress thread.
			mPlayer = null;
		}
	}

	// Start recording
	private void startRecording() {
		// Check permissions
		if (!BaseActivity.hasPermission(this, new String[] { Manifest.permission.RECORD_AUDIO }))
			return;
		// Stop old recording without saving
		stopRecording(false);
		// Create new recorder
		try {
			// Reached only with RECORD_AUDIO granted; otherwise the command returns without
			// sending any broadcast.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			String recordId = UUID.randomUUID().toString();
			// A random UUID names the file, giving the uri shape that Audio.isRecordingUri
			// accepts.
			Uri uri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(recordId).build();
			mRecordUri = uri.toString();
			// The descriptor stays open for the whole recording: the progress thread reads its
			// size and closes it after the loop.
			final ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "rw");
			mRecorder.setOutputFile(fd.getFileDescriptor());
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				GardaZaLog.logError("PIA3", "", e);
				// On prepare failure the recorder and descriptor are released and mRecorder is
				// null, so no thread starts and no finish broadcast is sent.
				mRecorder.release();
				mRecorder = null;
				fd.close();
				return;
			}
			mRecorder.start();
			final MediaRecorder recorder = mRecorder;
			final String recordUri = mRecordUri;
			// Run progress update thread
			final long startMillis = System.currentTimeMillis();
			new Thread() {
				@Override
				public void run() {
					try {
						while (mRecorder == recorder) {
							Intent progress = new Intent(Audio.ACTION_RECORD_PROGRESS);
							// Size is the bytes written so far; length is wall-clock milliseconds
							// since the recorder started.
							progress.putExtra("size", (int) fd.getStatSize());
							progress.putExtra("length", (int) (System.currentTimeMillis() - startMillis));
							// getMaxAmplitude gives the peak since the previous call, at most
							// 32767, so dividing by MAX_AMPLITUDE yields a fraction below 1 that
							// StatusView maps onto its meter.
							progress.putExtra("amp", (float) recorder.getMaxAmplitude() / MAX_AMPLITUDE);
							sendBroadcast(progress);
							try {
								sleep(200L);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
					try {
						fd.close();
					} catch (IOException e) {
					}
					Intent finished = new Intent(Audio.ACTION_RECORD_FINISH);
					// mRecordUri no longer matches after a cancel, so the finish broadcast then has
					// no uri and no note is created.
					if (recordUri.equals(mRecordUri))
						finished.putExtra("uri", mRecordUri);
					sendBroadcast(finished);
				}
			}.start();
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
		}
	}

	// Stop recording
	private void stopRecording(boolean save) {
		if (mRecorder != null) {
			String uri = mRecordUri;
			// mRecordUri is cleared before mRecorder is nulled, so when the progress thread leaves
			// its loop it already sees the mismatch and leaves the uri out.
			if (!save)
				mRecordUri = null;
			try {
				mRecorder.stop();
				mRecorder.release();
			} catch (Exception e) {
			}
			mRecorder = null;
			// Delete recording
			if (!save && uri != null) {
				// The cancelled file is found through the provider's mapping from the uri's last
				// segment and deleted.
				File f = PIProvider.getAttachmentFile(this, Uri.parse(uri).getLastPathSegment());
				f.delete();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base Service return value is passed through unchanged, and a null intent runs no
		// command.
		int retcode = super.onStartCommand(intent, flags, startId);
		// Execute command
		if (intent != null) {
			// Codes match those sent by Audio; unknown codes and a missing extra, read as 0, are
			// ignored.
			switch (intent.getIntExtra("serviceCommand", 0)) {
			case 4:
				startPlayback(intent.getStringExtra("uri"), intent.getIntExtra("position", 0));
				break;
			case 6:
				stopPlayback();
				break;
			case 8: {
				// Send playing info
				Intent report = new Intent(Audio.ACTION_PLAYBACK_REPORT);
				// Without an active player the report is sent with no extras.
				if (mPlayer != null) {
					report.putExtra("uri", mPlaybackUri);
					report.putExtra("index", mPlayer.getCurrentPosition());
					report.putExtra("total", mPlayer.getDuration());
				}
				sendBroadcast(report);
			}
				break;
			case 3:
				startRecording();
				break;
			case 5:
				stopRecording(intent.getBooleanExtra("save", false));
				break;
			case 7: {
				// Send recording info
				Intent report = new Intent(Audio.ACTION_RECORD_REPORT);
				// The uri is present only while a recorder exists, which
				// Audio.resumeRecordingIfNeeded uses to decide whether to reopen its dialog.
				if (mRecorder != null)
					report.putExtra("uri", mRecordUri);
				sendBroadcast(report);
			}
				break;
			}
		}
		return retcode;
	}
}
