package com.gardaza.controls;

import android.util.SparseArray;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Tracks a set of independent check buttons by id. A user's toggle reports the whole selection;
 * setSelection is silent.
 */
public class VirtualCheckGroup implements CompoundButton.OnCheckedChangeListener {

	public interface SelectionListener {
		public void selectionChanged(SparseArray<Boolean> selection);
	}

	ArrayList<CompoundButton> mControls = new ArrayList<CompoundButton>();
	ArrayList<Integer> mIds = new ArrayList<Integer>();
	SelectionListener mListener;
	boolean mUpdating;

	public VirtualCheckGroup(SelectionListener listener) {
		mListener = listener;
	}

	public void addControl(CompoundButton control, int id) {
		mControls.add(control);
		mIds.add(id);
		control.setOnCheckedChangeListener(this);
	}

	/**
	 * Ids missing from selection are unchecked.
	 */
	public void setSelection(SparseArray<Boolean> selection) {
		mUpdating = true;
		for (int i = 0; i < mControls.size(); i++) {
			mControls.get(i).setChecked(selection != null && selection.get(mIds.get(i), false));
		}
		mUpdating = false;
	}

	/**
	 * One entry per control: its id mapped to its checked state.
	 */
	public SparseArray<Boolean> getSelection() {
		SparseArray<Boolean> result = new SparseArray<Boolean>();
		for (int i = 0; i < mControls.size(); i++) {
			result.put(mIds.get(i), mControls.get(i).isChecked());
		}
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mUpdating || mListener == null)
			return;
		mListener.selectionChanged(getSelection());
	}
}
