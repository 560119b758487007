package com.gardaza.homewidgets.widget;

import com.gardaza.R;

/**
 * View ids of the month grid layout (appwidget_grid): [week][day] and [week][day][item].
 */
public class InformantWidget {

	/** Day cells; their background shows the day color, a tap opens that day. */
	public static final int[][] mLayoutIds = {
		{ R.id.grid_cell_0_0, R.id.grid_cell_0_1, R.id.grid_cell_0_2, R.id.grid_cell_0_3, R.id.grid_cell_0_4, R.id.grid_cell_0_5, R.id.grid_cell_0_6 },
		{ R.id.grid_cell_1_0, R.id.grid_cell_1_1, R.id.grid_cell_1_2, R.id.grid_cell_1_3, R.id.grid_cell_1_4, R.id.grid_cell_1_5, R.id.grid_cell_1_6 },
		{ R.id.grid_cell_2_0, R.id.grid_cell_2_1, R.id.grid_cell_2_2, R.id.grid_cell_2_3, R.id.grid_cell_2_4, R.id.grid_cell_2_5, R.id.grid_cell_2_6 },
		{ R.id.grid_cell_3_0, R.id.grid_cell_3_1, R.id.grid_cell_3_2, R.id.grid_cell_3_3, R.id.grid_cell_3_4, R.id.grid_cell_3_5, R.id.grid_cell_3_6 },
		{ R.id.grid_cell_4_0, R.id.grid_cell_4_1, R.id.grid_cell_4_2, R.id.grid_cell_4_3, R.id.grid_cell_4_4, R.id.grid_cell_4_5, R.id.grid_cell_4_6 },
		{ R.id.grid_cell_5_0, R.id.grid_cell_5_1, R.id.grid_cell_5_2, R.id.grid_cell_5_3, R.id.grid_cell_5_4, R.id.grid_cell_5_5, R.id.grid_cell_5_6 }
	};

	/** Border layer of each cell. */
	public static final int[][] mSeparatorIds = {
		{ R.id.grid_sep_0_0, R.id.grid_sep_0_1, R.id.grid_sep_0_2, R.id.grid_sep_0_3, R.id.grid_sep_0_4, R.id.grid_sep_0_5, R.id.grid_sep_0_6 },
		{ R.id.grid_sep_1_0, R.id.grid_sep_1_1, R.id.grid_sep_1_2, R.id.grid_sep_1_3, R.id.grid_sep_1_4, R.id.grid_sep_1_5, R.id.grid_sep_1_6 },
		{ R.id.grid_sep_2_0, R.id.grid_sep_2_1, R.id.grid_sep_2_2, R.id.grid_sep_2_3, R.id.grid_sep_2_4, R.id.grid_sep_2_5, R.id.grid_sep_2_6 },
		{ R.id.grid_sep_3_0, R.id.grid_sep_3_1, R.id.grid_sep_3_2, R.id.grid_sep_3_3, R.id.grid_sep_3_4, R.id.grid_sep_3_5, R.id.grid_sep_3_6 },
		{ R.id.grid_sep_4_0, R.id.grid_sep_4_1, R.id.grid_sep_4_2, R.id.grid_sep_4_3, R.id.grid_sep_4_4, R.id.grid_sep_4_5, R.id.grid_sep_4_6 },
		{ R.id.grid_sep_5_0, R.id.grid_sep_5_1, R.id.grid_sep_5_2, R.id.grid_sep_5_3, R.id.grid_sep_5_4, R.id.grid_sep_5_5, R.id.grid_sep_5_6 }
	};

	/** Day of the month of each cell. */
	public static final int[][] mDateHeaderIds = {
		{ R.id.grid_date_0_0, R.id.grid_date_0_1, R.id.grid_date_0_2, R.id.grid_date_0_3, R.id.grid_date_0_4, R.id.grid_date_0_5, R.id.grid_date_0_6 },
		{ R.id.grid_date_1_0, R.id.grid_date_1_1, R.id.grid_date_1_2, R.id.grid_date_1_3, R.id.grid_date_1_4, R.id.grid_date_1_5, R.id.grid_date_1_6 },
		{ R.id.grid_date_2_0, R.id.grid_date_2_1, R.id.grid_date_2_2, R.id.grid_date_2_3, R.id.grid_date_2_4, R.id.grid_date_2_5, R.id.grid_date_2_6 },
		{ R.id.grid_date_3_0, R.id.grid_date_3_1, R.id.grid_date_3_2, R.id.grid_date_3_3, R.id.grid_date_3_4, R.id.grid_date_3_5, R.id.grid_date_3_6 },
		{ R.id.grid_date_4_0, R.id.grid_date_4_1, R.id.grid_date_4_2, R.id.grid_date_4_3, R.id.grid_date_4_4, R.id.grid_date_4_5, R.id.grid_date_4_6 },
		{ R.id.grid_date_5_0, R.id.grid_date_5_1, R.id.grid_date_5_2, R.id.grid_date_5_3, R.id.grid_date_5_4, R.id.grid_date_5_5, R.id.grid_date_5_6 }
	};

	/** Item texts of each cell. */
	public static final int[][][] mItemLayoutIds = {
		{
			{ R.id.grid_item_0_0_0, R.id.grid_item_0_0_1, R.id.grid_item_0_0_2, R.id.grid_item_0_0_3, R.id.grid_item_0_0_4, R.id.grid_item_0_0_5, R.id.grid_item_0_0_6, R.id.grid_item_0_0_7, R.id.grid_item_0_0_8, R.id.grid_item_0_0_9 },
			{ R.id.grid_item_0_1_0, R.id.grid_item_0_1_1, R.id.grid_item_0_1_2, R.id.grid_item_0_1_3, R.id.grid_item_0_1_4, R.id.grid_item_0_1_5, R.id.grid_item_0_1_6, R.id.grid_item_0_1_7, R.id.grid_item_0_1_8, R.id.grid_item_0_1_9 },
			{ R.id.grid_item_0_2_0, R.id.grid_item_0_2_1, R.id.grid_item_0_2_2, R.id.grid_item_0_2_3, R.id.grid_item_0_2_4, R.id.grid_item_0_2_5, R.id.grid_item_0_2_6, R.id.grid_item_0_2_7, R.id.grid_item_0_2_8, R.id.grid_item_0_2_9 },
			{ R.id.grid_item_0_3_0, R.id.grid_item_0_3_1, R.id.grid_item_0_3_2, R.id.grid_item_0_3_3, R.id.grid_item_0_3_4, R.id.grid_item_0_3_5, R.id.grid_item_0_3_6, R.id.grid_item_0_3_7, R.id.grid_item_0_3_8, R.id.grid_item_0_3_9 },
			{ R.id.grid_item_0_4_0, R.id.grid_item_0_4_1, R.id.grid_item_0_4_2, R.id.grid_item_0_4_3, R.id.grid_item_0_4_4, R.id.grid_item_0_4_5, R.id.grid_item_0_4_6, R.id.grid_item_0_4_7, R.id.grid_item_0_4_8, R.id.grid_item_0_4_9 },
			{ R.id.grid_item_0_5_0, R.id.grid_item_0_5_1, R.id.grid_item_0_5_2, R.id.grid_item_0_5_3, R.id.grid_item_0_5_4, R.id.grid_item_0_5_5, R.id.grid_item_0_5_6, R.id.grid_item_0_5_7, R.id.grid_item_0_5_8, R.id.grid_item_0_5_9 },
			{ R.id.grid_item_0_6_0, R.id.grid_item_0_6_1, R.id.grid_item_0_6_2, R.id.grid_item_0_6_3, R.id.grid_item_0_6_4, R.id.grid_item_0_6_5, R.id.grid_item_0_6_6, R.id.grid_item_0_6_7, R.id.grid_item_0_6_8, R.id.grid_item_0_6_9 }
		},
		{
			{ R.id.grid_item_1_0_0, R.id.grid_item_1_0_1, R.id.grid_item_1_0_2, R.id.grid_item_1_0_3, R.id.grid_item_1_0_4, R.id.grid_item_1_0_5, R.id.grid_item_1_0_6, R.id.grid_item_1_0_7, R.id.grid_item_1_0_8, R.id.grid_item_1_0_9 },
			{ R.id.grid_item_1_1_0, R.id.grid_item_1_1_1, R.id.grid_item_1_1_2, R.id.grid_item_1_1_3, R.id.grid_item_1_1_4, R.id.grid_item_1_1_5, R.id.grid_item_1_1_6, R.id.grid_item_1_1_7, R.id.grid_item_1_1_8, R.id.grid_item_1_1_9 },
			{ R.id.grid_item_1_2_0, R.id.grid_item_1_2_1, R.id.grid_item_1_2_2, R.id.grid_item_1_2_3, R.id.grid_item_1_2_4, R.id.grid_item_1_2_5, R.id.grid_item_1_2_6, R.id.grid_item_1_2_7, R.id.grid_item_1_2_8, R.id.grid_item_1_2_9 },
			{ R.id.grid_item_1_3_0, R.id.grid_item_1_3_1, R.id.grid_item_1_3_2, R.id.grid_item_1_3_3, R.id.grid_item_1_3_4, R.id.grid_item_1_3_5, R.id.grid_item_1_3_6, R.id.grid_item_1_3_7, R.id.grid_item_1_3_8, R.id.grid_item_1_3_9 },
			{ R.id.grid_item_1_4_0, R.id.grid_item_1_4_1, R.id.grid_item_1_4_2, R.id.grid_item_1_4_3, R.id.grid_item_1_4_4, R.id.grid_item_1_4_5, R.id.grid_item_1_4_6, R.id.grid_item_1_4_7, R.id.grid_item_1_4_8, R.id.grid_item_1_4_9 },
			{ R.id.grid_item_1_5_0, R.id.grid_item_1_5_1, R.id.grid_item_1_5_2, R.id.grid_item_1_5_3, R.id.grid_item_1_5_4, R.id.grid_item_1_5_5, R.id.grid_item_1_5_6, R.id.grid_item_1_5_7, R.id.grid_item_1_5_8, R.id.grid_item_1_5_9 },
			{ R.id.grid_item_1_6_0, R.id.grid_item_1_6_1, R.id.grid_item_1_6_2, R.id.grid_item_1_6_3, R.id.grid_item_1_6_4, R.id.grid_item_1_6_5, R.id.grid_item_1_6_6, R.id.grid_item_1_6_7, R.id.grid_item_1_6_8, R.id.grid_item_1_6_9 }
		},
		{
			{ R.id.grid_item_2_0_0, R.id.grid_item_2_0_1, R.id.grid_item_2_0_2, R.id.grid_item_2_0_3, R.id.grid_item_2_0_4, R.id.grid_item_2_0_5, R.id.grid_item_2_0_6, R.id.grid_item_2_0_7, R.id.grid_item_2_0_8, R.id.grid_item_2_0_9 },
			{ R.id.grid_item_2_1_0, R.id.grid_item_2_1_1, R.id.grid_item_2_1_2, R.id.grid_item_2_1_3, R.id.grid_item_2_1_4, R.id.grid_item_2_1_5, R.id.grid_item_2_1_6, R.id.grid_item_2_1_7, R.id.grid_item_2_1_8, R.id.grid_item_2_1_9 },
			{ R.id.grid_item_2_2_0, R.id.grid_item_2_2_1, R.id.grid_item_2_2_2, R.id.grid_item_2_2_3, R.id.grid_item_2_2_4, R.id.grid_item_2_2_5, R.id.grid_item_2_2_6, R.id.grid_item_2_2_7, R.id.grid_item_2_2_8, R.id.grid_item_2_2_9 },
			{ R.id.grid_item_2_3_0, R.id.grid_item_2_3_1, R.id.grid_item_2_3_2, R.id.grid_item_2_3_3, R.id.grid_item_2_3_4, R.id.grid_item_2_3_5, R.id.grid_item_2_3_6, R.id.grid_item_2_3_7, R.id.grid_item_2_3_8, R.id.grid_item_2_3_9 },
			{ R.id.grid_item_2_4_0, R.id.grid_item_2_4_1, R.id.grid_item_2_4_2, R.id.grid_item_2_4_3, R.id.grid_item_2_4_4, R.id.grid_item_2_4_5, R.id.grid_item_2_4_6, R.id.grid_item_2_4_7, R.id.grid_item_2_4_8, R.id.grid_item_2_4_9 },
			{ R.id.grid_item_2_5_0, R.id.grid_item_2_5_1, R.id.grid_item_2_5_2, R.id.grid_item_2_5_3, R.id.grid_item_2_5_4, R.id.grid_item_2_5_5, R.id.grid_item_2_5_6, R.id.grid_item_2_5_7, R.id.grid_item_2_5_8, R.id.grid_item_2_5_9 },
			{ R.id.grid_item_2_6_0, R.id.grid_item_2_6_1, R.id.grid_item_2_6_2, R.id.grid_item_2_6_3, R.id.grid_item_2_6_4, R.id.grid_item_2_6_5, R.id.grid_item_2_6_6, R.id.grid_item_2_6_7, R.id.grid_item_2_6_8, R.id.grid_item_2_6_9 }
		},
		{
			{ R.id.grid_item_3_0_0, R.id.grid_item_3_0_1, R.id.grid_item_3_0_2, R.id.grid_item_3_0_3, R.id.grid_item_3_0_4, R.id.grid_item_3_0_5, R.id.grid_item_3_0_6, R.id.grid_item_3_0_7, R.id.grid_item_3_0_8, R.id.grid_item_3_0_9 },
			{ R.id.grid_item_3_1_0, R.id.grid_item_3_1_1, R.id.grid_item_3_1_2, R.id.grid_item_3_1_3, R.id.grid_item_3_1_4, R.id.grid_item_3_1_5, R.id.grid_item_3_1_6, R.id.grid_item_3_1_7, R.id.grid_item_3_1_8, R.id.grid_item_3_1_9 },
			{ R.id.grid_item_3_2_0, R.id.grid_item_3_2_1, R.id.grid_item_3_2_2, R.id.grid_item_3_2_3, R.id.grid_item_3_2_4, R.id.grid_item_3_2_5, R.id.grid_item_3_2_6, R.id.grid_item_3_2_7, R.id.grid_item_3_2_8, R.id.grid_item_3_2_9 },
			{ R.id.grid_item_3_3_0, R.id.grid_item_3_3_1, R.id.grid_item_3_3_2, R.id.grid_item_3_3_3, R.id.grid_item_3_3_4, R.id.grid_item_3_3_5, R.id.grid_item_3_3_6, R.id.grid_item_3_3_7, R.id.grid_item_3_3_8, R.id.grid_item_3_3_9 },
			{ R.id.grid_item_3_4_0, R.id.grid_item_3_4_1, R.id.grid_item_3_4_2, R.id.grid_item_3_4_3, R.id.grid_item_3_4_4, R.id.grid_item_3_4_5, R.id.grid_item_3_4_6, R.id.grid_item_3_4_7, R.id.grid_item_3_4_8, R.id.grid_item_3_4_9 },
			{ R.id.grid_item_3_5_0, R.id.grid_item_3_5_1, R.id.grid_item_3_5_2, R.id.grid_item_3_5_3, R.id.grid_item_3_5_4, R.id.grid_item_3_5_5, R.id.grid_item_3_5_6, R.id.grid_item_3_5_7, R.id.grid_item_3_5_8, R.id.grid_item_3_5_9 },
			{ R.id.grid_item_3_6_0, R.id.grid_item_3_6_1, R.id.grid_item_3_6_2, R.id.grid_item_3_6_3, R.id.grid_item_3_6_4, R.id.grid_item_3_6_5, R.id.grid_item_3_6_6, R.id.grid_item_3_6_7, R.id.grid_item_3_6_8, R.id.grid_item_3_6_9 }
		},
		{
			{ R.id.grid_item_4_0_0, R.id.grid_item_4_0_1, R.id.grid_item_4_0_2, R.id.grid_item_4_0_3, R.id.grid_item_4_0_4, R.id.grid_item_4_0_5, R.id.grid_item_4_0_6, R.id.grid_item_4_0_7, R.id.grid_item_4_0_8, R.id.grid_item_4_0_9 },
			{ R.id.grid_item_4_1_0, R.id.grid_item_4_1_1, R.id.grid_item_4_1_2, R.id.grid_item_4_1_3, R.id.grid_item_4_1_4, R.id.grid_item_4_1_5, R.id.grid_item_4_1_6, R.id.grid_item_4_1_7, R.id.grid_item_4_1_8, R.id.grid_item_4_1_9 },
			{ R.id.grid_item_4_2_0, R.id.grid_item_4_2_1, R.id.grid_item_4_2_2, R.id.grid_item_4_2_3, R.id.grid_item_4_2_4, R.id.grid_item_4_2_5, R.id.grid_item_4_2_6, R.id.grid_item_4_2_7, R.id.grid_item_4_2_8, R.id.grid_item_4_2_9 },
			{ R.id.grid_item_4_3_0, R.id.grid_item_4_3_1, R.id.grid_item_4_3_2, R.id.grid_item_4_3_3, R.id.grid_item_4_3_4, R.id.grid_item_4_3_5, R.id.grid_item_4_3_6, R.id.grid_item_4_3_7, R.id.grid_item_4_3_8, R.id.grid_item_4_3_9 },
			{ R.id.grid_item_4_4_0, R.id.grid_item_4_4_1, R.id.grid_item_4_4_2, R.id.grid_item_4_4_3, R.id.grid_item_4_4_4, R.id.grid_item_4_4_5, R.id.grid_item_4_4_6, R.id.grid_item_4_4_7, R.id.grid_item_4_4_8, R.id.grid_item_4_4_9 },
			{ R.id.grid_item_4_5_0, R.id.grid_item_4_5_1, R.id.grid_item_4_5_2, R.id.grid_item_4_5_3, R.id.grid_item_4_5_4, R.id.grid_item_4_5_5, R.id.grid_item_4_5_6, R.id.grid_item_4_5_7, R.id.grid_item_4_5_8, R.id.grid_item_4_5_9 },
			{ R.id.grid_item_4_6_0, R.id.grid_item_4_6_1, R.id.grid_item_4_6_2, R.id.grid_item_4_6_3, R.id.grid_item_4_6_4, R.id.grid_item_4_6_5, R.id.grid_item_4_6_6, R.id.grid_item_4_6_7, R.id.grid_item_4_6_8, R.id.grid_item_4_6_9 }
		},
		{
			{ R.id.grid_item_5_0_0, R.id.grid_item_5_0_1, R.id.grid_item_5_0_2, R.id.grid_item_5_0_3, R.id.grid_item_5_0_4, R.id.grid_item_5_0_5, R.id.grid_item_5_0_6, R.id.grid_item_5_0_7, R.id.grid_item_5_0_8, R.id.grid_item_5_0_9 },
			{ R.id.grid_item_5_1_0, R.id.grid_item_5_1_1, R.id.grid_item_5_1_2, R.id.grid_item_5_1_3, R.id.grid_item_5_1_4, R.id.grid_item_5_1_5, R.id.grid_item_5_1_6, R.id.grid_item_5_1_7, R.id.grid_item_5_1_8, R.id.grid_item_5_1_9 },
			{ R.id.grid_item_5_2_0, R.id.grid_item_5_2_1, R.id.grid_item_5_2_2, R.id.grid_item_5_2_3, R.id.grid_item_5_2_4, R.id.grid_item_5_2_5, R.id.grid_item_5_2_6, R.id.grid_item_5_2_7, R.id.grid_item_5_2_8, R.id.grid_item_5_2_9 },
			{ R.id.grid_item_5_3_0, R.id.grid_item_5_3_1, R.id.grid_item_5_3_2, R.id.grid_item_5_3_3, R.id.grid_item_5_3_4, R.id.grid_item_5_3_5, R.id.grid_item_5_3_6, R.id.grid_item_5_3_7, R.id.grid_item_5_3_8, R.id.grid_item_5_3_9 },
			{ R.id.grid_item_5_4_0, R.id.grid_item_5_4_1, R.id.grid_item_5_4_2, R.id.grid_item_5_4_3, R.id.grid_item_5_4_4, R.id.grid_item_5_4_5, R.id.grid_item_5_4_6, R.id.grid_item_5_4_7, R.id.grid_item_5_4_8, R.id.grid_item_5_4_9 },
			{ R.id.grid_item_5_5_0, R.id.grid_item_5_5_1, R.id.grid_item_5_5_2, R.id.grid_item_5_5_3, R.id.grid_item_5_5_4, R.id.grid_item_5_5_5, R.id.grid_item_5_5_6, R.id.grid_item_5_5_7, R.id.grid_item_5_5_8, R.id.grid_item_5_5_9 },
			{ R.id.grid_item_5_6_0, R.id.grid_item_5_6_1, R.id.grid_item_5_6_2, R.id.grid_item_5_6_3, R.id.grid_item_5_6_4, R.id.grid_item_5_6_5, R.id.grid_item_5_6_6, R.id.grid_item_5_6_7, R.id.grid_item_5_6_8, R.id.grid_item_5_6_9 }
		}
	};

	/** Color bar beside each item. */
	public static final int[][][] mTaskRectItemLayoutIds = {
		{
			{ R.id.grid_rect_0_0_0, R.id.grid_rect_0_0_1, R.id.grid_rect_0_0_2, R.id.grid_rect_0_0_3, R.id.grid_rect_0_0_4, R.id.grid_rect_0_0_5, R.id.grid_rect_0_0_6, R.id.grid_rect_0_0_7, R.id.grid_rect_0_0_8, R.id.grid_rect_0_0_9 },
			{ R.id.grid_rect_0_1_0, R.id.grid_rect_0_1_1, R.id.grid_rect_0_1_2, R.id.grid_rect_0_1_3, R.id.grid_rect_0_1_4, R.id.grid_rect_0_1_5, R.id.grid_rect_0_1_6, R.id.grid_rect_0_1_7, R.id.grid_rect_0_1_8, R.id.grid_rect_0_1_9 },
			{ R.id.grid_rect_0_2_0, R.id.grid_rect_0_2_1, R.id.grid_rect_0_2_2, R.id.grid_rect_0_2_3, R.id.grid_rect_0_2_4, R.id.grid_rect_0_2_5, R.id.grid_rect_0_2_6, R.id.grid_rect_0_2_7, R.id.grid_rect_0_2_8, R.id.grid_rect_0_2_9 },
			{ R.id.grid_rect_0_3_0, R.id.grid_rect_0_3_1, R.id.grid_rect_0_3_2, R.id.grid_rect_0_3_3, R.id.grid_rect_0_3_4, R.id.grid_rect_0_3_5, R.id.grid_rect_0_3_6, R.id.grid_rect_0_3_7, R.id.grid_rect_0_3_8, R.id.grid_rect_0_3_9 },
			{ R.id.grid_rect_0_4_0, R.id.grid_rect_0_4_1, R.id.grid_rect_0_4_2, R.id.grid_rect_0_4_3, R.id.grid_rect_0_4_4, R.id.grid_rect_0_4_5, R.id.grid_rect_0_4_6, R.id.grid_rect_0_4_7, R.id.grid_rect_0_4_8, R.id.grid_rect_0_4_9 },
			{ R.id.grid_rect_0_5_0, R.id.grid_rect_0_5_1, R.id.grid_rect_0_5_2, R.id.grid_rect_0_5_3, R.id.grid_rect_0_5_4, R.id.grid_rect_0_5_5, R.id.grid_rect_0_5_6, R.id.grid_rect_0_5_7, R.id.grid_rect_0_5_8, R.id.grid_rect_0_5_9 },
			{ R.id.grid_rect_0_6_0, R.id.grid_rect_0_6_1, R.id.grid_rect_0_6_2, R.id.grid_rect_0_6_3, R.id.grid_rect_0_6_4, R.id.grid_rect_0_6_5, R.id.grid_rect_0_6_6, R.id.grid_rect_0_6_7, R.id.grid_rect_0_6_8, R.id.grid_rect_0_6_9 }
		},
		{
			{ R.id.grid_rect_1_0_0, R.id.grid_rect_1_0_1, R.id.grid_rect_1_0_2, R.id.grid_rect_1_0_3, R.id.grid_rect_1_0_4, R.id.grid_rect_1_0_5, R.id.grid_rect_1_0_6, R.id.grid_rect_1_0_7, R.id.grid_rect_1_0_8, R.id.grid_rect_1_0_9 },
			{ R.id.grid_rect_1_1_0, R.id.grid_rect_1_1_1, R.id.grid_rect_1_1_2, R.id.grid_rect_1_1_3, R.id.grid_rect_1_1_4, R.id.grid_rect_1_1_5, R.id.grid_rect_1_1_6, R.id.grid_rect_1_1_7, R.id.grid_rect_1_1_8, R.id.grid_rect_1_1_9 },
			{ R.id.grid_rect_1_2_0, R.id.grid_rect_1_2_1, R.id.grid_rect_1_2_2, R.id.grid_rect_1_2_3, R.id.grid_rect_1_2_4, R.id.grid_rect_1_2_5, R.id.grid_rect_1_2_6, R.id.grid_rect_1_2_7, R.id.grid_rect_1_2_8, R.id.grid_rect_1_2_9 },
			{ R.id.grid_rect_1_3_0, R.id.grid_rect_1_3_1, R.id.grid_rect_1_3_2, R.id.grid_rect_1_3_3, R.id.grid_rect_1_3_4, R.id.grid_rect_1_3_5, R.id.grid_rect_1_3_6, R.id.grid_rect_1_3_7, R.id.grid_rect_1_3_8, R.id.grid_rect_1_3_9 },
			{ R.id.grid_rect_1_4_0, R.id.grid_rect_1_4_1, R.id.grid_rect_1_4_2, R.id.grid_rect_1_4_3, R.id.grid_rect_1_4_4, R.id.grid_rect_1_4_5, R.id.grid_rect_1_4_6, R.id.grid_rect_1_4_7, R.id.grid_rect_1_4_8, R.id.grid_rect_1_4_9 },
			{ R.id.grid_rect_1_5_0, R.id.grid_rect_1_5_1, R.id.grid_rect_1_5_2, R.id.grid_rect_1_5_3, R.id.grid_rect_1_5_4, R.id.grid_rect_1_5_5, R.id.grid_rect_1_5_6, R.id.grid_rect_1_5_7, R.id.grid_rect_1_5_8, R.id.grid_rect_1_5_9 },
			{ R.id.grid_rect_1_6_0, R.id.grid_rect_1_6_1, R.id.grid_rect_1_6_2, R.id.grid_rect_1_6_3, R.id.grid_rect_1_6_4, R.id.grid_rect_1_6_5, R.id.grid_rect_1_6_6, R.id.grid_rect_1_6_7, R.id.grid_rect_1_6_8, R.id.grid_rect_1_6_9 }
		},
		{
			{ R.id.grid_rect_2_0_0, R.id.grid_rect_2_0_1, R.id.grid_rect_2_0_2, R.id.grid_rect_2_0_3, R.id.grid_rect_2_0_4, R.id.grid_rect_2_0_5, R.id.grid_rect_2_0_6, R.id.grid_rect_2_0_7, R.id.grid_rect_2_0_8, R.id.grid_rect_2_0_9 },
			{ R.id.grid_rect_2_1_0, R.id.grid_rect_2_1_1, R.id.grid_rect_2_1_2, R.id.grid_rect_2_1_3, R.id.grid_rect_2_1_4, R.id.grid_rect_2_1_5, R.id.grid_rect_2_1_6, R.id.grid_rect_2_1_7, R.id.grid_rect_2_1_8, R.id.grid_rect_2_1_9 },
			{ R.id.grid_rect_2_2_0, R.id.grid_rect_2_2_1, R.id.grid_rect_2_2_2, R.id.grid_rect_2_2_3, R.id.grid_rect_2_2_4, R.id.grid_rect_2_2_5, R.id.grid_rect_2_2_6, R.id.grid_rect_2_2_7, R.id.grid_rect_2_2_8, R.id.grid_rect_2_2_9 },
			{ R.id.grid_rect_2_3_0, R.id.grid_rect_2_3_1, R.id.grid_rect_2_3_2, R.id.grid_rect_2_3_3, R.id.grid_rect_2_3_4, R.id.grid_rect_2_3_5, R.id.grid_rect_2_3_6, R.id.grid_rect_2_3_7, R.id.grid_rect_2_3_8, R.id.grid_rect_2_3_9 },
			{ R.id.grid_rect_2_4_0, R.id.grid_rect_2_4_1, R.id.grid_rect_2_4_2, R.id.grid_rect_2_4_3, R.id.grid_rect_2_4_4, R.id.grid_rect_2_4_5, R.id.grid_rect_2_4_6, R.id.grid_rect_2_4_7, R.id.grid_rect_2_4_8, R.id.grid_rect_2_4_9 },
			{ R.id.grid_rect_2_5_0, R.id.grid_rect_2_5_1, R.id.grid_rect_2_5_2, R.id.grid_rect_2_5_3, R.id.grid_rect_2_5_4, R.id.grid_rect_2_5_5, R.id.grid_rect_2_5_6, R.id.grid_rect_2_5_7, R.id.grid_rect_2_5_8, R.id.grid_rect_2_5_9 },
			{ R.id.grid_rect_2_6_0, R.id.grid_rect_2_6_1, R.id.grid_rect_2_6_2, R.id.grid_rect_2_6_3, R.id.grid_rect_2_6_4, R.id.grid_rect_2_6_5, R.id.grid_rect_2_6_6, R.id.grid_rect_2_6_7, R.id.grid_rect_2_6_8, R.id.grid_rect_2_6_9 }
		},
		{
			{ R.id.grid_rect_3_0_0, R.id.grid_rect_3_0_1, R.id.grid_rect_3_0_2, R.id.grid_rect_3_0_3, R.id.grid_rect_3_0_4, R.id.grid_rect_3_0_5, R.id.grid_rect_3_0_6, R.id.grid_rect_3_0_7, R.id.grid_rect_3_0_8, R.id.grid_rect_3_0_9 },
			{ R.id.grid_rect_3_1_0, R.id.grid_rect_3_1_1, R.id.grid_rect_3_1_2, R.id.grid_rect_3_1_3, R.id.grid_rect_3_1_4, R.id.grid_rect_3_1_5, R.id.grid_rect_3_1_6, R.id.grid_rect_3_1_7, R.id.grid_rect_3_1_8, R.id.grid_rect_3_1_9 },
			{ R.id.grid_rect_3_2_0, R.id.grid_rect_3_2_1, R.id.grid_rect_3_2_2, R.id.grid_rect_3_2_3, R.id.grid_rect_3_2_4, R.id.grid_rect_3_2_5, R.id.grid_rect_3_2_6, R.id.grid_rect_3_2_7, R.id.grid_rect_3_2_8, R.id.grid_rect_3_2_9 },
			{ R.id.grid_rect_3_3_0, R.id.grid_rect_3_3_1, R.id.grid_rect_3_3_2, R.id.grid_rect_3_3_3, R.id.grid_rect_3_3_4, R.id.grid_rect_3_3_5, R.id.grid_rect_3_3_6, R.id.grid_rect_3_3_7, R.id.grid_rect_3_3_8, R.id.grid_rect_3_3_9 },
			{ R.id.grid_rect_3_4_0, R.id.grid_rect_3_4_1, R.id.grid_rect_3_4_2, R.id.grid_rect_3_4_3, R.id.grid_rect_3_4_4, R.id.grid_rect_3_4_5, R.id.grid_rect_3_4_6, R.id.grid_rect_3_4_7, R.id.grid_rect_3_4_8, R.id.grid_rect_3_4_9 },
			{ R.id.grid_rect_3_5_0, R.id.grid_rect_3_5_1, R.id.grid_rect_3_5_2, R.id.grid_rect_3_5_3, R.id.grid_rect_3_5_4, R.id.grid_rect_3_5_5, R.id.grid_rect_3_5_6, R.id.grid_rect_3_5_7, R.id.grid_rect_3_5_8, R.id.grid_rect_3_5_9 },
			{ R.id.grid_rect_3_6_0, R.id.grid_rect_3_6_1, R.id.grid_rect_3_6_2, R.id.grid_rect_3_6_3, R.id.grid_rect_3_6_4, R.id.grid_rect_3_6_5, R.id.grid_rect_3_6_6, R.id.grid_rect_3_6_7, R.id.grid_rect_3_6_8, R.id.grid_rect_3_6_9 }
		},
		{
			{ R.id.grid_rect_4_0_0, R.id.grid_rect_4_0_1, R.id.grid_rect_4_0_2, R.id.grid_rect_4_0_3, R.id.grid_rect_4_0_4, R.id.grid_rect_4_0_5, R.id.grid_rect_4_0_6, R.id.grid_rect_4_0_7, R.id.grid_rect_4_0_8, R.id.grid_rect_4_0_9 },
			{ R.id.grid_rect_4_1_0, R.id.grid_rect_4_1_1, R.id.grid_rect_4_1_2, R.id.grid_rect_4_1_3, R.id.grid_rect_4_1_4, R.id.grid_rect_4_1_5, R.id.grid_rect_4_1_6, R.id.grid_rect_4_1_7, R.id.grid_rect_4_1_8, R.id.grid_rect_4_1_9 },
			{ R.id.grid_rect_4_2_0, R.id.grid_rect_4_2_1, R.id.grid_rect_4_2_2, R.id.grid_rect_4_2_3, R.id.grid_rect_4_2_4, R.id.grid_rect_4_2_5, R.id.grid_rect_4_2_6, R.id.grid_rect_4_2_7, R.id.grid_rect_4_2_8, R.id.grid_rect_4_2_9 },
			{ R.id.grid_rect_4_3_0, R.id.grid_rect_4_3_1, R.id.grid_rect_4_3_2, R.id.grid_rect_4_3_3, R.id.grid_rect_4_3_4, R.id.grid_rect_4_3_5, R.id.grid_rect_4_3_6, R.id.grid_rect_4_3_7, R.id.grid_rect_4_3_8, R.id.grid_rect_4_3_9 },
			{ R.id.grid_rect_4_4_0, R.id.grid_rect_4_4_1, R.id.grid_rect_4_4_2, R.id.grid_rect_4_4_3, R.id.grid_rect_4_4_4, R.id.grid_rect_4_4_5, R.id.grid_rect_4_4_6, R.id.grid_rect_4_4_7, R.id.grid_rect_4_4_8, R.id.grid_rect_4_4_9 },
			{ R.id.grid_rect_4_5_0, R.id.grid_rect_4_5_1, R.id.grid_rect_4_5_2, R.id.grid_rect_4_5_3, R.id.grid_rect_4_5_4, R.id.grid_rect_4_5_5, R.id.grid_rect_4_5_6, R.id.grid_rect_4_5_7, R.id.grid_rect_4_5_8, R.id.grid_rect_4_5_9 },
			{ R.id.grid_rect_4_6_0, R.id.grid_rect_4_6_1, R.id.grid_rect_4_6_2, R.id.grid_rect_4_6_3, R.id.grid_rect_4_6_4, R.id.grid_rect_4_6_5, R.id.grid_rect_4_6_6, R.id.grid_rect_4_6_7, R.id.grid_rect_4_6_8, R.id.grid_rect_4_6_9 }
		},
		{
			{ R.id.grid_rect_5_0_0, R.id.grid_rect_5_0_1, R.id.grid_rect_5_0_2, R.id.grid_rect_5_0_3, R.id.grid_rect_5_0_4, R.id.grid_rect_5_0_5, R.id.grid_rect_5_0_6, R.id.grid_rect_5_0_7, R.id.grid_rect_5_0_8, R.id.grid_rect_5_0_9 },
			{ R.id.grid_rect_5_1_0, R.id.grid_rect_5_1_1, R.id.grid_rect_5_1_2, R.id.grid_rect_5_1_3, R.id.grid_rect_5_1_4, R.id.grid_rect_5_1_5, R.id.grid_rect_5_1_6, R.id.grid_rect_5_1_7, R.id.grid_rect_5_1_8, R.id.grid_rect_5_1_9 },
			{ R.id.grid_rect_5_2_0, R.id.grid_rect_5_2_1, R.id.grid_rect_5_2_2, R.id.grid_rect_5_2_3, R.id.grid_rect_5_2_4, R.id.grid_rect_5_2_5, R.id.grid_rect_5_2_6, R.id.grid_rect_5_2_7, R.id.grid_rect_5_2_8, R.id.grid_rect_5_2_9 },
			{ R.id.grid_rect_5_3_0, R.id.grid_rect_5_3_1, R.id.grid_rect_5_3_2, R.id.grid_rect_5_3_3, R.id.grid_rect_5_3_4, R.id.grid_rect_5_3_5, R.id.grid_rect_5_3_6, R.id.grid_rect_5_3_7, R.id.grid_rect_5_3_8, R.id.grid_rect_5_3_9 },
			{ R.id.grid_rect_5_4_0, R.id.grid_rect_5_4_1, R.id.grid_rect_5_4_2, R.id.grid_rect_5_4_3, R.id.grid_rect_5_4_4, R.id.grid_rect_5_4_5, R.id.grid_rect_5_4_6, R.id.grid_rect_5_4_7, R.id.grid_rect_5_4_8, R.id.grid_rect_5_4_9 },
			{ R.id.grid_rect_5_5_0, R.id.grid_rect_5_5_1, R.id.grid_rect_5_5_2, R.id.grid_rect_5_5_3, R.id.grid_rect_5_5_4, R.id.grid_rect_5_5_5, R.id.grid_rect_5_5_6, R.id.grid_rect_5_5_7, R.id.grid_rect_5_5_8, R.id.grid_rect_5_5_9 },
			{ R.id.grid_rect_5_6_0, R.id.grid_rect_5_6_1, R.id.grid_rect_5_6_2, R.id.grid_rect_5_6_3, R.id.grid_rect_5_6_4, R.id.grid_rect_5_6_5, R.id.grid_rect_5_6_6, R.id.grid_rect_5_6_7, R.id.grid_rect_5_6_8, R.id.grid_rect_5_6_9 }
		}
	};

	/** Dot beside each item. */
	public static final int[][][] mTaskDotItemLayoutIds = {
		{
			{ R.id.grid_dot_0_0_0, R.id.grid_dot_0_0_1, R.id.grid_dot_0_0_2, R.id.grid_dot_0_0_3, R.id.grid_dot_0_0_4, R.id.grid_dot_0_0_5, R.id.grid_dot_0_0_6, R.id.grid_dot_0_0_7, R.id.grid_dot_0_0_8, R.id.grid_dot_0_0_9 },
			{ R.id.grid_dot_0_1_0, R.id.grid_dot_0_1_1, R.id.grid_dot_0_1_2, R.id.grid_dot_0_1_3, R.id.grid_dot_0_1_4, R.id.grid_dot_0_1_5, R.id.grid_dot_0_1_6, R.id.grid_dot_0_1_7, R.id.grid_dot_0_1_8, R.id.grid_dot_0_1_9 },
			{ R.id.grid_dot_0_2_0, R.id.grid_dot_0_2_1, R.id.grid_dot_0_2_2, R.id.grid_dot_0_2_3, R.id.grid_dot_0_2_4, R.id.grid_dot_0_2_5, R.id.grid_dot_0_2_6, R.id.grid_dot_0_2_7, R.id.grid_dot_0_2_8, R.id.grid_dot_0_2_9 },
			{ R.id.grid_dot_0_3_0, R.id.grid_dot_0_3_1, R.id.grid_dot_0_3_2, R.id.grid_dot_0_3_3, R.id.grid_dot_0_3_4, R.id.grid_dot_0_3_5, R.id.grid_dot_0_3_6, R.id.grid_dot_0_3_7, R.id.grid_dot_0_3_8, R.id.grid_dot_0_3_9 },
			{ R.id.grid_dot_0_4_0, R.id.grid_dot_0_4_1, R.id.grid_dot_0_4_2, R.id.grid_dot_0_4_3, R.id.grid_dot_0_4_4, R.id.grid_dot_0_4_5, R.id.grid_dot_0_4_6, R.id.grid_dot_0_4_7, R.id.grid_dot_0_4_8, R.id.grid_dot_0_4_9 },
			{ R.id.grid_dot_0_5_0, R.id.grid_dot_0_5_1, R.id.grid_dot_0_5_2, R.id.grid_dot_0_5_3, R.id.grid_dot_0_5_4, R.id.grid_dot_0_5_5, R.id.grid_dot_0_5_6, R.id.grid_dot_0_5_7, R.id.grid_dot_0_5_8, R.id.grid_dot_0_5_9 },
			{ R.id.grid_dot_0_6_0, R.id.grid_dot_0_6_1, R.id.grid_dot_0_6_2, R.id.grid_dot_0_6_3, R.id.grid_dot_0_6_4, R.id.grid_dot_0_6_5, R.id.grid_dot_0_6_6, R.id.grid_dot_0_6_7, R.id.grid_dot_0_6_8, R.id.grid_dot_0_6_9 }
		},
		{
			{ R.id.grid_dot_1_0_0, R.id.grid_dot_1_0_1, R.id.grid_dot_1_0_2, R.id.grid_dot_1_0_3, R.id.grid_dot_1_0_4, R.id.grid_dot_1_0_5, R.id.grid_dot_1_0_6, R.id.grid_dot_1_0_7, R.id.grid_dot_1_0_8, R.id.grid_dot_1_0_9 },
			{ R.id.grid_dot_1_1_0, R.id.grid_dot_1_1_1, R.id.grid_dot_1_1_2, R.id.grid_dot_1_1_3, R.id.grid_dot_1_1_4, R.id.grid_dot_1_1_5, R.id.grid_dot_1_1_6, R.id.grid_dot_1_1_7, R.id.grid_dot_1_1_8, R.id.grid_dot_1_1_9 },
			{ R.id.grid_dot_1_2_0, R.id.grid_dot_1_2_1, R.id.grid_dot_1_2_2, R.id.grid_dot_1_2_3, R.id.grid_dot_1_2_4, R.id.grid_dot_1_2_5, R.id.grid_dot_1_2_6, R.id.grid_dot_1_2_7, R.id.grid_dot_1_2_8, R.id.grid_dot_1_2_9 },
			{ R.id.grid_dot_1_3_0, R.id.grid_dot_1_3_1, R.id.grid_dot_1_3_2, R.id.grid_dot_1_3_3, R.id.grid_dot_1_3_4, R.id.grid_dot_1_3_5, R.id.grid_dot_1_3_6, R.id.grid_dot_1_3_7, R.id.grid_dot_1_3_8, R.id.grid_dot_1_3_9 },
			{ R.id.grid_dot_1_4_0, R.id.grid_dot_1_4_1, R.id.grid_dot_1_4_2, R.id.grid_dot_1_4_3, R.id.grid_dot_1_4_4, R.id.grid_dot_1_4_5, R.id.grid_dot_1_4_6, R.id.grid_dot_1_4_7, R.id.grid_dot_1_4_8, R.id.grid_dot_1_4_9 },
			{ R.id.grid_dot_1_5_0, R.id.grid_dot_1_5_1, R.id.grid_dot_1_5_2, R.id.grid_dot_1_5_3, R.id.grid_dot_1_5_4, R.id.grid_dot_1_5_5, R.id.grid_dot_1_5_6, R.id.grid_dot_1_5_7, R.id.grid_dot_1_5_8, R.id.grid_dot_1_5_9 },
			{ R.id.grid_dot_1_6_0, R.id.grid_dot_1_6_1, R.id.grid_dot_1_6_2, R.id.grid_dot_1_6_3, R.id.grid_dot_1_6_4, R.id.grid_dot_1_6_5, R.id.grid_dot_1_6_6, R.id.grid_dot_1_6_7, R.id.grid_dot_1_6_8, R.id.grid_dot_1_6_9 }
		},
		{
			{ R.id.grid_dot_2_0_0, R.id.grid_dot_2_0_1, R.id.grid_dot_2_0_2, R.id.grid_dot_2_0_3, R.id.grid_dot_2_0_4, R.id.grid_dot_2_0_5, R.id.grid_dot_2_0_6, R.id.grid_dot_2_0_7, R.id.grid_dot_2_0_8, R.id.grid_dot_2_0_9 },
			{ R.id.grid_dot_2_1_0, R.id.grid_dot_2_1_1, R.id.grid_dot_2_1_2, R.id.grid_dot_2_1_3, R.id.grid_dot_2_1_4, R.id.grid_dot_2_1_5, R.id.grid_dot_2_1_6, R.id.grid_dot_2_1_7, R.id.grid_dot_2_1_8, R.id.grid_dot_2_1_9 },
			{ R.id.grid_dot_2_2_0, R.id.grid_dot_2_2_1, R.id.grid_dot_2_2_2, R.id.grid_dot_2_2_3, R.id.grid_dot_2_2_4, R.id.grid_dot_2_2_5, R.id.grid_dot_2_2_6, R.id.grid_dot_2_2_7, R.id.grid_dot_2_2_8, R.id.grid_dot_2_2_9 },
			{ R.id.grid_dot_2_3_0, R.id.grid_dot_2_3_1, R.id.grid_dot_2_3_2, R.id.grid_dot_2_3_3, R.id.grid_dot_2_3_4, R.id.grid_dot_2_3_5, R.id.grid_dot_2_3_6, R.id.grid_dot_2_3_7, R.id.grid_dot_2_3_8, R.id.grid_dot_2_3_9 },
			{ R.id.grid_dot_2_4_0, R.id.grid_dot_2_4_1, R.id.grid_dot_2_4_2, R.id.grid_dot_2_4_3, R.id.grid_dot_2_4_4, R.id.grid_dot_2_4_5, R.id.grid_dot_2_4_6, R.id.grid_dot_2_4_7, R.id.grid_dot_2_4_8, R.id.grid_dot_2_4_9 },
			{ R.id.grid_dot_2_5_0, R.id.grid_dot_2_5_1, R.id.grid_dot_2_5_2, R.id.grid_dot_2_5_3, R.id.grid_dot_2_5_4, R.id.grid_dot_2_5_5, R.id.grid_dot_2_5_6, R.id.grid_dot_2_5_7, R.id.grid_dot_2_5_8, R.id.grid_dot_2_5_9 },
			{ R.id.grid_dot_2_6_0, R.id.grid_dot_2_6_1, R.id.grid_dot_2_6_2, R.id.grid_dot_2_6_3, R.id.grid_dot_2_6_4, R.id.grid_dot_2_6_5, R.id.grid_dot_2_6_6, R.id.grid_dot_2_6_7, R.id.grid_dot_2_6_8, R.id.grid_dot_2_6_9 }
		},
		{
			{ R.id.grid_dot_3_0_0, R.id.grid_dot_3_0_1, R.id.grid_dot_3_0_2, R.id.grid_dot_3_0_3, R.id.grid_dot_3_0_4, R.id.grid_dot_3_0_5, R.id.grid_dot_3_0_6, R.id.grid_dot_3_0_7, R.id.grid_dot_3_0_8, R.id.grid_dot_3_0_9 },
			{ R.id.grid_dot_3_1_0, R.id.grid_dot_3_1_1, R.id.grid_dot_3_1_2, R.id.grid_dot_3_1_3, R.id.grid_dot_3_1_4, R.id.grid_dot_3_1_5, R.id.grid_dot_3_1_6, R.id.grid_dot_3_1_7, R.id.grid_dot_3_1_8, R.id.grid_dot_3_1_9 },
			{ R.id.grid_dot_3_2_0, R.id.grid_dot_3_2_1, R.id.grid_dot_3_2_2, R.id.grid_dot_3_2_3, R.id.grid_dot_3_2_4, R.id.grid_dot_3_2_5, R.id.grid_dot_3_2_6, R.id.grid_dot_3_2_7, R.id.grid_dot_3_2_8, R.id.grid_dot_3_2_9 },
			{ R.id.grid_dot_3_3_0, R.id.grid_dot_3_3_1, R.id.grid_dot_3_3_2, R.id.grid_dot_3_3_3, R.id.grid_dot_3_3_4, R.id.grid_dot_3_3_5, R.id.grid_dot_3_3_6, R.id.grid_dot_3_3_7, R.id.grid_dot_3_3_8, R.id.grid_dot_3_3_9 },
			{ R.id.grid_dot_3_4_0, R.id.grid_dot_3_4_1, R.id.grid_dot_3_4_2, R.id.grid_dot_3_4_3, R.id.grid_dot_3_4_4, R.id.grid_dot_3_4_5, R.id.grid_dot_3_4_6, R.id.grid_dot_3_4_7, R.id.grid_dot_3_4_8, R.id.grid_dot_3_4_9 },
			{ R.id.grid_dot_3_5_0, R.id.grid_dot_3_5_1, R.id.grid_dot_3_5_2, R.id.grid_dot_3_5_3, R.id.grid_dot_3_5_4, R.id.grid_dot_3_5_5, R.id.grid_dot_3_5_6, R.id.grid_dot_3_5_7, R.id.grid_dot_3_5_8, R.id.grid_dot_3_5_9 },
			{ R.id.grid_dot_3_6_0, R.id.grid_dot_3_6_1, R.id.grid_dot_3_6_2, R.id.grid_dot_3_6_3, R.id.grid_dot_3_6_4, R.id.grid_dot_3_6_5, R.id.grid_dot_3_6_6, R.id.grid_dot_3_6_7, R.id.grid_dot_3_6_8, R.id.grid_dot_3_6_9 }
		},
		{
			{ R.id.grid_dot_4_0_0, R.id.grid_dot_4_0_1, R.id.grid_dot_4_0_2, R.id.grid_dot_4_0_3, R.id.grid_dot_4_0_4, R.id.grid_dot_4_0_5, R.id.grid_dot_4_0_6, R.id.grid_dot_4_0_7, R.id.grid_dot_4_0_8, R.id.grid_dot_4_0_9 },
			{ R.id.grid_dot_4_1_0, R.id.grid_dot_4_1_1, R.id.grid_dot_4_1_2, R.id.grid_dot_4_1_3, R.id.grid_dot_4_1_4, R.id.grid_dot_4_1_5, R.id.grid_dot_4_1_6, R.id.grid_dot_4_1_7, R.id.grid_dot_4_1_8, R.id.grid_dot_4_1_9 },
			{ R.id.grid_dot_4_2_0, R.id.grid_dot_4_2_1, R.id.grid_dot_4_2_2, R.id.grid_dot_4_2_3, R.id.grid_dot_4_2_4, R.id.grid_dot_4_2_5, R.id.grid_dot_4_2_6, R.id.grid_dot_4_2_7, R.id.grid_dot_4_2_8, R.id.grid_dot_4_2_9 },
			{ R.id.grid_dot_4_3_0, R.id.grid_dot_4_3_1, R.id.grid_dot_4_3_2, R.id.grid_dot_4_3_3, R.id.grid_dot_4_3_4, R.id.grid_dot_4_3_5, R.id.grid_dot_4_3_6, R.id.grid_dot_4_3_7, R.id.grid_dot_4_3_8, R.id.grid_dot_4_3_9 },
			{ R.id.grid_dot_4_4_0, R.id.grid_dot_4_4_1, R.id.grid_dot_4_4_2, R.id.grid_dot_4_4_3, R.id.grid_dot_4_4_4, R.id.grid_dot_4_4_5, R.id.grid_dot_4_4_6, R.id.grid_dot_4_4_7, R.id.grid_dot_4_4_8, R.id.grid_dot_4_4_9 },
			{ R.id.grid_dot_4_5_0, R.id.grid_dot_4_5_1, R.id.grid_dot_4_5_2, R.id.grid_dot_4_5_3, R.id.grid_dot_4_5_4, R.id.grid_dot_4_5_5, R.id.grid_dot_4_5_6, R.id.grid_dot_4_5_7, R.id.grid_dot_4_5_8, R.id.grid_dot_4_5_9 },
			{ R.id.grid_dot_4_6_0, R.id.grid_dot_4_6_1, R.id.grid_dot_4_6_2, R.id.grid_dot_4_6_3, R.id.grid_dot_4_6_4, R.id.grid_dot_4_6_5, R.id.grid_dot_4_6_6, R.id.grid_dot_4_6_7, R.id.grid_dot_4_6_8, R.id.grid_dot_4_6_9 }
		},
		{
			{ R.id.grid_dot_5_0_0, R.id.grid_dot_5_0_1, R.id.grid_dot_5_0_2, R.id.grid_dot_5_0_3, R.id.grid_dot_5_0_4, R.id.grid_dot_5_0_5, R.id.grid_dot_5_0_6, R.id.grid_dot_5_0_7, R.id.grid_dot_5_0_8, R.id.grid_dot_5_0_9 },
			{ R.id.grid_dot_5_1_0, R.id.grid_dot_5_1_1, R.id.grid_dot_5_1_2, R.id.grid_dot_5_1_3, R.id.grid_dot_5_1_4, R.id.grid_dot_5_1_5, R.id.grid_dot_5_1_6, R.id.grid_dot_5_1_7, R.id.grid_dot_5_1_8, R.id.grid_dot_5_1_9 },
			{ R.id.grid_dot_5_2_0, R.id.grid_dot_5_2_1, R.id.grid_dot_5_2_2, R.id.grid_dot_5_2_3, R.id.grid_dot_5_2_4, R.id.grid_dot_5_2_5, R.id.grid_dot_5_2_6, R.id.grid_dot_5_2_7, R.id.grid_dot_5_2_8, R.id.grid_dot_5_2_9 },
			{ R.id.grid_dot_5_3_0, R.id.grid_dot_5_3_1, R.id.grid_dot_5_3_2, R.id.grid_dot_5_3_3, R.id.grid_dot_5_3_4, R.id.grid_dot_5_3_5, R.id.grid_dot_5_3_6, R.id.grid_dot_5_3_7, R.id.grid_dot_5_3_8, R.id.grid_dot_5_3_9 },
			{ R.id.grid_dot_5_4_0, R.id.grid_dot_5_4_1, R.id.grid_dot_5_4_2, R.id.grid_dot_5_4_3, R.id.grid_dot_5_4_4, R.id.grid_dot_5_4_5, R.id.grid_dot_5_4_6, R.id.grid_dot_5_4_7, R.id.grid_dot_5_4_8, R.id.grid_dot_5_4_9 },
			{ R.id.grid_dot_5_5_0, R.id.grid_dot_5_5_1, R.id.grid_dot_5_5_2, R.id.grid_dot_5_5_3, R.id.grid_dot_5_5_4, R.id.grid_dot_5_5_5, R.id.grid_dot_5_5_6, R.id.grid_dot_5_5_7, R.id.grid_dot_5_5_8, R.id.grid_dot_5_5_9 },
			{ R.id.grid_dot_5_6_0, R.id.grid_dot_5_6_1, R.id.grid_dot_5_6_2, R.id.grid_dot_5_6_3, R.id.grid_dot_5_6_4, R.id.grid_dot_5_6_5, R.id.grid_dot_5_6_6, R.id.grid_dot_5_6_7, R.id.grid_dot_5_6_8, R.id.grid_dot_5_6_9 }
		}
	};

	/** Week rows. */
	public static final int[] mWeekLayoutIds = { R.id.grid_week_0, R.id.grid_week_1, R.id.grid_week_2, R.id.grid_week_3, R.id.grid_week_4, R.id.grid_week_5 };

	/** Weekday names above the grid. */
	public static final int[] mHeaderIds = { R.id.grid_header_0, R.id.grid_header_1, R.id.grid_header_2, R.id.grid_header_3, R.id.grid_header_4, R.id.grid_header_5, R.id.grid_header_6 };
}
