/*
 * One step of a sort order, made of a field index and a direction. Static helpers copy, serialize
 * and parse lists of these steps, using a SortOrderCreator to build the concrete subclass.
 */
package com.gardaza.prefs.sort;

import java.util.ArrayList;

public abstract class BaseSortOrderInfo {

	public int mFieldIndex;
	public boolean mAsc;
	
	public BaseSortOrderInfo(int fieldIndex, boolean asc) {
		mFieldIndex = fieldIndex;
		mAsc = asc;
	}
	
	/**
	 * mFieldIndex must be a valid position in the label array for the current direction.
	 */
	public int getLabel() {
		int[] array = mAsc ? getAscLabels() : getDescLabels();
		return array[mFieldIndex];
	}

	abstract int[] getAscLabels();
	abstract int[] getDescLabels();

	/**
	 * Matches on class and field index only, ignoring mAsc, so list lookups find a field whatever
	 * its direction.
	 */
	@Override
	public boolean equals(Object o) {
		return o.getClass().getName().equals(this.getClass().getName())
				&& ((BaseSortOrderInfo) o).mFieldIndex == mFieldIndex;
	}

	public static interface SortOrderCreator {
		BaseSortOrderInfo create(int fieldIndex, boolean asc);
	}

	/**
	 * Builds fresh objects through the creator, so the result shares no entries with the input
	 * list.
	 */
	public static ArrayList<?> copy(ArrayList<?> a, SortOrderCreator creator) {
		ArrayList<BaseSortOrderInfo> result = new ArrayList<BaseSortOrderInfo>();
		for (BaseSortOrderInfo soi : (ArrayList<BaseSortOrderInfo>) a) {
			result.add(creator.create(soi.mFieldIndex, soi.mAsc));
		}
		return result;
	}
	
	/**
	 * Writes "field:asc" pairs joined by commas, e.g. "0:true,1:false".
	 */
	public static String arrayToString(ArrayList<?> array) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < array.size(); i++) {
			if (i != 0)
				buffer.append(",");
			BaseSortOrderInfo soi = (BaseSortOrderInfo) array.get(i);
			buffer.append(Integer.toString(soi.mFieldIndex));
			buffer.append(":");
			buffer.append(Boolean.toString(soi.mAsc));
		}
		return buffer.toString();
	}
	
	/**
	 * Tokens without exactly one colon are skipped, so "" yields an empty list. A non-numeric
	 * field throws NumberFormatException, and any direction other than "true" (ignoring case)
	 * parses as false.
	 */
	public static ArrayList<?> stringToArray(String str, SortOrderCreator creator) {
		String[] tokens = str.split(",");
		ArrayList<BaseSortOrderInfo> result = new ArrayList<BaseSortOrderInfo>();
		for (int i = 0; i < tokens.length; i++) {
			String[] subtokens = tokens[i].split(":");
			if (subtokens.length == 2) {
				int fieldIndex = Integer.parseInt(subtokens[0]);
				boolean asc  = Boolean.parseBoolean(subtokens[1]);
				result.add(creator.create(fieldIndex, asc));
			}
		}
		return result;
	}
}
