/*
 * Extends the Material TabLayout so that each tab added through addTab(Tab) has its label switched
 * out of all caps after the base class has built the tab's view.
 */
package com.gardaza.mainview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab layout whose tab labels are not shown in all caps.
 */
public class NavigationTabs extends TabLayout {

    public NavigationTabs(Context context) {
        super(context);
    }

    public NavigationTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
    }

    @Override
    public void addTab(Tab tab) {
        super.addTab(tab);
        // The label is taken to be the second child of the tab view; if that child is not a
        // TextView, the tab keeps its default caps styling.
        if(tab.view.getChildAt(1) instanceof TextView){
            ((TextView) tab.view.getChildAt(1)).setAllCaps(false);
        }
    }

}
