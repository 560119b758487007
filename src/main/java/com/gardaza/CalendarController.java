package com.gardaza;

import android.content.ComponentName;
import android.content.Context;
import android.text.format.Time;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

public class CalendarController  {

	public static final int HANDLER_MAIN_ACTIVITY = 0;
	public static final int HANDLER_AGENDA_LIST_ADAPTER = 1;
	public static final int HANDLER_CALENDAR_LIST_ADAPTER = 2;
	public static final int HANDLER_INSTANCE_PREVIEW_ADAPTER = 3;
	public static final int HANDLER_MONTH_LIST_VIEW = 4;
	public static final int HANDLER_MAIN_VIEW_MONTH = 5;
	public static final int HANDLER_MAIN_VIEW_XDAY = 6;
	public static final int HANDLER_TASK_FILTER_ADAPTER = 7;
	public static final int HANDLER_TASK_LIST_ADAPTER = 8;
	public static final int HANDLER_TASK_PREVIEW_ADAPTER = 9;
	public static final int HANDLER_NOTE_FILTER_ADAPTER = 10;
	public static final int HANDLER_NOTE_LIST_ADAPTER = 11;
	public static final int HANDLER_NOTE_PREVIEW_ADAPTER = 12;
	public static final int HANDLER_CONTACT_FILTER_ADAPTER = 13;
	public static final int HANDLER_CONTACT_LIST_ADAPTER = 14;
	public static final int HANDLER_CONTACT_PREVIEW_ADAPTER = 15;
	public static final int HANDLER_SELECTOR_LIST_VIEW = 21;


	public static final int MIN_JD = 2415750;
	public static final int MAX_JD = 2465424;
	public static final int MIN_CALENDAR_YEAR = 1902;
	public static final int MAX_CALENDAR_YEAR = 2038;

	public static final int MIN_CALENDAR_MONTH = -816;
	public static final int MAX_CALENDAR_MONTH = 816;

	public static final int MIN_CALENDAR_WEEK = -3548;
	public static final int MAX_CALENDAR_WEEK = 3548;

	/**
	 * Interface implemented by any class that wishes to respond to selected date,
	 * starting time or ending time
	 * changes.  Classes implementing this should call
	 * {@link CalendarController#registerEventHandler(int, com.gardaza.CalendarController.EventHandler)}
	 * to register their interest in these events.
	 * @see {@link CalendarController#deregisterEventHandler(Integer)}
	 * @see {@link CalendarController#sendEvent(Object, com.gardaza.CalendarController.EventInfo)}
	 */
	public interface EventHandler {
		/**
		 * @return supported eventTypes as a bit mask
		 */
		public abstract long getSupportedEventTypes();

		/**
		 * This notifies the listener of an event that it was registered for.
		 * 
		 * @param event A {@link CalendarController.EventInfo} object containing the information about
		 * the event.
		 */
		public abstract void handleEvent(EventInfo event);
	}

	/**
	 * The info needed to call CalendarController.sendEvent from non-activity classes
	 */
	public static class EventInfo {
		public Time startTime;
		public Time endTime;
		public Time selectedTime;
		public long id;
		
		public long eventType;
		public int viewType;
		public long extraLong;
		public String query;
		public ComponentName componentName;
		public int x;
		public int y;
	}
	
	/**
	 * Common eventType values to be used in
	 * {@link CalendarController#sendEvent(Object, com.gardaza.CalendarController.EventInfo)}
	 */
	public interface EventType {
		/**
		 * CREATE_EVENT - time shown in the selectedTime
		 * Create any new event starting at this new time
		 */
		public final static long CREATE_EVENT = 1L;
		/**
		 *  VIEW_EVENT - view the event specified by the selectedTime, startTime, endTime and id.
		 */
		public final static long VIEW_EVENT = 1L << 1;
		/**
		 * VIEW_EVENT_DETAILS - view the event details of the event specified by the id.
		 */
		public final static long VIEW_EVENT_DETAILS = 1L << 2;
		/**
		 * EDIT_EVENT - edit the event specified by the id.
		 */
		public final static long EDIT_EVENT = 1L << 3;
		/**
		 * DELETE_EVENT - delete the event specified by the id.
		 */
		public final static long DELETE_EVENT = 1L << 4;

		/**
		 * GO_TO - time is shown in the selectedTime
		 * Go to the selected time in the visible view.
		 */
		public final static long GO_TO = 1L << 5;
		/**
		 * LAUNCH_SETTINGS - Launch the settings activity.
		 */
		public final static long LAUNCH_SETTINGS = 1L << 6;
		/**
		 * SEARCH - Launch the Search fragment window
		 */
		public final static long SEARCH = 1L << 8;

		/**
		 * USER_HOME - go to the user's "home". (type goes with GO_TO)
		 */
		public final static long USER_HOME = 1L << 9;

		/**
		 * UPDATE_TITLE - update the title 
		 */
		public final static long UPDATE_TITLE = 1L << 10;

		public final static long LAUNCH_SELECT_VISIBLE_CALENDARS = 1L << 11;
		
		public final static long REFRESH_DISPLAY = 1L << 12;

		/**
		 * DATA_CHANGED - trigger requery on instances 
		 */
		public final static long DATA_CHANGED = 1L << 7;

		public final static long UPDATE_COLOR = 1L << 21;
	}

	private Pair<Integer, EventHandler> mFirstEventHandler = null;
	private Pair<Integer, EventHandler> mToBeAddedFirstEventHandler = null;

	private LinkedHashMap<Integer, EventHandler> eventHandlers = 
			new LinkedHashMap<Integer, EventHandler>(5);
	private LinkedList<Integer> mToBeRemovedEventHandlers = new LinkedList<Integer>();
	private LinkedHashMap<Integer, EventHandler> mToBeAddedEventHandlers = 
			new LinkedHashMap<Integer, EventHandler>();
	private volatile int mDispatchInProgressCounter = 0;

	private Time mTime = new Time();
	private long mDateFlags = 0;
	private long mEventId;

	// Event types filtered out per sender
	private WeakHashMap<Object, Long> filters = new WeakHashMap<Object, Long>(1);
	
	private static WeakHashMap<Context, CalendarController> instances = 
			new WeakHashMap<Context, CalendarController>();
	Context mContext;

	private Runnable mUpdateTimezone = new Runnable() {
		@Override
		public void run() {
			mTime.switchTimezone(Time.getCurrentTimezone());
		}
	};

	private CalendarController(Context context) {
		mContext = context.getApplicationContext();
		mUpdateTimezone.run();
		mTime.setToNow();
	}

	/**
	 * Get or create a singleton instance of the CalendarController
	 * @param context The caller's context. Used to get a reference to the application
	 * context for the singleton.
	 * @return The controller instance linked to the supplied context's application.
	 */
	public static CalendarController getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		synchronized (instances) {
			CalendarController controller = instances.get(appContext);
			if (controller == null) {
				controller = new CalendarController(appContext);
				instances.put(appContext, controller);
			}
			return controller;
		}
	}

	public static void removeInstance(Context context) {
		instances.remove(context);
	}

	/**
	 * Adds a calendar event handler to the controller
	 * @param eventHandler Typically the main activity, but can also be an inner handler within
	 * the activity or a fragment that is interested in handling (or delegating) 
	 * the events. 
	 */
	public void registerEventHandler(int key, EventHandler eventHandler) {
		synchronized (this) {
			if (mDispatchInProgressCounter > 0) {
				mToBeAddedEventHandlers.put(key, eventHandler);
			} else {
				eventHandlers.put(key, eventHandler);
			}
		}
	}
	
	public void registerFirstEventHandler(int key, EventHandler eventHandler) {
		synchronized (this) {
			registerEventHandler(key, eventHandler);
			
			if (mDispatchInProgressCounter > 0) {
				mToBeAddedFirstEventHandler = new Pair<Integer, EventHandler>(key, eventHandler);
			} else {
				mFirstEventHandler = new Pair<Integer, EventHandler>(key, eventHandler);
			}
			
		}
	}


	/**
	 * Removes an event handler from the controller
	 * @param key A key identifying the event to remove
	 */
	public void deregisterEventHandler(Integer key) {
		synchronized (this) {
			if (mDispatchInProgressCounter > 0) {
				mToBeRemovedEventHandlers.add(key);
			} else {
				eventHandlers.remove(key);
				if (mFirstEventHandler != null && mFirstEventHandler.first ==  key) { // don't check value as it can be null
					mFirstEventHandler = null;
				}
			}
		}
	}

	/**
	 * Removes all listeners from the controller
	 */
	public void deregisterAllEventHandlers() {
		synchronized (this) {
			if (mDispatchInProgressCounter > 0) {
				mToBeRemovedEventHandlers.addAll(eventHandlers.keySet());
			} else {
				eventHandlers.clear();
				mFirstEventHandler = null;
			}
		}
	}

	public void sendEvent(Object sender, long eventType) {
		EventInfo event = new EventInfo();
		event.eventType = eventType;
		sendEvent(sender, event);
	}

	public void sendEvent(Object sender, long eventType, int type) {
		EventInfo event = new EventInfo();
		event.eventType = eventType;
		event.id = type;
		sendEvent(sender, event);
	}

	/**
	 * Helper for sending new events to all event handlers. 
	 * The sender can optionally populate the desired goto time as well as
	 * the eventType.
	 */
	public void sendEvent(Object sender, EventInfo event) {
		Long filteredTypes = filters.get(sender);
		if (filteredTypes != null && (filteredTypes & event.eventType) != 0) {
			return;
		}

		long startMillis = event.startTime!=null? event.startTime.toMillis(false):0;

		// Set the goto time if necessary
		if (event.selectedTime!=null && event.selectedTime.toMillis(false) != 0) {
			mTime.set(event.selectedTime);
		} else {
			// Make sure there is currently a selected time and ensure it is
			// in range. If it is not in range then move the selection
			if (startMillis != 0) {
				long mtime = mTime.toMillis(false);
				if (mtime < startMillis || ((event.endTime!=null) && (mtime > event.endTime.toMillis(false)))) {
					mTime.set(event.startTime);
				}
			}
			event.selectedTime = mTime;
		}

		if (event.eventType == EventType.UPDATE_TITLE) {
			mDateFlags = event.extraLong;
		}

		// Fix up start time if no time is specified
		if (startMillis == 0) {
			event.startTime = mTime;
		}
		// Store the current eventId
		if ((event.eventType & (EventType.CREATE_EVENT | EventType.VIEW_EVENT_DETAILS | EventType.EDIT_EVENT)) != 0) {
			// events that change what is being viewed or edited
			mEventId = (event.id > 0) ? event.id : -1;
		}

		synchronized (this) {
			mDispatchInProgressCounter++;
			// Send this event to the first event handler
			if (mFirstEventHandler != null && mFirstEventHandler.second != null
					&& (mFirstEventHandler.second.getSupportedEventTypes() & event.eventType) != 0) {
				if (!mToBeRemovedEventHandlers.contains(mFirstEventHandler.first)) {
					mFirstEventHandler.second.handleEvent(event);
				}
			}

			// Dispatch to event handler(s)
			for (Map.Entry<Integer, EventHandler> handler : eventHandlers.entrySet()) {
				int key = handler.getKey();
				if (mFirstEventHandler != null && key == mFirstEventHandler.first) {
					continue; // Handled, go to next
				}
				EventHandler eventHandler = handler.getValue();
				if (eventHandler != null
						&& (eventHandler.getSupportedEventTypes() & event.eventType) != 0) {
					if (!mToBeRemovedEventHandlers.contains(key)) {
						eventHandler.handleEvent(event);
					}
				}
			}
			mDispatchInProgressCounter--;
			if (mDispatchInProgressCounter == 0) {
				// Deregister removed handlers
				if (mToBeRemovedEventHandlers.size() > 0) {
					for (int eventType: mToBeRemovedEventHandlers) {
						eventHandlers.remove(eventType);
						if (mFirstEventHandler != null && eventType == mFirstEventHandler.first) {
							mFirstEventHandler = null;
						}
					}
					mToBeRemovedEventHandlers.clear();
				}
				// Add new handlers
				if (mToBeAddedFirstEventHandler != null) {
					mFirstEventHandler = mToBeAddedFirstEventHandler;
					mToBeAddedFirstEventHandler = null;
				}
				if (mToBeAddedEventHandlers.size() > 0) {
					for (Map.Entry<Integer, EventHandler> eventHandler : mToBeAddedEventHandlers.entrySet()) {
						eventHandlers.put(eventHandler.getKey(), eventHandler.getValue());
					}
					mToBeAddedEventHandlers.clear();
				}
			}
		}
	}
}
