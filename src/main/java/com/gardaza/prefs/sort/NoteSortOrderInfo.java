/*
 * Describes one note sort key, made of a field index and a direction, and supplies the factory
 * that the shared string parser is given; the default order is built from four keys.
 */
package com.gardaza.prefs.sort;

import java.util.ArrayList;

public class NoteSortOrderInfo extends BaseSortOrderInfo {
	/**
	 * Factory passed to the base parser in stringToArray; it makes objects of this class.
	 */
	public static BaseSortOrderInfo.SortOrderCreator msCreator = new BaseSortOrderInfo.SortOrderCreator() {
		@Override
		public BaseSortOrderInfo create(int fieldIndex, boolean asc) {
			return new NoteSortOrderInfo(fieldIndex, asc);
		}
	};

	/**
	 * These indices are saved as numbers in sort-order strings (see NoteListAdapter).
	 */
	public static final int FIELD_TITLE = 0;
	public static final int FIELD_STARRED = 1;
	public static final int FIELD_DATE = 2;
	public static final int FIELD_COMPLETED = 3;
	public static final int FIELD_MODIFIED_DATE = 4;
	public static final int FIELD_PINNED = 5;
	public static final int FIELD_PIN_DATE = 6;

	public static ArrayList<NoteSortOrderInfo> stringToArray(String s) {
		// The cast is not checked at run time and relies on the entries coming from msCreator.
		return (ArrayList<NoteSortOrderInfo>) BaseSortOrderInfo.stringToArray(s, msCreator);
	}

	public NoteSortOrderInfo(int fieldIndex, boolean asc) {
		super(fieldIndex, asc);
	}

	/**
	 * Pinned notes first, newest pin first, then the newest notes, then by title.
	 */
	public static ArrayList<NoteSortOrderInfo> getDefault() {
		ArrayList<NoteSortOrderInfo> result = new ArrayList<NoteSortOrderInfo>();
		// asc false makes pinned, pin date and date descending, while title is ascending.
		result.add(new NoteSortOrderInfo(FIELD_PINNED, false));
		result.add(new NoteSortOrderInfo(FIELD_PIN_DATE, false));
		result.add(new NoteSortOrderInfo(FIELD_DATE, false));
		result.add(new NoteSortOrderInfo(FIELD_TITLE, true));
		return result;
	}

	/**
	 * No label resources are given for either direction of this sort order.
	 */
	@Override
	int[] getAscLabels() {
		return null;
	}

	@Override
	int[] getDescLabels() {
		return null;
	}
}
