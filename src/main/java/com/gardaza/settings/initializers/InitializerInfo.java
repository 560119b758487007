package com.gardaza.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardaza.controls.GroupedListAdapter;

public class InitializerInfo implements SettingInitializer {
    @Override
    public Drawable getRightDrawable() {
        return null;
    }

    @Override
    public boolean getRightPriority() {
        return false;
    }

    @Override
    public CharSequence getValue() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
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
    public void onTap(Context ctx, GroupedListAdapter adapter) {
    }
}
