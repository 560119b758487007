package com.gardaza.backup;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a SharedPreferences file as typed JSON entries ({"k": key, "t": type, "v": value}) and
 * reads it back. Backup stores one such file per prefs file; themes use the same format.
 */
public class BackupPrefs {

	/**
	 * Exports all values except excludeKeys into a temp file whose name starts with prefix, so
	 * restore can tell the files apart by their first characters. Returns null on failure.
	 */
	public static File exportSharedPrefsToTempFile(SharedPreferences prefs, String prefix, String[] excludeKeys) {
		ByteArrayOutputStream data = exportSharedPrefsToStream(prefs, prefs.getAll(), null, prefix, excludeKeys);
		try {
			File file = File.createTempFile(prefix, ".tmp");
			FileOutputStream out = new FileOutputStream(file);
			try {
				data.writeTo(out);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			Log.e("PIA3", "BackupPrefs.exportSharedPrefsToTempFile() " + prefix, e);
			return null;
		}
	}

	/**
	 * Exports the entries of values; with includeKeys only those keys, and never excludeKeys.
	 */
	public static ByteArrayOutputStream exportSharedPrefsToStream(SharedPreferences prefs, Map<String, ?> values,
			Set<String> includeKeys, String prefix, String[] excludeKeys) {
		List<String> excluded = excludeKeys != null ? Arrays.asList(excludeKeys) : null;
		JSONArray array = new JSONArray();
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null || (includeKeys != null && !includeKeys.contains(key))
					|| (excluded != null && excluded.contains(key))) {
				continue;
			}
			try {
				JSONObject item = new JSONObject();
				item.put("k", key);
				if (value instanceof Set) {
					item.put("t", "set");
					item.put("v", new JSONArray((Set<?>) value));
				} else {
					item.put("t", value.getClass().getSimpleName());
					item.put("v", value);
				}
				array.put(item);
			} catch (Exception e) {
				Log.w("PIA3", "BackupPrefs: skipping " + prefix + key, e);
			}
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			output.write(array.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("PIA3", "BackupPrefs.exportSharedPrefsToStream()", e);
		}
		return output;
	}

	/**
	 * Writes the values of file into prefs, first removing all values when clear is set.
	 */
	public static void importSharedPrefsFromFile(SharedPreferences prefs, File file, boolean clear) {
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int count = in.read(data, read, data.length - read);
					if (count < 0) {
						break;
					}
					read += count;
				}
			} finally {
				in.close();
			}
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			SharedPreferences.Editor editor = prefs.edit();
			if (clear) {
				editor.clear();
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String key = item.getString("k");
				String type = item.getString("t");
				if ("set".equals(type)) {
					JSONArray values = item.getJSONArray("v");
					Set<String> set = new HashSet<String>();
					for (int j = 0; j < values.length(); j++) {
						set.add(values.getString(j));
					}
					editor.putStringSet(key, set);
				} else if ("Boolean".equals(type)) {
					editor.putBoolean(key, item.getBoolean("v"));
				} else if ("Integer".equals(type)) {
					editor.putInt(key, item.getInt("v"));
				} else if ("Long".equals(type)) {
					editor.putLong(key, item.getLong("v"));
				} else if ("Float".equals(type)) {
					editor.putFloat(key, (float) item.getDouble("v"));
				} else {
					editor.putString(key, item.getString("v"));
				}
			}
			editor.commit();
		} catch (Exception e) {
			Log.e("PIA3", "BackupPrefs.importSharedPrefsFromFile() " + file, e);
		}
	}
}
