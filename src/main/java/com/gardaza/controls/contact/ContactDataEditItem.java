/*
 * Provides the inflated editor row for one contact data entry: a value field or a date picker, a
 * type selector, a custom label field and a delete button. init wires the child views for a
 * mimetype and must run before setData. setData loads a ContentValues into the widgets, and
 * updateData writes the widget state back into it. Every widget change calls the listener's
 * onDataChanged, which the adapter answers by calling updateData on the selected entry. This round
 * trip is how edits reach the list.
 */
package com.gardaza.controls.contact;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.utils.PIContactsContractUtils;

import java.util.Collection;
import java.util.Locale;

public class ContactDataEditItem extends RelativeLayout {

    public ContactDataEditItem(Context context) {
        super(context);
    }

    public ContactDataEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactDataEditItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ======== Listener template interface =======================================================
    public interface EditChangeListener {
        public void onDataChanged(ContactDataEditItem view);
        public void onDeleteCurrent(ContactDataEditItem view);
    }

    // ======== Local access methods ==============================================================
    public void init(String mimetype, final EditChangeListener listener) {
        mMimetype = mimetype;
        mListener = listener;

        Context context = getContext();
        ThemePrefs theme = ThemePrefs.getInstance(context);

        // Add implementation-specific handlers
        EditText edit = (EditText)findViewById(R.id.edit);
        edit.setInputType(PIContactsContractUtils.getInputFlags(mMimetype));
        if (Prefs.getInstance(context).getBoolean("appDarkBgFix")) {
            edit.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT));
            edit.setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN));
        }
        // Fires on every keystroke so that the stored entry tracks the text as it is typed.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListener.onDataChanged(ContactDataEditItem.this);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        if (mMimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
            edit.setMinLines(3);
        // Special handling for events
        boolean isEvent = mMimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        edit.setVisibility(isEvent ? View.GONE : View.VISIBLE);
        findViewById(R.id.datePicker).setVisibility(isEvent ? View.VISIBLE : View.GONE);

        // Set up the custom label text handler
        edit = (EditText)findViewById(R.id.editCustom);
        if (Prefs.getInstance(context).getBoolean("appDarkBgFix")) {
            edit.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT));
            edit.setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN));
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListener.onDataChanged(ContactDataEditItem.this);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Set up our type selector button and list
        Collection<Integer> types = PIContactsContractUtils.getAllTypeIds(getContext(), mMimetype);
        mTypeIds = new Integer[types.size()];
        types.toArray(mTypeIds);

        Button button = (Button)findViewById(R.id.buttonType);
        button.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.title_select_type);
                builder.setItems(PIContactsContractUtils.getAllTypes(context, mMimetype),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped label's position, mapped to its type id through
                        // mTypeIds.
                        mSelectedType = mTypeIds[which];
                        dialog.dismiss();
                        updateButton();
                        mListener.onDataChanged(ContactDataEditItem.this);
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
            }
        });


        ImageButton buttonImg = (ImageButton)findViewById(R.id.buttonDelete);
        buttonImg.setBackgroundDrawable(theme.getButtonBg());
        buttonImg.setColorFilter(theme.getColor(ThemePrefs.COLOR_ICONS));
        buttonImg.setFocusable(false);
        buttonImg.setMinimumHeight(0);
        buttonImg.setMinimumWidth(0);
        buttonImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDeleteCurrent(ContactDataEditItem.this);
            }
        });
    }

    /**
     * Shows the selected type's label. The custom label field is visible only for TYPE_CUSTOM.
     */
    private void updateButton() {
        ((Button)findViewById(R.id.buttonType)).setText(
                PIContactsContractUtils.dataTypeToStringId(mMimetype, mSelectedType));
        ((EditText)findViewById(R.id.editCustom)).setVisibility(
                (mSelectedType == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) ?
                        View.VISIBLE : View.GONE);
    }

    // ======== Data methods ======================================================================
    public void setData(ContentValues data) {
        // setText below fires the text watchers, so updateData must skip writes until all fields
        // hold the new entry's values.
        mSetDataInProgress = true;
        // Set up our default shared display fields
        if (data.get(ContactsContract.Data.DATA2) != null)
            mSelectedType = data.getAsInteger(ContactsContract.Data.DATA2);
        else
            mSelectedType = mTypeIds[0];
        updateButton();
        // Set up date picker or edit field
        String dateString = data.getAsString(ContactsContract.CommonDataKinds.Event.DATA1);
        DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        if (datePicker.getVisibility() == View.VISIBLE) {
            Time time = new Time();
            time.setToNow();
            mKeepStoredDate = false;
            // Starts at today so that an empty or unparsable date still shows a valid picker
            // value.
            datePicker.init(time.year, time.month,
                    time.monthDay, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    mKeepStoredDate = false;
                    mListener.onDataChanged(ContactDataEditItem.this);
                }
            });
            // Expects "yyyy-MM-dd". For example, "1985-07-14" gives y=1985, m=6 (zero-based) and
            // d=14. A shorter or non-numeric string throws, and the stored text is then kept.
            if (!TextUtils.isEmpty(dateString)) {
                try {
                    int y = Integer.parseInt(dateString.substring(0, 4));
                    int m = Integer.parseInt(dateString.substring(5, 7)) - 1;
                    int d = Integer.parseInt(dateString.substring(8, 10));

                    datePicker.updateDate(y, m, d);
                } catch (Exception e) {
                    mKeepStoredDate = true;
                }
            }
        } else {
            EditText data1EditText = ((EditText)findViewById(R.id.edit));
            data1EditText.setText(dateString);
            data1EditText.setSelection(data1EditText.getText().length());
        }

        // Set up data3
        EditText customEditText = ((EditText)findViewById(R.id.editCustom));
        customEditText.setText(data.getAsString(ContactsContract.Data.DATA3));
        customEditText.setSelection(customEditText.getText().length());
        // Finally, indicate we're done
        mSetDataInProgress = false;
        // Pushes the loaded state back once, now that the in-progress flag is cleared.
        mListener.onDataChanged(this); // Make sure to update the view
    }

    /**
     * Ignored while setData is filling the widgets.
     */
    public void updateData(ContentValues data) {
        if (mSetDataInProgress)
            return;
        data.put(ContactsContract.Data.DATA2, mSelectedType);
        
        // Set the text of event or other value
        DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        // For example, picker values 1985, month 6 and day 14 become "1985-07-14". Locale.US keeps
        // the digits ASCII. An unparsed stored date is left untouched until the user changes the
        // picker.
        if (datePicker.getVisibility() == View.VISIBLE) {
            int d = datePicker.getDayOfMonth();
            int m = datePicker.getMonth() + 1;
            int y = datePicker.getYear();
            if (!mKeepStoredDate)
                data.put(ContactsContract.CommonDataKinds.Event.DATA1,
                        String.format(Locale.US, "%04d-%02d-%02d", y, m, d));
        } else
            data.put(ContactsContract.CommonDataKinds.Event.DATA1,
                    ((EditText) findViewById(R.id.edit)).getText().toString());

        // Always update the custom type string, even if it isn't visible
        data.put(ContactsContract.Data.DATA3, ((EditText)findViewById(R.id.editCustom)).getText().toString());
    }


    // ======== Fields ============================================================================
    String mMimetype;
    Integer[] mTypeIds;
    /**
     * Type id written to DATA2, taken from DATA2 or from the type dialog.
     */
    int mSelectedType;
    boolean mSetDataInProgress;
    // Set when the stored date could not be shown; the stored value stays until the user picks a date.
    boolean mKeepStoredDate;

    /**
     * Set by init. The text watchers and buttons call it, so init must run before any user input.
     */
    EditChangeListener mListener;
}
