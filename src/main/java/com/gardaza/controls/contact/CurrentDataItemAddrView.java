/*
 * Gives address entries the editable current-row view with a value field of at least three lines.
 */
package com.gardaza.controls.contact;

import android.content.Context;

public class CurrentDataItemAddrView extends CurrentDataItemView {

    // ======== Constructors ======================================================================

    public CurrentDataItemAddrView(Context context, String mimetype, DataChangeListener listener) {
        super(context, mimetype, listener);
        mDataEdit.setMinLines(3);
    }
}
