/*
 * Declares one method that returns a Bitmap for implementers to supply.
 */
package com.gardaza.controls.imagezoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
  public Bitmap getBitmap();
}
