/*
 * Lets the user choose which fields are shown: it lists comma-separated field names as checkable
 * rows, each backed by a boolean preference in which true means hidden. onCreate reads the names
 * from saved state or the launching intent, and onSaveInstanceState writes them back under the
 * same key. Each row reads and writes its own preference directly. The check-all and uncheck-all
 * menu commands write every field's preference and then make the adapter rebind its rows.
 */
package com.gardaza.controls.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.gardaza.R;
import com.gardaza.controls.IconCheckMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;

public class FieldListEditActivity extends ActionBarListActivity {
    
    FieldListAdapter mAdapter;
    String[] mFields;
    Prefs mPrefs;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = Prefs.getInstance(this);
        
        mActionBar.setCompactMode(true);
        mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
        mActionBar.addTitleButton(R.string.title_field_list);
        mActionBar.setMenu(new int[]{R.string.menu_check_all, R.string.menu_uncheck_all},
                new int[] { CMD_MENU_CHECK_ALL, CMD_MENU_UNCHECK_ALL });
        
        int i = mActionBar.enableLandscapePadding(true);
        // Side padding is three times the value returned by enableLandscapePadding, so a return of
        // 4 gives 12 on each side.
        mContainer.setPadding(3*i, 0, 3*i, 0);
        
        // Saved state wins so the list survives recreation; on first launch the intent extras must
        // carry a "fields" string.
        Bundle b = savedInstanceState;
        if (b == null)
            b = getIntent().getExtras();
        
        String fields = b.getString("fields");
        // For "a,b" this gives ["a","b"]; an empty string gives an empty array and so an empty
        // list.
        mFields = TextUtils.split(fields, "," );
        
        mAdapter = new FieldListAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Joining with commas reverses the split in onCreate, as long as no field name itself
        // contains a comma.
        outState.putString("fields", TextUtils.join(",", mFields));
        super.onSaveInstanceState(outState);
    }
    
    private static final int CMD_MENU_CHECK_ALL = 6100;
    private static final int CMD_MENU_UNCHECK_ALL = 6101;

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {

            @Override
            public void itemSelected(int command) {
                switch (command) {
                case CMD_MENU_CHECK_ALL:
                case CMD_MENU_UNCHECK_ALL:
                    // a stored true means the field is hidden (shown unchecked)
                    boolean hide = command == CMD_MENU_UNCHECK_ALL;
                    for (String field : mFields)
                        mPrefs.setBoolean(field, hide);
                    // Rows keep their checkbox state until rebound, and rebinding calls setField,
                    // which reads the values just written.
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
            
        };
    }
    
    private class FieldListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFields.length;
        }

        @Override
        public Object getItem(int position) {
            return mFields[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast works because this adapter only ever creates FieldView rows for the list to
            // recycle.
            FieldView v = (FieldView) convertView;
            if (v == null)
                v = new FieldView(FieldListEditActivity.this);
            
            String field = (String) getItem(position);
            v.setField(field);
            
            return v;
        }
        
    }
    
    private class FieldView extends IconCheckMenuListItem {

        String mField;
        
        public FieldView(Context context) {
            super(context, null, mContentView);

            mMenu.setVisibility(View.GONE);
            mIcon.setVisibility(View.GONE);
            mName.setPadding(Utils.scale(context, 4.0f), 0, 0, 0);
            
            // The listener is attached once per view, and each write goes to whatever field is
            // bound at that moment. setField assigns mField before calling setChecked, so a change
            // fired during rebinding writes back the value just read for the new field.
            mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    mPrefs.setBoolean(mField, !isChecked);
                }
                
            });
        }
        
        public void setField(String field) {
            mField = field;
            
            mName.setText(Prefs.getFieldLabel(mField));
            mCheck.setChecked(!mPrefs.getBoolean(mField));
        }

        /**
         * The row menu is hidden, so it has no labels or commands and gets a listener that adds no
         * handling.
         */
        @Override
        public int[] getMenuLabels() {
            return null;
        }

        @Override
        public int[] getMenuCommands() {
            return null;
        }

        @Override
        public PopupEngine.MenuListener getMenuListener() {
            return new PopupEngine.BasicMenuListener();
        }
        
    }
}
