/*
 * Shows to-do entries as string maps in the same list_item_maildata row layout as the mail list.
 * The ItemTitle value goes into the ItemText view, the Itemfrom value into the ItemTitle view, and
 * the time, formatted by CommonUtil, into Itemtime. Views are created only for null convertView
 * and are reused through a tag holder.
 */
package com.talmelia.mobileoa.adapter;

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

public class TodoDataAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> datalist;
	
	public TodoDataAdapter(Context context,ArrayList<HashMap<String,String>> list){
		this.context = context;
		this.datalist = list;
	}
	
	@Override
	public int getCount() {		
		// A null list reports zero rows, so the list never asks for an item or a view.
		return datalist == null ? 0:datalist.size();
	}

	@Override
	public Object getItem(int position) {		
		return datalist.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewholder holder = null;
		if (convertView == null) {
			holder = new viewholder();			
			// The inflater is looked up on each inflation instead of being cached in a field.
			convertView=LayoutInflater.from(context).inflate(R.layout.list_item_maildata, null);
			holder.texttitle = (TextView)convertView.findViewById(R.id.ItemText);
			holder.textsummary = (TextView)convertView.findViewById(R.id.ItemTitle);
			holder.sendtime = (TextView)convertView.findViewById(R.id.Itemtime);
			convertView.setTag(holder);
		}else {
			holder = (viewholder) convertView.getTag();
		}
		// Every field is reset here, so a recycled row never shows text left over from an earlier
		// entry.
		HashMap<String, String> itemmap = datalist.get(position);
		holder.texttitle.setText(itemmap.get("ItemTitle"));		
		holder.textsummary.setText(itemmap.get("Itemfrom"));
		holder.sendtime.setText(CommonUtil.getStringDateMonth(itemmap.get("ItemTime")));
		return convertView;
	}	

	static class viewholder{
		TextView texttitle;
		TextView textsummary;
		TextView sendtime;
	}
}
