/*
 * Constant tables for the trigger widget. Four parallel twelve-entry arrays give, for each slot,
 * the view id stored in preferences, the label string, the icon and the launch URI. The configure
 * activity picks a slot and stores its view id, and the provider maps the stored id back to a slot
 * to draw the icon and label and to build the launch intent. Adding an entry needs one matching
 * element in every array at the same position.
 */
package com.gardaza.widget.trigger;

import android.net.Uri;

import com.gardaza.R;

public class PITriggerWidget
{
	/**
	 * Action of the broadcast the configure activity sends; the provider's onReceive redraws on
	 * any intent without checking the action.
	 */
	public static final String UPDATE_ACTION = "com.gardaza.widget.trigger.APPWIDGET_UPDATE";
	public static final String KEY_APP_WIDGET_ID = "appWidgetId";
	/**
	 * Preference key of the list of widget ids the provider redraws.
	 */
	public static final String KEY_ALL_WIDGET_IDS = "allWidgetIds4";

	// DO NOT CHANGE ANY OF THESE INDICES
	// They are stored in the preferences, so changing them would lose existing selections
	public static final int DAY = 1;
	public static final int WEEK = 2;
	public static final int MONTH = 3;
	public static final int AGENDA = 4;
	public static final int TASKS = 5;
	public static final int CONTACTS = 6;
	public static final int NOTES = 7;
	public static final int SEARCH = 8;
	/**
	 * The create actions start at 20, leaving a gap after the views. Every id is positive, which
	 * the provider relies on, because it redraws only widgets whose stored value is above 0.
	 */
	public static final int NEW_EVENT = 20;
	public static final int NEW_TASK = 21;
	public static final int NEW_CONTACT = 22;
	public static final int NEW_NOTE = 23;
	/**
	 * Slot order here fixes the order of the selection list shown to the user.
	 */
	public static final int[] VIEW_IDS = { DAY, WEEK, MONTH, AGENDA, TASKS, CONTACTS,
								NOTES, SEARCH, NEW_EVENT, NEW_TASK, NEW_CONTACT, NEW_NOTE
								};
	// Same slot order as VIEW_IDS
	public static final int[] VIEW_LABELS = { R.string.label_trigger_view_day, R.string.label_trigger_view_week,
								R.string.label_trigger_view_month, R.string.label_trigger_view_agenda,
								R.string.label_trigger_view_task, R.string.label_trigger_view_contact,
								R.string.label_trigger_view_note, R.string.label_trigger_view_search,
								R.string.label_trigger_new_event, R.string.label_trigger_new_task,
								R.string.label_trigger_new_contact, R.string.label_trigger_new_note
								};
	/**
	 * Same slot order as VIEW_IDS; the provider reads the icon by slot index.
	 */
	public static final int[] VIEW_ICONS = { R.drawable.trigger_day, R.drawable.trigger_week,
								R.drawable.trigger_month, R.drawable.trigger_agenda,
								R.drawable.trigger_task, R.drawable.trigger_contact,
								R.drawable.trigger_note, R.drawable.trigger_search,
								R.drawable.trigger_new_event, R.drawable.trigger_new_task,
								R.drawable.trigger_new_contact, R.drawable.trigger_new_note
								};
	/**
	 * Custom-scheme URIs set as the data of the launch intent, so each tap opens the main activity
	 * with its slot's URI.
	 */
	public static final Uri URI_DAY = Uri.parse("gardaza://day_view");
	public static final Uri URI_WEEK = Uri.parse("gardaza://week_view");
	public static final Uri URI_MONTH = Uri.parse("gardaza://month_view");
	public static final Uri URI_AGENDA = Uri.parse("gardaza://agenda_view");
	public static final Uri URI_TASK = Uri.parse("gardaza://task_view");
	public static final Uri URI_CONTACT = Uri.parse("gardaza://contact_view");
	public static final Uri URI_NOTE = Uri.parse("gardaza://note_view");
	public static final Uri URI_SEARCH = Uri.parse("gardaza://search_view");
	public static final Uri URI_NEW_EVENT = Uri.parse("gardaza://new_event");
	public static final Uri URI_NEW_TASK = Uri.parse("gardaza://new_task");
	public static final Uri URI_NEW_CONTACT = Uri.parse("gardaza://new_contact");
	public static final Uri URI_NEW_NOTE = Uri.parse("gardaza://new_note");
	public static final Uri[] VIEW_URIS = { URI_DAY, URI_WEEK, URI_MONTH, URI_AGENDA, URI_TASK,
								URI_CONTACT, URI_NOTE, URI_SEARCH,
								URI_NEW_EVENT, URI_NEW_TASK, URI_NEW_CONTACT, URI_NEW_NOTE
								};
}
