/*
 * Keeps one LoaderInfo per id in mLoaders; each registers itself as its loader's completion
 * listener, caches the latest result and passes it to the callbacks only while mStarted is set.
 * initLoader creates an entry on the first call for an id and otherwise swaps in the new callbacks
 * and hands over cached data, while doStart, doStop and doDestroy apply to every entry.
 */
package com.gardaza.compatibility.loader;

import android.content.Loader;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * The loader manager of an ActivityWithLoader: starts, stops and destroys its loaders with the
 * activity and hands their results to the callbacks while started.
 */
public class PILoaderManagerImpl extends PILoaderManager {

	final SparseArray<LoaderInfo<?>> mLoaders = new SparseArray<LoaderInfo<?>>();
	ActivityWithLoader mActivity;
	boolean mStarted;

	final class LoaderInfo<D> implements Loader.OnLoadCompleteListener<D> {
		final int mId;
		LoaderCallbacks<D> mCallbacks;
		PILoader<D> mLoader;
		boolean mHaveData;
		D mData;

		LoaderInfo(int id, LoaderCallbacks<D> callbacks) {
			mId = id;
			mCallbacks = callbacks;
		}

		void start() {
			if (mLoader != null)
				mLoader.startLoading();
		}

		void stop() {
			if (mLoader != null)
				mLoader.stopLoading();
		}

		void destroy() {
			if (mLoader != null) {
				// onLoaderReset is sent only after a result has arrived, so the callbacks can
				// release it.
				if (mHaveData && mCallbacks != null)
					mCallbacks.onLoaderReset(mLoader);
				// Unregisters before reset so nothing reaches this entry afterwards.
				mLoader.unregisterListener(this);
				mLoader.reset();
			}
			mHaveData = false;
			mData = null;
			mCallbacks = null;
			mLoader = null;
		}

		@Override
		public void onLoadComplete(Loader<D> loader, D data) {
			// Ignores results for a destroyed entry or for one no longer stored under its id.
			if (mLoader == null || mLoaders.get(mId) != this)
				return;
			mData = data;
			mHaveData = true;
			if (mStarted && mCallbacks != null)
				mCallbacks.onLoadFinished(mLoader, data);
		}
	}

	public PILoaderManagerImpl(ActivityWithLoader activity, boolean started) {
		mActivity = activity;
		mStarted = started;
	}

	void updateActivity(ActivityWithLoader activity) {
		mActivity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <D> PILoader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
		LoaderInfo<D> info = (LoaderInfo<D>) mLoaders.get(id);
		if (info == null) {
			info = new LoaderInfo<D>(id, callback);
			info.mLoader = callback.onCreateLoader(id, args);
			info.mLoader.registerListener(id, info);
			mLoaders.put(id, info);
			if (mStarted)
				info.start();
		} else {
			info.mCallbacks = callback;
			// A repeated initLoader gets the cached result at once, without reloading.
			if (info.mHaveData && mStarted)
				callback.onLoadFinished(info.mLoader, info.mData);
		}
		return info.mLoader;
	}

	void doStart() {
		// Repeated starts, like repeated stops below, do nothing.
		if (mStarted)
			return;
		mStarted = true;
		for (int i = mLoaders.size() - 1; i >= 0; i--)
			mLoaders.valueAt(i).start();
	}

	void doStop() {
		if (!mStarted)
			return;
		for (int i = mLoaders.size() - 1; i >= 0; i--)
			mLoaders.valueAt(i).stop();
		mStarted = false;
	}

	void doDestroy() {
		for (int i = mLoaders.size() - 1; i >= 0; i--)
			mLoaders.valueAt(i).destroy();
		// Cleared after destroying, so late completions fail the identity check in onLoadComplete.
		mLoaders.clear();
	}
}
