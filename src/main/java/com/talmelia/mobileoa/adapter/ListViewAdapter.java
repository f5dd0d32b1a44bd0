/*
 * Builds a two-level department tree for an expandable list. The constructor files each full name
 * under every group it starts with, followed by a backslash. The view methods then show groups by
 * full name and children by the part after their last backslash. Group and child ids are plain
 * positions, and the adapter declares them unstable.
 */
package com.talmelia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talmelia.mobileoa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门树：一级部门为组，以 "组名\" 开头的部门为其子项
 */
public class ListViewAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private List<String> groups;
	/**
	 * Holds one child list per group, in the order of groups, so index g here belongs to
	 * groups.get(g).
	 */
	private List<List<String>> children = new ArrayList<List<String>>();

	public ListViewAdapter(Context context, List<String> groups, List<String> names) {
		inflater = LayoutInflater.from(context);
		this.groups = groups;
		// Every name is tested against every group. A name matching several group prefixes appears
		// under each of them, and a name matching none is dropped. Example: group 总部 takes 总部\信息中心
		// and 总部\a\b, but not 总部其他.
		for (String group : groups) {
			List<String> child = new ArrayList<String>();
			for (String name : names) {
				if (name.startsWith(group + "\\")) {
					child.add(name);
				}
			}
			children.add(child);
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expandable_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.grouptext)).setText(groups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.childview, parent, false);
		}
		String name = children.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.childtext)).setText(name.substring(name.lastIndexOf('\\') + 1));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
