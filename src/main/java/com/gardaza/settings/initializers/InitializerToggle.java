/*
 * Cycles an int preference through the positions of mLabels and shows the string resource at the
 * stored index as the row's value.
 */
package com.gardaza.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;

public class InitializerToggle implements SettingInitializer {
    protected Prefs mPrefs;
    String mKey;
    protected int[] mLabels;

    boolean mNeedsRelaunch;
    SettingsActivity mParent;

    public InitializerToggle setNeedsRelaunch(SettingsActivity parent) {
        this.mNeedsRelaunch = true;
        this.mParent = parent;
        return this;
    }

    public InitializerToggle(Prefs prefs, String key, int[] labels) {
        mPrefs = prefs;
        mKey = key;
        mLabels = labels;
    }

    @Override
    public boolean getRightPriority() { return false; }

    @Override
    public Drawable getRightDrawable() {
        return null;
    }

    @Override
    public CharSequence getValue() {
        // The stored int is used directly as an index into mLabels, so it must lie between 0 and
        // mLabels.length - 1.
        return mPrefs.mCtx.getString(mLabels[mPrefs.getInt(mKey)]);
    }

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
        // Wraps to the first label after the last: with two labels, 1 becomes (1 + 1) % 2 = 0.
        mPrefs.setInt(mKey, (mPrefs.getInt(mKey) + 1) % mLabels.length);
        if (mNeedsRelaunch && mParent != null) {
            mParent.setNeedsRelaunch();
        }
    }
}
