/*
 * Activity that edits the parts of a structured contact name passed in the launching intent and
 * returns the edited entity to the caller instead of storing it. The entity arrives as the "model"
 * extra, and an optional "cookie" string travels with it. The cookie is kept across recreation
 * through the saved state and copied unchanged into the result. verify and doSave accept every
 * entity without touching storage, which leaves setOkResult to hand back the model.
 */
package com.gardaza.mainview.editors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.initializers.LabelEditTextInitializer;
import com.gardaza.prefs.ThemePrefs;

public class ContactNameEditorActivity extends BaseEditorActivity
{
    // Members
    String mCookie;
    LinearLayout mParent;
    ScrollView mScroller;

    //----------------------------------------------------------------------
    // prepareMenuListener
    //----------------------------------------------------------------------
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
        // A plain listener with no item handling; onCreate hides the menu in any case.
        return new PopupEngine.BasicMenuListener();
    }

    //----------------------------------------------------------------------
    // onCreate
    //----------------------------------------------------------------------
    @Override
    public void onCreate
        (
            Bundle savedInstanceState
        )
    {
        // Init
        super.onCreate(savedInstanceState);
        ThemePrefs.getInstance(this);

        // Init
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            // The cookie is optional and stays null when it is absent.
            if (intent.hasExtra("cookie"))
                mCookie = intent.getStringExtra("cookie");
            // The model extra must hold the entity; the clone made right after is the unchanged
            // copy kept in mInitialEntity.
            initAdapter((ParcelableEntity) intent.getParcelableExtra("model"));
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
        else if (savedInstanceState.containsKey("cookie"))
            mCookie = savedInstanceState.getString("cookie");
        // Runs on both fresh starts and recreation, so this editor never shows its menu.
        mActionBar.hideMenu();
    }

    //----------------------------------------------------------------------
    // onSaveInstanceState
    //----------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState
        (
            Bundle outState
        )
    {
        // Only a non-null cookie is stored, which matches the containsKey check used when
        // restoring.
        if (mCookie != null)
            outState.putString("cookie", mCookie);
        super.onSaveInstanceState(outState);
    }

    //----------------------------------------------------------------------
    // initAdapter
    //----------------------------------------------------------------------
    @Override
    protected void initAdapter
        (
            ParcelableEntity entity
        )
    {
        // Initialize editor and action bar
        mAdapter = new ContactNameEditorAdapter(entity);
        initViews();
    }

    //----------------------------------------------------------------------
    // verify
    //----------------------------------------------------------------------
    @Override
    protected int verify
        (
            ParcelableEntity entity
        )
    {
        // Every entry is accepted, including a name with all parts empty.
        return 0;
    }

    //----------------------------------------------------------------------
    // doSave
    //----------------------------------------------------------------------
    @Override
    protected boolean doSave
        (
            ParcelableEntity entity
        )
    {
        // Nothing is stored here; the caller receives the entity through the result.
        return true;
    }

    //----------------------------------------------------------------------
    // setOkResult
    //----------------------------------------------------------------------
    @Override
    protected void setOkResult
        (
            ParcelableEntity entity
        )
    {
        // The result carries the cookie, if there is one, and the edited entity under the same
        // extra names the intent used.
        Intent intent = new Intent();
        if (mCookie != null)
            intent.putExtra("cookie", mCookie);
        intent.putExtra("model", entity);
        setResult(Activity.RESULT_OK, intent);
    }

    //****************************************************************************
    // ContactNameEditorAdapter
    //****************************************************************************
    class ContactNameEditorAdapter extends BaseEditorAdapter
    {
        //------------------------------------------------------------------
        // Constructor
        // Hook up all the fields
        //------------------------------------------------------------------
        public ContactNameEditorAdapter
            (
                ParcelableEntity entity
            )
        {
            // Five text fields in name order, each keyed by its contact-name column and set to
            // capitalise each word.
            super(ContactNameEditorActivity.this, entity);

            mFields.add(new FieldInfo(ContactNameEditorActivity.this.getString(R.string.label_prefix),
                                      StructuredName.PREFIX,
                                      FieldInfo.TYPE_EDIT)
                                      .setCustomInitializer(new LabelEditTextInitializer()
                                                                       .setTextFlags(InputType.TYPE_CLASS_TEXT |
                                                                                     InputType.TYPE_TEXT_FLAG_CAP_WORDS)) );

            mFields.add(new FieldInfo(ContactNameEditorActivity.this.getString(R.string.label_given_name),
                                      StructuredName.GIVEN_NAME,
                                      FieldInfo.TYPE_EDIT)
                                      .setCustomInitializer(new LabelEditTextInitializer()
                                                                       .setTextFlags(InputType.TYPE_CLASS_TEXT |
                                                                                     InputType.TYPE_TEXT_FLAG_CAP_WORDS)) );

            mFields.add(new FieldInfo(ContactNameEditorActivity.this.getString(R.string.label_middle_name),
                                      StructuredName.MIDDLE_NAME,
                                      FieldInfo.TYPE_EDIT)
                                      .setCustomInitializer(new LabelEditTextInitializer()
                                                                       .setTextFlags(InputType.TYPE_CLASS_TEXT |
                                                                                     InputType.TYPE_TEXT_FLAG_CAP_WORDS)) );

            mFields.add(new FieldInfo(ContactNameEditorActivity.this.getString(R.string.label_family_name),
                                      StructuredName.FAMILY_NAME,
                                      FieldInfo.TYPE_EDIT)
                                      .setCustomInitializer(new LabelEditTextInitializer()
                                                                       .setTextFlags(InputType.TYPE_CLASS_TEXT |
                                                                                     InputType.TYPE_TEXT_FLAG_CAP_WORDS)) );

            mFields.add(new FieldInfo(ContactNameEditorActivity.this.getString(R.string.label_suffix),
                                      StructuredName.SUFFIX,
                                      FieldInfo.TYPE_EDIT)
                                      .setCustomInitializer(new LabelEditTextInitializer()
                                                                       .setTextFlags(InputType.TYPE_CLASS_TEXT |
                                                                                     InputType.TYPE_TEXT_FLAG_CAP_WORDS)) );
        }
    }
}
