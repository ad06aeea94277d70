/*
 * Feeds a list of DrawerItem objects to a list widget, inflating one drawer_list_item row per
 * entry and filling its icon, title and optional counter. The constructor keeps the caller's list
 * reference, and every method reads it directly on each call; the adapter never changes it.
 */
package com.jalriren.geekapp.drawer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.drawer.model.DrawerItem;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DrawerItem> items;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so an id follows the slot rather than the item when
		// entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView is inflated; a recycled row still shows the previous item's
		// values, so every field below must be set on every call.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.drawer_list_item, null);
		}
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView txtCounter = (TextView) convertView.findViewById(R.id.counter);

		imgIcon.setImageResource(items.get(position).getIconRes());
		txtTitle.setText(items.get(position).getTitle());
		// Visibility is set in both branches because a recycled row may still show a counter left
		// over from another item.
		if (items.get(position).hasCounter()) {
			txtCounter.setText(items.get(position).getCounter());
			txtCounter.setVisibility(View.VISIBLE);
		} else {
			txtCounter.setVisibility(View.GONE);
		}

		return convertView;
	}

}
