/*
 * Base for the horizontally scrolling day containers held in MainViewXDay's ViewSwitcher. It
 * stores the day count, the activity and a listener told when the base day changes, and leaves
 * data loading, drawing and base-day handling to subclasses.
 */
package com.gardaza.mainview.xday;

import android.view.View;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.data.model.BaseModel;

import java.util.ArrayList;

public abstract class BaseXDayContainer extends HScrollContainer {
    public static interface OnBaseDayListener {
        public void onBaseDayChanged(View view, int day);
    }

    public abstract void reloadData();
    public abstract void refreshDisplay();
    public abstract ArrayList<BaseModel> getAllModels();
    public abstract int getBaseDay();
    public abstract void setBaseDay(int day);
    /**
     * By default any day is accepted as a base day and no day maps to an index; subclasses
     * override these to align or locate days.
     */
    public int adjustBaseDay(int day) { return day; }
    public int getDayIndex(int day) { return -1; }
    public abstract void updateColor(long accountKey);

    public abstract void adjustInitialScrolling();

    protected OnBaseDayListener mListener;
    protected int mNumDays;
    protected MainActivity mParent;

    public void setBaseDateListener(OnBaseDayListener listener) {
        mListener = listener;
    }

    public int getNumDays() {
        return mNumDays;
    }

    public BaseXDayContainer(MainActivity context, ViewSwitcher viewParent, int numDays)
    {
        super(viewParent);
        mNumDays = numDays;
        mParent = context;
    }
}
