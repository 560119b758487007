package com.gardaza.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;

import java.util.HashSet;
import java.util.List;

/**
 * Base of every item shown in the lists and views: events, tasks, notes, contacts and weather.
 */
public abstract class BaseModel {

	/**
	 * Labels of the sensitivity values, indexed by PISensitivityColumns.SENS_*.
	 */
	public static final int[] SENS_LABELS = { R.string.label_sens_normal, R.string.label_sens_personal,
			R.string.label_sens_private, R.string.label_sens_confidential };

	public long mId;

	public abstract String getUniqueId();

	public int getColor() {
		return 0;
	}

	public CharSequence getTitle() {
		return null;
	}

	/**
	 * Never returns null, so callers can compare directly.
	 */
	public String getCompareTitle() {
		CharSequence title = getTitle();
		return title == null ? "" : title.toString();
	}

	/**
	 * A model without times (note, contact, weather) is drawn as all day.
	 */
	public boolean drawAsAllDay() {
		return true;
	}

	public boolean sortAsAllDay() {
		return true;
	}

	public long getStartMillis() {
		return 0;
	}

	public long getMillis() {
		return getStartMillis();
	}

	/**
	 * The title, or the "no title" label when the title is empty.
	 */
	public CharSequence getDisplayTitle(Context context) {
		CharSequence title = getTitle();
		if (TextUtils.isEmpty(title))
			return context.getString(R.string.label_no_title);
		return title;
	}

	/**
	 * Comma separated ids of the models, e.g. "1,2,3".
	 */
	public static String getModelIds(List<? extends BaseModel> models) {
		StringBuilder sb = new StringBuilder();
		for (BaseModel model : models) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(model.mId);
		}
		return sb.toString();
	}

	/**
	 * Appends to outIds the comma separated ids (first field) of the rows where any of the other
	 * fields contains text. A table name, when given, qualifies the field names.
	 */
	public static void doSearch(ContentResolver resolver, Uri uri, String[] fields, String text, StringBuffer outIds, String tableName) {
		String prefix = TextUtils.isEmpty(tableName) ? "" : tableName + ".";
		StringBuilder selection = new StringBuilder();
		String[] args = new String[fields.length - 1];
		for (int i = 1; i < fields.length; i++) {
			if (i > 1)
				selection.append(" OR ");
			selection.append(prefix).append(fields[i]).append(" LIKE ?");
			args[i - 1] = "%" + (text == null ? "" : text) + "%";
		}
		Cursor c = null;
		try {
			c = resolver.query(uri, new String[] { prefix + fields[0] }, selection.toString(), args, null);
			while (c != null && c.moveToNext()) {
				if (outIds.length() != 0)
					outIds.append(',');
				outIds.append(c.getLong(0));
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Ids of the items of the given parent type (PIAttachments.PARENT_TYPE_*) that have attachments.
	 */
	public static HashSet<Long> initAttachments(Context context, int parentType) {
		HashSet<Long> ids = new HashSet<Long>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(PIContract.PIAttachments.CONTENT_URI,
					new String[] { PIContract.PIAttachments.PARENT_ID }, PIContract.PIAttachments.PARENT_TYPE + "=?",
					new String[] { String.valueOf(parentType) }, null);
			while (c != null && c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return ids;
	}
}
