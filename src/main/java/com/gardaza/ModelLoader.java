package com.gardaza;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.GardaZaLog;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads models on one background thread. Requests run in the order they were queued; a model
 * load superseded by a newer one is skipped and its cancel callback runs instead.
 */
public class ModelLoader {

	/**
	 * A unit of work for the loader thread.
	 */
	public interface LoadRequest {
		void processRequest(ModelLoader loader);

		void skipRequest(ModelLoader loader);
	}

	/**
	 * Handler of the UI thread: callbacks of finished requests are posted to it.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper());

	private final Activity mActivity;
	private final AtomicInteger mSequenceNumber = new AtomicInteger();
	private final LinkedBlockingQueue<LoadRequest> mQueue = new LinkedBlockingQueue<LoadRequest>();
	private LoaderThread mLoaderThread;

	public ModelLoader(Activity activity) {
		mActivity = activity;
	}

	public void startBackgroundThread() {
		if (mLoaderThread == null) {
			mLoaderThread = new LoaderThread();
			mLoaderThread.start();
		}
	}

	/**
	 * Stops the thread; the requests still queued are skipped.
	 */
	public void stopBackgroundThread() {
		if (mLoaderThread != null) {
			mLoaderThread.mStopped = true;
			mLoaderThread.interrupt();
			mLoaderThread = null;
		}
		LoadRequest request;
		while ((request = mQueue.poll()) != null) {
			request.skipRequest(this);
		}
	}

	public void loadCustomRequest(LoadRequest request) {
		mQueue.add(request);
	}

	/**
	 * Fills models with the events (and, if asked, the tasks and notes) of numDays days from
	 * startJulianDay, then runs onLoaded on the UI thread; onCancelled runs instead when a newer
	 * load was asked for meanwhile.
	 */
	public void loadModelsInBackground(int numDays, ArrayList<BaseModel> models, int startJulianDay, boolean withTasks,
			boolean withNotes, Runnable onLoaded, Runnable onCancelled) {
		int id = mSequenceNumber.incrementAndGet();
		mQueue.add(new LoadModelsRequest(id, startJulianDay, numDays, models, withTasks, withNotes, onLoaded, onCancelled));
	}

	private class LoadModelsRequest implements LoadRequest {
		final int mId;
		final int mStartDay;
		final int mNumDays;
		final ArrayList<BaseModel> mModels;
		final boolean mWithTasks;
		final boolean mWithNotes;
		final Runnable mOnLoaded;
		final Runnable mOnCancelled;

		LoadModelsRequest(int id, int startDay, int numDays, ArrayList<BaseModel> models, boolean withTasks,
				boolean withNotes, Runnable onLoaded, Runnable onCancelled) {
			mId = id;
			mStartDay = startDay;
			mNumDays = numDays;
			mModels = models;
			mWithTasks = withTasks;
			mWithNotes = withNotes;
			mOnLoaded = onLoaded;
			mOnCancelled = onCancelled;
		}

		@Override
		public void processRequest(ModelLoader loader) {
			ModelInstance.loadEvents(mActivity, mModels, mStartDay, mNumDays, mId, mSequenceNumber);
			if (mWithTasks && mId == mSequenceNumber.get())
				ModelTask.loadTasks(mActivity, mModels, mStartDay, mNumDays, mId, mSequenceNumber);
			if (mWithNotes && mId == mSequenceNumber.get())
				ModelNote.loadNotes(mActivity, mModels, mStartDay, mNumDays, mId, mSequenceNumber);
			if (mId == mSequenceNumber.get()) {
				if (mOnLoaded != null)
					mHandler.post(mOnLoaded);
			} else {
				skipRequest(loader);
			}
		}

		@Override
		public void skipRequest(ModelLoader loader) {
			if (mOnCancelled != null)
				mHandler.post(mOnCancelled);
		}
	}

	private class LoaderThread extends Thread {
		volatile boolean mStopped;

		LoaderThread() {
			super("ModelLoader");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!mStopped) {
				LoadRequest request;
				try {
					request = mQueue.take();
				} catch (InterruptedException e) {
					continue;
				}
				if (request instanceof LoadModelsRequest && ((LoadModelsRequest) request).mId != mSequenceNumber.get()) {
					request.skipRequest(ModelLoader.this);
					continue;
				}
				try {
					request.processRequest(ModelLoader.this);
				} catch (Exception e) {
					GardaZaLog.logError("PIA3", "ModelLoader.processRequest()", e);
				}
			}
		}
	}
}
