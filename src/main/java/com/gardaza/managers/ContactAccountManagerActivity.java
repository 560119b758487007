/*
 * Lists the device's contact accounts and lets the user choose which are shown, set each account's
 * badge color and pick a default account. Visibility is held in a ContactAccountFilter that is
 * parsed from the "appContactAccountFilter" preference and written back whole after every change,
 * whether from a row's checkbox or from the show-all and hide-all menu items. The adapter loads
 * accounts through ModelContactAccount.loadAccounts, and each ContactAccountView row draws the
 * type, name, default marker, color badge and check state. A color change goes to
 * ColorSelectionActivity with the account key as a "cookie" extra and returns through
 * onActivityResult, which stores the color and reloads the list.
 */
package com.gardaza.managers;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.gardaza.R;
import com.gardaza.controls.IconCheckMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.controls.drawables.TopRightBadgeDrawable;
import com.gardaza.data.model.ModelContactAccount;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class ContactAccountManagerActivity extends ActionBarListActivity
{
	/**
	 * Request code for the color picker launch, so onActivityResult can send its reply to the
	 * color preferences.
	 */
	private static final int ACTIVITY_ACCOUNT_COLOR = 107;

	ContactAccountListAdapter mAdapter;
	Prefs mPrefs;
	AccountColorPrefs mColorPrefs;
	/**
	 * Shared by the menu handler and every row's checkbox listener; each of them saves the full
	 * filter string after changing it.
	 */
	ModelContactAccount.ContactAccountFilter mFilter;
	/**
	 * Tinted once in onCreate and passed to every row view as its menu button image.
	 */
	Drawable mMenuDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mColorPrefs = AccountColorPrefs.getInstance(this);
		// Built before the adapter exists, so the first rows already bind their check state from
		// the stored filter.
		mFilter = new ModelContactAccount.ContactAccountFilter(mPrefs.getString("appContactAccountFilter"));

		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		// SRC_IN keeps the drawable's shape but paints it in the theme icon color.
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), 
			PorterDuff.Mode.SRC_IN);

		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		mActionBar.addTitleButton(R.string.title_contact_accounts);
		// Labels and action ids pair by index: the first label sends ACTION_CONIG_ALL_VISIBLE and
		// the second sends ACTION_CONFIG_ALL_HIDDEN.
		mActionBar.setMenu(
 				new int[] {R.string.menu_show_all, R.string.menu_hide_all},
 				new int[] {ACTION_CONIG_ALL_VISIBLE, ACTION_CONFIG_ALL_HIDDEN});
        // ContextManagerActivity uses the same factor of three, so both manager lists get the same
        // side padding.
        int landscapePadding = 3 * mActionBar.enableLandscapePadding(true);
        mContainer.setPadding(landscapePadding, 0, landscapePadding, 0);

		// Created last because its constructor loads the accounts at once, and its rows read
		// mFilter, mColorPrefs and mMenuDrawable when they bind.
		mAdapter = new ContactAccountListAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result changes nothing. Any OK result, whatever its request code, reloads
		// the list so that new colors show.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case ACTIVITY_ACCOUNT_COLOR:
				// The "cookie" is the key that the row put in when it launched the picker, so the
				// reply updates that same account. A missing color falls back to opaque black.
				Account account = ModelContactAccount.fromKey(data.getStringExtra("cookie"));
				int color = data.getIntExtra("color", 0xFF000000);
				mColorPrefs.setColor(account.name, account.type, color);
				break;
			}
			mAdapter.updateList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int ACTION_CONIG_ALL_VISIBLE = 7007;
	private static final int ACTION_CONFIG_ALL_HIDDEN = 7008;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int itemAction)
			{
				// Both actions clear the filter first, which makes every account visible. Hide-all
				// then excludes each account in the adapter's current list.
				if (itemAction == ACTION_CONIG_ALL_VISIBLE || itemAction == ACTION_CONFIG_ALL_HIDDEN)
				{
					mFilter.clear();
					if (itemAction == ACTION_CONFIG_ALL_HIDDEN)
					{
						for (ModelContactAccount modelAccount : mAdapter.mAccounts)
							mFilter.addExcludedAccount(modelAccount.mAccountName, modelAccount.mAccountType.mType);
					}
					// The filter is saved before the refresh. notifyDataSetChanged only rebinds
					// the rows, which read their check state again from mFilter, and does not
					// reload the accounts.
					mPrefs.setString("appContactAccountFilter", mFilter.toString());
					mAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	private class ContactAccountListAdapter extends BaseAdapter
	{
		ArrayList<ModelContactAccount> mAccounts;

		public ContactAccountListAdapter()
		{
			updateList();
		}

		public void updateList()
		{
			// A new list is filled and then swapped in, so getCount and getItem never see a partly
			// filled list.
			ArrayList<ModelContactAccount> accounts = new ArrayList<ModelContactAccount>();
			ModelContactAccount.loadAccounts(ContactAccountManagerActivity.this, accounts);
			mAccounts = accounts;
			notifyDataSetChanged();
		}

		@Override
    	public int getCount()
    	{
			return mAccounts.size();
    	}

		@Override
    	public Object getItem(int position)
    	{
			return mAccounts.get(position);
    	}

		@Override
    	public long getItemId(int position)
    	{
			return position;
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view is cast straight to ContactAccountView, which relies on this adapter
			// creating only that row type.
			ContactAccountView view = (convertView != null) ? (ContactAccountView)convertView : new ContactAccountView(ContactAccountManagerActivity.this);
			view.setAccount((ModelContactAccount)getItem(position));
			return view;
		}
	}

	private class ContactAccountView extends IconCheckMenuListItem
	{
		ModelContactAccount mAccount;
		/**
		 * Badge size in pixels, from 32 scaled by Utils.scale. The type icon layer is half this
		 * size.
		 */
		int mIconSize = Utils.scale(getContext(), 32.0f);

		public ContactAccountView(Context context)
		{
			super(context, ContactAccountManagerActivity.this.mMenuDrawable, ContactAccountManagerActivity.this.mContentView);
			// Checked removes the account from the exclusions and unchecked adds it, and the
			// filter is saved at once. setAccount also calls setChecked after assigning mAccount,
			// so a rebind that flips the box runs this listener for the newly bound account.
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
						mFilter.removeExcludedAccount(mAccount.mAccountName, mAccount.mAccountType.mType);
					else
						mFilter.addExcludedAccount(mAccount.mAccountName, mAccount.mAccountType.mType);
					mPrefs.setString("appContactAccountFilter", mFilter.toString());
				}
			});
		}

		public void setAccount(ModelContactAccount account)
		{
			mAccount = account;
			if (mAccount == null)
			{
				mName.setText("");
			}
			else
			{
				// The type label gets a 110% relative size; for example, 16 sp base text draws at
				// 17.6 sp.
				final int nameSize = 110; 
				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append((mAccount != null) && (mAccount.mAccountType != null)
					? mAccount.mAccountType.mText
					: "");
				builder.setSpan(new RelativeSizeSpan(((float)nameSize)/100.0f),
						0, builder.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				builder.append("\n");
				// Start of the second line. The 90% span runs from here to the end, so it covers
				// the account name and any default suffix but not the type label.
				final int accountNameIndex = builder.length();
				builder.append((mAccount != null) ? mAccount.mAccountName : "");
				if ((mAccount != null) && (mAccount.mAccountName != null) && (mAccount.mAccountType != null) && (mAccount.mAccountType.mType != null))
				{
					// The default label is appended only when both the stored name and the stored
					// type match this account.
					if (mAccount.mAccountName.equals(mPrefs.getString("defaultContactAccountName")) &&
						mAccount.mAccountType.mType.equals(mPrefs.getString("defaultContactAccountType")))
					{
						builder.append(", ");
						builder.append(getContext().getText(R.string.label_calendar_default));
					}
				}
				final int accountNameSize = 90; 
				builder.setSpan(new RelativeSizeSpan(((float)accountNameSize)/100.0f),
						accountNameIndex, builder.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				mName.setText(builder);

				// With a type icon, the badge layers the account color at bottom left and the type
				// icon at top right. Without a type icon, only the color badge is set.
				if ((mAccount != null) && (mAccount.mAccountType != null) && (mAccount.mAccountType.mIcon != null))
				{
					Drawable[] layers = new Drawable[]
						{
							new ColorBadgeDrawable(mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType), mIconSize)
								.setGravity(Gravity.LEFT | Gravity.BOTTOM),
							new TopRightBadgeDrawable(mAccount.mAccountType.mIcon, mIconSize / 2, mIconSize)
						};
					LayerDrawable badge = new LayerDrawable(layers);
					mIcon.setImageDrawable(badge);
				}
				else if ((mAccount != null) && (mAccount.mAccountType != null))
				{
					mIcon.setImageDrawable(new ColorBadgeDrawable(
							mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType), mIconSize)
						.setGravity(Gravity.LEFT | Gravity.BOTTOM));
				}
				// Checked means the filter does not exclude the account.
				mCheck.setChecked(!mFilter.shouldExcludeAccount(mAccount.mAccountName, mAccount.mAccountType.mType));
			}
		}

		// MENU OVERRIDE

		public static final int ACTION_COLOR = 7009;
		/**
		 * Commands for each row's popup menu. The labels and commands below pair by index.
		 */
		public static final int ACTION_DEFAULT_SINGLE = 5000;

		@Override
		public int[] getMenuLabels()
		{
			return new int[] {R.string.menu_set_color, R.string.menu_set_default};
		}

		@Override
		public int[] getMenuCommands()
		{
			return new int[] {ACTION_COLOR, ACTION_DEFAULT_SINGLE};
		}

		@Override
		public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{
				@Override
				public void itemSelected(int id)
				{
					if (id == ACTION_COLOR)
					{
						Intent colorIntent = new Intent(ContactAccountManagerActivity.this, ColorSelectionActivity.class);
						// The current color seeds the picker, and the account key travels as
						// "cookie" so the reply can find the account again.
						colorIntent.putExtra("color", mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType));
						colorIntent.putExtra("cookie", mAccount.getKey());
						startActivityForResult(colorIntent, ACTIVITY_ACCOUNT_COLOR);
					}
					else if (id == ACTION_DEFAULT_SINGLE)
					{
						// The default is stored as a name and type pair, which setAccount compares
						// together. The reload rebinds every row, so the previous default loses
						// its label.
						mPrefs.setString("defaultContactAccountName", mAccount.mAccountName);
						mPrefs.setString("defaultContactAccountType", mAccount.mAccountType.mType);
						mAdapter.updateList();
					}
				}
			};
		}
	}
}
