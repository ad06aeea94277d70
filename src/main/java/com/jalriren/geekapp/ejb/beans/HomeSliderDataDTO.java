package com.jalriren.geekapp.ejb.beans;

/**
 * Adds no fields; it only gives home slides their own type among the FeedDataDTO subclasses.
 */
public class HomeSliderDataDTO extends FeedDataDTO {
}
