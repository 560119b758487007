/*
 * Binds a note into a compact list row that has only a title and a completion check box. When the
 * note's pin has a time of day, that time leads the title at reduced size, followed by an optional
 * star image, the emoji icons and the title text. Tapping the check box completes the note and
 * flips the check mark locally. init must run before setNote so the button background, title line
 * settings and check-icon scale are in place.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.Time;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.actions.ActionNote;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelNote;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.HashMap;
import java.util.Set;

public class NoteSmallListItem extends BaseListItem {
  ModelNote mModel;
  Time mTime = new Time();

  public NoteSmallListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoteSmallListItem(Context context, AttributeSet attrs, int style) {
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

    // The title may wrap over any number of lines rather than being cut to one.
    setTextSize(R.id.textTitle, textSize, darkIcon);
    ((TextView) findViewById(R.id.textTitle)).setSingleLine(false);
    ((TextView) findViewById(R.id.textTitle)).setMaxLines(Integer.MAX_VALUE);

    // Check images are only shrunk, e.g. a size of 0.75 scales them to 75%.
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
  }

  public void setNote(final ModelNote model, int bgColor, int iconTextColor,
      Set<Long> itemTagIds, HashMap<Long, ItemTagDetail.TagInfo> tagMap) {
    mModel = model;

    Context context = getContext();

    // A value of 2 shows the coloured left badge, 0 makes the note's colour the row background,
    // and other values use bgColor.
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

    mBgColor = colorPrefs == 0 ? color : bgColor;

    TextView v2 = ((TextView) findViewById(R.id.textTitle));
    mBuilderTitle.clear();
    mBuilderTitle.clearSpans();
    // A pin at 09:05 becomes 545 minutes, formatted with a trailing space; a midnight pin adds no
    // prefix.
    if (model.getPinDate() != 0) {
      mTime.set(model.getPinDate());
      if (mTime.hour != 0 || mTime.minute != 0) {
        UtilsDate.minutesToTimeString(mIs24, mBuilderTitle, mTime.hour * 60 + mTime.minute, false);
        mBuilderTitle.append(" ");
        // The 0.85 size span covers only the time prefix and its space; its exclusive end keeps
        // text appended afterwards at full size.
        mBuilderTitle.setSpan(new RelativeSizeSpan(0.85f), 0, mBuilderTitle.length(),
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }
    }
    if (model.isStarred()) {
      mBuilderTitle.append(" ");
      int pos = mBuilderTitle.length() - 1;
      mBuilderTitle.setSpan(new ImageSpan(mStarred, DynamicDrawableSpan.ALIGN_BASELINE), pos,
          mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
    mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
    mBuilderTitle.append(model.mTitle);

    v2.setText(new SpannedString(mBuilderTitle));
    v2.setTextColor(textColor);

    // Shown for notes pinned to a day or with a reminder; the mark reflects whether a completed
    // day is set.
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
          ActionNote.complete(getContext(), model);
          toggleCompleted();
        }
      });
    }
    v = findViewById(R.id.content);
    // Left padding is applied only when the check box is absent.
    v.setPadding(checkBox ? 0 : mPadding, 0, 0, 0);
  }

  /**
   * Inverts the check mark's current visibility; the click handler calls it right after completing
   * the note.
   */
  public void toggleCompleted() {
    View v = findViewById(R.id.imageCheckCheck);
    v.setVisibility(v.getVisibility() == GONE ? VISIBLE : GONE);
  }
}
