/*
 * Builds the RemoteViews of each home-screen widget and reacts to the broadcasts that change it.
 * updateWidget reads the widget's Prefs (mode, source, selected Julian day) and fills in the
 * header, the navigation, add and settings buttons. It then either draws the month grid from the
 * shared WidgetData or binds the list to a RemoteViewsService. Per-widget WidgetData lives in a
 * static SparseArray used under the class lock and dropped when a widget is deleted.
 * UpdateReceiver shifts the selected day or month, redraws after a grid load, and on a new day
 * resets every widget's selected day and re-arms the next-day alarm. The remaining static helpers
 * read prefs and theme colors from the source's content provider and build intents that open the
 * app.
 */
package com.gardaza.homewidgets.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.homewidgets.widget.configure.MainActivity;
import com.gardaza.homewidgets.widget.configure.NewItemSelector;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;
import com.gardaza.shared.GardaZaLog;

import java.util.Calendar;

/**
 * Draws the home-screen widgets. Each widget shows its "mode": 0 the selected day, 1 the agenda, 2
 * a task list, 3 a month grid. The app's prefs and theme of the widget's source (0 this app, 1 the
 * demo app) are read through that source's content provider.
 */
public class InformantWidgetProvider extends AppWidgetProvider {

	/**
	 * Navigation broadcasts are sent to this package with a per-widget data URI and the widget id
	 * as an extra.
	 */
	static final String ACTION_NEXT_DAY = "com.gardaza.NEXT_DAY_APPWIDGET_UPDATE";
	static final String ACTION_PREV_DAY = "com.gardaza.PREV_DAY_APPWIDGET_UPDATE";
	static final String ACTION_NEXT_GRID = "com.gardaza.NEXT_GRID_APPWIDGET_UPDATE";
	static final String ACTION_PREV_GRID = "com.gardaza.PREV_GRID_APPWIDGET_UPDATE";
	static final String ACTION_NEW_DAY = "com.gardaza.ACTION_NEW_DAY_STARTER";

	/** The provider classes, one per widget size. */
	static final Class<?>[] PROVIDERS = { PIWidgetProvider2x2.class, PIWidgetProvider4x2.class,
			PIWidgetProvider4x3.class, PIWidgetProvider4x4.class };

	/**
	 * Keyed by widget id. getWidgetDataInstance (static synchronized) and onDeleted both use the
	 * class lock, so every access is serialized.
	 */
	private static final SparseArray<WidgetData> sWidgetData = new SparseArray<WidgetData>();

	/**
	 * The data of the widget, created on first use; never null.
	 */
	public static synchronized WidgetData getWidgetDataInstance(int widgetId) {
		WidgetData data = sWidgetData.get(widgetId);
		if (data == null) {
			data = new WidgetData();
			sWidgetData.put(widgetId, data);
		}
		return data;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
		// Each system update re-arms the next-day alarm.
		scheduleNewDay(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		synchronized (InformantWidgetProvider.class) {
			for (int appWidgetId : appWidgetIds) {
				sWidgetData.remove(appWidgetId);
			}
		}
	}

	/**
	 * Ids of all widgets of all sizes.
	 */
	static int[] getAllWidgetIds(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Ids are gathered per size first so the result array can be sized exactly.
		int[][] idsBySize = new int[PROVIDERS.length][];
		int count = 0;
		for (int i = 0; i < PROVIDERS.length; i++) {
			idsBySize[i] = manager.getAppWidgetIds(new ComponentName(context, PROVIDERS[i]));
			count += idsBySize[i].length;
		}
		int[] ids = new int[count];
		int index = 0;
		for (int[] sizeIds : idsBySize) {
			for (int id : sizeIds) {
				ids[index++] = id;
			}
		}
		return ids;
	}

	/**
	 * Redraws every widget and reloads the lists with fresh data.
	 */
	static void updateAllWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int appWidgetId : getAllWidgetIds(context)) {
			updateWidget(context, manager, appWidgetId);
			// Makes a list-bound widget's factory run onDataSetChanged again, so the rows reload
			// along with the header.
			manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
		}
	}

	static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
		Prefs prefs = Prefs.getInstance(context);
		int mode = prefs.getInt("mode", appWidgetId);
		int source = prefs.getInt("source", appWidgetId);
		// On a widget's first update the selected day defaults to today. After that only the
		// navigation and new-day broadcasts change it.
		if (!prefs.contains("dayModeSelectedDay", appWidgetId)) {
			prefs.setInt("dayModeSelectedDay", appWidgetId, UtilsDate.getTodayJulianDay());
		}
		int selectedDay = prefs.getInt("dayModeSelectedDay", appWidgetId);
		long selectedMillis = UtilsDate.julianDayToDate(selectedDay);

		WidgetData data = getWidgetDataInstance(appWidgetId);
		// Settings are rebuilt on each update, before the colors below are read from them.
		data.createSettings(context, appWidgetId);
		WidgetDataSettings settings = data.mSettings;
		RemoteViews views = new RemoteViews(context.getPackageName(),
				mode == 3 ? R.layout.appwidget_grid : R.layout.appwidget_list);

		// Header
		CharSequence title;
		if (mode == 0) {
			title = UtilsDate.formatLongDayName(context, selectedMillis, selectedDay, UtilsDate.getTodayJulianDay());
		} else if (mode == 1) {
			title = context.getString(R.string.label_mode_agenda);
		} else if (mode == 2) {
			title = new ModelTask.TaskFilter(prefs.getString("taskFilter", appWidgetId)).getDescription(context, source);
		} else {
			title = UtilsDate.dateToMonthYear(selectedMillis);
		}
		views.setTextViewText(R.id.widget_title, title);
		views.setTextColor(R.id.widget_title, settings.mTextColor);
		views.setInt(R.id.widget_header, "setBackgroundColor", settings.mBgColor & settings.mOpacity);
		// The request code is the widget id, so each widget keeps its own PendingIntent. In day
		// mode the title opens the selected day, and in other modes it opens now.
		views.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(context, appWidgetId,
				getLaunchCalendar(mode == 0 ? selectedMillis : System.currentTimeMillis(), context),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

		// Only the day and grid modes have prev and next buttons; other modes hide them.
		boolean navigates = mode == 0 || mode == 3;
		views.setViewVisibility(R.id.widget_prev, navigates ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.widget_next, navigates ? View.VISIBLE : View.GONE);
		if (navigates) {
			views.setOnClickPendingIntent(R.id.widget_prev,
					getNavigationIntent(context, mode == 0 ? ACTION_PREV_DAY : ACTION_PREV_GRID, appWidgetId));
			views.setOnClickPendingIntent(R.id.widget_next,
					getNavigationIntent(context, mode == 0 ? ACTION_NEXT_DAY : ACTION_NEXT_GRID, appWidgetId));
		}

		Intent newItem = new Intent(context, NewItemSelector.class);
		newItem.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// PendingIntent matching ignores extras, so the per-widget data URI keeps widgets from
		// sharing or overwriting one another's add intent.
		newItem.setData(getWidgetUri(appWidgetId));
		views.setOnClickPendingIntent(R.id.widget_add, PendingIntent.getActivity(context, appWidgetId, newItem,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

		boolean showSettings = prefs.getBoolean("showSettings", appWidgetId);
		views.setViewVisibility(R.id.widget_settings, showSettings ? View.VISIBLE : View.GONE);
		if (showSettings) {
			Intent configure = new Intent(context, MainActivity.class);
			configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			configure.setData(getWidgetUri(appWidgetId));
			views.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(context, appWidgetId, configure,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}

		if (mode == 3) {
			// The grid is drawn once its data has loaded; the load ends with DATA_LOADED_UPDATE.
			if (data.mHasNewData) {
				data.mHasNewData = false;
				InformantWidgetGridView.performUpdate(views, context, appWidgetId, data, selectedDay, false);
			} else {
				data.loadGridViewData(context, appWidgetId, selectedDay, false);
			}
		} else {
			views.setInt(R.id.widget_frame, "setBackgroundColor", settings.mBgColor & settings.mOpacity);
			Intent service = new Intent(context,
					mode == 2 ? InformantWidgetTaskListService.class : InformantWidgetListService.class);
			service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data is set from the intent's own URI form, so the widget-id extra becomes part
			// of the intent's identity. Without it, all widgets would share one cached factory.
			service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
			views.setRemoteAdapter(R.id.widget_list, service);
			// Rows fill in either an item link for the app or a completion link for
			// ItemCompletionService, so the template names no component, only this package.
			views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, appWidgetId,
					new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Replaces the widget's whole view hierarchy with the one built above.
		manager.updateAppWidget(appWidgetId, views);
	}

	static Uri getWidgetUri(int appWidgetId) {
		// One URI per widget, which makes each widget's intents distinct.
		return Uri.parse("content://com.gardaza/widget/" + appWidgetId);
	}

	private static PendingIntent getNavigationIntent(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(action, getWidgetUri(appWidgetId));
		intent.setPackage(context.getPackageName());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Prev and next differ by action, so they do not replace each other even with the same
		// request code.
		return PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Asks for a refresh when the next day starts, so the widgets move on to it.
	 */
	static void scheduleNewDay(Context context) {
		Intent intent = new Intent(ACTION_NEW_DAY, Uri.parse("content://com.gardaza/newDay"));
		intent.setPackage(context.getPackageName());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A non-waking RTC alarm at the start of tomorrow. The fixed action, URI and request code
		// 0 give the same PendingIntent each time, so each call replaces the pending alarm instead
		// of adding one.
		alarmManager.set(AlarmManager.RTC, UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 1),
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}

	// ---------------------------------------------------------------------------------------------
	// Prefs and theme of a source
	// ---------------------------------------------------------------------------------------------

	private static Cursor query(Context context, Uri uri) {
		try {
			// Any failure, including an uninstalled source app, gives a null cursor.
			return context.getContentResolver().query(uri, null, null, null, null);
		} catch (Exception e) {
			// The demo app may be missing
			GardaZaLog.logError("PIA3", "InformantWidgetProvider.query()", e);
			return null;
		}
	}

	/**
	 * The value column of the first row, or null when the source gives none.
	 */
	private static String queryValue(Context context, Uri uri, int column) {
		Cursor c = query(context, uri);
		if (c == null)
			return null;
		try {
			// Reads column 1 of the first row; an empty cursor gives null. The cursor is closed on
			// every path.
			return c.moveToFirst() ? c.getString(column) : null;
		} finally {
			c.close();
		}
	}

	public static int getIntPref(Context context, int source, String key) {
		String value = queryValue(context, Uri.withAppendedPath(
				source == 1 ? PIContract.PIPref.CONTENT_INT_URI_DEMO : PIContract.PIPref.CONTENT_INT_URI, key), 1);
		// A source that gives no value reads as 0.
		return value == null ? 0 : Integer.parseInt(value);
	}

	public static boolean getBooleanPref(Context context, int source, String key) {
		String value = queryValue(context, Uri.withAppendedPath(
				source == 1 ? PIContract.PIPref.CONTENT_BOOL_URI_DEMO : PIContract.PIPref.CONTENT_BOOL_URI, key), 1);
		// Any nonzero integer string is true: "1" is true, while "0" and a missing value are
		// false.
		return value != null && Integer.parseInt(value) != 0;
	}

	public static String getStringPref(Context context, int source, String key) {
		// Null when the source gives no value.
		return queryValue(context, Uri.withAppendedPath(
				source == 1 ? PIContract.PIPref.CONTENT_STRING_URI_DEMO : PIContract.PIPref.CONTENT_STRING_URI, key), 1);
	}

	/**
	 * The theme color of the source (ThemePrefs.COLOR_* id), 0 when the source gives none.
	 */
	public static int getColor(Context context, int source, int themeColorId) {
		String value = queryValue(context, Uri.withAppendedPath(
				source == 1 ? PIContract.PITheme.CONTENT_URI_DEMO : PIContract.PITheme.CONTENT_URI, String.valueOf(themeColorId)), 1);
		return value == null ? 0 : Integer.parseInt(value);
	}

	// ---------------------------------------------------------------------------------------------
	// Links into the app
	// ---------------------------------------------------------------------------------------------

	/**
	 * Authority of the links the app of the source opens.
	 */
	public static String getSourcePath(int source) {
		return source == 1 ? "com.gardaza.informantdemo" : "com.gardaza";
	}

	/**
	 * Fill-in of a row that opens the event instance; id 0 opens the app on today.
	 */
	public static Intent getLaunchFillInIntent(Context context, long eventId, long begin, long end, int source) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (eventId == 0) {
			// Id 0 opens the "time" link at the current moment.
			intent.setData(Uri.parse("content://" + getSourcePath(source) + "/time/" + System.currentTimeMillis()));
		} else {
			intent.setData(Uri.parse("content://" + getSourcePath(source) + "/events/" + eventId));
			// Begin and end times go only with a real event, so the app opens that instance.
			intent.putExtra("beginTime", begin);
			intent.putExtra("endTime", end);
		}
		return intent;
	}

	/**
	 * Opens the app's calendar on the day of millis.
	 */
	public static Intent getLaunchCalendar(long millis, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.gardaza/time/" + millis));
		// The explicit class sends this link to this app's main activity whatever the widget's
		// source is.
		intent.setClass(context, com.gardaza.MainActivity.class);
		return intent;
	}

	/**
	 * Same rule as BaseListItem.getTextColor: mode 1 contrasts the item color with the background,
	 * mode 0 picks the default or the item color, other modes keep the default.
	 */
	public static int getTextColor(int mode, int bg, int itemColor, int defaultColor) {
		// ITEM_COLOR_TEXT contrasts the item color against the background. ITEM_COLOR_BG chooses
		// between the default and item colors for the background.
		if (mode == Prefs.ITEM_COLOR_TEXT)
			return Utils.makeColorContrast(bg, itemColor);
		if (mode == Prefs.ITEM_COLOR_BG)
			return Utils.pickContrastColor(bg, defaultColor, itemColor);
		return defaultColor;
	}

	/**
	 * Refreshes the widgets on data, time and calendar changes, and moves a widget to the
	 * previous or next day or month. Registered by InformantApp.
	 */
	public static class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			Prefs prefs = Prefs.getInstance(context);
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			// Moves the selected day by one, then redraws the header and reloads the list for the
			// new day.
			if (ACTION_NEXT_DAY.equals(action) || ACTION_PREV_DAY.equals(action)) {
				int day = prefs.getInt("dayModeSelectedDay", appWidgetId);
				prefs.setInt("dayModeSelectedDay", appWidgetId, day + (ACTION_NEXT_DAY.equals(action) ? 1 : -1));
				updateWidget(context, manager, appWidgetId);
				manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
			} else if (ACTION_NEXT_GRID.equals(action) || ACTION_PREV_GRID.equals(action)) {
				// From the 1st, so a month is never skipped
				Calendar month = Calendar.getInstance();
				month.setTimeInMillis(UtilsDate.julianDayToDate(prefs.getInt("dayModeSelectedDay", appWidgetId)));
				// After the move the selected day is always the 1st of the new month. Going back
				// from March 31 lands on February 1.
				month.set(Calendar.DAY_OF_MONTH, 1);
				month.add(Calendar.MONTH, ACTION_NEXT_GRID.equals(action) ? 1 : -1);
				prefs.setInt("dayModeSelectedDay", appWidgetId, UtilsDate.getJulianDay(month.getTimeInMillis()));
				// Only the view is redrawn, because the grid's data comes from the load that
				// updateWidget starts.
				updateWidget(context, manager, appWidgetId);
			} else if ((context.getPackageName() + ".DATA_LOADED_UPDATE").equals(action)) {
				// A grid load has finished; this pass finds its data and draws it.
				updateWidget(context, manager, appWidgetId);
			} else {
				// Any other action, such as a data, time or calendar change, redraws every widget.
				// A new day first resets each selected day.
				if (ACTION_NEW_DAY.equals(action)) {
					int today = UtilsDate.getTodayJulianDay();
					for (int id : getAllWidgetIds(context)) {
						// Every widget jumps back to today, including ones navigated to another
						// day or month.
						prefs.setInt("dayModeSelectedDay", id, today);
					}
					scheduleNewDay(context);
				}
				updateAllWidgets(context);
			}
		}
	}
}
