package com.jalriren.geekapp.ejb.beans;

/**
 * Adds no fields; it only gives notifications their own type among the FeedDataDTO subclasses.
 */
public class NotifDataDTO extends FeedDataDTO {
}
