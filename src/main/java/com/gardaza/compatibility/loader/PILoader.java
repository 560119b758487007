package com.gardaza.compatibility.loader;

import android.content.Loader;

/**
 * A loader driven by PILoaderManager; the members are those of android.content.Loader.
 */
public interface PILoader<D> {
	int getId();

	void registerListener(int id, Loader.OnLoadCompleteListener<D> listener);

	void unregisterListener(Loader.OnLoadCompleteListener<D> listener);

	void startLoading();

	void stopLoading();

	void reset();
}
