/*
 * Supplies the rows of one day's list, built from a list of calendar models of several kinds
 * (events, tasks, notes, weather and dividers). getView picks a row view class from the model's
 * type, and, for events, tasks and notes, from whether the large or the compact layout applies. It
 * reuses a recycled view only when it is already of that class, then binds the model with the
 * current day's colour and marked state from the parent DayListView. A separate floating model can
 * be merged into the list by updateFloatModel, and its row is drawn with extra padding all round.
 * setDay should be called before rows are drawn, since every bound row uses the colour of mDay.
 */
package com.gardaza.mainview.xday.list;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardaza.R;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.listitems.EventLargeListItem;
import com.gardaza.mainview.listitems.EventSmallListItem;
import com.gardaza.mainview.listitems.HeaderItem;
import com.gardaza.mainview.listitems.NoteListItem;
import com.gardaza.mainview.listitems.NoteSmallListItem;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.mainview.listitems.TaskSmallListItem;
import com.gardaza.mainview.listitems.WeatherListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class ModelListAdapter extends BaseAdapter {
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_NOTE = 2;
    public static final int TYPE_WEATHER = 3;
    public static final int TYPE_HEADER = 4;
    /**
     * Number of view types reported to the list for recycling; it matches the five TYPE_ constants
     * above.
     */
    public static final int _TYPES = 5;
    /**
     * Together with ITEM_FONT_SIZE_DEFAULT these are reference sizes; item views get mFontSize
     * divided by the item default as a scale, e.g. 24 / 20 = 1.2.
     */
    public static final int HEADER_FONT_SIZE_DEFAULT = 17;
    public static final int ITEM_FONT_SIZE_DEFAULT = 20;

    Context mCtx;
    ArrayList<BaseModel> mModels;
    boolean mIs24HourFormat;
    int mPadding;
    float mFontSize;
    boolean mSingleLine;
    /**
     * Day whose colour is passed to every bound row; set through setDay.
     */
    int mDay;
    /**
     * Number of days shown; at 3 or fewer the large row layouts are always used, and above 3 the
     * weather row gets its flag set.
     */
    int mNumDays;
    boolean mLeftIndicator;
    /**
     * When true and more than 3 days are shown, events, tasks and notes use their small row
     * layouts.
     */
    boolean mCompactLayout;
    DayListView mParentView;
    /**
     * Model whose row is drawn with extra padding and whose dates updateFloatModel copies into the
     * list; null when there is none.
     */
    BaseModel mFloatModel;

    LayoutInflater mLayoutInflater;

    public ModelListAdapter(DayListView parent, int numDays, 
            float fontSize, boolean noSmallOption,
            boolean singleLine, boolean leftIndicator){
        mCtx = parent.getContext();
        mParentView = parent;
        mFontSize=fontSize;
        mModels=new ArrayList<BaseModel>();
        mIs24HourFormat = DateFormat.is24HourFormat(mCtx);
        // Base padding unit, the result of Utils.scale for 4.0f; subtask indents and float padding
        // are multiples of it.
        mPadding = Utils.scale(mCtx, 4.0f);
        mSingleLine = singleLine;
        mLeftIndicator = leftIndicator;
        mLayoutInflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNumDays = numDays;

        // When noSmallOption is true the compact layout is forced on and the "xdaySmallLayout"
        // preference is not read.
        if (noSmallOption) mCompactLayout = true;
        else mCompactLayout = Prefs.getInstance(mCtx).getBoolean("xdaySmallLayout");        
    }

    public void setFloatModel(BaseModel model){
        mFloatModel = model;
    }
    
    /**
     * Copies the floating model's dates onto the matching list entry, or
     * appends the floating model when no entry matches.
     */
    public void updateFloatModel(){
        // With no floating model the list is left untouched.
        if (mFloatModel == null) return;
        if (mFloatModel instanceof ModelInstance) {
            ModelInstance event = ((ModelInstance)mFloatModel);
            boolean found = false;
            // Matches by mId among ModelInstance entries only; just the start, end and all-day
            // fields are copied, so every other field keeps the list entry's value, and the break
            // stops at the first match.
            for (BaseModel m : mModels) {
                if (m instanceof ModelInstance) {
                    ModelInstance instance = (ModelInstance) m;
                    if (instance.mId == event.mId) {
                        instance.startMillis = event.startMillis;
                        instance.startDay = event.startDay;
                        instance.startTime = event.startTime;
                        instance.endMillis = event.endMillis;
                        instance.endDay = event.endDay;
                        instance.endTime = event.endTime;
                        instance.allDay = event.allDay;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // The floating object itself is added, not a copy, so later changes to it show in
                // the list.
                mModels.add(mFloatModel);
            }
        }
        else if (mFloatModel instanceof ModelTask) {
            ModelTask event = ((ModelTask)mFloatModel);
            boolean found = false;
            // Same matching as for events, but among ModelTask entries, copying the start and end
            // date, day, minutes and date-with-time fields.
            for (BaseModel m : mModels) {
                if (m instanceof ModelTask) {
                    ModelTask task = (ModelTask) m;
                    if (task.mId == event.mId) {
                        task.mStartDate = event.mStartDate;
                        task.mStartDay = event.mStartDay;
                        task.mStartMinutes = event.mStartMinutes;
                        task.mStartDateWithTime = event.mStartDateWithTime;
                        task.mEndDate = event.mEndDate;
                        task.mEndDay = event.mEndDay;
                        task.mEndMinutes = event.mEndMinutes;
                        task.mEndDateWithTime = event.mEndDateWithTime;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                mModels.add(mFloatModel);
            }
        }
        else {
            // Models of any other type are appended without a search, so each call adds another
            // reference to the same object.
            mModels.add(mFloatModel);
        }
        
    }
    
    public void setDay(int day){
        mDay = day;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty.
        return mModels == null ? 0 : mModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions or a null list give id 0 instead of throwing.
        return mModels == null || position < 0 || position >= mModels.size()
                ? 0 : mModels.get(position).mId;
    }

    @Override
    public int getViewTypeCount() {
        return _TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are decided by model class; any other object, including dividers, reports
        // TYPE_EVENT.
        Object obj = getItem(position);
        if (obj instanceof ModelInstance) {
            return TYPE_EVENT;
        }
        else if (obj instanceof ModelTask) {
            return TYPE_TASK;
        }
        else if (obj instanceof ModelNote) {
            return TYPE_NOTE;
        }
        else if (obj instanceof ModelWeather) {
            return TYPE_WEATHER;
        }
        return TYPE_EVENT;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        View view = reuseView;
        int padLeft = 0;        
        Object obj = mModels.get(position);
        if (obj instanceof ModelInstance) {
            // Large layout when 3 or fewer days are shown or compact layout is off, e.g. 5 days
            // with compact on gives EventSmallListItem.
            if (mNumDays <= 3 || !mCompactLayout) {
                // A recycled view is kept only if it is already of the wanted class; otherwise a
                // new one is inflated and initialised with the font scale and single-line flag.
                if (!(view instanceof EventLargeListItem)) {
                    EventLargeListItem itemView =
                        (EventLargeListItem) mLayoutInflater.inflate(R.layout.list_item_event_large, null);
                    itemView.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine);
                    view = itemView;
                } 
            }
            else {
                if (!(view instanceof EventSmallListItem)) {
                    EventSmallListItem itemView =
                        (EventSmallListItem) mLayoutInflater.inflate(R.layout.list_item_event_small, null);
                    itemView.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine);
                    view = itemView;
                }
            }
        }
        else if (obj instanceof ModelTask) {
            if (mNumDays <= 3 || !mCompactLayout) {
                if (!(view instanceof TaskListItem)) {
                    TaskListItem item = (TaskListItem) mLayoutInflater.inflate(R.layout.list_item_task, null);
                    item.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine, 0);
                    view = item;
                }
            }
            else {
                if (!(view instanceof TaskSmallListItem)) {
                    TaskSmallListItem item = (TaskSmallListItem) mLayoutInflater.inflate(R.layout.list_item_task_small, null);
                    item.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine);
                    view = item;
                }
            }
            // Tasks with a non-zero mParentId are indented by 7 padding units, e.g. 56 pixels if
            // mPadding is 8.
            if (((ModelTask) obj).mParentId != 0) padLeft = 7 * mPadding;
        }
        else if (obj instanceof ModelNote) {
            if (mNumDays <= 3 || !mCompactLayout) {
                if (!(view instanceof NoteSmallListItem)) {
                    NoteListItem item = (NoteListItem) mLayoutInflater.inflate(R.layout.list_item_note, null);
                    item.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine);
                    view = item;
                }
            }
            else {
                if (!(view instanceof NoteSmallListItem)) {
                    NoteSmallListItem item = (NoteSmallListItem) mLayoutInflater.inflate(R.layout.list_item_note_small, null);
                    item.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine);
                    view = item;
                }
            }
        }
        else if (obj instanceof ModelWeather) {
            if (!(view instanceof WeatherListItem)) {
                WeatherListItem item = (WeatherListItem) mLayoutInflater.inflate(R.layout.list_item_weather, null);
                item.init(mFontSize / ITEM_FONT_SIZE_DEFAULT, mSingleLine);
                view = item;
            }
        }
        else if (obj instanceof DayListView.DividerClass) {
            // Header rows are inflated on every call, and no model is bound to them below.
            HeaderItem itemView =
                (HeaderItem) mLayoutInflater.inflate(R.layout.list_header, null);
            view = itemView;
        }

        if (view != null) {
            // Padding is always reset, so a recycled view that last showed the floating model
            // loses its extra padding.
            view.setPadding(padLeft, 0, 0, 0);
            if (mFloatModel != null) {
                // Only events and tasks are highlighted, and only when their mId equals the
                // floating model's id; the row then gets 3 padding units on every side, added to
                // any subtask indent on the left.
                if ((mFloatModel instanceof ModelInstance || mFloatModel instanceof ModelTask)
                        && mFloatModel.mId == ((BaseModel)obj).mId) {
                    view.setPadding(padLeft + (3 * mPadding), (3 * mPadding), (3 * mPadding), (3 * mPadding));
                }
            }
            // Binding is chosen by the view's actual class, so the cast of obj relies on getView
            // having picked that class from obj's type above.
            if (view instanceof EventLargeListItem) {
                EventLargeListItem event = (EventLargeListItem)view;
                event.setEvent((ModelInstance) obj, mDay, mParentView.getDayColor(mDay));
                event.setMarked(mParentView.isMarked((BaseModel) obj));
            }
            else if (view instanceof EventSmallListItem) {
                EventSmallListItem event = (EventSmallListItem)view;
                event.setEvent((ModelInstance) obj, mDay,
                        mParentView.getDayColor(mDay));
                event.setMarked(mParentView.isMarked((BaseModel) obj));
            }
            else if (view instanceof TaskListItem) {
                TaskListItem task = (TaskListItem)view;
                task.setTask((ModelTask) obj, mDay, mParentView.getDayColor(mDay), 0, true, null, null);
                task.setMarked(mParentView.isMarked((BaseModel) obj));
            }
            else if (view instanceof TaskSmallListItem) {
                TaskSmallListItem task = (TaskSmallListItem)view;
                task.setTask((ModelTask) obj, mDay, mParentView.getDayColor(mDay), 0, true, null, null);
                task.setMarked(mParentView.isMarked((BaseModel) obj));
            }
            else if (view instanceof NoteListItem) {
                NoteListItem note = (NoteListItem)view;
                note.setNote((ModelNote) obj, mParentView.getDayColor(mDay), 0, null, null);
                note.setMarked(mParentView.isMarked((BaseModel) obj));
            }
            else if (view instanceof NoteSmallListItem) {
                NoteSmallListItem note = (NoteSmallListItem)view;
                note.setNote((ModelNote) obj, mParentView.getDayColor(mDay), 0, null, null);
                note.setMarked(mParentView.isMarked((BaseModel) obj));
            }
            else if (view instanceof WeatherListItem) {
                WeatherListItem weather = (WeatherListItem)view;
                // The weather flag is true exactly when more than 3 days are shown.
                weather.setWeather((ModelWeather) obj, mParentView.getDayColor(mDay), (mNumDays > 3 ? true : false));
                weather.setMarked(mParentView.isMarked((BaseModel) obj));
            }
        }

        return view;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Besides the normal notification, the parent view is invalidated once through its message
        // queue 100 ms later; with no parent nothing is posted.
        super.notifyDataSetChanged();
        
        if (mParentView != null) mParentView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mParentView.invalidate();
            }
            
        }, 100);
    }
}
