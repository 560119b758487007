/*
 * Applies a parsed sentence to a task entity being edited, changing only what the sentence names
 * and, for most fields, only fields that are still empty. updateData runs the current language's
 * parser, then handles dates, location, recurrence, tags, project and context in turn, and each
 * one sets changed when it writes something. The description replaces the title only after some
 * other field has changed. The adapter supplies the tags field and the calendar-to-account map
 * used to look up projects and contexts.
 */
package com.gardaza.mainview.editors.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.mainview.editors.BaseNLProcessor;
import com.gardaza.mainview.editors.initializers.MultiIdValueInitializer;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.nlp.NLTaskParser;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * This class knows how to parse a natural language sentence, 
 * and how to alter data in a ParcelableEntity accordingly
 */
public class TaskNLProcessor extends BaseNLProcessor {
	
	TaskEditorAdapter mAdapter;
	
	public TaskNLProcessor(Context c, TaskEditorAdapter a, ParcelableEntity entity) {
		super(c, entity);
		mAdapter = a;
	}

	public boolean updateData(String source) {
		NLTaskParser parser = NLTaskParser.currentLanguageParser(mCtx);
		HashMap<String, Object> data = parser.parseText(source);
		GardaZaLog.logInfo("PIA3", data.toString());
		// An empty parse result means nothing was recognised, and the entity is left as it is.
		if (data.size() == 0)
			return false;
		boolean changed = false;
		ContentValues entityValues = mEntity.getEntityValues();
		
		if (data.containsKey("startDate")){
			long originalStart = entityValues.getAsLong("startDate");
			long originalEnd = entityValues.getAsLong("endDate");
			long start = processTime(data, originalStart, "startDate", "startDateHasTime");
			entityValues.put("startDate", start);
			// The end moves with the start to keep the task's length: start 1000, end 4000 and a
			// new start 10000 give an end of 13000.
			entityValues.put("endDate", start+=(originalEnd-originalStart));
			// The with-time flag is only ever set to 1 here, never cleared.
			if (((Boolean)data.get("startDateHasTime")))
				entityValues.put("startDateWithTime", 1);
			changed = true;
		}
		
		if (data.containsKey("dueDate")){
			// Read after the start block, so a start set by the same sentence is used here.
			long start = entityValues.getAsLong("startDate");
			long originalEnd = entityValues.getAsLong("endDate");
			long end = processTime(data, originalEnd, "dueDate", "dueDateHasTime");
			entityValues.put("endDate", end);
			// If the new due date falls before the start, the start shifts by the amount the end
			// moved: start 5000, end 8000 and due 4000 give a shift of -4000 and a start of 1000.
			if (end < start)
				entityValues.put("startDate", start+=(end-originalEnd));
			if (((Boolean)data.get("dueDateHasTime")))
				entityValues.put("endDateWithTime", 1);
			changed = true;
		}
		
		if (data.containsKey("location")){
			String title = (String)data.get("location");
			// A location is added only when the task has none; an existing one is kept and changed
			// stays false.
			if(mEntity.getSubValues(PIContract.PILocations.CONTENT_URI).size() == 0){
				ContentValues loc = new ContentValues();
				loc.put("title", title);
				mEntity.addSubValue(PIContract.PILocations.CONTENT_URI, loc);
				changed = true;
			}
		}
		
		if (data.containsKey("repeatFrequency")){
			String lastRrule = entityValues.getAsString("rrule");
			// Recurrence is filled in only for tasks without an rrule.
			if (TextUtils.isEmpty(lastRrule)){
				String rrule = processRecurrence(data,"repeatFrequency","repeatInterval");
				entityValues.put("rrule", rrule);
				changed = true;
			}
		}
		
		// Tags need the editor's tags field, and they are set only when the task has no tags and
		// the parsed tags resolve to at least one id.
		if (data.containsKey("tags") && mAdapter.mTagsField != null){
			ArrayList<Long> ids = ((MultiIdValueInitializer)mAdapter.mTagsField.mInitializer).getIds(mEntity, mAdapter.mTagsField);
			if (ids.size() == 0){
				ArrayList<Long> newIds = processTags(data, "tags");
				if (newIds.size() != 0){
					((MultiIdValueInitializer)mAdapter.mTagsField.mInitializer).setIds(mEntity, mAdapter.mTagsField, newIds);
					changed = true;
				}
			}
		}
		
		if (data.containsKey("project") ){
			long lastId = entityValues.getAsLong("folderId");
			long calId = entityValues.getAsLong("calendar_id");
			long accountId = mAdapter.mCalendarAccounts.get(calId);
			// Folders are limited to the account that owns the task's calendar and are indexed by
			// lowercase title, so the trimmed, lowercased name matches case-insensitively; an
			// unknown name changes nothing.
			Cursor c = mCtx.getContentResolver().query(PIContract.PIFolders.CONTENT_URI, new String[] {"lower(folder_title)", "_id"}, "folder_account_id" + "="+ accountId, null, null);
			HashMap<String, Long> projects = SyncUtils.buildIndexAndCloseCursor(c);
			String currentProject = ((String)data.get("project")).trim().toLowerCase();
			if (projects.containsKey(currentProject)){
				long id = projects.get(currentProject);
				if (id != lastId){
					entityValues.put("folderId", id);
					changed = true;
				}
			}
		}
		
		if (data.containsKey("context") ){
			long lastId = entityValues.getAsLong("contextId");
			long calId = entityValues.getAsLong("calendar_id");
			long accountId = mAdapter.mCalendarAccounts.get(calId);
			// Same lookup as for projects, over the contexts of the task's account.
			Cursor c = mCtx.getContentResolver().query(PIContract.PIContexts.CONTENT_URI, new String[] {"lower(context_title)", "_id"}, "context_account_id" + "="+ accountId, null, null);
			HashMap<String, Long> contexts = SyncUtils.buildIndexAndCloseCursor(c);
			String currentContext = ((String)data.get("context")).trim().toLowerCase();
			if (contexts.containsKey(currentContext)){
				long id = contexts.get(currentContext);
				if (id != lastId){
					entityValues.put("contextId", id);
					changed = true;
				}
			}
		}
		
		// The description replaces the title only when something else changed, so a sentence with
		// no usable field leaves the title alone.
		if (data.containsKey("description") && changed){
			String description = (String) data.get("description");
			if (description != null){
				description = description.trim();
				if (!Utils.equals(description, entityValues.getAsString("title"))){
					entityValues.put("title", description);
				}
			}
		}
		return changed;
	}
}
