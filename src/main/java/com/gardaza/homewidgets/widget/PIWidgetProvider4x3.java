/*
 * Widget provider that adds nothing to InformantWidgetProvider's behavior.
 */
package com.gardaza.homewidgets.widget;

public class PIWidgetProvider4x3 extends InformantWidgetProvider {

    public PIWidgetProvider4x3() {
        super();
    }

}
