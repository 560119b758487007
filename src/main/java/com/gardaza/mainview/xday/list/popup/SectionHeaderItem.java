/*
 * Holds one section's child GroupModels together with a header title resource and a numeric type,
 * and hands its child list to BaseAdapter for flattening into rows.
 */
package com.gardaza.mainview.xday.list.popup;

import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.xday.list.popup.base.Section;

import java.util.List;

public class SectionHeaderItem extends BaseModel implements Section<GroupModel> {

    /**
     * getChildList and getChildItems both return this same list, so BaseAdapter's insert and
     * remove calls change it in place.
     */
    private final List<GroupModel> childList;
    private final int titleResource;
    private final int type;

    public List<GroupModel> getChildList() {
        return childList;
    }

    public int getTitleResource() {
        return titleResource;
    }
    public int getType() {
        return type;
    }

    public SectionHeaderItem(List<GroupModel> childList, int titleResource, int type) {
        this.childList = childList;
        this.titleResource = titleResource;
        this.type = type;
    }

    @Override
    public List<GroupModel> getChildItems() {
        return childList;
    }

    /**
     * Two headers are equal when their type matches, whatever their titles or children.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SectionHeaderItem) {
            SectionHeaderItem m = (SectionHeaderItem) obj;
            return m.type == this.type;
        } else {
            return false;
        }
    }

    @Override
    public String getUniqueId() {
        return "";
    }
}
