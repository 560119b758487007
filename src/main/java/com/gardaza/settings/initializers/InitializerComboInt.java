/*
 * Presents an int preference as a row showing the label of its stored value, and on tap opens a
 * single-choice dialog listing mValues in order. mLabels is keyed by value, not by position.
 * Choosing an entry stores that value, refreshes the adapter, closes the dialog, runs
 * valueChanged, and then marks a relaunch if one was requested.
 */
package com.gardaza.settings.initializers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;

public class InitializerComboInt implements SettingInitializer {

    protected Prefs mPrefs;
    String mKey;
    SparseArray<CharSequence> mLabels;
    int[] mValues;

    boolean mNeedsRelaunch;
    SettingsActivity mParent;

    public InitializerComboInt setNeedsRelaunch(SettingsActivity parent) {
        this.mNeedsRelaunch = true;
        this.mParent = parent;
        return this;
    }

    public InitializerComboInt(Prefs prefs, String key, int[] values, SparseArray<CharSequence> labels) {
        mPrefs = prefs;
        mKey = key;
        mValues = values;
        mLabels = labels;
    }

    @Override
    public Drawable getRightDrawable() {
        return null;
    }

    @Override
    public boolean getRightPriority() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public CharSequence getValue() {
        // SparseArray lookup by value; a stored value with no entry in mLabels yields null.
        return mLabels.get(mPrefs.getInt(mKey));
    }

    @Override
    public void onTap(Context ctx, final GroupedListAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setInverseBackgroundForced(true);
        builder.setTitle(R.string.title_value_selector);

        CharSequence[] choices = new CharSequence[mValues.length];
        // Stays -1 when the stored value is not in mValues, which opens the dialog with nothing
        // checked; for example, values {0, 1, 2} with a stored 5.
        int selectedIndex = -1;
        int value = mPrefs.getInt(mKey);
        for (int i = 0; i < mValues.length; i++) {
            choices[i] = mLabels.get(mValues[i]);
            if (value == mValues[i]) {
                selectedIndex = i;
            }
        }

        builder.setSingleChoiceItems(choices, selectedIndex, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item is the position in choices, which matches the index into mValues because
                // both arrays are filled in the same loop.
                mPrefs.setInt(mKey, mValues[item]);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                valueChanged();
                if (mNeedsRelaunch && mParent != null) {
                    mParent.setNeedsRelaunch();
                }
            }
        });

        builder.show();
    }

    @Override
    public boolean isInMenuTrigger(View v, int x, int y) {
        return false;
    }

    /**
     * Empty hook for subclasses, called after the value is stored and the dialog is dismissed.
     */
    protected void valueChanged() {};
}
