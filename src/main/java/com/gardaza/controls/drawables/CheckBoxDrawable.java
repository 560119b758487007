/*
 * Stacks four resource drawables into one checkbox icon: outer, inner, background and check mark,
 * in that order. The check layer is shown or hidden by its alpha, and the other layers are tinted
 * on request.
 */
package com.gardaza.controls.drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.gardaza.R;
import com.gardaza.shared.Utils;

public class CheckBoxDrawable extends LayerDrawable
{
   /**
    * Layer indexes must match the order of the array built in getInstance.
    */
   private static final int IDX_OUTER = 0;
   private static final int IDX_INNER = 1;
   private static final int IDX_BG = 2;
   private static final int IDX_CHECK = 3;

   boolean mChecked;

   public static CheckBoxDrawable getInstance(Context ctx) {
      Resources res = ctx.getResources();
      Drawable layers[] = new Drawable[]{
            res.getDrawable(R.drawable.icon_check_outer),
            res.getDrawable(R.drawable.icon_check_inner),
            res.getDrawable(R.drawable.icon_check_bg),
            res.getDrawable(R.drawable.icon_check_check)    
      };
      return new CheckBoxDrawable(layers);
   }

   private CheckBoxDrawable(Drawable layers[]) {
      super(layers);
      // Starts unchecked, which hides the check layer.
      this.setChecked(false);
   }

   public boolean getChecked() {
      return mChecked;
   }

   public void setChecked(boolean checked) {
      mChecked = checked;
      Drawable ch = getDrawable(IDX_CHECK);
      // Hides the layer with alpha 0 instead of removing it, so the layer count and indexes stay
      // fixed.
      ch.setAlpha(mChecked ? 255 : 0);
   }

   /**
    * SRC_IN keeps each layer's shape and replaces its color; the outer ring gets a contrasting
    * color so it stands out from the inner fill.
    */
   public void setColor(int color) {
      // Set the inner color
      Drawable in = getDrawable(IDX_INNER);
      in.setColorFilter(color, PorterDuff.Mode.SRC_IN);

      // Set the outer color to the contrast
      Drawable out = getDrawable(IDX_OUTER);
      int c2 = Utils.getContrastColor(color);
      out.setColorFilter(c2, PorterDuff.Mode.SRC_IN);
   }

   public void setImportanceColor(int color) {
      Drawable bg = getDrawable(IDX_BG);
      bg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }
}
