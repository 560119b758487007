/*
 * Task-screen demo view that passes two string resources and one icon resource to the shared demo
 * base.
 */
package com.gardaza.mainview.task;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.mainview.BaseMainViewDemo;

public class MainViewTaskDemo extends BaseMainViewDemo {
	public MainViewTaskDemo(MainActivity parent) {
		super(parent, R.string.label_task, R.drawable.icon_notes, R.string.label_notes_tasks);
	}
}
