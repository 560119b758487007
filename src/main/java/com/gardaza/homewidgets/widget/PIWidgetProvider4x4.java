package com.gardaza.homewidgets.widget;

/**
 * Widget provider of the 4x4 widget.
 */
public class PIWidgetProvider4x4 extends InformantWidgetProvider {

    /**
     * All behavior comes from InformantWidgetProvider; this only gives the 4x4 size its own class.
     */
    public PIWidgetProvider4x4() {
        super();
    }

}
