package com.gardaza.widget.trigger;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    static void print(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) try { id = " #" + v.getResources().getResourceName(v.getId()); } catch (Exception e) { id = " #0x" + Integer.toHexString(v.getId()); }
        System.out.println(indent + v.getClass().getName() + id);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
    @Test public void dbg() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        int id = shadowOf(m).createWidget(TriggerWidgetProvider.class, R.layout.trigger_widget);
        print(shadowOf(m).getViewFor(id), "");
        android.app.Activity configure = org.robolectric.Robolectric.buildActivity(ConfigureActivity.class,
                new android.content.Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((android.widget.Button) TriggerWidgetTest.find(configure.getWindow().getDecorView())).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("AFTER id=" + id);
        print(shadowOf(m).getViewFor(id), "");
        Cursor c = app.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' '); System.out.println("ACC " + sb); }
        c = app.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[]{"_id","item_type","account_type"}, null, null, null);
        while (c.moveToNext()) System.out.println("CAL " + c.getLong(0) + " " + c.getInt(1) + " " + c.getInt(2));
        System.out.println("PREF " + Prefs.getInstance(app).getLong("defaultTaskCalendar"));
    }
}
