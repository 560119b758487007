/*
 * Shows a preview of one selected item (an event instance, task, note or contact) inside a scroll
 * view, with a toolbar and an edit button, or a placeholder text when there is no item. setModel
 * and reloadModel both end in updateControls, which picks a preview layout by model type, puts it
 * in the scroll view and lets it fill the toolbar. onMeasure chooses the toolbar orientation from
 * the aspect ratio, and onLayout places the toolbar, the content and the edit button to match. The
 * edit button opens the editor for the model type and then calls the static exitPreview, whose
 * static flag drops nested calls. Box lines are drawn over all children after dispatchDraw.
 */
package com.gardaza.mainview.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionMultiselect;
import com.gardaza.actions.ActionNote;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.activities.ActionBarFrameActivity;
import com.gardaza.controls.activities.ActionBarRelativeActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

public class ItemPreviewContainerNew extends ViewGroup{

    Activity mParent;
    BaseModel mModel;

    BiDirToolbar mToolbar;
    ScrollView mContent;
    BoxLines mBoxLines;
    AppCompatTextView mEmptyView;

    BasePreviewLayout mPreview;

    boolean mFullScreen;

    LayoutInflater mLayoutInflater;
    /**
     * Id read from the "travelcalendar" preference; an event instance whose calendar id equals it
     * counts as a trip.
     */
    long calendarId;
    /**
     * Static, so it is shared by every container; it is true only while exitPreview is running.
     */
    static boolean exitPreviewInProgress = false;
    /**
     * Static, so setCompleted on the class changes what isCompleted returns on every instance.
     */
    private static boolean isCompleted = false;
    ImageButton editBtn;

    public ItemPreviewContainerNew(Activity parent) {
        this(parent,null);
    }

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    public ItemPreviewContainerNew(Activity parent, BaseModel model){
        super(parent);

        calendarId = 0;
        mParent = parent;
        mBoxLines = new BoxLines(mParent);
        setBackgroundResource(R.drawable.layout_shadow);

        Prefs prefs = Prefs.getInstance(mParent);
        calendarId = prefs.getLong("travelcalendar");

        mLayoutInflater = parent.getLayoutInflater();

        ThemePrefs themePrefs = ThemePrefs.getInstance(mParent);

        // The layout_shadow background must be a LayerDrawable, and its rectShape and rectShape1
        // layers must be GradientDrawables, or these casts throw ClassCastException.
        LayerDrawable bg = (LayerDrawable) getBackground();
        GradientDrawable gd;
        gd = (GradientDrawable) bg.findDrawableByLayerId(R.id.rectShape);
        gd.setColor(themePrefs.getColor(ThemePrefs.COLOR_ICONS));
        gd = (GradientDrawable) bg.findDrawableByLayerId(R.id.rectShape1);
        gd.setColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MENU));

        // Returns true while visible, so touches on the placeholder are consumed rather than
        // passed back to this container.
        mEmptyView = new AppCompatTextView(mParent){
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (getVisibility()==VISIBLE){
                    return true;
                }
                return false;
            }
        };
        mEmptyView.setLayoutParams(Utils.fillLayout());
        mEmptyView.setText(R.string.label_no_item_selected_for_preview);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setTextColor(themePrefs.getColor(ThemePrefs.COLOR_TEXT_FADED));
        mEmptyView.setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MAIN));
        addView(mEmptyView);

        mContent = new ScrollView(parent);
        mContent.setLayoutParams(Utils.wrapLayout());
        addView(mContent);

        mToolbar = new BiDirToolbar(parent);

        mFullScreen = false;

        // mContent and mToolbar must already exist because updateControls shows, hides and fills
        // them. With a null model, setModel returns at once because mModel is already null, so
        // updateControls does not run here.
        setModel(model);
        editBtn = getEditButton(themePrefs.getColor(ThemePrefs.COLOR_BG_MENU));
        // For a trip instance neither view is attached, yet both objects still exist, and
        // onMeasure and onLayout still measure and place them.
        if (!isTrip(model)) {
            addView(mToolbar);
            addView(editBtn);
        }
    }

    /**
     * Null and any type other than ModelInstance give false.
     */
    private boolean isTrip(BaseModel m){
        if(m instanceof ModelInstance) {
            ModelInstance instance = (ModelInstance) m;
            if(instance.mCalendarId==calendarId)
            return true;
        }
        return false;
    }

    /**
     * Stores the new button in editBtn as well as returning it. The click handler reads mModel
     * when it is clicked, so it follows later setModel calls, and the icon is tinted to contrast
     * with the given background colour.
     */
    private ImageButton getEditButton(int bgColor){
        editBtn = new ImageButton(getContext());
        editBtn.setImageResource(R.drawable.ic_edit_arrow);
        editBtn.setVisibility(VISIBLE);
        editBtn.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        editBtn.setColorFilter(Utils.getContrastColor(bgColor));
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(mModel instanceof ModelInstance){
                   if(!isTrip(getModel())) {
                       ActionEvent.edit((Activity) getContext(), (ModelInstance) mModel);
                   }
               }else if(mModel instanceof ModelTask) {
                   ActionTask.edit((Activity) getContext(),mModel.mId);
               }else if(mModel instanceof ModelNote){
                   ActionNote.edit((Activity) getContext(),mModel.mId);
               }else if(mModel instanceof ModelContact){
                   ActionContact.edit((Activity) getContext(),(ModelContact) mModel);
               }
               // Runs for every model type, including a trip instance or a null model for which no
               // editor was opened.
               ItemPreviewContainerNew.exitPreview(mParent, mModel);
            }
        });
        return editBtn;


    }
    /**
     * Only the flag is stored here; onMeasure reads it, so the toolbar's large mode changes on the
     * next measure pass.
     */
    public void setFullScreen(boolean full){
        mFullScreen = full;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        float phi = 1.2f;
        // wide layouts put the toolbar beside the content (orientation 1), otherwise below it (orientation 0)
        int measureMode = (width > height * phi) ? 1 : 0;
        mToolbar.setOrientation(measureMode);
        // Large mode applies only in full screen when the toolbar sits below the content.
        mToolbar.setLargeMode(mFullScreen && (mToolbar.getOrientation()==0));
        // Below the content the toolbar is forced to the full width (EXACTLY); beside it, the
        // toolbar may take up to the full width (AT_MOST).
        mToolbar.measure(MeasureSpec.makeMeasureSpec(width,
                        (mToolbar.getOrientation()==1) ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        // The content gets what the toolbar leaves: height 800 with a 120-pixel bottom toolbar
        // gives content 680 pixels tall.
        int cw = width;
        int ch = height;
        if (mToolbar.getOrientation()==1) {
            cw -= mToolbar.getMeasuredWidth();
        } else {
            ch-=mToolbar.getMeasuredHeight();
        }
        // The placeholder always covers the whole container, whatever the toolbar takes.
        mEmptyView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mContent.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        // Fixed at 100 by 100 raw pixels, not scaled by screen density.
        editBtn.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cw = getWidth();
        int ch = getMeasuredHeight();

        mEmptyView.layout(0, 0, mEmptyView.getMeasuredWidth(), mEmptyView.getMeasuredHeight());

        // In orientation 1 the toolbar gets the full container bounds and places its own buttons;
        // in orientation 0 it sits 5 pixels inside the bottom and side edges.
        if (mToolbar.getOrientation()==1) {
            mToolbar.layout(0, 0, cw, ch);
        } else {
            int pad = 5;
            mToolbar.layout(pad,
                    ch-mToolbar.getMeasuredHeight()-pad,
                    cw-pad,
                    ch-pad);
        }

        mContent.layout(0, 0, mContent.getMeasuredWidth(),
                mContent.getMeasuredHeight());
        if(editBtn.getVisibility()==VISIBLE) {
            // Example: content 1000 wide and 680 tall puts the button at x 896 to 998 and y 290 to
            // 390, centred vertically against the right edge of the content.
            int left = mContent.getMeasuredWidth() - 104;
            int right = mContent.getMeasuredWidth() - 2;
            int top = (mContent.getMeasuredHeight() / 2) - 50;
            int bottom = (mContent.getMeasuredHeight() / 2) + 50;
            editBtn.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The box lines are resized on every size change so they match the current bounds.
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the lines appear on top of them.
        super.dispatchDraw(canvas);
        mBoxLines.draw(canvas);
    }

    /**
     * Compares references only: passing the same object does not rebuild the preview, so use
     * reloadModel to refresh the current item.
     */
    public void setModel(BaseModel model) {
        if (mModel==model){
            return;
        }
        mModel = model;
        updateControls();
    }

    public BaseModel getModel() {
        return mModel;
    }

    public void reloadModel() {
        if (mModel!=null){
            // Looks the item up again by class name and unique id. If that lookup gives null,
            // updateControls shows the placeholder.
            mModel = ActionMultiselect.getModel(getContext(), mModel.getClass().getName(), mModel.getUniqueId());

            updateControls();
        }
    }

    /**
     * With an unknown model type, the content and toolbar stay visible but empty, because mPreview
     * becomes null.
     */
    public void updateControls(){
        if (mModel==null){
            mContent.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mContent.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        if (mModel instanceof ModelInstance){
            mPreview = InstancePreviewLayout.getInstance(mLayoutInflater, (ModelInstance)mModel);
        } else if (mModel instanceof ModelTask) {
            mPreview = TaskPreviewLayout.getInstance(mLayoutInflater, (ModelTask)mModel);
        } else if (mModel instanceof ModelNote) {
            mPreview = NotePreviewLayout.getInstance(mLayoutInflater, (ModelNote)mModel);
        } else if (mModel instanceof ModelContact) {
            mPreview = ContactPreviewLayout.getInstance(mLayoutInflater, (ModelContact)mModel);
        } else {
            mPreview=null;
        }

        // Clears the old preview first because a ScrollView holds only one direct child.
        mContent.removeAllViews();
        if (mPreview!=null) {
            mContent.addView(mPreview);
        }

        // Toolbar buttons are cleared each time, so each preview layout adds its own set.
        mToolbar.removeAllButtons();
        if (mPreview!=null) {
            mPreview.configureToolbar(mToolbar);
        }
    }

    public static void exitPreview(Activity parent, BaseModel model) {
        GardaZaLog.logError("dismiss", "called1");
        // A call made while another is running, for example from dismissPopup, returns without
        // doing anything.
        if (exitPreviewInProgress) {
            return;
        }
        exitPreviewInProgress = true;
        try {
            GardaZaLog.logError("parent", "=>" + parent);
            if (parent instanceof MainActivity) {
                ((MainActivity) parent).dismissPopup(model);
                GardaZaLog.logError("dismiss", "called2");
            } else {
                parent.finish();
            }
        } catch (Exception e) {
            GardaZaLog.logError("dismiss", "called3");
        }
        // Reset after the try/catch, so an Exception thrown by dismissPopup or finish is logged
        // and the flag is still cleared.
        exitPreviewInProgress = false;
    }

    /**
     * Checks the known activity types in order and returns null for any other activity.
     */
    public static View getPopupWrapper(Activity parent) {
        if (parent instanceof MainActivity) {
            return ((MainActivity) parent).getPopupWrapper();
        } else if (parent instanceof ItemPreviewActivity) {
            return ((ItemPreviewActivity) parent).getPopupWrapper();
        } else if (parent instanceof ActionBarFrameActivity) {
            return ((ActionBarFrameActivity) parent).getPopupWrapper();
        } else if (parent instanceof ActionBarRelativeActivity) {
            return ((ActionBarRelativeActivity) parent).getPopupWrapper();
        }
        return null;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public static void setCompleted(boolean completed) {
        isCompleted = completed;
    }
}
