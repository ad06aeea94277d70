/*
 * Types feed entries as news without adding members to FeedDataDTO.
 */
package com.jalriren.geekapp.ejb.beans;

public class NewsFeedDataDTO extends FeedDataDTO {
}
