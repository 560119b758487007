/*
 * Lets the user choose a weather location by typing a search term. Once the input reaches three
 * characters, a background task queries the URL stored under Prefs.WEATHER_LOCATION_URL with a
 * "query" parameter and parses the "RESULTS" array into label/query pairs shown in a list. Tapping
 * a result finishes with RESULT_OK and the extras "name" and "value". The automatic button
 * finishes with RESULT_OK and no data, and cancel finishes with RESULT_CANCELED.
 */
package com.gardaza.controls.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.UtilsNet;
import com.gardaza.shared.json.PIJSONArray;
import com.gardaza.shared.json.PIJSONObject;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class WeatherLocationActivity extends ActionBarFrameActivity {
  
  /**
   * The label is shown in the list, and the query is returned to the caller as the "value" extra.
   */
  private static class LocationInfo {
    public String mLabel;
    public String mQuery;
    
    public LocationInfo(String label, String query) {
      this.mLabel = label;
      this.mQuery = query;
    }    
  }
  
  /**
   * Replaced each time a lookup finishes and kept in the same order as the adapter's labels, so a
   * list index maps straight to an entry. It stays null until the first lookup completes.
   */
  ArrayList<LocationInfo> mLocations;
  SimpleIconTextAdapter mLocationsAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Set up Action Bar
    mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    }));

    // Returns RESULT_OK without an intent, so the caller can tell an automatic choice apart by the
    // missing extras.
    mActionBar.replaceMenu(mActionBar.getTextButton(true, R.string.button_automatic, R.drawable.icon_location,
        new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
      }
    }));
    
    // Set up layout
    int pad = mActionBar.enableLandscapePadding(true);
    mActionBar.enableMenuLandscapePadding(true);
    // For example, a pad of 8 gives 24 pixels left and right and 4 pixels top and bottom.
    mContainer.setPadding(3 * pad, pad / 2, 3 * pad, pad / 2);
    
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    mContainer.addView(layout);
    
    mLocationsAdapter = new SimpleIconTextAdapter(this, new CharSequence[] {}, null);
    
    EditText filter = new EditText(this);
    filter.setHint(R.string.hint_weather_location);
    filter.addTextChangedListener(new TextWatcher() {
      // Both fields persist across keystrokes: the last text searched and the lookup still
      // running, if any.
      String mLastFilter;
      AsyncTask<String, Void, ArrayList<LocationInfo>> mFilterTask;

      @Override
      public void onTextChanged(CharSequence cs, int start, int before, int count) {
        if (cs.length() < 3) {
          // Only look up filters of at least 3 characters
          return;
        }
        
        if (mLastFilter != null && mLastFilter.equals(cs.toString())) {
          // The filter hasn't actually changed
          return;
        }
        mLastFilter = cs.toString();
        
        // A cancelled AsyncTask does not run onPostExecute, so a slow earlier lookup cannot
        // overwrite the results of a newer one.
        if (mFilterTask != null) {
          // Cancel the previous lookup
          mFilterTask.cancel(true);
        }
        
        mFilterTask = new AsyncTask<String, Void, ArrayList<LocationInfo>>() {
          @Override
          protected ArrayList<LocationInfo> doInBackground(String... params) {
            if (params.length == 0) {
              return null;
            }
            
            // Talk to the JSON service provided by weather underground
            ArrayList<LocationInfo> retVal = new ArrayList<LocationInfo>();
            
            try {
              ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
              args.add(new BasicNameValuePair("query", params[0]));
              PIJSONObject data = UtilsNet.getJSON(WeatherLocationActivity.this,
                  Prefs.getInstance(WeatherLocationActivity.this).getString(Prefs.WEATHER_LOCATION_URL), args);
              // Each result needs "name" and "l". If any step throws, the exception is logged and
              // the entries collected before the failure are still returned.
              if (data.has("RESULTS")) {
                PIJSONArray results = data.getJSONArray("RESULTS");
                for (int i = 0; i < results.length(); i++) {
                  PIJSONObject result = results.getJSONObject(i);
                  String label = result.getString("name");
                  String query = result.getString("l");
                  retVal.add(new LocationInfo(label, query));
                }
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
            
            return retVal;
          }
          
          @Override
          protected void onPostExecute(ArrayList<LocationInfo> results) {
            super.onPostExecute(results);
            
            // A null or empty result clears the list rather than leaving the previous matches
            // visible.
            if (results != null && results.size() > 0) {
              CharSequence[] strings = new CharSequence[results.size()];
              int i = 0;
              for (LocationInfo info : results) {
                strings[i++] = info.mLabel;
              }
              
              mLocationsAdapter.setItems(strings, null);
            }
            else {
              mLocationsAdapter.setItems(new CharSequence[] {}, null);
            }
            mLocationsAdapter.notifyDataSetChanged();
            // Updated on the UI thread together with the adapter, which keeps the labels and
            // entries in step for the click handler.
            mLocations = results;
          }
        };
        mFilterTask.execute(cs.toString());
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void afterTextChanged(Editable s) {}
    });
    layout.addView(filter);
    
    ListView locationsList = new ListView(this);
    locationsList.setAdapter(mLocationsAdapter);
    locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Accepts only indexes within the current results.
        if (index >= 0 && index < mLocations.size()) {
          Intent returnVal = new Intent();
          LocationInfo info = mLocations.get(index);
          returnVal.putExtra("name", info.mLabel);
          returnVal.putExtra("value", info.mQuery);
          setResult(RESULT_OK, returnVal);
          finish();
        }
      }
    });
    layout.addView(locationsList);
  }

  @Override
  protected PopupEngine.MenuListener prepareMenuListener() {
    return null;
  }
}
