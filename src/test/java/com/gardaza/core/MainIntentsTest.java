/*
 * Robolectric tests of how MainActivity handles launch intents, back presses, the floating button
 * and tag filters. setUp completes onboarding, sets appPurchased and an appLastPioExpiration 30
 * days ahead, then idles one second so the batched prefs are written before any activity reads
 * them. start builds each activity, keeps its controller for tearDown to destroy, and idles again.
 * nextStarted then drains the application's queue of started intents until one for the wanted
 * class appears. tag and task insert rows straight through the provider.
 */
package com.gardaza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.gardaza.MainActivity;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.NoteEditorActivity;
import com.gardaza.mainview.editors.events.EventEditorActivity;
import com.gardaza.mainview.editors.tasks.TaskEditorActivity;
import com.gardaza.mainview.note.MainViewNote;
import com.gardaza.mainview.task.MainViewTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainIntentsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Singletons.reset(app);
		Prefs prefs = Prefs.getInstance(app);
		prefs.onBoardComplete();
		prefs.setBoolean("appPurchased", true);
		// The L suffix keeps 30 * 86400000 in long arithmetic; as int it would overflow, since
		// 2,592,000,000 is above the int range.
		prefs.setLong("appLastPioExpiration", System.currentTimeMillis() + 30 * 86400000L);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the batched prefs are written
	}

	/**
	 * Holds every controller start creates, so tearDown can destroy them even after an assertion
	 * has failed partway through.
	 */
	private final ArrayList<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	@After
	public void tearDown() throws Exception {
		for (ActivityController<MainActivity> controller : started)
			controller.pause().stop().destroy();
		Singletons.clear();
	}

	private MainActivity start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		started.add(controller);
		// One second of idling lets MainActivity finish handling the intent before its state or
		// started intents are checked.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return controller.get();
	}

	private Intent nextStarted(Class<?> target) {
		Intent next;
		// Intents for other classes, or with no component, are consumed and dropped, so a later
		// call can no longer find them.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName()))
				return next;
		}
		// Reaching the end of the queue without a match fails the test with the class name.
		throw new AssertionError("not started: " + target.getName());
	}

	@Test
	public void editIntentsOpenTheEditors() {
		// ACTION_EDIT on the tasks and notes collection URIs opens the matching editor.
		start(new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.gardaza/tasks")));
		nextStarted(TaskEditorActivity.class);
		start(new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.gardaza/notes")));
		nextStarted(NoteEditorActivity.class);
	}

	@Test
	public void sharedTextBecomesANewTask() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk");
		start(send);
		// The editor gets a "model" entity whose title is the shared text.
		ParcelableEntity model = nextStarted(TaskEditorActivity.class).getParcelableExtra("model");
		assertEquals("Buy milk", model.getEntityValues().getAsString("title"));
	}

	@Test
	public void calendarFileOpensItsFirstEventInTheEditor() throws Exception {
		java.io.File ics = new java.io.File(app.getCacheDir(), "invite.ics");
		java.nio.file.Files.write(ics.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:1\r\n"
				+ "SUMMARY:Dentist\r\nDTSTART:20270105T100000Z\r\nDTEND:20270105T110000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
				.getBytes("UTF-8"));
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Home");
		cal.put("visible", 1);
		// A visible calendar is inserted through the sync-adapter URI before the file is opened.
		app.getContentResolver().insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "LOCAL").build(), cal);
		start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(ics), "text/calendar"));
		ContentValues values = ((ParcelableEntity) nextStarted(EventEditorActivity.class).getParcelableExtra("event"))
				.getEntityValues();
		assertEquals("Dentist", values.getAsString("title"));
		// DTSTART ends in Z, so it is UTC and the expected dtstart is an absolute
		// epoch-millisecond value that does not depend on the default time zone.
		assertEquals(1799143200000L, (long) values.getAsLong("dtstart"));
	}

	@Test
	public void timeLinkAndWidgetUriSwitchTheView() {
		long inTenDays = System.currentTimeMillis() + 10 * 86400000L;
		// The time link's last segment is epoch milliseconds; the current day becomes that
		// instant's julian day.
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.gardaza/time/" + inTenDays)));
		assertEquals(UtilsDate.getJulianDay(inTenDays), activity.getCurrentDay());

		activity = start(new Intent(Intent.ACTION_MAIN, Uri.parse("gardaza://note_view")));
		assertTrue(activity.getMainView() instanceof MainViewNote);
	}

	@Test
	public void taskLinkOpensItsPreview() {
		// A first start comes before the task exists; the second start with the task's URI
		// switches to the task view and shows its preview tooltip.
		start(new Intent(Intent.ACTION_MAIN));
		long id = task("Call Anna", Prefs.getInstance(app).getLong("defaultTaskCalendar"));
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.gardaza/tasks/" + id)));
		assertTrue(activity.getMainView() instanceof MainViewTask);
		assertTrue(activity.tooltipView.isShowing());
	}

	@Test
	public void fabInTaskViewOpensANewTask() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN, Uri.parse("gardaza://task_view")));
		// The first FloatingActionButton in the view tree is clicked, which must start the task
		// editor.
		find(activity.getWindow().getDecorView(), FloatingActionButton.class).performClick();
		nextStarted(TaskEditorActivity.class);
	}

	@Test
	public void secondBackPressExits() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Each pass sends a full back press and idles; the activity may finish only after the
		// second press, so i == 1 is expected exactly then.
		for (int i = 0; i < 2; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i == 1, activity.isFinishing());
		}
	}

	@Test
	public void backFromAnotherViewReturnsWithoutExiting() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		Class<?> first = activity.getMainView().getClass();
		activity.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(7)); // calendar popup: Agenda
		// Idles so the switch to the other view has completed before the view class is compared.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(first != activity.getMainView().getClass());
		for (int i = 0; i < 2; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the first press goes back to the first view, the second only shows the exit hint
		assertEquals(first, activity.getMainView().getClass());
		assertTrue(!activity.isFinishing());
	}

	/**
	 * Depth-first search that returns the first match in child order, or null; the loop condition
	 * also ends the search at views that are not ViewGroups.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void tagFilterKeepsOnlyMatchingTasks() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		long calendar = Prefs.getInstance(app).getLong("defaultTaskCalendar");
		long work = tag("Work"), home = tag("Home");
		long both = task("both", calendar, work, home), onlyWork = task("work", calendar, work), none = task("none", calendar);

		Prefs prefs = Prefs.getInstance(app);
		// Expected ids are listed in insertion order, since the filter keeps the surviving models
		// in their original order.
		long[][] expected = {
				{ both, onlyWork }, // OR work
				{ both }, // AND work, home
				{ none }, // NOT work
				{ onlyWork, none }, // NOT home
		};
		// Filters are comma-joined tag ids; work,home in AND mode keeps only the task carrying
		// both.
		String[] filters = { work + "", work + "," + home, work + "", home + "" };
		int[] modes = { MainActivity.TAG_FILTER_MODE_OR, MainActivity.TAG_FILTER_MODE_AND, MainActivity.TAG_FILTER_MODE_NOT,
				MainActivity.TAG_FILTER_MODE_NOT };
		for (int i = 0; i < filters.length; i++) {
			prefs.setString("tagFilterTest", filters[i]);
			prefs.setInt("tagFilterTestMode", modes[i]);
			// The filter is read from prefs under the given key name, so the prefs are set before
			// updateTagFilter, and applyTagFilter runs after it.
			activity.updateTagFilter("tagFilterTest");
			ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			// The models are reloaded each round because applyTagFilter removes non-matching ones
			// from the list in place.
			models.add(ModelTask.loadTask(app, both));
			models.add(ModelTask.loadTask(app, onlyWork));
			models.add(ModelTask.loadTask(app, none));
			activity.applyTagFilter(models);
			assertEquals("filter " + i, expected[i].length, models.size());
			for (int j = 0; j < expected[i].length; j++)
				assertEquals("filter " + i, expected[i][j], models.get(j).mId);
		}
	}

	private long tag(String title) {
		ContentValues v = new ContentValues();
		v.put("tag_title", title);
		return ContentUris.parseId(app.getContentResolver().insert(PIContract.PITags.CONTENT_URI, v));
	}

	/**
	 * Inserts one task row, then one PITasksTags row per tag with is_template 0; no tags gives an
	 * untagged task.
	 */
	private long task(String title, long calendar, long... tags) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("calendar_id", calendar);
		long id = ContentUris.parseId(app.getContentResolver().insert(PIContract.PITasks.CONTENT_URI, v));
		for (long tag : tags) {
			ContentValues t = new ContentValues();
			t.put("task_id", id);
			t.put("tag_id", tag);
			t.put("is_template", 0);
			app.getContentResolver().insert(PIContract.PITasksTags.CONTENT_URI, t);
		}
		return id;
	}
}
