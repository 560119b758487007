/*
 * Collects tag titles and colors for tasks, notes and calendar events into caller-supplied maps
 * keyed by tag id. The multi-item loaders also map each item id to the set of its tag ids. Tasks
 * and notes are read through their item-tag content URIs, whose rows carry item id, tag id, title
 * and color in the order the PRJ_ indices expect. Events are resolved either from tag ids loaded
 * by the calendar utilities, or by matching the Tags property in each event description against
 * every tag title. No loader removes or replaces an existing infoMap entry.
 */
package com.gardaza.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.contract.provider.PIContract.PINotesTags;
import com.gardaza.contract.provider.PIContract.PITags;
import com.gardaza.contract.provider.PIContract.PITasksTags;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ItemTagDetail {
	/**
	 * Holds a tag's title and its color as the loaders store it, with the alpha byte forced to
	 * opaque; copy() returns a separate instance with the same two values.
	 */
	public static class TagInfo {
		public String mTitle;
		public int mColor;
		
		public TagInfo(String title, int color) {
			mTitle = title;
			mColor = color;
		}

		public TagInfo copy() {
			return new TagInfo(mTitle, mColor);
		}
	}
	
	/**
	 * Column positions into TASK_PROJECTION and NOTE_PROJECTION; both arrays must keep item id,
	 * tag id, title and color in this order for the shared loaders to read the right columns.
	 */
	private static final int PRJ_ITEM_ID = 0;
	private static final int PRJ_TAG_ID = 1;
	private static final int PRJ_TITLE = 2;
	private static final int PRJ_COLOR = 3;

	public static final String[] TASK_PROJECTION = { "task_id", "tag_id", "tag_title", "tag_color" };
	public static final String[] NOTE_PROJECTION = { "note_id", "tag_id", "tag_title", "tag_color" };

	// ----------------------------------------------------------------------------------
	// Loaders for single items
	// ----------------------------------------------------------------------------------

	public static void loadTaskTagDetails(Context context, long taskId, HashMap<Long, TagInfo> infoMap) {
		// Only non-template tasks are included, giving a selection such as task_id=42 AND
		// is_template=0.
		loadItemTagDetails(context, PITasksTags.CONTENT_URI, TASK_PROJECTION, "is_template=0", taskId, infoMap);
	}
	
	public static void loadEventTagDetails(Context context, long eventId, HashMap<Long, TagInfo> infoMap) {
		ContentResolver resolver = context.getContentResolver();
		// Tag ids come from the event's stored tags; titles and colors are then read from the tags
		// table for those ids.
		long[] tagIds = PICalendarContractUtils.loadEventTagsAsLong(resolver, eventId);
		Cursor c = resolver.query(PITags.CONTENT_URI, new String[] { "_id", "tag_title", "tag_color" }, "_id IN (" + Utils.longArrayToString(tagIds) + ")", null, null);
		try {
			// The outer moveToNext moves to the first row and the inner do-while walks every row,
			// so each row is visited once. No exception is caught in this method, so query
			// failures reach the caller.
			while (c.moveToNext()) {
				do {
					long tagId = c.getLong(0);
					// The first entry for a tag id wins; tags already in infoMap are left as they
					// are.
					if (!infoMap.containsKey(tagId))
						infoMap.put(tagId, new TagInfo(c.getString(1), 0xFF000000 | c.getInt(2)));
				} while (c.moveToNext());			
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	public static void loadNoteTagDetails(Context context, long noteId, HashMap<Long, TagInfo> infoMap) {
		loadItemTagDetails(context, PINotesTags.CONTENT_URI, NOTE_PROJECTION, null, noteId, infoMap);
	}
	
	private static void loadItemTagDetails(Context context, Uri contentUri, String[] projection, String extraFilter, long itemId, HashMap<Long, TagInfo> infoMap) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection, 
					"" + projection[PRJ_ITEM_ID] + "=" + itemId + (TextUtils.isEmpty(extraFilter) ? "" : " AND " + extraFilter), null, null);
			if (cursor.moveToFirst()) {
				do {
					long tagId = cursor.getLong(PRJ_TAG_ID);
					// OR-ing 0xFF000000 sets full alpha: a stored 0x3366CC becomes 0xFF3366CC.
					if (!infoMap.containsKey(tagId))
						infoMap.put(tagId, new TagInfo(cursor.getString(PRJ_TITLE), 
								0xFF000000 | cursor.getInt(PRJ_COLOR)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, leaving infoMap with whatever rows were added
			// before the failure.
			GardaZaLog.logError("PIA3", "ItemTagDetail.loadItemTagDetails()", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	// ----------------------------------------------------------------------------------
	// Loaders for multiple items
	// ----------------------------------------------------------------------------------

	public static void loadTaskTagDetails(Context context, List<? extends BaseModel> taskModels, 
			HashMap<Long, HashSet<Long>> itemIds, 
			HashMap<Long, TagInfo> infoMap) {
		// Each task with non-template tag rows gets a set of tag ids in itemIds; tasks without
		// such rows get no entry.
		loadItemTagDetails(context, PITasksTags.CONTENT_URI, taskModels, TASK_PROJECTION, "task_id", "is_template=0", itemIds, infoMap);
	}
	
	public static void loadEventTagDetails(Context context, List<BaseModel> eventModels, 
			HashMap<Long, HashSet<Long>> itemIds, 
			HashMap<Long, TagInfo> infoMap) {
		ContentResolver resolver = context.getContentResolver();

		// Built from every tag: id to raw color, and trimmed title to id, so that titles parsed
		// from descriptions can be resolved. If two tags share a trimmed title, the later row's id
		// wins.
		HashMap<Long, Integer> tagColor = new HashMap<Long, Integer>();
		HashMap<String, Long> tagName = new HashMap<String, Long>();
		Cursor c = null;
		try {
			c = resolver.query(PITags.CONTENT_URI, new String[] { "_id", "tag_color", "tag_title" }, null, null, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						long tagId = c.getLong(0);
						int tagColorVal = c.getInt(1);
						String tagTitle = c.getString(2);
						// Tags without a title are skipped, so they can never be matched from a
						// description.
						if (tagTitle != null) {
							tagColor.put(tagId, tagColorVal);
							tagName.put(tagTitle.trim(), tagId);
						}
					}
				} finally { // in case an unexpected error occurs
					c.close();
				}
			}	
		} catch (Exception e) {
			// A failure here is only logged; the second pass then runs with empty maps and matches
			// no tags.
			Log.e("PIA3", "loadEventTagDetails()", e);
		}

		try {
			c = resolver.query(PIOwnCalendarContract.Events.CONTENT_URI, 
					new String[] { "_id", "description" }, 
					"_id IN (" + BaseModel.getModelIds(eventModels) + ")", null, null);
			if (c != null) {
				String propValue;
				String[] tagTitles;
				while (c.moveToNext()) {
					long eventId = c.getLong(0);
					String description = c.getString(1);
					if (description != null) {
						// Events without a description or without a Tags property get no itemIds
						// entry.
						propValue = PICalendarContractUtils.getPropertyFromNotes(description, "Tags");
						if (propValue != null) {
							// Titles are trimmed so they compare equal to the trimmed keys in
							// tagName; titles with no matching tag are dropped.
							tagTitles = propValue.split(PICalendarContractUtils.TAG_SEPARATOR);
							for (int i = 0; i < tagTitles.length; i++)
								tagTitles[i] = tagTitles[i].trim();
							// An event already in itemIds keeps its existing set and is not merged
							// with the parsed tags.
							if (!itemIds.containsKey(eventId)) {
								HashSet<Long> tagList = new HashSet<Long>(); 
								for (String tagTitle: tagTitles) {
									if (tagName.containsKey(tagTitle)) { 
										tagList.add(tagName.get(tagTitle));
									}
								}
								itemIds.put(eventId, tagList);
							}
							if (infoMap != null) {
								for (String tagTitle: tagTitles) {
									if (tagName.containsKey(tagTitle)) { 
										long tagId = tagName.get(tagTitle);
										// A tag id is only added if its color was loaded in the
										// first pass.
										if (!infoMap.containsKey(tagId) && tagColor.containsKey(tagId)) {
											infoMap.put(tagId, new TagInfo(tagTitle, 0xFF000000 | tagColor.get(tagId)));
										}
									}
								}
							}
						}
					}
				}
				c.close();
			}
		} catch (Exception e) {
			Log.e("PIA3", "ItemTagDetail.loadEventTagDetails()", e);
		}
	}
	
	public static void loadNoteTagDetails(Context context, List<? extends BaseModel> noteModels, 
			HashMap<Long, HashSet<Long>> itemIds, HashMap<Long, TagInfo> infoMap) {
		loadItemTagDetails(context, PINotesTags.CONTENT_URI, noteModels, NOTE_PROJECTION, "note_id", null, itemIds, infoMap);
	}
	
	private static void loadItemTagDetails(Context context, Uri contentUri, List<? extends BaseModel> models, String[] projection, 
			String itemIdKey, String extraFilter, 
			HashMap<Long, HashSet<Long>> itemIds, HashMap<Long, TagInfo> infoMap) {
		Cursor cursor = null;
		try {
			String where;
			// With a filter the clause reads like task_id IN (...) AND (is_template=0); the
			// parentheses keep an OR inside the filter from widening the id restriction.
			if (extraFilter == null)
				where = itemIdKey + " IN (" + BaseModel.getModelIds(models) + ")";
			else
				where = itemIdKey + " IN (" + BaseModel.getModelIds(models) + ") AND (" + extraFilter + ")";
			cursor = context.getContentResolver().query(contentUri, projection, 
					where, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long tagId = cursor.getLong(PRJ_TAG_ID);
					long itemId = cursor.getLong(PRJ_ITEM_ID);
					
					// infoMap may be null when only the item-to-tags mapping is wanted; itemIds
					// must not be null.
					if (infoMap != null && !infoMap.containsKey(tagId))
						infoMap.put(tagId, new TagInfo(cursor.getString(PRJ_TITLE), 
								0xFF000000 | cursor.getInt(PRJ_COLOR)));
					
					// Existing sets are extended, not replaced, so repeated calls accumulate tags,
					// and the HashSet drops duplicate tag ids.
					if (itemIds.containsKey(itemId)) {
						itemIds.get(itemId).add(tagId);
					} else {
						HashSet<Long> tagList = new HashSet<Long>();
						tagList.add(tagId);
						itemIds.put(itemId, tagList);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors are logged and swallowed; both maps keep the rows already added.
			GardaZaLog.logError("PIA3", "loadItemTagDetails()", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

}
