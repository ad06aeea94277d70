/*
 * Binds news feed items to feed rows, with all row logic inherited from FeedListAdapter.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.NewsFeedDataDTO;

import java.util.List;

public class NewsFeedItemAdapter extends FeedListAdapter<NewsFeedDataDTO> {

    public NewsFeedItemAdapter(Activity activity, List<NewsFeedDataDTO> items) {
        super(activity, items);
    }
}
