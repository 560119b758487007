/*
 * Wraps one row of a flattened list of sections and their children, so that a single list position
 * can tell which kind of row it is and where it sits in the nested data.
 */
package com.gardaza.mainview.xday.list.popup.base;

/**
 * One row of the flattened section list: either a section header or a child of a section.
 */
public class SectionWrapper<S, C> {

    /**
     * Tells which of section and child is set; the other one stays null.
     */
    private boolean isSection;
    private S section;
    private C child;
    private int sectionPosition;
    private int childPosition;

    public SectionWrapper(S section, int sectionPosition) {
        this.isSection = true;
        this.section = section;
        this.sectionPosition = sectionPosition;
        // -1 marks a header row, which has no child index.
        this.childPosition = -1;
    }

    public SectionWrapper(C child, int sectionPosition, int childPosition) {
        this.isSection = false;
        this.child = child;
        this.sectionPosition = sectionPosition;
        this.childPosition = childPosition;
    }

    public boolean isSection() {
        return isSection;
    }

    public S getSection() {
        return section;
    }

    public C getChild() {
        return child;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public int getChildPosition() {
        return childPosition;
    }
}
