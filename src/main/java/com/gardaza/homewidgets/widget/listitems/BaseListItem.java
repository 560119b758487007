/*
 * Shared state and helpers for the RemoteViews rows of a widget list. The constructor captures the
 * widget id, the 24-hour setting, the starred drawable and the current year once. Subclasses reuse
 * the two SpannableStringBuilders for every row they build. The helpers pick a text color by
 * coloring mode, show or hide and tint icons, and build fill-in intents whose data URIs name a
 * task or note, either for completion (with the widget id) or for viewing.
 */
package com.gardaza.homewidgets.widget.listitems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

public class BaseListItem {

	/**
	 * Both sizes are percentages of the user font size: a font size of 100 gives 13 sp for
	 * secondary text and 20 sp for titles.
	 */
	public static final int OTHER_TEXT_SIZE = 13;
	public static final int TITLE_TEXT_SIZE = 20;

	/**
	 * View ids of the five tag icon slots, in slot order.
	 */
	static final int[] ICON_IDS = {
			R.id.iconTag1,
			R.id.iconTag2,
			R.id.iconTag3,
			R.id.iconTag4,
			R.id.iconTag5
	};

	Drawable mStarred;

	int mAppWidgetId;
	int mBgColor = Color.TRANSPARENT;
	Time mTime = new Time();
	int mCurrentYear;

	int mIconBlackColor;
	int mIconWhiteColor;

	boolean mIs24;
	/**
	 * Reused across rows, so each use must clear both text and spans first, as EventListItem does.
	 */
	SpannableStringBuilder mBuilderTitle = new SpannableStringBuilder();
	SpannableStringBuilder mBuilderTime = new SpannableStringBuilder();

	public BaseListItem(Context context, int appWidgetId) {
		mAppWidgetId = appWidgetId;
		mIs24 = DateFormat.is24HourFormat(context);
		mStarred = context.getResources().getDrawable(R.drawable.icon_list_starred);
		mTime.setToNow();
		mCurrentYear = mTime.year;
	}

	/**
	 * ITEM_COLOR_TEXT adjusts the event color to contrast with bg. ITEM_COLOR_BG chooses between
	 * defaultColor and eventColor by contrast with bg. Any other mode keeps defaultColor.
	 */
	public int getTextColor(int eventLabelColor, int bg, int eventColor, int defaultColor) {
		int textColor = defaultColor;
		if (eventLabelColor == Prefs.ITEM_COLOR_TEXT) {
			// Pick the contrasting color from 2 event colors
			textColor = Utils.makeColorContrast(bg, eventColor);
		} else if (eventLabelColor == Prefs.ITEM_COLOR_BG) {
			// Pick the contrasting color from the bg-color and the default text
			// color
			textColor = Utils.pickContrastColor(bg, defaultColor, eventColor);
		}
		return textColor;
	}

	/**
	 * Hidden icons use GONE so they take no space, and the color filter is sent only for visible
	 * icons.
	 */
	public void prepareIcon(RemoteViews views, int id, boolean showIcon, int color) {
		views.setInt(id, "setVisibility", showIcon ? View.VISIBLE : View.GONE);
		if (showIcon) {
			views.setInt(id, "setColorFilter", color);
		}
	}

	// ///////////////////////
	// Task shared

	public Intent getTaskCompletionIntent(int source, ModelTask modelTask) {
		// The URI carries the task id and then the widget id as path segments.
		Intent fillInIntent = new Intent();
		fillInIntent.setData(Uri.parse("content://com.gardaza/taskCompletion/"
				+ modelTask.mId + "/" + mAppWidgetId));
		return fillInIntent;
	}

	public static Intent getLaunchTaskFillInIntent(Context context, int source, long id) {
		Intent fillInIntent = new Intent();
		String path = "content://" + InformantWidgetProvider.getSourcePath(source) + "/tasks";
		// An id of 0 leaves the URI on the task collection; id 42 gives .../tasks/42.
		if (id != 0){
			path += "/" + id;
		}
		fillInIntent.setData(Uri.parse(path));
		fillInIntent.setAction(Intent.ACTION_VIEW);
		return fillInIntent;
	}

	// ///////////////////////
	// Note shared

	public Intent getNoteCompletionIntent(int source, ModelNote model) {
		Intent fillInIntent = new Intent();
		fillInIntent.setData(Uri.parse("content://com.gardaza/noteCompletion/"
				+ model.mId + "/" + mAppWidgetId));
		return fillInIntent;
	}

	public static Intent getLaunchNoteFillInIntent(Context context, int source, long id) {
		Intent fillInIntent = new Intent();
		String path = "content://" + InformantWidgetProvider.getSourcePath(source) + "/notes";
		// As for tasks, an id of 0 points at the notes collection itself.
		if (id != 0){
			path += "/" + id;
		}
		fillInIntent.setData(Uri.parse(path));
		fillInIntent.setAction(Intent.ACTION_VIEW);
		return fillInIntent;
	}

}
