/*
 * Binds a day's sections of events, tasks, notes and weather into row views for the popup day
 * list, on top of the flattening and dispatch done by BaseAdapter. BaseAdapter picks an
 * onCreate…ViewHolder method by view type and an onBind…ViewHolder method by model class. The
 * create methods here choose a compact or full row layout from the day count and the compact flag.
 * The bind methods fill that row, asking the owning DayListView for the day color and the marked
 * state. Every bind reads mDay, so setDay must be called first. Task expansion state lives in a
 * static set of task ids shared by all instances.
 */
package com.gardaza.mainview.xday.list.popup;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardaza.R;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.listitems.EventLargeListItem;
import com.gardaza.mainview.listitems.EventSmallListItem;
import com.gardaza.mainview.listitems.NoteListItem;
import com.gardaza.mainview.listitems.NoteSmallListItem;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.mainview.listitems.TaskSmallListItem;
import com.gardaza.mainview.listitems.WeatherListItem;
import com.gardaza.mainview.xday.list.popup.base.BaseAdapter;
import com.gardaza.mainview.xday.list.popup.holders.ChildViewHolder;
import com.gardaza.mainview.xday.list.popup.holders.SectionViewHolder;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.HashSet;
import java.util.List;

public class ModelListAdapter extends BaseAdapter<SectionHeaderItem, GroupModel, BaseModel, SectionViewHolder, ChildViewHolder> {

    /**
     * Reference font size: each row's text scale is fontSize divided by this, so fontSize 24 gives
     * 1.2 and fontSize 20 gives 1.0.
     */
    public final static int ITEM_FONT_SIZE_DEFAULT = 20;
    private final boolean singleLine;
    private final DayListView parentView;
    LayoutInflater mLayoutInflater;
    private final int mPadding;
    private final int numDays;
    private final float fontSize;
    private final boolean mCompactLayout;
    /**
     * Day index passed to rows and to parentView.getDayColor; it stays 0 until setDay is called.
     */
    private int mDay;

    /**
     * Ids of tasks whose subtask list is shown. Because it is static, the state outlives any one
     * adapter and is shared by every instance. It is read when a TaskListItem is bound and toggled
     * by that row's expand listener.
     */
    protected static HashSet<Long> mExpandedParents = new HashSet<Long>();
    private Context context;

    public ModelListAdapter(List<SectionHeaderItem> sectionItemList, final ModelListAdapter.ModelListner modelListner, final DayListView parentView, int numDays, final float fontSize, boolean compactLayout, boolean singleLine, boolean overflow) {
        super(parentView.getContext(), modelListner, sectionItemList);
        this.parentView = parentView;
        this.numDays = numDays;
        this.fontSize = fontSize;
        this.singleLine = singleLine;
        context = parentView.getContext();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Compact rows are chosen if the caller asks for them or the xdaySmallLayout preference is
        // set, but the create methods still use them only when more than three days are shown.
        this.mCompactLayout = compactLayout || Prefs.getInstance(context).getBoolean("xdaySmallLayout");
        DateFormat.is24HourFormat(context);
        // Base indentation unit, scaled from 4 by Utils.scale; nested tasks are indented by seven
        // of these.
        this.mPadding = Utils.scale(context, 4f);
    }

    /**
     * Must be set before rows are bound; this method does not ask the RecyclerView to rebind.
     */
    public void setDay(int day) {
        this.mDay = day;
    }
    /**
     * Receives row taps. flatPosition is the child's index within its section, or for a nested
     * subtask the index of its parent group; item is the GroupModel or the nested model.
     */
    public interface ModelListner {
        void onItemClick(int flatPosition, Object item, View view);

        boolean onItemLongClick(int flatPosition, Object item, View view);
    }

    @Override
    public SectionViewHolder onCreateSectionViewHolder(ViewGroup viewGroup, int i) {
        // Inflates against the parent to get layout params but does not attach, since RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_header, viewGroup, false);
        return new SectionViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateNoteViewHolder(ViewGroup viewGroup, int i) {
        // The small layout is used only when more than three days share the screen and compact
        // layout is on. With numDays 5 and compact set, list_item_note_small is used; with numDays
        // 3 the full layout is used either way.
        if (numDays > 3 && mCompactLayout) {
            ChildViewHolder holder = new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_note_small, null));
            ((NoteSmallListItem) holder.itemView).init(fontSize / ITEM_FONT_SIZE_DEFAULT, singleLine);
            return holder;
        } else {
            ChildViewHolder holder = new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_note, null));
            ((NoteListItem) holder.itemView).init(fontSize / ITEM_FONT_SIZE_DEFAULT, singleLine);
            return holder;
        }
    }

    @Override
    public ChildViewHolder onCreateEventViewHolder(ViewGroup viewGroup, int i) {
        // Same compact rule as notes; onBindEventViewHolder later tells the two row classes apart
        // with instanceof.
        if (numDays > 3 && mCompactLayout) {
            ChildViewHolder holder = new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_event_small, null));
            ((EventSmallListItem) holder.itemView).init(fontSize / ITEM_FONT_SIZE_DEFAULT, singleLine);
            return holder;
        } else {
            ChildViewHolder holder = new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_event_large, null));
            ((EventLargeListItem) holder.itemView).init(fontSize / ITEM_FONT_SIZE_DEFAULT, singleLine);
            return holder;
        }
    }

    @Override
    public ChildViewHolder onCreateTaskViewHolder(ViewGroup viewGroup, int i) {
        // Also creates rows for nested subtasks, because BaseAdapter routes both task view types
        // here.
        if (numDays > 3 && mCompactLayout) {
            ChildViewHolder holder = new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_task_small, null));
            ((TaskSmallListItem) holder.itemView).init(fontSize / ITEM_FONT_SIZE_DEFAULT, singleLine);
            return holder;
        } else {
            // Unlike the other full rows, the full task row's init takes an extra argument, passed
            // here as 0.
            ChildViewHolder holder = new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_task, null));
            ((TaskListItem) holder.itemView).init(fontSize / ITEM_FONT_SIZE_DEFAULT, singleLine,0);
            return holder;
        }
    }

    @Override
    public ChildViewHolder onCreateWeatherViewHolder(ViewGroup viewGroup, int i) {
        // Weather has a single layout; the day count reaches the row at bind time instead.
        return new ChildViewHolder(mLayoutInflater.inflate(R.layout.list_item_weather, null));
    }

    @Override
    public void onBindSectionViewHolder(final SectionViewHolder holder, int sectionPosition, SectionHeaderItem item) {
        // The title's text color is derived from the header background, so it stays readable under
        // any theme color.
        int color = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_HEADER_OTHER);
        holder.itemView.setBackgroundColor(color);
        holder.name.setTextColor(Utils.getContrastColor(color));
        holder.name.setText(item.getTitleResource());
    }

    @Override
    public void onBindEventViewHolder(final ChildViewHolder holder, int sectionPosition, final int childPosition, GroupModel model) {
        // BaseAdapter chooses this method when the group wraps a ModelInstance, so the wrapped
        // item is cast directly.
        ModelInstance event = (ModelInstance) model.getItem();
        // The row class depends on which layout onCreateEventViewHolder inflated; a view of any
        // other class is left unbound.
        if (holder.itemView instanceof EventSmallListItem) {
            ((EventSmallListItem) holder.itemView).setEvent(event, mDay, parentView.getDayColor(mDay));
            ((EventSmallListItem) holder.itemView).setMarked(parentView.isMarked(event));
        } else if (holder.itemView instanceof EventLargeListItem) {
            ((EventLargeListItem) holder.itemView).setEvent(event, mDay, parentView.getDayColor(mDay));
            ((EventLargeListItem) holder.itemView).setMarked(parentView.isMarked(event));
        }
    }

    @Override
    public void onBindTaskViewHolder(final ChildViewHolder holder, int sectionPosition, final int childPosition, final GroupModel model) {
        final BaseModel task = model.getItem();

        // Passed to setTask as 0; the indentation is applied afterwards with setPadding.
        int padding = 0;
        // Small task rows are always drawn expanded (true) and get no expand listener.
        if (holder.itemView instanceof TaskSmallListItem) {
            final ModelTask modelTask = (ModelTask) task;

            TaskSmallListItem taskSmallListItem = ((TaskSmallListItem) holder.itemView);
            taskSmallListItem.setTask(modelTask, mDay, parentView.getDayColor(mDay), padding, true, null, null);
            ((TaskSmallListItem) holder.itemView).setMarked(parentView.isMarked(task));

            GardaZaLog.logError("block 1","with "+modelTask.getTitle());
        } else if (holder.itemView instanceof TaskListItem) {
            final ModelTask modelTask = (ModelTask) task;

            TaskListItem taskListItem = ((TaskListItem) holder.itemView);

            // The expanded state comes from the static id set, so it survives when the adapter is
            // recreated.
            taskListItem.setTask(modelTask, mDay, parentView.getDayColor(mDay), padding, mExpandedParents.contains(modelTask.mId), null, null);
            ((TaskListItem) holder.itemView).setMarked(parentView.isMarked(task));
            ((TaskListItem) holder.itemView).registerOnExpandListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flipping the group's own flag changes what BaseAdapter flattens, and
                    // refreshDisplay asks the parent view to redraw. The id set is then flipped to
                    // match, so later binds show the same state.
                    model.setExpanded(!model.isExpanded());
                    parentView.refreshDisplay();
                    if (mExpandedParents.contains(modelTask.mId)) {
                        mExpandedParents.remove(modelTask.mId);
                    } else {
                        mExpandedParents.add(modelTask.mId);
                    }
                }
            });
            GardaZaLog.logError("block 2","with "+modelTask.getTitle());
        }

        // A top-level task keeps 0. A task with a nonzero parent id gets 7 × mPadding; for
        // example, if mPadding is 8, the indent is 56.
        ModelTask modelTask = (ModelTask) task;
        if (modelTask.mParentId != 0) {
            padding = 7*mPadding;
        }

        // Set on every bind because a recycled view may still carry a nested task's indent.
        holder.itemView.setPadding(padding, 0, 0, 0);
    }

    @Override
    public void onBindTaskChildViewHolder(final ChildViewHolder holder, int sectionPosition, final int childPosition, final BaseModel model) {

        // Nested subtasks arrive here as raw ModelTask objects, not GroupModels, taken from the
        // children of an expanded group.
        int padding = 0;
        if (holder.itemView instanceof TaskSmallListItem) {
            final ModelTask modelTask = (ModelTask) model;

            final TaskSmallListItem taskSmallListItem = ((TaskSmallListItem) holder.itemView);
            // Unlike onBindTaskViewHolder, this method registers no expand listener on the row.
            taskSmallListItem.setTask(modelTask, mDay, parentView.getDayColor(mDay), padding, true, null, null);

            ((TaskSmallListItem) holder.itemView).setMarked(parentView.isMarked(model));
        } else if (holder.itemView instanceof TaskListItem) {
            final ModelTask modelTask = (ModelTask) model;

            final TaskListItem taskListItem = ((TaskListItem) holder.itemView);

            taskListItem.setTask(modelTask, mDay, parentView.getDayColor(mDay), padding, mExpandedParents.contains(modelTask.mId), null, null);
            ((TaskListItem) holder.itemView).setMarked(parentView.isMarked(model));
        }

        // Same indentation rule as for top-level tasks: a nonzero mParentId indents the row by
        // seven units.
        ModelTask modelTask = (ModelTask) model;
        if (modelTask.mParentId != 0) {
            padding = 7*mPadding;
        }

        holder.itemView.setPadding(padding, 0, 0, 0);
    }

    @Override
    public void onBindNoteViewHolder(final ChildViewHolder holder, int sectionPosition, final int childPosition, GroupModel item) {
        // A null group is not bound, so the recycled row keeps whatever it showed before.
        if (item != null) {
            ModelNote model = (ModelNote) item.getItem();
            if (holder.itemView instanceof NoteSmallListItem) {
                ((NoteSmallListItem) holder.itemView).setNote(model, parentView.getDayColor(mDay),0, null, null);
                ((NoteSmallListItem) holder.itemView).setMarked(parentView.isMarked(model));
            } else if (holder.itemView instanceof NoteListItem) {
                ((NoteListItem) holder.itemView).setNote(model, parentView.getDayColor(mDay), 0, null, null);
                ((NoteListItem) holder.itemView).setMarked(parentView.isMarked(model));
            }
        }
    }

    @Override
    public void onBindWeatherViewHolder(final ChildViewHolder holder, int sectionPosition, final int childPosition, GroupModel model) {
        // Groups that do not wrap a ModelWeather are not bound.
        if (model.getItem() instanceof ModelWeather) {
            // The row is told whether more than three days are shown, the same threshold the other
            // rows use for compact layout.
            ModelWeather weatherModel = (ModelWeather) model.getItem();
            ((WeatherListItem) holder.itemView).setWeather(weatherModel, parentView.getDayColor(mDay), numDays > 3);
            ((WeatherListItem) holder.itemView).setMarked(parentView.isMarked(weatherModel));
        }
    }
}
