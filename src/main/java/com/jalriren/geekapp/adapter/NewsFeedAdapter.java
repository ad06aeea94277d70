/*
 * Binds news feed items to feed rows; all the row logic is in FeedListAdapter.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.NewsFeedDataDTO;

import java.util.List;

public class NewsFeedAdapter extends FeedListAdapter<NewsFeedDataDTO> {

    public NewsFeedAdapter(Activity activity, List<NewsFeedDataDTO> items) {
        super(activity, items);
    }
}
