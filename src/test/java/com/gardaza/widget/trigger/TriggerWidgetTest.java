/*
 * Checks the home-screen trigger widget from setup to tap. setUp marks the app purchased and
 * inserts one local calendar. configure creates a widget with the shadow AppWidgetManager and
 * drives its configure screen, picking a view by its row in a list dialog and showing or hiding
 * the label with the dialog's positive or negative button. The tests then read the views the
 * manager holds for that widget, compare label visibility and text with PITriggerWidget's tables,
 * click the layout and follow the intent into MainActivity.
 */
package com.gardaza.widget.trigger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The trigger widget: configured to one of its 12 views, with or without label, and tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerWidgetTest {

    private Application app;
    private AppWidgetManager manager;

    /**
     * The widgets' prefs singletons outlive a test (widget ids start again at 1): the next test's
     * app makes fresh ones. The app's database and main prefs stay as they are, together.
     */
    @org.junit.After
    public void resetSingletons() {
        for (Class<?> c : new Class<?>[] { com.gardaza.homewidgets.widget.prefs.Prefs.class,
                com.gardaza.widget.trigger.TriggerWidgetPrefs.class })
            org.robolectric.util.ReflectionHelpers.setStaticField(c, "mSingleton", null);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        Prefs prefs = Prefs.getInstance(app);
        prefs.onBoardComplete();
        prefs.setBoolean("appPurchased", true);
        // The calendar is inserted as the sync adapter, with account name and type repeated as
        // query parameters, following the calendar contract's pattern for such inserts.
        android.content.ContentValues cal = new android.content.ContentValues();
        cal.put("calendar_displayName", "Home");
        cal.put("account_name", "PIO Calendar");
        cal.put("account_type", "LOCAL");
        cal.put("calendar_access_level", 700);
        cal.put("visible", 1);
        app.getContentResolver().insert(com.gardaza.contract.provider.PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
                .appendQueryParameter("account_type", "LOCAL").build(), cal);
    }

    /** Adds a widget and goes through its configure screens. */
    private View configure(int slot, boolean showLabel) {
        // createWidget returns the new widget id, which the configure intent carries.
        int id = shadowOf(manager).createWidget(TriggerWidgetProvider.class, R.layout.trigger_widget);
        Activity configure = Robolectric.buildActivity(ConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        // The first Button found depth-first on the configure screen opens the list of views.
        findButton(configure).performClick();
        // slot is the row clicked in that list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(slot);
        // Positive shows the label and negative hides it; either one ends the configuration.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(showLabel ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // Returns the widget's views as the provider last updated them.
        return shadowOf(manager).getViewFor(id);
    }

    private static Button findButton(Activity activity) {
        return (Button) find(activity.getWindow().getDecorView());
    }

    /**
     * Returns the first Button depth-first, or null if there is none.
     */
    static View find(View v) {
        if (v instanceof Button)
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void eachViewIsDrawnAndItsTapOpensIt() {
        // VIEW_LABELS and VIEW_URIS are read at the same slot as VIEW_IDS. Even slots show the
        // label and odd slots hide it, so slot 0 is shown, slot 1 hidden, slot 2 shown, and both
        // cases are covered.
        for (int slot = 0; slot < PITriggerWidget.VIEW_IDS.length; slot++) {
            boolean showLabel = slot % 2 == 0;
            View widget = configure(slot, showLabel);
            TextView label = widget.findViewById(R.id.widget_textview);
            assertEquals(showLabel ? View.VISIBLE : View.GONE, label.getVisibility());
            // The label text is set even when the label is hidden.
            assertEquals(app.getString(PITriggerWidget.VIEW_LABELS[slot]), label.getText().toString());

            widget.findViewById(R.id.widget_layout).performClick();
            // The tap starts MainActivity with the slot's URI as the intent data.
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(PITriggerWidget.VIEW_URIS[slot], tap.getData());
        }
    }

    @Test
    public void tapOpensTheViewOrEditorInTheApp() throws Exception {
        View widget = configure(2, true); // month view
        widget.findViewById(R.id.widget_layout).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // Advancing 300 ms runs work posted with delays up to that long before mViewMode is read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // mViewMode is private, so it is read by reflection.
        Field mode = MainActivity.class.getDeclaredField("mViewMode");
        mode.setAccessible(true);
        assertEquals(MainActivity.MODE_MONTH, mode.getInt(main));

        widget = configure(8, false); // new event
        widget.findViewById(R.id.widget_layout).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // For the new-event slot, MainActivity goes on to start EventEditorActivity.
        assertEquals(EventEditorActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
