/*
 * Shows a task's notes field as cleaned, formatted text and edits it in a separate note editor
 * activity. onClick saves the raw note and sends the cleaned text to NoteEditActivity under
 * request code 123. onActivityResult then stores the edited text, carrying over the Icon and Tags
 * properties from the saved raw note. onClick must therefore run before the result arrives, since
 * the result step reads the note it saved.
 */
package com.gardaza.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.shared.UtilsText;

/*
 * initializer for the notes field
 * launches the note editor
 */
public class NoteInitializer implements BaseEditorAdapter.CustomInitializer {
	
	/**
	 * Raw note as it was when the editor opened; it is the source of the Icon and Tags properties
	 * restored on return.
	 */
	String mOriginalNote;
	
	public void init(Object view, BaseEditorAdapter.FieldInfo info) {
		ButtonFieldView buttonView = (ButtonFieldView)view;
		CharSequence notes = UtilsText.formatCS(PICalendarContractUtils.cleanNotes(buttonView.getModel().getAsString((String)buttonView.mInfo.mKey)));
		// An empty cleaned note shows the none label and leaves the button orientation unchanged.
		if (TextUtils.isEmpty(notes)){
			buttonView.mValue.setText(R.string.label_none);
		} else {
			buttonView.setButtonOrientation(1);
			buttonView.mValue.setText(notes);
		}
	}
	
	public void onClick(Object view) {
		ButtonFieldView buttonView = (ButtonFieldView)view;
		Context context = buttonView.getContext();
		mOriginalNote = buttonView.getModel().getAsString((String)buttonView.mInfo.mKey);
		String notes = PICalendarContractUtils.cleanNotes(mOriginalNote);
		
		Intent launchNext = new Intent(context, NoteEditActivity.class);
		launchNext.putExtra("note", notes);
		launchNext.putExtra("cookie", (String)buttonView.mInfo.mKey);
		((Activity) context).startActivityForResult(launchNext, 123);
	}
	
	public void onValueChange() {

	}

	public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info, Bundle data, Uri res) {
		String notes = data.getString("note");
		// The editor got the cleaned note, so Icon and Tags are read from mOriginalNote and set
		// into the edited text before it is stored under the field key.
		notes = PICalendarContractUtils.setPropertyToNotes(notes, "Icon", PICalendarContractUtils.getPropertyFromNotes(mOriginalNote, "Icon"));
		notes = PICalendarContractUtils.setPropertyToNotes(notes, "Tags", PICalendarContractUtils.getPropertyFromNotes(mOriginalNote, "Tags"));
		entity.getEntityValues().put((String)info.mKey, notes);
	}
}
