/*
 * Builds the travel settings page: a row of analog clocks, a calendar-shading checkbox, upcoming
 * and past trip lists, and a disclaimer. The constructor adds the groups in display order and
 * registers two custom row initializers, one drawing trip rows as TripView and one drawing the
 * clock row as ClocksView, then calls refresh. refresh reloads trips from TravelAssist and splits
 * them by end time. The action-bar "new trip" command and each trip's edit menu both start the
 * trip editor with request code 700, and a successful result refreshes again. ClocksView reads the
 * upcoming group, so it shows what the last refresh put there.
 */
package com.gardaza.settings.pages;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import com.gardaza.contract.shared.ParcelableEntity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.TzAnalogClock;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.mainview.editors.TripEditorActivity;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.TimeZone;

public class PageTravelAssist extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
	public PageTravelAssist(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

		// This group holds a single item with a null cookie; its row is drawn entirely by
		// ClocksView, so the item carries no data of its own.
		mClocksGroup = new GroupedListGroup(this, null, null, false, false, null, null);
		mClocksGroup.add(new GroupedListItem(0, null, null));
		mGroups.add(mClocksGroup);

		GroupedListGroup g1Group = new GroupedListGroup(this, null, null, false, false, null, null);
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_shade_calendar), new InitializerCheckBox(mParent.getPrefs(), "tripShadeCalendar").setNeedsRelaunch(mParent)));
		mGroups.add(g1Group);

		// Both trip groups start empty here; refresh fills them.
		mFutureTripsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_trips), null, false, false, null, null);
		mGroups.add(mFutureTripsGroup);
		mPastTripsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_past_trips), null, false, false, null, null);
		mGroups.add(mPastTripsGroup);

		GroupedListGroup infoGroup = new GroupedListGroup(this, null, null, false, false, null, null);
		infoGroup.add(new GroupedListItem(0, mParent.getString(R.string.travel_assist_disclaimer), new InitializerInfo()));
		mGroups.add(infoGroup);

		// A row is matched to an initializer by isTypeOf, that is, by which group holds the item.
		// configureView casts the cookie to ModelInstance, which holds because refresh only adds
		// ModelInstance cookies to the two trip groups.
		mCustomFields = new CustomFieldInitializer[] {
			new CustomFieldInitializer() {

				@Override
				public boolean isTypeOf(GroupedListItem item) {
					return (mFutureTripsGroup.contains(item) || mPastTripsGroup.contains(item));
				}

				@Override
				public View createView() {
					return new TripView(mParent);
				}

				@Override
				public void configureView(View v, GroupedListItem item, int position) {
					((TripView)v).setTrip((ModelInstance)item.mCookie);
				}
			},

			new CustomFieldInitializer() {

				@Override
				public boolean isTypeOf(GroupedListItem item) {
					return mClocksGroup.contains(item);
				}

				@Override
				public View createView() {
					return new ClocksView(mParent);
				}

				@Override
				public void configureView(View v, GroupedListItem item, int position) {
					((ClocksView)v).updateClocks();
				}
			}
		};

		// Must run last, after all groups and initializers exist, so the trip groups are filled
		// before the first bind.
		refresh();
	}

	@Override
	public int getPage() {
		return SettingsActivity.PAGE_TRAVEL_ASSIST;
	}

	@Override
	public void refresh() {
		// Invalidation runs before getTrips on every refresh, including the ones after an edit or
		// a delete.
		TravelAssist.invalidateLastTrips();
		// The label and command arrays pair by index; command 10150 is the value handled in
		// itemSelected.
		mParent.mActionBar.setMenu(new int[]{ R.string.menu_new_trip, }, new int[]{ 10150, });
		ArrayList<BaseModel> trips = TravelAssist.getTrips(mParent);
		mPastTripsGroup.clear();
		mFutureTripsGroup.clear();
		long now = System.currentTimeMillis();
		for (BaseModel baseTrip : trips) {
			ModelInstance trip = (ModelInstance)baseTrip;
			// A trip is past only when it ends strictly before now, so a trip in progress counts
			// as upcoming. Example: one starting yesterday and ending tomorrow goes to the
			// upcoming group and also gets a clock.
			if (trip.endMillis < now) {
				mPastTripsGroup.add(new GroupedListItem(0, null, trip));
			} else {
				mFutureTripsGroup.add(new GroupedListItem(0, null, trip));
			}
		}
		// Rebinding also reconfigures the clock row, so its clocks are rebuilt from the new
		// upcoming list.
		notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request code 700 (trip editor, new or edit) reloads the list; a
		// cancelled edit leaves it as it was.
		if (requestCode == 700 && resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}

	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		// Trip groups show a "no trips" label when empty; other groups return 0.
		if (group == mFutureTripsGroup || group == mPastTripsGroup) {
			return R.string.label_no_trips_found;
		}
		return 0;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void itemSelected(int id) {
		switch (id) {
		case 10150:
			{
				// Started without a "rowId" extra, unlike the edit path in TripView.
				Intent i = new Intent(mParent, TripEditorActivity.class);
				mParent.startActivityForResult(i, 700);
			}
			break;
		}
	}

	public class TripView extends IconMenuListItem {
		public TripView(Context context) {
			super(context, PageTravelAssist.this.mMenuDrawable, PageTravelAssist.this.mParent.mContentView);
			mMenu.setFocusable(false);
			mIcon.setImageResource(R.drawable.icon_circle);
		}

		/**
		 * The text is built as the title, a newline, then "day date - day date". offset marks
		 * where the second line starts, so the 0.75 size span covers only the date range and not
		 * the title.
		 */
		public void setTrip(ModelInstance trip) {
			mTrip = trip;
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(mTrip.getTitle());
			ssb.append("\n");
			int offset = ssb.length();
			Context cx = getContext();
			ssb.append(UtilsDate.formatDayName(cx, mTrip.startMillis));
			ssb.append(" ");
			ssb.append(UtilsDate.dateToShortString(cx, mTrip.startMillis));
			ssb.append(" - ");
			ssb.append(UtilsDate.formatDayName(cx, mTrip.endMillis));
			ssb.append(" ");
			ssb.append(UtilsDate.dateToShortString(cx, mTrip.endMillis));
			ssb.setSpan(new RelativeSizeSpan(0.75f), offset, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			mName.setText(ssb);
			// ORing in 0xff000000 makes the alpha fully opaque, e.g. a stored color of 0x00336699
			// becomes 0xff336699 and stays visible.
			mIcon.setColorFilter(mTrip.getColor() | 0xff000000);
		}

		@Override
		public int[] getMenuLabels() {
			return new int[] { R.string.menu_edit, R.string.menu_delete, };
		}

		@Override
		public int[] getMenuCommands() {
			// Parallel to getMenuLabels by index: edit goes with 7004, delete with 7005.
			return new int[] { 7004, 7005, };
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				@Override
				public void itemSelected(int id) {
					switch (id) {
					case 7004:
						{
							// Passes the trip's id as "rowId" and reuses request code 700, so the
							// page's onActivityResult refreshes after the edit.
							Intent i = new Intent(PageTravelAssist.this.mParent, TripEditorActivity.class).putExtra("rowId", mTrip.mId);
							PageTravelAssist.this.mParent.startActivityForResult(i, 700);
						}
						break;

					case 7005:
						// Deletes the event row at once through the content resolver, with no
						// confirmation step. No activity result follows, so refresh is called
						// directly to drop the row.
						PageTravelAssist.this.mParent.getContentResolver().delete(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, mTrip.mId), null, null);
						PageTravelAssist.this.refresh();
						break;
					}
				}
			};
		}

		/**
		 * Set by setTrip; the menu listener reads it when an item is chosen, so a reused view acts
		 * on the trip it was last bound to.
		 */
		ModelInstance mTrip;
	}

	public class ClocksView extends HorizontalScrollView {
		public ClocksView(Context context) {
			super(context);
			mContainer = new LinearLayout(context);
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(mContainer);
		}

		public void updateClocks() {
			// The clocks are rebuilt on every bind: one clock per upcoming trip, in group order,
			// and none if there are no upcoming trips.
			mContainer.removeAllViews();
			for (GroupedListItem item : mFutureTripsGroup) {
				ModelInstance trip = (ModelInstance)item.mCookie;
				TzAnalogClock clock = new TzAnalogClock(PageTravelAssist.this.mParent);
				String[] projection = new String[] {
					"_id",
					"eventLocation",
					"eventEndTimezone",
				};
				// One provider query per upcoming trip on each bind, reading the event's end time
				// zone.
				ParcelableEntity tz = PICalendarContractUtils.getEvent(PageTravelAssist.this.mParent, projection, trip.mId);
				String tzName = tz.getEntityValues().getAsString("eventEndTimezone");
				// Falls back to the device's default zone when the event has no end time zone.
				clock.setTimezone(tzName != null ? TimeZone.getTimeZone(tzName) : TimeZone.getDefault());
				clock.setBorderColor(trip.getColor());
				mContainer.addView(clock);
			}
		}

		LinearLayout mContainer;
	}

	/**
	 * Assigned in the constructor before refresh first reads them.
	 */
	GroupedListGroup mFutureTripsGroup;
	GroupedListGroup mPastTripsGroup;
	GroupedListGroup mClocksGroup;
}
