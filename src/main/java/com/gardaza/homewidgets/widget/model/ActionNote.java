package com.gardaza.homewidgets.widget.model;

import android.content.Context;

/**
 * Completion from the widget: the app's ActionNote toggles the note, loaded as the app's model.
 */
public class ActionNote {

	public static void complete(Context context, ModelNote note, boolean noArchive) {
		com.gardaza.actions.ActionNote.complete(context,
				(com.gardaza.data.model.ModelNote) com.gardaza.data.model.ModelNote.loadNote(context, note.mId));
	}
}
