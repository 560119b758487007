/*
 * Loads notes from the notes content provider into widget models. notesQuery always adds visible=1
 * and selects the demo or normal URI. buildNotesFromCursor turns each row into a ModelNote through
 * the PRJ_ column indices, which must follow NOTE_PROJECTION's order. The placeholder title and
 * default color are static and are set on the first non-empty build. The set of notes with
 * attachments is loaded lazily and is kept until resetAttachments clears it.
 */
package com.gardaza.homewidgets.widget.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;

import java.util.ArrayList;
import java.util.HashSet;

public class ModelNote extends BaseModel
{
	public int mColor;
	public String mTitle;
	public long mCreated;
	public int mCreatedDay;
	public long mPinDate;
	public int mPinDay;
	public long mFolderId;
	public String mFolderTitle;
	public boolean mStarred;
	public boolean mVoiceNote;
	public String mNote;
	public String mIcon;
	public int mTagColor;
	public String mTagIcon;
	public long mCalendarId;
	public int mCompletedDay;
	public long mCompletedDate;
	public long mModifiedDate;
	public long mReminderAdded;
	
	/**
	 * Each index is the position of its column in NOTE_PROJECTION; reordering either one without
	 * the other reads the wrong columns.
	 */
	private static final int PRJ_ID = 0;
	private static final int PRJ_TITLE = 1;
	private static final int PRJ_CALENDAR_COLOR = 2;
	private static final int PRJ_CREATED = 3;
	private static final int PRJ_TAG_COLOR = 4;
	private static final int PRJ_FOLDER_TITLE = 5;
	private static final int PRJ_STARRED = 6;
	private static final int PRJ_FOLDER_ID = 7;
	private static final int PRJ_CREATED_DAY = 8;
	private static final int PRJ_VOICE_NOTE = 9;
	private static final int PRJ_NOTE = 10;
	private static final int PRJ_ICON = 11;
	private static final int PRJ_TAG_ICON = 12;
	private static final int PRJ_CALENDAR_ID = 13;
	private static final int PRJ_PIN_DATE = 14;
	private static final int PRJ_PIN_DAY = 15;
	private static final int PRJ_COMPLETED_DAY = 16;
	private static final int PRJ_COMPLETED_DATE = 17;
	private static final int PRJ_MODIFIED_DATE = 18;
	private static final int PRJ_REMINDER_ADDED = 19;
	
	/**
	 * Column 10 is an SQL substr expression, so mNote holds only a prefix of the note text, not
	 * the whole body.
	 */
	public static final String[] NOTE_PROJECTION =
	{
		"_id", // 0
		"title", // 1
		"calendar_color", // 2
		"createdDate", // 3
		"tag_color", // 4
		"folder_title", // 5
		"starred", // 6
		"folderId", // 7
		"createdDay", // 8
		"voiceNote", // 9
		"substr(note, 0, 500)", // 10
		"note_icon", // 11
		"tag_icon", // 12
		"calendar_id", // 13
		"pinDate", // 14
		"pinDay", // 15
		"completedDay", // 16
		"completedDate", // 17
		"modifiedDate", // 18
		"reminderAdded" // 19
	};
	
	/**
	 * Set only by buildNotesFromCursor, before any row is read, and shared by every note built
	 * afterwards.
	 */
	static String mNoTitleString;
	static int mNoColorColor;
	
	/**
	 * Copies mId and every field declared here into a new instance; strings are shared by
	 * reference, and it never actually throws.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		ModelNote copy = new ModelNote();
		
		copy.mId = mId;
		copy.mIcon = mIcon;
		copy.mTitle = mTitle;
		copy.mColor = mColor;
		copy.mTagColor = mTagColor;
		copy.mTagIcon = mTagIcon;
		copy.mFolderId = mFolderId;
		copy.mFolderTitle = mFolderTitle;
		copy.mStarred = mStarred;
		copy.mCreated = mCreated;
		copy.mCreatedDay = mCreatedDay;
		copy.mNote = mNote;
		copy.mVoiceNote = mVoiceNote;
		copy.mCalendarId = mCalendarId;
		copy.mPinDate = mPinDate;
		copy.mPinDay = mPinDay;
		copy.mCompletedDay = mCompletedDay;
		copy.mCompletedDate = mCompletedDate;
		copy.mModifiedDate = mModifiedDate;
		copy.mReminderAdded = mReminderAdded;
		
		return copy;
	}
	
	public String getUniqueId()
	{
		return String.valueOf(mId);
	}
	
	public int getColor()
	{
		// A tag color of 0 means no tag, since a null tag column is stored as 0, so the calendar
		// color is used instead.
		return (mTagColor == 0) ? mColor : mTagColor;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public boolean isStarred()
	{
		return mStarred;
	}
	
	public boolean isVoiceNote()
	{
		return mVoiceNote;
	}
	
	public long getDate()
	{
		return mCreated;
	}
	
	public int getDay()
	{
		return mCreatedDay;
	}
	
	public long getPinDate()
	{
		return mPinDate;
	}
	
	public int getPinDay()
	{
		return mPinDay;
	}
	
	public long getReminderAdded()
	{
		return mReminderAdded;
	}
	
	public long getFolderId()
	{
		return mFolderId;
	}
	
	public String getFolderTitle()
	{
		return mFolderTitle;
	}
	
	public long getModifiedDate()
	{
		return mModifiedDate;
	}
	
	public int getCompletedDay()
	{
		return mCompletedDay;
	}

	public String getIcon()
	{
		return mIcon;
	}
	
	private ModelNote()
	{
		
	}
	
	/**
	 * Appends to models without clearing it. A null argument logs and returns, and an empty cursor
	 * returns before the static defaults are touched. moveToNext reads from the cursor's current
	 * position, so rows before it are skipped.
	 */
	public static void buildNotesFromCursor(ArrayList<BaseModel> models, Cursor cursor, Context context)
	{
		if (cursor == null || models == null)
		{
			Log.e("InformantWidget",
					"buildNotesFromCursor: null cursor or null mModels list!");
			return;
		}
		
		if (cursor.getCount() == 0)
		{
			return;
		}
		
		if (mNoTitleString == null)
		{
			mNoTitleString = context.getResources().getString(R.string.label_no_title);
			mNoColorColor = Color.BLACK;
		}
		
		while (cursor.moveToNext())
		{
			models.add(generateNoteFromCursor(cursor));
		}
	}
	
	/**
	 * Assumes mNoTitleString is already set; it is reached only from buildNotesFromCursor after
	 * that setup.
	 */
	private static ModelNote generateNoteFromCursor(Cursor cursor)
	{
		ModelNote model = new ModelNote();
		
		model.mId = cursor.getLong(PRJ_ID);
		model.mTitle = cursor.getString(PRJ_TITLE);
		model.mCreated = cursor.getLong(PRJ_CREATED);
		model.mCreatedDay = cursor.getInt(PRJ_CREATED_DAY);
		model.mFolderTitle = cursor.getString(PRJ_FOLDER_TITLE);
		model.mStarred = (cursor.getInt(PRJ_STARRED) != 0);
		model.mVoiceNote = (cursor.getInt(PRJ_VOICE_NOTE) != 0);
		model.mFolderId = cursor.getInt(PRJ_FOLDER_ID);
		model.mNote = cursor.getString(PRJ_NOTE);
		model.mIcon = cursor.getString(PRJ_ICON);
		model.mTagIcon = cursor.getString(PRJ_TAG_ICON);
		model.mCalendarId = cursor.getInt(PRJ_CALENDAR_ID);
		model.mPinDate = cursor.getLong(PRJ_PIN_DATE);
		model.mPinDay = cursor.getInt(PRJ_PIN_DAY);
		model.mCompletedDay = cursor.getInt(PRJ_COMPLETED_DAY);
		model.mCompletedDate = cursor.getLong(PRJ_COMPLETED_DATE);
		model.mModifiedDate = cursor.getLong(PRJ_MODIFIED_DATE);
		model.mReminderAdded = cursor.getLong(PRJ_REMINDER_ADDED);
		
		if (TextUtils.isEmpty(model.mTitle))
		{
			model.mTitle = mNoTitleString;
		}
		
		if (!cursor.isNull(PRJ_CALENDAR_COLOR))
		{
			// The OR forces full alpha, e.g. a stored 0x3366cc becomes 0xff3366cc, so colors saved
			// without alpha still draw opaque.
			model.mColor = cursor.getInt(PRJ_CALENDAR_COLOR) | 0xff000000;
		}
		else
		{
			model.mColor = mNoColorColor;
		}
		
		if (!cursor.isNull(PRJ_TAG_COLOR))
		{
			model.mTagColor = cursor.getInt(PRJ_TAG_COLOR);
		}
		else
		{
			model.mTagColor = 0;
		}
		
		return model;
	}
	
	static HashSet<Long> msNotesWithAttachments = null;
	
	public boolean hasAttachments(Context context)
	{
		return hasAttachments(context, mId);
	}
	
	/**
	 * The first call loads the set through initAttachments; later calls reuse it until
	 * resetAttachments sets it back to null.
	 */
	public static boolean hasAttachments(Context context, long noteId)
	{
		if (msNotesWithAttachments == null)
		{
			msNotesWithAttachments = initAttachments(context, 1);
		}
		
		return msNotesWithAttachments.contains(noteId);
	}
	
	public static void resetAttachments()
	{
		msNotesWithAttachments = null;
	}
	
	
	/**
	 * Returns the first note whose _id matches, or null when none does. isDemoVersion 1 reads from
	 * the demo URI. The cursor is closed in finally even if building fails.
	 */
	public static BaseModel loadNote(Context context, long id, int isDemoVersion)
	{
		Cursor cursor = null;
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		try
		{
			cursor = notesQuery(context.getContentResolver(), NOTE_PROJECTION, 0, 0, "_id=" + id, null, null, isDemoVersion == 1);
			buildNotesFromCursor(models, cursor, context);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (models.size() > 0)
		{
			return models.get(0);
		}
		
		return null;
	}
	
	/**
	 * With whereClause "_id=7" and pin days 5 and 9, the selection becomes "((_id=7) AND
	 * visible=1) AND pinDay >= 5 AND pinDay <= 9". A zero bound drops the range entirely, and a
	 * null order sorts by createdDate DESC.
	 */
	private static final Cursor notesQuery(ContentResolver cr, String[] projection,
		int day, int endDay, String whereClause, String[] args, String order, boolean demo)
	{
		String where;

		if (TextUtils.isEmpty(whereClause))
		{
			where = "visible=1";
		}
		else
		{
			where = "(" + whereClause + ") AND visible=1";
		}

		// restrict to a pin day range when both bounds are given
		if (day != 0 && endDay != 0)
		{
			where =
					"(" + where + ") AND pinDay >= " + day + " AND pinDay <= "
							+ endDay;
		}

		return cr.query(demo ? PIContract.PINotes.CONTENT_URI_DEMO : PIContract.PINotes.CONTENT_URI, projection, where, args,
				order == null ? "createdDate DESC" : order);
	}

}
