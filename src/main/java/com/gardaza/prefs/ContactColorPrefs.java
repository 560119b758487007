/*
 * Gives each contact id a color picked at random from an eight-entry palette and keeps the choices
 * in a preferences file keyed by the id's decimal string. The constructor loads the stored entries
 * into an in-memory map. getColor adds any missing id and schedules a handler message three
 * seconds later, and that message writes the whole map back through save.
 */
package com.gardaza.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.gardaza.shared.GardaZaLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ContactColorPrefs extends BasePrefs {

	public static final String CONTACT_COLOR_PREFS_FILE = "com.gardaza.ContactColorPrefs";
	static ContactColorPrefs mSingleton;
	private HashMap<Long, Integer> msContactColors = new HashMap<Long, Integer>();
	
	public static ContactColorPrefs getInstance(Context ctx){
		if (mSingleton==null) mSingleton = new ContactColorPrefs(ctx);
		return mSingleton;
	}
	private ContactColorPrefs(Context ctx) {
		super(ctx, CONTACT_COLOR_PREFS_FILE);
		Map<String, ?> map = mPrefs.getAll();
		// An entry whose key Long.valueOf cannot parse, or that throws while being read, is
		// skipped so that the remaining entries still load.
		for (String id : map.keySet())
			try { msContactColors.put(Long.valueOf(id), getInt(id)); } 
			catch (Exception e) { /* eat */ }
	}
	
	private static final int[] PALETTE = new int[]{
		0xFFAEB857,0xFF855E86,0xFFAE6B23,0xFF547BCA,0xFF33B679,0xFF536173,0xFFE5AE4F,0xFFDF5948}; 
	
	/**
	 * Rewrites every mapped id, not only the new ones, and commit writes synchronously on the
	 * thread that handles the message.
	 */
	private void save(){
		GardaZaLog.logInfo("PIA3", "color prefs saving start");
		SharedPreferences.Editor ed = mPrefs.edit();
		for (Long id : msContactColors.keySet())
			ed.putInt(String.valueOf(id), msContactColors.get(id));
		ed.commit();
		GardaZaLog.logInfo("PIA3", "color prefs saving finish");
	}
	public int getColor(long id){
		if(!msContactColors.containsKey(id)){ 
			// The pick is independent for each id, so two contacts can share a color.
			msContactColors.put(id, PALETTE[new Random().nextInt(PALETTE.length)]);

			// Debounce: persist once no new colors were assigned for 3 seconds
			if (mHandler.hasMessages(0)) mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 3000);
		}
		return msContactColors.get(id);
	}
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * object, so save runs on that thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			save();
			super.handleMessage(msg); }};
}
