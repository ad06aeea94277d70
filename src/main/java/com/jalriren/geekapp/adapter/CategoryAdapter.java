/*
 * Binds how-to category items to feed rows; all the row logic is in FeedListAdapter.
 */
package com.jalriren.geekapp.adapter;

import android.app.Activity;

import com.jalriren.geekapp.ejb.beans.HowTosCategoryFeedDTO;

import java.util.List;

public class CategoryAdapter extends FeedListAdapter<HowTosCategoryFeedDTO> {

    public CategoryAdapter(Activity activity, List<HowTosCategoryFeedDTO> items) {
        super(activity, items);
    }
}
