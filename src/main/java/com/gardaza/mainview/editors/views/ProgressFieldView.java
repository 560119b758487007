/*
 * Editor row for a percentage from 0 to 100, stored as an integer under the field's key in the
 * parent entity's values. The user sets it by dragging a seek bar or by choosing from a 101-item
 * dialog opened by the edit button. Both paths write the value into the entity, refresh the
 * percent text and call the initializer's onValueChange. setFieldInfo must run before either path,
 * since both read mInfo. Layout runs left to right: the label (tablets only) at a fifth of the
 * width, padding, seek bar, percent text, edit button.
 */
package com.gardaza.mainview.editors.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class ProgressFieldView extends ViewGroup implements BaseEditorAdapter.FieldView {
	BaseEditorAdapter mParent;

	TextView mLabel;
	SeekBar mBar;
	TextView mProgressValue;
	ImageButton mEditButton;
	int mPadding;

	BaseEditorAdapter.FieldInfo mInfo;

	public ProgressFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		mParent = parent;

		// Get padding
		mPadding = Utils.scale(parent.mCtx, 8);

		// Create the label
		mLabel = new TextView(mParent.mCtx);
		// Kept as a child in both arrangements; on phones GONE hides it, and measure and layout
		// skip it through the tablet flag.
		mLabel.setVisibility(mParent.mIsTablet ? View.VISIBLE : View.GONE);
		mLabel.setPadding(mPadding, 0, 0, 0);
		addView(mLabel);		

		// Create the seek bar
		mBar = new SeekBar(mParent.mCtx);
		mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for every change, including setProgress calls from code, so the entity
				// always matches the bar.
				mParent.getEntity().getEntityValues().put((String) mInfo.mKey, progress);
				mProgressValue.setText(Integer.toString(progress) + "%");

				if (mInfo.mInitializer != null) {
					mInfo.mInitializer.onValueChange();
				}
			}
		});		
		// With a maximum of 100, the progress value is the percentage itself.
		mBar.setMax(100);
		addView(mBar);

		// Create the progress value label
		mProgressValue = new TextView(mParent.mCtx);
		mProgressValue.setGravity(Gravity.CENTER);
		addView(mProgressValue);

		ThemePrefs theme = ThemePrefs.getInstance(mParent.mCtx);
		
		// Create and set up the edit button
		mEditButton = new ImageButton(mParent.mCtx);
		mEditButton.setBackgroundDrawable(theme.getButtonBg());
		mEditButton.setImageDrawable(Utils.getColoredIcon(mParent.mCtx, R.drawable.btn_edit, 5));
		mEditButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
				alertDialog.setInverseBackgroundForced(true);

				// Entry i reads i percent, so the chosen index maps directly to a progress value.
				CharSequence progressChoices[] = new CharSequence[101];

				// Populate list
				for(int i = 0; i <= 100; ++i) {
					progressChoices[i] = Integer.toString(i) + "%";
				}

				// Set content view.
				alertDialog.setTitle(R.string.title_select_progress);
				alertDialog.setSingleChoiceItems(
						progressChoices,
						mBar.getProgress(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// A different value goes through setProgress, whose change
								// callback does the storing and notifying.
								if (which != mBar.getProgress()) {
									mBar.setProgress(which);
									return;
								}

								// Stored here because setProgress fires no change callback
								// when which equals the current progress.
								mParent.getEntity().getEntityValues().put((String) mInfo.mKey, which);
								mProgressValue.setText(Integer.toString(which) + "%");

								if (mInfo.mInitializer != null) {
									mInfo.mInitializer.onValueChange();
								}
							}
						});

				// Show the dlg
				alertDialog.show();
			}
		});
		addView(mEditButton);
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;

		mLabel.setText(info.mTitle);

		// The entity must hold an integer under the key, because it is unboxed here; if it differs
		// from the bar, setProgress triggers onProgressChanged, which writes it back and calls
		// onValueChange before init runs.
		int progress = mParent.getEntity().getEntityValues().getAsInteger((String) info.mKey);
		mBar.setProgress(progress);

		mProgressValue.setText(Integer.toString(progress) + "%");

		if (info.mInitializer != null) {
			info.mInitializer.init(this, info);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int labelW = 0;
		int height = 0;

		if (mParent.mIsTablet) {
			// Measure the label
			labelW = w / 5;
			mLabel.measure(
					MeasureSpec.makeMeasureSpec(labelW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			height = mLabel.getMeasuredHeight();
		}

		// Measure the button
		int numBtnWidth = Utils.scale(mParent.mCtx, 36);
		if (mEditButton.getVisibility() != GONE) {
			mEditButton.measure(
					MeasureSpec.makeMeasureSpec(numBtnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(numBtnWidth, MeasureSpec.EXACTLY));
		}

		// Measure the value of progress
		int numberInputW = w - labelW - (mEditButton.getVisibility() != GONE ? numBtnWidth : 0);

		// The percent text is 1.2 times the button width; for 36 px that is 43 px after
		// truncation.
		mProgressValue.measure(
				MeasureSpec.makeMeasureSpec((int)(numBtnWidth * 1.2f), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

		// On phones there is no label, so the percent text sets the starting height.
		if (height == 0) {
			height = mProgressValue.getMeasuredHeight();
		}

		// Measure the seek bar
		int seekBarW = numberInputW - (int)(numBtnWidth * 1.2f) - mPadding;
		mBar.measure(
				MeasureSpec.makeMeasureSpec(seekBarW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

		// Half the padding is added so the bar is not flush with the row's edges.
		height = Math.max(height, mBar.getMeasuredHeight() + mPadding / 2);

		setMeasuredDimension(w, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int h = getMeasuredHeight();

		int x = 0;
		if (mParent.mIsTablet) {
			// Layout label
			mLabel.layout(
					x, 
					(h - mLabel.getMeasuredHeight()) / 2,
					x + mLabel.getMeasuredWidth(),
					(h + mLabel.getMeasuredHeight()) / 2);
			x += mLabel.getMeasuredWidth();
		}

		// Layout seek bar
		x += mPadding;
		mBar.layout(
				x, 
				(h - mBar.getMeasuredHeight()) / 2,
				x + mBar.getMeasuredWidth(),
				(h + mBar.getMeasuredHeight()) / 2);
		x += mBar.getMeasuredWidth();

		// Layout the progress value
		mProgressValue.layout(
				x, 
				(h - mProgressValue.getMeasuredHeight()) / 2,
				x + mProgressValue.getMeasuredWidth(),
				(h + mProgressValue.getMeasuredHeight()) / 2);
		x += mProgressValue.getMeasuredWidth();

		// Layout the edit button, if needed
		if (mEditButton.getVisibility() != GONE) {
			mEditButton.layout(
					x, 
					(h - mEditButton.getMeasuredHeight()) / 2,
					x + mEditButton.getMeasuredWidth(),
					(h + mEditButton.getMeasuredHeight()) / 2);
		}
	}
}
