/*
 * Types feed entries as VIP content without adding members to FeedDataDTO.
 */
package com.jalriren.geekapp.ejb.beans;

public class VIPContentFeedDTO extends FeedDataDTO {
}
