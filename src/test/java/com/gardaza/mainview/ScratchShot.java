package com.gardaza.mainview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.gardaza.MainActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchShot extends MainViewsTestBase {
    void shot(MainActivity main, String file) throws Exception {
        View root = root(main);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void shots() throws Exception {
        prefs.setInt("MonthGridPreviewMode", 1);
        newEvent("Lunch", today, 12);
        newEvent("Meeting", today, 10);
        newEvent("Holiday", today, -1);
        newTask("Buy milk", today, null);
        MainActivity main = startMain(MainActivity.MODE_MONTH);
        idle(1500);
        shot(main, "/tmp/shot-month.png");
        main.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(8));
        idle(1500);
        shot(main, "/tmp/shot-hour.png");
        main.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(5));
        idle(1500);
        shot(main, "/tmp/shot-week.png");
        main.setViewMode(MainActivity.MODE_TASK);
        idle(3000);
        System.out.println("SCR models " + main.getMainView().getAllModels().size() + " filter=" + prefs.getString("appTaskCurrentFilter"));
        shot(main, "/tmp/shot-task.png");
    }
}
