/*
 * Keeps the sync accounts, storing each one's toString form under its numeric id in a
 * multi-process preferences file and mirroring changes to the content provider through
 * SyncAccount's database methods. getAccounts builds a cached list from the stored strings,
 * refreshes it from the database and sorts it. The mutators write preferences, patch the cache
 * when it is loaded and call the matching database method. invalidate drops the cache so that the
 * next read rebuilds it. addAccount refuses a second account of type 1.
 */
package com.gardaza.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SyncPrefs {
	public static final String SYNC_PREFS_FILE = "com.gardaza.SyncPrefs";
	
	static SyncPrefs mSingleton;
	public SharedPreferences mPrefs;
	ArrayList<SyncAccount> mSyncAccounts;
	Context mCtx;
	public static SyncPrefs getInstance(Context ctx){
		if(mSingleton == null) mSingleton = new SyncPrefs(ctx);
		return mSingleton;
	}	
	private SyncPrefs(Context context) {
		mCtx = context.getApplicationContext();
		// Keeping only the application context stops the long-lived singleton from holding the
		// caller's context.
		mPrefs = context.getSharedPreferences(SYNC_PREFS_FILE, Context.MODE_MULTI_PROCESS);
	}
	public static boolean isAccountVisible(Context ctx, long accountID, boolean isTask){
		SyncAccount acct = getInstance(ctx).getAccount(accountID);
		// An id with no stored account counts as visible.
		if(acct==null) return true;
		if(isTask)
			return PIContractUtils.isCalendarVisible(ctx, acct.mTaskCalendarId);
		return PIContractUtils.isCalendarVisible(ctx, acct.mNoteCalendarId);
	}
	
	// ** Manage accounts collection
	public synchronized void invalidate(){
		mSyncAccounts = null;
	}
	public synchronized ArrayList<SyncAccount> getAccounts() {
		if (mSyncAccounts==null){
			ContentResolver cr = mCtx.getContentResolver();
			mSyncAccounts = new ArrayList<SyncAccount>();
			// Only String values become accounts; values of any other type in the file are
			// ignored.
			for (Object o : mPrefs.getAll().values()) if (o instanceof String) 
				mSyncAccounts.add(new SyncAccount((String)o));
			SyncAccount.updateFromDatabase(cr, mSyncAccounts);
			// Sort accounts by type label, then username
			Collections.sort(mSyncAccounts, new Comparator<SyncAccount>(){
				@Override
				public int compare(SyncAccount o1, SyncAccount o2) {
					// Accounts are ordered by the localized label from getTypeString and then by
					// username. Types 2 and 7 share a label, so accounts of those two types mix
					// together and are ordered by username alone.
					int c = mCtx.getString(getTypeString(o1)).compareTo(mCtx.getString(getTypeString(o2)));
					if (c==0) c = Utils.notNull(o1.mUsername).compareTo(Utils.notNull(o2.mUsername));
					return c; }});
		}
		return mSyncAccounts;
	}
	/**
	 * Returns the type of the first account, in sorted order, whose task or note calendar matches,
	 * or 0 when no account matches.
	 */
	public synchronized int getAccountTypeForCalendar(long calendarId){
		ArrayList<SyncAccount> accounts = getAccounts();
		for (SyncAccount a:accounts)
			if (a.mTaskCalendarId==calendarId || a.mNoteCalendarId==calendarId) 
				return a.mType;
		return 0;
	}
	public long getAccountForEventCalendar(long calendarId){
		ArrayList<SyncAccount> accounts;
		ParcelableEntity cal = PICalendarContractUtils.getCalendar(mCtx, calendarId);
		try { 
			// Returns 0 unless the calendar's account name and type match; otherwise it returns
			// the id of the first type-1 account in sorted order. Any exception in this block,
			// such as a missing account_name value, also gives 0.
			if (!cal.getEntityValues().getAsString("account_name").equals("PIO Calendar") 
					|| !cal.getEntityValues().getAsString("account_type").equals(PI.PIO_ACCOUNT_TYPE)) return 0;
			accounts = getAccounts();
			for (SyncAccount a:accounts)
				if (a.mType==1) 
					return a.mId;
		} 
		catch (Exception e) { }
		return 0;
	}
	
	// ** Account tasks
	public synchronized void addAccount(SyncAccount acct){
		if (acct.mType == 1 && getISAccount()!=null) { 
			Log.d("PIA3", "addAccount() PIO account already exists, ignoring call");
			return; }
		// The preference key is built from acct.mId only after createInDatabase has run.
		acct.createInDatabase(mCtx.getContentResolver());
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(""+acct.mId, acct.toString());	
		ed.commit();
		// The new account is appended without re-sorting, so it stays last until the cache is
		// rebuilt.
		if (mSyncAccounts!=null) {
			mSyncAccounts.add(acct); }}
	public synchronized void updateAccount(SyncAccount acct){
		updateAccountExtras(acct);
		acct.updateToDatabase(mCtx.getContentResolver());
	}
	public synchronized void updateAccountExtras(SyncAccount acct){
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(""+acct.mId, acct.toString());
		ed.commit();
		if (mSyncAccounts!=null) {
			// The replacement keeps the old position. An id that is not in the cache is written to
			// preferences but is not added to the list.
			for (int i=mSyncAccounts.size()-1; i>=0; i--) 
				if (mSyncAccounts.get(i).mId==acct.mId){
					mSyncAccounts.remove(i);
					mSyncAccounts.add(i, acct); 
					break; }}
	}
	public synchronized SyncAccount getAccount(long id){
		// getAccounts fills mSyncAccounts as a side effect. Scanning from the end returns the last
		// match in list order.
		if (mSyncAccounts==null) getAccounts();
		for (int i=mSyncAccounts.size()-1; i>=0; i--) 
			if (mSyncAccounts.get(i).mId==id) return mSyncAccounts.get(i);
		return null;
	}
	public synchronized SyncAccount getISAccount(){
		if (mSyncAccounts==null) getAccounts();
		for (int i=mSyncAccounts.size()-1; i>=0; i--)
			if (mSyncAccounts.get(i).mType == 1) return mSyncAccounts.get(i);
		return null;
	}
	public synchronized void deleteISAccount(){
		if (mSyncAccounts==null) getAccounts();
		// Walking backward lets deleteAccount remove entries from the same list without skipping
		// any, and every type-1 account is deleted, not just the first.
		for (int i=mSyncAccounts.size()-1; i>=0; i--)
			if (mSyncAccounts.get(i).mType == 1)
				deleteAccount(mSyncAccounts.get(i).mId);
	}
	public synchronized void deleteAccount(long accountId){
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.remove(""+accountId);
		ed.commit();
		if (mSyncAccounts!=null)
			for (int i=mSyncAccounts.size()-1; i>=0; i--) if (mSyncAccounts.get(i).mId==accountId) 
				{ mSyncAccounts.remove(i); break; }			
		SyncAccount.deleteFromDatabase(mCtx.getContentResolver(), accountId);
	}
	
	/**
	 * Maps the type to a label resource; types 2 and 7 share one label, and any unlisted type
	 * falls back to label_pi_online.
	 */
	public static int getTypeString(SyncAccount account) { 
		switch (account.mType){
		case 1: return R.string.label_pi_online;
		case 2: return R.string.label_toodledo;
		case 7: return R.string.label_toodledo;
		case 3: return R.string.label_gtask;
		case 4: return R.string.label_extask;
		case 5: return R.string.label_gcal;
		case 6: return R.string.label_evernote; }
		return R.string.label_pi_online; }
	/**
	 * Only types 1 and 5 have an account type here; every other type gives null, and the same
	 * holds for getAccountNameString below.
	 */
	public static String getAccountTypeString(SyncAccount account){
		switch (account.mType){
		case 1: return PI.PIO_ACCOUNT_TYPE;
		case 5: return "net.ixsaza.gcal"; }
		return null; }
	public static String getAccountNameString(SyncAccount account){
		switch (account.mType){
		case 1: return "PIO Calendar";
		case 5: return "Google Calendar"; }
		return null; }
	
}
