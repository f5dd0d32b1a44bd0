/*
 * Turns a list of string maps into mail list rows that show a title, a month-formatted time and
 * sender text, with the sender text colored by two flags. getView inflates list_item_maildata only
 * when no recycled view is passed in, and it caches the three TextViews in a ViewHolder set as the
 * view's tag. Every call rebinds all fields. The adapter keeps the caller's list, so getCount and
 * getItem read that list directly.
 */
package com.talmelia.mobileoa.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ResourceAsColor", "SimpleDateFormat" })
public class EmailDataAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> list;
	private Context context;

	public EmailDataAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts whenever entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater
					.inflate(R.layout.list_item_maildata, null);
			holder.itemtitle = (TextView) convertView
					.findViewById(R.id.ItemTitle);
			holder.itemtime = (TextView) convertView.findViewById(R.id.Itemtime);
			holder.itemtext = (TextView) convertView.findViewById(R.id.ItemText);
			// The tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> itemmap = list.get(position);

		    // Blue is used only when ItemImage is exactly "Y" and ItemFlag is exactly "False". For
		    // example, Y/True or N/False gives black. Each map must hold both keys.
		    if ((itemmap.get("ItemImage").equals("Y") && itemmap.get("ItemFlag").equals("False")) ) {
			holder.itemtext.setTextColor(context.getResources().getColor(R.color.blue));
		} else {
		    // The color is set on both branches because a recycled row may still carry blue from
		    // its previous item.
		    holder.itemtext.setTextColor(context.getResources().getColor(R.color.black));
		}
		
		holder.itemtitle.setText(itemmap.get("ItemTitle"));
		holder.itemtime.setText(CommonUtil.getStringDateMonth(itemmap.get("ItemTime")));
		holder.itemtext.setText(itemmap.get("ItemFrom"));

		return convertView;
	}

	static class ViewHolder {
		TextView itemtitle;
		TextView itemtime;
		TextView itemtext;
	}
}
