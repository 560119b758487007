/*
 * Widget provider that adds nothing to InformantWidgetProvider's behavior.
 */
package com.gardaza.homewidgets.widget;

public class PIWidgetProvider2x2 extends InformantWidgetProvider {

    public PIWidgetProvider2x2() {
        super();
    }

}
