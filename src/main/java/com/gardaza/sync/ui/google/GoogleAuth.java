/*
 * Lets the user pick or add a Google account and provides the base for a background task that
 * checks access to that account behind a progress dialog. createAccountStart stops if Play
 * Services reports a user-recoverable error. Otherwise it fills a radio-button dialog with the
 * device's Google accounts and reports the choice to the hosting BaseActivity through
 * sendActivityResult. If building that dialog throws, it launches the Play Services account
 * chooser, and if that launch throws, it falls back to createAccountStartOld. That method filters
 * out accounts already stored in SyncPrefs for the same type and hands the picked name to a
 * CreateAccount callback.
 */
package com.gardaza.sync.ui.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GoogleAuth {

	/** System property naming another root for the Google Tasks and Calendar clients (e.g. a local stand-in server) */
	public static final String PROP_ROOT_URL = "gardaza.google.url";

	/**
	 * Returns the PROP_ROOT_URL system property when it is set, otherwise the caller's default, so
	 * every client built with it can be pointed at another host without code changes.
	 */
	public static String getRootUrl(String defaultRootUrl) {
		return System.getProperty(PROP_ROOT_URL, defaultRootUrl);
	}

	/**
	 * Callback that receives the account name picked in createAccountStartOld plus the onCreate
	 * runnable to pass along; implementations start the actual account setup.
	 */
	public interface CreateAccount {
		public void createAccountContinue(Context ctx, String accountName, Runnable onCreate);
	}
	
	/**
	 * Base for account checks run off the UI thread: onPreExecute shows an indeterminate progress
	 * dialog, and subclasses must call hideProgress themselves when done, typically in
	 * onPostExecute; the Boolean result reports whether access worked.
	 */
	public abstract static class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {
		public final Context mCtx;
		public final String mAccountName;
		public final Runnable mOnCreate;
		protected ProgressDialog mCurrentDialog = null;
		/**
		 * Created in onPreExecute on the calling UI thread, so runnables posted from
		 * doInBackground run on the UI thread; it stays null until execute() is called.
		 */
		public Handler mHandler;
		protected ProgressDialog mProgressDialog = null;
		
		public AuthAsyncTask(Context ctx, String accountName, Runnable onCreate) {
			mCtx = ctx;
			mAccountName = accountName;
			mOnCreate = onCreate;
		}
		
		@Override
		protected void onPreExecute() {
			// The handler has to exist before doInBackground starts, because error paths there
			// post to it.
			mHandler = new Handler();
			
			super.onPreExecute();
			
			showProgress();
		}
		
		/**
		 * Any failure while showing the dialog, such as a context whose window is gone, is
		 * swallowed, and the dialog fields are left unset so hideProgress has nothing to dismiss.
		 */
		protected void showProgress() {
			try {
				ProgressDialog dialog = new ProgressDialog(mCtx);
				dialog.setMessage(mCtx.getText(R.string.label_progress_auth));
		    dialog.setIndeterminate(true);
		    // Back presses and outside taps cannot dismiss the dialog, so it stays up until
		    // hideProgress runs.
		    dialog.setCancelable(false);
		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	public void onCancel(DialogInterface dialog) {
		    		GardaZaLog.logInfo("PIA3", "user cancelling authentication");
		    		AuthAsyncTask.this.cancel(true);
		    	}
		    });
		    dialog.show();
		    mProgressDialog = dialog;
		    mCurrentDialog = mProgressDialog;
			} catch (Exception e) {
				// may leak a window if we aren't careful
			}
		}
		
		/**
		 * Dismisses only the dialog tracked in mCurrentDialog and then clears that field, so a
		 * second call does nothing; mProgressDialog keeps its reference.
		 */
		protected void hideProgress() {
			try {
				if (mCurrentDialog != null) {
					if (mCurrentDialog.isShowing())
						mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
			} catch (Exception e) {
				// may leak a window if we aren't careful
			}
		}
	}

	/**
	 * accountType 3 selects the task-account message and request code 301; any other value gets
	 * the calendar message and 300 in the custom dialog. The system chooser starts only for 3 or 5
	 * and does nothing for other types. createAccountContinue and onCreate are used only on the
	 * last fallback to createAccountStartOld.
	 */
	public static void createAccountStart(final Context ctx, final CreateAccount createAccountContinue, final Runnable onCreate, final int accountType) {
		try {
			int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			// Only statuses that Play Services marks as user-recoverable end the flow here;
			// success and any other status go on to the pickers.
			if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesAvailable)) {
				Utils.showOkDialog(ctx, R.string.title_google_accounts_not_supported, R.string.message_google_accounts_not_supported);
				return;
			}
			// the system account picker is only used if the custom picker fails
			boolean usePicker = false;
			try {
				// try to use custom picker
				final AccountManager manager = AccountManager.get(ctx);
				final Account[] accounts = manager.getAccountsByType("com.google");
				// An empty, non-null array still shows the dialog, with no option filled in and
				// only the add-account button useful.
				if (accounts != null) {
					// Inflate the layout for the chooser view
					final View view = View.inflate(ctx, R.layout.dialog_account_picker, null);
					
					// nctr maps the n-th account to the n-th of ten fixed radio buttons; accounts
					// after the tenth match no case and get no button.
					int nctr = 0;
					for (Account acc : accounts) {
						RadioButton radio = null;
						switch (nctr) {
						case 0:
							radio = (RadioButton) view.findViewById(R.id.radioOption1);
							break;
						case 1:
							radio = (RadioButton) view.findViewById(R.id.radioOption2);
							break;
						case 2:
							radio = (RadioButton) view.findViewById(R.id.radioOption3);
							break;
						case 3:
							radio = (RadioButton) view.findViewById(R.id.radioOption4);
							break;
						case 4:
							radio = (RadioButton) view.findViewById(R.id.radioOption5);
							break;
						case 5:
							radio = (RadioButton) view.findViewById(R.id.radioOption6);
							break;
						case 6:
							radio = (RadioButton) view.findViewById(R.id.radioOption7);
							break;
						case 7:
							radio = (RadioButton) view.findViewById(R.id.radioOption8);
							break;
						case 8:
							radio = (RadioButton) view.findViewById(R.id.radioOption9);
							break;
						case 9:
							radio = (RadioButton) view.findViewById(R.id.radioOption10);
							break;
						}
						if (radio != null) {
							radio.setText(acc.name);
							// The tag carries the account type so the OK handler can return it
							// together with the name.
							radio.setTag(acc.type);
							radio.setVisibility(View.VISIBLE);
							radio.setTextColor(ctx.getColor(R.color.materialcolorpicker__white));
						}
						nctr++;
					}
					
					TextView title = ((TextView) view.findViewById(R.id.textViewTitle));
					title.setText(accountType == 3 ? 
							R.string.message_select_google_task_account : R.string.message_select_google_cal_account);
					title.setTextColor(ctx.getColor(R.color.materialcolorpicker__white));
					
					final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, 4);
					builder.setView(view);
					
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							try {
								RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup);
								// The checked button's id identifies the choice; if nothing is
								// checked the id is -1, the lookup gives null, and the resulting
								// exception is only logged, so no result is sent.
								RadioButton radio = (RadioButton) view.findViewById(group.getCheckedRadioButtonId());
								String accountName = radio.getText().toString();
								String accountTypeName = (String) radio.getTag();

								final Intent intent = new Intent();
								// These extras use the standard AccountManager name and type keys,
								// so the activity can handle this result the same way as a system
								// chooser result.
								intent.putExtra("authAccount", accountName);
								intent.putExtra("accountType", accountTypeName);
								// Results go only to a BaseActivity host; any other context gets
								// nothing back.
								if (ctx instanceof BaseActivity) {
									((BaseActivity) ctx).sendActivityResult(
											accountType == 3 ? 301 : 300, 
											Activity.RESULT_OK, intent);
								}
							} catch (Exception e) {
								Log.e("PIA3", "GoogleAuth.createAccountStart().OK.onClick()", e);
							}
						}
					});
					builder.setNegativeButton(R.string.button_cancel, null);
					final AlertDialog dialog = builder.show();

					// The add button asks AccountManager to create a new Google account, using ctx
					// as the Activity for its screens, and closes the picker at once without
					// waiting for the callback.
					view.findViewById(R.id.imageButtonAccount).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							manager.addAccount("com.google", null, null, null, (Activity)ctx, new AccountManagerCallback<Bundle>() {
	
								@Override
								public void run(AccountManagerFuture<Bundle> future) {
									try {
										// The add flow's result bundle, holding the new account's
										// name and type, is forwarded as the activity result; a
										// cancelled or failed add throws here and is only logged.
										final Bundle bundle = future.getResult();
										final Intent intent = new Intent();
										intent.putExtras(bundle);
										((BaseActivity)ctx).sendActivityResult(
												accountType == 3 ? 301 : 300, 
												Activity.RESULT_OK, intent);
									} catch (Exception e) {
										Log.e("PIA3", "GoogleAuth.createAccountStart().addAccount()", e);
									}
								}
							}, null /*handler*/);
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					});
				}
			} catch (Exception ex) {
				Log.e("PIA3", "GoogleAuth.createAccountStart()", ex);
				usePicker = true;
			}
			
			if (usePicker) {
				// The chooser lists only Google accounts and always prompts, even when the device
				// has just one.
				final Intent intent = AccountPicker.newChooseAccountIntent(null, null, 
						new String[] { "com.google" }, 
						true, 
						ctx.getString(accountType == 3 ? 
								R.string.message_select_google_task_account : R.string.message_select_google_cal_account), 
						null, null, null);
				// Launching needs ctx to be an Activity; if the cast or the launch throws, the
				// older list dialog is used instead.
				try {
					if (accountType == 3)
						((Activity)ctx).startActivityForResult(intent, 301);
					else if (accountType == 5)
						((Activity)ctx).startActivityForResult(intent, 300);
				} catch (Exception e) {
					// back to the old way
					createAccountStartOld(ctx, createAccountContinue, onCreate, accountType);
				}
			}
		} catch (Exception ex) {
			Log.e("PIA3", "GoogleAuth.createAccountStart()", ex);
		}
	}
	
	/**
	 * Shows a sorted list of Google accounts not yet saved in SyncPrefs with this type and passes
	 * the picked name to createAccountContinue. Example: device accounts b@x, A@x and c@x, with
	 * c@x already saved for this type, give the list A@x, b@x.
	 */
	public static void createAccountStartOld(final Context ctx, final CreateAccount createAccountContinue, final Runnable onCreate, int accountType) {
    final AccountManager manager = AccountManager.get(ctx);
    
    final Account[] accounts = manager.getAccountsByType("com.google");
    if (accounts == null || accounts.length == 0) {
			Utils.showOkDialog(ctx, R.string.title_no_google_accounts, R.string.message_no_google_accounts);
			// nothing to do
			return;
    }

    final ArrayList<Account> availableAccounts =new ArrayList<Account>();
    
    final ArrayList<SyncAccount> syncAccounts = SyncPrefs.getInstance(ctx).getAccounts();
    for (Account acc : accounts) {
    	boolean alreadyAdded = false;
    	for (SyncAccount sa : syncAccounts) {
    		// A match needs both the same type and an exact, case-sensitive username, so one
    		// address can be added once per type.
    		if (sa.mType == accountType && sa.mUsername.equals(acc.name)) {
    			alreadyAdded = true;
    			break;
    		}
    	}
    	if (!alreadyAdded) {
    		availableAccounts.add(acc);
    	}
    }
    
    if (availableAccounts.size() == 0) {
			Utils.showOkDialog(ctx, R.string.title_no_more_google_accounts, R.string.message_no_more_google_accounts);
			// nothing to do
			return;    	
    }

    Collections.sort(availableAccounts, new Comparator<Account>() {
			@Override
			public int compare(Account lhs, Account rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}});
    
    final Drawable[] icons = new Drawable[availableAccounts.size()];
    final CharSequence[] accNames = new CharSequence[availableAccounts.size()];
    final int[] ids = new int[availableAccounts.size()];
    // One colored icon instance is shared by every row.
    Drawable icon = Utils.getColoredIcon(ctx, R.drawable.icon_gtask);
    for (int nctr=0; nctr < availableAccounts.size(); nctr++) {
    	icons[nctr] = icon;
    	accNames[nctr] = availableAccounts.get(nctr).name;
    	// ids are positions in the already sorted availableAccounts, so the id returned on
    	// selection indexes straight back into that list.
    	ids[nctr] = nctr;
    }
    
		ListDialog.selectItem(ctx, R.string.title_select_google_account, 
				accountType == 3 ? 
						R.string.message_select_google_task_account : R.string.message_select_google_cal_account, 
				accNames, icons, ids, new ListDialog.OnItemSelected() {
					@Override
					public void onItemSelected(int id) {
						Account acc = availableAccounts.get(id);
						createAccountContinue.createAccountContinue(ctx, acc.name, onCreate);
					}});
	}

}
