package com.gardaza.compatibility.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

/**
 * A CursorLoader for PILoaderManager. It is created before its range is known: no query runs
 * while the Uri is unset.
 */
@SuppressWarnings("deprecation")
public class PICursorLoader extends CursorLoader implements PILoader<Cursor> {

	public PICursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected void onForceLoad() {
		if (getUri() != null)
			super.onForceLoad();
	}
}
