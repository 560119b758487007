/*
 * Keeps the trigger widget settings in their own preferences file through the base preference
 * class. One lazily created instance is shared by the configure activity and the provider, which
 * key the selected view and label flag by widget id.
 */
package com.gardaza.widget.trigger;

import android.content.Context;

import com.gardaza.prefs.BasePrefs;

public class TriggerWidgetPrefs extends BasePrefs
{
	public static final String MAIN_PREFS_FILE = "com.gardaza.pir.widget.trigger.TriggerWidgetPrefs";

	public static final String SELECTED_VIEW = "selectedView";
	public static final String SHOW_LABEL = "showLabel";

    static private TriggerWidgetPrefs mSingleton;

    static public TriggerWidgetPrefs getInstance(Context context)
    {
        if ( mSingleton == null )
        	mSingleton = new TriggerWidgetPrefs(context);
        return mSingleton;
    }

    private TriggerWidgetPrefs(Context context)
    {
    	super(context, MAIN_PREFS_FILE);
    }

    /**
     * Adds no defaults of its own.
     */
    public synchronized void setDefaultsOverride()
    {
    }
}
