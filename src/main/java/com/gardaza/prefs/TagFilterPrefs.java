/*
 * Stores tag filters as strings in a multi-process preferences file, each under the key that
 * TagFilter.getKey gives for its tag. getFilters keeps a lazily built list sorted by title with
 * case ignored. Writes and deletes commit and then clear that list so the next getFilters rebuilds
 * and re-sorts it. getFilter reads a single entry straight from preferences and does not touch the
 * list.
 */
package com.gardaza.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardaza.data.model.TagFilter;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagFilterPrefs {
	public static final String SYNC_PREFS_FILE = "com.gardaza.TagFilterPrefs";
	
	static TagFilterPrefs mSingleton;
	public SharedPreferences mPrefs;
	ArrayList<TagFilter> mTagFilters;
	Context mCtx;
	public static TagFilterPrefs getInstance(Context ctx){
		if(mSingleton == null) mSingleton = new TagFilterPrefs(ctx);
		return mSingleton;
	}	
	private TagFilterPrefs(Context context) {
		mCtx = context.getApplicationContext();
		mPrefs = context.getSharedPreferences(SYNC_PREFS_FILE, Context.MODE_MULTI_PROCESS);
	}
	
	// ** Manage filter collection
	public void invalidate(){
		mTagFilters = null;
	}
	public ArrayList<TagFilter> getFilters() {
		if (mTagFilters==null){
			mTagFilters = new ArrayList<TagFilter>();
			// Only String values become filters; values of any other type are ignored.
			for (Object o : mPrefs.getAll().values()) if (o instanceof String) 
				mTagFilters.add(new TagFilter((String)o));
			
			sortFilters();
		}
		return mTagFilters;
	}
	private void sortFilters(){
		if(mTagFilters==null) return;
		Collections.sort(mTagFilters, new Comparator<TagFilter>(){
			@Override
			public int compare(TagFilter o1, TagFilter o2) {
				return UtilsText.compareIgnoreCase(o1.mTitle, o2.mTitle); }});		
	}
	
	// ** Filter tasks
	public void addUpdateFilter(TagFilter filter){
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(filter.getKey(), filter.toString());	
		ed.commit();
		mTagFilters = null;
	}
	
	/**
	 * Returns a fresh TagFilter parsed from the stored string, or null when the tag has no key in
	 * the file.
	 */
	public TagFilter getFilter(String tagName){
		if (mPrefs.contains(TagFilter.getKey(tagName)))
			return new TagFilter(mPrefs.getString(TagFilter.getKey(tagName), "")); 
		return null;
	}
	
	/**
	 * Removes the filter stored for tagName; removing an absent key still commits and clears the
	 * cached list.
	 */
	public void deleteAccount(String tagName){
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.remove(TagFilter.getKey(tagName));
		ed.commit();
		mTagFilters = null;
	}
}
