/*
 * Turns each AppItem into one TextView row. A recycled row passed in as convertView is reused; a
 * new one is built and styled only when none is given.
 */
package com.telrolix.applist;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Makes one row per app: its icon with its name beside it. */
public class AppAdapter extends ArrayAdapter<AppItem> {

	public AppAdapter(Context context, List<AppItem> items) {
		// Resource id 0 is passed because getView builds its own rows and never inflates a layout.
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(getContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(16, 16, 16, 16);
			row.setCompoundDrawablePadding(16);
			row.setTextColor(Color.WHITE);
			row.setTextSize(20);
		}
		// Text and icon are set on every call, because a reused row still shows the app it held
		// before.
		AppItem item = getItem(position);
		row.setText(item.getName());
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
		return row;
	}
}
