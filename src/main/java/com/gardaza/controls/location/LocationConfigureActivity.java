/*
 * Lets the user review and edit a list of location value sets passed in under "list", shown
 * through a LocationListAdapter whose rows open an editor activity. The adapter reads and changes
 * mLocations directly, so the list returned on Done is the same one it edited. Cancel returns a
 * canceled result, and Done returns the list plus the optional cookie. On recreation,
 * onSaveInstanceState writes and onRestoreInstanceState reads the state, both through init. When
 * the incoming list is empty, the editor for a new location opens at once. The static
 * formatLocations joins location titles into newline-separated text.
 */
package com.gardaza.controls.location;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;

import java.util.ArrayList;

public class LocationConfigureActivity extends ActionBarListActivity
{
  String mCookie;
  /**
   * Shared with the adapter, which adds, merges into and removes entries in place.
   */
  ArrayList<ContentValues> mLocations;

  /**
   * When true, any OK result from the editor finishes this screen through saveAndClose instead of
   * returning to the list.
   */
  boolean mCloseOnReturn;

  LocationListAdapter mAdapter;

  @Override
  protected PopupEngine.MenuListener prepareMenuListener()
  {
    return new PopupEngine.BasicMenuListener();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener()
    {
      public void onClick(View v)
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    }));

    mActionBar.addButtonFinish(mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener()
    {
      public void onClick(View v)
      {
        saveAndClose();
      }
    }));

    mActionBar.hideMenu();

    // On recreation init is skipped here and runs from onRestoreInstanceState, so mAdapter is null
    // until then.
    if (savedInstanceState == null)
    {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();

      init(extras);

      if (mLocations.size() == 0)
      {
        // Posted rather than run inline, so the editor is launched after onCreate has returned.
        mListView.post(new Runnable()
        {
          public void run()
          {
            mCloseOnReturn = true;
            mAdapter.addNewLocation();
          }
        });
      }
    }
  }

  /**
   * Serves both first launch (intent extras) and restore (saved bundle), since the keys match
   * those written by onSaveInstanceState. It builds a fresh adapter on each call.
   */
  private void init(Bundle extras)
  {
    if (extras.containsKey("cookie"))
    {
      mCookie = extras.getString("cookie");
    }

    mLocations = extras.getParcelableArrayList("list");

    if (extras.containsKey("closeOnReturn"))
    {
      mCloseOnReturn = extras.getBoolean("closeOnReturn");
    }

    mAdapter = new LocationListAdapter(this);
    mListView.setOnItemClickListener(mAdapter);
    mListView.setAdapter(mAdapter);
  }

  protected void saveAndClose()
  {
    Intent returnIntent = new Intent();
    Bundle extras = new Bundle();

    extras.putParcelableArrayList("list", mLocations);
    if (mCookie != null)
    {
      extras.putString("cookie", mCookie);
    }
    returnIntent.putExtras(extras);
    setResult(RESULT_OK, returnIntent);

    finish();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Runs before the superclass restores view state, so the list view already has its adapter and
    // data.
    init(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    if (mCookie != null)
    {
      outState.putString("cookie", mCookie);
    }

    outState.putParcelableArrayList("list", mLocations);
    outState.putBoolean("closeOnReturn", mCloseOnReturn);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The adapter applies the editor result to mLocations first, so saveAndClose below returns the
    // updated list.
    mAdapter.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK)
    {
      if (mCloseOnReturn)
      {
        saveAndClose();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns null for a null model and whenever the built text ends up empty. For example, with
   * existing "Home" and titles "Home" and "Office", it returns "Home\nOffice".
   */
  public static CharSequence formatLocations(CharSequence existing, ParcelableEntity model)
  {
    if (model == null)
    {
      return null;
    }

    ArrayList<ContentValues> locations = model.getSubValues(PIContract.PILocations.CONTENT_URI);

    SpannableStringBuilder locationsStr = new SpannableStringBuilder();
    if (!TextUtils.isEmpty(existing))
    {
      locationsStr.append(existing);
    }

    if(0 == locations.size())
    {
      return locationsStr.length() == 0 ? null : locationsStr;
    }

    for(ContentValues location : locations)
    {
      String title = location.getAsString("title");

      // Skips empty titles and a title equal to the existing text, so that text is not repeated.
      if(!TextUtils.isEmpty(title) && (TextUtils.isEmpty(existing) || !existing.equals(title)))
      {
        // A newline goes only between entries, never before the first.
        if(0 != locationsStr.length())
        {
          locationsStr.append("\n");
        }

        locationsStr.append(title);
      }
    }

    return locationsStr.length() == 0 ? null : locationsStr;
  }
}
