package com.jalriren.geekapp.ejb.beans;

/**
 * A how-to item; in a request, categoryId 0 asks for every category.
 */
public class HowToFeedDataDTO extends FeedDataDTO {
    private long categoryId;

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }
}
