/*
 * Wraps one SharedPreferences file, opened with MODE_MULTI_PROCESS, behind typed getters and
 * setters. Construction runs a defaults pass: prepareDefaults opens a shared editor, the
 * setDefaultsOverride hook queues values through the setDefault* methods, and commitDefaults
 * writes them, so defaults only fill keys the file lacks. Each plain setter commits its own editor
 * at once, and getters fall back to false, 0 or "" for absent keys. Indexed overloads fold an int
 * into the key, and int lists are stored as a run of numbered keys that is read up to the first
 * gap.
 */
package com.gardaza.homewidgets.widget.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

public class BasePrefs {
	
	public Context mCtx;
	public SharedPreferences mPrefs;
	/**
	 * Editor shared by the defaults pass. It is null until prepareDefaults runs, so setDefault*
	 * calls belong between prepareDefaults and commitDefaults.
	 */
	SharedPreferences.Editor mDefaultsEdit;
	
	/**
	 * Separator for indexed keys: setInt("color", 3, v) writes the key "color_index_3".
	 */
	private static final String INDEX = "_index_";
	
	protected BasePrefs(Context ctx, String prefsFile) {
		mCtx = ctx;
		mPrefs = ctx.getSharedPreferences(prefsFile,
				android.content.Context.MODE_MULTI_PROCESS);
		// This runs inside the superclass constructor, so a subclass's setDefaultsOverride
		// executes before that subclass's own field initializers and constructor body.
		setDefaults();
	}
	
	/**
	 * The editor must exist before defaults are queued, and the queued values are written only by
	 * the final commit.
	 */
	private final void setDefaults() {
    	prepareDefaults();
    	setDefaultsOverride();
    	commitDefaults();
	}
	public synchronized void setDefaultsOverride() {
		
	}
	public void prepareDefaults() {
    	mDefaultsEdit = mPrefs.edit(); 

    }
    public void commitDefaults() {
    	mDefaultsEdit.commit();
    }
    public void setDefaultBoolean(String key, boolean value) {
    	// The check reads the stored file, not the pending editor, so a saved value is never
    	// overwritten. If two defaults for the same key are queued in one pass, both pass the
    	// check and the later put wins.
    	if (!mPrefs.contains(key))
    		mDefaultsEdit.putBoolean(key, value);
    }
    public void setDefaultFloat(String key, float value) {
    	if (!mPrefs.contains(key))
    		mDefaultsEdit.putFloat(key, value);
    }
    public void setDefaultInt(String key, int value) {
    	if (!mPrefs.contains(key))
    		mDefaultsEdit.putInt(key, value);
    }
    public void setDefaultLong(String key, long value) {
    	if (!mPrefs.contains(key))
    		mDefaultsEdit.putLong(key, value);
    }
    public void setDefaultString(String key, String value) {
    	if (!mPrefs.contains(key))
    		mDefaultsEdit.putString(key, value);
    }
    public void setDefaultBoolean(String key, int index, boolean value) {
    	setDefaultBoolean(key + INDEX + index, value);
    }
    public void setDefaultFloat(String key, int index, float value) {
    	setDefaultFloat(key + INDEX + index, value);
    }
    public void setDefaultInt(String key, int index, int value) {
    	setDefaultInt(key + INDEX + index, value);
    }
    public void setDefaultLong(String key, int index, long value) {
    	setDefaultLong(key + INDEX + index, value);
    }
    public void setDefaultString(String key, int index, String value) {
    	setDefaultString(key + INDEX + index, value);
    }

    public void setBoolean(String key, boolean value) {
		// A null or empty key is ignored without writing anything. Otherwise the value is written
		// synchronously with commit before the method returns.
		if (TextUtils.isEmpty(key))
			return;
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public void setFloat(String key, float value) {
		if (TextUtils.isEmpty(key))
			return;
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putFloat(key, value);
		edit.commit();
	}

	public void setInt(String key, int value) {
		if (TextUtils.isEmpty(key))
			return;
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void setLong(String key, long value) {
		if (TextUtils.isEmpty(key))
			return;
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	public void setString(String key, String value) {
		if (TextUtils.isEmpty(key))
			return;
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public void setBoolean(String key, int index, boolean value) {
		setBoolean(key + INDEX + index, value);
	}

	public void setFloat(String key, int index, float value) {
		setFloat(key + INDEX + index, value);
	}

	public void setInt(String key, int index, int value) {
		setInt(key + INDEX + index, value);
	}

	public void setLong(String key, int index, long value) {
		setLong(key + INDEX + index, value);
	}

	public void setString(String key, int index, String value) {
		setString(key + INDEX + index, value);
	}

	/**
	 * An absent key yields false, 0 or "", which can't be told apart from a stored value of the
	 * same kind; use contains to tell them apart.
	 */
	public boolean getBoolean(String key) {
		return mPrefs.getBoolean(key, false);
	}

	public float getFloat(String key) {
		return mPrefs.getFloat(key, 0);
	}

	public int getInt(String key) {
		return mPrefs.getInt(key, 0);
	}

	public long getLong(String key) {
		return mPrefs.getLong(key, 0);
	}

	public String getString(String key) {
		return mPrefs.getString(key, "");
	}
	
	public boolean contains(String key) {
		return mPrefs.contains(key);
	}

	public boolean getBoolean(String key, int index) {
		return getBoolean(key + INDEX + index);
	}

	public float getFloat(String key, int index) {
		return getFloat(key + INDEX + index);
	}

	public int getInt(String key, int index) {
		return getInt(key + INDEX + index);
	}

	public long getLong(String key, int index) {
		return getLong(key + INDEX + index);
	}

	public String getString(String key, int index) {
		return getString(key + INDEX + index);
	}
	
	public boolean contains(String key, int index) {
		return contains(key + INDEX + index);
	}
	
	/**
	 * Reads key_0, key_1 and so on, joined with a plain underscore and kept apart from the
	 * "_index_" keys, and stops at the first missing index. With key_0, key_1 and key_3 stored,
	 * the result has two values; with no key_0, it is empty.
	 */
	public ArrayList<Integer> getIntArrayList(String key) {
		int i = 0;
		ArrayList<Integer> result = new ArrayList<Integer>();
		while (contains(key + "_" + i)) {
			int value = mPrefs.getInt(key + "_" + i, 0);
			result.add(value);
			i++;
		}
		return result;
	}

	public int[] getIntArray(String key) {
		ArrayList<Integer> list = getIntArrayList(key);
		int[] array = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	public boolean isIntArrayEmpty(String key) {
		return getIntArrayList(key).isEmpty();
	}

	/**
	 * Queues removal of the whole current run of numbered keys, then puts the new values, all in
	 * one editor. For example, with five stored and three new, key_3 and key_4 are removed, while
	 * the puts for key_0 to key_2 replace their queued removals.
	 */
	public void setIntArrayList(String key, ArrayList<Integer> list) {
		SharedPreferences.Editor edit = mPrefs.edit();
		int i = 0;
		while (contains(key + "_" + i)) {
			edit.remove(key + "_" + i);
			i++;
		}
		for (i = 0; i < list.size(); i++) {
			edit.putInt(key + "_" + i, list.get(i));
		}
		edit.commit();
	}
}
