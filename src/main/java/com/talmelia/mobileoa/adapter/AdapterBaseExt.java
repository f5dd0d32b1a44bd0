/*
 * Holds a context, an inflater made from it and a list, and answers the adapter's count, item and
 * id queries from that list. Each subclass builds its rows in getExtView, which getView calls with
 * its arguments unchanged.
 */
package com.talmelia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类，子类只需实现 getExtView
 */
public abstract class AdapterBaseExt<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mLayoutInflater;
	private List<T> mList;

	public AdapterBaseExt(Context context, List<T> list) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's position is also its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getExtView(position, convertView, parent);
	}

	protected abstract View getExtView(int position, View convertView, ViewGroup parent);
}
