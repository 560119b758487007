package com.gardaza.contract.shared;

import android.database.Cursor;
import android.os.RemoteException;

/**
 * Walks a cursor and builds one ParcelableEntity from the rows of each item, as
 * android.content.CursorEntityIterator does for Entity.
 */
public abstract class PICursorEntityIterator implements ParcelableEntityIterator {
	private final Cursor mCursor;
	private boolean mIsClosed;

	public PICursorEntityIterator(Cursor cursor) {
		mIsClosed = false;
		mCursor = cursor;
		mCursor.moveToFirst();
	}

	/**
	 * Builds the entity of the current row(s) and leaves the cursor on the first row of the next
	 * entity.
	 */
	public abstract ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException;

	@Override
	public boolean hasNext() {
		if (mIsClosed)
			throw new IllegalStateException("calling hasNext() when the iterator is closed");
		return !mCursor.isAfterLast();
	}

	@Override
	public ParcelableEntity next() {
		if (mIsClosed)
			throw new IllegalStateException("calling next() when the iterator is closed");
		if (!hasNext())
			throw new IllegalStateException("you may only call next() if hasNext() is true");
		try {
			return getEntityAndIncrementCursor(mCursor);
		} catch (RemoteException e) {
			throw new RuntimeException("caught a remote exception, this process will die soon", e);
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove not supported by EntityIterators");
	}

	@Override
	public void reset() {
		if (mIsClosed)
			throw new IllegalStateException("calling reset() when the iterator is closed");
		mCursor.moveToFirst();
	}

	@Override
	public void close() {
		if (mIsClosed)
			throw new IllegalStateException("closing when already closed");
		mIsClosed = true;
		mCursor.close();
	}
}
