package com.gardaza.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.gardaza.Constants;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.fcm.FCMUtil;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.sync.net.SyncService;
import com.gardaza.sync.ui.signup.SignupActivity;
import com.helpshift.Helpshift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Helpers of MainActivity: view history, tag filter, status receivers, start-up messages and the
 * gates on creating items.
 */
public class MainActivityUtils {

	/** Account type of the retired Toodledo sync, which no sync engine serves any more. */
	private static final int OLD_ACCOUNT_TYPE_TOODLEDO = 2;

	/** Days a beta build runs after it was installed. */
	private static final long BETA_DAYS = 30;

	/**
	 * One step of the view history: the view mode, its day count, the day shown and the x-day mode.
	 */
	public static class ViewHistoryElement implements Parcelable {
		private final int mMode;
		private final int mNumDays;
		private final int mDay;
		private final int m7DayMode;

		public ViewHistoryElement(int mode, int numDays, int day, int mode7Day) {
			mMode = mode;
			mNumDays = numDays;
			mDay = day;
			m7DayMode = mode7Day;
		}

		public int getMode() {
			return mMode;
		}

		public int getNumDays() {
			return mNumDays;
		}

		public int getDay() {
			return mDay;
		}

		public int get7DayMode() {
			return m7DayMode;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mMode);
			dest.writeInt(mNumDays);
			dest.writeInt(mDay);
			dest.writeInt(m7DayMode);
		}

		public static final Parcelable.Creator<ViewHistoryElement> CREATOR = new Parcelable.Creator<ViewHistoryElement>() {
			@Override
			public ViewHistoryElement createFromParcel(Parcel in) {
				return new ViewHistoryElement(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			}

			@Override
			public ViewHistoryElement[] newArray(int size) {
				return new ViewHistoryElement[size];
			}
		};
	}

	/**
	 * Removes models[index] unless its tags pass the filter: OR keeps items with any of the
	 * filter's tags, AND items with all of them, NOT items with none of them. Tag 0 in the filter
	 * stands for "no tags": withoutTags keeps untagged items (OR, AND) or drops them (NOT).
	 */
	public static void filterByTags(ArrayList<BaseModel> models, int index, HashSet<Long> tags, ArrayList<Long> filter,
			int mode, boolean withoutTags) {
		boolean keep;
		if (tags == null || tags.isEmpty()) {
			keep = (mode == MainActivity.TAG_FILTER_MODE_NOT) != withoutTags;
		} else {
			int matches = 0;
			int count = 0;
			for (Long tagId : filter) {
				if (tagId == 0L)
					continue;
				count++;
				if (tags.contains(tagId))
					matches++;
			}
			if (mode == MainActivity.TAG_FILTER_MODE_AND)
				keep = count != 0 && matches == count;
			else if (mode == MainActivity.TAG_FILTER_MODE_NOT)
				keep = matches == 0;
			else
				keep = matches != 0;
		}
		if (!keep)
			models.remove(index);
	}

	/**
	 * Applies the filter to every model, with the tags of each model's id from itemTags. An empty
	 * filter keeps everything.
	 */
	public static void filterByTags(ArrayList<BaseModel> models, HashMap<Long, HashSet<Long>> itemTags,
			ArrayList<Long> filter, int mode) {
		if (filter == null || filter.isEmpty())
			return;
		boolean withoutTags = filter.contains(0L);
		for (int i = models.size() - 1; i >= 0; i--) {
			filterByTags(models, i, itemTags.get(models.get(i).mId), filter, mode, withoutTags);
		}
	}

	/**
	 * Shows the import's errors and progress.
	 */
	public static BroadcastReceiver getImportStatusReceiver(final MainActivity activity) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int messageId = intent.getIntExtra("messageId", 0);
				if (messageId == 0)
					return;
				if ("com.gardaza.importer.ImportService.ACTION_REPORT_ERROR".equals(intent.getAction())) {
					Utils.showOkDialog(activity, R.string.title_import, messageId);
				} else {
					Toast.makeText(activity, activity.getString(messageId) + " " + intent.getIntExtra("index", 0) + "/"
							+ intent.getIntExtra("total", 0), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Turns the sync button while a sync runs and shows sync errors.
	 */
	public static BroadcastReceiver getSyncStatusReceiver(final MainActivity activity) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (SyncService.ACTION_REPORT_PROGRESS.equals(action)) {
					if (!activity.mSyncInProgress) {
						activity.mSyncInProgress = true;
						if (activity.mSyncButton != null && !activity.getPrefs().getBoolean("backupOnToolbar")) {
							RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							rotate.setDuration(1000);
							rotate.setRepeatCount(Animation.INFINITE);
							rotate.setInterpolator(new LinearInterpolator());
							activity.mSyncButton.startAnimation(rotate);
						}
					}
				} else if (SyncService.ACTION_REPORT_FINISH.equals(action)) {
					activity.mSyncInProgress = false;
					if (activity.mSyncButton != null && activity.mSyncButton.getAnimation() != null) {
						activity.mSyncButton.getAnimation().cancel();
						activity.mSyncButton.setAnimation(null);
					}
				} else if (SyncService.ACTION_REPORT_ERROR.equals(action)) {
					int messageId = intent.getIntExtra("messageId", 0);
					if (messageId != 0)
						Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Offers the sign-up, with its news by email, once after the first launch.
	 */
	public static Runnable getEmailSubscriptionMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			@Override
			public void run() {
				if (activity.isDestroyed() || activity.isFinishing())
					return;
				Utils.showYesNoDialog(activity, R.string.title_email_subscription, R.string.message_email_subscription,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(activity, SignupActivity.class);
								intent.putExtra("signupWindow", 11000);
								activity.startActivity(intent);
							}
						});
			}
		};
	}

	/**
	 * Tells that accounts of a retired sync must be added again, and offers the sync settings.
	 */
	public static Runnable getOldAccountsMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			@Override
			public void run() {
				if (activity.isDestroyed() || activity.isFinishing())
					return;
				Utils.showYesNoDialog(activity, R.string.title_old_accounts, R.string.message_old_accounts,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(activity, SettingsActivity.class);
								intent.putExtra("page", SettingsActivity.PAGE_SYNC);
								activity.startActivityForResult(intent, 100);
							}
						});
			}
		};
	}

	public static boolean hasOldAccounts(Context context) {
		for (SyncAccount account : SyncPrefs.getInstance(context).getAccounts()) {
			if (account.mType == OLD_ACCOUNT_TYPE_TOODLEDO)
				return true;
		}
		return false;
	}

	/**
	 * Hands the push token to the support service.
	 */
	public static void registerGcm(MainActivity activity) {
		String token = FCMUtil.getFcmToken(activity);
		if (token != null)
			Helpshift.registerPushToken(token);
	}

	/**
	 * A beta build stops BETA_DAYS after it was installed.
	 */
	public static void checkBetaExpiration(final MainActivity activity) {
		if (!Constants.BETA)
			return;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			if (System.currentTimeMillis() > info.lastUpdateTime + BETA_DAYS * DateUtils.DAY_IN_MILLIS) {
				Utils.showOkDialog(activity, R.string.title_beta_expired, R.string.message_beta_expired,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						});
			}
		} catch (PackageManager.NameNotFoundException e) {
			GardaZaLog.logError("PIA3", "checkBetaExpiration()", e);
		}
	}

	/**
	 * A demo build creates no items of its own without a purchase or subscription.
	 */
	public static boolean checkDemoLimit(Activity activity, Uri uri) {
		if (!Constants.DEMO)
			return true;
		return Prefs.getInstance(activity).checkShowDemoWarning((BaseActivity) activity, R.string.title_basic_version);
	}

	/**
	 * Tasks are a feature of the full version: the basic version goes to the purchase screen.
	 */
	public static boolean checkBasicTasksLimit(BaseActivity activity) {
		return Prefs.getInstance(activity).checkShowDemoWarning(activity, R.string.title_basic_version);
	}

	/**
	 * Checks the purchases on the server, then buys (or only restores) the sku.
	 */
	public static Runnable getTriggerPurchasesOnServerRunnable(final Activity activity, final String sku,
			final boolean restoreOnly) {
		return new Runnable() {
			@Override
			public void run() {
				Prefs.getInstance(activity).triggerPurchase(activity,
						activity instanceof BaseActivity ? ((BaseActivity) activity).getInAppHelper() : null, sku,
						restoreOnly);
			}
		};
	}

	public static long getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
