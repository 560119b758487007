/*
 * Shows a location's "title" as a removable list row, and its delete button passes the values last
 * bound by setLocation to the listener.
 */
package com.gardaza.controls.location;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.gardaza.controls.RemovableListItem;

public class LocationView extends RemovableListItem
{
  public interface OnDeleteListener
  {
    public void onDelete(ContentValues location);
  }

  ContentValues mValues;

  public LocationView(Context context, final OnDeleteListener listener)
  {
    super(context);

    mDeleteButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // mValues is read at click time, so a recycled row reports whatever it was last bound to.
        listener.onDelete(mValues);
      }
    });
  }

  public void setLocation(ContentValues location)
  {
    mValues = location;

    String locationStr = location.getAsString("title");
    mLabel.setText(locationStr);
  }

}
