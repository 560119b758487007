/*
 * Presents a boolean preference as a tappable checkbox row whose right-side drawable reflects the
 * stored value, and each tap flips that value in Prefs. When permissions are supplied, a tap first
 * checks them and, if any are missing, asks for them and re-enters onTap from the request callback
 * instead of flipping right away. After a flip, the valueChanged hook runs, and then the parent
 * settings activity is told a relaunch is needed if setNeedsRelaunch was called.
 */
package com.gardaza.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.shared.Utils;

public class InitializerCheckBox implements SettingInitializer {
    Prefs mPrefs;
    String mKey;
    String[] mPermissions = null;
    Drawable mCheckBoxOn;
    Drawable mCheckBoxOff;

    boolean mNeedsRelaunch;
    SettingsActivity mParent;

    public InitializerCheckBox(Prefs prefs, String key) {
        this(prefs, key, null);
    }

    public InitializerCheckBox(Prefs prefs, String key, String[] permissions) {
        mPrefs = prefs;
        mKey = key;
        // Both icons are built once here, so getRightDrawable only picks between them on each
        // call.
        mCheckBoxOff = Utils.getColoredIcon(mPrefs.mCtx, R.drawable.btn_check_off_list_adapter, 4);
        mCheckBoxOn = Utils.getColoredIcon(mPrefs.mCtx, R.drawable.btn_check_on, 4);
        mPermissions = permissions;
    }


    /**
     * Returns this so it can be chained onto the constructor when the row is created.
     */
    public InitializerCheckBox setNeedsRelaunch(SettingsActivity parent) {
        this.mNeedsRelaunch = true;
        this.mParent = parent;
        return this;
    }

    @Override
    public boolean getRightPriority() { return true; }

    @Override
    public Drawable getRightDrawable() {
        return mPrefs.getBoolean(mKey) ? mCheckBoxOn : mCheckBoxOff;
    }

    @Override
    public CharSequence getValue() { return " "; }

    @Override
    public boolean isEnabled() { return true; }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isInMenuTrigger(View v, final int x, int y) {
        return false;
    }

    @Override
    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
        // Permissions are checked only when the context is a BaseActivity; any other context flips
        // the value without checking.
        if (mPermissions != null && mPermissions.length > 0 && ctx instanceof BaseActivity) {
            BaseActivity activity = ((BaseActivity) ctx);
            if (!BaseActivity.hasPermission(activity, mPermissions)) {
                activity.requestPermission(mPermissions, new Runnable() {
                    @Override
                    public void run() {
                        // Re-entering onTap repeats the permission check, so the flip happens only
                        // once hasPermission passes.
                        onTap(ctx, adapter);
                    }
                });
                return;
            }
        }

        mPrefs.setBoolean(mKey, !mPrefs.getBoolean(mKey));
        valueChanged();
        if (mNeedsRelaunch && mParent != null) {
            mParent.setNeedsRelaunch();
        }
    }

    /**
     * Empty hook for subclasses; it runs after the new value is stored and before the relaunch
     * flag is set.
     */
    protected void valueChanged() {};
}
