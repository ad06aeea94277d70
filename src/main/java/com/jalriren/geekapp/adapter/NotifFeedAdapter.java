/*
 * Binds notification items to feed rows; all the row logic is in FeedListAdapter.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.NotifDataDTO;

import java.util.List;

public class NotifFeedAdapter extends FeedListAdapter<NotifDataDTO> {

    public NotifFeedAdapter(Activity activity, List<NotifDataDTO> items) {
        super(activity, items);
    }
}
