/*
 * Binds VIP content items to feed rows; all the row logic is in FeedListAdapter.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.VIPContentFeedDTO;

import java.util.List;

public class VipContentAdapter extends FeedListAdapter<VIPContentFeedDTO> {

    public VipContentAdapter(Activity activity, List<VIPContentFeedDTO> items) {
        super(activity, items);
    }
}
