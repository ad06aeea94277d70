package com.jalriren.geekapp.ejb.beans;

/**
 * Adds no fields; it only gives how-to categories their own type among the FeedDataDTO
 * subclasses. Its id is the category id that HowToFeedDataDTO.categoryId refers to.
 */
public class HowTosCategoryFeedDTO extends FeedDataDTO {
}
