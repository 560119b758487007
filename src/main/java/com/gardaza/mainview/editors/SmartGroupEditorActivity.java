/*
 * Edits a smart group's title and rule by splitting its stored predicate into two virtual entity
 * keys and joining them back into one string on save. On first start only, onCreate loads the row
 * by the intent's rowId, and initAdapter fills the virtual keys and builds the adapter. verify
 * rejects an empty title, then doSave inserts or updates through the content resolver and triggers
 * a sync. The rule row opens a configuration screen for a result, and the returned rule is written
 * back into the entity.
 */
package com.gardaza.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.actions.ActionSmartGroup;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.sg.SmartGroupRuleConfigureActivity;
import com.gardaza.data.model.ModelSmartGroup;
import com.gardaza.mainview.editors.initializers.CheckBoxInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.sync.Sync;

public class SmartGroupEditorActivity extends BaseEditorActivity {

    // virtual fields
    private static final String VIRTUAL_PREDICATE_COMP = "virtualPredicateComp";
    /**
     * Like the completed-flag key above, this key exists only in the edit entity and is never sent
     * to the provider; doSave folds both into "predicate".
     */
    private static final String VIRTUAL_PREDICATE_OTHER = "virtualPredicateOther";

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int id) {
                // 7005 must match the id given to the Delete entry in initAdapter; the delete
                // action receives mOkCloseRunnable to run on success.
                if (id == 7005) {
                    ActionSmartGroup.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                }
            }
        };
    }

    @Override
    protected void initAdapter(ParcelableEntity entity) {
        ContentValues entityValues = entity.getEntityValues();

        // don't load if we already have our PREDICATE VALUES;
        if (!entityValues.containsKey(VIRTUAL_PREDICATE_COMP) || !entityValues.containsKey(VIRTUAL_PREDICATE_OTHER)) {
            // This block runs only when a virtual key is missing, so split values already in the
            // entity are kept and not replaced by a fresh split of "predicate".
            String assembledPredicate = entityValues.getAsString("predicate");
            entityValues.put(VIRTUAL_PREDICATE_COMP, ModelSmartGroup.getCompPredicate(assembledPredicate));
            entityValues.put(VIRTUAL_PREDICATE_OTHER, ModelSmartGroup.getOtherPredicate(assembledPredicate));
        }

        mAdapter = new SmartGroupEditorAdapter(entity);
        initViews();

        // A new group has no stored row to delete, so the menu is hidden; an existing one gets a
        // single Delete item with id 7005.
        if (isNew()) {
            mActionBar.hideMenu();
        } else {
            mActionBar.setMenu(new int[] { R.string.menu_delete}, new int[] { 7005 });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the smart group on first start only
        if (savedInstanceState == null) {
            // rowId falls back to 0 when the intent carries no extra.
            ParcelableEntity values = PIContractUtils.getSmartGroup(this, new String[] { "_id", "title", "predicate" },
                    getIntent().getLongExtra("rowId", 0L));
            initAdapter(values);

            // keep copy of the original values, so we can check if we changed the content
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    @Override
    protected int verify(ParcelableEntity editEntity) {
        ContentValues values = editEntity.getEntityValues();
        // TextUtils.isEmpty is true for both null and "", so a missing title fails too; a nonzero
        // string resource id reports the error and 0 means valid.
        if (TextUtils.isEmpty(values.getAsString("title"))) {
            return R.string.error_tag_title_empty;
        }

        return 0;
    }

    @Override
    protected boolean doSave(ParcelableEntity editEntity) {
        ContentValues values = editEntity.getEntityValues();

        ContentValues model = new ContentValues();
        model.put("title", values.getAsString("title"));
        // This reverses the split done in initAdapter: the completed flag is read as an Integer
        // and the rule as a String.
        String predicate = ModelSmartGroup.assemblePredicates(
                values.getAsInteger(VIRTUAL_PREDICATE_COMP), values.getAsString(VIRTUAL_PREDICATE_OTHER));
        model.put("predicate", predicate);

        // A null _id means the row was never stored, so it is inserted; otherwise the row URI is
        // the content URI with the _id appended, e.g. _id 12 gives ".../12".
        ContentResolver cr = getContentResolver();

        // add or update
        if (values.get("_id") == null) {
            cr.insert(PIContract.PISmartGroups.CONTENT_URI, model);
        } else {
            cr.update(PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendPath(values.getAsString(
                    "_id")).build(), model, null, null);
        }

        // schedule sync
        Sync.triggerSync(this, "account_type=1");

        return true;
    }

    /**
     * The rows appear in this order: title edit, include-completed checkbox, separator, then rule
     * button. Each row's key names the entity value it reads and writes.
     */
    class SmartGroupEditorAdapter extends BaseEditorAdapter {

        public SmartGroupEditorAdapter(ParcelableEntity entity) {
            super(SmartGroupEditorActivity.this, entity);
            mFields.add(new FieldInfo(getString(R.string.label_title), "title", FieldInfo.TYPE_EDIT));

            // The checkbox row stores its state under the completed-flag key, which doSave reads
            // back as an Integer.
            FieldInfo info = new FieldInfo(getString(R.string.label_include_completed), VIRTUAL_PREDICATE_COMP, FieldInfo.TYPE_BUTTON);
            info.setCustomInitializer(new CheckBoxInitializer(SmartGroupEditorActivity.this));
            mFields.add(info);

            // separator
            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));

            info = new FieldInfo(getString(R.string.label_rule), VIRTUAL_PREDICATE_OTHER, FieldInfo.TYPE_BUTTON);
            info.setCustomInitializer(new BasicCustomInitializer() {
                @Override
                public void init(Object dataView, FieldInfo fieldInfo) {
                    ButtonFieldView rowView = (ButtonFieldView) dataView;
                    // This holds only the rule part, not the full predicate. It is shown in
                    // readable form with the button's compound drawables cleared.
                    String assembledPredicate = rowView.getModel().getAsString(
                            VIRTUAL_PREDICATE_OTHER);

                    rowView.mValue.setText(ModelSmartGroup.formatDisplayRule(SmartGroupEditorActivity.this,
                            assembledPredicate));
                    rowView.mValue.setCompoundDrawables(null, null, null, null);
                }

                @Override
                public void onClick(Object dataView) {
                    ButtonFieldView rowView = (ButtonFieldView) dataView;
                    ContentValues model = rowView.getModel();

                    // pass the column that should contain the result
                    Intent pick = new Intent(SmartGroupEditorActivity.this, SmartGroupRuleConfigureActivity.class);
                    // The row's key goes out as "cookie" and the current rule as "rule"; 119 is
                    // the request code for the rule screen.
                    pick.putExtra("cookie", (String) rowView.mInfo.mKey);
                    pick.putExtra("rule", model.getAsString(VIRTUAL_PREDICATE_OTHER));

                    startActivityForResult(pick, 119);
                }

                @Override
                public void onActivityResult(ParcelableEntity editEntity, FieldInfo info, Bundle extras,
                        Uri action) {
                    // The "rule" extra replaces the rule key directly in the edit entity, and
                    // notifyDataSetChanged makes init redraw the row text from it.
                    editEntity.getEntityValues().put(VIRTUAL_PREDICATE_OTHER, extras.getString("rule"));
                    SmartGroupEditorAdapter.this.notifyDataSetChanged();
                }
            });

            mFields.add(info);
        }
    }
}
