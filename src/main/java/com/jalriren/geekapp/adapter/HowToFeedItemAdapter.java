/*
 * Binds how-to feed items to feed rows, with all row logic inherited from FeedListAdapter.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.HowToFeedDataDTO;

import java.util.List;

public class HowToFeedItemAdapter extends FeedListAdapter<HowToFeedDataDTO> {

    public HowToFeedItemAdapter(Activity activity, List<HowToFeedDataDTO> items) {
        super(activity, items);
    }
}
