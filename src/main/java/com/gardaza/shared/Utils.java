/*
 * Static helpers used across the app cover layout parameters, device and screen queries, dip and
 * font scaling, list and array conversions, color math, themed icons, simple dialogs and crash or
 * log capture. Most methods stand alone. Shared state sits in static fields (scale factors, the
 * resized-drawable map, the color caches and the day-of-month Paint); each is filled on first use
 * and never cleared. sendLog calls prepareLog, which zips a logcat dump together with the crash
 * files written by CustomExceptionHandler, and then hands the zip to getSharedFileIntent, which
 * copies it into the FileProvider directory. The contrast helpers build on isLight, and
 * TodayDrawable draws its number through drawTodayDay.
 */
package com.gardaza.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.backup.Backup;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The lazy fills below are plain unsynchronized checks of a null or zero static field, so
 * whichever Context reaches a helper first decides the cached density, font scale or Paint size
 * for the rest of the process.
 */
public class Utils {
    /**
     * Reused by drawTodayDay. Its text size and antialiasing are set only on the first call, while
     * its color is reset on every call, so the first Context's font scale fixes the size for all
     * later draws.
     */
    static Paint mCurDayPaint;

    /**
     * Full parent width with content height, typed for children of a LinearLayout.
     */
    public static LinearLayout.LayoutParams fillLayout() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same sizing as fillLayout but as plain ViewGroup params; FILL_PARENT is the older name for
     * MATCH_PARENT, so both request the parent's full width.
     */
    public static ViewGroup.LayoutParams fillLineLayout() {
        return new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Both dimensions follow the content size.
     */
    public static ViewGroup.LayoutParams wrapLayout() {
        return new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public static boolean isLandscape(Context ctx) {
        // Reads the current configuration on each call, so a later call after rotation returns the
        // new orientation.
        boolean landscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape;
    }

    public static boolean isKindle() {
        // Exact, case-sensitive comparison of Build.MANUFACTURER with a fixed string.
        return Build.MANUFACTURER.equals("Amazon");
    }

    public static boolean isAPI(int api) {
        // True on the given API level or newer; for example isAPI(21) is true on 21 and every
        // later level.
        return android.os.Build.VERSION.SDK_INT >= api;
    }

    public static boolean isTablet(Context ctx) {
        // Masks screenLayout down to its size bits; the literal 4 is the value of
        // SCREENLAYOUT_SIZE_XLARGE, so only large and extra-large screens count, while small and
        // normal screens return false.
        boolean xlarge = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static int getScreenWidth(Context ctx) {
        // Width in pixels of the default display from the window manager, not the width of any
        // particular view or window.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * Returns the formatted "Informant v.x.x" version info
     *
     * @param ctx
     * @return
     */
    public static String getAppVersion(Context ctx) {
        // Flags 0 requests only basic package info; any failure, such as the package lookup
        // throwing, yields the fixed fallback text instead of an exception.
        final PackageManager pm = ctx.getPackageManager();
        final String pkgName = ctx.getPackageName();
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, 0x00);
            String version = String.format("Informant v.%s", pi.versionName);
            return version;
        } catch (Exception e) {
            return "Unknown Informant Version";
        }
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network means no connection; a network still connecting already counts as
        // online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static void initLocale(Activity activity) {
        // An empty or unset appLanguage preference keeps the device default. Both the JVM default
        // locale and the base context's resources are updated, so only string lookups made after
        // this call use the chosen language.
        String lang = Prefs.getInstance(activity).getString("appLanguage");
        Locale locale = null;
        if (TextUtils.isEmpty(lang)) {
            locale = Locale.getDefault();
        } else {
            // The stored value is used only as a language code, so "de" yields a locale with no
            // country part.
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);
        Configuration config = activity.getBaseContext().getResources().getConfiguration();
        // Works on a copy of the current configuration and pushes it with the existing display
        // metrics, so only the locale changes.
        Configuration newConfig = new Configuration(config);
        newConfig.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(newConfig, activity.getBaseContext().getResources().getDisplayMetrics());
    }

    public static boolean equals(Object a, Object b) {
        // Null-aware equality: (null, null) is true, (null, "x") is false, and otherwise
        // a.equals(b) decides.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** dip/pixel conversions */
    public static float mScale;
    /**
     * mScale caches display density and this field caches scaledDensity, which also includes the
     * user's font-size setting; zero marks not-yet-read, and once set neither is re-read while the
     * process lives.
     */
    public static float mScaleFont;
    /**
     * Multiplies dips by the cached density, reading it on first use; 8 dip at density 2.0 gives
     * 16.0 pixels.
     */
    public static float scaleFloat(Context ctx, float value) {
        if (mScale == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            mScale = metrics.density;
        }

        return value * mScale;
    }
    /**
     * Same as scaleFloat but the cast truncates toward zero instead of rounding: 1.5 dip at
     * density 1.5 is 2.25, returned as 2.
     */
    public static int scale(Context ctx, float value) {
        if (mScale == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            mScale = metrics.density;
        }

        return (int)(value * mScale);
    }
    /**
     * Sp to pixels using scaledDensity, so the result grows with the system font-size setting; 16
     * sp at scaledDensity 2.0 gives 32.0.
     */
    public static float scaleFontFloat(Context ctx, float value) {
        if (mScaleFont == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            mScaleFont = metrics.scaledDensity;
        }

        return value * mScaleFont;
    }
    /**
     * Integer form of scaleFontFloat, truncated the same way as scale.
     */
    public static int scaleFont(Context ctx, float value) {
        if (mScaleFont == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            mScaleFont = metrics.scaledDensity;
        }

        return (int)(value * mScaleFont);
    }

    /**
     * Resource cache with size (in pixels)
     */
    static HashMap<Long, Drawable> msResizedCache;

    /**
     * Loads a resized bitmap once and caches it, always returns the cached bitmap
     *
     * @param ctx
     * @param resId
     * @param size
     * @return
     */
    public static Drawable loadAndResize(Context ctx, int resId, int size) {
        // The map is created on first use and never evicted, so every distinct resId and size pair
        // stays in memory for the process lifetime.
        if (msResizedCache == null) {
            msResizedCache = new HashMap<Long, Drawable>();
        }

        // Packs the resource id above the low 16 bits and the size into them. For example, id
        // 0x7f020001 and size 48 give 0x7f0200010030. The key is unique only while size fits in 16
        // bits.
        long key = ((long) resId << 0x10) | size;
        if (msResizedCache.containsKey(key)) {
            // Returns the same Drawable instance on every hit, so all callers share its bounds and
            // state.
            return msResizedCache.get(key);
        }

        // The resource must be a bitmap drawable; any other drawable type makes this cast throw
        // ClassCastException.
        BitmapDrawable resource = (BitmapDrawable)ctx.getResources().getDrawable(resId);
        // Scales to a size by size square without filtering, ignoring the source aspect ratio.
        Drawable dr = new BitmapDrawable(Bitmap.createScaledBitmap(resource.getBitmap(), size, size, false));
        // Bounds are preset so the cached drawable can be drawn or used as a compound drawable
        // without the caller sizing it.
        dr.setBounds(0, 0, size, size);
        msResizedCache.put(key, dr);

        return dr;
    }

    /**
     * Converts coordinates from one view to another
     *
     * @param pt
     * @param src
     * @param dest
     */
    public static void translateCoordinates(Point pt, View src, View dest) {
        // A null point is logged and left alone.
        if (pt == null) {
            GardaZaLog.logError("PIA3", "Utils.translateCoordinates()");
            return;
        }
        // Convert to common coordinates
        int[] xyCoordSrc = new int[2];
        // Both views' window positions are read and the point moves by their difference. With src
        // at (10,100) and dest at (0,40), the point (5,5) becomes (15,65).
        src.getLocationInWindow(xyCoordSrc);
        int[] xyCoordDest = new int[2];
        dest.getLocationInWindow(xyCoordDest);
        pt.x += xyCoordSrc[0] - xyCoordDest[0];
        pt.y += xyCoordSrc[1] - xyCoordDest[1];
    }

    /**
     * Divides src into fixed number of destinations, ensures no lost pixel due to rounding errors.
     * @param src
     * @param dests
     * @return
     */
    public static int[] getSizeArray(int src, int dests) {
        // Each slot but the last takes the integer part of a running carry, and the last takes
        // whatever src has left, so the slots always sum to src. For src 10 and dests 3, div is
        // 3.333: slot 0 gets 3, slot 1 gets 3 and the last gets 4. dests must be at least 1,
        // because zero makes the write to the last index throw.
        int[] result = new int[dests];
        float div = ((float)src) / dests;
        float carry = 0;
        result[result.length - 1] = src;
        for (int i = 0; i < result.length - 1; i++) {
            carry += div;
            int used = (int)carry;
            result[i] = used;
            carry -= used;
            result[result.length - 1] -= used;
        }
        return result;
    }

    /**
     * Buffers data copying from a stream to another
     *
     * @param aIs
     * @param aOs
     * @return Length copied
     * @throws IOException
     */
    public static long streamCopy(InputStream aIs, OutputStream aOs) throws IOException {
        // Uses an 8 KB buffer and writes only the bytes each read returned, until read reports -1.
        // Neither stream is closed, so the caller keeps ownership of both.
        byte[] buffer = new byte[8192];
        long len = 0;
        int read;

        while ((read = aIs.read(buffer)) != -1) {
            aOs.write(buffer, 0, read);
            len += read;
        }
        return len;
    }

    /**
     * Converts from a first character letter to actual letter value
     *
     * @param fc First character of a todo item
     * @return Letter value for A-Z
     */
    public static long fcToLetter(String fc) {
        // Only uppercase A to Z map to 1 to 26, so "C5" gives 3. Null, empty, lowercase or any
        // other first character gives 0.
        if (!TextUtils.isEmpty(fc)) {
            char c = fc.charAt(0);
            if (c >= 'A' && c <= 'Z') {
                return (c - 'A') + 1;
            }
        }
        return 0;
    }

    /**
     * Converts from a first character digit to actual digit value
     *
     * @param fc First character digit of a todo item
     * @return Digit value
     */
    public static long fcToDigit(String fc) {
        // Parses everything after the first character, so "C12" gives 12. A single character,
        // null, or a non-numeric tail gives 0 because the parse exception is swallowed.
        if (!TextUtils.isEmpty(fc) && fc.length() > 1) {
            try {
                return Long.parseLong(fc.substring(1));
            } catch (Exception e) {}
        }
        return 0;
    }

    /**
     * Converts letter and digit to actual first character value
     *
     * @param letter
     * @param digit
     * @param useBlanks If true allow letter/digit of 0 (blank in DB)
     * @return
     */
    public static String letterDigitToFc(long letter, long digit, boolean useBlanks) {
        // Letter 0 means blank. With useBlanks, or when digit is also 0, the result is null.
        // Otherwise letter becomes 1, so (0, 5, false) gives "A5" while (0, 5, true) gives null.
        if (letter == 0) {
            if (useBlanks || digit == 0) {
                return null;
            }
            letter = 1;
        }

        // Digit 0 leaves off the number, so (3, 0) gives "C" and (3, 12) gives "C12"; for letters
        // 1 to 26 this reverses fcToLetter and fcToDigit.
        if (digit == 0) {
            return String.valueOf((char)('A' + letter - 1));
        }
        return String.valueOf((char)('A' + letter - 1)) + String.valueOf(digit);
    }

    /**
     * Moves items around in an ArrayList
     *
     * @param items The field storing items
     * @param oldIndex
     * @param newIndex
     */
    public static <T> void moveListItems(ArrayList<T> items, int oldIndex, int newIndex) {
        // newIndex is a position in the list before the removal. Moving forward, the removal
        // shifts later items down, so the insert uses newIndex - 1. [a,b,c,d] moving 0 to 3 gives
        // [b,c,a,d].
        if (oldIndex == newIndex) {
            return;
        }
        T item = items.get(oldIndex);
        items.remove(oldIndex);
        if (newIndex <= oldIndex) {
            items.add(newIndex, item);
        } else {
            items.add(newIndex - 1, item);
        }
    }

    /**
     * Copies text into the device clipboard
     *
     * @param source
     * @param text
     */
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(final View source, final String text) {
        // Uses the older text ClipboardManager API (hence the deprecation suppression). It then
        // shows a confirmation toast anchored to source through PopupEngine with duration 1500.
        Context ctx = source.getContext();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);         
        PopupEngine.showToast(source, ctx.getString(R.string.label_copied_to_clipboard), 1500);
    }

    /**
     * A mutable box around one Object; a final reference to it can still have its value replaced,
     * which a captured local variable cannot.
     */
    public static class ObjectArg {
        private Object mValue;

        public ObjectArg(Object value) {
            mValue = value;
        }

        public Object getValue() {
            return mValue;
        }

        public void setValue(Object value) {
            mValue = value;
        }
    }

    /**
     * Same box for an int; inc wraps around on overflow under Java int arithmetic.
     */
    public static class IntegerArg {
        private int mValue;

        public IntegerArg(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

        public void inc() {
            mValue++;
        }
    }

    /**
     * Same box for a long.
     */
    public static class LongArg {
        private long mValue;

        public LongArg(long value) {
            mValue = value;
        }

        public long getValue() {
            return mValue;
        }

        public void setValue(long value) {
            mValue = value;
        }
    }

    /**
     * Wrapper for a Runnable that takes a cookie for the run() call
     */
    public static abstract class CookieRunnable implements Runnable {
        /**
         * Null until given through the constructor or setCookie; subclasses read it inside run(),
         * so it must be set before the runnable executes.
         */
        protected Object mCookie;

        public void setCookie(Object cookie) {
            mCookie = cookie;
        }

        public CookieRunnable() {

        }

        public CookieRunnable(Object cookie) {
            mCookie = cookie;
        }
    }

    public static void showNotImplemented(final Context ctx) {
        // Uses the default not-implemented message resource.
        showNotImplemented(ctx, R.string.message_not_implemented);
    }

    public static void showNotImplemented(final Context ctx, final int resId) {
        // Titled with the app name string resource and shown with a single OK button.
        showOkDialog(ctx, R.string.title_app, resId);
    }

    public static void showOkDialog(Context ctx, int titleId, int messageId) {
        showOkDialog(ctx, titleId, messageId, null);
    }

    public static void showOkDialog(Context ctx, int titleId, String message) {
        showOkDialog(ctx, titleId, message, null);
    }

    public static void showOkDialog(Context ctx, int titleId, int messageId, final DialogInterface.OnClickListener onClicked) {
        // Resolves the message resource to text so the String overload can linkify it.
        showOkDialog(ctx, titleId, ctx.getString(messageId), onClicked);
    }

    public static void showOkDialog(Context ctx, int titleId, String message, final DialogInterface.OnClickListener onClicked) {
        // Linkify.ALL marks web URLs, email addresses, phone numbers and map addresses in the
        // message as spans; setting a movement method after show() makes those spans clickable.
        SpannableString spannable = new SpannableString(message);
        Linkify.addLinks(spannable, Linkify.ALL);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(titleId);
        builder.setMessage(spannable);
        builder.setInverseBackgroundForced(true);
        // A null onClicked still lets the button dismiss the dialog.
        builder.setNeutralButton(R.string.button_ok, onClicked);

        // Exceptions thrown while showing the dialog or looking up its message view are dropped,
        // so a failed dialog does not reach the caller.
        try {
            AlertDialog alert = builder.show();
            TextView view = (TextView)alert.findViewById(android.R.id.message);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {}
    }

    /**
     * Only Yes calls onClicked; No has no listener and just dismisses. Failures are logged rather
     * than thrown.
     */
    public static void showYesNoDialog(Context ctx, int titleId, int messageId, final DialogInterface.OnClickListener onClicked) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(titleId);
            builder.setMessage(messageId);
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton(R.string.button_yes, onClicked);
            builder.setNegativeButton(R.string.button_no, null);
            builder.show();
        } catch (Exception e) {
            Log.e("PIA3", "Utils.showYesNoDialog()", e);
        }
    }

    public static void showTemplateYesNoDialog(Context ctx, int titleId, int messageId, String format, final DialogInterface.OnClickListener onClicked) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(titleId);
            // Fills the message resource's format specifier with format; a resource "Delete %s?"
            // with "Work" shows "Delete Work?".
            builder.setMessage(String.format(ctx.getString(messageId), format));
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton(R.string.button_yes, onClicked);
            builder.setNegativeButton(R.string.button_no, null);
            builder.show();
        } catch (Exception e) {
            Log.e("PIA3", "Utils.showTemplateYesNoDialog()", e);
        }
    }

    /**
     * Palette of 24 ARGB values written in signed decimal. getStandardColor tries them in order,
     * and getNewColor() picks one at random.
     */
    static final int[] STANDARD_COLORS = {
            -65536,
            -16711936,
            -16776961,
            -8355840,
            -16744320,
            -8388480,
            -6266880,
            -10444800,
            -16752480,
            -6291360,
            -16736160,
            -10485600,
            -13408615,
            -6724045,
            -13395610,
            -6737050,
            -10053325,
            -10079335,
            -52429,
            -13369549,
            -13421569,
            -8355776,
            -12550016,
            -8372096,
    };

    /**
     * Return a color that is the most different of all colors currently used
     *
     * @param currentColors
     * @return
     */
    public static int getStandardColor(Collection<Integer> currentColors) {
        // Try to find an unused color
        for (int test : STANDARD_COLORS) {
            // Returns the first palette entry not already in currentColors, so array order decides
            // preference; contains compares boxed Integer values. When all 24 are taken, the fixed
            // fallback is returned whether or not it is in use.
            if (!currentColors.contains(test)) {
                return test;
            }
        }
        // Return a last-ditch color
        return 0xff336699;
    }

    public static View getSeparatorView(Context ctx) {
        // One-pixel light grey line.
        return getSeparatorView(ctx, Color.LTGRAY, 1);
    }
    public static View getWideSeparatorView(Context ctx, int height) {
        return getSeparatorView(ctx, Color.LTGRAY, height);
    }

    /**
     * An ImageView with only a background color serves as the line; height is in raw pixels, not
     * dips, so callers scale it themselves if needed.
     */
    public static View getSeparatorView(Context ctx, int color, int height) {
        ImageView separator = new ImageView(ctx);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
        separator.setLayoutParams(lp);
        separator.setBackgroundColor(color);

        return separator;
    }

    public static TextView getTextView(Context ctx, String title) {
        // 8 dip of padding on every side, converted to pixels; text is 18 sp in the theme's text
        // color.
        int padding = scale(ctx, 8);

        TextView header = new TextView(ctx);
        header.setText(title);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setTextColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_TEXT));
        header.setPadding(padding, padding, padding, padding);
        return header;
    }

    public static ContentValues getById(ArrayList<ContentValues> list, long id) {
        for (ContentValues cv : list) {
            // Linear search on the _id key: rows without _id are skipped, the first match wins
            // when ids repeat, and null means no match.
            if (cv.get("_id") != null && cv.getAsLong("_id") == id) {
                return cv;
            }
        }
        return null;
    }

    /**
     * Cache for color operations
     */
    private static final SparseIntArray sLightColorCache = new SparseIntArray();
    /**
     * SparseIntArray returns 0 for missing keys, and the getters below treat 0 as not yet
     * computed. Their results are either fixed opaque greys or come from HSVToColor, which sets
     * full alpha, so a stored value is never 0.
     */
    private static final SparseIntArray sDarkColorCache = new SparseIntArray();
    /**
     * Shared by pickContrastColor and makeColorContrast; null means lightness has not yet been
     * computed for that color.
     */
    private static final SparseArray<Boolean> sIsLightColorCache = new SparseArray<Boolean>();

    private static final float SATURATION_ADJUST = 0.3f;
    /**
     * Brightness step used by both the light and dark derivations; the saturation step there is a
     * separate literal 0.15.
     */
    private static final float VALUE_ADJUST = 0.25f;

    /**
     * Lowers saturation by 0.15 and raises value by 0.25, each clamped to 0..1, and the result
     * comes back opaque. HSV (200, 0.8, 0.5) becomes (200, 0.65, 0.75). Opaque black maps to a
     * fixed grey instead.
     */
    public static int getLightColorFromColor(int color) {
        if (sLightColorCache.get(color) == 0) {
            if (color == 0xff000000) {
                sLightColorCache.put(color, 0xff666666);
            } else {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[1] = Math.max(hsv[1] - 0.15f, 0.0f);
                hsv[2] = Math.min(hsv[2] + VALUE_ADJUST, 1.0f);
                sLightColorCache.put(color, Color.HSVToColor(hsv));
            }
        }
        return sLightColorCache.get(color);
    }

    /**
     * Mirror of the light version: saturation up by 0.15 and value down by 0.25, clamped. HSV
     * (200, 0.5, 0.9) becomes (200, 0.65, 0.65). Opaque white maps to a fixed grey.
     */
    public static int getDarkColorFromColor(int color) {
        if (sDarkColorCache.get(color) == 0) {
            if (color == 0xffffffff) {
                sDarkColorCache.put(color, 0xff999999);
            } else {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[1] = Math.min(hsv[1] + 0.15f, 1.0f);
                hsv[2] = Math.max(hsv[2] - VALUE_ADJUST, 0.0f);
                sDarkColorCache.put(color, Color.HSVToColor(hsv));
            }
        }
        return sDarkColorCache.get(color);
    }

    /**
     * Returns the color of a particular day, for the 'today' background color
     *
     * @param ctx
     * @param julianDay
     * @param today
     * @return
     */
    public static int getDayColor(Context ctx, int julianDay, int today) {
        int bgColor;

        // Today is checked before the weekday, so today on a non-working day still gets the today
        // color. Other days go to UtilsDate, which decides working or holiday from the weekday of
        // the Julian day.
        if (julianDay == today) {
            bgColor = ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_BG_TODAY);
        } else if (!UtilsDate.isWorking(ctx, UtilsDate.julianDayToWeekday(julianDay))) {
            bgColor = ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_BG_HOLIDAY);
        } else  {
            bgColor = ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_BG_WORK);
        }
        return bgColor;
    }

    /**
     * Returns a very slightly different color from this color
     *  Light colors get slightly darker, dark colors get slightly lighter
     *
     * @param color
     * @return The color
     */
    public static int getSlightlyDifferentColor(final int color) {
        // Light colors (per isLight) scale each channel to 80%, so 200 becomes 160. Dark colors
        // move each channel 30% of the way to 255, so 100 becomes 146. Input alpha is ignored.
        int r = (color >> 0x10) & 0xff;
        int g = (color >> 0x08) & 0xff;
        int b = (color >> 0x00) & 0xff;
        final float CHANGE = 0.3f;
        final float DIFF = 0.8f;

        if (isLight(color)) {
            r *= DIFF;
            g *= DIFF;
            b *= DIFF;
        } else {
            r = (int)(r + ((0xff - r) * CHANGE));
            g = (int)(g + ((0xff - g) * CHANGE));
            b = (int)(b + ((0xff - b) * CHANGE));

            if (r > 0xff) {
                r = 0xff;
            }
            if (g > 0xff) {
                g = 0xff;
            }
            if (b > 0xff) {
                b = 0xff;
            }
        }

        // Reassembles the channels with full alpha in the top byte.
        return (0xff << 24) | (r << 0x10) | (g << 0x08) | b;
    }

    /**
     * Compares the alternative and defaultColor, returns the one that
     *  contrasts more with compareTo (light vs. dark)
     * @param alternative
     * @param defaultColor
     * @param compareTo
     * @return
     */
    public static int pickContrastColor(int alternative, int defaultColor, int compareTo) {
        // Lightness of both colors is cached by color value. If alternative is on the same light
        // or dark side as compareTo, defaultColor is returned without checking defaultColor's own
        // lightness.
        Boolean isCompareToLight = sIsLightColorCache.get(compareTo);
        if (isCompareToLight == null) {
            isCompareToLight = Utils.isLight(compareTo);
            sIsLightColorCache.put(compareTo, isCompareToLight);
        }
        Boolean isAlternativeLight = sIsLightColorCache.get(alternative);
        if (isAlternativeLight == null) {
            isAlternativeLight = Utils.isLight(alternative);
            sIsLightColorCache.put(alternative, isAlternativeLight);
        }

        if (isAlternativeLight == isCompareToLight) {
            return defaultColor;
        }
        return alternative;
    }

    /**
     * Returns a color based on 'color' that contrasts to the background
     *
     * @param background
     * @param color
     * @return
     */
    public static int makeColorContrast(int background, int color) {
        // Keeps color when it already sits on the other side of the isLight threshold from
        // background. Otherwise it is shifted one step darker on a light background or lighter on
        // a dark one. Transparent 0 counts as dark because isLight(0) is false.
        Boolean isBackgroundLight = sIsLightColorCache.get(background);
        if (isBackgroundLight == null) {
            isBackgroundLight = Utils.isLight(background);
            sIsLightColorCache.put(background, isBackgroundLight);
        }
        Boolean isColorLight = sIsLightColorCache.get(color);
        if (isColorLight == null) {
            isColorLight = Utils.isLight(color);
            sIsLightColorCache.put(color, isColorLight);
        }

        if (isBackgroundLight != isColorLight) {
            return color;
        }
        if (isBackgroundLight) { // Convert the color to dark
            return getDarkColorFromColor(color);
        } else {// Convert the color to light
            return getLightColorFromColor(color);
        }
    }

    public static Drawable getColoredIcon(Context ctx, int resId) {
        // Uses a fixed default ThemePrefs color index.
        return getColoredIcon(ctx, resId, 4);
    }
    /**
     * which is a ThemePrefs color index, not an ARGB value. SRC_IN keeps the icon's alpha shape
     * and fills it with that color; resource id 0 returns null.
     */
    public static Drawable getColoredIcon(Context ctx, int resId, int which) {
        if (resId == 0) {
            return null;
        }
        FilteredDrawable result = new FilteredDrawable(ctx, resId);
        result.setColorFilter(ThemePrefs.getInstance(ctx).getColor(which), PorterDuff.Mode.SRC_IN);

        return result;
    }

    /**
     * This colors the resource regardless of DayNight preferences, only the
     *  supplied color is used (there is no switching)
     * @param resId
     * @param color
     * @return
     */
    public static Drawable getExactColoredIcon(Context ctx, int resId, int color) {
        // Same tinting, but with the given ARGB color, so theme changes never affect it; resource
        // id 0 returns null.
        if (resId == 0) {
            return null;
        }
        FilteredDrawable result = new FilteredDrawable(ctx, resId);
        result.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        return result;
    }

    /**
     * Matrix scaling makes the output newWidth by newHeight, stretching when the aspect ratios
     * differ; 100x50 to 200x200 scales by 2.0 and 4.0. Filtering is off, so pixels are sampled
     * without smoothing.
     */
    public static Bitmap getResizedBitmap(Bitmap aBitmap, int newWidth, int newHeight) {
        int width = aBitmap.getWidth();
        int height = aBitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(aBitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Combines N arrays into a single array of the same type
     *
     * @param <T>
     * @param arrays
     * @return
     */
    public static <T> T[] combine(T[]... arrays) {
        // The element type comes from the first array's runtime component type, and copying an
        // element of another type throws ArrayStoreException. {a,b} and {c} give {a,b,c}.
        if (arrays.length == 0) {
            throw new IllegalArgumentException("Must supply at least 1 array to combine");
        }
        int len = 0;
        for (T[] a: arrays) {
            len += a.length;
        }

        T[] result = (T[])Array.newInstance(arrays[0].getClass().getComponentType(), len);
        int pos = 0;
        for (T[] a: arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }

        return result;
    }

    /**
     * Primitive int version; {1,2} and {3} give {1,2,3}.
     */
    public static int[] combineInt(int[]... arrays) {
        if (arrays.length == 0) {
            throw new IllegalArgumentException("Must supply at least 1 array to combine");
        }
        int len = 0;
        for (int[] a: arrays) {
            len += a.length;
        }

        int[] result = new int[len];
        int pos = 0;
        for (int[] a: arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }

        return result;
    }

    public static String[] toArrayString(ArrayList<String> list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static CharSequence[] toArrayCS(ArrayList<CharSequence> list) {
        CharSequence[] result = new CharSequence[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Unboxes every element, so a null entry throws NullPointerException.
     */
    public static int[] toArrayInt(ArrayList<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Unboxes every element, so a null entry throws NullPointerException.
     */
    public static long[] toArrayLong(ArrayList<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static ArrayList<Long> fromArrayLong(long[] list) {
        ArrayList<Long> result = new ArrayList<Long>();
        // A null array gives an empty list rather than null.
        if (list != null) {
            for (long i : list) {
                result.add(i);
            }
        }
        return result;
    }

    public static ArrayList<String> toArrayList(String[] array) {
        ArrayList<String> result = new ArrayList<String>();
        for (String a : array) {
            result.add(a);
        }
        return result;
    }

    public static ArrayList<Integer> toArrayList(int[] array) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int a : array) {
            result.add(a);
        }
        return result;
    }

    /**
     * Converts array of longs to comma-delimited string
     *
     * @param array
     * @return
     */
    public static String longArrayToString(Iterable<Long> array) {
        // Joins with commas and no spaces, so [3,5,8] gives "3,5,8"; empty input returns null, not
        // an empty string, like the long[] overload.
        StringBuffer result = new StringBuffer();
        boolean first = true;
        for (long l : array) {
            if (!first) {
                result.append(",");
            }
            result.append(l);
            first = false;
        }
        if (first) { // No items
            return null;
        }
        return result.toString();
    }

    /**
     * Converts array of longs to comma-delimited string
     *
     * @param ids
     * @return
     */
    public static String longArrayToString(long[] ids) {
        // Null or empty input returns null; otherwise the output has the same comma form, so
        // stringToArray reverses it.
        if (ids == null || ids.length == 0) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        boolean first = true;
        for (long l : ids) {
            if (!first) {
                result.append(",");
            }
            result.append(l);
            first = false;
        }
        return result.toString();
    }

    /**
     * Converts array of string resource IDs to strings via a source Context
     *
     * @param ctx
     * @param array
     * @return
     */
    public static ArrayList<CharSequence> getStrings(Context ctx, ArrayList<Integer> array) {
        ArrayList<CharSequence> result = new ArrayList<CharSequence>();
        for (int id : array) {
            // Resolves every id through ctx in order, so the result matches the input order and
            // size.
            result.add(ctx.getString(id));
        }
        return result;
    }

    /**
     * Adds all longs in array to an ArrayList<Long> collection
     * @param dest Destination collection
     * @param array Array of values
     */
    public static void addAll(ArrayList<Long> dest, long[] array) {
        // Appends in array order and keeps any values already in dest, duplicates included.
        for (long l : array) {
            dest.add(l);
        }
    }

    /**
     * Does search through array of strings looking for a match
     * @param array Array of values to search
     * @param str Value to find
     * @return
     */
    public static boolean arrayContains(String[] array, String str) {
        for (String v : array) {
            // Calls equals on each array element, so elements must be non-null; a null str simply
            // never matches.
            if (v.equals(str)) {
                return true;
            }
        }
        return false;
    }

    public static String listToString(ArrayList<Long> ids) {
        // Null or empty input returns null; [4,7] gives "4,7".
        if (ids == null || ids.size() == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (long id : ids) {
            if (result.length() != 0) {
                result.append(",");
            }
            result.append(id);
        }
        return result.toString();
    }

    public static String listStrToString(ArrayList<String> ids) {
        // Null or empty input returns null; otherwise the strings are joined by commas without
        // quoting or escaping.
        if (ids == null || ids.size() == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String id : ids) {
            if (result.length() != 0) {
                result.append(",");
            }
            result.append(id);
        }
        return result.toString();
    }

    public static ArrayList<Long> stringToList(String ids) {
        ArrayList<Long> result = new ArrayList<Long>();
        // Null or empty input gives an empty list. split drops trailing empty parts, so "4,7,"
        // gives [4,7], while spaces or an empty middle part make parseLong throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(ids)) {
            String[] idsList = ids.split(",");
            for (String cur : idsList) {
                result.add(Long.parseLong(cur));
            }
        }
        return result;
    }

    public static long[] stringToArray(String ids) {
        // Unlike stringToList, empty input returns null here; "4,7" gives {4,7}.
        if (!TextUtils.isEmpty(ids)) {
            String[] idsList = ids.split(",");
            long[] result = new long[idsList.length];
            for (int i = 0; i < idsList.length; i++) {
                result[i] = Long.parseLong(idsList[i]);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the ContentValues in an arraylist that contains columnName
     *  with value columnValue
     *
     * @param records
     * @param columnValue
     * @return This may return null
     */
    public static ContentValues cvGet(ArrayList<ContentValues> records, String columnName, long columnValue) {
        for (ContentValues cv : records) {
            // getAsLong also converts a numeric string value, and the null check stops a null from
            // being unboxed in the comparison; the first matching record is returned.
            if (cv.containsKey(columnName) && cv.getAsLong(columnName) != null && cv.getAsLong(columnName) == columnValue) {
                return cv;
            }
        }
        return null;
    }

    /**
     * Returns an integer value from a ContentValues, returns the default value if the
     *  column is not set
     *
     * @param cv
     * @param columnName
     * @param defValue
     * @return
     */
    public static int getCvInt(ContentValues cv, String columnName, int defValue) {
        // A missing column or a null value gives defValue.
        Integer value = cv.getAsInteger(columnName);
        if (value == null) {
            return defValue;
        }
        return value;
    }

    /** Time formatting utilities */
    public static String formatDuration(long millis) {
        // Rounds up to whole seconds before splitting, so 1 ms shows "00:01" and 61001 ms shows
        // "01:02". Hours appear only when non-zero and do not wrap: 3723000 ms gives "1:02:03".
        int secs = (int)(((millis + 999) / 1000) % 60);
        int mins = (int)(((millis + 999) / 1000 / 60) % 60);
        int hours = (int)((millis + 999) / 1000 / 60 / 60);
        String result;

        if (hours == 0) {
            result = String.format("%02d:%02d", mins,secs);
        } else {
            result = String.format("%d:%02d:%02d", hours,mins,secs);
        }
        return result;
    }

    public static String formatFileSize(long size) {
        // Below 1024 bytes shows "0K". Kilobyte and gigabyte values are truncated whole numbers.
        // Megabytes get one extra digit from the leftover kilobytes divided by 103: 1572864 bytes
        // is 1 MB plus 512 KB, 512 / 103 is 4, so the result is "1.4M".
        if (size < 1024) {
            return "0K";
        }
        if (size < 1024 * 1024) {
            return Long.toString(size / 1024) + "K";
        }
        if (size < 1024 * 1024 * 1024) {
            String aRender = Long.toString(size / 1024 / 1024) +
                    "." + Long.toString((size % (1024 * 1024)) / 1024 / 103);
            return aRender + "M";
        }
        return Long.toString(size / 1024 / 1024 / 1024) + "G";
    }

    public static void putContentValues(ContentValues cv, ContentValues from, String[] fields) {
        // Mirrors the listed fields from 'from' into cv. A field absent in 'from' is removed from
        // cv, and a null becomes an explicit null. Numbers are stored as longs, so 2.7 becomes 2.
        // Values of other types, such as byte arrays, are skipped and leave cv's old value.
        for (String fld: fields) {
            if (!from.containsKey(fld)) {
                if (cv.containsKey(fld)) {
                    cv.remove(fld);
                }
                continue;
            }
            Object data = from.get(fld);
            if (data == null) {
                cv.putNull(fld);
            } else if (data instanceof String) {
                cv.put(fld, (String)data);
            } else if (data instanceof Number) {
                cv.put(fld, ((Number)data).longValue());
            } else if (data instanceof Boolean) {
                cv.put(fld, (Boolean)data);
            }
        }
    }

    /**
     * Computes a SHA-256 digest for passed in string
     * This is computed in UTF-16LE
     *
     * @param input
     * @return Byte array of digest
     */
    public static byte[] computeSHA256(String input) {
        // Encodes the text as UTF-16LE, two bytes per char with no byte-order mark, so the same
        // text hashed as UTF-8 gives a different 32-byte digest. Any exception, including one from
        // a null input, returns null.
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            digest = md.digest(input.getBytes("UTF-16LE"));
        } catch (Exception e) {
        }
        return digest;
    }

    /**
     * The digest is hex-encoded high nibble then low nibble, lowercase, giving 32 characters; byte
     * 0x0a becomes "0a".
     */
    public static String getMD5Digest(String input) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            digest = md.digest(input.getBytes("UTF-8"));
        } catch (Exception e) {
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digest.length; ++i) {
            byte b = digest[i];
            buf.append(Integer.toHexString((b & 0xff) >> 4));
            buf.append(Integer.toHexString(b & 0xf));
        }
        return buf.toString();
    }

    /**
     * Copies all rows of a Cursor into a MatrixCursor
     * @param src
     * @return
     */
    public static MatrixCursor matrixCursorFromCursor(Cursor src) {
        // Every column is read as a String, so the copy keeps text values but not the original
        // column types.
        MatrixCursor dest = new MatrixCursor(src.getColumnNames());
        int cnt = src.getColumnCount();
        String[] cols = new String[cnt];

        // Rewinds to before the first row, so all rows are copied whatever the cursor's current
        // position. Afterwards the source sits past its last row and is not closed.
        src.moveToPosition(-1);
        while (src.moveToNext()) {
            for (int i = 0; i < cnt; i++) {
                cols[i] = src.getString(i);
            }
            dest.addRow(cols);
        }
        return dest;
    }

    /**
     * Reads the colors stored in a column and returns a standard color not among them
     * @param ctx
     * @param uri
     * @param eventColorCol
     * @return
     */
    public static int getNewColor(Context ctx, Uri uri, String eventColorCol) {
        ArrayList<Integer> clrs = new ArrayList<Integer>();
        // Reads the one column from every row of uri; a null cursor leaves the list empty, so the
        // first palette color comes back.
        Cursor aCalCursor = ctx.getContentResolver().query(uri, new String[] { eventColorCol }, null, null, null);
        if (aCalCursor != null) {
            if (aCalCursor.moveToFirst()) {
                do {
                    clrs.add(aCalCursor.getInt(0));
                } while (aCalCursor.moveToNext());
            }
            aCalCursor.close();
        }
        return Utils.getStandardColor(clrs);
    }

    /**
     * Picks a random standard color
     * @return
     */
    public static int getNewColor() {
        // A new Random on each call; repeated picks may return the same color.
        int idx = (new Random()).nextInt(STANDARD_COLORS.length);
        return STANDARD_COLORS[idx];
    }

    /**
     * Returns the Drawable used as the background for the Today "button"
     *  Colored with the given theme color, with the day of month cut out
     *
     * @param ctx
     * @return
     */
    public static Drawable getTodayButton(Context ctx, int color) {
        // color is passed on as a ThemePrefs color index, not an ARGB value.
        Drawable drawable = getColoredIcon(ctx, R.drawable.btn_today, color);

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // The tinted icon is painted into an ARGB bitmap so the digits can be cut out of it
        // afterwards.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // DST_OUT erases bitmap pixels wherever the text draws, so the day number appears as
        // transparent holes; the paint color only supplies coverage.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
        // Text height is 69% of the icon height, with the baseline at 80% of it.
        paint.setTextSize(h * 0.69f);
        paint.setAntiAlias(true);

        Time curTime = new Time();
        curTime.setToNow();
        // Day of month
        String day = "" + curTime.monthDay;
        Rect bounds = new Rect();
        paint.getTextBounds(day, 0, day.length(), bounds);
        int bw = bounds.width();
        // Widening the measured width by 20% of the text size moves numbers starting with 1 left.
        // With w 100, bw 40 and text size 60, x goes from 30 to 24.
        if (day.charAt(0) == '1') { // Bias for numbers starting with 1
            bw += paint.getTextSize() * 0.2f;
        }
        canvas.drawText(day, (w - bw) / 2, h * 0.80f, paint);

        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    public static void showHelp(Context ctx, View popupWrapper, int[] ids, String[] settings) {
        // Walks ids and settings in parallel, so settings needs at least ids.length entries. It
        // stops at the first tip whose flag is still set, so at most one tip is scheduled per
        // call.
        for (int i = 0; i < ids.length; i++) {
            if (showHelp(ctx, popupWrapper, ids[i], settings[i])) {
                break;
            }
        }
    }

    public static boolean showHelp(final Context ctx, final View popupWrapper, final int id, final String setting) {
        final Prefs prefs = Prefs.getInstance(ctx);

        // A tip shows only while its boolean preference is true. The popup is posted 500 ms later
        // on popupWrapper. Only the action passed with the cancel icon dismisses it and clears the
        // flag, which stops it from showing again. The return value tells showHelp(array) to stop.
        if (prefs.getBoolean(setting)) {
            popupWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PopupEngine.showToast(popupWrapper, ctx.getString(id), R.drawable.btn_cancel,
                            new Runnable() {
                                @Override
                                public void run() {
                                    PopupEngine.dismissToast(popupWrapper);
                                    prefs.setBoolean(setting, false);
                                }
                            },
                            8000);
                }
            }, 500);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shares the assembled log zip through a chooser
     */
    public static void sendLog(final Context ctx) {
        Log.d("PIA3", "Utils.sendLog()");

        // A null result means no log file could be assembled, and then nothing is shared.
        File logFile = Utils.prepareLog(ctx);
        if (logFile != null) {
            Intent email = Utils.getSharedFileIntent(ctx, logFile, null);
            // Replaces the null type passed to getSharedFileIntent with the zip MIME type before
            // the chooser lists matching apps.
            email.setType("application/zip");
            email.putExtra(Intent.EXTRA_SUBJECT, "Informant Log");
            email.putExtra(Intent.EXTRA_TEXT, "Error description here");
            ctx.startActivity(Intent.createChooser(email, "Send Log"));
        }
    }

    /**
     * Copies the file into the shared files directory and generates an intent to share it
     *
     * @param ctx
     * @param backupFile
     * @param type
     * @return
     */
    public static Intent getSharedFileIntent(final Context ctx, File backupFile, String type) {
        // Puts the URI under EXTRA_STREAM.
        return getSharedFileIntent(ctx, backupFile, type, Intent.EXTRA_STREAM);
    }

    public static Intent getSharedFileIntent(final Context ctx, File backupFile, String type, String field) {
        // A null or missing file returns null with a debug log, so callers must check the result.
        if (backupFile == null) {
            GardaZaLog.logDebug("PIA3", "getSharedFileIntent() failed, invalid file");
            return null;
        }
        if (!backupFile.exists()) {
            GardaZaLog.logDebug("PIA3", "getSharedFileIntent() failed, file does not exist");
            return null;
        }
        if (field == null || field.length() == 0) {
            field = Intent.EXTRA_STREAM;
        }

        // The file must live in shared_files under getFilesDir, because getUriForFile throws
        // IllegalArgumentException unless the provider registered for this authority covers that
        // path.
        File dir = new File(ctx.getFilesDir(), "shared_files");
        File newFile = new File(dir, backupFile.getName());
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        // A path containing the shared directory's path counts as already shared and is not
        // copied. A copy failure is only logged, and the URI is still built for newFile.
        boolean isShared = backupFile.getPath().contains(dir.getPath());
        if (!dir.exists()){
            dir.mkdir();
        }
        if (!isShared) { // Copy the file into the shared directory
            try {
                ActionUtils.copyFile(backupFile, newFile);
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "Copy failed, ", e);
            }
        }
        GardaZaLog.logDebug("PIA3", "getSharedFileIntent() File.exists(): " + newFile.exists());
        Uri uri = FileProvider.getUriForFile(ctx, "com.gardaza.fileprovider", newFile);
        if (type != null && type.length() > 0) {
            email.setType(type);
        }
        email.putExtra(field, uri);
        // The grants travel with the intent, so the receiving app can open the content URI without
        // holding a permission of its own.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return email;
    }

    /**
     * Saves stack traces of uncaught exceptions as crash files in the external files directory,
     *  then passes the exception on to the previous handler
     */
    public static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultUEH;
        /**
         * Path of the external files directory, or null when there is no Context or that directory
         * is unavailable; crash files are written only when it is set.
         */
        private String localPath = null;
        /**
         * Target of sendToServer; the upload branch runs only when this is non-null.
         */
        private String url;
        private Context ctx = null;

        public CustomExceptionHandler(Context aCtx) {
            if (aCtx != null) {
                // Keeps the application context, which outlives any Activity passed in.
                ctx = aCtx.getApplicationContext();
                File external = aCtx.getExternalFilesDir(null);
                if (external != null) {
                    localPath = external.getPath();
                }
            }
            try {
                // Creating the directory is best-effort: any exception is logged and construction
                // continues.
                File saveDir = new File(localPath);
                if (!saveDir.exists()) {
                    saveDir.mkdir();
                }
            } catch (Exception e) {
                Log.e("PIA3", "Utils.CustomExceptionHandler", e);
            }

            url = null;
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // The name is the tag, then year.month.day_hour.minute.second.millis with zero
            // padding; Calendar months are zero-based, hence the +1.
            String timestamp = String.format("%s.%04d.%02d.%02d_%02d.%02d.%02d.%03d", "PIA3", now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                    now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND));
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            // printStackTrace also writes chained causes, so the saved text holds the whole cause
            // chain.
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            // Must end with the same suffix that prepareLog's filter matches through CRASH_SUFFIX.
            String filename = timestamp + ".crash.txt";

            if (localPath != null) {
                writeToFile(stacktrace, filename);
            }
            if (url != null) {
                sendToServer(stacktrace, filename);
            }

            // Runs after the file is written, so the report exists before the captured handler
            // takes over.
            defaultUEH.uncaughtException(t, e);
        }

        private void writeToFile(String stacktrace, String filename) {
            try {
                // Without storage permission, the crash is silently not saved.
                if (!BaseActivity.hasPermissionForSDCard(ctx)) {
                    return;
                }
                // The file holds an app version line followed by the trace.
                BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename));
                bos.write(Utils.getAppVersion(ctx));
                bos.write("\n");
                bos.write(stacktrace);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
            }
        }

        private void sendToServer(String stacktrace, String filename) {
            // Sends filename and stacktrace as a UTF-8 form POST with the Apache HTTP client, on
            // the crashing thread. The response is ignored and only IOException is logged.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filename", filename));
            nvps.add(new BasicNameValuePair("stacktrace", stacktrace));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                httpClient.execute(httpPost);
            } catch (IOException e) {
                GardaZaLog.logError("PIA3", "", e);
            }
        }
    }

    /**
     * Must match the literal suffix that uncaughtException appends to crash file names.
     */
    private static final String CRASH_SUFFIX = ".crash.txt";
    /**
     * Dumps the filtered logcat into a timestamped .log file in the external files directory. It
     * then zips that log with every crash file found there. The zip is returned, or null when any
     * stage fails.
     */
    public static File prepareLog(Context ctx) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        String timestamp = String.format("%04d.%02d.%02d_%02d.%02d.%02d.%03d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND));
        BufferedReader reader = null;
        String processed = null;
        try {
            // Runs logcat in dump mode with the threadtime format. The filter keeps AndroidRuntime
            // errors plus the PIA3 and System.err tags at verbose level, and silences everything
            // else with *:S.
            Process process = Runtime.getRuntime().exec(
                    new String[] { "logcat",
                            "-v", "threadtime",
                            "-d", // Dump and exit
                            "AndroidRuntime:E PIA3:V System.err:V *:S", } // Only the exception stuff and informant log
                    );
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String lineSep = System.getProperty("line.separator");

            String filename = "PI." + timestamp + ".log";
            processed = null;
            // Try and save to external
            File external = ctx.getExternalFilesDir(null);
            // processed stays null when there is no external directory, which later skips the zip
            // step.
            if (external != null) {
                processed = external.getPath() + "/" + filename;
            }

            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(processed));
                writer.write(Utils.getAppVersion(ctx));
                writer.write(lineSep);
                String line;
                // A version header comes first, then each logcat line with the platform line
                // separator, until the process output ends.
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.write(lineSep);
                }
                writer.flush();
                writer.close();
            } catch (Exception e) {
                GardaZaLog.logError("PIA3", "", e);
            }
        } catch (IOException e) {
        } finally {
            // The reader is closed in every path; a close failure is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // The zip step runs only when a log path was chosen.
        if (processed != null) {
            File external = ctx.getExternalFilesDir(null);
            // The zip is named by the bare timestamp, unlike the log file, which carries a PI.
            // prefix.
            File out = new File(external.getPath() + "/" + timestamp + ".zip");
            try {
                out.createNewFile();
                FileOutputStream os = new FileOutputStream(out);
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));
                byte[] buffer = new byte[2048];

                try {
                    File pm = new File(processed);
                    GardaZaLog.logDebug("PIA3", "Adding file to log zip: " + processed);
                    // Every file goes in under its own name and shares one 2 KB copy buffer.
                    Backup.addFileToBackup(zos, pm, pm.getName(), buffer);

                    // Save all crash PI files
                    File[] crashFiles = external.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(CRASH_SUFFIX);
                        }
                    });
                    // listFiles returns null on an I/O error. Crash files are not deleted here, so
                    // every zip includes all crash files collected so far.
                    if (crashFiles != null && crashFiles.length > 0) {
                        for (File cf : crashFiles) {
                            Backup.addFileToBackup(zos, cf, cf.getName(), buffer);
                        }
                    }
                } finally {
                    // Closing the zip stream writes the archive's central directory; os is then
                    // closed as well.
                    zos.close();
                    os.close();
                }
                return out;
            } catch (Exception e) {
                // Any failure while building the zip logs a warning, and the method falls through
                // to return null.
                GardaZaLog.logWarning("PIA3", "Assembling log file failed", e);
            }
        }
        return null;
    }

    /**
     * Draws the 'current day of month' on the button
     *
     * @param ctx
     * @param canvas
     * @param color The text color
     * @param centerX
     * @param centerY
     */
    public static void drawTodayDay(Context ctx, Canvas canvas, int color, int centerX, int centerY) {
        // 16 sp from the first caller's Context sets the text size once for all calls.
        if (mCurDayPaint == null) {
            mCurDayPaint = new Paint();
            mCurDayPaint.setTextSize(scaleFontFloat(ctx, 16));
            mCurDayPaint.setAntiAlias(true);
        }
        mCurDayPaint.setColor(color);
        Time curTime = new Time();
        curTime.setToNow();
        // Set the day of month
        String day = "" + curTime.monthDay;
        Rect bounds = new Rect();
        mCurDayPaint.getTextBounds(day, 0, day.length(), bounds);
        int bw = bounds.width();
        // Widens the measured width by 20% of the text size for numbers starting with 1, the same
        // shift getTodayButton applies.
        if (day.charAt(0) == '1') { // Bias for numbers starting with 1
            bw += mCurDayPaint.getTextSize() * 0.2f;
        }
        // Centered on centerX using the biased width, with the baseline at centerY plus 58% of the
        // text size; a size of 32 px and centerY 50 give a baseline of 68.56.
        canvas.drawText(day, centerX - (bw / 2), centerY + mCurDayPaint.getTextSize() * 0.58f, mCurDayPaint);
    }

    /**
     * Compared against each signing certificate's subject; X500Principal.equals compares canonical
     * forms, so spacing and case in the name do not matter.
     */
    private static final X500Principal DEBUG_DN = new X500Principal(
            "CN=Android Debug,O=Android,C=US");

    /**
     * Inspects signing certificates, not the manifest debuggable flag. The result is true as soon
     * as any certificate subject equals DEBUG_DN.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(),PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; signatures != null && i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(
                        signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf
                        .generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }

        } catch (PackageManager.NameNotFoundException e) {
            //debuggable variable will remain false
        } catch (CertificateException e) {
            //debuggable variable will remain false
        }

        return debuggable;
    }

    /**
     * Returns black or white, depending on what will contrast with the color given
     *
     * @param bgColor
     * @return
     */
    public static int getContrastColor(int bgColor) {
        // Weighted luma 0.3R + 0.59G + 0.11B above 128 gives opaque black, otherwise opaque white,
        // and alpha is ignored. For 0xffffcc00: 76.5 + 120.36 = 196.86, so black. Exactly 0 is
        // returned unchanged.
        if (bgColor == 0) {
            return 0;
        }
        int r1 = (bgColor >> 16) & 0xff;
        int g1 = (bgColor >> 8) & 0xff;
        int b1 = bgColor & 0xff;

        float val1 = (r1 * 0.3f) + (g1 * 0.59f) + (b1 * 0.11f);
        if (val1 > 128) {
            return 0xff000000;
        }
        return 0xffffffff;
    }

    /**
     * Same luma threshold as getContrastColor, and alpha is ignored: 0x00ffffff counts as light,
     * while exactly 0 counts as dark.
     */
    public static boolean isLight(int bgColor) {
        if (bgColor == 0) {
            return false;
        }
        int r1 = (bgColor >> 16) & 0xff;
        int g1 = (bgColor >> 8) & 0xff;
        int b1 = bgColor & 0xff;

        float val1 = (r1 * 0.3f) + (g1 * 0.59f) + (b1 * 0.11f);
        if (val1 > 128) {
            return true;
        }
        return false;
    }

    /**
     * Calendar icon tinted with a theme color, with today's day of month drawn on top
     *  in the same color
     */
    public static class TodayDrawable extends Drawable {
        Drawable mDrawable;
        int mAlpha;
        Context mCtx;
        /**
         * The last filter set; it is pushed to the inner drawable only at draw time.
         */
        ColorFilter mCf;
        /**
         * Read once at construction. A later setColorFilter changes the icon tint but not the day
         * number's color.
         */
        int mColor;

        public TodayDrawable(Context ctx) {
            mDrawable = ctx.getResources().getDrawable(R.drawable.btn_calendar);
            mAlpha = 0xff;
            mCtx = ctx.getApplicationContext();

            // The day number uses the same color as the filter
            mColor = ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_ICONS);
            // Goes through the override below, so this only stores mCf.
            setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        }

        @Override
        public void draw(Canvas canvas) {
            if (mCf != null) {
                mDrawable.setColorFilter(mCf);
            }
            // Alpha reaches the icon only; the day number takes mColor's own alpha.
            mDrawable.setAlpha(mAlpha);
            mDrawable.draw(canvas);

            // The day number is drawn after the icon, so it sits on top, using the stored
            // application context.
            drawTodayDay(mCtx, canvas, mColor, getBounds().centerX(), getBounds().centerY());
        }

        @Override
        public int getOpacity() {
            return mDrawable.getOpacity();
        }

        @Override
        public void setAlpha(int alpha) {
            mAlpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mCf = cf;
        }

        @Override
        public void setColorFilter(int color, PorterDuff.Mode mode) {
            mCf = new PorterDuffColorFilter(color, mode);
        }

        @Override
        public int getIntrinsicHeight() {
            return mDrawable.getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return mDrawable.getIntrinsicWidth();
        }

        @Override
        public int getMinimumHeight() {
            return mDrawable.getMinimumHeight();
        }

        @Override
        public int getMinimumWidth() {
            return mDrawable.getMinimumWidth();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Sets both the inner icon and this drawable; getBounds() in draw() uses this
            // drawable's bounds to center the number.
            mDrawable.setBounds(left, top, right, bottom);
            super.setBounds(left, top, right, bottom);
        }

        @Override
        public void setBounds(Rect bounds) {
            mDrawable.setBounds(bounds);
            super.setBounds(bounds);
        }
    }

    public static String notNull(String input) {
        // Null becomes an empty string, and any other value is returned unchanged.
        if (input == null) {
            return "";
        }
        return input;
    }

}
