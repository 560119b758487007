package com.gardaza.homewidgets.widget.model;

import android.content.Context;

/**
 * Completion from the widget: the app's ActionTask toggles the task, loaded as the app's model.
 */
public class ActionTask {

	public static void complete(Context context, ModelTask task, int source) {
		com.gardaza.actions.ActionTask.complete(context,
				(com.gardaza.data.model.ModelTask) com.gardaza.data.model.ModelTask.loadTask(context, task.mId));
	}
}
