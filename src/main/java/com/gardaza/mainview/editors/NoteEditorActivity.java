/*
 * Edits one note record. It builds the editor's field rows: account, title with a starred flag,
 * note text, folder, tags, icon, sensitivity, and attachments plus a pin date when the note is not
 * a voice note. When the note has no stored values, it fills in defaults for a new note. On save
 * it writes the note row through the content resolver, then reconciles tag and attachment rows in
 * a single batch and triggers a sync. The snapshot in mInitialEntity is compared against the
 * edited entity to detect an account change and changed attachments. The calendar-to-account map
 * chooses which folders are offered and which account new attachment rows belong to.
 */
package com.gardaza.mainview.editors;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;

import com.gardaza.R;
import com.gardaza.actions.ActionNote;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelNote;
import com.gardaza.mainview.editors.initializers.IconInitializer;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.mainview.editors.initializers.MultiIdValueInitializer;
import com.gardaza.mainview.editors.initializers.NoteInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.managers.FolderManagerActivity;
import com.gardaza.managers.TagManagerActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;
import com.gardaza.sync.Sync;

import java.util.ArrayList;

/**
 * Editor screen for a single note; the field list lives in the inner adapter, while saving,
 * validation and result routing live in the activity.
 */
public class NoteEditorActivity extends BaseEditorActivity
{
    // editor mode
    class NoteEditorAdapter extends BaseEditorAdapter
    {
        // calendars
        ArrayList<ContentValues> mCalendars;
        
        // folders
        BaseEditorAdapter.FieldInfo mFoldersField;
        /**
         * Kept as a field so the "set account" dialog button can reopen the folder chooser after
         * the calendar chooser closes.
         */
        IdValueInitializer mFolderInitializer;
        
        // calendars/folders
        CalendarInitializer mCalendarInitializer;
        /**
         * Kept as a field so the folder dialog can build a temporary row bound to it and drive the
         * calendar chooser from there.
         */
        BaseEditorAdapter.FieldInfo mCalendarsField;
        
        // tags
        BaseEditorAdapter.FieldInfo mTagsField;
        
        // calendar accounts
        BiMap<Long, Long> mCalendarAccounts;
        
        /**
         * Builds the rows in display order and fills the folder and tag choices last, once every
         * field they depend on exists.
         */
        public NoteEditorAdapter(ParcelableEntity entity)
        {
            super(NoteEditorActivity.this, entity);
            
            ContentResolver resolver = getContentResolver();
            ContentValues values = entity.getEntityValues();
            
            // get account IDs for all calendars
            mCalendarAccounts = PIContractUtils.getCalendarAccounts(NoteEditorActivity.this, false);
            
            // calendars/accounts
            {
                // The same list backs the account row's choices, its initializer and
                // getCurrentCalendarTitle, which matches entries by "rowId" and reads their
                // "value".
                mCalendars = loadCalendars(resolver, 1);
                
                mCalendarsField = new BaseEditorAdapter.FieldInfo(getString(R.string.label_account), "calendar_id", BaseEditorAdapter.FieldInfo.TYPE_BUTTON, mCalendars);
                // Folder choices depend on the account behind the chosen calendar, so a calendar
                // change rebuilds the folder list.
                mCalendarInitializer = new CalendarInitializer(NoteEditorActivity.this, mCalendars)
                {
                    @Override
                    protected void onCalendarChange()
                    {
                        refreshFolders();
                    }
                    
                    @Override
                    protected void onMakeDefault()
                    {
                        ContentValues values = getEntity().getEntityValues();
                        long calendarID = values.getAsLong("calendar_id");
                        // This preference becomes the calendar_id for new notes, and for loaded
                        // notes that lack one, in onCreate.
                        mPrefs.setLong("defaultNoteCalendar", calendarID);
                        
                        // Only the display name is needed, to fill the confirmation toast's
                        // template.
                        ParcelableEntity calendar = PIContractUtils.getCalendar(NoteEditorActivity.this, 
                                new String[] { "_id", 
                                               "calendar_displayName" 
                                },
                                calendarID);
                        
                        PopupEngine.showToast(mContentView, 
                                String.format(getString(R.string.label_default_note_calendar_template), 
                                calendar.getEntityValues().getAsString("calendar_displayName")), 
                                1500);
                    }
                };
                mCalendarsField.setCustomInitializer(mCalendarInitializer);
                
                mFields.add(mCalendarsField);
            }
            
            // title + starred
            {
                FieldInfo field = new FieldInfo(getString(R.string.label_title), "title", FieldInfo.TYPE_EDIT);
                // The starred flag shares the title row; the initializer is given the "starred"
                // key to read and write it.
                field.setCustomInitializer(new TitleStarredInitializer("starred"));
                mFields.add(field);
            }
            
            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            
            // Note field
            {
                // The note text is edited through a button row, not inline; the initializer
                // handles opening and showing it.
                FieldInfo field = new FieldInfo(getString(R.string.label_details), "note", FieldInfo.TYPE_BUTTON);
                field.setCustomInitializer(new NoteInitializer());
                mFields.add(field);
            }
            
            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            // add folders field
            addFolders();
                
            // tags
            {
                // The key is a content URI rather than a column, so the chosen tags are kept as
                // sub-values under that URI; doSave reads them back with getSubValues.
                mTagsField = new FieldInfo(getString(R.string.label_tags), PIContract.PINotesTags.CONTENT_URI, FieldInfo.TYPE_MULTI_BUTTON);
                mTagsField.setCustomInitializer(new MultiIdValueInitializer()
                {
                    @Override
                    protected String getIdKey()
                    {
                        // Selected items are identified by their "tag_id", the same key doSave
                        // compares against the stored tag rows.
                        return "tag_id";
                    }
                    
                    @Override
                    protected void configureAlert(AlertDialog.Builder builder)
                    {
                        super.configureAlert(builder);
                        
                        // The manage screen uses request code 106; on return, onActivityResult
                        // reloads the tag choices so new or renamed tags appear.
                        builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The dialog can outlive the activity, so a click that arrives
                                // while it is closing does nothing.
                                if (isDestroyed() || isFinishing())
                                {
                                    return;
                                }
                                
                                Intent i = new Intent(NoteEditorActivity.this, TagManagerActivity.class);
                                i.putExtra("mode", 0);
                                startActivityForResult(i, 106);
                            }
                        });
                    }
                    
                    @Override
                    protected void configureEmptyAlert(AlertDialog.Builder builder)
                    {
                        super.configureEmptyAlert(builder);
                        
                        // Shown in place of the list when no tags exist.
                        builder.setMessage(R.string.message_no_tags);
                    }
                });
                mFields.add(mTagsField);
            }
            
            // note_icon
            {
                FieldInfo field = new FieldInfo(getString(R.string.label_icon), "note_icon", FieldInfo.TYPE_BUTTON);
                // The value is stored as a string in "note_icon" and saved unchanged by doSave.
                field.setCustomInitializer(new IconInitializer()); 
                mFields.add(field);
            }
            
            // attachments
            if (values.getAsInteger("voiceNote") == 0)
            {
                // Attachment rows appear only for non-voice notes; new notes get voiceNote 0 in
                // onCreate, so they always show them.
                addAttachments();
            }
            
            // pin-to-date
            if (values.getAsInteger("voiceNote") == 0)
            {
                // The pin-date row likewise appears only for non-voice notes.
                addDates();
            }
            
            mFields.add(new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR));
            
            // sensitivity
            {
                // One choice per label; the label's index is the value stored in "sensitivity", so
                // reordering SENS_LABELS changes what stored numbers mean.
                int count = BaseModel.SENS_LABELS.length;
                ArrayList<ContentValues> list = new ArrayList<ContentValues>(count);
                for (int a = 0; a < count; a++)
                {
                    // Each entry pairs the index a with its label text.
                    addToList(list, a, getString(BaseModel.SENS_LABELS[a]));
                }
                FieldInfo field = new FieldInfo(getString(R.string.label_sensitivity), "sensitivity", FieldInfo.TYPE_BUTTON, list);
                field.setCustomInitializer(new IdValueInitializer());
                mFields.add(field);
            }
            
            // Must run after addFolders has created mFoldersField and the entity carries a
            // calendar_id.
            refreshFolders();
            
            // Fills the tag choices from the tag table, keyed by "tag_id".
            refreshTags();
        }
        
        @Override
        public void notifyDataSetChanged()
        {
            // Only delegates to the base adapter.
            super.notifyDataSetChanged();
        }
        
        /**
         * Folder chooser whose dialog shows the current account and offers to switch account or
         * manage folders.
         */
        IdValueInitializer makeFolderInitializer(Context ctx)
        {
            IdValueInitializer initializer = new IdValueInitializer()
            {
                @Override
                protected void configureAlert(AlertDialog.Builder builder)
                {
                    super.configureAlert(builder);
                    
                    // The title reads as the project label followed by the account name; the span
                    // starts at the space, so only the account part is drawn at 75% size.
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    stringBuilder.append(getString(R.string.label_project));
                    int start = stringBuilder.length();
                    stringBuilder.append(" ");
                    stringBuilder.append(String.format(getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
                    stringBuilder.setSpan(new RelativeSizeSpan(.75f), start, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setTitle(stringBuilder);
                    
                    // Switching account opens the calendar chooser and, once it closes, the folder
                    // chooser, because the old folder list no longer fits the new account; the
                    // table refreshes after the folder choice.
                    builder.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (isDestroyed() || isFinishing())
                            {
                                return;
                            }
                            
                            // A throwaway row view bound to the account field, with index 0, lets
                            // the calendar initializer run without a visible row.
                            ButtonFieldView editor = new ButtonFieldView(NoteEditorAdapter.this);
                            editor.setFieldInfo(mCalendarsField, 0);
                            
                            mCalendarInitializer.onClick(editor, new Runnable()
                            {
                                public void run()
                                {
                                    ButtonFieldView editor = new ButtonFieldView(NoteEditorAdapter.this);
                                    editor.setFieldInfo(mFoldersField, 0);
                                    mFolderInitializer.onClick(editor, new Runnable()
                                    {
                                        public void run()
                                        {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }
                    });
                    
                    // Request code 109 is matched in onActivityResult, which reloads the folder
                    // list after the manager closes.
                    builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (isDestroyed() || isFinishing())
                            {
                                return;
                            }
                            
                            Intent i = new Intent(NoteEditorActivity.this, FolderManagerActivity.class);
                            i.putExtra("mode", 0);
                            startActivityForResult(i, 109);
                        }
                    });
                }
                
            };
            return initializer;
        }
        
        private void addFolders()
        {
            // Folder row writing "folderId"; choices come from refreshFolders, not from a fixed
            // list.
            mFoldersField = new FieldInfo(getString(R.string.label_project), "folderId", FieldInfo.TYPE_BUTTON);
            mFolderInitializer = makeFolderInitializer(NoteEditorActivity.this);
            mFoldersField.setCustomInitializer(mFolderInitializer);
            mFields.add(mFoldersField);
        }
        
        private void addDates()
        {
            // Pin-date row; a "pinDate" of 0 means no date, which is the default onCreate gives
            // new notes.
            FieldInfo field = new FieldInfo(getString(R.string.label_pin_to_date), "pinDate", FieldInfo.TYPE_BUTTON);
            field.setCustomInitializer(new BasicCustomInitializer()
            {
                @Override
                public void init(Object item, final FieldInfo info)
                {
                    ButtonFieldView fieldView = ((ButtonFieldView) item);
                    // Only vertical padding is kept; horizontal padding is set to 0.
                    fieldView.mButton.setPadding(0, fieldView.mPadding, 0, fieldView.mPadding);
                    
                    ContentValues values = fieldView.getModel();
                    // Formats the stored millisecond value for display; the formatter is handed 0
                    // when no date is set.
                    fieldView.mValue.setText(UtilsDate.formatDayTimeOptional(mCtx, values.getAsLong("pinDate")));
                    // Clears any drawables on the value text so the date shows alone.
                    fieldView.mValue.setCompoundDrawables(null, null, null, null);
                }
                
                @Override
                public void onClick(Object item)
                {
                    ButtonFieldView fieldView = ((ButtonFieldView) item);
                    
                    // Unboxing this value assumes "pinDate" is present, as onCreate sets it for
                    // new notes and PROJECTION loads it for existing ones.
                    long date = fieldView.getModel().getAsLong("pinDate");
                    
                    Intent i = new Intent(mCtx, DateTimeSelectionActivity.class);
                    i.putExtra("mode", DateTimeSelectionActivity.MODE_NOTE_EDIT);
                    i.putExtra("date1", date);
                    Time t = new Time();
                    t.set(date);
                    // The picker opens in time mode only for a set date with a non-midnight local
                    // time: 09:30 gives true, 00:00 gives false, and 0 (no date) always gives
                    // false.
                    i.putExtra("time1", date != 0 && (t.hour != 0 || t.minute != 0));
                    // The field key travels as the cookie so the result can be routed back to this
                    // row.
                    i.putExtra("cookie", (String) fieldView.mInfo.mKey);
                    
                    // The 112 result reaches this initializer's onActivityResult through the base
                    // activity's default handling.
                    NoteEditorActivity.this.startActivityForResult(i, 112);
                }
                
                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri subUri)
                {
                    ContentValues values = entity.getEntityValues();
                    
                    long d1 = extras.getLong("date1");
                    boolean t1 = extras.getBoolean("time1");
                    
                    // Without a chosen time the date is truncated, so a day-only pin keeps no hour
                    // or minute.
                    values.put("pinDate", t1 ? d1 : UtilsDate.truncateDate(d1));
                }
            });
            mFields.add(field);
        }
        
        /**
         * Folders belong to the account behind the selected calendar, so this reruns on calendar
         * change, after the folder manager and at construction; failures are only logged, and the
         * old choices stay.
         */
        private void refreshFolders()
        {
            try
            {
                ContentValues values = getEntity().getEntityValues();
                long calendarID = values.getAsLong("calendar_id");
                // Maps calendar_id to its account id and loads that account's folders for the
                // "folderId" key.
                mFoldersField.mExtraValues = refreshFolders(NoteEditorActivity.this, mCalendarAccounts.get(calendarID), "folderId");
            }
            catch (Exception e)
            {
                GardaZaLog.logError("NoteEditorActivity.refreshFolders()", e);
            }
        }
        
        private void refreshTags()
        {
            // Rebuilt after the tag manager closes so its changes appear.
            mTagsField.mExtraValues = refreshTags(getContentResolver(), PIContract.PINotesTags.CONTENT_URI, "tag_id");
        }
        
        /**
         * Returns the display value of the entry whose "rowId" equals the entity's calendar_id, or
         * "" when none matches.
         */
        private String getCurrentCalendarTitle(ArrayList<ContentValues> list)
        {
            String title = "";
            ContentValues values = getEntity().getEntityValues();
            long currentID = values.getAsLong("calendar_id");
            for (ContentValues check : list)
            {
                // The Long is unboxed here, so the values are compared as numbers rather than
                // object references.
                if (check.getAsLong("rowId") == currentID)
                {
                    title = check.getAsString("value");
                    break;
                }
            }
            return title;
        }
        
    }
    
    /**
     * Columns loaded when a note is opened by "rowId"; every field the editor and doSave read
     * comes from this list.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",
        "title",
        "starred",
        "folderId",
        "note",
        "note_icon",
        "calendar_id",
        "voiceNote",
        "sensitivity",
        "pinDate",
    };
    
    /**
     * Used to post the note-text editor launch so it runs after onCreate has returned.
     */
    Handler mHandler;
    Prefs mPrefs;
    
    /**
     * Handles overflow menu choices; 7005 is the id given to the delete item in initAdapter.
     */
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
        return new PopupEngine.BasicMenuListener()
        {
            @Override
            public void itemSelected(int itemID)
            {
                switch (itemID)
                {
                    case 7005:
                    {
                        // Passes mOkCloseRunnable along with the note's values to the delete
                        // action.
                        ActionNote.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                        break;
                    }
                }
            }
            
        };
    }
    
    /**
     * Entity setup runs only on a fresh start; with a saved state, this method adds nothing beyond
     * the base call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mPrefs = Prefs.getInstance(this);
        mHandler = new Handler();
        
        if (savedInstanceState == null)
        {
            ParcelableEntity entity = null;
            
            Intent intent = getIntent();
            if (intent.hasExtra("model"))
            {
                // A caller may pass a full entity; otherwise the note is loaded by "rowId", with 0
                // when the extra is absent.
                entity = (ParcelableEntity) intent.getParcelableExtra("model");
            }
            else
            {
                entity = PIContractUtils.getNote(NoteEditorActivity.this, PROJECTION, intent.getLongExtra("rowId", 0));
            }
            
            // An entity with no values means a new note, so every column doSave reads gets a
            // default here.
            if (entity.getEntityValues().size() == 0) // add
            {
                ContentValues values = entity.getEntityValues();
                values.put("voiceNote", 0);
                values.put("starred", 0);
                values.put("calendar_id", mPrefs.getLong("defaultNoteCalendar"));
                values.put("folderId", 0l);
                values.put("pinDate", 0l);
                values.put("sensitivity", 0);
                
                if (intent.hasExtra("filter"))
                {
                    // A filter string from the caller is applied to the new entity before the
                    // adapter is built.
                    ModelNote.NoteFilter filter = new ModelNote.NoteFilter(intent.getStringExtra("filter"));
                    filter.applyToModel(this, entity);
                }
                
                if (intent.hasExtra("day"))
                {
                    // The day extra is a Julian day; 0 is ignored, so the note stays unpinned.
                    int day = intent.getIntExtra("day", 0);
                    if (day != 0)
                    {
                        values.put("pinDate", UtilsDate.julianDayToDate(day));
                    }
                }
                
                // open the note text editor once idle
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A new note starts in the text editor with empty text; the "note" cookie
                        // routes the 123 result back to the note field.
                        Intent i = new Intent(NoteEditorActivity.this, NoteEditActivity.class);
                        i.putExtra("note", "");
                        i.putExtra("cookie", "note");
                        NoteEditorActivity.this.startActivityForResult(i, 123);
                    }
                });
            }
            else
            {
                // fill in the default calendar if missing
                ContentValues values = entity.getEntityValues();
                // Loaded notes missing a calendar fall back to the saved default, so verify and
                // doSave can read calendar_id.
                if (!values.containsKey("calendar_id"))
                {
                    values.put("calendar_id", mPrefs.getLong("defaultNoteCalendar"));
                }
            }
                
            // The snapshot is taken after the adapter is built, so it includes any values set
            // during construction; doSave compares against it.
            initAdapter(entity);
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }
    
    @Override
    protected void initAdapter(ParcelableEntity entity)
    {
        // The adapter must exist before initViews binds the views to it.
        mAdapter = new NoteEditorAdapter(entity);
        initViews();
        
        if (isNew())
        {
            // New notes get no menu, since there is nothing to delete yet.
            mActionBar.hideMenu();
            mActionBar.setTitle(getString(R.string.new_note_lbl));
        }
        else
        {
            mActionBar.setMenu(new int[] { R.string.menu_delete }, new int[] { 7005 });
            mActionBar.setTitle(getString(R.string.edit_note_lbl));
        }
        
        // For existing notes the keyboard stays hidden on phones, and tablets resize the layout
        // around it instead.
        if (!isNew())
        {
            if (!Utils.isTablet(this))
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            else
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }
    
    /**
     * Rejects a save when the chosen calendar is not visible by returning the negated warning
     * string id; 0 means the entity passed.
     */
    @Override
    protected int verify(ParcelableEntity entity)
    {
        if (PIContractUtils.isCalendarVisible(this, entity.getEntityValues().getAsLong("calendar_id")) == false)
        {
            return -R.string.warning_account_invisible;
        }
        return 0;
    }
    
    @Override
    protected void onActivityResult(int action, int rc, Intent intent)
    {
        // 106 and 109 come from the tag and folder managers; every other code, including 112 and
        // 123, goes to the base class.
        switch (action)
        {
            case 106:
            {
                ((NoteEditorAdapter) mAdapter).refreshTags();
                break;
            }
            
            case 109:
            {
                ((NoteEditorAdapter) mAdapter).refreshFolders();
                break;
            }
            
            default:
            {
                super.onActivityResult(action, rc, intent);
                break;
            }
        }
    }
    
    /**
     * Writes the note row and then its tags and attachments. It always returns true, even when
     * child writes fail, because those failures are only logged.
     */
    @Override
    protected boolean doSave(ParcelableEntity entity)
    {
        ContentValues values = entity.getEntityValues();
        ContentValues savedValues = new ContentValues();
        
        ContentResolver resolver = getContentResolver();
        
        boolean forceUpdate = false;
        
        // moving an existing note to another calendar deletes it and saves it again as a new note
        if (mInitialEntity.getEntityValues().getAsLong("calendar_id").longValue() != values.getAsLong("calendar_id").longValue()) // changed accounts
        {
            // A new note has no "_id" yet, so there is nothing to delete and forceUpdate stays
            // false.
            Object oldNoteID = values.get("_id");
            if (oldNoteID != null) // no need to do all this for new note
            {
                // delete the old note
                Uri.Builder builder = PIContract.PINotes.CONTENT_URI.buildUpon();
                Uri uri = builder.appendPath(values.getAsString("_id")).build();
                resolver.delete(uri, null, null);
                
                // force next save to create new version of note + attachments
                values.putNull("_id"); 
                // With "_id" cleared, the insert path below runs, and forceUpdate makes unchanged
                // voice attachments be rewritten against the new note id.
                forceUpdate = true;
            }
        }
        
        String title = values.getAsString("title");
        String note = values.getAsString("note");
        // An empty or blank title is derived from the note text. For example, "Buy milk\nand eggs"
        // fits in 30 characters, then is cut at the newline into "Buy milk...". A 40-character
        // line without a newline becomes its first 30 characters plus "...".
        if (TextUtils.isEmpty(UtilsText.trim(title)) && !TextUtils.isEmpty(note))
        {
            String formatted = UtilsText.formatCS(note).toString();
            title = formatted.length() > 30 
                    ? formatted.substring(0, 30) + "..."
                    : formatted;
            int index = title.indexOf("\n");
            if (index != -1)
            {
                // A newline inside the first 30 characters wins over the length cut, so the title
                // always ends with "..." after the first line.
                title = title.substring(0, index) + "...";
            }
        }
        else
        {
            // A blank title with an empty note also lands here, so the saved title is just the
            // trimmed value.
            title = UtilsText.trim(title);
        }
        
        // Only these columns are written; "_id" is left out, so the row id comes from the insert
        // or the URI.
        savedValues.put("title", title);
        savedValues.put("starred", values.getAsInteger("starred"));
        savedValues.put("calendar_id", values.getAsLong("calendar_id"));
        savedValues.put("folderId", values.getAsLong("folderId"));
        
        savedValues.put("note_icon", values.getAsString("note_icon"));
        savedValues.put("note", note);
        savedValues.put("voiceNote", values.getAsInteger("voiceNote"));
        savedValues.put("sensitivity", values.getAsInteger("sensitivity"));
        savedValues.put("pinDate", values.getAsLong("pinDate"));
        
        String noteID = null;
        if (values.get("_id") == null)
        {
            // The new row id is the last segment of the URI returned by the insert; a null URI
            // leaves noteID null, and all child writes are skipped.
            Uri uri = resolver.insert(PIContract.PINotes.CONTENT_URI, savedValues); 
            if (uri != null)
            {
                noteID = uri.getLastPathSegment();
            }
        }
        else
        {
            noteID = values.getAsString("_id");
            Uri.Builder builder = PIContract.PINotes.CONTENT_URI.buildUpon();
            Uri uri = builder.appendPath(noteID).build();
            resolver.update(uri, savedValues, null, null);
        }
        
        if (noteID != null)
        {
            final String BASE_ERROR = "NoteEditorActivity.doSave() ";
            
            // Tag and attachment operations share one list and are applied in a single applyBatch
            // call.
            ArrayList<ContentProviderOperation> tagOperations = new ArrayList<ContentProviderOperation>();

            // delete removed tags; add added tags
            try
            {
                // Each stored tag found in the chosen list is dropped from newTags, and each one
                // not found gets a delete; afterwards, newTags holds only the tags to insert.
                ArrayList<ContentValues> newTags = entity.getSubValues(PIContract.PINotesTags.CONTENT_URI);
                String rowTagsWhere = "note_id=" + noteID;
                String[] rowTagsProjection = new String[] { "tag_id", };
                // The sort order does not affect the result, since every stored row is checked
                // against the whole chosen list.
                Cursor oldTagsCursor = resolver.query(PIContract.PINotesTags.CONTENT_URI, rowTagsProjection, rowTagsWhere, null, "tag_title COLLATE NOCASE");
                if (oldTagsCursor != null)
                {
                    if (oldTagsCursor.moveToFirst())
                    {
                        do
                        {
                            Long tagID = oldTagsCursor.getLong(0);
                            ContentValues keptTag = null;
                            for (ContentValues tagValues : newTags)
                            {
                                if (tagID.equals(tagValues.getAsLong("tag_id")))
                                {
                                    keptTag = tagValues;
                                    break;
                                }
                            }
                            if (keptTag != null)
                            {
                                newTags.remove(keptTag);
                            }
                            else // needs to be deleted
                            {
                                tagOperations.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
                                        .withSelection("tag_id=" + tagID + " AND note_id=" + noteID, null).build());
                            }
                        }
                        while (oldTagsCursor.moveToNext()); 
                    }
                    
                    oldTagsCursor.close();
                }
                
                // add new tags
                for (ContentValues tagValues : newTags)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("tag_id", tagValues.getAsLong("tag_id"));
                    cv.put("note_id", noteID);
                    
                    tagOperations.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(cv).build());
                }
            }
            catch (Exception e)
            {
                // A tag failure is logged, and the attachment step still runs.
                GardaZaLog.logError("PIA3", BASE_ERROR + "tags", e);
            }
            
            // delete removed attachments; add added attachments
            try
            {
                // voice attachment
                if (values.getAsInteger("voiceNote") == 1)
                {
                    // Voice notes are reconciled here against the initial snapshot; other notes go
                    // through saveAttachments.
                    ArrayList<ContentValues> attachValues = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
                    
                    ArrayList<ContentValues> initialAttachValues = mInitialEntity.getSubValues(PIContract.PIAttachments.CONTENT_URI); 
                    for (ContentValues values2 : initialAttachValues)
                    {
                        // Entries without an "_id" were never stored, so they have no row to
                        // delete or update.
                        if (!values2.containsKey("_id"))
                        {
                            continue;
                        }
                        
                        Uri uri = Uri.withAppendedPath(PIContract.PIAttachments.CONTENT_URI, values2.getAsString("_id"));
                        ContentValues check = Utils.getById(attachValues, values2.getAsLong("_id"));
                        if (check == null)
                        {
                            // An attachment that was stored but is no longer in the current list
                            // is deleted.
                            tagOperations.add(ContentProviderOperation.newDelete(uri).build());
                            continue;
                        }
                        // Unchanged attachments are skipped unless the note moved accounts and
                        // needs its attachments rewritten.
                        if (!forceUpdate && values2.equals(check))
                        {
                            continue;
                        }
                        // "_id" and "dirty" are removed before the update, and account and parent
                        // are set to the current calendar's account and the note id.
                        check.remove("_id");
                        check.remove("dirty");
                        check.put("account_id", ((NoteEditorAdapter) mAdapter).mCalendarAccounts.get(values.getAsLong("calendar_id")));
                        check.put("parent_id", noteID);
                        tagOperations.add(ContentProviderOperation.newUpdate(uri).withValues(check).build());
                        // Removing the updated entry leaves only new attachments in the list for
                        // the insert loop below.
                        attachValues.remove(check);
                    }
                    for (ContentValues newAttach : attachValues)
                    {
                        // Entries still carrying an "_id" were skipped as unchanged above and are
                        // not inserted again.
                        if (newAttach.get("_id") == null)
                        {
                            newAttach.put("account_id", ((NoteEditorAdapter) mAdapter).mCalendarAccounts.get(values.getAsLong("calendar_id")));
                            newAttach.put("parent_id", noteID);
                            tagOperations.add(ContentProviderOperation.newInsert(PIContract.PIAttachments.CONTENT_URI).withValues(newAttach).build());
                        }
                    }
                }
                else
                {
                    // note attachments
                    saveAttachments(resolver, entity.getSubValues(PIContract.PIAttachments.CONTENT_URI), noteID, 1, forceUpdate, 
                            ((NoteEditorAdapter) mAdapter).mCalendarAccounts.get(values.getAsLong("calendar_id")), 
                            tagOperations);
                }
            }
            catch (Exception e)
            {
                GardaZaLog.logError("PIA3", BASE_ERROR + "attachments", e);
            }
            
            try
            {
                // All queued operations go to the "com.gardaza.data" authority together; a failure
                // is logged, and the note row already written stays.
                resolver.applyBatch("com.gardaza.data", tagOperations);
            }
            catch (Exception e)
            {
                GardaZaLog.logError("PIA3", "", e);
            }
            finally
            {
                // Runs whether the batch succeeds or fails.
                ModelNote.resetAttachments();
            }
        }
        
        // The sync is triggered on every save, whether or not noteID was obtained.
        Sync.triggerSync(this, "account_type!=0");
        
        return true;
    }

}
