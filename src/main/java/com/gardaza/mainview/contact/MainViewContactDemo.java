/*
 * Configures the base demo view with the contacts label, contact icon and contacts demo text
 * resources.
 */
package com.gardaza.mainview.contact;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.mainview.BaseMainViewDemo;

public class MainViewContactDemo extends BaseMainViewDemo {
    public MainViewContactDemo(MainActivity ctx) {
        super(ctx, R.string.label_contacts, R.drawable.icon_contact,
              R.string.label_contacts_demo);
    }
}
