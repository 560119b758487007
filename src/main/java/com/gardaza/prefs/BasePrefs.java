/*
 * Wraps a named SharedPreferences file with a read cache and batched writes. Construction and
 * reset run prepareDefaults, setDefaultsOverride, commitDefaults and readData in that order.
 * Subclass defaults are therefore written only for missing keys, and then every stored value is
 * loaded into mData. The set* methods stage a value on one shared pending editor, update mData at
 * once and schedule an apply on the main looper 200 ms later. Each call restarts that delay, so a
 * burst of writes is applied together. The typed get* methods read only mData, while the int-array
 * methods read and write the file directly.
 */
package com.gardaza.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BasePrefs {
    /**
     * Separator for indexed keys: key "color" with index 2 becomes "color_index_2".
     */
    private static final String INDEX = "_index_";

    public Context mCtx;
    public SharedPreferences mPrefs;
    /**
     * Editor for defaults, created in prepareDefaults and committed in commitDefaults. The
     * setDefault* methods stage their values on it, so they belong inside setDefaultsOverride.
     */
    SharedPreferences.Editor mDefaultsEdit;
    /**
     * In-memory copy of the stored values, keyed by preference name. It holds String, Boolean,
     * Float, Integer, Long or Set<String> values, and every typed getter reads from here.
     */
    HashMap<String, Object> mData = new HashMap<String, Object>();
    /**
     * Pending-editor holder shared by all set* calls on this instance. It is also the message
     * object, so the handler applies whatever has been staged when the delay expires.
     */
    EditorInfo mEditorInfo = new EditorInfo();

    //------ BasePrefs

    protected BasePrefs(Context context, String prefsName) {
        mCtx = context.getApplicationContext();
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        // Runs during the base constructor, so an override of setDefaultsOverride sees subclass
        // fields before their initializers have run.
        setDefaults();
    }

    //----- setDefaults

    // Call the various methods required to set preferences and save the data

    private final void setDefaults() {
        prepareDefaults();
        setDefaultsOverride();
        // commit writes synchronously, so readData sees the defaults just staged.
        commitDefaults();
        readData();
    }

    //----- readData

    public void readData() {
        mData.clear();

        // SharedPreferences getters throw ClassCastException when the stored type differs. Each
        // key is therefore tried as String, Boolean, Float, Integer, Long and then Set<String>,
        // and the first read that succeeds is cached. An int value, for example, fails the first
        // three and is stored as an Integer.
        for (String key : mPrefs.getAll().keySet()) {
            try {
                String val = mPrefs.getString(key,"");
                mData.put(key, val);
                continue;
            } catch (Exception e) {
                // Ignored, try as Boolean
            }
            try {
                Boolean val = mPrefs.getBoolean(key,false);
                mData.put(key, val);
                continue;
            } catch (Exception e) {
                // Ignored, try as Float
            }
            try {
                Float val = mPrefs.getFloat(key,0);
                mData.put(key, val);
                continue;
            } catch (Exception e) {
                // Ignored, try as Int
            }
            try {
                Integer val = mPrefs.getInt(key,0);
                mData.put(key, val);
                continue;
            } catch (Exception e) {
                // Ignored, try as Long
            }
            try {
                Long val = mPrefs.getLong(key,0);
                mData.put(key, val);
                continue;
            } catch (Exception e) {
                // Ignored, try as Set<String>
            }
            try {
                Set<String> val = mPrefs.getStringSet(key,null);
                mData.put(key, val);
                continue;
            } catch (Exception e) {
                // No worries, the data for this key won't save
            }
        }
    }

    //----- reset

    public void reset() {
        // Clears every stored key synchronously, then reruns the default sequence so mData again
        // matches the file.
        mPrefs.edit().clear().commit();
        setDefaults();
    }

    //----- setDefaultsOverride

    // Set default values for preferences
    // To set a default, use code like setDefaultBoolean("name",true);

    public synchronized void setDefaultsOverride() {
    }

    //----- prepareDefaults, commitDefaults

    public void prepareDefaults() {
        mDefaultsEdit = mPrefs.edit();
    }

    public void commitDefaults() {
        mDefaultsEdit.commit();
    }

    //----- setDefaultBoolean, setDefaultFloat, setDefaultInt, setDefaultLong, setDefaultString

    public void setDefaultBoolean(String key, boolean def) {
        // Only missing keys are staged, so a default never replaces a value that is already
        // stored.
        if (!mPrefs.contains(key)) {
            mDefaultsEdit.putBoolean(key, def);
        }
    }

    public void setDefaultFloat(String key, float def) {
        if (!mPrefs.contains(key)) {
            mDefaultsEdit.putFloat(key, def);
        }
    }

    public void setDefaultInt(String key, int def) {
        if (!mPrefs.contains(key)) {
            mDefaultsEdit.putInt(key, def);
        }
    }

    public void setDefaultLong(String key, long def) {
        if (!mPrefs.contains(key)) {
            mDefaultsEdit.putLong(key, def);
        }
    }

    public void setDefaultString(String key, String def) {
        if (!mPrefs.contains(key)) {
            mDefaultsEdit.putString(key, def);
        }
    }

    //----- setDefaultBoolean, setDefaultFloat, setDefaultInt, setDefaultLong, setDefaultString (class array)

    public void setDefaultBoolean(String key, int i, boolean bool) {
        // Indexed defaults use the same "_index_" key form as the indexed setters and getters.
        setDefaultBoolean(key + INDEX + i, bool);
    }

    public void setDefaultFloat(String key, int i, float bool) {
        setDefaultFloat(key + INDEX + i, bool);
    }

    public void setDefaultInt(String key, int i, int bool) {
        setDefaultInt(key + INDEX + i, bool);
    }

    public void setDefaultLong(String key, int i, long bool) {
        setDefaultLong(key + INDEX + i, bool);
    }

    public void setDefaultString(String key, int i, String bool) {
        setDefaultString(key + INDEX + i, bool);
    }

    //----- triggerCommit

    private void triggerCommit() {
        // Removing the pending message first restarts the 200 ms delay. Calls at 0, 150 and 300 ms
        // therefore lead to a single apply at about 500 ms.
        if (mHandler.hasMessages(0, mEditorInfo)) {
            mHandler.removeMessages(0, mEditorInfo);
        }
        // Trigger a commit shortly, in case another setXXX() call is
        // made first
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, mEditorInfo), 200);
    }

    //----- setBoolean

    public void setBoolean(String key, boolean val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (mEditorInfo == null) {
            return;
        }
        try {
            // A null editor means the last batch was applied by the handler, so a fresh one is
            // started.
            if (mEditorInfo.mEditor == null) {
                mEditorInfo.mEditor = mPrefs.edit();
            }
            if (mEditorInfo.mEditor != null) {
                mEditorInfo.mEditor.putBoolean(key, val);
            }
        } catch (Exception err) {
            Log.e("PIA3", "BasePrefs.setBoolean()", err);
        }
        // mData is updated even if staging failed, so getters return the new value at once, before
        // it reaches disk.
        mData.put(key,val);
        triggerCommit();
    }

    /**
     * Writes "appOnboardLaunchStatus" as true and applies at once through the shared pending
     * editor, so any queued set* changes are flushed too. mData is updated as well, so getBoolean
     * reflects the value at once.
     */
    public void onBoardComplete() {
        boolean val = true;
        if (mEditorInfo == null) {
            return;
        }
        try {
            if (mEditorInfo.mEditor == null) {
                mEditorInfo.mEditor = mPrefs.edit();
            }
            if (mEditorInfo.mEditor != null) {
                mEditorInfo.mEditor.putBoolean("appOnboardLaunchStatus", val);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            mEditorInfo.mEditor.apply();
        } catch (Exception err) {
            Log.e("PIA3", "BasePrefs.onBoardComplete()", err);
        }
        mData.put("appOnboardLaunchStatus", val);
    }

    //----- setFloat

    public void setFloat(String key, float val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (mEditorInfo == null) {
            return;
        }
        try {
            if (mEditorInfo.mEditor == null) {
                mEditorInfo.mEditor = mPrefs.edit();
            }
            if (mEditorInfo.mEditor != null) {
                mEditorInfo.mEditor.putFloat(key, val);
            }
        } catch (Exception err) {
            Log.e("PIA3", "BasePrefs.setFloat()", err);
        }
        mData.put(key,val);
        triggerCommit();
    }

    //----- setInt

    public void setInt(String key, int val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (mEditorInfo == null) {
            return;
        }
        try {
            if (mEditorInfo.mEditor == null) {
                mEditorInfo.mEditor = mPrefs.edit();
            }
            if (mEditorInfo.mEditor != null) {
                mEditorInfo.mEditor.putInt(key, val);
            }
        } catch (Exception err) {
            Log.e("PIA3", "BasePrefs.setInt()", err);
        }
        mData.put(key,val);
        triggerCommit();
    }

    //----- setLong

    public void setLong(String key, long val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (mEditorInfo == null) {
            return;
        }
        try {
            if (mEditorInfo.mEditor == null) {
                mEditorInfo.mEditor = mPrefs.edit();
            }
            if (mEditorInfo.mEditor != null) {
                mEditorInfo.mEditor.putLong(key, val);
            }
        } catch (Exception err) {
            Log.e("PIA3", "BasePrefs.setLong()", err);
        }
        mData.put(key,val);
        triggerCommit();
    }

    //----- setString

    public void setString(String key, String val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (mEditorInfo == null) {
            return;
        }
        try {
            if (mEditorInfo.mEditor == null) {
                mEditorInfo.mEditor = mPrefs.edit();
            }
            if (mEditorInfo.mEditor != null) {
                mEditorInfo.mEditor.putString(key, val);
            }
        } catch (Exception err) {
            Log.e("PIA3", "BasePrefs.setString()", err);
        }
        mData.put(key,val);
        triggerCommit();
    }

    //----- setBoolean, setFloat, setInt, setLong, setString (class array)

    public void setBoolean(String key, int i, boolean bool) {
        setBoolean(key + INDEX + i, bool);
    }

    public void setFloat(String key, int i, float bool) {
        setFloat(key + INDEX + i, bool);
    }

    public void setInt(String key, int i, int bool) {
        setInt(key + INDEX + i, bool);
    }

    public void setLong(String key, int i, long bool) {
        setLong(key + INDEX + i, bool);
    }

    public void setString(String key, int i, String bool) {
        setString(key + INDEX + i, bool);
    }

    //----- containsKey

    public boolean containsKey(String key) {
        // Also checks mData, so a key that was set moments ago but not yet applied still counts as
        // present.
        return mData.containsKey(key) || mPrefs.contains(key);
    }

    //----- getBoolean

    public boolean getBoolean(String key) {
        // If the key was stored with another type, this cast throws ClassCastException. An absent
        // key returns false.
        Boolean ret = (Boolean)mData.get(key);
        return ret == null ? false : ret;
    }

    //----- getFloat

    public float getFloat(String key) {
        Float ret = (Float)mData.get(key);
        return ret == null ? 0f : ret;
    }

    //----- getInt

    public int getInt(String key) {
        Integer ret = (Integer)mData.get(key);
        return ret == null ? 0 : ret;
    }

    //----- getTheme

    public int getTheme(String key) {
        Integer ret = (Integer)mData.get(key);
        // An absent key yields 4 rather than 0.
        return ret == null ? 4 : ret;
    }

    //----- getLong

    public long getLong(String key) {
        Long ret = (Long)mData.get(key);
        return ret == null ? 0 : ret;
    }

    //----- getString

    public String getString(String key) {
        String ret = (String)mData.get(key);
        // An absent key returns an empty string, never null.
        return ret == null ? "" : ret;
    }

    //----- getBoolean, getFloat, getInt, getLong, getString (class array)

    public boolean getBoolean(String key, int i) {
        return getBoolean(key + INDEX + i);
    }

    public float getFloat(String key, int i) {
        return getFloat(key + INDEX + i);
    }

    public int getInt(String key, int i) {
        return getInt(key + INDEX + i);
    }

    public long getLong(String key, int i) {
        return getLong(key + INDEX + i);
    }

    public String getString(String key, int i) {
        return getString(key + INDEX + i);
    }

    //----- getIntArrayList

    public ArrayList<Integer> getIntArrayList(String key) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        int i = 0;
        // Int arrays are stored as key_0, key_1 and so on, and reading stops at the first missing
        // index, so a gap cuts the list short. These keys are read from the file, not from mData.
        while (mPrefs.contains(key+"_"+i)) {
            ret.add(mPrefs.getInt(key+"_"+i, 0));
            i++;
        }
        return ret;
    }

    //----- getIntArray

    public int[] getIntArray(String key) {
        ArrayList<Integer> intlist = getIntArrayList(key);
        int[] ret = new int[intlist.size()];

        for (int i=0;i<intlist.size();i++) {
            ret[i] = intlist.get(i);
        }

        return ret;
    }

    //----- isIntArrayEmpty

    public boolean isIntArrayEmpty(String key) {
        return getIntArrayList(key).isEmpty();
    }

    //----- setIntArrayList

    public void setIntArrayList(String key, ArrayList<Integer> ints) {
        SharedPreferences.Editor ed = mPrefs.edit();

        int i = 0;
        // Removes the old run of entries first, so a shorter new list leaves no leftover trailing
        // items. For three old values and one new one, key_1 and key_2 are removed and key_0 holds
        // the new value.
        while (mPrefs.contains(key+"_"+i)) {
            ed.remove(key+"_"+i);
            i++;
        }

        for (i=0;i<ints.size();i++) {
            ed.putInt(key+"_"+i, ints.get(i));
        }
        // commit writes synchronously, but mData is not updated. The typed getters do not see
        // these entries until readData runs.
        ed.commit();
    }

    //------ mHandler

    static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof EditorInfo &&
                    ((EditorInfo)msg.obj).mEditor != null) {
                ((EditorInfo)msg.obj).mEditor.apply();
                ((EditorInfo)msg.obj).mEditor = null;
            }
            super.handleMessage(msg);
        }
    };

    //------ EditorInfo

    private static class EditorInfo {
        /**
         * Null when no batch is pending.
         */
        SharedPreferences.Editor mEditor = null;
    }
}
