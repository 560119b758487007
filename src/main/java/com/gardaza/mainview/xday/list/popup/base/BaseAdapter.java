/*
 * Flattens a list of sections into one list of SectionWrapper entries that backs a RecyclerView.
 * Each section contributes its child groups and, when a group is expanded, that group's own
 * children. getItemViewType and onBindViewHolder both index the flat list and choose a view type
 * or bind method from the model class, leaving layout creation and binding to subclasses through
 * the abstract hooks. Every structural change edits the section list and then calls
 * notifyDataChanged, which rebuilds the flat list and notifies the RecyclerView. The flat list
 * must be rebuilt before any bind that follows a data change.
 */
package com.gardaza.mainview.xday.list.popup.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.xday.list.popup.GroupModel;
import com.gardaza.mainview.xday.list.popup.ModelListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <S>  SectionItem that implements Section with Child Items of type <C>
 * @param <SVH> SectionViewHolder
 * @param <CVH>  ChildViewHolder
 */
public abstract class BaseAdapter<S extends Section<C>, C, CI, SVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ModelListAdapter.ModelListner modelListner;
    private List<S> sectionItemList;
    /**
     * Derived from sectionItemList, with one entry per row in display order; it is replaced as a
     * whole, never edited, on each change.
     */
    private List<SectionWrapper<S, C>> flatItemList;

    /**
     * getItemViewType returns this only for section entries. Because TYPE_TASK_CHILD has the same
     * value, onCreateViewHolder tests for a section first.
     */
    private int SECTION_VIEW_TYPE = 4;
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_NOTE = 2;
    public static final int TYPE_WEATHER = 3;
    /**
     * getItemViewType never produces this, since it reports nested tasks as TYPE_TASK;
     * onCreateViewHolder still maps it to the task holder.
     */
    public static final int TYPE_TASK_CHILD = 4;

    public BaseAdapter(Context context, ModelListAdapter.ModelListner modelListner, List<S> sectionItemList) {

        this.context = context;
        this.modelListner = modelListner;
        this.sectionItemList = sectionItemList;
        // The flat list is built once here; later edits to the given list show only after
        // notifyDataChanged.
        this.flatItemList = generateFlatItemList(sectionItemList);
    }

    public abstract SVH onCreateSectionViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateEventViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateNoteViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateTaskViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateWeatherViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSectionViewHolder(SVH holder, int sectionPosition, S section);

    public abstract void onBindTaskViewHolder(CVH holder, int sectionPosition, int childPosition, C model);

    /**
     * Called for nested children that are tasks; they are passed as the raw model rather than as
     * C.
     */
    public abstract void onBindTaskChildViewHolder(CVH holder, int sectionPosition, int childPosition, final BaseModel model);

    public abstract void onBindEventViewHolder(CVH holder, int sectionPosition, int childPosition, C model);

    public abstract void onBindNoteViewHolder(CVH holder, int sectionPosition, int childPosition, C model);

    public abstract void onBindWeatherViewHolder(CVH holder, int sectionPosition, int childPosition, C model);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The section type is tested before the switch because its value, 4, would otherwise match
        // the TYPE_TASK_CHILD case.
        if (isSectionViewType(viewType)) {
            return onCreateSectionViewHolder(parent, viewType);
        } else {
            switch (viewType) {
                case TYPE_EVENT:
                    return onCreateEventViewHolder(parent, viewType);
                case TYPE_TASK:
                case TYPE_TASK_CHILD:
                    return onCreateTaskViewHolder(parent, viewType);
                case TYPE_NOTE:
                    return onCreateNoteViewHolder(parent, viewType);
                case TYPE_WEATHER:
                    return onCreateWeatherViewHolder(parent, viewType);
            }

        }
        // Reached only for a view type outside 0 to 4, which getItemViewType does not produce.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position past the end of the flat list means the data changed without
        // notifyDataChanged rebuilding it.
        if (position >= flatItemList.size()) {
            throw new IllegalStateException("Trying to bind item out of bounds, size " + flatItemList.size() + " flatPosition " + position + ". Was the data changed without a call to notify...()?");
        }
        SectionWrapper<S, C> wrapper = flatItemList.get(position);
        if (wrapper.isSection()) {
            onBindSectionViewHolder((SVH) holder, wrapper.getSectionPosition(),
                    wrapper.getSection());
        } else {
            final Object model = wrapper.getChild();
            final int childPosition = wrapper.getChildPosition();
            // Listeners are set again on every bind so a recycled view reports its current model.
            // childPosition is the index within the section; for nested children it is the index
            // of their parent group.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modelListner.onItemClick(childPosition, model, v);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return modelListner.onItemLongClick(childPosition, model, v);
                }
            });
            // Top-level children are GroupModels and are dispatched by the class of the model they
            // wrap.
            if (model instanceof GroupModel) {
                BaseModel modifedModel = ((GroupModel) model).getItem();
                if (modifedModel instanceof ModelInstance) {
                    onBindEventViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                } else if (modifedModel instanceof ModelTask) {
                    onBindTaskViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                } else if (modifedModel instanceof ModelNote) {
                    onBindNoteViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                } else if (modifedModel instanceof ModelWeather) {
                    onBindWeatherViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                }
            } else if (model instanceof BaseModel) {
                // Raw BaseModels are the children of an expanded group. Tasks among them go to
                // onBindTaskChildViewHolder with the model itself; the other classes go to the
                // same methods as groups.
                BaseModel modifedModel = (BaseModel) model;
                if (modifedModel instanceof ModelInstance) {
                    onBindEventViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                } else if (modifedModel instanceof ModelTask) {
                    onBindTaskChildViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, modifedModel);
                } else if (modifedModel instanceof ModelNote) {
                    onBindNoteViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                } else if (modifedModel instanceof ModelWeather) {
                    onBindWeatherViewHolder((CVH) holder, wrapper.getSectionPosition(),
                            childPosition, wrapper.getChild());
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void generateSectionWrapper(List<SectionWrapper<S, C>> flatItemList, S sectionItem, int sectionPosition) {
        // Add the Section.
        flatItemList.add(new SectionWrapper<S, C>(sectionItem, sectionPosition));

        // Add the section following with child items if any.
        List<C> childItems = sectionItem.getChildItems();

        // Only GroupModel children produce rows; a child of any other type is skipped.
        for (int childPosition = 0; childPosition < childItems.size(); childPosition++) {
            C childItem = childItems.get(childPosition);

            if (childItem instanceof GroupModel) {
                GroupModel childModel = (GroupModel) childItem;
                List activities = childModel.getChildrens();
                // Each group row carries its section and its own index, for example section 1,
                // child 0.
                flatItemList.add(new SectionWrapper<S, C>(childItems.get(childPosition), sectionPosition, childPosition));

                // An expanded group adds one row per nested child, each tagged with the parent's
                // childPosition. For example, a section with two groups, the first expanded with
                // three children, yields 1 + 1 + 3 + 1 = 6 rows.
                if (childModel.isExpanded()) {
                    for (int j = 0; j < activities.size(); j++) {
                        flatItemList.add(new SectionWrapper(activities.get(j), sectionPosition, childPosition));
                    }
                }
            }
        }
    }

    /**
     * Flattens the sections and their child items into a single list.
     * Complexity is O(Section Size + Total Children Items )
     */
    private List<SectionWrapper<S, C>> generateFlatItemList(List<S> sectionItemList) {
        List<SectionWrapper<S, C>> flatItemList = new ArrayList<>();
        for (int sectionPosition = 0; sectionPosition < sectionItemList.size(); sectionPosition++) {
            S sectionItem = sectionItemList.get(sectionPosition);
            generateSectionWrapper(flatItemList, sectionItem, sectionPosition);
        }
        return flatItemList;
    }


    @Override
    public int getItemCount() {
        // Counts section rows plus the visible group and nested rows, not the number of sections.
        return flatItemList.size();
    }

    @Override
    public int getItemViewType(int flatPos) {
        // Must agree with the dispatch in onBindViewHolder: the same class tests decide both the
        // view type and the bind method.
        if (flatItemList.get(flatPos).isSection()) {
            return SECTION_VIEW_TYPE;
        } else {
            Object obj = flatItemList.get(flatPos).getChild();
            if (obj instanceof GroupModel) {
                BaseModel model = ((GroupModel) obj).getItem();
                if (model instanceof ModelInstance) {
                    return TYPE_EVENT;
                } else if (model instanceof ModelTask) {
                    return TYPE_TASK;
                } else if (model instanceof ModelNote) {
                    return TYPE_NOTE;
                } else if (model instanceof ModelWeather) {
                    return TYPE_WEATHER;
                } else {
                    // A wrapped model of an unknown class, like a child of any other type below,
                    // falls back to the event view type.
                    return TYPE_EVENT;
                }
            } else if (obj instanceof BaseModel) {
                BaseModel modifedModel = (BaseModel) obj;
                if (modifedModel instanceof ModelInstance) {
                    return TYPE_EVENT;
                } else if (modifedModel instanceof ModelTask) {
                    // Nested tasks also report TYPE_TASK, so they share the task holder pool with
                    // top-level tasks.
                    return TYPE_TASK;
                } else if (modifedModel instanceof ModelNote) {
                    return TYPE_NOTE;
                } else if (modifedModel instanceof ModelWeather) {
                    return TYPE_WEATHER;
                } else {
                    return TYPE_EVENT;
                }
            } else {
                return TYPE_EVENT;
            }
        }
    }

    public boolean isSectionViewType(int viewType) {
        return viewType == SECTION_VIEW_TYPE;
    }

    /**
     * Appends at the end of the section list.
     */
    public void insertNewSection(S section) {
        insertNewSection(section, sectionItemList.size());
    }

    public void insertNewSection(S section, int sectionPosition) {

        // The position may equal the size, which appends; with 3 sections, positions 0 to 3 are
        // valid.
        if (sectionPosition > sectionItemList.size() || sectionPosition < 0) {
            throw new IndexOutOfBoundsException("sectionPosition =  " + sectionPosition + " , Size is " + sectionItemList.size());
        }
        sectionItemList.add(sectionPosition, section);
        notifyDataChanged(sectionItemList);
    }

    public void removeSection(int sectionPosition) {

        // Must name an existing section; with 3 sections, positions 0 to 2 are valid.
        if (sectionPosition > sectionItemList.size() - 1 || sectionPosition < 0) {
            throw new IndexOutOfBoundsException("sectionPosition =  " + sectionPosition + " , Size is " + sectionItemList.size());
        }
        sectionItemList.remove(sectionPosition);
        notifyDataChanged(sectionItemList);
    }

    /**
     * Appends to the end of the section's child list.
     */
    public void insertNewChild(C child, int sectionPosition) {
        if (sectionPosition > sectionItemList.size() - 1 || sectionPosition < 0) {
            throw new IndexOutOfBoundsException("Invalid sectionPosition =  " + sectionPosition + " , Size is " + sectionItemList.size());
        }
        insertNewChild(child, sectionPosition, sectionItemList.get(sectionPosition).getChildItems().size());
    }

    public void insertNewChild(C child, int sectionPosition, int childPosition) {

        if (sectionPosition > sectionItemList.size() - 1 || sectionPosition < 0) {
            throw new IndexOutOfBoundsException("Invalid sectionPosition =  " + sectionPosition + " , Size is " + sectionItemList.size());
        }

        // childPosition may equal the child count, which appends. The child list must support add,
        // since it is changed in place.
        if (childPosition > sectionItemList.get(sectionPosition).getChildItems().size() || childPosition < 0) {
            throw new IndexOutOfBoundsException("Invalid childPosition =  " + childPosition + " , Size is " + sectionItemList.get(sectionPosition).getChildItems().size());
        }

        sectionItemList.get(sectionPosition).getChildItems().add(childPosition, child);
        notifyDataChanged(sectionItemList);
    }

    public void removeChild(int sectionPosition, int childPosition) {
        if (sectionPosition > sectionItemList.size() - 1 || sectionPosition < 0) {
            throw new IndexOutOfBoundsException("Invalid sectionPosition =  " + sectionPosition + " , Size is " + sectionItemList.size());
        }

        // Must name an existing child; with 2 children, 0 and 1 are valid.
        if (childPosition > sectionItemList.get(sectionPosition).getChildItems().size() - 1 || childPosition < 0) {
            throw new IndexOutOfBoundsException("Invalid childPosition =  " + childPosition + " , Size is " + sectionItemList.get(sectionPosition).getChildItems().size());
        }
        // Removing a group also drops its nested rows from the next flat list.
        sectionItemList.get(sectionPosition).getChildItems().remove(childPosition);
        notifyDataChanged(sectionItemList);
    }


    /**
     * Rebuilds the whole flat list from masterList and redraws every row. sectionItemList itself
     * is not replaced, so later insert and remove calls still work on the list given to the
     * constructor.
     */
    public void notifyDataChanged(List<S> masterList) {
        this.flatItemList = new ArrayList<>();
        flatItemList = generateFlatItemList(masterList);
        notifyDataSetChanged();
    }
}
