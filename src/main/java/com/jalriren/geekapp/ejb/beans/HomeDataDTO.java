/*
 * Carries the home screen's slider items, news and how-to feeds and the online-user count; setters
 * store the given lists by reference, so later changes to a list show through its getter.
 */
package com.jalriren.geekapp.ejb.beans;

import java.util.List;

public class HomeDataDTO {
	private List<HomeSliderDataDTO> homeSliderDataDTO;
	private List<NewsFeedDataDTO> newsFeedDataDTOs;
	private List<HowToFeedDataDTO> howToFeedDataDTOs;
    /**
     * A primitive long, so it reads 0 when never set.
     */
    private long totalOnlineUsers;


    /**
     * Singular name, but it returns the whole slider list.
     */
    public List<HomeSliderDataDTO> getHomeSliderDataDTO() {
		return homeSliderDataDTO;
	}

	public void setHomeSliderDataDTO(List<HomeSliderDataDTO> homeSliderDataDTO) {
		this.homeSliderDataDTO = homeSliderDataDTO;
	}

	public List<NewsFeedDataDTO> getNewsFeedDataDTOs() {
		return newsFeedDataDTOs;
	}

	public void setNewsFeedDataDTOs(List<NewsFeedDataDTO> newsFeedDataDTOs) {
		this.newsFeedDataDTOs = newsFeedDataDTOs;
	}

	public List<HowToFeedDataDTO> getHowToFeedDataDTOs() {
		return howToFeedDataDTOs;
	}

	public void setHowToFeedDataDTOs(List<HowToFeedDataDTO> howToFeedDataDTOs) {
		this.howToFeedDataDTOs = howToFeedDataDTOs;
	}

    public long getTotalOnlineUsers() {
        return totalOnlineUsers;
    }

    public void setTotalOnlineUsers(long totalOnlineUsers) {
        this.totalOnlineUsers = totalOnlineUsers;
    }
}
