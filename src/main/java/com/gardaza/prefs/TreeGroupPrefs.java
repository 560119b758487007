/*
 * Stores, in a preference file of its own, whether each collapsible group in the unified search
 * and in the task, note and contact filter panels is collapsed. Each key constant names one
 * boolean flag. setDefaultsOverride supplies starting values through BasePrefs, and getInstance
 * shares one instance across the process.
 */
package com.gardaza.prefs;

import android.content.Context;

public class TreeGroupPrefs extends BasePrefs
{
	// ==== UNIFIED SEARCH

	public static final String APP_SEARCH_TASKS_COLLAPSED = "appSearchTasksCollapsed";
	public static final String APP_SEARCH_EVENTS_COLLAPSED = "appSearchEventsCollapsed";
	public static final String APP_SEARCH_CONTACTS_COLLAPSED = "appSearchContactsCollapsed";
	public static final String APP_SEARCH_NOTES_COLLAPSED = "appSearchNotesCollapsed";

	// ==== TASK
	public static final String APP_TASK_FILTER_COLLAPSED_MAIN = "appTaskFilterCollapsedMain";
	public static final String APP_TASK_FILTER_COLLAPSED_FOLDERS = "appTaskFilterCollapsedFolders";
	public static final String APP_TASK_FILTER_COLLAPSED_CONTEXTS = "appTaskFilterCollapsedContexts";
	public static final String APP_TASK_FILTER_COLLAPSED_TAGS = "appTaskFilterCollapsedTags";
	public static final String APP_TASK_FILTER_COLLAPSED_GROUPS = "appTaskFilterCollapsedGroups";
	public static final String APP_TASK_FILTER_COLLAPSED_SG = "appTaskFilterCollapsedSmartGroups";

	// ==== NOTE
	public static final String APP_NOTE_FILTER_COLLAPSED_GROUPS = "appNoteFilterCollapsedGroups";
	public static final String APP_NOTE_FILTER_COLLAPSED_FOLDERS = "appNoteFilterCollapsedFolders";
	public static final String APP_NOTE_FILTER_COLLAPSED_TAGS = "appNoteFilterCollapsedTags";

	// ==== CONTACT
	public static final String APP_CONTACT_FILTER_COLLAPSED_GROUPS = "appContactFilterCollapsedGroups";
	public static final String APP_CONTACT_FILTER_COLLAPSED_ORGS = "appContactFilterCollapsedOrgs";

	/**
	 * Created on the first getInstance call; later context arguments are ignored.
	 */
	static TreeGroupPrefs mSingleton;
	/**
	 * File name passed to BasePrefs, which keeps these flags apart from the other preference
	 * stores.
	 */
	public final static String TREE_GROUP_PREFS_FILE = "com.gardaza.TreeGroupPrefs";

	// ============== SINGLETON ==============

	public static TreeGroupPrefs getInstance(Context context)
	{
		if (null == mSingleton)
		{
			mSingleton = new TreeGroupPrefs(context);
		}
		return mSingleton;
	}

	private TreeGroupPrefs(Context ctx)
	{
		super(ctx, TREE_GROUP_PREFS_FILE);
	}

	/**
	 * Every group starts expanded except the task filter's folders, contexts and tags groups,
	 * which start collapsed.
	 */
	@Override
	public synchronized void setDefaultsOverride()
	{
		setDefaultBoolean(APP_SEARCH_TASKS_COLLAPSED, false);
		setDefaultBoolean(APP_SEARCH_EVENTS_COLLAPSED, false);
		setDefaultBoolean(APP_SEARCH_CONTACTS_COLLAPSED, false);
		setDefaultBoolean(APP_SEARCH_NOTES_COLLAPSED, false);

		setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_MAIN, false);
		setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_FOLDERS, true);
		setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_CONTEXTS, true);
		setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_TAGS, true);
		setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_GROUPS, false);
		setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_SG, false);

		setDefaultBoolean(APP_NOTE_FILTER_COLLAPSED_GROUPS, false);
		setDefaultBoolean(APP_NOTE_FILTER_COLLAPSED_FOLDERS, false);
		setDefaultBoolean(APP_NOTE_FILTER_COLLAPSED_TAGS, false);

		setDefaultBoolean(APP_CONTACT_FILTER_COLLAPSED_GROUPS, false);
		setDefaultBoolean(APP_CONTACT_FILTER_COLLAPSED_ORGS, false);
	}
}
