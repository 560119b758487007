package com.gardaza.contract.shared;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Cursor to ContentValues copies (as android.database.DatabaseUtils) plus a blob copy and the
 * table insert helper.
 */
public class PIDatabaseUtils {

	public static void cursorStringToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorIntToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorLongToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorDoubleToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorDoubleToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorFloatToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorFloatToContentValuesIfPresent(cursor, values, column);
	}

	/**
	 * Copies a blob column when the cursor has it and it is not null.
	 */
	public static void cursorBlobToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		final int index = cursor.getColumnIndex(column);
		if (index != -1 && !cursor.isNull(index)) {
			values.put(column, cursor.getBlob(index));
		}
	}

	/**
	 * Inserts rows into one table with a precompiled statement; columns left out keep their
	 * defaults.
	 */
	@SuppressWarnings("deprecation")
	public static class InsertHelper extends DatabaseUtils.InsertHelper {
		public InsertHelper(SQLiteDatabase db, String tableName) {
			super(db, tableName);
		}
	}
}
