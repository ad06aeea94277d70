/*
 * Renders any FeedDataDTO subtype with one shared row layout. The subclass adapters only fix the
 * type parameter. getView reuses recycled rows and sets every field again for the item at that
 * position.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalriren.geekapp.FeedImageView;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.app.AppController;
import com.jalriren.geekapp.ejb.beans.FeedDataDTO;

import java.util.List;

/**
 * Shows a list of feed items, one feed_list_item row each: heading, date and image (hidden when
 * the item has none). It keeps the caller's list itself, so notifyDataSetChanged shows what the
 * caller appends to it.
 */
public class FeedListAdapter<T extends FeedDataDTO> extends BaseAdapter {

    private Activity activity;
    private List<T> items;

    public FeedListAdapter(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different item once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and a new row is inflated only when none is given.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.feed_list_item, parent, false);
        }
        T item = items.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getHeading());
        ((TextView) convertView.findViewById(R.id.timestamp)).setText(item.getCreatedDate());
        FeedImageView image = (FeedImageView) convertView.findViewById(R.id.feedImage1);
        // Both branches set visibility because a recycled row may still be hidden from an earlier
        // item without an image. isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(item.getImageURL())) {
            image.setVisibility(View.GONE);
        } else {
            // The image loads through the shared ImageLoader of AppController.
            image.setImageUrl(item.getImageURL(), AppController.getInstance().getImageLoader());
            image.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
