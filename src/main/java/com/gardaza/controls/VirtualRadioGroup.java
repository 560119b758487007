package com.gardaza.controls;

import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Radio behaviour over compound buttons that may sit anywhere in the view tree: checking one
 * unchecks the others. Only a user's check reaches the listener; checkControl is silent.
 */
public class VirtualRadioGroup implements CompoundButton.OnCheckedChangeListener {

	public interface SelectionListener {
		/**
		 * Called before the checked control changes, while getCheckedControl still gives the old id.
		 */
		public void beforeRadioSelected();

		public void radioSelected(int id);
	}

	ArrayList<CompoundButton> mControls = new ArrayList<CompoundButton>();
	ArrayList<Integer> mIds = new ArrayList<Integer>();
	SelectionListener mListener;
	int mCheckedId = -1;
	boolean mUpdating;

	public VirtualRadioGroup(SelectionListener listener) {
		mListener = listener;
	}

	public void addControl(CompoundButton control, int id) {
		mControls.add(control);
		mIds.add(id);
		mUpdating = true;
		control.setChecked(id == mCheckedId);
		mUpdating = false;
		control.setOnCheckedChangeListener(this);
	}

	public void checkControl(int id) {
		mCheckedId = id;
		mUpdating = true;
		for (int i = 0; i < mControls.size(); i++) {
			mControls.get(i).setChecked(mIds.get(i) == id);
		}
		mUpdating = false;
	}

	/**
	 * -1 while nothing is checked.
	 */
	public int getCheckedControl() {
		return mCheckedId;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mUpdating)
			return;
		int index = mControls.indexOf(buttonView);
		int id = mIds.get(index);
		if (!isChecked) {
			// A radio can't be unchecked by hand: the checked one stays checked.
			if (id == mCheckedId) {
				mUpdating = true;
				buttonView.setChecked(true);
				mUpdating = false;
			}
			return;
		}
		if (id == mCheckedId)
			return;
		if (mListener != null)
			mListener.beforeRadioSelected();
		checkControl(id);
		if (mListener != null)
			mListener.radioSelected(id);
	}
}
