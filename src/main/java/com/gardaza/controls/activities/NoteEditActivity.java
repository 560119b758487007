/*
 * Edits a note as rich or plain text and returns it to the caller. init reads the launch extras
 * (cookie, allowEmpty, richEdit, hint, note and the baseline initialModel), fills the editor and
 * decides which toolbar buttons show. onSaveInstanceState writes the same keys, so init can
 * rebuild from them after recreation. onBackPressed compares the current text with mInitialNote to
 * decide whether to prompt, and saveAndClose returns the text under "note" unless it is empty and
 * empty notes are not allowed.
 */
package com.gardaza.controls.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.gardaza.R;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.RichEditText;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class NoteEditActivity extends ActionBarActivity
{
	String mCookie;

	/**
	 * When false, saveAndClose refuses an empty note and shows a dialog instead; it defaults to
	 * true when the extra is absent.
	 */
	boolean mAllowEmpty;
	boolean mRichEdit;

	/**
	 * Baseline for change detection in onBackPressed; it is saved as "initialModel" so that the
	 * in-progress "note" does not become the baseline after recreation.
	 */
	String mInitialNote;
	String mHint;
	
	ActionBarEx.BarButton mBoldBtn, mItalicBtn, mUnderlinedBtn, mBulletBtn, mCancelBtn;
	
	RichEditText mEdit;
	
	Prefs mPrefs;
	
	ThemePrefs mTheme;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int id)
			{
			}
		};
	}

	@Override
	public void showProgress()
	{
		// Stub
	}
	
	@Override
	public void hideProgress()
	{
		// Stub
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPrefs = Prefs.getInstance(this);
		
		// Get theme
		mTheme = ThemePrefs.getInstance(this);
		
		// No click listener is given here; the toggle setters below hand these buttons to mEdit.
		mBoldBtn = mActionBar.getIconButton(R.drawable.icon_text_bold, null);
		mItalicBtn = mActionBar.getIconButton(R.drawable.icon_text_italic, null);
		mUnderlinedBtn = mActionBar.getIconButton(R.drawable.icon_text_underline, null);
		mBulletBtn = mActionBar.getIconButton(R.drawable.icon_text_bullet, null);

		mCancelBtn = mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mBoldBtn.setSelectable(true);
		mItalicBtn.setSelectable(true);
		mUnderlinedBtn.setSelectable(true);
		mBulletBtn.setSelectable(true);

		mBoldBtn.setActive(false);
		mItalicBtn.setActive(false);
		mUnderlinedBtn.setActive(false);
		mBulletBtn.setActive(false);
		
		mActionBar.addButton(mBoldBtn);
		mActionBar.addButton(mItalicBtn);
		mActionBar.addButton(mUnderlinedBtn);
		mActionBar.addButton(mBulletBtn);
		mActionBar.addButton(mCancelBtn);
		
		// The Finish button takes the menu slot and is the usual way to save.
		mActionBar.replaceMenu(mActionBar.getTextButton(false, R.string.button_finish, 0, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAndClose();
			}
		}));

		mEdit = new RichEditText(this);
		// Theme colors are applied to the editor only when this preference is set.
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix"))
		{
			mEdit.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			mEdit.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		mEdit.setBackgroundDrawable(null);
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
		mEdit.setLayoutParams(Utils.fillLineLayout());
		mEdit.setGravity(Gravity.TOP);
		mEdit.setSingleLine(false);
		mEdit.setMinLines(10);

		mContainer.addView(mEdit);

		mEdit.setBoldToggleButton(mBoldBtn);
		mEdit.setItalicsToggleButton(mItalicBtn);
		mEdit.setUnderlineToggleButton(mUnderlinedBtn);
		mEdit.setBulletToggleButton(mBulletBtn);

		// On recreation init runs from onRestoreInstanceState instead.
		if (savedInstanceState == null)
		{
			Bundle bundle = getIntent().getExtras();
			init(bundle);
			
			// With a prefilled note, phones start with the soft keyboard hidden while tablets
			// resize the window for it; an empty note keeps the default input mode.
			if (!TextUtils.isEmpty(bundle.getString("note")))
			{
				if (!Utils.isTablet(this))
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
				else
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}
	}
	
	@Override
	protected void onScrollerTap()
	{
		// A tap on the scroller moves the cursor to the end of the text.
		mEdit.setSelection(mEdit.getText().length());
	}

	/**
	 * Expects a non-null bundle. Rich mode loads "note" as HTML and hides Cancel; plain mode loads
	 * it as a string and hides the four style buttons. The baseline prefers "initialModel", so
	 * after recreation it stays the original text and not the edit in progress.
	 */
	private void init(Bundle bundle)
	{
		if (bundle.containsKey("cookie"))
		{
			mCookie = bundle.getString("cookie");
		}

		mAllowEmpty = bundle.getBoolean("allowEmpty", true);

		mRichEdit = bundle.getBoolean("richEdit", true);

		mHint = bundle.getString("hint");

		if (bundle.containsKey("initialModel"))
			mInitialNote = bundle.getString("initialModel");
		else
			mInitialNote = bundle.getString("note");
		
		mEdit.setHint(mHint);
		
		if (mRichEdit)
		{
			mEdit.setTextHTML(bundle.getString("note"));
			mCancelBtn.setVisibility(View.GONE);
		}
		else
		{
			mEdit.setStringText(bundle.getString("note"));
			
			mBoldBtn.setVisibility(View.GONE);
			mItalicBtn.setVisibility(View.GONE);
			mUnderlinedBtn.setVisibility(View.GONE);
			mBulletBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mCookie != null)
			outState.putString("cookie", mCookie);

		// The text is saved in the same form that init loads for the current mode.
		if (mRichEdit)
			outState.putString("note", mEdit.getTextHTML());
		else
			outState.putString("note", mEdit.getStringText());
		
		outState.putBoolean("allowEmpty", mAllowEmpty);
		outState.putBoolean("richEdit", mRichEdit);
		outState.putString("hint", mHint);
		outState.putString("initialModel", mInitialNote);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		// The comparison uses the same form as the saved text; an unchanged note cancels without
		// asking.
		if (Utils.equals(mInitialNote, mRichEdit ? mEdit.getTextHTML() : mEdit.getStringText()))
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

			dialog.setInverseBackgroundForced(true);

			dialog.setTitle(R.string.title_save_changes);
			dialog.setMessage(R.string.message_save_changes);

			dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (isDestroyed() || isFinishing())
						return;
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (isDestroyed() || isFinishing())
						return;
					saveAndClose();
				}
			});

			dialog.setNeutralButton(R.string.button_cancel, null);

			dialog.show();
		}
	}

	private void saveAndClose()
	{
		String html;
		if (mRichEdit)
			html = mEdit.getTextHTML();
		else
			html = mEdit.getStringText();
		
		
		// This HTML numeric entity is swapped for the calendar tag separator in the returned text.
		html = html.replace("&#65292;", PICalendarContractUtils.TAG_SEPARATOR);
		
		// TextUtils.isEmpty is true only for null or zero length. For example, with allowEmpty
		// false, "" shows the empty-value dialog and keeps the activity open, while a single space
		// is returned.
		if (mAllowEmpty || !TextUtils.isEmpty(html))
		{			
	        Intent i = new Intent();

			if (mCookie != null)
				i.putExtra("cookie", mCookie);

			i.putExtra("note", html);

	        setResult(RESULT_OK, i);
	        finish();
		}
		else
			Utils.showOkDialog(this, R.string.title_empty_value, R.string.message_empty_value);
	}
}
