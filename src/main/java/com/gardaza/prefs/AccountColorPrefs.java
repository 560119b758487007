/*
 * Keeps one color per account in its own preferences file, keyed by type and name. The first time
 * an account is seen, it is assigned a standard color, which is persisted so later calls return
 * the same value. Reads and writes go straight to the SharedPreferences object with synchronous
 * commits, bypassing the cached map and delayed editor of BasePrefs.
 */
package com.gardaza.prefs;

import android.content.Context;
import android.graphics.Color;

import com.gardaza.shared.Utils;

import java.util.Collection;

public class AccountColorPrefs extends BasePrefs {
    static AccountColorPrefs mSingleton;
    public static final String ACCOUNT_PREFS_FILE = "com.gardaza.AccountColorPrefs";

    public static AccountColorPrefs getInstance(Context ctx) {
        if (mSingleton == null) {
            mSingleton = new AccountColorPrefs(ctx);
        }
        return mSingleton;
    }

    //------ AccountColorPrefs

    private AccountColorPrefs(Context ctx) {
        super(ctx, ACCOUNT_PREFS_FILE);
    }

    //------ getColor

    public int getColor(String type, String name) {
        String key = makeKey(type, name);
        // Already present means use existing color
        if (mPrefs.contains(key)) {
            return mPrefs.getInt(key, Color.BLACK);
        }
        // New, use the next standard color and add it to our list
        int color = Utils.getStandardColor((Collection<Integer>) mPrefs.getAll().values());
        mPrefs.edit().putInt(key, color).commit();
        return color;
    }

    //------ setColor

    public void setColor(String type, String name, int color) {
        String key = makeKey(type, name);
        mPrefs.edit().putInt(key, color).commit();
    }

    //------ makeKey

    private String makeKey(String type, String name) {
        // For example, type "a" and name "b" give the key "a,b".
        return type + "," + name;
    }
}
