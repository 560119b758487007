/*
 * Edits a trip, which is stored as a calendar event whose location is a destination city and whose
 * end time zone is that city's zone. On a fresh start, onCreate loads the event named by the
 * "rowId" extra or builds a default one, and initAdapter then builds the field list. As the user
 * types, the where-to field searches GeoNames and fills a dropdown; picking a city stores its
 * coordinates as a location sub-value and fetches its time zone in the background. verify accepts
 * a trip only when the typed text equals the title confirmed by that lookup and a time zone is
 * set, and doSave then writes the event, saves its locations in one batch and triggers a sync.
 */
package com.gardaza.mainview.editors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.mainview.editors.initializers.ColorInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsNet;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.Sync;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

public class TripEditorActivity extends BaseEditorActivity {

	/**
	 * Row key for the location title last confirmed by a time zone lookup; doSave copies only
	 * named columns, so this value is never written to the provider.
	 */
	private static final String VIRTUAL_SELECTED_TITLE = "com.gardaza.mainview.editors.TripEditorActivity.VIRTUAL_SELECTED_TITLE";

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Id 7005 is the delete item that initAdapter adds for existing events; the model is built
		// from the row's _id and dtstart, and mOkCloseRunnable is handed to the delete action.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
				switch (id) {
				case 7005:
					ContentValues cv = mAdapter.getEntity().getEntityValues();
					ModelInstance model = ModelInstance.getInstance(
							TripEditorActivity.this, cv.getAsLong("_id"),
							cv.getAsLong("dtstart"));
					ActionEvent.delete(getPopupWrapper(), model, mOkCloseRunnable);
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a restore from saved state nothing here runs, so the entity is not reloaded from the
		// provider.
		if (savedInstanceState == null) {

			// A missing "rowId" extra becomes 0, and a null result falls back to an empty entity,
			// which is then treated as a new trip.
			ParcelableEntity entity = PICalendarContractUtils
					.getEvent(
							this,
							new String[] { "_id", "eventLocation",
									"eventColor",
									"dtstart",
									"dtend",
									"calendar_id",
									"eventEndTimezone" },
							getIntent().getLongExtra("rowId", 0L));

			if (entity == null)
				entity = new ParcelableEntity();
			ContentValues row = entity.getEntityValues();

			// An empty row means a new trip. The defaults start tomorrow at 08:00 and end the day
			// after at 08:00, both stored as millis from normalize(true); started on day 10 at
			// 15:30, that gives day 11 08:00 and day 12 08:00.
			if (row.size() == 0) {
				row.put("allDay", 0);
				row.put("eventColor", Utils.getNewColor());
				// pick a time of now then set time to be 8am
				Time t = new Time();
				t.setToNow();
				t.minute = 0;
				t.hour = 8;
				t.second = 0;
				// monthDay may pass the end of the month, because normalize rolls it into the next
				// month.
				t.monthDay++;
				row.put("dtstart", t.normalize(true));
				t.monthDay++;
				row.put("dtend", t.normalize(true));
			}

			// An existing event that has no dtend closes the editor without building any fields.
			if (row.get("dtend") == null) {
				finish();
				return;
			}

			// Seeding the confirmed title with the stored location lets an existing trip pass
			// verify unchanged, as long as its eventEndTimezone is set.
			row.put(VIRTUAL_SELECTED_TITLE,
					row.getAsString("eventLocation"));
			initAdapter(entity);
			// Copy of the starting state, taken after the adapter has wrapped the entity.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}

	@Override
	protected void initAdapter(ParcelableEntity entity) {
		mAdapter = new TripEditorAdapter(entity);
		initViews();
		// New trips show no menu; existing ones get delete with id 7005, which is handled in
		// prepareMenuListener.
		if (isNew())
			mActionBar.hideMenu();
		else
			mActionBar.setMenu(new int[] { R.string.menu_delete },
					new int[] { 7005 });
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues row = entity.getEntityValues();

		String selectedTile = row.getAsString(VIRTUAL_SELECTED_TITLE);
		String title = row.getAsString("eventLocation");
		if (TextUtils.isEmpty(title))
			return R.string.error_trip_destination_empty;
		if (!title.equals(selectedTile)
				|| TextUtils.isEmpty(row
						.getAsString("eventEndTimezone")))
			return R.string.error_select_city_from_the_list;
		return 0;
	}

	@Override
	protected boolean doSave(ParcelableEntity entity) {

		ContentValues row = entity.getEntityValues();

		// A separate ContentValues keeps the virtual key and any other row extras out of the
		// provider. The start zone is the device default, while the end zone is the destination's
		// zone.
		ContentValues save = new ContentValues();
		save.put("title",
				String.format(getString(R.string.label_trip_template),
						row.getAsString("eventLocation")));
		save.put("eventLocation", row.getAsString("eventLocation"));
		save.put("eventColor", row.getAsInteger("eventColor"));
		save.put("calendar_id",
				TravelAssist.getCreateCalendar(TripEditorActivity.this));
		save.put("allDay", 0);
		save.put("eventTimezone", TimeZone.getDefault().getID());
		save.put("eventEndTimezone",
				row.getAsString("eventEndTimezone"));
		save.put("dtstart", row.getAsLong("dtstart"));
		save.put("dtend", row.getAsLong("dtend"));

		ContentResolver cr = getContentResolver();
		Object idObj = row.get("_id");
		String eventID = null;
		// With no _id the event is inserted and its id is read from the last path segment of the
		// returned Uri; otherwise the existing event is updated at CONTENT_URI/<id>.
		if (idObj == null) {
			Uri created = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, save);
			if (created != null)
				eventID = created.getLastPathSegment();
		} else {
			eventID = row.getAsString("_id");
			Uri uri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(
					eventID).build();
			cr.update(uri, save, null, null);
		}
		// When the insert returns null, no locations are saved, yet a sync is still triggered and
		// true is returned.
		if (eventID != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Collects the location operations for this event into ops; an empty list skips
			// applyBatch, and a batch failure is only logged while doSave still reports success.
			saveLocations(cr, entity, eventID, 0, true, ops);
			try {
				if (ops.size() != 0)
					cr.applyBatch("com.gardaza.data", ops);
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
		Sync.triggerSync(this, "account_type=1");
		return true;
	}

	/**
	 * Builds three fields in this order: dates, where-to and color.
	 */
	class TripEditorAdapter extends BaseEditorAdapter {

		public TripEditorAdapter(ParcelableEntity entity) {
			super(TripEditorActivity.this, entity);

			// Button field keyed on dtstart whose label puts "from" and "to" on two lines,
			// matching the two-line value shown by init.
			mDatesField = new FieldInfo(getString(R.string.label_from) + "\n"
					+ getString(R.string.label_to), "dtstart",
					FieldInfo.TYPE_BUTTON);
			mDatesField.setCustomInitializer(new BasicCustomInitializer() {

				// Receives the range chosen in DateTimeSelectionActivity as date1 and date2,
				// writes both into the row, and refreshes the activity's adapter so the button
				// text updates.
				@Override
				public void onActivityResult(ParcelableEntity entity,
						FieldInfo info, Bundle extras, Uri data) {
					ContentValues cv = entity.getEntityValues();
					cv.put("dtstart", extras.getLong("date1"));
					cv.put("dtend", extras.getLong("date2"));
					TripEditorActivity.this.mAdapter.notifyDataSetChanged();
				}

				@Override
				public void init(Object view, FieldInfo info) {
					ButtonFieldView b = (ButtonFieldView) view;
					b.mButton.setPadding(0, b.mPadding, 0, b.mPadding);
					ContentValues cv = b.getModel();
					StringBuffer buf = new StringBuffer();
					buf.append(UtilsDate.formatDayTime(mCtx,
							cv.getAsLong("dtstart"), false)).append("\n")
							.append(UtilsDate.formatDayTime(mCtx,
									cv.getAsLong("dtend"), false));

					b.mValue.setText(buf.toString());
					b.mValue.setCompoundDrawables(null, null, null, null);
				}

				@Override
				public void onClick(Object view) {
					ButtonFieldView b = (ButtonFieldView) view;
					final Intent intent = new Intent(mCtx,
							DateTimeSelectionActivity.class);
					intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_TIME_RANGE);
					intent.putExtra("date1", b
							.getModel().getAsLong("dtstart"));
					intent.putExtra("date2", b
							.getModel().getAsLong("dtend"));
					intent.putExtra("rowId", b.getModel()
							.getAsLong("_id"));
					intent.putExtra("model", ModelInstance
							.generateInstanceFromCV(mCtx, b.getModel()));
					intent.putExtra("cookie",
							(String) b.mInfo.mKey);
					startActivityForResult(intent, 112);
				}
			});
			mFields.add(mDatesField);

			FieldInfo where = new FieldInfo(getString(R.string.label_where_to),
					"eventLocation", FieldInfo.TYPE_EDIT);
			where.setCustomInitializer(new CustomInitializer() {

				// Shadows the activity's mAdapter inside this initializer. Dropdown position i
				// corresponds to mLatestFilter.get(i), because both are filled from the same
				// search result in order.
				ArrayAdapter<String> mAdapter;
				ArrayList<LocationInfo> mLatestFilter;

				@Override
				public void onValueChange() {
				}

				@Override
				public void onClick(Object view) {
				}

				@Override
				public void onActivityResult(final ParcelableEntity entity,
						FieldInfo info, Bundle extras, Uri data) {

				}

				@Override
				public void init(Object view, FieldInfo info) {

					final EditFieldView v = (EditFieldView) view;

					final int textColor = ThemePrefs.getInstance(
							TripEditorActivity.this).getColor(ThemePrefs.COLOR_TEXT);

					// getView is overridden so that dropdown rows use the theme's text color.
					mAdapter = new ArrayAdapter<String>(
							TripEditorActivity.this,
							android.R.layout.simple_dropdown_item_1line) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View view = super.getView(position, convertView,
									parent);
							TextView result = (TextView) view
									.findViewById(android.R.id.text1);
							result.setTextColor(textColor);
							return view;
						};
					};

					// A threshold of 3 matches the watcher's minimum query length, so the dropdown
					// only appears for text that can trigger a search.
					v.mEdit.setThreshold(3);
					v.mEdit.setAdapter(mAdapter);

					v.mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Guards the clicked position against the list from the latest
							// finished search.
							if (mLatestFilter != null
									&& position < mLatestFilter.size()) {

								// initialize with the results from geonames
								ParcelableEntity entity = getEntity();
								ContentValues values = new ContentValues();
								final LocationInfo location = mLatestFilter
										.get(position);
								values.put("title", location.mTitle);
								values.put("lat",
										location.mLat);
								values.put("long",
										location.mLon);
								ArrayList<ContentValues> locations = new ArrayList<ContentValues>();
								locations.add(values);
								// Replaces any previous location sub-values with the single chosen
								// city.
								entity.setSubValues(
										PIContract.PILocations.CONTENT_URI,
										locations);

								// Only a successful lookup sets both the confirmed title and
								// eventEndTimezone. Until it returns, or if it fails, verify keeps
								// rejecting the trip with error_select_city_from_the_list.
								AsyncTask<LocationInfo, Void, String> timezone = new AsyncTask<LocationInfo, Void, String>() {

									@Override
									protected String doInBackground(
											LocationInfo... params) {
										if (params.length == 0)
											return null;

										String result = null;
										try {
											ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
											nameValuePairs
													.add(new BasicNameValuePair(
															"username", 
														JSON_USERNAME_VALUE));
											nameValuePairs
													.add(new BasicNameValuePair(
															"lat",
															params[0].mLat));
											nameValuePairs
													.add(new BasicNameValuePair(
															"lng",
															params[0].mLon));
											PIJSONObject json = UtilsNet
													.getJSON(TripEditorActivity.this,
															geoNamesUrl(GEO_TZ_URI),
															nameValuePairs);
											// A missing timezoneId, or any exception, leaves
											// result null, so onPostExecute changes nothing.
											if (json.has(JSON_TIMEZONE_ID)) {
												result = json
														.getString(JSON_TIMEZONE_ID);
											}
										} catch (Exception e) {

										}
										return result;
									}

									@Override
									protected void onPostExecute(
											String result) {
										super.onPostExecute(result);
										if (result != null) {

											getEntity()
													.getEntityValues()
													.put(VIRTUAL_SELECTED_TITLE,
															location.mTitle);
											getEntity()
													.getEntityValues()
													.put("eventEndTimezone",
														result);
										}
									}
								};
								timezone.execute(location);
							}
						}
					});

					v.mEdit.addTextChangedListener(new TextWatcher() {
						String mLastFilter;
						AsyncTask<String, Void, ArrayList<LocationInfo>> mFilterTask;

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// Searches run only for text of 3 to 8 characters, so longer input
							// keeps the last results; repeated text is skipped, and a running
							// search is cancelled before a new one starts.
							if (s.length() < 3)
								return;
							if (s.length() > 8)
								return;
							if (mLastFilter != null
									&& mLastFilter.equals(s.toString()))
								return;

							mLastFilter = s.toString();

							if (mFilterTask != null) {
								// A cancelled AsyncTask does not call onPostExecute, so a slow
								// earlier search cannot overwrite newer results.
								mFilterTask.cancel(true);
							}

							mFilterTask = new AsyncTask<String, Void, ArrayList<LocationInfo>>() {

								@Override
								protected ArrayList<LocationInfo> doInBackground(
										String... params) {
									if (params.length == 0)
										return null;

									ArrayList<LocationInfo> results = new ArrayList<LocationInfo>();
									try {
										ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
										nameValuePairs
												.add(new BasicNameValuePair(
														JSON_STARTS_WITH,
														params[0]));
										nameValuePairs
												.add(new BasicNameValuePair(
														JSON_USERNAME, 
														JSON_USERNAME_VALUE));
										nameValuePairs
												.add(new BasicNameValuePair(
														JSON_CITIES,
														JSON_CITIES_VALUE));
										PIJSONObject json = UtilsNet
												.getJSON(TripEditorActivity.this,
														geoNamesUrl(GEO_SEARCH_URI),
														nameValuePairs);
										// Any parse or network exception ends the loop; the
										// entries added so far are still returned.
										if (json
												.has(JSON_GEONAMES)) {
											PIJSONArray geonames = json
													.getJSONArray(JSON_GEONAMES);
											for (int i = 0; i < geonames
													.length(); i++) {
												PIJSONObject entry = geonames
														.getJSONObject(i);
												String name = entry
														.getString(JSON_NAME);
												String area = entry
														.getString(JSON_AREA);
												String countryCode = entry
														.getString(JSON_COUNTRY_CODE);
												// The area is dropped when it repeats the name:
												// "Springfield", "Illinois", "US" gives
												// "Springfield, Illinois, US", while "Berlin",
												// "Berlin", "DE" gives "Berlin, DE".
												String title = name
														.equals(area) ? String
														.format("%s, %s", name,
																countryCode)
														: String.format(
																"%s, %s, %s",
																name, area,
																countryCode);
												results.add(new LocationInfo(
														title,
														entry.getString(JSON_LAT),
														entry.getString(JSON_LON)));
											}
										}
									} catch (Exception e) {

									}

									return results;
								}

								@Override
								protected void onPostExecute(
										ArrayList<LocationInfo> results) {
									super.onPostExecute(results);
									// The adapter is cleared before refilling, so an empty result
									// also empties the dropdown.
									mAdapter.clear();
									if (results != null) {
										for (LocationInfo city : results)
											mAdapter.add(city.mTitle);
									}
									// Detaching and reattaching the adapter, then setting the same
									// text again, makes the dropdown refilter with the new items.
									// The repeated onTextChanged call stops at the mLastFilter
									// check, and setSelection puts the cursor back at the end.
									v.mEdit.setAdapter(null);
									v.mEdit.setAdapter(mAdapter);
									mLatestFilter = results;

									if (results.size() != 0) {
										v.mEdit.setText(v.mEdit.getText());
										v.mEdit.setSelection(v.mEdit.getText()
												.length());
									}
								}
							};
							mFilterTask.execute(s.toString());
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});

				}
			});
			mFields.add(where);

			FieldInfo color = new FieldInfo(getString(R.string.label_color),
					"eventColor", FieldInfo.TYPE_BUTTON);
			color.setCustomInitializer(new ColorInitializer().setAllowNone(false));
			mFields.add(color);
		}

		FieldInfo mDatesField;
	}

	/**
	 * Holds one search hit. Latitude and longitude stay as the strings received, and they are
	 * passed on unchanged to the location row and the time zone query.
	 */
	public static class LocationInfo {
		public LocationInfo(String title, String lat, String lon) {
			mTitle = title;
			mLat = lat;
			mLon = lon;
		}

		public String mTitle;
		public String mLat;
		public String mLon;
	}

	// Pref geoNamesHost (scheme://host[:port]) points the city and time zone lookups at another server.
	private String geoNamesUrl(String uri) {
		// An empty preference leaves the default URLs; otherwise the GeoNames prefix of uri is
		// replaced by the configured host.
		String host = Prefs.getInstance(this).getString("geoNamesHost");
		return host.length() > 0 ? uri.replace("http://api.geonames.org", host) : uri;
	}

	/**
	 * Endpoints for the city search and the time zone lookup; geoNamesUrl may redirect both to
	 * another host.
	 */
	private static final String GEO_SEARCH_URI = "http://api.geonames.org/searchJSON";
	private static final String GEO_TZ_URI = "http://api.geonames.org/timezoneJSON";
	/**
	 * Field names read from each entry of the search response array.
	 */
	private static final java.lang.String JSON_NAME = "name";
	private static final java.lang.String JSON_AREA = "adminName1";
	private static final java.lang.String JSON_COUNTRY_CODE = "countryCode";
	private static final java.lang.String JSON_LAT = "lat";
	private static final java.lang.String JSON_LON = "lng";
	private static final java.lang.String JSON_GEONAMES = "geonames";
	/**
	 * Query parameter names and values sent with the city search; the cities value restricts which
	 * places are returned.
	 */
	private static final java.lang.String JSON_STARTS_WITH = "name_startsWith";
	private static final java.lang.String JSON_CITIES = "cities";
	private static final java.lang.String JSON_CITIES_VALUE = "cities5000";
	private static final java.lang.String JSON_USERNAME = "username";
	private static final java.lang.String JSON_USERNAME_VALUE = "YOUR_GEONAMES_USERNAME";
	private static final java.lang.String JSON_TIMEZONE_ID = "timezoneId";

}
