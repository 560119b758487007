/*
 * Turns free text into event edits: the current language's parser returns a map of recognized
 * parts, and updateData merges each part into the entity's dates, location rows, recurrence, tags,
 * calendar and title. Most parts apply only while the field is still empty or actually differs.
 * The return value is true when any of them changed the entity.
 */
package com.gardaza.mainview.editors.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.gardaza.contract.provider.PIContract.PILocations;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.mainview.editors.BaseNLProcessor;
import com.gardaza.mainview.editors.initializers.MultiIdValueInitializer;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.nlp.NLEventParser;

import java.util.ArrayList;
import java.util.HashMap;

public class EventNLProcessor extends BaseNLProcessor {
	EventEditorAdapter mAdapter;
	
	public EventNLProcessor(Context ctx, EventEditorAdapter adapter, ParcelableEntity entity) {
		super(ctx, entity);
		mAdapter = adapter;
	}
	
	public boolean updateData(String text) {
		boolean bResult = false;
		
		// An empty map leaves the entity untouched and returns false.
		HashMap<String, Object> map = NLEventParser.currentLanguageParser(mCtx).parseText(text);
		
		GardaZaLog.logInfo("PIA3", map.toString());
		
		if (map.size() != 0) {	
			ContentValues cv = mEntity.getEntityValues();
			
			if (map.containsKey("startDate")) {
				long lStart =  cv.getAsLong(Events.DTSTART);
				long lEnd = cv.getAsLong(Events.DTEND);
				
				long lNewStart = processTime(map, lStart, "startDate", "startDateHasTime");
				
				cv.put(Events.DTSTART, lNewStart);
				// The end moves by the same amount as the start, so the duration is kept; e.g.
				// start 1000, end 4600 and new start 8000 give end 11600.
				cv.put(Events.DTEND, lNewStart + lEnd - lStart);
				
				bResult = true;
			}
			
			if (map.containsKey("endDate")) {
				long lStart =  cv.getAsLong(Events.DTSTART);
				long lEnd = cv.getAsLong(Events.DTEND);
				
				long lNewEnd = processTime(map, lEnd, "endDate", "endDateHasTime");
				
				cv.put(Events.DTEND, lNewEnd);
				
				// keep the previous duration if the new end precedes the start
				if (lNewEnd < lStart) {
					// Example: start 1000, end 4600 and new end 500 give start -3100, still 3600
					// before the end.
					cv.put(Events.DTSTART, lNewEnd - lEnd + lStart);
				}
				
				bResult = true;
			}
			
			if (map.containsKey("location")) 
			{
				String strLocation =  (String) map.get("location");
				
				ArrayList<ContentValues> values = mEntity.getSubValues(PILocations.CONTENT_URI);
				// An existing location is never replaced; the parsed one is added only when the
				// entity has none.
				if (values.size() == 0) {
					ContentValues valuesNew = new ContentValues();
					valuesNew.put("title", strLocation);
					mEntity.addSubValue(PILocations.CONTENT_URI, valuesNew);
					bResult = true;
				}
			}
			
			if (map.containsKey("repeatFrequency") && TextUtils.isEmpty(cv.getAsString(Events.RRULE))) {
				cv.put(Events.RRULE, processRecurrence(map, "repeatFrequency", "repeatInterval"));
				bResult = true;
			}
			
			if (map.containsKey("tags")) {
				// Tags are set only when the editor has a tags field with no ids selected yet.
				if (mAdapter.mTagsField != null && ((MultiIdValueInitializer) mAdapter.mTagsField.mInitializer).
							getIds(mEntity, mAdapter.mTagsField).size() == 0) {
					ArrayList<Long> tagIds = processTags(map, "tags");
					if (tagIds.size() != 0) {
						((MultiIdValueInitializer) mAdapter.mTagsField.mInitializer).setIds(mEntity, mAdapter.mTagsField, tagIds);
						bResult = true;
					}
				}
			}
			
			if (map.containsKey("calendar")) {
				long lCalId = cv.getAsLong(Events.CALENDAR_ID);
				
				ContentResolver cr = mCtx.getContentResolver();
				Cursor cur = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, 
						new String[] {"lower(name)", "_id"}, null, null, null);
				
				HashMap<String, Long> indexMap = SyncUtils.buildIndexAndCloseCursor(cur);
				
				// Trimmed and lowercased so it can match the lower(name) column queried above.
				String strName = ((String) map.get("calendar")).trim().toLowerCase();
				
				if (indexMap.containsKey(strName)) {
					long lId = indexMap.get(strName);
					// Choosing the calendar already in use does not count as a change.
					if (lId != lCalId) {
						cv.put(Events.CALENDAR_ID, lId);
						bResult = true;
					}
				}
			}
			
			// The title is replaced only after another part changed the entity, so text that
			// yields only a description returns false.
			if (map.containsKey("description") && bResult) {
				String strTitle = (String) map.get("description");
				
				if (strTitle != null) {
					strTitle = strTitle.trim();
					String strTitleOld = cv.getAsString(Events.TITLE);
					
					if (Utils.equals(strTitle, strTitleOld) == false) {
						cv.put(Events.TITLE, strTitle);
					}
				}
			}
		}

		return bResult;
	}
}
