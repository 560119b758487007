/*
 * Draws the trigger widgets on the home screen. On a system update it merges the given ids into
 * the tracked-id list in preferences and redraws those ids. Every received intent, system updates
 * and the configure activity's broadcast included, also redraws all tracked ids after the base
 * class dispatch. Each redraw reads a widget's stored view id and maps it to a slot, then uses
 * that slot's icon, label and launch URI.
 */
package com.gardaza.widget.trigger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.MainActivity;
import com.gardaza.R;

import java.util.ArrayList;

public class TriggerWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// First update global list of tracked widgets if there are any new ones
		TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
		ArrayList<Integer> allWidgets = prefs.getIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS);
		// The list is written back only when a new id was added.
		boolean dirty = false;
		for (int id : appWidgetIds)
		{
			if (!allWidgets.contains(id))
			{
				allWidgets.add(id);
				dirty = true;
			}
		}
		if (dirty)
			prefs.setIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS, allWidgets);

		performUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	public void onReceive(Context context, Intent intent)
	{
		// The base class dispatches the standard widget broadcasts, so an update runs onUpdate
		// first and then the full redraw below.
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		performUpdate(context, appWidgetManager, TriggerWidgetPrefs.getInstance(context).getIntArray(PITriggerWidget.KEY_ALL_WIDGET_IDS));
	}

	private void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int i=0; i<appWidgetIds.length; i++)
    	{
			int widgetId = appWidgetIds[i];
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.trigger_widget);

			TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
			int selectedView = prefs.getInt(TriggerWidgetPrefs.SELECTED_VIEW, widgetId);
			// Only widgets with a positive stored view id are drawn; a widget not yet configured
			// is left as it is.
			if (selectedView > 0)
			{
    			updateViews.setOnClickPendingIntent(R.id.widget_layout, getPendingIntent(context, selectedView));
    			updateViews.setImageViewResource(R.id.widget_imageview, getImageForId(selectedView));
    			// GONE removes the label's space, not just its text.
    			updateViews.setViewVisibility(R.id.widget_textview, prefs.getBoolean(TriggerWidgetPrefs.SHOW_LABEL, widgetId) ? View.VISIBLE : View.GONE);
    			updateViews.setTextViewText(R.id.widget_textview, getTextForId(context, selectedView));

    			// Tell the AppWidgetManager to perform an update on the current app widget
    			appWidgetManager.updateAppWidget(widgetId, updateViews);
			}
    	}
	}

	/**
	 * Reverse lookup from a stored view id to its slot; 21 (NEW_TASK), for example, gives slot 9.
	 * An unknown id falls back to slot 0, the day view.
	 */
	private int getIdIndex(int viewId)
	{
		for (int i=0; i<PITriggerWidget.VIEW_IDS.length; i++)
			if (PITriggerWidget.VIEW_IDS[i] == viewId)
				return i;
		return 0;
	}

	private int getImageForId(int viewId)
	{
		return PITriggerWidget.VIEW_ICONS[getIdIndex(viewId)];
	}

	private String getTextForId(Context c, int viewId)
	{
		return c.getString(PITriggerWidget.VIEW_LABELS[getIdIndex(viewId)]);
	}

	private PendingIntent getPendingIntent(Context context, int viewId)
	{
		Intent launchIntent = new Intent(context, MainActivity.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		// REORDER_TO_FRONT brings a running main activity forward instead of starting another.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Every widget uses request code 0, but intents with different data count as different, so
		// each view gets its own pending intent and widgets showing the same view share one.
		launchIntent.setData(PITriggerWidget.VIEW_URIS[getIdIndex(viewId)]);
		// With FLAG_IMMUTABLE the host cannot change the intent when it fires it.
		return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
	}
	
}
