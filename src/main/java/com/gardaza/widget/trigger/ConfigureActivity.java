/*
 * Configuration screen for a trigger widget. It reads the widget id from the launching intent or
 * from saved state, then shows an info text and a continue button. The button leads to two dialogs
 * in turn: a list of views, then a yes/no question about showing a label. The chosen view and the
 * label flag are stored per widget id in the shared preferences instance, and an OK result
 * carrying the id is set. The id is then added to the tracked-id list and a broadcast makes the
 * provider redraw. Cancelling either dialog finishes the activity without setting a result.
 */
package com.gardaza.widget.trigger;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class ConfigureActivity extends Activity
{
	LinearLayout mParent;
    int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setFinishOnTouchOutside exists only from Honeycomb on, so older releases skip the call;
        // disabling it means a touch outside the window cannot close the screen.
        if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB))
        	setFinishOnTouchOutside(false);

        Bundle extras = null;
        if (savedInstanceState == null)
        {
        	// Read the widget ID from the launching intent
            Intent in = getIntent();
            if (in != null)
                extras = in.getExtras();
            // If the intent or its extras are missing, mAppWidgetId keeps its field default of 0.
            if (extras != null)
                mAppWidgetId = extras.getInt(PITriggerWidget.KEY_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        else
            mAppWidgetId = savedInstanceState.getInt(PITriggerWidget.KEY_APP_WIDGET_ID);

        mParent = new LinearLayout(this);
        mParent.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView holds a single child, so all content goes into the vertical mParent.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(mParent);
        filldata();
        setContentView(scrollView);
    }
    
    private void filldata()
    {
    	// Clearing first lets filldata be called again without duplicating the views.
    	mParent.removeAllViews();
    	int padding = Utils.scale(this, 8);
    	
        TextView tv = new TextView(this);
        tv.setText(R.string.label_trigger_widget_info);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setPadding(padding, padding, padding, padding);
        mParent.addView(tv);
        
        mParent.addView(Utils.getSeparatorView(this));
        
        Button btn = new Button(this);
        btn.setText(R.string.button_continue);
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v2) {
	                selectDialog();
                }
        });
        mParent.addView(btn);
    }

    /**
     * viewId is a slot index into the PITriggerWidget tables, not a stored view constant; both
     * buttons end configuration and differ only in the label flag.
     */
    private void selectLabel(final int viewId)
    {
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_show_label);
        b.setMessage(R.string.message_show_label);
        b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finishConfiguration(true, viewId);
            }
        });
        b.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finishConfiguration(false, viewId);
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { finish(); } });
        b.show();
    }

    /**
     * The items follow VIEW_LABELS in array order, so the clicked position equals the slot index.
     * For example, picking the third entry (index 2) later stores VIEW_IDS[2], which is MONTH = 3.
     */
    private void selectDialog()
    {
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_select_view);
        CharSequence[] items = new CharSequence[PITriggerWidget.VIEW_LABELS.length];
        for (int i=0; i<PITriggerWidget.VIEW_LABELS.length; i++)
            items[i] = getString(PITriggerWidget.VIEW_LABELS[i]);
        b.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, final int whichIdx)
            {
                dialog.dismiss();
                selectLabel(whichIdx);
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { finish(); } });
        b.show();
    }

    /**
     * Both settings are written under the widget id before the broadcast, so the provider finds
     * them when it redraws. Slot 8, for example, stores NEW_EVENT = 20.
     */
    private void finishConfiguration(boolean showLabel, int viewId)
    {
        TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(this);
		prefs.setInt(TriggerWidgetPrefs.SELECTED_VIEW, mAppWidgetId, PITriggerWidget.VIEW_IDS[viewId]);
		prefs.setBoolean(TriggerWidgetPrefs.SHOW_LABEL, mAppWidgetId, showLabel);

        // Report success back to the widget host
        Intent resultValue = new Intent();
        resultValue.putExtra(PITriggerWidget.KEY_APP_WIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        // finish() only schedules the end of the activity, so the steps below still run.
        finish();

		// Update the widget right away. The host sends no update after configuring, so the new id
		// is tracked here and the broadcast names the provider, which redraws tracked widgets.
		ArrayList<Integer> allWidgets = prefs.getIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS);
		// The contains check keeps each id in the tracked list once.
		if (!allWidgets.contains(mAppWidgetId)) {
			allWidgets.add(mAppWidgetId);
			prefs.setIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS, allWidgets);
		}
		Intent updateIntent = new Intent(PITriggerWidget.UPDATE_ACTION);
		// Naming the class makes the broadcast explicit; the provider's onReceive redraws every
		// tracked id, this one included.
		updateIntent.setClass(this, TriggerWidgetProvider.class);
		sendBroadcast(updateIntent);
    }

    protected void onSaveInstanceState(Bundle bundle)
    {
    	super.onSaveInstanceState(bundle);
        // Saving the id lets a recreated activity write its settings for the same widget.
        bundle.putInt(PITriggerWidget.KEY_APP_WIDGET_ID, mAppWidgetId);
    }

}
