/*
 * Supplies the child items that BaseAdapter flattens under each section header.
 */
package com.gardaza.mainview.xday.list.popup.base;

import java.util.List;

public interface Section<C> {
    List<C> getChildItems();
}
