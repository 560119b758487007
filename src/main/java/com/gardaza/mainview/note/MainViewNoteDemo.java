/*
 * Registers the notes view as a demo entry by passing its label, icon and description resources to
 * the base demo class.
 */
package com.gardaza.mainview.note;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.mainview.BaseMainViewDemo;

public class MainViewNoteDemo extends BaseMainViewDemo {
    public MainViewNoteDemo(MainActivity parent) {
        super(parent, R.string.label_notes, R.drawable.icon_notes, R.string.label_notes_demo);
    }
}
