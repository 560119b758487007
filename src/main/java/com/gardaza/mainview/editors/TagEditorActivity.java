/*
 * Edits a tag's title, color and icon, stored through the content provider. On first start only,
 * onCreate loads the tag by the intent's rowId, and initAdapter gives a colorless tag a new color
 * before building a three-row adapter. verify requires a title, and doSave writes the three
 * columns by insert or update, then triggers a sync for accounts whose type is not 0. Existing
 * tags get a Delete menu item, while new ones get no menu.
 */
package com.gardaza.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.actions.ActionTag;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.initializers.ColorInitializer;
import com.gardaza.mainview.editors.initializers.IconInitializer;
import com.gardaza.shared.Utils;
import com.gardaza.sync.Sync;

public class TagEditorActivity extends BaseEditorActivity {

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int id) {
                if (id == 7005) {
                    // 7005 must equal the menu id set in initAdapter.
                    ActionTag.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                }
            }
        };
    }

    @Override
    protected void initAdapter(ParcelableEntity entity) {
        ContentValues v = entity.getEntityValues();
        // Only a null color is replaced, so a color already present in the entity is kept.
        if (v.get("tag_color") == null) {
            v.put("tag_color", Utils.getNewColor(this, PIContract.PITags.CONTENT_URI, "tag_color"));
        }

        mAdapter = new TagEditorAdapter(entity);
        initViews();

        if (isNew()) {
            mActionBar.hideMenu();
        } else {
            mActionBar.setMenu(new int[] { R.string.menu_delete}, new int[] { 7005 });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the tag on first start only
        if (savedInstanceState == null) {
            // rowId falls back to 0 when the intent has no such extra.
            ParcelableEntity tagValues = PIContractUtils.getTag(this,
                    new String[] { "_id", "tag_title", "tag_color", "tag_icon" },
                    getIntent().getLongExtra("rowId", 0L));
            initAdapter(tagValues);

            // keep copy of the original values, so we can check if we changed the content
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    @Override
    protected int verify(ParcelableEntity editEntity) {
        ContentValues values = editEntity.getEntityValues();
        // Both null and "" fail here; 0 means the entity is valid.
        if (TextUtils.isEmpty(values.getAsString("tag_title"))) {
            return R.string.error_tag_title_empty;
        }

        return 0;
    }

    @Override
    protected boolean doSave(ParcelableEntity editEntity) {
        ContentValues values = editEntity.getEntityValues();

        // Only the three editable columns are copied into the model; _id only decides between
        // insert and update and is never written.
        ContentValues model = new ContentValues();
        model.put("tag_title", values.getAsString("tag_title"));
        model.put("tag_color", values.getAsInteger("tag_color"));
        model.put("tag_icon", values.getAsString("tag_icon"));

        ContentResolver cr = getContentResolver();

        // add or update
        if (values.get("_id") == null) {
            cr.insert(PIContract.PITags.CONTENT_URI, model);
        } else {
            // The row URI is the tags content URI with the _id appended as a path segment, e.g.
            // _id 7 gives ".../7".
            cr.update(PIContract.PITags.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build(), model, null, null);
        }

        // schedule sync
        Sync.triggerSync(this, "account_type!=0");

        return true;
    }

    class TagEditorAdapter extends BaseEditorAdapter {

        public TagEditorAdapter(ParcelableEntity entity) {
            super(TagEditorActivity.this, entity);
            mFields.add(new FieldInfo(getString(R.string.label_title), "tag_title", FieldInfo.TYPE_EDIT));

            FieldInfo info = new FieldInfo(getString(R.string.label_color), "tag_color", FieldInfo.TYPE_BUTTON);
            // Unlike the theme editor's color rows, this color row is built with
            // setAllowNone(true).
            info.setCustomInitializer(new ColorInitializer().setAllowNone(true));
            mFields.add(info);
            info = new FieldInfo(getString(R.string.label_icon), "tag_icon", FieldInfo.TYPE_BUTTON);
            info.setCustomInitializer(new IconInitializer());
            mFields.add(info);
        }
    }
}
