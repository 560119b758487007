package com.gardaza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*; import android.view.*; import android.widget.TextView; import java.io.FileOutputStream;
import com.gardaza.onboard.OnBoardActivity;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.*; import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (no *Test name): ./run.sh = mvn -q test -Dtest=ShowMain -Dtest.redirect=false -Dshot=FILE.png
 * Starts the app as a new user meets it: MainActivity hands over to onboarding, whose screen is printed and
 * saved beside FILE (FILE-onboard.png); the user leaves onboarding and signs up later (signup cancelled),
 * which opens MainActivity, whose screen is printed and saved to FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY (the default) draws backgrounds only: no text, no images
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowMain {
  @Test public void show() throws Exception {
    String file = System.getProperty("shot", "target/MainActivity.png");
    Robolectric.buildActivity(MainActivity.class).setup();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (next != null && OnBoardActivity.class.getName().equals(next.getComponent().getClassName())) {
      var onboard = Robolectric.buildActivity(OnBoardActivity.class, next).setup().visible();
      show(onboard.get(), file.replaceFirst("\\.png$", "") + "-onboard.png");
      onboard.get().onSwipeOutAtEnd(); // the user swipes past the last page
      Intent signup = null;
      for (int i = 0; i < 500 && (signup == null || !signup.getComponent().getClassName().endsWith("SignupActivity")); i++) {
        ShadowLooper.idleMainLooper();
        var started = shadowOf(onboard.get()).getNextStartedActivityForResult();
        if (started != null) signup = started.intent; else Thread.sleep(10);
      }
      System.out.println("onboarding done -> " + signup.getComponent().getShortClassName() + " (signup later: cancelled)");
      shadowOf(onboard.get()).receiveResult(signup, Activity.RESULT_CANCELED, null);
      next = shadowOf(onboard.get()).getNextStartedActivity();
    }
    try (var controller = Robolectric.buildActivity(MainActivity.class, next).setup().visible()) {
      show(controller.get(), file);
    }
  }

  static void show(Activity activity, String file) throws Exception {
    System.out.println("== " + activity.getClass().getName());
    View root = activity.getWindow().getDecorView();
    print(root, "");
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + file);
  }

  static void print(View v, String indent) {
    String id = "";
    if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0) id = " #0x" + Integer.toHexString(v.getId());
    else if (v.getId() != View.NO_ID) try { id = " #" + v.getResources().getResourceName(v.getId()); }
      catch (android.content.res.Resources.NotFoundException e) { id = " #0x" + Integer.toHexString(v.getId()); }
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    System.out.println(indent + v.getClass().getName() + id + text + " [" + v.getWidth() + "x" + v.getHeight() + "]"
        + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }
}
