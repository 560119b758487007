/*
 * Loads notes from the notes content provider into ModelNote objects, and defines the filters that
 * narrow a note list. The filter, id and paged loaders build a selection and pass it through
 * notesQuery, which always adds visible=1 and can add a pinDay range. The loaders then hand the
 * cursor to buildNotesFromCursor, which sets static placeholder values once and turns each row
 * into a note by column position. NoteFilter turns a type and an id into a SQL selection, a label,
 * an icon, or default values for a new note, and saves itself as "type:details". Attachment checks
 * share a static cached id set that stays in place until resetAttachments is called.
 */
package com.gardaza.data.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a Note
 */
public class ModelNote extends BaseModel {
	/**
	 * Shared by all notes and set on the first buildNotesFromCursor call to opaque black; it is
	 * used as the colour when calendar_color is null.
	 */
	static int mNoColorColor;
	/**
	 * Placeholder for untitled notes, read from resources; while it is null, buildNotesFromCursor
	 * runs its one-time setup.
	 */
	static String mNoTitleString;

	public String mTitle;
	public String mFolderTitle;
    public String mTagIcon;
    public String mIcon;
    public String mNote;
	public int mColor;
    public int mTagColor;
	public boolean mStarred;
	public boolean mVoiceNote;
    public long mCreated;
    public int mCreatedDay;
	public long mFolderId;
	public long mCalendarId;
    /**
     * Zero means the note is not pinned; isPinned tests this field.
     */
    public long mPinDate;
    public int mPinDay;
    /**
     * Zero means the note is not completed; isCompleted tests this field.
     */
    public long mCompletedDate;
    public int mCompletedDay;
    public long mModifiedDate;
    public long mReminderAdded;

	/**
	 * Each index must match the position of its column in NOTE_PROJECTION; reordering one without
	 * the other makes generateNoteFromCursor read the wrong columns.
	 */
	private static final int PRJ_ID = 0;
	private static final int PRJ_TITLE = 1;
	private static final int PRJ_COLOR = 2;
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
    private static final int PRJ_COMPLETED_DATE = 16;
    private static final int PRJ_COMPLETED_DAY = 17;
    private static final int PRJ_MODIFIED_DATE = 18;
    private static final int PRJ_REMINDER_ADDED = 19;

    /**
     * The note body comes through SQL substr, so mNote holds only a prefix of the text, not the
     * full note.
     */
    public static final String[] NOTE_PROJECTION = new String[] {
		"_id",
		"title",
		"calendar_color",
		"createdDate",
		"tag_color",
		"folder_title",
		"starred",
		"folderId",
		"createdDay",
		"voiceNote",
		"substr(note, 0, 500)",
        "note_icon",
		"tag_icon",
		"calendar_id",
        "pinDate",
        "pinDay",
        "completedDate",
        "completedDay",
        "modifiedDate",
        "reminderAdded",
	};

	@Override
	public String getUniqueId() {
		return String.valueOf(mId);
	}

	/**
	 * A nonzero tag colour wins, so a tag colour of 0 with a calendar colour of 0x00FF00 returns
	 * 0xFF00FF00 from mColor.
	 */
	public int getColor() {
		return (mTagColor == 0) ? mColor : mTagColor;
	}
	public String getTitle() {
		return mTitle;
	}

	public boolean isStarred() {
		return mStarred;
	}

    public boolean isVoiceNote() {
        return mVoiceNote;
    }

	public long getDate() {
		return mCreated;
	}

	public int getDay() {
		return mCreatedDay;
	}

    public long getPinDate() {
        return mPinDate;
    }

    public long getReminderAdded() {
        return mReminderAdded;
    }

    public int getPinDay() {
        return mPinDay;
    }

    public boolean isPinned() {
        return mPinDate != 0;
    }

    public long getCompletedDate() {
        return mCompletedDate;
    }

    public int getCompletedDay() {
        return mCompletedDay;
    }

    public boolean isCompleted() {
        return mCompletedDate != 0;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }

	public long getFolderId() {
		return mFolderId;
	}

	public String getFolderTitle() {
		return mFolderTitle;
	}

	/**
	 * Private, so notes are only created from cursor rows by generateNoteFromCursor.
	 */
	private ModelNote() {
	}

	/**
	 * Looks up attachments with parent_type=1 and this note's id, and returns data_uri from the
	 * first row, or null when there is no row or no cursor.
	 */
	public String getVoiceAttachmentUri(Context context) {
		String uri = null;
		Cursor c = context.getContentResolver().query(PIContract.PIAttachments.CONTENT_URI, new String[] {"data_uri"},
				"parent_type=1 AND parent_id=" + mId,
				null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				uri = c.getString(0);
			}
			c.close();
		}
		return uri;
	}

	/**
	 * Load a note by ID
	 */
	public static BaseModel loadNote(Context context, long id) {
		ArrayList<com.gardaza.data.model.BaseModel> notes = new ArrayList<com.gardaza.data.model.BaseModel>();
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String selection = "_id=" + id;
			// Passing 0 for start and end skips the pinDay range, and visible=1 is still added, so
			// a hidden note gives a null result.
			c = notesQuery(cr, NOTE_PROJECTION, 0, 0, selection, null, null);
			buildNotesFromCursor(notes, c, context);
		} finally {
			if (c != null) c.close();
		}
		BaseModel note = null;
		if (notes.size()>0) {
			note = notes.get(0);
		}
		return note;
	}

    public static void loadNotes(Context context, ArrayList<com.gardaza.data.model.BaseModel> notes, int start, int count, int requestId, AtomicInteger generation) {
        // The range is inclusive, so start 10 and count 5 give end 14 and select pinDay 10 through
        // 14.
        int end = start + count - 1;

        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            c = notesQuery(cr, NOTE_PROJECTION, start, end, null, null, null);

            // A newer request has superseded this one
            if (generation != null && requestId != generation.get()) {
                // Returning here still runs the finally block, so the cursor is closed and notes
                // is left unchanged.
                return;
            }
            buildNotesFromCursor(notes, c, context);
        } finally {
            if (c != null) c.close();
        }
    }

	/**
	 * Load a list of notes filtered by a NoteFilter
	 */
	public static void loadNotes(Context context, ArrayList<com.gardaza.data.model.BaseModel> notes, NoteFilter filter) {

		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			// A filter type not handled by getFilterSelection gives an empty selection, which
			// notesQuery narrows only to visible=1.
			c = notesQuery(cr, NOTE_PROJECTION, 0, 0, filter.getFilterSelection(), null, null);
			buildNotesFromCursor(notes, c, context);
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * doSearch collects the matching ids into sbIds as the body of an IN list. The rows are then
	 * fetched directly, sorted by title without case, so notesQuery's visible=1 filter and default
	 * order are not applied here.
	 */
	public static void searchNotes(Context context, ArrayList<com.gardaza.data.model.BaseModel> notes, String search, String lastname) {
		ContentResolver cr = context.getContentResolver();

		StringBuffer sbIds = new StringBuffer();
		String[] searchFields = {"_id", "title", "note", "folder_title"};
		com.gardaza.data.model.BaseModel.doSearch(cr, PIContract.PINotes.CONTENT_URI, searchFields, search, sbIds, lastname);

		Cursor c = null;
		// With no matches, no query runs, notes is left unchanged, and an empty IN () is never
		// built.
		if (sbIds.length()!=0) {
			try {
				String selection = "_id IN ("+sbIds.toString()+")";
				c = cr.query(PIContract.PINotes.CONTENT_URI, NOTE_PROJECTION, selection, null, "title COLLATE NOCASE ASC");
				buildNotesFromCursor(notes, c, context);
			} finally {
				if (c != null) c.close();
			}
		}
	}

	private static final Cursor notesQuery(ContentResolver contentResolver, String[] projection, int start, int end, String selection, String[] selectionArgs, String order) {
		String sortOrder = order;
		// With no order given, the newest created notes come first.
		if (sortOrder == null) {
			sortOrder = "createdDate DESC";
		}
		if (TextUtils.isEmpty(selection)) {
			selection = "visible=1";
		} else {
			// The caller's selection goes in parentheses so that an OR inside it cannot bind past
			// the visibility check; for example, "a OR b" becomes "(a OR b) AND visible=1".
			selection = "("+selection+") AND visible=1";
		}
		// The range applies only when both bounds are nonzero, so a page starting at 0 gets no
		// pinDay limit.
		if (start != 0 && end != 0) {
			selection = "("+selection+") AND pinDay >= " + start + " AND pinDay <= " + end;
		}

		return contentResolver.query(PIContract.PINotes.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Build notes from all remaining rows of the cursor
	 */
	public static void buildNotesFromCursor(ArrayList<com.gardaza.data.model.BaseModel> notes, Cursor c, Context context) {
        // A null cursor or list is logged and ignored; an empty cursor returns before any resource
        // lookup.
        if (c == null || notes == null) {
            GardaZaLog.logError("PIA3", "buildNotesFromCursor: null cursor or null mModels list!");
            return;
        } else if (c.getCount()==0) {
            return;
        }

		// The placeholders are set once per process and need a Context, which is why this happens
		// here and not in generateNoteFromCursor.
		if (mNoTitleString == null) {
			mNoTitleString = context.getResources().getString(R.string.label_no_title);
			mNoColorColor = 0xFF000000;
		}

		// moveToNext starts from the cursor's current position, so only rows not yet read are
		// turned into notes.
		while (c.moveToNext()) {
			notes.add(generateNoteFromCursor(c));
		}
	}

	private static ModelNote generateNoteFromCursor(Cursor c) {
		ModelNote note = new ModelNote();
		note.mId = c.getLong(PRJ_ID);
		note.mTitle = c.getString(PRJ_TITLE);
		note.mCreated = c.getLong(PRJ_CREATED);
		note.mCreatedDay = c.getInt(PRJ_CREATED_DAY);
		note.mFolderTitle = c.getString(PRJ_FOLDER_TITLE);
		note.mStarred = c.getInt(PRJ_STARRED) != 0;
		note.mVoiceNote = c.getInt(PRJ_VOICE_NOTE) != 0;
		note.mFolderId = c.getInt(PRJ_FOLDER_ID);
		note.mNote = c.getString(PRJ_NOTE);
        note.mIcon = c.getString(PRJ_ICON);
		note.mTagIcon = c.getString(PRJ_TAG_ICON);
		note.mCalendarId = c.getInt(PRJ_CALENDAR_ID);
        note.mPinDate = c.getLong(PRJ_PIN_DATE);
        note.mPinDay = c.getInt(PRJ_PIN_DAY);
        note.mCompletedDate = c.getLong(PRJ_COMPLETED_DATE);
        note.mCompletedDay = c.getInt(PRJ_COMPLETED_DAY);
        note.mModifiedDate = c.getLong(PRJ_MODIFIED_DATE);
        note.mReminderAdded = c.getLong(PRJ_REMINDER_ADDED);

		// Both null and empty titles are replaced with the placeholder label.
		if (TextUtils.isEmpty(note.mTitle)) {
			note.mTitle = mNoTitleString;
		}
		if (!c.isNull(PRJ_COLOR)) {
			// The OR forces full alpha, so a stored 0x336699 becomes 0xFF336699.
			note.mColor = c.getInt(PRJ_COLOR) | 0xFF000000;
		} else {
			note.mColor = mNoColorColor;
		}
		if (!c.isNull(PRJ_TAG_COLOR)) {
			// The tag colour is kept as stored with no alpha added, and 0 means none, so getColor
			// falls back to mColor.
			note.mTagColor = c.getInt(PRJ_TAG_COLOR);
		} else {
			note.mTagColor = 0;
		}
		return note;
	}

	public boolean hasAttachments(Context context) {
		return hasAttachments(context, mId);
	}

    // Cached set of note ids that have attachments, built lazily and cleared by resetAttachments()
	static HashSet<Long> msNotesWithAttachments = null;
	/**
	 * The set is built on the first call by initAttachments with argument 1 and then reused, so
	 * attachments added later are not seen until resetAttachments clears it.
	 */
	public static boolean hasAttachments(Context context, long noteId) {
		if (msNotesWithAttachments == null) {
			msNotesWithAttachments = initAttachments(context, 1);
		}

		return msNotesWithAttachments.contains(noteId);
	}

	public static void resetAttachments() {
		msNotesWithAttachments = null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ModelNote)) return false;

		ModelNote other = (ModelNote) o;

		// Equality is by id alone; two unsaved notes with id 0 are equal to each other and to no
		// saved note.
		if (mId != 0) {
			return mId == other.mId;
		} else {
			return (other.mId == 0);
		}
	}

	@Override
	public int hashCode() {
		// Equal ids give equal hashes, which keeps this consistent with equals.
		return (int) mId;
	}



	/**
	 * Class to hold only the information we need to generate a filter selection for a note list
	 *
	 */
	public static class NoteFilter {
		public static final int FILTER_FOLDER = 1;
		public static final int FILTER_TAG = 2;
		public static final int FILTER_ALL = 3;
		public static final int FILTER_TODAY = 4;
		public static final int FILTER_VOICE = 5;
		public static final int FILTER_STARRED = 6;

		int mType;
		long mDetails;

		public int getType() {
			return mType;
		}

		public long getDetails() {
			return mDetails;
		}

		/**
		 * ALL_FILTERS, ALL_LABELS and ALL_ICONS are parallel arrays matched by index, not by the
		 * constant's value; for example, FILTER_STARRED (6) sits at index 1 and maps to
		 * icon_starred.
		 */
		public static final int[] ALL_FILTERS = {
			FILTER_FOLDER,
			FILTER_STARRED,
			FILTER_TAG,
			FILTER_ALL,
			FILTER_TODAY,
			FILTER_VOICE,
		};

		public static final int[] ALL_LABELS = {
			R.string.label_project,
			R.string.label_filter_starred,
			R.string.label_tag,
			R.string.label_filter_note_all,
			R.string.label_filter_note_today,
			R.string.label_filter_note_voice,
		};

		public static final int[] ALL_ICONS = {
			R.drawable.icon_folder,
			R.drawable.icon_starred,
			R.drawable.icon_tag,
			R.drawable.icon_notes,
			R.drawable.icon_today_tomorrow,
			R.drawable.icon_voice,
		};

		public NoteFilter(int type) {
			this(type, 0);
		}

		public NoteFilter(int type, long id) {
			mType = type;
			mDetails = id;
		}

		public NoteFilter(String string) {
			// Reads the "type:details" form written by toString; for example, "1:42" gives a
			// folder filter for folder 42. A string without a colon throws.
			String[] vals = string.split(":");
			mType = Integer.parseInt(vals[0]);
			mDetails = Long.parseLong(vals[1]);
		}

		@Override
		public String toString() {
			return Integer.toString(mType)+":"+Long.toString(mDetails);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof NoteFilter) {
				NoteFilter other = (NoteFilter)o;
				return other.mType == mType && other.mDetails == mDetails;
			}
			return false;
		}

		public int getIcon() {
			return getIcon(mType);
		}

		/**
		 * Scans the parallel arrays for the type and returns 0 for an unknown type.
		 */
		public static int getIcon(int type) {
			for (int i=0; i<ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i]==type) {
					return ALL_ICONS[i];
				}
			}
			return 0;
		}

		/**
		 * Returns the filter's label, or for tag and folder filters that entity's title, with the
		 * label and ": " in front unless shortString is set. An unknown type gives null.
		 */
		public String getDescription(Context context, boolean shortString) {
			for (int i=0; i<ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i]==mType) {
					String type = context.getString(ALL_LABELS[i]);
					// The short form shows only the folder or tag title
					String prefix = (shortString) ? "" : type + ": ";
					switch (mType) {
					case FILTER_STARRED:
						break;
					case FILTER_TAG:
						ParcelableEntity tag = PIContractUtils.getTag(context, new String[] {"_id", "tag_title"}, mDetails);
						type = prefix+tag.getEntityValues().getAsString("tag_title");
						break;
					case FILTER_FOLDER:
						ParcelableEntity folder = PIContractUtils.getFolder(context, new String[] {"_id", "folder_title"}, mDetails);
						type = prefix+folder.getEntityValues().getAsString("folder_title");
						break;
					case FILTER_TODAY:
						break;
					case FILTER_VOICE:
						break;
					}
					return type;
				}
			}
			return null;
		}

		/**
		 * Presets a new note's values so that it matches this filter: a folder id and calendar, a
		 * notes_tags row for a tag, or starred=1. The other types change nothing.
		 */
		public void applyToModel(Context context, ParcelableEntity entity) {
			ContentValues values = entity.getEntityValues();
			switch (mType) {
			case FILTER_FOLDER:
				values.put("folderId", mDetails);
				ParcelableEntity entityF = PIContractUtils.getFolder(context, new String[] {"_id", "folder_account_id"}, mDetails);
				// Each lookup step is checked in turn, and calendar_id is left unset when the
				// folder, its account id, the prefs or the account is missing.
				if (entityF != null && entityF.getEntityValues() != null && entityF.getEntityValues().containsKey("folder_account_id") && SyncPrefs.getInstance(context)!=null) {
					SyncAccount account = SyncPrefs.getInstance(context).getAccount(entityF.getEntityValues().getAsLong("folder_account_id"));
					if (account != null) {
						values.put("calendar_id", account.mNoteCalendarId);
					}
				}
				break;
			case FILTER_TAG:
				ContentValues args = new ContentValues();
				args.put("tag_id", mDetails);
				// The tag link goes in as a sub-value for the notes_tags table, not as a column of
				// the note itself.
				entity.addSubValue(PIContract.PINotesTags.CONTENT_URI, args);
				break;
			case FILTER_TODAY:
				break;
			case FILTER_VOICE:
				break;
			case FILTER_STARRED:
				values.put("starred", 1);
				break;
			case FILTER_ALL:
				break;
			}
		}

		public String getFilterSelection() {
			return getFilterSelection(mType, mDetails);
		}

		/**
		 * Builds the SQL condition for one type; for example, folder 7 gives "folderId=7". An
		 * unknown type gives the empty string.
		 */
		public static String getFilterSelection(int type, long details) {
			String selection = "";
			switch (type) {
			case FILTER_TODAY:
				selection = "createdDate>=" + UtilsDate.getToday();
				break;
			case FILTER_FOLDER:
				selection = "folderId=" + details;
				break;
			case FILTER_STARRED:
				selection = "starred=1";
				break;
			case FILTER_TAG:
				selection = "_id IN (SELECT note_id FROM notes_tags WHERE tag_id=" + details + ")";
				break;
			case FILTER_ALL:
				// Matches every row; notesQuery wraps it with visible=1, so it selects the same
				// rows as an empty selection.
				selection = "1 = 1";
				break;
			case FILTER_VOICE:
				selection = "voiceNote=1";
				break;
			}
			return selection;
		}
	}
}
