/*
 * Completes one task or note picked from a widget, using the data URI of the launching intent to
 * find it. The item type, item id and widget id are read from the last three path segments of that
 * URI. The widget's "source" preference chooses which store the item is loaded from and completed
 * in. The work runs on an AsyncTask, which then broadcasts the widget update action so every
 * widget redraws.
 */
package com.gardaza.homewidgets.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.gardaza.homewidgets.widget.model.ActionNote;
import com.gardaza.homewidgets.widget.model.ActionTask;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.shared.GardaZaLog;

/**
 * Invoked by elements of the widget that want to complete an item.
 */
public class ItemCompletionService extends Activity {

    public static final String TASK_COMPLETION_TAG = "taskCompletion";
    public static final String NOTE_COMPLETION_TAG = "noteCompletion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Complete the item in the background, then ask the widgets to refresh
        AsyncTask<Void, Void, Boolean> asyncSave = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... args) {
                try {
                    // Data uri ends with .../itemType/itemId/appWidgetId
                    String uriString = getIntent().getData().toString();
                    // Segments are peeled off from the right. For example,
                    // ".../taskCompletion/42/7" yields appWidgetId 7, then itemId 42, then
                    // itemType "taskCompletion".
                    int lastSlash = uriString.lastIndexOf("/");
                    int appWidgetId = Integer.parseInt(uriString.substring(lastSlash + 1, uriString.length()));
                    uriString = uriString.substring(0, lastSlash);
                    lastSlash = uriString.lastIndexOf("/");
                    int itemId = Integer.parseInt(uriString.substring(lastSlash + 1, uriString.length()));
                    uriString = uriString.substring(0, lastSlash);
                    lastSlash = uriString.lastIndexOf("/");
                    String itemType = uriString.substring(lastSlash + 1, uriString.length());

                    Prefs prefs = Prefs.getInstance(ItemCompletionService.this);
                    final int source = prefs.getInt("source", appWidgetId);
                    // An item type that matches neither tag is ignored, but the widgets are still
                    // refreshed.
                    if (itemType.equals(TASK_COMPLETION_TAG)) {
                        ModelTask task = (ModelTask) ModelTask.loadTask(ItemCompletionService.this, itemId, source);
                        ActionTask.complete(ItemCompletionService.this, task, source);
                    } else if (itemType.equals(NOTE_COMPLETION_TAG)) {
                        ModelNote note = (ModelNote) ModelNote.loadNote(ItemCompletionService.this, itemId, source);
                        // Notes are completed without archiving only when the source is 1.
                        boolean noArchive = (source == 1) ? true : false;
                        ActionNote.complete(ItemCompletionService.this, note, noArchive);
                    }

                } catch (Exception e) {
                    // Any failure here, such as a non-numeric id segment, is logged and swallowed.
                    // True is still returned, so the refresh broadcast below always goes out.
                    GardaZaLog.logError("PIA3", "ItemCompletionService.onCreate().AsyncTask()", e);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Update widget display
                Intent intent = new Intent(Utils.getWidgetUpdateAction(ItemCompletionService.this));
                ItemCompletionService.this.sendBroadcast(intent);

            }
        };
        asyncSave.execute();
        // The activity finishes right after the task starts, not after it ends; the task keeps
        // running and still uses this activity as its context.
        finish();
    }

}
