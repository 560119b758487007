/*
 * Edits one attendee entity through a name field and an email field, then hands the edited entity
 * back to the launching screen. On a fresh launch the entity arrives under "model" in the Intent
 * and is wrapped in an adapter that drives the views. The "cookie" string and "templateEdit" flag
 * are carried across recreation in the saved-instance Bundle. An empty email blocks the result,
 * and the cookie is echoed back unchanged with the model.
 */
package com.gardaza.mainview.editors;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.initializers.LabelEditTextInitializer;

public class AttendeeEditorActivity extends BaseEditorActivity {

    LinearLayout mParent;
    ScrollView mScroller;
    boolean mTemplateEdit;
    String mCookie;

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh launch reads the Intent and takes the initial snapshot; on recreation just
        // the two flags are read back here.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            mTemplateEdit = i.getBooleanExtra("templateEdit", false);
            if (i.hasExtra("cookie"))
                mCookie = i.getStringExtra("cookie");
            initAdapter((ParcelableEntity) i.getParcelableExtra("model"));
            // Builds a separate ParcelableEntity from the adapter's entity and keeps it as the
            // starting state.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        } else {
            mTemplateEdit = savedInstanceState.getBoolean("templateEdit", false);
            if (savedInstanceState.containsKey("cookie"))
                mCookie = savedInstanceState.getString("cookie");
        }
        mActionBar.hideMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCookie != null)
            outState.putString("cookie", mCookie);
        outState.putBoolean("templateEdit", mTemplateEdit);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initAdapter(ParcelableEntity item) {
        // initViews is called only after mAdapter has been assigned.
        mAdapter = new AttendeeEditorAdapter(item);
        initViews();
    }

    class AttendeeEditorAdapter extends BaseEditorAdapter {

        public AttendeeEditorAdapter(ParcelableEntity item) {
            super(AttendeeEditorActivity.this, item);
            mFields.add(new FieldInfo(getString(R.string.label_name), "attendeeName", FieldInfo.TYPE_EDIT)
                    .setCustomInitializer(new LabelEditTextInitializer()
                            .setTextFlags(InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                    | InputType.TYPE_CLASS_TEXT)));
            mFields.add(new FieldInfo(getString(R.string.label_email), "attendeeEmail", FieldInfo.TYPE_EDIT)
                    .setCustomInitializer(new LabelEditTextInitializer()
                            .setTextFlags(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)));
        }
    }

    @Override
    protected int verify(ParcelableEntity item) {
        // Returns a string resource id, with 0 meaning valid; an email of "" or a missing value
        // gives error_attendee_email_empty, while an empty name is accepted.
        if (TextUtils.isEmpty(item.getEntityValues().getAsString("attendeeEmail")))
            return R.string.error_attendee_email_empty;
        return 0;
    }

    @Override
    protected void setOkResult(ParcelableEntity model) {
        Intent data = new Intent();
        // The cookie goes back only when the launch supplied one.
        if (mCookie != null)
            data.putExtra("cookie", mCookie);
        data.putExtra("model", model);
        setResult(RESULT_OK, data);
    }

    @Override
    protected boolean doSave(ParcelableEntity model) {
        // No storage happens here, and success is always reported.
        return true;
    }
}
