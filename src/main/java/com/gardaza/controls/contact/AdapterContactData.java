/*
 * Drives the contact-data editor's rows from the parent activity's shared mData list, with one
 * extra trailing row that holds an add button. mCurrentIndex marks the single entry shown as an
 * editable row, and every other entry gets a read-only DataItemView. Instead of relying on a
 * ListView, notifyDataSetChanged empties the activity's container and rebuilds each row through
 * getView. Edit, delete and click callbacks from the row views change mData or mCurrentIndex and
 * then trigger that rebuild.
 */
package com.gardaza.controls.contact;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class AdapterContactData extends BaseAdapter implements CurrentDataItemView.DataChangeListener,
        DataItemView.OnDeleteListener, ContactDataEditItem.EditChangeListener {

    /**
     * Starts with no entry selected (-1), so every data row begins read-only until one is clicked
     * or added.
     */
    public AdapterContactData(ContactDataEditActivity parent) {
        mParent = parent;
        mCurrentIndex = -1;
        mInflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ======== BaseAdapter methods ===============================================================

    @Override
    public int getViewTypeCount() {
        return _TYPE_COUNT;        
    }

    /**
     * Positions past the data list map to the add row. For example, with 2 entries, positions 0
     * and 1 are data rows and position 2 is TYPE_NEW.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < mParent.mData.size()) {
            if (position == mCurrentIndex)
                return TYPE_CURRENT;
            else
                return TYPE_ITEM;
        } else {
            return TYPE_NEW;
        }
    }

    /**
     * The row being edited is disabled so that taps inside it are not handled as row clicks.
     */
    @Override
    public boolean isEnabled(int position) {
    	return (getItemViewType(position) != TYPE_CURRENT);
    }    
    
    @Override
    public int getCount() {
    	return mParent.mData.size() + 1; // One extra entry for the "add" button
    }
    
    @Override
    public Object getItem(int position) {
        if (position < mParent.mData.size())
            return mParent.mData.get(position);
        else
            return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is null when called from notifyDataSetChanged or initViews, so those callers
     * always get a new view. A reused view skips creation and only receives new data through the
     * casts below.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object data = getItem(position);
        View ret = convertView;

        if (ret == null) {
            // If this occurs at the end (where we add a new item), return a button
            if (data == null) {
                final int padding = Utils.scale(mParent, 4);
                ImageButton button = new ImageButton(mParent);
                button.setBackgroundDrawable(ThemePrefs.getInstance(mParent).getButtonBg());
                button.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
                button.setPadding(0, padding, 0, padding);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newItem();
                    }
                });
                ret = button;
            } else if (data instanceof ContentValues) {
                if (position == mCurrentIndex) {
                    // The inflated layout must contain the child ids that init looks up, and init
                    // must run before setData because setData reads the type ids that init loads.
                    ContactDataEditItem item = (ContactDataEditItem)mInflater.inflate(R.layout.contact_data_edit_item, null);
                    item.init(mParent.mMimetype, this);
                    ret = item;
                } else
                    ret = new DataItemView(mParent, this);
            }
        }
        // Setup our data
        if (data != null && data instanceof ContentValues) {
            ContentValues values = (ContentValues)data;
            if (position == mCurrentIndex) {
                // Picks the setData overload by the view's class, since the current row may be
                // either kind of editable view.
                if (ret instanceof CurrentDataItemView)
                    ((CurrentDataItemView)ret).setData(values);
                else
                    ((ContactDataEditItem)ret).setData(values);
            } else
                ((DataItemView)ret).setData(values);
        }
            

        return ret;
    }

    /**
     * Rebuilds the container from position 0 upward. Exceptions are logged, and the base
     * notification still runs afterwards.
     */
    @Override
    public void notifyDataSetChanged() {
        try {
            mParent.getContainer().removeAllViews();
            for (int i = 0; i < getCount(); i++)
                mParent.getContainer().addView(getView(i, null, null), i);
        } catch (Exception e) {
            PI.log(e);
        }
        super.notifyDataSetChanged();
    }

    
    // ======== Fields ============================================================================
    ContactDataEditActivity mParent;
    /**
     * Index into mParent.mData of the entry shown for editing, or -1 when none is.
     */
    int mCurrentIndex;
    LayoutInflater mInflater;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_CURRENT = 1;
    private static final int TYPE_NEW = 2;
    private static final int _TYPE_COUNT = 3;

    // ======== DataItemView listeners ============================================================
    @Override
    public void onDataChanged(CurrentDataItemView item) {
        // The bounds check keeps an edit from being written when nothing is selected or after the
        // list has shrunk. Otherwise the view copies its fields into the selected ContentValues.
        if (mCurrentIndex >= 0 && mCurrentIndex < mParent.mData.size())
            item.updateData(mParent.mData.get(mCurrentIndex));
    }

    @Override
    public void onDeleteCurrent(CurrentDataItemView view) {
        mParent.mData.remove(mCurrentIndex);
        mCurrentIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Deletes the entry that the read-only row holds. For example, if the current index is 3 and
     * entry 1 is deleted, the current index drops to 2 so it still points at the same entry.
     */
    @Override
    public void onDelete(ContentValues item) {
        // Find this exact entry by identity, since other entries may hold equal values.
        int index = -1;
        for (int i = 0; i < mParent.mData.size(); i++) {
            if (mParent.mData.get(i) == item) {
                index = i;
                break;
            }
        }
        // Do the actual delete (slow but simple)
        if (index >= 0)
            mParent.mData.remove(index);
        // Adjust indexes for anything after
        if (mCurrentIndex != -1 && mCurrentIndex > index)
            mCurrentIndex--;
        notifyDataSetChanged();
    }

    /**
     * indexOf matches by equality, so the first entry equal to item is chosen. The rebuild happens
     * only when the selection actually changes.
     */
    @Override
    public void onClick(ContentValues item) {
        int index = mParent.mData.indexOf(item);
        if (index != mCurrentIndex) {
            mCurrentIndex = index;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Tags the new entry with the editor's mimetype, appends it and makes it current, so the
     * rebuild shows it as an edit row just above the add button.
     */
    public void newItem() {
        ContentValues newOne = new ContentValues();
        newOne.put(ContactsContract.Data.MIMETYPE, mParent.mMimetype);
        mParent.mData.add(newOne);
        mCurrentIndex = mParent.mData.size() - 1;
        notifyDataSetChanged();
    }

    @Override
    public void onDataChanged(ContactDataEditItem item) {
        if (mCurrentIndex >= 0 && mCurrentIndex < mParent.mData.size())
            item.updateData(mParent.mData.get(mCurrentIndex));
    }

    /**
     * Removes the edited entry and clears the selection, in the same way as the other
     * onDeleteCurrent overload.
     */
    @Override
    public void onDeleteCurrent(ContactDataEditItem view) {
        mParent.mData.remove(mCurrentIndex);
        mCurrentIndex = -1;
        notifyDataSetChanged();
    }
}
