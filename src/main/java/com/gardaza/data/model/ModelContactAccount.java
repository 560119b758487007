/*
 * Builds the list of accounts that own or can sync contacts, pairing each account name with an
 * AccountType whose label and icon come from the authenticator's package or from local fallbacks.
 * loadAccounts merges distinct accounts found in raw contacts with contact-syncable accounts from
 * AccountManager, then sorts them by label and name. ContactAccountFilter keeps an exclusion list
 * stored as "name,type:name,type" and turns it into an SQL selection over the loaded accounts.
 * selectAccount shows a list in a single-choice dialog, and getFirstDefault picks a preferred
 * entry.
 */
package com.gardaza.data.model;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListAdapter;

import com.gardaza.R;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.controls.drawables.TopRightBadgeDrawable;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ModelContactAccount
{
	/**
	 * Account type that gets the local phone label and icon when no authenticator package
	 * resolves; getFirstDefault also tests it against the end of account names.
	 */
	public static final String PHONE_CONTACTS_TYPE = "vnd.sec.contact.phone";

	public String mAccountName;
	public AccountType mAccountType;

	/**
	 * Label and icon data for one account type string; in loadAccounts every account of a type
	 * found through an authenticator shares one instance from the type map.
	 */
	public static class AccountType
	{
		public String mType;
		public int mTextId;
		public int mIconId;
		public String mPackageName;
		public CharSequence mText;
		public Drawable mIcon;

		/**
		 * mType must be set before calling, since the fallback branch calls equals on it. Resource
		 * ids belong to the authenticator package, so they are resolved through that package's
		 * context, not the app's. Any exception is logged and leaves mText and mIcon as they were,
		 * possibly null.
		 */
		@SuppressWarnings("deprecation")
		public void loadResources(Context context)
		{
			Context auth = null;
			try
			{
				// A null package name skips straight to the local fallback branch.
				auth = mPackageName == null ? null : context.createPackageContext(mPackageName, Context.CONTEXT_IGNORE_SECURITY);
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				// Authenticator package is gone; fall back to local resources below
				auth = null;
			}

			try
			{
				if (auth != null)
				{
					// An id of 0 means the authenticator gave no label, so the raw type string is
					// shown instead.
					if (mTextId != 0)
						mText = auth.getText(mTextId);
					else
						mText = mType;

					if (mIconId != 0)
						mIcon = auth.getResources().getDrawable(mIconId);
					else
						mIcon = null;
				}
				else
				{
					if (mType.equals(ModelContactAccount.PHONE_CONTACTS_TYPE))
					{
						mText = context.getText(R.string.label_phone_contacts);
						mIcon = Utils.getColoredIcon(context, R.drawable.icon_phone_contacts);
					}
					else
					{
						mText = mType;
						mIcon = null;
					}
				}
			}
			catch (Exception e)
			{
				Log.e("PIA3", "ModelContactAccount.AccountType.loadResources()", e);
			}
		}
	}

	/**
	 * A null mExcludeAccounts marks a malformed filter string and excludes nothing until
	 * addExcludedAccount creates a new list; mFilterString caches the SQL once toFilterString has
	 * built it.
	 */
	public static class ContactAccountFilter
	{
		String mFilterString;
		ArrayList<Account> mExcludeAccounts = new ArrayList<Account>();

		public ContactAccountFilter(String filter)
		{
			if (TextUtils.isEmpty(filter))
				return;

			String[] elements = filter.split(":");
			if (elements.length == 0)
				return;

			for (String element : elements)
			{
				String[] items = element.split(",");
				// One bad element, such as "c" in "a,b:c", discards the whole list, including
				// accounts already parsed.
				if (items.length != 2 ||
						TextUtils.isEmpty(items[0]) ||
						TextUtils.isEmpty(items[1]))
				{
					mExcludeAccounts = null;
					return;
				}

				Account account = new Account(items[0], items[1]);
				mExcludeAccounts.add(account);
			}
		}

		/**
		 * Both the name and the type must match exactly; a null or empty list excludes nothing.
		 */
		public boolean shouldExcludeAccount(String accountName, String type)
		{
			if (mExcludeAccounts == null || mExcludeAccounts.size() == 0)
			{
				return false;
			}
			else
			{
				for (Account checkAccount : mExcludeAccounts)
				{
					if (accountName.equals(checkAccount.name) &&
						type.equals(checkAccount.type))
						return true;
				}
			}

			return false;
		}

		public void clear()
		{
			if (mExcludeAccounts != null)
				mExcludeAccounts.clear();
		}

		public void addExcludedAccount(String accountName, String type)
		{
			if (mExcludeAccounts == null)
				mExcludeAccounts = new ArrayList<Account>();

			mExcludeAccounts.add(new Account(accountName, type));
		}

		/**
		 * Only the first matching entry is removed, so an account added twice stays excluded after
		 * one removal.
		 */
		public void removeExcludedAccount(String accountName, String type)
		{
			if (mExcludeAccounts == null)
				mExcludeAccounts = new ArrayList<Account>();

			for (int i = 0; i < mExcludeAccounts.size(); i++)
			{
				Account checkAccount = mExcludeAccounts.get(i);
				if (accountName.equals(checkAccount.name) &&
					type.equals(checkAccount.type))
				{
					mExcludeAccounts.remove(i);
					return;
				}
			}
		}

		@Override
		public String toString()
		{
			// Returns null rather than an empty string when nothing is excluded; the output uses
			// the format the constructor parses, so it round-trips while names and types contain
			// no ':' or ','.
			if (mExcludeAccounts == null || mExcludeAccounts.size() == 0)
			{
				return null;
			}
			else
			{
				StringBuffer buf = new StringBuffer();
				for (Account account : mExcludeAccounts)
				{
					if (buf.length() != 0)
						buf.append(":");

					buf.append(account.name);
					buf.append(",");
					buf.append(account.type);
				}

				return buf.toString();
			}
		}

		/**
		 * Inverts the exclusion list into an inclusion list over the accounts loadAccounts
		 * currently finds, keeping contacts with at least one raw contact in a kept account. With
		 * accounts A, B, C and B excluded, the WHERE part becomes "(account_name='A' AND
		 * account_type=...) OR (account_name='C' ...)". Once built, the string is returned
		 * unchanged on later calls.
		 */
		public String toFilterString(Context context)
		{
			if (mFilterString != null)
				return mFilterString;

			if (mExcludeAccounts == null || mExcludeAccounts.size() == 0)
			{
				return null;
			}
			else
			{
				StringBuffer strBuf = new StringBuffer("(_id IN (SELECT contact_id FROM view_raw_contacts WHERE ");
				ArrayList<ModelContactAccount> accounts = new ArrayList<ModelContactAccount>();
				loadAccounts(context, accounts);
				int numIncluded = 0;
				for (ModelContactAccount account : accounts)
				{
					if (shouldExcludeAccount(account.mAccountName, account.mAccountType.mType))
						continue;

					if (numIncluded != 0)
						strBuf.append(" OR ");

					strBuf.append("(account_name='");
					// Single quotes are doubled so names like "o'neil" stay inside the SQL string
					// literal.
					strBuf.append(account.mAccountName.replace("'", "''"));
					strBuf.append("' AND account_type='");
					strBuf.append(account.mAccountType.mType.replace("'", "''"));
					strBuf.append("')");

					++numIncluded;
				}

				strBuf.append("))");

				// If every account is excluded, "(1=2)" matches no rows, since an empty WHERE
				// would be invalid SQL.
				if (numIncluded != 0)
					mFilterString = strBuf.toString();
				else
					mFilterString = "(1=2)";

				return mFilterString;
			}
		}
	}
	public int mTag;

	/**
	 * Produces "name,type"; fromKey parses it back, but returns null unless the key splits into
	 * exactly two parts, so a name containing a comma cannot round-trip.
	 */
	public String getKey()
	{
		return mAccountName + "," + mAccountType.mType;
	}

	public static Account fromKey(String key)
	{
		String[] parts = key.split(",");
		if (parts.length == 2)
			return new Account(parts[0], parts[1]);
		else
			return null;
	}

	public ModelContactAccount(String accountName, AccountType accountType)
	{
		mAccountName = accountName;
		mAccountType = accountType;
	}

	/**
	 * Appends to the caller's list without clearing it and then sorts the whole list.
	 */
	public static void loadAccounts(Context context, ArrayList<ModelContactAccount> accounts)
	{
		GardaZaLog.logDebug("PIA3", "ModelContactAccount.loadAccounts() START");

		AccountManager accountManager = AccountManager.get(context);
		SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
		AuthenticatorDescription[] authenticatorDescs = accountManager.getAuthenticatorTypes();
		HashMap<String, AccountType> types = new HashMap<String, ModelContactAccount.AccountType>();

		// Only types whose sync adapter targets the contacts authority and that have an
		// authenticator get label and icon ids from that authenticator.
		for (SyncAdapterType sync : syncAdapterTypes)
		{
			String authority = sync.authority;
			if (ContactsContract.AUTHORITY.equals(authority))
			{
				String accountType = sync.accountType;
				AuthenticatorDescription desc = findAuthenticator(authenticatorDescs, accountType);
				if (desc != null)
				{
					AccountType accountTypeItem = new AccountType();
					accountTypeItem.mType = accountType;
					accountTypeItem.mIconId = desc.smallIconId;
					accountTypeItem.mTextId = desc.labelId;
					accountTypeItem.mPackageName = desc.packageName;
					accountTypeItem.loadResources(context);
					types.put(accountType, accountTypeItem);
				}
			}
		}

		// Accounts that actually own raw contacts, plus contact-syncable accounts without any
		ArrayList<Account> queryAccounts = new ArrayList<Account>();
		// Without READ_CONTACTS this step is skipped, and only contact-syncable accounts from
		// AccountManager are listed.
		if (BaseActivity.hasPermission(context, new String[] {Manifest.permission.READ_CONTACTS}))
		{
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(
					ContactsContract.RawContacts.CONTENT_URI,
					new String[] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
					null, null, null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						String name = cursor.getString(0);
						String type = cursor.getString(1);
						// Rows with no account name or type are skipped; the linear scan keeps
						// each account once however many raw contacts it owns.
						if (name != null && type != null)
						{
							boolean found = false;
							for (Account account : queryAccounts)
							{
								if (account.name.equals(name) &&
									account.type.equals(type))
								{
									found = true;
									break;
								}
							}

							if (!found)
								queryAccounts.add(new Account(name, type));
						}
					}
					while (cursor.moveToNext());
				}

				cursor.close();
			}
		}

		Account[] otherAccounts = accountManager.getAccounts();
		for (Account account : otherAccounts)
		{
			// getIsSyncable returns a positive value for syncable, 0 for not syncable and a
			// negative value for unknown, so only accounts known to sync contacts are added.
			boolean ok = ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0;

			if (ok)
			{
				boolean found = false;
				for (Account queryAccount : queryAccounts)
				{
					// Account.equals compares both name and type, matching the raw-contact
					// duplicate check above.
					if (queryAccount.equals(account))
					{
						found = true;
						break;
					}
				}
				if (!found)
					queryAccounts.add(account);
			}
		}

		for (Account account : queryAccounts)
		{
			AccountType accountType = null;
			// Types with no contacts sync adapter, such as the phone type, get a fresh AccountType
			// per account with no resource ids, so loadResources uses its local fallback.
			if (types.containsKey(account.type))
			{
				accountType = types.get(account.type);
			}
			else
			{
				accountType = new AccountType();
				accountType.mType = account.type;
				accountType.loadResources(context);
			}

			accounts.add(new ModelContactAccount(account.name, accountType));
		}

		ModelContactAccount.sort(accounts);
		GardaZaLog.logDebug("PIA3", "ModelContactAccount.loadAccounts() END");
	}

	/**
	 * Orders case-insensitively by label, then by account name; null labels or names count as
	 * empty and sort first. For example "Google"/"b@x" and "google"/"a@x" have equal labels, so
	 * "a@x" comes first.
	 */
	public static void sort(ArrayList<ModelContactAccount> accounts)
	{
		Collections.sort(accounts, new Comparator<ModelContactAccount>() {
			@Override
			public int compare(ModelContactAccount lhs, ModelContactAccount rhs)
			{
				String lhsText = lhs == null || lhs.mAccountType == null || lhs.mAccountType.mText == null ? "" :
						lhs.mAccountType.mText.toString();
				String rhsText = rhs == null || rhs.mAccountType == null || rhs.mAccountType.mText == null ? "" :
						rhs.mAccountType.mText.toString();
				int result = lhsText.compareToIgnoreCase(rhsText);
				if (result == 0)
				{
					lhsText = lhs == null || lhs.mAccountName == null ? "" : lhs.mAccountName;
					rhsText = rhs == null || rhs.mAccountName == null ? "" : rhs.mAccountName;
					result = lhsText.compareToIgnoreCase(rhsText);
				}

				return result;
			}
		});
	}

	/**
	 * Returns the first description whose type matches, or null when the type has no
	 * authenticator.
	 */
	protected static AuthenticatorDescription findAuthenticator(
			AuthenticatorDescription descs[],
			String accountType)
	{
		for (AuthenticatorDescription desc : descs)
		{
			if (accountType.equals(desc.type))
				return desc;
		}

		return null;
	}

	/**
	 * Choices and icons share the accounts' indexes, so the which value passed to the listener is
	 * an index into accounts. Item 0 starts checked, and closing the dialog is left to the
	 * listener.
	 */
	public static void selectAccount(
			Context context,
			int messageId,
			ArrayList<ModelContactAccount> accounts,
			final DialogInterface.OnClickListener listener)
	{
		CharSequence[] choices = new CharSequence[accounts.size()];
		Drawable[] icons = new Drawable[accounts.size()];

		// 40 and 32 go through Utils.scale to give the padded cell size and the color badge size.
		int iconSize = Utils.scale(context, 40);
		int popUpSize = Utils.scale(context, 32);
		AccountColorPrefs accountColors = AccountColorPrefs.getInstance(context);
		for (int i = accounts.size() - 1; i >= 0; --i)
		{
			ModelContactAccount account = accounts.get(i);
			SpannableStringBuilder text = new SpannableStringBuilder();
			text.append(account.mAccountType.mText);
			// The type label is drawn at 1.1 times the text size and the account name below it at
			// 0.9 times.
			text.setSpan(new RelativeSizeSpan(1.1f), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			text.append("\n");
			int start = text.length();
			text.append(account.mAccountName);
			text.setSpan(new RelativeSizeSpan(0.9f), start, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			choices[i] = text;
			final Drawable icon = account.mAccountType.mIcon;
			final int color = accountColors.getColor(account.mAccountName, account.mAccountType.mType);
			if (icon != null)
			{
				// The account's color badge sits bottom-left, with the type icon layered at top
				// right at half the badge size.
				icons[i] = new LayerDrawable(new Drawable[] {
						new ColorBadgeDrawable(color, popUpSize).setGravity(Gravity.BOTTOM | Gravity.LEFT),
						new TopRightBadgeDrawable(icon, popUpSize / 2, popUpSize)});
			}
			else
			{
				icons[i] = new ColorBadgeDrawable(color, popUpSize).setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}

			// Padding every icon to iconSize keeps the rows aligned whether or not a type icon
			// exists.
			icons[i] = new PaddedDrawable(icons[i], iconSize);
		}

		ListAdapter adapter = new SimpleIconTextAdapter(context, choices, icons);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(messageId);
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				listener.onClick(dialog, which);
			}
		});

		builder.show();
	}

	/**
	 * Preference order: first name ending in a Gmail domain, then first name ending in the phone
	 * type, then the first entry. Returns null only for an empty list.
	 */
	public static ModelContactAccount getFirstDefault(ArrayList<ModelContactAccount> accounts)
	{
		if (accounts.size() == 0)
			return null;

		String queryDomains[] = new String[] {"@gmail.com", "@googlemail.com"};
		ModelContactAccount account = getFirst(accounts, queryDomains);
		if (account != null)
			return account;

		queryDomains = new String[] {PHONE_CONTACTS_TYPE};
		account = getFirst(accounts, queryDomains);

		if (account != null)
			return account;

		return accounts.get(0);
	}

	public static ModelContactAccount getFirst(
			ArrayList<ModelContactAccount> accounts,
			String[] queryDomains)
	{
		for (ModelContactAccount account : accounts)
		{
			for (String domain : queryDomains)
			{
				// Only the account name is tested, never the type.
				if (account.mAccountName.endsWith(domain))
					return account;
			}
		}

		return null;
	}

	/**
	 * Uses the same name-and-type test as equals.
	 */
	public static boolean contains(ArrayList<ModelContactAccount> accounts, String name, String type)
	{
		for (ModelContactAccount account : accounts)
		{
			if (account.mAccountName.equals(name) &&
				account.mAccountType.mType.equals(type))
				return true;
		}

		return false;
	}

	public static ModelContactAccount find(ArrayList<ModelContactAccount> accounts, String name, String type)
	{
		for (ModelContactAccount account : accounts)
		{
			if (account.mAccountName.equals(name) &&
					account.mAccountType.mType.equals(type))
				return account;
		}

		return null;
	}

	/**
	 * Two accounts are equal when both name and type string match; labels and icons are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ModelContactAccount))
			return false;

		ModelContactAccount acc2 = (ModelContactAccount) o;
		return acc2.mAccountName.equals(mAccountName) && acc2.mAccountType.mType.equals(mAccountType.mType);
	}
}
