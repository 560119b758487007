package com.gardaza.compatibility.loader;

import android.os.Bundle;

/**
 * Manages the loaders of one activity, as android.app.LoaderManager.
 */
public abstract class PILoaderManager {

	public interface LoaderCallbacks<D> {
		PILoader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(PILoader<D> loader, D data);

		void onLoaderReset(PILoader<D> loader);
	}

	/**
	 * Returns the loader of that id, creating it through the callbacks when there is none yet; a
	 * started manager starts a new loader at once.
	 */
	public abstract <D> PILoader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback);
}
