/*
 * Keeps loader managers in a sparse array keyed by an int (this activity only uses -1) and drives
 * the current one through the activity lifecycle. The manager is made lazily: onStart only picks
 * up one already stored, and getMyLoaderManager() creates it on first call. The mLoadersStarted
 * flag decides whether a new manager begins started and stops start and stop being sent twice.
 */
package com.gardaza.compatibility.loader;

import android.util.SparseArray;

import com.gardaza.sync.ui.signup.inApp.InAppBaseActivity;

public class ActivityWithLoader extends InAppBaseActivity {
	SparseArray<PILoaderManagerImpl> mAllLoaderManagers;
    PILoaderManagerImpl mLoaderManager;
    boolean mCheckedForLoaderManager;
    boolean mLoadersStarted;

    @Override
	protected void onStart() {
		super.onStart();
		if (!mLoadersStarted) {
			mLoadersStarted = true;
			if (mLoaderManager != null) {
				mLoaderManager.doStart();
			} else if (!mCheckedForLoaderManager) {
				mLoaderManager = getMyLoaderManager(-1, true, false);
			}
			mCheckedForLoaderManager = true;
		}
	}

    @Override
	protected void onStop() {
		super.onStop();

		if (mLoadersStarted) {
			mLoadersStarted = false;
			if (mLoaderManager != null) {
				mLoaderManager.doStop();
			}
		}
	}

    @Override
	protected void onDestroy() {
    	if (mLoaderManager != null) {
			mLoaderManager.doDestroy();
    	}
		super.onDestroy();
	}

    public PILoaderManager getMyLoaderManager() {
		if (mLoaderManager != null) {
			return mLoaderManager;
		}
		mCheckedForLoaderManager = true;
		// Passing the current started flag means a manager first created after onStart begins
		// already started.
		mLoaderManager = getMyLoaderManager(-1, mLoadersStarted, true);
		return mLoaderManager;
	}

	PILoaderManagerImpl getMyLoaderManager(int which, boolean started, boolean create) {
		if (mAllLoaderManagers == null) {
			mAllLoaderManagers = new SparseArray<PILoaderManagerImpl>();
		}
		PILoaderManagerImpl lm = mAllLoaderManagers.get(which);
		if (lm == null) {
			if (create) {
				lm = new PILoaderManagerImpl(this, started);
				mAllLoaderManagers.put(which, lm);
			}
		} else {
			// A stored manager is pointed at this activity before it is returned.
			lm.updateActivity(this);
		}
		return lm;
	}

	@Override
	public void showProgress() {
		
	}
	
	@Override
	public void hideProgress() {
		
	}
}
