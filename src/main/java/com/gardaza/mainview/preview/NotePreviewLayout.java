/*
 * Builds the preview panel for one note and handles its playback and menu actions. setModel reads
 * extra columns for the note, then fills the title, note, folder, tags, attachments and
 * sensitivity rows, and for voice notes wires a play/pause button and seek bar to the Audio
 * broadcasts. getInstance runs init before setModel. mPlaybackActive, mNoteUri and mDuration are
 * shared by the button, the seek bar and two broadcast receivers; play registers
 * mPlaybackReceiver, while stop or a finish broadcast unregisters it. Menu ids chosen in the
 * fields come back through itemSelected, which runs note actions or hands other ids to
 * mSetFieldMenu.
 */
package com.gardaza.mainview.preview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionNote;
import com.gardaza.audio.Audio;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelNote;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.HashMap;

public class NotePreviewLayout extends BasePreviewLayout {

    /**
     * Edge length of each tag icon before scaling; addTags converts it with Utils.scale and then
     * multiplies by mScale.
     */
    private static final int TAG_SIZE = 20;

    ModelNote mModel;
    /**
     * Holds the columns read from the provider for this note (note text, sensitivity, calendar_id)
     * plus the attachment sub-values; addNote, addSensitivity and itemSelected all read from it.
     */
    ParcelableEntity mExtraFields;
    /**
     * Answers the submenu queries and handles every menu id that itemSelected does not switch on
     * itself.
     */
    ActionMenu.SetFieldMenuListener mSetFieldMenu;
    /**
     * Set only for voice notes; compared against the uri in playback report broadcasts and passed
     * to Audio.play.
     */
    String mNoteUri;
    /**
     * Used both as the seek bar maximum and as the text shown in textInfo while idle at position
     * zero.
     */
    int mDuration;
    /**
     * Decides whether the play/pause button starts or stops audio, and whether textInfo shows
     * position or total length.
     */
    boolean mPlaybackActive = false;

    public NotePreviewLayout(Context context) {
        super(context);
    }

    public NotePreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotePreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        super.init();

        ThemePrefs prefs = ThemePrefs.getInstance(getContext());

        findViewById(R.id.btnPlayPause).setBackgroundDrawable(prefs.getButtonBg());
        findViewById(R.id.separatorPlayback).setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_SEPARATORS));

        // Text size for playback.
        setTextSize(R.id.textInfo, mScale);

        // Text formatting.
        initFields(new int[] {R.id.fieldTitle, R.id.fieldNote, R.id.fieldFolder, R.id.fieldTags,
                R.id.fieldAttachments, R.id.fieldSensitivity});
    }

    public void setModel(ModelNote model) {
        Context ctx = getContext();
        mModel = model;

        // The cast means this view must live in an Activity context.
        mSetFieldMenu = new ActionMenu.SetFieldMenuListener(((Activity)ctx), mModel);

        // Only these four columns are fetched for the note id; later code reads them through
        // getEntityValues.
        mExtraFields = PIContractUtils.getNote(ctx, new String[] {
                "_id", "note", "sensitivity", "calendar_id"}, mModel.mId);

        // Title.
        SpannableStringBuilder titleText = new SpannableStringBuilder();
        if (mModel.isStarred()) {
            // Use a space as a placeholder for the drawable.
            titleText.append(" ");
            // The span covers the single placeholder space, so the star drawable is drawn in place
            // of that character.
            titleText.setSpan(new ImageSpan(mStarred,
                    ImageSpan.ALIGN_BASELINE), titleText.length()-1,
                    titleText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        titleText.append(UtilsText.emojiToString(mModel.mIcon));
        titleText.append(UtilsText.emojiToString(mModel.mTagIcon));
        // Remembers where the title itself starts, so bold covers only the title while the 1.3
        // size covers star and icons too; with a star and two empty icon strings, titleLen is 1
        // and bold starts at index 1.
        int titleLen = titleText.length();
        titleText.append(mModel.getTitle());
        titleText.setSpan(new RelativeSizeSpan(1.3f), 0, titleText.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new StyleSpan(Typeface.BOLD), titleLen, titleText.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Text menu items.
        ContentResolver cr = ctx.getContentResolver();
        // Labels and ids are matched by position, with zeros at the same slots in both arrays; the
        // star label flips with the current state while id 7014 always toggles.
        setupField(R.id.fieldTitle, null, titleText,
                new int[] { mModel.isStarred() ? R.string.menu_set_starred_off :
                            R.string.menu_set_starred_on,
                        0,
                        R.string.menu_edit_title, R.string.menu_edit_account,
                        R.string.menu_set_tags, 0,
                        R.string.menu_set_field, R.string.menu_pin_to_date },
                new int[] { 7014,
                        0,
                        4000, 4009,
                        1507, 0,
                        1517, 5011 });
        View fieldTitle = findViewById(R.id.fieldTitle);

        // Set the color according to calendar. If not set, then use the note's color.
        try {
            // A zero result falls back to the note's own color; any exception, including one while
            // reading calendar_id, is only logged and the title keeps its default color.
            int color = appendCalendarInfo(cr, titleText,
                    mExtraFields.getEntityValues().getAsLong("calendar_id"));
            if (color == 0) {
                color = mModel.getColor();
            }
            ((TextView)fieldTitle.findViewById(R.id.textValue)).setTextColor(color);
        } catch (Exception e) {
            Log.d("PIA3", "NotePreviewLayout.setModel()", e);
        }

        // Playback controls.
        View containerPlayback = findViewById(R.id.containerPlayback);
        if (mModel.isVoiceNote()) {
            mNoteUri = mModel.getVoiceAttachmentUri(ctx);
            // The duration sets the seek bar range, so seek positions, the progress broadcast
            // index and the start position given to Audio.play share one unit.
            mDuration = Audio.getDuration(ctx, mNoteUri);

            containerPlayback.setVisibility(View.VISIBLE);
            containerPlayback.findViewById(R.id.btnPlayPause).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlaybackActive) {
                        stop();
                    } else {
                        play();
                    }
                }
            });
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
            seekBar.setMax(mDuration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Remembers whether audio was playing when a drag started, so dragging pauses it
                // and releasing resumes from the new seek position, which play reads from the seek
                // bar.
                boolean mPlaybackWasActive;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mPlaybackWasActive) {
                        play();
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mPlaybackWasActive = mPlaybackActive;
                    if (mPlaybackActive) {
                        stop();
                    }
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for user drags and for broadcast progress updates alike, keeping
                    // textInfo in step.
                    updateInfo();
                }
            });

            // Check whether this note's audio is already playing.
            ctx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This receiver is one-shot: it removes itself on the first report, whether or
                    // not the report concerns this note.
                    context.unregisterReceiver(this);

                    // A matching uri means this note is already playing, so the view switches to
                    // playing mode and subscribes to progress and finish events as play does.
                    if (intent.hasExtra("uri") && intent.getStringExtra("uri").equals(mNoteUri)) {
                        setPlaybackMode(true);
                        IntentFilter f = new IntentFilter("com.gardaza.audio.Audio.ACTION_PLAYBACK_PROGRESS");
                        f.addAction("com.gardaza.audio.Audio.ACTION_PLAYBACK_FINISH");
                        getContext().registerReceiver(mPlaybackReceiver, f);
                    }
                }
            }, new IntentFilter("com.gardaza.audio.Audio.ACTION_PLAYBACK_REPORT"));
            // The report receiver must be registered before this request, or the reply could be
            // missed.
            Audio.reportPlayback(ctx);
            // Shows the idle state until a matching report, if any, switches it to playing.
            setPlaybackMode(false);
        } else {
            containerPlayback.setVisibility(View.GONE);
        }

        // Each add method hides its row first and shows it again only when there is data, so a row
        // left from an earlier model is not shown.
        addNote();
        addFolder();
        addTags();
        addAttachments(R.id.fieldAttachments,
                mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));
        addSensitivity();
    }

    private void addNote() {
        String note = mExtraFields.getEntityValues().getAsString("note");
        hideField(R.id.fieldNote);

        if (!TextUtils.isEmpty(note)) {
            // Links are detected on the formatted text, so the spans survive into the field.
            SpannableString text = new SpannableString(UtilsText.formatCS(note));
            Linkify.addLinks(text, Linkify.ALL);
            View field = setupField(R.id.fieldNote, null, text,
                    new int[] { R.string.menu_edit_note, R.string.menu_copy_note },
                    new int[] { 4013, 4027 });

            // Align the menu button to the top.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    field.findViewById(R.id.btnMenu).getLayoutParams();
            // Passing 0 removes the bottom alignment so the menu button sits at the top of a
            // multi-line note.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    private void addFolder() {
        hideField(R.id.fieldFolder);

        // A folder id of 0 means no folder; the row click opens folder editing directly instead of
        // a menu.
        if (mModel.getFolderId() != 0) {
            setupField(R.id.fieldFolder, getContext().getString(R.string.label_project),
                    mModel.getFolderTitle(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionNote.editFolder((Activity) getContext(), mModel);
                }
            });
            setFieldIcon(R.id.fieldFolder, R.drawable.icon_folder);
        }
    }

    private void addTags() {
        hideField(R.id.fieldTags);
        Context ctx = getContext();

        HashMap<Long, ItemTagDetail.TagInfo> tagMap = new HashMap<Long, ItemTagDetail.TagInfo>();
        // Fills the map keyed by tag id; the HashMap gives no fixed order, so tag lines may appear
        // in any order.
        ItemTagDetail.loadNoteTagDetails(ctx, mModel.mId, tagMap);

        if (tagMap.size() != 0) {
            SpannableStringBuilder tagSb = new SpannableStringBuilder();
            ThemePrefs prefs = ThemePrefs.getInstance(ctx);
            // For example, if Utils.scale returns 40 and mScale is 1.5, each icon is bounded to 60
            // by 60.
            int tagSize = (int)(Utils.scale(ctx, TAG_SIZE) * mScale);

            for (ItemTagDetail.TagInfo taginfo : tagMap.values()) {
                int color = taginfo.mColor;
                // Only an exact match with the main background is adjusted; black contrast becomes
                // 0xff222222, white becomes 0xffeeeeee, and any other contrast color is used as it
                // is.
                if (color == prefs.getColor(ThemePrefs.COLOR_BG_MAIN)) {
                    // make the tag visible if color is same as background

                    int n = Utils.getContrastColor(color);
                    if (n == Color.BLACK) {
                        n = 0xff222222;
                    } else if (n == Color.WHITE) {
                        n = 0xffeeeeee;
                    }
                    color = n;
                }

                Drawable tagIcon = new FilteredDrawable(ctx, R.drawable.icon_tag);
                tagIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                tagIcon.setBounds(0, 0, tagSize, tagSize);

                // Tags are separated by newlines with none before the first; for tags "A" and "B"
                // the text is " A\n B" with icon spans on indexes 0 and 3.
                if (tagSb.length() != 0) {
                    tagSb.append("\n");
                }
                tagSb.append(" ");

                tagSb.setSpan(new ImageSpan(tagIcon, ImageSpan.ALIGN_BASELINE), tagSb.length() - 1,
                        tagSb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tagSb.append(taginfo.mTitle);
            }

            setupField(R.id.fieldTags, null, tagSb,
                    new int[] { R.string.menu_edit_tags, R.string.menu_remove_tags },
                    new int[] { 6003, 4014 });
        }
    }

    private void addSensitivity() {
        hideField(R.id.fieldSensitivity);
        // A missing row, missing values or a missing sensitivity column leaves the row hidden.
        if (mExtraFields == null || mExtraFields.getEntityValues() == null ||
                !mExtraFields.getEntityValues().containsKey("sensitivity")) {
            return;
        }

        int sensitivity = mExtraFields.getEntityValues().getAsInteger("sensitivity");

        // Zero and out-of-range values show nothing; for example, with four labels only values 1
        // to 3 display.
        if (sensitivity > 0 && sensitivity < BaseModel.SENS_LABELS.length) {
            Context ctx = getContext();
            setupField(R.id.fieldSensitivity, null,
                    getSpannableFieldData(ctx, R.string.label_sensitivity,
                            ctx.getString(BaseModel.SENS_LABELS[sensitivity])), 0, 0, null);
        }
    }

    private void play() {
        setPlaybackMode(true);
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);

        IntentFilter f = new IntentFilter("com.gardaza.audio.Audio.ACTION_PLAYBACK_PROGRESS");
        f.addAction("com.gardaza.audio.Audio.ACTION_PLAYBACK_FINISH");
        // The receiver is registered before playback starts so the first progress event is not
        // lost.
        getContext().registerReceiver(mPlaybackReceiver, f);

        // Playback starts from wherever the seek bar currently sits, which is how a drag chooses
        // the resume point.
        Audio.play(getContext(), mNoteUri, seekBar.getProgress());
    }

    private void stop() {
        Context ctx = getContext();
        try {
            // Unregistering throws when the receiver is not registered, for example after a finish
            // broadcast already removed it, so the error is ignored.
            ctx.unregisterReceiver(mPlaybackReceiver);
        } catch (Exception ignored) { }
        Audio.stop(ctx);

        setPlaybackMode(false);
    }

    /**
     * Public so the report receiver can switch the button when this note is found already playing.
     */
    public void setPlaybackMode(boolean isOn) {
        ((ImageButton)findViewById(R.id.btnPlayPause)).setImageResource(isOn ?
                R.drawable.btn_pause : R.drawable.btn_play);
        mPlaybackActive = isOn;
        updateInfo();
    }

    private void updateInfo() {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        TextView info = (TextView)findViewById(R.id.textInfo);

        // While playing, or after a seek away from zero, the current position is shown; idle at
        // position zero shows the total length.
        if (mPlaybackActive || seekBar.getProgress() != 0) {
            info.setText(Utils.formatDuration(seekBar.getProgress()));
        } else {
            info.setText(Utils.formatDuration(mDuration));
        }
    }

    BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);

            // On finish, setPlaybackMode first updates textInfo with the old position, then
            // setProgress(0) triggers onProgressChanged, which shows the full duration again.
            if ("com.gardaza.audio.Audio.ACTION_PLAYBACK_FINISH".equals(intent.getAction())) {
                context.unregisterReceiver(this);
                setPlaybackMode(false);
                seekBar.setProgress(0);
            } else if ("com.gardaza.audio.Audio.ACTION_PLAYBACK_PROGRESS".equals(intent.getAction())) {
                // A progress event without an index moves the seek bar back to 0.
                seekBar.setProgress(intent.getIntExtra("index", 0));
            }
        }
    };

    /**
     * init must run before setModel, since setModel relies on the views and formatting set up
     * there.
     */
    public static NotePreviewLayout getInstance(LayoutInflater inflater, ModelNote model) {
        NotePreviewLayout preview = (NotePreviewLayout)inflater.inflate(
                R.layout.preview_note, null);
        preview.init();
        preview.setModel(model);
        return preview;
    }

    @Override
    public void configureToolbar(BiDirToolbar toolbar) {
        // Delete exits the preview only through the callback that ActionNote.delete runs.
        toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionNote.delete(ItemPreviewContainerNew.getPopupWrapper((Activity) getContext()),
                        mModel, new Runnable() {
                    @Override
                    public void run() {
                        ItemPreviewContainerNew.exitPreview((Activity) getContext(), mModel);
                    }
                });
            }
        });

        toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy, then leave the preview when shown in the main activity.
                ActionNote.copy((Activity) getContext(), mModel);
                // Leaving the preview after a copy happens only when the host is MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity)getContext()).exitPreviewDelayed();
                }
            }
        });

        toolbar.addButton(R.drawable.btn_send, R.string.button_send, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionNote.send((Activity) getContext(), mModel);
            }
        });
    }

    @Override
    public boolean hasSubmenu(int menuId) {
        // Submenu queries for the set-field menu are answered entirely by mSetFieldMenu.
        return mSetFieldMenu.hasSubmenu(menuId);
    }

    @Override
    public int[] getSubmenuValues(int menuId) {
        return mSetFieldMenu.getSubmenuValues(menuId);
    }

    @Override
    public CharSequence[] getSubmenuLabels(int menuId) {
        return mSetFieldMenu.getSubmenuLabels(menuId);
    }

    @Override
    public void itemSelected(int id) {
        Activity ctx = (Activity)getContext();

        // These ids match the ones given to setupField; ids not listed, such as 1507 and 1517 from
        // the title menu, reach mSetFieldMenu through the default branch.
        switch (id) {
            case 4027:
                // Copies the raw note text from the provider values, not the formatted, linkified
                // text shown in the field.
                Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(ctx),
                        mExtraFields.getEntityValues().getAsString("note"));
                break;

            case 4014:
                ActionNote.deleteTags(ctx, mModel);
                break;

            case 4009:
                ActionNote.editAccount(ctx, mModel);
                break;

            case 4018:
                ActionNote.editAttachments(ctx, mModel);
                break;

            case 4019:
                ActionNote.editFolder(ctx, mModel);
                break;

            case 4013:
                ActionNote.editNote(ctx, mModel);
                break;

            case 6003:
                ActionNote.editTags(ctx, mModel);
                break;

            case 4000:
                ActionNote.editTitle(ctx, mModel);
                break;

            case 5011:
                ActionNote.pin(ctx, mModel);
                break;

            case 7014:
                ActionNote.toggleStarred(ctx, mModel);
                break;

            default:
                mSetFieldMenu.itemSelected(id);
                break;
        }
    }
}
