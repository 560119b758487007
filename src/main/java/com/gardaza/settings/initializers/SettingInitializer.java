/*
 * Contract each settings row supplies to the grouped list: right-side drawable and its priority,
 * value text, enabled and selectable state, menu hit test, and tap handling.
 */
package com.gardaza.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardaza.controls.GroupedListAdapter;

public interface SettingInitializer {
    boolean getRightPriority();
    Drawable getRightDrawable();
    CharSequence getValue();
    boolean isEnabled();
    boolean isSelectable();
    boolean isInMenuTrigger(View v, int x, int y);
    void onTap(Context ctx, GroupedListAdapter adapter);
}
