/*
 * Edits a list of contact data entries of one mimetype and returns them to the caller through the
 * activity result. The list, the mimetype and an optional cookie arrive in the intent extras, or
 * in the saved state after a restore, under the same keys. init stores them and builds the adapter
 * that fills the container. The Done button drops entries whose DATA1 is empty, puts the list back
 * into result extras under those keys and finishes. Cancel finishes with RESULT_CANCELED.
 */
package com.gardaza.controls.contact;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.R;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarActivity;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class ContactDataEditActivity extends ActionBarActivity {

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() { return new PopupEngine.BasicMenuListener(); }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add our buttons manually
        mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }));
        // The Done handler walks backwards so that removing an entry does not shift the entries
        // not yet checked. The cookie is echoed back only when one was supplied.
        mActionBar.replaceMenu(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Bundle extras = new Bundle();
                        for (int i = mData.size() - 1; i >= 0; i--)
                            if (TextUtils.isEmpty(mData.get(i).getAsString(ContactsContract.Data.DATA1)))
                                mData.remove(i);
                        extras.putParcelableArrayList("data", mData);
                        extras.putString("type", mMimetype);
                        if (mCookie != null)
                            extras.putString("cookie", mCookie);
                        intent.putExtras(extras);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }));

        // On a restore, onRestoreInstanceState calls init from the saved bundle instead. The
        // empty-item default applies only on first creation, so a restored empty list stays empty.
        if (savedInstanceState == null) {
            init(getIntent().getExtras());
            if (mData.size() == 0)
                mAdapter.newItem(); // Default to an empty item on creation
        }
	}

    /**
     * Requires init to have set mMimetype; the same holds for isEvent.
     */
    public boolean isAddress() {
        return mMimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
    }

    public boolean isEvent() {
        return mMimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
    }


    // ======== Fields ============================================================================
    String mMimetype, mCookie;
    /**
     * Shared with the adapter and its row views, which edit its ContentValues in place.
     */
    ArrayList<ContentValues> mData;
    AdapterContactData mAdapter;


    /**
     * Expects the keys "type" and "data". "cookie" is optional. The adapter must exist before
     * initViews asks it for rows.
     */
    private void init(Bundle extras) {
        mMimetype = extras.getString("type");
        if (extras.containsKey("cookie"))
            mCookie = extras.getString("cookie");
        mData = extras.getParcelableArrayList("data");
        mAdapter = new AdapterContactData(this);
        initViews();
    }

    protected void initViews() {
        initViews(false);
    }

    /**
     * Adds one view per adapter row, with a one-unit separator after each row when addSeparator is
     * true.
     */
    protected void initViews(boolean addSeparator) {
        final int separatorColor = ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_SEPARATORS);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mContainer.addView(mAdapter.getView(i, null, null));
            if (addSeparator)
                mContainer.addView(Utils.getSeparatorView(this, separatorColor, 1));
        }
    }

    @Override
    public void showProgress() {
        // Doesn't do anything
    }


    @Override
    public void hideProgress() {
        // Doesn't do anything
    }

    // ======== Save instance state ===============================================================
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        init(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the same keys that init reads, so a restored activity rebuilds from the list as it
     * was edited.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCookie != null)
            outState.putString("cookie", mCookie);
        outState.putString("type", mMimetype);
        outState.putParcelableArrayList("data", mData);
        super.onSaveInstanceState(outState);
    }
}
