/*
 * Shared widget helpers: API and screen checks, density scaling, small views and dialogs, a
 * bounded cache of timestamps truncated to local midnight, and colour arithmetic that picks
 * readable contrasts. The colour helpers share static caches keyed by ARGB value, so each colour's
 * lightness or derived shade is computed once per process. isLight is the luminance test that
 * makeColorContrast and pickContrastColor both depend on. The density used by scale is read lazily
 * from the first caller's display and then reused for every later call.
 */
package com.gardaza.homewidgets.widget.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.homewidgets.widget.prefs.ThemePrefs;

import java.util.Enumeration;
import java.util.Hashtable;

public class Utils {

	public static String getWidgetUpdateAction(Context ctx) {
		return ctx.getPackageName() + ".APPWIDGET_UPDATE";
	}

	public static String getWidgetScheduledUpdateAction(Context ctx) {
		return ctx.getPackageName() + ".APPWIDGET_SCHEDULED_UPDATE";
	}

	/**
	 * Screen density cached on first use by scale; 0 means it has not been read yet.
	 */
	public static float mScale = 0;

	/**
	 * Maps a raw timestamp to its local midnight; it is created lazily by truncateDate and trimmed
	 * so it never holds more than MAX_CACHE_ITEMS + 1 entries.
	 */
	static Hashtable<Long, Long> m_tblTruncateDateCache = null;
	static final int MAX_CACHE_ITEMS = 10;

	public static boolean isAPI(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	/**
	 * Large and xlarge screen layouts both count as tablets.
	 */
	public static boolean isTablet(Context ctx) {
		int layout = ctx.getResources().getConfiguration().screenLayout;
		return (layout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Converts dp to whole pixels by truncation, so 5 at density 1.5 gives 7.
	 */
	public static int scale(Context ctx, float value) {
		if (mScale == 0) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
			mScale = displayMetrics.density;
		}

		return (int) (value * mScale);
	}

	public static boolean equals(Object o1, Object o2) {
		return (o1 == null) ? o2 == null : o1.equals(o2);
	}

	/**
	 * Rewinds the source cursor and copies every row through getString into an in-memory cursor,
	 * leaving the source positioned past its last row.
	 */
	public static MatrixCursor matrixCursorFromCursor(Cursor cursor) {

		MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());

		int count = cursor.getColumnCount();
		String[] row = new String[count];

		cursor.moveToPosition(-1);

		while (cursor.moveToNext()) {
			for (int i = 0; i < count; i++) {
				row[i] = cursor.getString(i);
			}
			matrixCursor.addRow(row);
		}

		return matrixCursor;
	}

	/**
	 * Joins ids with commas, so {3, 7} gives "3,7"; null or empty input gives null rather than an
	 * empty string.
	 */
	public static String longArrayToString(long[] ids) {
		if (ids == null || ids.length == 0)
			return null;
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (long i : ids) {
			if (!first)
				buf.append(",");
			buf.append(i);
			first = false;
		}
		return buf.toString();
	}

	private static final float VALUE_ADJUST = 0.25F;
	private static final float SATURATION_ADJUST = 0.3F;

	/**
	 * Lightness of every colour seen by makeColorContrast and pickContrastColor, keyed by ARGB
	 * value.
	 */
	private static final SparseArray<Boolean> sIsLightColorCache = new SparseArray<Boolean>();

	/**
	 * A stored 0 reads as absent, and HSVToColor results carry full alpha, so a derived shade is
	 * never 0.
	 */
	private static final SparseIntArray sLightColorCache = new SparseIntArray();

	private static final SparseIntArray sDarkColorCache = new SparseIntArray();

	/**
	 * The background is returned unchanged when it and the foreground differ in lightness; if both
	 * are light it is darkened, and if both are dark it is lightened. Colour 0 counts as dark.
	 */
	public static int makeColorContrast(int foreground, int background) {
		// Try to keep desktop colors but make them different.
		SparseArray<Boolean> cache = Utils.sIsLightColorCache;
		Boolean iscont = cache.get(foreground);
		if (iscont == null) {
			iscont = isLight(foreground);
			cache.put(foreground, iscont);
		}
		Boolean isback = cache.get(background);
		if (isback == null) {
			isback = isLight(background);
			cache.put(background, isback);
		}
		if ((iscont && !isback) || (!iscont && isback)) {
			return background;
		} else if (iscont) {
			return getDarkColorFromColor(background);
		} else {
			return getLightColorFromColor(background);
		}
	}

	/**
	 * Saturation drops by 0.15 and value rises by VALUE_ADJUST, each clamped to 0..1, so red
	 * 0xFFFF0000 (s 1, v 1) becomes s 0.85, v 1, about 0xFFFF2626. Black maps to a fixed grey
	 * instead.
	 */
	public static int getLightColorFromColor(int color) {
		SparseIntArray cache = Utils.sLightColorCache;
		if (cache.get(color) == 0) {
			if (color == Color.BLACK) {
				cache.put(color, 0xFF666666);
			} else {
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				hsv[1] = Math.max(hsv[1] - 0.15F, 0.0F);
				hsv[2] = Math.min(hsv[2] + VALUE_ADJUST, 1.0F);
				cache.put(color, Color.HSVToColor(hsv));
			}
		}
		return cache.get(color);
	}

	/**
	 * The foreground is kept only when its lightness differs from the background's; otherwise
	 * fallback is returned.
	 */
	public static int pickContrastColor(int foreground, int fallback, int background) {
		// we can't use nice foreground color if it's on approximately same
		// background color
		Boolean wasLight = Utils.sIsLightColorCache.get(background);
		if (wasLight == null) {
			wasLight = isLight(background);
			sIsLightColorCache.put(background, wasLight);
		}

		Boolean nowLight = sIsLightColorCache.get(foreground);
		if (nowLight == null) {
			nowLight = isLight(foreground);
			sIsLightColorCache.put(foreground, nowLight);
		}

		return nowLight == wasLight ? fallback : foreground;
	}

	/**
	 * Mirrors getLightColorFromColor: saturation rises by 0.15 and value drops by VALUE_ADJUST,
	 * both clamped, and white maps to a fixed grey.
	 */
	public static int getDarkColorFromColor(int color) {
		SparseIntArray cache = Utils.sDarkColorCache;
		if (cache.get(color) == 0) {
			if (color == Color.WHITE) {
				cache.put(color, 0xFF999999);
			} else {
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				hsv[1] = Math.min(hsv[1] + 0.15F, 1.0F);
				hsv[2] = Math.max(hsv[2] - VALUE_ADJUST, 0.0F);
				cache.put(color, Color.HSVToColor(hsv));
			}
		}
		return cache.get(color);
	}

	public static TextView getTextView(Context ctx, int title) {
		int padding5 = scale(ctx, 5);
		TextView tv = new TextView(ctx);
		tv.setText(title);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19); // 4 * 4.75
		tv.setPadding(padding5, padding5, padding5, padding5);
		return tv;
	}

	public static TextView getTextView(Context ctx, String title) {
		int padding5 = scale(ctx, 5);
		TextView tv = new TextView(ctx);
		tv.setText(title);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19); // 4 * 4.75
		tv.setPadding(padding5, padding5, padding5, padding5);
		return tv;
	}

	public static View getSeparatorView(Context ctx) {
		return getSeparatorView(ctx, Color.LTGRAY, 1);
	}

	/**
	 * onMeasure forces the given height in pixels and takes the width from the parent's spec, so
	 * the line keeps its thickness even where the layout params are ignored.
	 */
	public static View getSeparatorView(Context ctx, int color, final int height) {
		final View view = new View(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
			}
		};
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		view.setLayoutParams(params);
		view.setBackgroundColor(color);
		return view;
	}

	/**
	 * From API 13 Display.getSize is used, and below it the older width and height getters; both
	 * paths return the shorter side in pixels.
	 */
	public static int getMinScreenSide(Activity context) {
		Display d = context.getWindowManager().getDefaultDisplay();
		if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB_MR2)) {
			Point size = new Point();
			d.getSize(size);
			return Math.min(size.x, size.y);
		}
		else {
			return Math.min(d.getWidth(), d.getHeight());
		}
	}

	/**
	 * The argument is a package name, and any lookup exception, not only a missing package, is
	 * reported as not installed.
	 */
	public static boolean isAppInstalled(Context ctx, String uri) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only the Yes button gets the listener; No simply dismisses the dialog.
	 */
	public static void showYesNoDialog(Context ctx, int titleId, int msgId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		builder.setPositiveButton(R.string.button_yes, listener);
		builder.setNegativeButton(R.string.button_no, null);
		builder.show();
	}

	public static void showDialog(Context ctx, int iMessageId) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setMessage(iMessageId).setPositiveButton(R.string.button_ok, null);
		dlg.show();
	}

	public static long truncateDate(long timeInMillis) {
		if (m_tblTruncateDateCache == null)
			m_tblTruncateDateCache = new Hashtable<Long, Long>();

		// 0 and the two long extremes act as unset or open-ended markers and pass through
		// unchanged, without entering the cache.
		if (timeInMillis == 0 || timeInMillis == Long.MAX_VALUE || timeInMillis == Long.MIN_VALUE)
			return timeInMillis;

		if (m_tblTruncateDateCache.containsKey(timeInMillis)) {
			try {
				return m_tblTruncateDateCache.get(timeInMillis);
			} catch (Exception e) {
				// fall through and recompute the value
			}
		}

		Time dateTime = new Time();
		dateTime.set(timeInMillis);
		dateTime.hour = 0;
		dateTime.minute = 0;
		dateTime.second = 0;
		// normalize(true) ignores the DST flag while recomputing millis for local midnight.
		long newDate = dateTime.normalize(true);

		// Evicts whichever key the Hashtable enumerates first, not necessarily the oldest, until
		// there is room for the new entry.
		while (m_tblTruncateDateCache.size() > MAX_CACHE_ITEMS) {
			Enumeration<Long> keys = m_tblTruncateDateCache.keys();
			m_tblTruncateDateCache.remove(keys.nextElement());
		}

		m_tblTruncateDateCache.put(timeInMillis, newDate);

		return newDate;
	}

	public static float dipToPixels(Context ctx, float dp) {
		Resources r = ctx.getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * An uppercase first letter maps to its alphabet position, A to 1 through Z to 26; lowercase,
	 * other characters, null or empty give 0.
	 */
	public static long fcToLetter(String title) {
		long letter = 0;
		if (!TextUtils.isEmpty(title)) {
			char l = title.charAt(0);
			if (l >= 'A' && l <= 'Z')
				letter = 1 + (l - 'A');
		}
		return letter;
	}

	/**
	 * Everything after the first character is parsed, so "B12" gives 12; a one-character title or
	 * a non-numeric rest such as "Bx" gives 0.
	 */
	public static long fcToDigit(String title) {
		long digit = 0;
		if (!TextUtils.isEmpty(title) && title.length() > 1) {
			try {
				digit = Long.parseLong(title.substring(1));
			} catch (Exception e) {
				digit = 0;
			}
		}
		return digit;
	}

	/**
	 * Compares two strings. The result is negative if string1 is smaller, 0 if
	 * identical, and positive otherwise.
	 *
	 * It is similar to String.compareTo but that one doesn't handle nulls.
	 *
	 * @param string1, string2
	 * @return int
	 */
	public static int compare(String string1, String string2) {
		int ret = 0;
		if (string1 == null)
			ret = (string2 == null) ? 0 : -1;
		else if (string2 == null)
			ret = 1;
		else
			ret = string1.compareTo(string2);
		return ret;
	}

	/**
	 * Today takes priority, so a non-working day that is today still gets COLOR_BG_TODAY.
	 */
	public static int getDayColor(Context ctx, int julianDay, int source) {
		int colBackground = 0;

		if (julianDay == UtilsDate.getTodayJulianDay())
			colBackground = InformantWidgetProvider.getColor(ctx, source, ThemePrefs.COLOR_BG_TODAY);
		else if (!UtilsDate.isWorking(ctx, source, UtilsDate.julianDayToWeekday(julianDay)))
			colBackground = InformantWidgetProvider.getColor(ctx, source, ThemePrefs.COLOR_BG_HOLIDAY);
		else
			colBackground = InformantWidgetProvider.getColor(ctx, source, ThemePrefs.COLOR_BG_WORK);

		return colBackground;
	}

	/**
	 * Black or white is chosen by weighted luminance 0.3R + 0.59G + 0.11B with alpha ignored;
	 * yellow 0xFFFFFF00 scores about 227, which is above 128, so it gets black. Colour 0 returns
	 * 0.
	 */
	public static int getContrastColor(int color) {

		int ret = color != 0 ? Color.WHITE : 0;

		if (color != 0) {
			float r = (color >> 16) & 0xFF;
			float g = (color >> 8) & 0xFF;
			float b = color & 0xFF;

			float iy = 0.3F*r + 0.59F*g + 0.11F*b;

			if(iy > 128)
				ret = Color.BLACK;
		}
		return ret;
	}

	/**
	 * Uses the same luminance test, so isLight is true exactly when getContrastColor returns
	 * black.
	 */
	public static boolean isLight(int color) {
		boolean ret = false;
		if(color == 0)
			ret = false;
		else {
			float r = (color >> 16) & 0xFF;
			float g = (color >> 8) & 0xFF;
			float b = color & 0xFF;

			float iy = 0.3F*r + 0.59F*g + 0.11F*b;

			if(iy > 128)
				ret = true;
		}
		return ret;
	}

	// make sure every color channel has at least 10%
	public static int optimiseColor(int color) {

		// Alpha is discarded and the result is forced opaque, while channels that are exactly 0
		// stay 0, so 0x00050010 becomes 0xFF1A001A.
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = (color) & 0xFF;

		int threshold = 26; // 10%

		if(r < threshold && r != 0)
			r = threshold;
		if(g < threshold && g != 0)
			g = threshold;
		if(b < threshold && b != 0)
			b = threshold;

		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}
