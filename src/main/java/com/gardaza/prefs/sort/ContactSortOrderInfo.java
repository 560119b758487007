/*
 * Describes one contact sort key, made of a field index and a direction, and supplies the factory
 * that the shared string parser is given.
 */
package com.gardaza.prefs.sort;

import java.util.ArrayList;

public class ContactSortOrderInfo extends BaseSortOrderInfo {
	/**
	 * Factory passed to the base parser in stringToArray; it makes objects of this class.
	 */
	public static BaseSortOrderInfo.SortOrderCreator msCreator = new BaseSortOrderInfo.SortOrderCreator() {
		@Override
		public BaseSortOrderInfo create(int fieldIndex, boolean asc) {
			return new ContactSortOrderInfo(fieldIndex, asc);
		}
	};

	/**
	 * These indices are saved as numbers in sort-order strings (see ContactListAdapter).
	 */
	public static final int FIELD_FIRST_NAME = 0;
	public static final int FIELD_LAST_NAME = 1;
	public static final int FIELD_STARRED = 2;
	public static final int FIELD_LAST_CONTACT = 3;

	public static ArrayList<ContactSortOrderInfo> stringToArray(String s) {
		// The cast is not checked at run time and relies on the entries coming from msCreator.
		return (ArrayList<ContactSortOrderInfo>) BaseSortOrderInfo.stringToArray(s, msCreator);
	}

	public ContactSortOrderInfo(int fieldIndex, boolean asc) {
		super(fieldIndex, asc);
	}

	/**
	 * By first name, then by last name.
	 */
	public static ArrayList<ContactSortOrderInfo> getDefault() {
		ArrayList<ContactSortOrderInfo> result = new ArrayList<ContactSortOrderInfo>();
		result.add(new ContactSortOrderInfo(FIELD_FIRST_NAME, true));
		result.add(new ContactSortOrderInfo(FIELD_LAST_NAME, true));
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
