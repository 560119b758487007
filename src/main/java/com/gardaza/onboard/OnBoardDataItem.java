/*
 * Holds the content of one onboarding page as plain settable fields.
 */
package com.gardaza.onboard;

/**
 * One onboarding page: image, header, description and whether it shows a paid feature.
 */
public class OnBoardDataItem {
    private int imageId;
    private String title;
    /**
     * Starts as "" and the setter turns null into "", so getDesc never returns null; title has no
     * such default.
     */
    private String desc = "";
    private boolean paidFeature;

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc == null ? "" : desc;
    }

    public boolean isPaidFeature() {
        return paidFeature;
    }

    public void setPaidFeature(boolean paidFeature) {
        this.paidFeature = paidFeature;
    }
}
