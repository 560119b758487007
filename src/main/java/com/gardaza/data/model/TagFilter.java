/*
 * Holds a named list of tag ids and a mode, and converts to and from a JSON object with the keys
 * title, tags and mode; toString writes exactly what the JSON constructor reads.
 */
package com.gardaza.data.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for holding saved tag filters
 *
 */
public class TagFilter {
	private static final String KEY_TITLE = "title";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_MODE = "mode";

	public int mMode;
	public String mTitle;
	public ArrayList<Long> mTags;

	public String getKey() {
		return getKey(mTitle);
	}

	public static String getKey(String title) {
		// The same title always gives the same key, but different titles can share a hash and so a
		// key.
		return String.valueOf(title.hashCode());
	}

	public TagFilter(String json) {
		// A parse failure stops at that field; for example, a missing mode keeps the title and
		// tags already read and leaves mMode at 0.
		try {
			JSONObject obj = new JSONObject(json);
			mTitle = obj.getString(KEY_TITLE);
			JSONArray tags = obj.getJSONArray(KEY_TAGS);
			mTags = new ArrayList<Long>();
			for (int i=0; i<tags.length(); i++) {
				mTags.add(tags.getLong(i));
			}
			mMode = obj.getInt(KEY_MODE);
		} catch (Exception e) {}
	}

	public TagFilter(String title, ArrayList<Long> tags, int mode) {
		mTitle = title;
		mTags = tags;
		mMode = mode;
	}

	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_TITLE, mTitle);
			JSONArray tags = new JSONArray();
			if (mTags != null) {
				for (Long tag : mTags) {
					tags.put(tag);
				}
			}
			obj.put(KEY_TAGS, tags);
			obj.put(KEY_MODE, mMode);
		} catch (Exception e) {}
		return obj.toString();
	}
}
