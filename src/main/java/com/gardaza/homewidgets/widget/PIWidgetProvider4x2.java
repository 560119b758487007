/*
 * Widget provider that adds nothing to InformantWidgetProvider's behavior.
 */
package com.gardaza.homewidgets.widget;

public class PIWidgetProvider4x2 extends InformantWidgetProvider {
    public PIWidgetProvider4x2() {
        super();
    }

}
