/*
 * Binds one note into a list row: init sets text sizes, button backgrounds and check-icon scale,
 * and setNote fills the title, a date or time line, folder, tags, attachment icon, a voice play
 * box and a completion check box. The row has two modes, chosen by whether setAdapter was called
 * before setNote. With an adapter it shows the pinned day's date and, for voice notes, a play
 * button that asks the adapter to toggle playback and then refreshes the play or pause image.
 * Without one it shows the pin's time of day instead. The title and time builders and the Time
 * object are reused on every bind.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.Time;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.actions.ActionNote;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelNote;
import com.gardaza.mainview.note.NoteListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NoteListItem extends BaseListItem {
  /**
   * Five slots for tag colour dots when a note has several tags; the array length caps how many
   * dots appear before the more indicator.
   */
  static final int[] ICON_IDS = {
    R.id.iconTag1,
    R.id.iconTag2,
    R.id.iconTag3,
    R.id.iconTag4,
    R.id.iconTag5
  };
  /**
   * Null until setAdapter is called; setNote reads it to pick the adapter mode, so setAdapter must
   * come first.
   */
  NoteListAdapter mAdapter;
  /**
   * Kept as a field because the play listener reads it at click time, so a recycled row uses the
   * URI of its latest note.
   */
  String mAttachmentUri;
  ModelNote mModel;
  Time mTime = new Time();

  public NoteListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoteListItem(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);
  }

  @Override public void init(float textSize) {
    init(textSize, false);
  }

  public void init(float textSize, boolean darkIcon) {
    super.init(textSize);

    ThemePrefs themePrefs = ThemePrefs.getInstance(getContext());

    Button button = (Button) findViewById(R.id.checkButton);
    button.setBackgroundDrawable(themePrefs.getButtonBg());
    button = (Button) findViewById(R.id.playButton);
    button.setBackgroundDrawable(themePrefs.getButtonBg());

    // The widest possible time string on two lines sizes this placeholder, so it reserves the
    // widest time's space while it is INVISIBLE and keeps the column aligned across rows.
    TextView longest = (TextView) findViewById(R.id.leftTimePlaceholder);
    String s = UtilsDate.getLongestTime(mIs24, false);
    longest.setText(s + "\n" + s);

    setTextSize(R.id.textTitle, textSize, darkIcon);
    setTextSize(R.id.textDateTime, textSize);
    setTextSize(R.id.textFolderName, textSize);
    setTextSize(R.id.textSingleTagName, textSize);
    setTextSize(R.id.leftTimePlaceholder, textSize);
    setTextSize(R.id.textTime, textSize);

    setMinSize(R.id.content, textSize);

    // Check images are only shrunk: a size of 0.8 scales them to 80%, while 1 or more leaves them
    // at natural size.
    if (textSize < 1) {
      findViewById(R.id.imageCheckOuter).setScaleX(textSize);
      findViewById(R.id.imageCheckOuter).setScaleY(textSize);
      findViewById(R.id.imageCheckInner).setScaleX(textSize);
      findViewById(R.id.imageCheckInner).setScaleY(textSize);
      findViewById(R.id.imageCheckBg).setScaleX(textSize);
      findViewById(R.id.imageCheckBg).setScaleY(textSize);
      findViewById(R.id.imageCheckCheck).setScaleX(textSize);
      findViewById(R.id.imageCheckCheck).setScaleY(textSize);
    }

    ((TextView) findViewById(R.id.textTitle)).setSingleLine(false);
    ((TextView) findViewById(R.id.textTitle)).setMaxLines(Integer.MAX_VALUE);
  }

  public void setAdapter(NoteListAdapter adapter) {
    mAdapter = adapter;
  }

  public void setNote(final ModelNote model, int bgColor, int iconTextColor,
      Set<Long> itemTagIds, HashMap<Long, ItemTagDetail.TagInfo> tagMap) {
    mModel = model;

    Context context = getContext();

    // A value of 2 shows a left badge in the note's colour, 0 makes the note's colour the row
    // background, and any other value uses the passed bgColor.
    int colorPrefs = Prefs.getInstance(context).getInt("NoteColor");

    View v = findViewById(R.id.leftBadgePlaceholder);
    v.setVisibility(colorPrefs == 2 ? VISIBLE : GONE);
    v = findViewById(R.id.leftBadge);
    v.setVisibility(colorPrefs == 2 ? VISIBLE : GONE);

    int color = model.getColor();

    if (colorPrefs == 2) {
      v.setBackgroundColor(color);
    }

    int textColor = getTextColor(colorPrefs, bgColor, color);
    // Light icons when the text lightness matches the theme's, dark icons otherwise
    boolean darkIcon = Utils.isLight(textColor);
    if ((!ThemePrefs.getInstance(context).isLight() && !darkIcon)
        || (ThemePrefs.getInstance(context).isLight() && darkIcon)) {
      darkIcon = false;
    } else {
      darkIcon = true;
    }

    mBgColor = colorPrefs == 0 ? color : bgColor;

    TextView v2 = ((TextView) findViewById(R.id.textTitle));
    mBuilderTitle.clear();
    mBuilderTitle.clearSpans();
    // A single space is appended and replaced by the star drawable through an ImageSpan, so the
    // star sits before the emoji icons and title.
    if (model.isStarred()) {
      mBuilderTitle.append(" ");
      int pos = mBuilderTitle.length() - 1;
      mBuilderTitle.setSpan(new ImageSpan(mStarred, DynamicDrawableSpan.ALIGN_BASELINE), pos,
          mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
    mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
    mBuilderTitle.append(model.mTitle);

    // Copied into a SpannedString because mBuilderTitle is cleared and refilled on the next bind.
    v2.setText(new SpannedString(mBuilderTitle));
    v2.setTextColor(textColor);

    v2 = ((TextView) findViewById(R.id.textDateTime));
    TextView timeView = ((TextView) findViewById(R.id.textTime));
    // Adapter mode shows the pinned day's date line and hides the time column; the other branch
    // shows only the pin's time of day.
    if (mAdapter != null) {
      timeView.setVisibility(GONE);
      findViewById(R.id.leftTimePlaceholder).setVisibility(GONE);
      if (model.getPinDay() != 0) {
        v2.setTextColor(textColor);
        v2.setVisibility(VISIBLE);
        prepareDateTime(context, model);
        v2.setText(new SpannedString(mBuilderTime));
      } else {
        v2.setVisibility(GONE);
      }
    } else {
      v2.setVisibility(GONE);

      mTime.set(model.getPinDate());
      // A pin at exactly midnight counts as having no time, so both the time view and its
      // placeholder are hidden.
      if (mTime.hour != 0 || mTime.minute != 0) {
        timeView.setTextColor(textColor);
        timeView.setVisibility(VISIBLE);
        findViewById(R.id.leftTimePlaceholder).setVisibility(INVISIBLE);
        // Minutes since midnight, e.g. 14:30 gives 14 * 60 + 30 = 870.
        int duration = mTime.hour * 60 + mTime.minute;
        prepareTime(context, duration);
        // If formatting left the builder empty, both views are hidden rather than showing a blank
        // time.
        if (mBuilderTime.length() != 0) {
          timeView.setText(new SpannedString(mBuilderTime));
        } else {
          timeView.setVisibility(GONE);
          findViewById(R.id.leftTimePlaceholder).setVisibility(GONE);
        }
      } else {
        timeView.setVisibility(GONE);
        findViewById(R.id.leftTimePlaceholder).setVisibility(GONE);
      }
    }

    if (model.mFolderTitle != null) {
      ((TextView) findViewById(R.id.textFolderName)).setText(model.mFolderTitle);
      ((TextView) findViewById(R.id.textFolderName)).setTextColor(textColor);
      ((ImageView) findViewById(R.id.iconFolder)).setColorFilter(darkIcon
          ? mIconBlackColor
          : mIconWhiteColor);
      findViewById(R.id.containerFolder).setVisibility(VISIBLE);
    } else {
      findViewById(R.id.containerFolder).setVisibility(GONE);
    }

    // tagMap must hold an entry for every id in itemTagIds, since each lookup is dereferenced
    // directly.
    if (itemTagIds != null && itemTagIds.size() != 0) {
      ItemTagDetail.TagInfo t;

      findViewById(R.id.containerTags).setVisibility(VISIBLE);
      findViewById(R.id.containerTagSingle).setVisibility(itemTagIds.size() == 1 ? VISIBLE : GONE);
      findViewById(R.id.containerTagMultiple).setVisibility(
          itemTagIds.size() > 1 ? VISIBLE : GONE);

      if (itemTagIds.size() != 1) {
        Iterator<Long> iterator = itemTagIds.iterator();

        // Dots are filled in the set's iteration order: 3 tags show dots 1 to 3 and hide 4 and 5;
        // 7 tags fill all five and leave two for the more indicator.
        for (int i = 0; i < ICON_IDS.length; i++) {
          ImageView iv = (ImageView) findViewById(ICON_IDS[i]);
          iv.setVisibility(iterator.hasNext() ? VISIBLE : GONE);
          if (iterator.hasNext()) {
            t = tagMap.get(iterator.next());
            iv.setColorFilter(t.mColor);
          }
        }

        // Visible only when the set still has ids after all five dots are filled.
        findViewById(R.id.iconTagMore).setVisibility(iterator.hasNext() ? VISIBLE : GONE);
      } else {
        Long id = itemTagIds.iterator().next();
        t = tagMap.get(id);
        ((ImageView) findViewById(R.id.iconSingleTag)).setColorFilter(t.mColor);
        TextView tv = (TextView) findViewById(R.id.textSingleTagName);
        tv.setText(t.mTitle);
        tv.setTextColor(textColor);
      }
    } else {
      findViewById(R.id.containerTags).setVisibility(GONE);
    }

    prepareIcon(R.id.iconAttach, model.hasAttachments(context), darkIcon ? mIconBlackColor
        : mIconWhiteColor);

    // The play box needs the adapter for playback state, so voice notes show it only in adapter
    // mode.
    boolean playBox = (mAdapter != null && model.isVoiceNote());
    findViewById(R.id.playBox).setVisibility(playBox ? VISIBLE : GONE);
    findViewById(R.id.leftPlayPlaceholder).setVisibility(playBox ? VISIBLE : GONE);
    if (playBox) {
      mAttachmentUri = mModel.getVoiceAttachmentUri(context);
      Button b = (Button) findViewById(R.id.playButton);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mAdapter != null) {
            mAdapter.toggleNotePlayback(mAttachmentUri);
            updatePlayButton();
          }
        }
      });

      updatePlayButton();
    }

    // A check box appears for notes pinned to a day or with a reminder; its mark shows whether a
    // completed day is recorded.
    boolean checkBox = (model.getPinDay() != 0 || model.getReminderAdded() != 0);
    findViewById(R.id.checkBox).setVisibility(checkBox ? VISIBLE : GONE);
    findViewById(R.id.leftCheckPlaceholder).setVisibility(checkBox ? VISIBLE : GONE);
    if (checkBox) {
      View iv = findViewById(R.id.imageCheckCheck);
      iv.setVisibility(model.getCompletedDay() != 0 ? VISIBLE : GONE);
      Button b = (Button) findViewById(R.id.checkButton);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Completes the note, then flips the mark locally instead of waiting for a rebind.
          ActionNote.complete(getContext(), model);
          toggleCompleted();
        }
      });
    }
    v = findViewById(R.id.content);
    // Left padding is applied only when neither the play box nor the check box occupies the left
    // edge.
    v.setPadding(playBox || checkBox ? 0 : mPadding, 0, 0, 0);
  }

  /**
   * Flips the mark's visibility without consulting the model, so each call inverts whatever is
   * currently shown.
   */
  public void toggleCompleted() {
    View v = findViewById(R.id.imageCheckCheck);
    v.setVisibility(v.getVisibility() == GONE ? VISIBLE : GONE);
  }

  /**
   * Asks the adapter whether this note's URI is playing and shows pause while it plays, play
   * otherwise.
   */
  private void updatePlayButton() {
    if (mAdapter != null) {
      boolean isPlaying = mAdapter.isPlayedNote(mAttachmentUri);
      findViewById(R.id.imagePlay).setVisibility(isPlaying ? GONE : VISIBLE);
      findViewById(R.id.imagePause).setVisibility(isPlaying ? VISIBLE : GONE);
    }
  }

  /**
   * Builds the date line in mBuilderTime from the day name for the pin date relative to mTodayJd,
   * appending the year only when it differs from mCurrentYear; a zero pin date leaves the builder
   * empty.
   */
  private void prepareDateTime(Context context, ModelNote model) {
    mBuilderTime.clear();
    mBuilderTime.clearSpans();

    if (model.mPinDate != 0) {
      mBuilderTime.append(UtilsDate.formatDayName(context, model.mPinDate, model.mPinDay,
          mTodayJd));

      mTime.set(model.mPinDate);
      if (mTime.year != mCurrentYear) {
        mBuilderTime.append(" " + Integer.toString(mTime.year));
      }
    }
  }

  /**
   * Fills mBuilderTime with the formatted duration; a zero duration leaves it empty, which the
   * caller treats as no time.
   */
  private void prepareTime(Context context, int duration) {
    mBuilderTime.clear();
    mBuilderTime.clearSpans();

    if (duration != 0) {
      UtilsDate.minutesToTimeString(mIs24, mBuilderTime, duration, false);
    }
  }
}
