/*
 * Edits a location entity whose only form field is its title, and ties that field to a map and to
 * the Maps web services. Typing 3 to 15 characters in the title requests place autocomplete
 * predictions. Picking one fetches that place's details and writes its coordinates into the
 * entity. Tapping the map writes the tapped coordinates, redraws the marker and reverse-geocodes
 * them into address suggestions. All of these paths share the adapter entity's ContentValues
 * ("title", "lat", "long") and the initializer's suggestion adapter with its parallel place-id
 * list; the marker can only be drawn once the map has reported ready.
 */
package com.gardaza.mainview.editors;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.LocationService;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsNet;
import com.gardaza.shared.UtilsText;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONObject;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LocationEditorActivity extends BaseEditorActivity
{
	/**
	 * Menu item id handled in itemSelected; its only effect is flipping the "appLocationMap"
	 * preference.
	 */
	private static final int TOGGLE_MAP = 10201;
	
	/**
	 * Value taken from the "cookie" intent extra, kept across recreation in the saved state and
	 * returned unchanged in the result intent.
	 */
	String mCookie;
	MapView mMap;
	Marker mMarker = null;
	/**
	 * Each running task is kept so that a newer request can cancel the older one; a cancelled
	 * AsyncTask skips onPostExecute, so a stale response never overwrites newer data.
	 */
	AsyncTask<String, Void, LocationDetails> mPlaceUpdateTask = null;
	AsyncTask<Pair<Double,Double>, Void, ArrayList<String>> mReverseGrocodingTask = null;
	/**
	 * Created in the LocationEditorAdapter constructor, so it exists as soon as initAdapter has
	 * run.
	 */
	private LookupTextInitializer mLookupTextInitializer;
	
	/**
	 * Shared across instances; onDestroy clears it only while it still holds this activity's own
	 * map, so a newer instance's map is left in place.
	 */
	public static GoogleMap googleMap;
	private GoogleMap mGoogleMap;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int itemId) 
			{
				if (itemId == TOGGLE_MAP)
				{
					Prefs prefs = Prefs.getInstance(LocationEditorActivity.this);
					
					// Only the preference changes here; LookupTextInitializer.init reads it when
					// the title field is built, so suggestions appear or disappear the next time
					// the form is built.
					boolean useMap = !prefs.getBoolean("appLocationMap");				
					prefs.setBoolean("appLocationMap", useMap);	
					
					Utils.showOkDialog(LocationEditorActivity.this, R.string.title_toggle_map, R.string.message_toggle_map);
				}
			}
		}; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Init preferences
		ThemePrefs.getInstance(this);		
		
		// The model is read from the intent only on a first launch; after recreation this method
		// restores only the cookie.
		if (savedInstanceState == null)
		{
			Intent i = getIntent();
			if (i.hasExtra("cookie"))
				mCookie = i.getStringExtra("cookie");			
			
			initAdapter((ParcelableEntity)i.getParcelableExtra("model"));
			
			// Separate copy of the entity, taken before any edit is made.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());	
		}
		else
		{			
			if (savedInstanceState.containsKey("cookie"))
				mCookie = savedInstanceState.getString("cookie");
		}		

		mActionBar.hideMenu();
		try
		{
			// Any exception while building the MapView leaves mMap null; every lifecycle forward
			// and updateMarker check for null, so the editor still works without a map.
			mMap = new MapView(this);
			mMap.setId(2);
			
			// The map view is laid out and added to the container only once the map is ready, so
			// until then the form is shown alone.
			mMap.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					
					googleMap = map;
					mGoogleMap = map;
					// The map's BELOW rule refers to the scroller by id, so the id must be set
					// before that rule is built.
					mScroller.setId(R.id.googleMapScroller);
					
					RelativeLayout.LayoutParams scrollerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					scrollerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					scrollerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					scrollerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					mScroller.setLayoutParams(scrollerParams);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					param.addRule(RelativeLayout.BELOW, mScroller.getId());
					
					mMap.setLayoutParams(param);
					mContainer.addView(mMap);
					
					map.getUiSettings().setAllGesturesEnabled(true);
					map.getUiSettings().setMyLocationButtonEnabled(true);
			        map.getUiSettings().setCompassEnabled(true);
			        map.getUiSettings().setZoomControlsEnabled(true);
			        
			        // The my-location layer is enabled only if fine location is already granted
			        // when the map becomes ready; the request made in onResume may still be
			        // pending at that point.
			        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
			        	map.setMyLocationEnabled(true);
			        
			        // A tap writes the coordinates straight into the entity values, moves the
			        // marker and then asks for addresses to offer as title suggestions.
			        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng pos) {
							ContentValues values = mAdapter.getEntity().getEntityValues();
							values.put("lat", pos.latitude);
							values.put("long", pos.longitude);

							updateMarker();
							
							triggerReverseGeocoding(pos.latitude, pos.longitude);
						}
					});
			        try
			        {
			            MapsInitializer.initialize(LocationEditorActivity.this);
			        }catch (Exception e1) 
			        {
						e1.printStackTrace();
					}
			        // Earlier updateMarker calls drew nothing because mGoogleMap was still null,
			        // so coordinates already in the entity are drawn here.
			        updateMarker();
				}
			});
			
			// MapView requires its host's lifecycle calls to be forwarded; onCreate goes here and
			// the others go in onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState.
			mMap.onCreate(savedInstanceState);
		}
		catch (Exception ex)
		{
			mMap = null;
		}
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
		
		if (mMap != null)
			mMap.onResume();
		
		// Both location permissions are requested again on every resume.
		delayedRequestPermission(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, null, null);
    }
	
	@Override
	public void onPause()
	{
		if (mMap != null)
			mMap.onPause();
		
		super.onPause();		
	}
	
	@Override
	protected void onDestroy() 
	{
		if (mMap != null)
			mMap.onDestroy();	
		
		if (googleMap == mGoogleMap)
			googleMap = null;
		mGoogleMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() 
	{		
		if (mMap != null)
			mMap.onLowMemory();	
		
		super.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		
		if (mMap != null)
			mMap.onSaveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}	
	
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		// Initialize adapter
		mAdapter = new LocationEditorAdapter(entity);
				
		// Show form		
		initViews();
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues values = entity.getEntityValues();
	
		if (TextUtils.isEmpty(values.getAsString("title")))
		{
			return R.string.error_location_title_empty;
		}		

		return 0;
	}
	
	@Override
	protected void setOkResult(ParcelableEntity entity) 
	{
		Intent intent = new Intent();
		
		if (mCookie != null)
			intent.putExtra("cookie", mCookie);	
		intent.putExtra("model", entity);	
		setResult(RESULT_OK, intent);
	}
	
	@Override
	protected boolean doSave(ParcelableEntity entity) {
		// Trims the title in place on the entity being saved, and always reports success.
		ContentValues values = entity.getEntityValues();		
		values.put("title", UtilsText.trim(values.getAsString("title")));
		return true;
	}

	/**
	 * Looks up one place by id; on success its coordinates replace the entity's, and the marker is
	 * redrawn whether or not the lookup succeeded.
	 */
	private void updatePlaceInfo(String placeId)
	{
		if (mPlaceUpdateTask != null)
			mPlaceUpdateTask.cancel(true);
		
		mPlaceUpdateTask = new AsyncTask<String, Void, LocationDetails>()
		{
			@Override
			protected LocationDetails doInBackground(String... params) 
			{
				if (params.length == 0)
					return null;
				LocationDetails result = null;
				try
				{			
					ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
					pairs.add(new BasicNameValuePair("placeid", params[0]));
					pairs.add(new BasicNameValuePair("key", PI.getGoogleAPIKey()));
					
					PIJSONObject json = UtilsNet.getJSON(LocationEditorActivity.this, mapsApiUrl("/maps/api/place/details/json"), pairs);
					// Reads result.geometry.location and result.name; any missing key throws, is
					// caught below, and leaves result null.
					PIJSONObject geometry = json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
					String name = json.getJSONObject("result").getString("name");				
					result = new LocationDetails(name, geometry.getDouble("lat"), geometry.getDouble("lng")); 
				}
				catch (Exception ex)
				{
					// The error is logged only when the exception carries a message.
					if (ex.getLocalizedMessage() != null)
						GardaZaLog.logError("Error", ex.getLocalizedMessage());
				}
				
				return result;
				
			}
			
			@Override
			protected void onPostExecute(LocationDetails details) 
			{
				super.onPostExecute(details);
				if (details != null)
				{
					ContentValues values = mAdapter.getEntity().getEntityValues();
					values.put("lat", details.mLat);
					values.put("long", details.mLon);
				}
				updateMarker();
			}
			
		};
		
		mPlaceUpdateTask.execute(placeId);	
	}
	
	// Pref mapsApiHost (scheme://host[:port]) points the place and geocoding lookups at another server.
	private String mapsApiUrl(String path)
	{
		String host = Prefs.getInstance(this).getString("mapsApiHost");
		// An empty preference falls back to the default host; the path is appended directly and
		// starts with "/", so the host value must not end with a slash.
		return (host.length() > 0 ? host : "https://maps.googleapis.com") + path;
	}

	/**
	 * Fetches addresses for a coordinate pair and loads them into the title field's suggestion
	 * list.
	 */
	private void triggerReverseGeocoding(double latitude, double longitude)
	{
		if (mReverseGrocodingTask != null)
			mReverseGrocodingTask.cancel(true);
		
		mReverseGrocodingTask = new AsyncTask<Pair<Double,Double>, Void, ArrayList<String>>()
		{
			@Override
			protected ArrayList<String> doInBackground(Pair<Double,Double>... params) 
			{
				if (params.length == 0)
					return null;
				
				ArrayList<String> result = new ArrayList<String>();
				try
				{			
					ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
					// Locale.US keeps a dot as the decimal separator, and %f prints six decimals;
					// for example 48.5 and 2.25 become "48.500000,2.250000".
					String latlng = String.format(Locale.US, "%f,%f", params[0].first, params[0].second);
					pairs.add(new BasicNameValuePair("latlng", latlng));
					String apiKey = PI.getGoogleAPIKey();
					pairs.add(new BasicNameValuePair("key", apiKey));
					
					PIJSONObject json = UtilsNet.getJSON(LocationEditorActivity.this, mapsApiUrl("/maps/api/geocode/json"), pairs);
					PIJSONArray list = json.getJSONArray("results");
					// Addresses keep the order of the server's results.
					for (int i = 0; i < list.length(); ++i)
					{
						result.add(list.getJSONObject(i).getString("formatted_address"));
					}
				}
				catch (Exception ex)
				{
					Log.e("PIA3", "LocationEditorActivity.triggerReverseGeocoding.doInBackground()", ex);
					return null;
				}				
				return result;
				
			}
			
			@Override
			protected void onPostExecute(ArrayList<String> results) 
			{
				super.onPostExecute(results);
				
				// Rows are only loaded when the title field was built with the map preference on;
				// otherwise the initializer's adapter is null.
				if (results != null && mLookupTextInitializer != null && mLookupTextInitializer.mAdapter != null)
				{
					try
					{
						mLookupTextInitializer.mAdapter.clear();
						// Addresses carry no place ids, so the id list is emptied; onItemClick
						// then ignores clicks on these rows because their positions fall outside
						// the id list.
						mLookupTextInitializer.mPlaceIds.clear();
	                    String first = null;
	                    if (results != null)
	                    {
	                        for (String item : results)
	                        {
	                            mLookupTextInitializer.mAdapter.add(item);
	                            if (first == null)
	                                first = item;
	                        }
	                    }
	                    // The first address becomes the title text. Setting it fires the
	                    // TextWatcher, so an address of 3 to 15 characters also starts an
	                    // autocomplete request.
	                    mLookupTextInitializer.updateAdapter(first);
	                    mLookupTextInitializer.mView.mEdit.showDropDown();
					}
	                catch (Exception ex)
	                {
	                    Log.e("PIA3", "LocationEditorActivity.triggerReverseGeocoding.onPostExecute()", ex);
	                }
				}
			}
			
		};
		
		mReverseGrocodingTask.execute(new Pair<Double, Double>(latitude, longitude));	
	}
	
	/**
	 * Always removes the old marker first. A new one is drawn, with the camera zoomed to level 15,
	 * only when both coordinates are present and the map is ready.
	 */
	private void updateMarker()
	{
		ContentValues values = mAdapter.getEntity().getEntityValues();
		Double latitude = values.getAsDouble("lat");
		Double longitude = values.getAsDouble("long");
		String title = values.getAsString("title");
		
		if (mMarker != null)
		{
			mMarker.remove();
			mMarker = null;
		}
		
		if (latitude != null && longitude != null && mMap != null && mGoogleMap != null)
		{		
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
			mMarker = mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title));
		}
	}

	/// Custom initializer to handle Google Places lookup 	

	private class LookupTextInitializer implements BaseEditorAdapter.CustomInitializer 
	{		
		/**
		 * Suggestion rows shown under the title; null unless the map preference was on when init
		 * ran.
		 */
		ArrayAdapter<String> mAdapter;
		/**
		 * Parallel to mAdapter: entry i is the place id of row i while the rows are autocomplete
		 * predictions, and the list is empty while they are reverse-geocoded addresses.
		 */
		ArrayList<String> mPlaceIds;
		EditFieldView mView;
		
		/**
		 * Detaches and then reattaches the same adapter so the view picks up the refreshed rows; a
		 * null text leaves the field's text as it is.
		 */
		private void updateAdapter(String text)
		{
			if (mView == null)
				return;
			
			mView.mEdit.setAdapter((ArrayAdapter<String>)null);
			mView.mEdit.setAdapter(mAdapter);
			if (text != null)
			{
				mView.mEdit.setText(text);
				// Puts the cursor at the end of the new text.
				mView.mEdit.setSelection(text.length());
			}
			
		}

		@Override
		public void init(Object view, BaseEditorAdapter.FieldInfo field) 
		{
			mView = (EditFieldView)view;
			mView.mLabel.setVisibility(View.VISIBLE);
			mView.mEdit.setHint(null);
			mView.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			
			// Suggestions are wired only when the map preference is on; otherwise the field stays
			// a plain text editor.
			if (Prefs.getInstance(LocationEditorActivity.this).getBoolean("appLocationMap"))
			{
				final int textColor = ThemePrefs.getInstance(LocationEditorActivity.this).getColor(ThemePrefs.COLOR_TEXT);			
				mAdapter = new ArrayAdapter<String>(LocationEditorActivity.this, android.R.layout.simple_dropdown_item_1line) 
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent) 
					{
						View view = super.getView(position, convertView, parent);
						TextView tv = (TextView)view.findViewById(android.R.id.text1);
						tv.setTextColor(textColor);
						return view;
					}
					
					// The filter returns every current row whatever the typed constraint, and
					// publishResults does nothing, so typing never narrows the list; rows change
					// only when a server response arrives.
					public Filter getFilter() {
				        Filter dummyFilter = new Filter() {

				            @Override
				            protected FilterResults performFiltering(CharSequence constraint) {
				                FilterResults results = new FilterResults();
				                ArrayList<String> result = new ArrayList<String>();
				                for (int i = 0; i < mAdapter.getCount(); ++i)
				                	result.add(mAdapter.getItem(i));
				                
				                results.values = result;
				                results.count = result.size();
				                return results;
				            }

				            @Override
				            protected void publishResults(CharSequence constraint, FilterResults results) {
				            }
				        };
				        
				        return dummyFilter;
				    }
				};
				mPlaceIds = new ArrayList<String>();
				
				// Matches the three-character minimum used in onTextChanged.
				mView.mEdit.setThreshold(3);
				mView.mEdit.setAdapter(mAdapter);
				
				mView.mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) 
					{
						// Only prediction rows have a place id; address rows fall outside
						// mPlaceIds and are ignored.
						if (position >= 0 && position < mPlaceIds.size())
						{
							String placeId = mPlaceIds.get(position);
							updatePlaceInfo(placeId);
						}
					}
				});
				
				mView.mEdit.addTextChangedListener(new TextWatcher() 
				{
					String mLastFilter;
					AsyncTask<String, Void, ArrayList<LocationInfo>> mFilterTask = null;
					
		            @Override
		            public void afterTextChanged(Editable s) 
		            {
		            }
		            
		            @Override
		            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		            {
		            }
		            
		            @Override
		            public void onTextChanged(final CharSequence s, int start, int before, int count) 
		            {
		            	// A request is sent only for 3 to 15 characters: "Pa" sends none, "Par"
		            	// sends one, and a 16-character text sends none.
		            	if (s.length() < 3)
		            		return;
		            	
		            	if (s.length() > 15)
		            		return;
		            	
		            	// Text equal to the last request is skipped, for example when
		            	// updateAdapter sets the same text back.
		            	if (mLastFilter != null)
		            		if (mLastFilter.equals(s.toString()))
		            			return;
		            	mLastFilter = s.toString();
		            	
		            	// Cancelling the older task stops its onPostExecute, so only predictions
		            	// for the latest text reach the list.
		            	if (mFilterTask != null)
		            		mFilterTask.cancel(true);
		            	mFilterTask = new AsyncTask<String, Void, ArrayList<LocationInfo>>()
						{
							@Override
							protected void onPreExecute() 
							{
								super.onPreExecute();
							}

							@Override
							protected ArrayList<LocationInfo> doInBackground(String... params) 
							{
								if (params.length == 0)
									return null;
								
								ArrayList<LocationInfo> result = new ArrayList<LocationInfo>();
								try
								{			
									ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
									pairs.add(new BasicNameValuePair("input", params[0]));
									pairs.add(new BasicNameValuePair("key", PI.getGoogleAPIKey()));
									
									LocationService service = LocationService.getInstance(LocationEditorActivity.this);
									// When the device location is known, results are biased toward
									// a 50000 m radius around it, with coordinates given to five
									// decimals.
									if (service.isLocationAvailable())
									{
										Location location = service.getLocation();
										pairs.add(new BasicNameValuePair("location", String.format(Locale.US, "%.5f,%.5f", location.getLatitude(), location.getLongitude())));
										pairs.add(new BasicNameValuePair("radius", "50000"));
									}
									// Log the request without the API key
									ArrayList<BasicNameValuePair> loggedPairs = new ArrayList<BasicNameValuePair>();
									for (BasicNameValuePair pair : pairs)
										if (!"key".equals(pair.getName()))
											loggedPairs.add(pair);
									GardaZaLog.logInfo("PIA3", "Sending auto-complete request with params: ");
									GardaZaLog.logInfo("PIA3", URLEncodedUtils.format(loggedPairs, "UTF-8"));
									
									PIJSONObject json = UtilsNet.getJSON(LocationEditorActivity.this, mapsApiUrl("/maps/api/place/autocomplete/json"), pairs);
									// A response without predictions gives an empty list, which
									// clears the rows.
									if (json.has("predictions"))
									{
										PIJSONArray predictions = json.getJSONArray("predictions");
										for (int i = 0; i < predictions.length(); ++i)
										{
											PIJSONObject entry = predictions.getJSONObject(i);
											// The description and place id are added at the same
											// index, which keeps mAdapter and mPlaceIds aligned.
											result.add(new LocationInfo(entry.getString("place_id"), entry.getString("description")));											
										}
									}
								}
								catch (Exception ex)
								{
									Log.e("PIA3", "LocationEditorActivity.LookupTextInitializer.doInBackground()", ex);
									return null;
								}				
								return result;
								
							}
							
							@Override
							protected void onPostExecute(ArrayList<LocationInfo> results) 
							{
								super.onPostExecute(results);										
								// Null means the request failed, and the previous rows are kept.
								if (results == null)
									return;
								mAdapter.clear();
								mPlaceIds.clear();									
								if (results != null)
								{										
									for (LocationInfo item : results)
									{
										mAdapter.add(item.mDescription);
										mPlaceIds.add(item.mPlaceId);
									}
								}
								// Setting the current text back fires onTextChanged again, but it
								// equals mLastFilter, so no new request is sent.
								updateAdapter(mView.mEdit.getText().toString());	
							}
							
						};							
						mFilterTask.execute(s.toString());	
		            }
					
				});
			}
		}

		/**
		 * These callbacks are required by the interface and do nothing for this field.
		 */
		@Override
		public void onClick(Object view) { }

		@Override
		public void onValueChange() { }

		@Override
		public void onActivityResult(ParcelableEntity model, BaseEditorAdapter.FieldInfo field,Bundle extras, Uri photoUri) { }
	}

	/**
	 * Builds a form with a single editable "title" field. It also stores the lookup initializer on
	 * the activity so that reverse geocoding can reach its suggestion list.
	 */
	class LocationEditorAdapter extends BaseEditorAdapter
	{
		public LocationEditorAdapter(ParcelableEntity entity)
		{
			super(LocationEditorActivity.this, entity);

			// Title
			mLookupTextInitializer = new LookupTextInitializer();
			mFields.add(new BaseEditorAdapter.FieldInfo(getString(R.string.label_title), 
					"title", BaseEditorAdapter.FieldInfo.TYPE_EDIT)
						.setCustomInitializer(mLookupTextInitializer));
		}
	}
	
	/**
	 * One autocomplete prediction: the place id used for the details lookup and the text shown as
	 * a row.
	 */
	private static class LocationInfo
	{		
		public LocationInfo(String placeId, String description)
		{
			super();
			
			mPlaceId = placeId;
			mDescription = description;
		}
		
		public String mPlaceId;
		public String mDescription;
	}
	
	/**
	 * Parsed place-details response; updatePlaceInfo copies mLat and mLon into the entity's "lat"
	 * and "long".
	 */
	private static class LocationDetails
	{
		public LocationDetails(String name, double lat, double lon)
		{
			super();
			
			mName = name;
			mLat = lat;
			mLon = lon;
		}
		
		public String mName;
		public double mLat, mLon;
	}
}
