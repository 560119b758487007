package com.gardaza;

import android.graphics.*; import android.view.*; import android.widget.TextView; import java.io.FileOutputStream;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.*; import org.robolectric.annotation.*;

/** Not a test (no *Test name): ./run.sh = mvn -q test -Dtest=ShowMain -Dtest.redirect=false -Dshot=FILE.png */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY (the default) draws backgrounds only: no text, no images
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowMain {
  @Test public void show() throws Exception {
    try (var controller = Robolectric.buildActivity(MainActivity.class).setup().visible()) {
      View root = controller.get().getWindow().getDecorView();
      print(root, "");
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      String file = System.getProperty("shot", "target/MainActivity.png");
      try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
      System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + file);
    }
  }

  static void print(View v, String indent) {
    String id = "";
    if (v.getId() != View.NO_ID) try { id = " #" + v.getResources().getResourceName(v.getId()); }
      catch (android.content.res.Resources.NotFoundException e) { id = " #0x" + Integer.toHexString(v.getId()); }
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    System.out.println(indent + v.getClass().getName() + id + text + " [" + v.getWidth() + "x" + v.getHeight() + "]"
        + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }
}
