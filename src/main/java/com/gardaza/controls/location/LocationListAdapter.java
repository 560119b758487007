/*
 * Presents the owning activity's mLocations plus one trailing "add" row, which has a null item and
 * a plus icon. Clicking a row opens LocationEditorActivity with request 133. Existing rows send
 * their position as a string cookie, and the add row sends none. The activity forwards results
 * back to onActivityResult here. A result with a cookie is merged into that index, and one without
 * a cookie is appended. A row's delete button removes its entry through onDelete.
 */
package com.gardaza.controls.location;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.mainview.editors.LocationEditorActivity;
import com.gardaza.shared.Utils;

public class LocationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, LocationView.OnDeleteListener
{
  private static final int TYPE_LOCATION        = 0;
  private static final int TYPE_NEW             = 1;
  private static final int _TYPE_COUNT          = 2;

  LocationConfigureActivity mParent;

  public LocationListAdapter(LocationConfigureActivity parent)
  {
    mParent = parent;
  }

  public int getCount()
  {
    // One extra position for the add row: with 2 locations, positions 0 and 1 are locations and 2
    // is the add row.
    return mParent.mLocations.size() + 1;
  }

  public int getViewTypeCount()
  {
    return _TYPE_COUNT;
  }

  public int getItemViewType(int position)
  {
    if ((position) < mParent.mLocations.size())
    {
      return TYPE_LOCATION;
    }
    return TYPE_NEW;
  }

  public Object getItem(int position)
  {
    if ((position) < mParent.mLocations.size())
    {
      return mParent.mLocations.get(position);
    }
    return null;
  }

  /**
   * Every row reports id 0.
   */
  public long getItemId(int position)
  {
    return 0;
  }

  /**
   * A recycled convertView is reused as is. This relies on getItemViewType, so the list only hands
   * back a view of the same kind as the item.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Object item = getItem(position);

    if (convertView == null)
    {
      if (item == null)
      {
        int padding = Utils.scale(mParent, 4);
        ImageView newButton = new ImageView(mParent);
        newButton.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
        newButton.setPadding(0, padding, 0, padding);
        convertView = newButton;
      } else
      {
        if (item instanceof ContentValues)
        {
          convertView = new LocationView(mParent, this);
        }
      }
    }

    if (item != null && item instanceof ContentValues)
    {
      ContentValues location = (ContentValues) item;

      ((LocationView) convertView).setLocation(location);
    }

    return convertView;
  }

  @Override
  public void onDelete(ContentValues location)
  {
    // Removes the first entry equal to the given values, then refreshes the list.
    mParent.mLocations.remove(location);
    notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Object item = getItem(position);
    if (item == null)
    {
      addNewLocation();
    } else
    {
      ContentValues location = (ContentValues) item;

      Intent intent = new Intent(mParent, LocationEditorActivity.class);
      intent.putExtra("model", new ParcelableEntity(location));
      // The row index is captured as a string so the result can be matched back to this row.
      intent.putExtra("cookie", Integer.toString(position));
      mParent.startActivityForResult(intent, 133);
    }
  }

  public void addNewLocation()
  {
    Intent intent = new Intent(mParent, LocationEditorActivity.class);
    // No cookie is sent, so the result is appended as a new location.
    intent.putExtra("model", new ParcelableEntity());
    mParent.startActivityForResult(intent, 133);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode == Activity.RESULT_OK)
    {
      switch (requestCode)
      {
        case 133:
        {
          ParcelableEntity model = data.getParcelableExtra("model");

          if (data.hasExtra("cookie"))
          {
            int cookie = Integer.parseInt(data.getStringExtra("cookie"));

            // An index outside the current list is ignored rather than applied.
            if (cookie >= 0 && cookie < mParent.mLocations.size())
            {
              // putAll merges in place, so keys the editor did not return keep their old values.
              mParent.mLocations.get(cookie).putAll(model.getEntityValues());
              notifyDataSetChanged();
            }
          } else
          {
            mParent.mLocations.add(model.getEntityValues());
            notifyDataSetChanged();
          }
          break;
        }
      }
    } else
    {
      // Cancelling a new-location editor while the list is still empty cancels the whole screen.
      // This is the case where the screen opened straight into the editor.
      if (requestCode == 133 && mParent.mLocations.size() == 0)
      {
        mParent.setResult(Activity.RESULT_CANCELED);
        mParent.finish();
      }
    }
  }
}
