/*
 * Edits the app's theme colors, which are kept in Prefs rather than a provider. Each int in
 * ThemePrefs.ALL_COLORS becomes an entity key in decimal string form, loaded from Prefs on first
 * start and written back one by one in doSave. verify accepts everything, and the menu is hidden
 * on every create.
 */
package com.gardaza.mainview.editors;

import android.content.ContentValues;
import android.os.Bundle;

import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.mainview.editors.initializers.ColorInitializer;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;

public class ThemeEditorActivity extends BaseEditorActivity {

    class ThemeEditorAdapter extends BaseEditorAdapter {
        public ThemeEditorAdapter(ParcelableEntity entity) {
            super(ThemeEditorActivity.this, entity);
            mIsTablet = false;

            FieldInfo info;
            for (int i = 0; i < ThemePrefs.ALL_COLORS.length; i++) {
                // Label i is paired with color key i, so ALL_COLOR_NAMES needs at least as many
                // entries as ALL_COLORS; key 5, for example, becomes "5".
                info = new FieldInfo(getString(ThemePrefs.ALL_COLOR_NAMES[i]), "" + ThemePrefs.ALL_COLORS[i], FieldInfo.TYPE_BUTTON);
                info.setCustomInitializer(new ColorInitializer());
                mFields.add(info);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            ParcelableEntity initialValues = new ParcelableEntity();

            Prefs prefs = Prefs.getInstance(this);
            // load the colors
            for (int colorKey : ThemePrefs.ALL_COLORS) {
                // The string form of the key is the same one the adapter rows and doSave use, so
                // each row edits the value loaded here.
                initialValues.getEntityValues().put("" + colorKey, prefs.getInt("" + colorKey));
            }

            initAdapter(initialValues);

            // keep copy of the original values, so we can check if we changed the content
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }

        // themes don't have a delete item
        mActionBar.hideMenu();
    }

    @Override
    protected void initAdapter(ParcelableEntity entity) {
        mAdapter = new ThemeEditorAdapter(entity);
        initViews(true);
    }

    @Override
    protected boolean doSave(ParcelableEntity editEntity) {
        ContentValues editValues = editEntity.getEntityValues();

        for (int colorKey : ThemePrefs.ALL_COLORS) {
            // Each color goes back under the key it was loaded from; nothing is sent to a provider
            // and no sync is triggered.
            Prefs.getInstance(this).setInt("" + colorKey, editValues.getAsInteger("" + colorKey));
        }

        return true;
    }

    @Override
    protected int verify(ParcelableEntity editEntity) {
        // nothing to verify
        return 0;
    }
}
