/*
 * Wraps a ListView of contacts and adds a letter scroll index down its right edge, sorting each
 * touch into an index drag, a pinch that changes the contact cell mode, or ordinary list handling.
 * The adapter arrives through setSharedAdapter. Its scroll index strings and positions drive both
 * the hit rectangles built in initScrollIndex and the letters painted in dispatchDraw. A touch
 * that lands in a letter rectangle is stolen in onInterceptTouchEvent, and onTouchEvent then keeps
 * jumping the list until the finger lifts. Row taps go to multiselect, editing or the selection
 * listener, and long presses open popup menus.
 */
package com.gardaza.mainview.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionMenu;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelContact;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsMainViews;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 *<code><pre>
 * CLASS:
 *  A List of contacts for a certain filter type
 *
 * RESPONSIBILITIES:
 *  Shows a list of contacts with a letter scroll index
 *
 *</pre></code>
 */
public class ContactListView extends LinearLayout implements
        AdapterView.OnItemClickListener,
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnLongClickListener,
        AdapterView.OnItemLongClickListener {

    BoxLines mBoxLines;
    Paint mBgPaint;

    float mStartingSpan;
    /**
     * Lower bound, 100 scaled units, on the pinch span; clamping both the starting and current
     * span to it keeps the span ratio from swinging wildly when the fingers start very close
     * together.
     */
    float MIN_Y_SPAN;

    /**
     * Cell mode read from prefs when a pinch begins; every onScale derives the new mode from this
     * value, not from the mode last applied.
     */
    int mCellModeBeforeScaleGesture;
    ScaleGestureDetector mScaleGestureDetector;

    int mMargin;
    int mTopMargin;
    int mIconSize;

    /**
     * One hit rectangle per adapter scroll index entry, in the same order as mScrollIndex, so a
     * rectangle's list index is also the letter index passed to scrollToLetter.
     */
    ArrayList<Rect> mLetterRects;
    Paint mScrollIndexLetters;

    MainViewContact mParent;

    ContactListAdapter mAdapter;
    /**
     * Last touch point in this view's coordinates, recorded by both touch handlers and used by
     * onLongClick to anchor its popup.
     */
    Point mLastCoordinates;

    // Set while a touch is dragging along the scroll index
    boolean mTrackingScrollIndex;

    OnSelectionListener mSelectionListener;

    ListView mListView;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    public interface OnSelectionListener {
        void onContactSelected(View aSender, ModelContact aModel);
    }

    public ContactListView(MainViewContact a_parent, OnSelectionListener aSelectionListener) {
        super(a_parent.getContext());
        Context context = getContext();

        final ThemePrefs themePrefs = ThemePrefs.getInstance(context);

        mParent = a_parent;
        mSelectionListener = aSelectionListener;

        mBoxLines = new BoxLines(context);

        mBgPaint = new Paint();
        // Masking the alpha byte caps the strip's opacity (an opaque 0xff alpha becomes 0xa0), so
        // list rows show through the index background.
        mBgPaint.setColor(themePrefs.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER) & 0xa0ffffff);
        mBgPaint.setStyle(Paint.Style.FILL);

        mScrollIndexLetters = new Paint();
        mScrollIndexLetters.setColor(themePrefs.getColor(ThemePrefs.COLOR_ICONS));
        mScrollIndexLetters.setAntiAlias(true);
        mScrollIndexLetters.setTextSize(Utils.scaleFont(context, 14));
        mScrollIndexLetters.setTextAlign(Paint.Align.CENTER);

        MIN_Y_SPAN = Utils.scale(context, 100);

        mScaleGestureDetector = new ScaleGestureDetector(context, this);

        final boolean isLandsacpe = Utils.isLandscape(context);
        final boolean isTablet = Utils.isTablet(context);

        mTopMargin = isLandsacpe || isTablet ? 0 : Utils.scale(context, 8);

        mMargin = Utils.scale(context, 2);
        mIconSize = Utils.scale(context, 32);
        mLetterRects = new ArrayList<Rect>();

        // Before the adapter is swapped, this captures the first visible position and its pixel
        // offset, and restores them only when the new adapter has an active model; the cast
        // requires every adapter given to this list to be a ContactListAdapter.
        mListView = new ListView(context) {
            @Override
            public void setAdapter(ListAdapter adapter) {
                // Store this position, so we can do a setSelectionFromTop
                int position = getFirstVisiblePosition();

                int offset = 0;
                View top = getChildAt(0);
                if (top != null) {
                    offset = top.getTop();
                }

                super.setAdapter(adapter);

                // Restore this position with setSelectionFromTop
                if (((ContactListAdapter) adapter).mActiveModel != null) {
                    setSelectionFromTop(position, offset);
                }
            }
        };
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MAIN));
        mListView.setFadingEdgeLength(0);
        mListView.setLayoutParams(Utils.fillLineLayout());
        mListView.setSelector(themePrefs.getButtonBg());
        this.addView(mListView);

        // A long press on the container itself, rather than on a row, opens the new-contact menu
        // in onLongClick.
        setOnLongClickListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An index hit is checked before the scale detector and the list, and returning true sends
        // the rest of the gesture to onTouchEvent with mTrackingScrollIndex set.
        mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());

        for (Rect rect: mLetterRects) {
            if (rect.contains(mLastCoordinates.x, mLastCoordinates.y)) {
                mTrackingScrollIndex = true;
                scrollToLetter(mLetterRects.indexOf(rect));
                return true;
            }
        }

        // Let the scale gesture happen on top
        mScaleGestureDetector.onTouchEvent(ev);
        if (mScaleGestureDetector.isInProgress()) {
            // Intercept touch events if a scale gesture is in progress
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());

        // While tracking, every event is consumed; moves outside all rectangles are ignored, and
        // UP or CANCEL ends tracking.
        if (mTrackingScrollIndex) {
            if (ev.getAction() == MotionEvent.ACTION_UP ||
                ev.getAction() == MotionEvent.ACTION_CANCEL) {
                mTrackingScrollIndex = false;
            } else {
                for (Rect rect: mLetterRects) {
                    if (rect.contains(mLastCoordinates.x, mLastCoordinates.y)) {
                        scrollToLetter(mLetterRects.indexOf(rect));
                        break;
                    }
                }
            }
            return true;
        }

        // Let the scale gesture happen on top
        mScaleGestureDetector.onTouchEvent(ev);
        if (mScaleGestureDetector.isInProgress()) {
            // Intercept touch events if a scale gesture is in progress
            return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Binds the shared adapter to this list; the scroll to the active row is posted because
     * visible positions are only valid after layout.
     */
    public void setSharedAdapter(ContactListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setListView(mListView);
        if (mAdapter.getActiveModel() != null) {
            final int pos = mAdapter.getActivePosition();
            post(new Runnable() {
                @Override
                public void run() {
                   // Scrolls only when the active position is outside the range from first up to
                   // but not including last visible; with rows 10 to 20 visible, pos 20 still
                   // calls setSelection(20), which moves it to the top.
                   if (mListView.getFirstVisiblePosition() > pos ||
                       mListView.getLastVisiblePosition() <= pos) {
                       mListView.setSelection(pos);
                   }
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mBoxLines.init(w, h);

        // re-calculate Scroll index
        mLetterRects.clear();

        initScrollIndex();
    }

    /**
     * Geometry depends only on measured size and entry count, so rectangles kept across a
     * same-sized index change stay correct; with height 0 nothing is built and dispatchDraw
     * retries on the next frame.
     */
    private void initScrollIndex() {
        if (mAdapter == null) {
            mLetterRects.clear();
        } else if (mLetterRects.size() != mAdapter.mScrollIndex.size()) {
            mLetterRects.clear();
            int height = getMeasuredHeight();
            if (height > 0) {
                int width = getMeasuredWidth();
                // Height is split evenly; with height 520 and 26 entries each row is 20 px, and
                // rectangle i runs from 20*i to 20*(i+1), truncated to ints from the running float
                // total.
                float letterHeight = (float) height / mAdapter.mScrollIndex.size();
                float position = 0.0f;
                int left = width - (mMargin * 2) - mIconSize;
                for (int i = 0; i < mAdapter.mScrollIndex.size(); i++) {
                    mLetterRects.add(new Rect(left, (int) position, width, (int) (position += letterHeight)));
                }
            }
        }
    }

    /**
     * Maps a rectangle index to a list position through mScrollIndexPosition; any exception, such
     * as an index past a shrunken list, is swallowed and the touch simply does not scroll.
     */
    private void scrollToLetter(int letter) {
        try {
            mListView.setSelection(mAdapter.mScrollIndexPosition.get(letter));
        } catch (Exception e) {
            // Out of Bounds?
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the index strip and letters paint over the rows.
        super.dispatchDraw(canvas);

        if (mAdapter != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // re-calculate Scroll index
            initScrollIndex();

            // Scroll index
            if (mLetterRects.size() != 0) {
                // The strip's left edge, width minus icon size minus two margins, matches the left
                // edge of the hit rectangles.
                canvas.drawRect(width - mIconSize - mMargin * 2, 0, width, height, mBgPaint);
                canvas.drawLine(width - mIconSize - mMargin * 2, 0, width - mIconSize - mMargin * 2, height, mBoxLines.getPaint());

                try {
                    final Rect sampleRect = mLetterRects.get(0);
                    // Raising the baseline by the font descent puts glyph bottoms on the row's
                    // bottom edge instead of letting descenders spill below it.
                    final int letterOffset = -mScrollIndexLetters.getFontMetricsInt().descent;

                    // letterSkip becomes the smallest count of rows whose combined height reaches
                    // the text size; with 28 px text and 10 px rows it goes 1, 2, 3, and only
                    // every third letter is drawn (indexes 3, 6, 9 and so on).
                    int letterSkip = 1;
                    if (sampleRect.height() > 0) {
                        while (mScrollIndexLetters.getTextSize() > sampleRect.height() * letterSkip) {
                            letterSkip++;
                        }
                        for (int i = letterSkip - 1; i < mLetterRects.size(); i++) {
                            // Skip letters when the rows are too small for the text
                            if (i % letterSkip == 0) {
                                String letter = mAdapter.mScrollIndex.get(i);
                                Rect rect = mLetterRects.get(i);
                                // With no skipping the text sits on the row bottom; when skipping,
                                // it is drawn at the row's vertical centre.
                                canvas.drawText(letter, rect.centerX(),
                                        ((letterSkip == 1) ? rect.bottom : rect.bottom - rect.height() / 2) + letterOffset, mScrollIndexLetters);
                            }
                        }
                    }
                } catch (Exception e) {
                    // OutofBounds, listview is being changed -- No problem
                }
            }
        }

        // Box lines are drawn last, above the list and the index strip.
        mBoxLines.draw(canvas);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only grouped items whose cookie is a ModelContact respond; the order is multiselect
        // toggle first, then the editOnTap pref, then selection plus saving the preview model.
        Object item = mAdapter.getItem(position);
        if (item instanceof GroupedListAdapter.GroupedListItem) {
            GroupedListAdapter.GroupedListItem gItem = (GroupedListAdapter.GroupedListItem) item;
            if (gItem.mCookie instanceof ModelContact) {
                ModelContact contact = (ModelContact) gItem.mCookie;
                if (mParent.mParent.isMultiselect()) {
                    // Multi-select short press
                    mParent.mParent.toggleMultiselect(contact);
                }  else if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
                    ActionContact.edit(mParent.mParent, contact);
                } else {
                    if (mSelectionListener != null) {
                        mSelectionListener.onContactSelected(view, contact);
                    }

                    mParent.mParent.savePreviewModel(contact);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object item = mAdapter.getItem(position);
        // The context menu's return value decides whether the row's long press is consumed.
        return ActionMenu.showMainViewContextMenu(mParent.mParent, view, item);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Start a scaling gesture, initialize the mStartingSpan so we can figure out how much
        // to scale by
        mStartingSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
        mCellModeBeforeScaleGesture =  mParent.mParent.getPrefs().getInt("appContactCellMode");
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
        // The pref is written, and the adapter refreshed so rows rebind with the new cell mode,
        // only when the mode actually changes, avoiding a refresh on every scale event.
        int mode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture,
                0, mStartingSpan, currentSpan, 1.3f);
        if (mParent.mParent.getPrefs().getInt("appContactCellMode") != mode) {
            mParent.mParent.getPrefs().setInt("appContactCellMode", mode);
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onLongClick(View view) {
        // No menu during a pinch; returning false leaves the long press unconsumed.
        if (mScaleGestureDetector.isInProgress()) {
            return false;
        }

        ArrayList<CharSequence> itemTexts = new ArrayList<CharSequence>();
        ArrayList<Integer> itemValues = new ArrayList<Integer>();
        Context context = mParent.mParent;

        itemTexts.add(context.getString(R.string.menu_new_contact));
        // 8004 is the value matched in itemSelected below, so the two must change together.
        itemValues.add(Integer.valueOf(8004));

        // Re-Align to the Popup Window Wrapper
        Utils.translateCoordinates(mLastCoordinates, view, mParent.mParent.getPopupWrapper());

        PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(),
                mAdapter.getActiveFilter().getDescription(context, false),
                Utils.toArrayCS(itemTexts),
                Utils.toArrayInt(itemValues),
                mLastCoordinates,
                PopupEngine.MenuDirection.UP_LEFT,
                new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int value) {
                if (value == 8004) {
                    ActionContact.newContact(mParent.mParent, mAdapter.getActiveFilter());
                }
            }
        });

        return true;
    }
}
