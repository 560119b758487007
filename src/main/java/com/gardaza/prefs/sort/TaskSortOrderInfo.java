/*
 * Task sort order entries: fourteen field codes, a creator that makes this class, typed wrappers
 * over the base copy and parse helpers, and the default ordering. The wrappers hand msCreator to
 * the base helpers, so every list they return holds TaskSortOrderInfo objects.
 */
package com.gardaza.prefs.sort;

import java.util.ArrayList;

public class TaskSortOrderInfo extends BaseSortOrderInfo {
	/**
	 * The base helpers use this creator to build their lists, so those lists hold only
	 * TaskSortOrderInfo objects, which is what makes the casts in copy and stringToArray hold.
	 */
	public static BaseSortOrderInfo.SortOrderCreator msCreator = new BaseSortOrderInfo.SortOrderCreator() {
		@Override
		public BaseSortOrderInfo create(int fieldIndex, boolean asc) {
			return new TaskSortOrderInfo(fieldIndex, asc);
		}
	};
	
	public static final int FIELD_TITLE = 0;
	public static final int FIELD_STARRED = 1;
	public static final int FIELD_DATE = 2;
	public static final int FIELD_IMPORTANCE = 3;
	public static final int FIELD_COMPLETED = 4;
	public static final int FIELD_UNDATED = 5;
	public static final int FIELD_OVERDUE = 6;
	public static final int FIELD_NEXT_ACTION = 7;
	public static final int FIELD_START_DATE = 8;
	public static final int FIELD_DUE_DATE = 9;
	public static final int FIELD_HAS_TIME = 10;
	public static final int FIELD_FC_LETTER = 11;
	public static final int FIELD_FC_NUMBER = 12;
	public static final int FIELD_HAS_FC = 13;

	/**
	 * Field codes run from 0 to 13 with no gaps, so _FIELDS_COUNT is one past the highest code.
	 */
	public static final int _FIELDS_COUNT = 14;
	
	public static ArrayList<TaskSortOrderInfo> copy(ArrayList<TaskSortOrderInfo> a) {
		return (ArrayList<TaskSortOrderInfo>) BaseSortOrderInfo
				.copy(a, msCreator);
	}

	public static ArrayList<TaskSortOrderInfo> stringToArray(String s) {
		return (ArrayList<TaskSortOrderInfo>) BaseSortOrderInfo.stringToArray(
				s, msCreator);
	}

	public TaskSortOrderInfo(int fieldIndex, boolean asc) {
		super(fieldIndex, asc);
	}
	
	/**
	 * Lists every field once, in code order 0 to 13. Title and both FC fields ascend and the rest
	 * descend, so arrayToString turns the list into "0:true,1:false,2:false,...".
	 */
	public static ArrayList<TaskSortOrderInfo> getDefault() {
		ArrayList<TaskSortOrderInfo> result = new ArrayList<TaskSortOrderInfo>();
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_TITLE, true));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_STARRED, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_DATE, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_IMPORTANCE, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_COMPLETED, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_UNDATED, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_OVERDUE, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_NEXT_ACTION, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_START_DATE, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_DUE_DATE, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_HAS_TIME, false));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_FC_LETTER, true));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_FC_NUMBER, true));
		result.add(new TaskSortOrderInfo(TaskSortOrderInfo.FIELD_HAS_FC, false));
		return result;
	}	

	@Override
	int[] getAscLabels() {
		return null;
	}
	
	@Override
	int[] getDescLabels() {
		return null;
	}

}
