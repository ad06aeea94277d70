/*
 * Plain mutable bean for one feed item: each private field has a getter and a setter that store
 * and return the value as given, with no checks. Numeric fields read as 0 and text fields as null
 * until set.
 */
package com.jalriren.geekapp.ejb.beans;

/**
 * One feed item (news, how-to, notification, VIP content, category or home slide). As a
 * request it carries only pageNo, counted from 0. showButton "t" shows the item's button;
 * actionStatus holds a PostAction code.
 */
public class FeedDataDTO {
    private long id;
    private String heading;
    private String desc;
    /**
     * Kept as text; nothing in this class parses or checks its format.
     */
    private String createdDate;
    private String imageURL;
    private String contentURL;
    /**
     * A primitive long, so it reads as 0 rather than null until set.
     */
    private long totalViews;
    /**
     * A text flag, not a boolean; it stays null until set.
     */
    private String showButton;
    private String buttonText;
    private String buttonLink;
    /**
     * Held beside buttonLink; this class does not choose between the two links.
     */
    private String backupButtonLink;
    /**
     * An int code, so an unset status reads as 0.
     */
    private int actionStatus;
    /**
     * Because it defaults to 0, a request that never sets it asks for the first page.
     */
    private int pageNo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getContentURL() {
        return contentURL;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public long getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(long totalViews) {
        this.totalViews = totalViews;
    }

    public String getShowButton() {
        return showButton;
    }

    public void setShowButton(String showButton) {
        this.showButton = showButton;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonLink() {
        return buttonLink;
    }

    public void setButtonLink(String buttonLink) {
        this.buttonLink = buttonLink;
    }

    public String getBackupButtonLink() {
        return backupButtonLink;
    }

    public void setBackupButtonLink(String backupButtonLink) {
        this.backupButtonLink = backupButtonLink;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
}
