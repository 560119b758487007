/*
 * Backs the predicate editing list with two or three rows: property, comparison, and, for binary
 * predicates, the value. One row at a time is active. The active row is a
 * CurrentPredicateFieldListItemView picker, or a single shared EditText for string values; the
 * other rows are labels showing the predicate's text or a placeholder. Tapping a row makes it
 * active, except for a non-interval date value, which starts DateTimeSelectionActivity instead.
 * When a picker reports a settled change, the fields that depend on it are cleared and the list is
 * rebuilt.
 */
package com.gardaza.controls.sg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

/**
 * List adapter for {@link SmartGroupPredicateConfigureActivity}.
 */
public class SmartGroupPredicateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, CurrentPredicateFieldListItemView.PredicateFieldChangeListener
{
    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_ACTIVE = 1;
    public static final int TYPE_EDIT_TEXT = 2;
    /**
     * Returned by getViewTypeCount so the list keeps separate recycle pools, and a label view is
     * never handed to the picker branch as convertView.
     */
    public static final int _TYPES = 3;

	/**
	 * These double as row positions and as the field index passed to setField.
	 */
	public static final int POS_LEFT = 0;
	public static final int POS_OPERATOR = 1;
	public static final int POS_RIGHT = 2;
	
	SmartGroupPredicateConfigureActivity mParent;
	int mActivePosition;
	/**
	 * A single instance is reused and never comes from convertView, so typed text survives
	 * rebinding.
	 */
	FieldEditText mEditText;
	
	Handler mHandler = new Handler();

	public SmartGroupPredicateAdapter(SmartGroupPredicateConfigureActivity parent)
	{
		mParent = parent;
		mActivePosition = POS_LEFT;
		mEditText = new FieldEditText(mParent);
	}
	
	public void refresh()	{ notifyDataSetChanged(); }
	
	@Override
	public boolean isEnabled(int position) { return position != mActivePosition; }
	@Override
	public int getCount()
	{
		if (mParent.mPredicate.isBinary())
		{
			// Binary predicates get all three rows; otherwise only property and operator are
			// shown.
			return POS_RIGHT + 1;
		}
		return POS_RIGHT;
	}
	@Override
	public Object getItem(int position)	{ return position; }
	@Override
	public long getItemId(int position)	{ return 0; }
	@Override
	public int getViewTypeCount()		{ return _TYPES; }
	@Override
	public int getItemViewType(int position)
	{
		if (position == mActivePosition)
		{
		    if (position == POS_RIGHT && mParent.mPredicate.isString())
		    {
		        return TYPE_EDIT_TEXT;
		    }
		    return TYPE_ACTIVE;
		}
		else
		{
			return TYPE_REGULAR;
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		if (position == mActivePosition)
		{
		    if (position == POS_RIGHT && mParent.mPredicate.isString())
		    {
		        v = mEditText;
		        mEditText.requestFocus();
		    }
		    else
		    {
    			if (convertView == null)
    			{
    				convertView = new CurrentPredicateFieldListItemView(mParent, this);
    			}
    			((CurrentPredicateFieldListItemView) convertView).setField(mParent.mPredicate, mActivePosition);
    			v = convertView;
		    }
		}
		else
		{
			if (convertView == null)
			{
				convertView = new FieldLabelView(mParent);
			}
			CharSequence label = null;
			switch (position)
			{
			case POS_LEFT:
				label = mParent.mPredicate.getDisplayLeft(mParent);
				break;
			case POS_OPERATOR:
				label = mParent.mPredicate.getDisplayOperator(mParent);
				break;
			case POS_RIGHT:
				label = mParent.mPredicate.getEditDisplayRight(mParent);
				break;
			}
			// Placeholder rows (null label) and filled rows use different theme colors.
			int color = ThemePrefs.getInstance(mParent).getColor((label == null) ? 7 : 4);
			FieldLabelView v2 = (FieldLabelView) convertView;
			v2.setTextColor(color);
			if (label == null)
			{
				switch (position)
				{
				case POS_LEFT:
					v2.setText(R.string.label_sg_property);
					break;
				case POS_RIGHT:
					v2.setText(R.string.label_sg_value);
					break;
				default:
					v2.setText(R.string.label_sg_comparison_type);
					break;
				}
			}
			else
			{
				v2.setText(label);
			}
			v = convertView;
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// Only the value row of a date predicate that is not in interval-editing mode opens the
		// date picker; every other tap switches the active row.
		if ((position != POS_RIGHT) || (!mParent.mPredicate.isDate()) || (mParent.mPredicate.isEditDateInterval()))
		{
			if (mActivePosition != position)
			{
				mActivePosition = position;
				// Preloads the text box with the current value. The parent and visibility check in
				// onTextChanged keeps this from being written back while the box is detached.
				mEditText.setText(mParent.mPredicate.getRight());
				notifyDataSetChanged();
			}
		}
		else
		{
			Intent intent = new Intent(mParent, DateTimeSelectionActivity.class);
			intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_TIME_PICKER);
			long date = mParent.mPredicate.getRightAsDate();
			// A stored date of 0 counts as unset, so the picker opens at the current time.
			if (date == 0)
			{
				date = System.currentTimeMillis();
			}
			intent.putExtra("date1", date);
			// The activity's onActivityResult matches 112 and stores the picked date.
			mParent.startActivityForResult(intent, 112);
		}
	}

    @Override
    public void onFieldChanged(CurrentPredicateFieldListItemView fieldView, boolean changing)
    {
        // Mid-scroll reports are ignored; the picker sends a final changing=false report once the
        // scroll settles.
        if (changing)
        {
            return;
        }
        switch (fieldView.mIndex)
        {
        // A new property invalidates the operator and value, and a new operator invalidates the
        // value; a value change only refreshes. For example, switching property nulls both, and
        // the rebuilt operator picker then selects its first entry.
        case POS_LEFT:
            mParent.mPredicate.setOperator(null);
            mParent.mPredicate.setRight(null);
            break;
            
        case POS_OPERATOR:
            mParent.mPredicate.setRight(null);
            break;
        }
        notifyDataSetChanged();
    }

    private class FieldEditText extends EditText
    {
        public FieldEditText(Context context)
        {
            super(context);
            final int borderSize = Utils.scale(context, 4);

            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            setGravity(Gravity.CENTER);
            setPadding(0, borderSize, 0, borderSize);
        }
        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
        {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            // Writes back only for string predicates while the box is attached and visible; empty
            // or null text is stored as "".
            if (SmartGroupPredicateAdapter.this.mParent.mPredicate.isString() && (getParent() != null) && (getVisibility() == View.VISIBLE))
            {
                if (!TextUtils.isEmpty(text))
                {
                    SmartGroupPredicateAdapter.this.mParent.mPredicate.setRight(text.toString());
                }
                else
                {
                    SmartGroupPredicateAdapter.this.mParent.mPredicate.setRight("");
                }
            }
        }
    }

    private class FieldLabelView extends TextView
    {
        public FieldLabelView(Context context)
        {
            super(context);
            final int borderSize = Utils.scale(context, 4);
            
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            setGravity(Gravity.CENTER);
            setPadding(0, borderSize, 0, borderSize);
        }
    }
}
