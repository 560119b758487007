/*
 * Shows a themed dialog with an optional message above a single-choice list. Tapping an entry
 * closes the dialog and reports the caller's constant for that position instead of the raw index.
 * The overloads differ only in filling in defaults: no alert customisation, or constants equal to
 * the positions. The list rows, message and backgrounds switch between black and white depending
 * on whether the theme is light.
 */
package com.gardaza.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

@SuppressWarnings("deprecation")
public class ListDialog
{
    /**
     * Hook for callers to change the prepared builder, for example to add buttons, before the
     * dialog is created.
     */
    public interface AlertConfigurator
    {
        public void configureAlert(AlertDialog.Builder initializedAlert);
    }

    public interface OnItemSelected
    {
        /**
         * Receives the entry from the constants array, not necessarily the list position.
         */
        public void onItemSelected(int itemIndex);
    }

    public static void selectItem(final Context context, int title, int message, CharSequence[] items,
            Drawable[] icons, final int[] constants,
            final OnItemSelected listener)
    {
        selectItem(context, title, message, items, icons, constants, null, listener);
    }

    public static void simpleSelectItem(final Context context, int title, int message, CharSequence[] items,
            Drawable[] icons,
            final OnItemSelected listener)
    {
        // Identity mapping, so the listener gets the position itself; e.g. three items give
        // constants {0, 1, 2}.
        final int[] constants = new int[items.length];
        for (int i = 0; i < items.length; i++)
        {
            constants[i] = i;
        }
        selectItem(context, title, message, items, icons, constants, null, listener);
    }

    /**
     * The constants array must be at least as long as items, and icons too when it is not null,
     * because both are indexed by list position. title is a string resource id, and a message of 0
     * means no message is shown.
     */
    public static void selectItem(final Context ctx, int title, int message, final CharSequence[] items,
            final Drawable[] icons, final int[] constants,
            final AlertConfigurator alertConfigurator, final OnItemSelected listener)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(title);

        final ThemePrefs theme = ThemePrefs.getInstance(ctx);
        BaseAdapter adapter = new BaseAdapter()
        {
            public int getCount() {
                return items.length;
            }

            public Object getItem(int position) {
                return items[position];
            }

            public long getItemId(int position) {
                return position;
            }

            // Recycles the TextView when the list hands one back, styling it only when it is first
            // created.
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view;
                if (convertView == null) {
                    int padding = Utils.scale(ctx, 5);
                    view = new TextView(ctx);
                    view.setTextColor(theme.isLight() ? Color.BLACK : Color.WHITE);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    view.setPadding(padding, padding, padding, padding);
                    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // Long labels are truncated at the start, which keeps their endings visible.
                    view.setEllipsize(TextUtils.TruncateAt.START);
                    convertView = view;
                } else {
                    view = (TextView) convertView;
                }
                // Text and icon are set on every call, because a recycled view still holds the
                // previous row's text and icon.
                view.setText(items[position]);
                if(icons != null)
                {
                    view.setCompoundDrawablesWithIntrinsicBounds(new ItemIconDrawable(ctx).setDrawable(icons[position]), null, null, null);
                }
                else
                {
                    // Clears any icon left on a recycled view.
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                return convertView;
            }
        };

        final ListView listView = new ListView(ctx);
        listView.setAdapter(adapter);
        
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setBackgroundColor(theme.isLight() ? Color.WHITE : Color.BLACK);
        listView.setBackgroundColor(theme.isLight() ? Color.WHITE : Color.BLACK);
        
        // 5 dp in pixels; the message uses twice this on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                ctx.getResources().getDisplayMetrics());
        if (message != 0)
        {
        	TextView tview = new TextView(ctx);
        	tview.setTextColor(theme.isLight() ? 0xFF333333 : Color.WHITE);
            tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        	tview.setText(message);
            tview.setTextColor(theme.isLight() ? Color.BLACK : Color.WHITE);
            tview.setBackgroundColor(theme.isLight() ? Color.WHITE : Color.BLACK);
            tview.setPadding(padding*2, padding*2, padding*2, padding*2);
            layout.addView(tview);
            layout.addView(Utils.getSeparatorView(ctx, theme.isLight() ? Color.LTGRAY : Color.DKGRAY, 1));
        }
        layout.addView(listView);
        
        alert.setView(layout);
        
        // A null listener is enough, because the standard AlertDialog buttons dismiss the dialog
        // by themselves.
        alert.setNeutralButton(R.string.button_cancel, null);
        
        // Runs after the defaults are set, so the configurator can override the title, view or
        // cancel button.
        if (alertConfigurator != null)
        {
            alertConfigurator.configureAlert(alert);
        }
        
        // The dialog is created here because the click handler below needs a reference to it in
        // order to dismiss it.
        final AlertDialog dialog = alert.create();
        dialog.show();
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int index, long id) {
                if (dialog != null && dialog.isShowing())
                {
                    // The dialog is closed before the listener runs, so the listener can open
                    // another dialog without stacking on this one.
                    dialog.dismiss();
                }
                if (listener != null)
                {
                    listener.onItemSelected(constants[index]);
                }
            }
        });
    }
}
