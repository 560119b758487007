package com.gardaza.mainview;

import com.gardaza.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchTest extends MainViewsTestBase {
    @Test
    public void scratch() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        newTask("Buy milk", today, null);
        newTask("No date", 0, null);
        MainActivity main = startMain(MainActivity.MODE_TASK);
        idle(2000);
        java.util.ArrayList<com.gardaza.data.model.BaseModel> l = new java.util.ArrayList<>();
        com.gardaza.data.model.ModelTask.loadTasks(main, l, new com.gardaza.data.model.ModelTask.TaskFilter(20));
        System.out.println("SCR direct " + l.size());
        com.gardaza.mainview.task.MainViewTask v = (com.gardaza.mainview.task.MainViewTask) main.getMainView();
        v.setActiveFilter(new com.gardaza.data.model.ModelTask.TaskFilter(1));
        idle(500);
        v.setActiveFilter(new com.gardaza.data.model.ModelTask.TaskFilter(20));
        idle(500);
        System.out.println("SCR models " + main.getMainView().getAllModels().size() + " filter=" + prefs.getString("appTaskCurrentFilter"));
    }
}
