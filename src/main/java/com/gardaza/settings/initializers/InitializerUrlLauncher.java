/*
 * A row that, on tap, opens its URL with an ACTION_VIEW intent and leaves the system to pick a
 * handler; it shows no value or drawable.
 */
package com.gardaza.settings.initializers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.gardaza.controls.GroupedListAdapter;

public class InitializerUrlLauncher implements SettingInitializer {
    private String Url = "";

    public InitializerUrlLauncher(String url) {
        this.Url = url;
    }

    @Override
    public boolean getRightPriority() { return false; }

    @Override
    public Drawable getRightDrawable() {
        return null;
    }

    @Override
    public CharSequence getValue() { return null; }

    @Override
    public boolean isEnabled() { return true; }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isInMenuTrigger(View v, int x, int y) {
        return false;
    }

    @Override
    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
        // A null or empty URL makes the tap do nothing.
        if (Url != null && Url.length() > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(Url));
            ctx.startActivity(i);
        }
    }
}
