/*
 * Shows a fixed icon on the right of a non-selectable row that does nothing when tapped. The
 * drawable is resolved once in the constructor, and the right side gets priority only while id is
 * non-zero.
 */
package com.gardaza.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.gardaza.controls.GroupedListAdapter;

public class InitializerIcon implements SettingInitializer {
    private int id;
    private int icon;
    private Drawable mIconDrawable = null;
    private Context context;

    public InitializerIcon(Context ctx, int id, int icon) {
        this.context = ctx;
        this.id = id;
        this.icon = icon;

        // A zero resource id leaves mIconDrawable null, so the row has no right drawable.
        if (icon != 0)
            mIconDrawable = ContextCompat.getDrawable(context, icon);
    }

    @Override
    public boolean getRightPriority() {
        return id != 0;
    }

    @Override
    public Drawable getRightDrawable() {
        return mIconDrawable;
    }

    @Override
    public CharSequence getValue() {
        return " ";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isInMenuTrigger(View v, int x, int y) {
        return false;
    }

    @Override
    public void onTap(Context context, GroupedListAdapter adapter) {
    }



    public int getId() {
        return id;
    }

    /**
     * Changing id also changes what getRightPriority reports.
     */
    public void setId(int id) {
        this.id = id;
    }
}
