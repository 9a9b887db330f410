/*
 * Feeds an ExpandableListView from a list of titles and a map from each title to its child
 * strings. Group and child rows are both single TextViews, inflated from their layout or reused.
 * Ids are plain positions, so the adapter reports them as not stable.
 */
package com.ralvono.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralvono.R;

import java.util.HashMap;
import java.util.List;

/**
 * One group per title; its children are the list stored under that title. A missing or null list
 * means no children.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Its order is the order of the groups on screen.
	 */
	private List<String> expandableListTitle;
	/**
	 * Keys must equal the titles exactly; a title with no key gets no children.
	 */
	private HashMap<String, List<String>> expandableListDetail;

	public ExpandableListViewAdapter(Context context, List<String> expandableListTitle,
									 HashMap<String, List<String>> expandableListDetail) {
		this.context = context;
		this.expandableListTitle = expandableListTitle;
		this.expandableListDetail = expandableListDetail;
	}

	@Override
	public int getGroupCount() {
		return expandableListTitle.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<String> children = expandableListDetail.get(expandableListTitle.get(groupPosition));
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return expandableListTitle.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// This needs a list under the title; a missing list reports zero children, so the view
		// does not ask for one.
		return expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is the position, so it changes when titles are inserted or removed; hasStableIds
		// returns false to match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Unique only within its group: the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The cast holds because getGroup returns an element of a List<String>.
		return textRow(R.layout.list_group, (String) getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {
		return textRow(R.layout.list_item, (String) getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View textRow(int layout, String text, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is replaced. Both layouts must have
		// a TextView as their root, since the view is cast directly.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout, parent, false));
		view.setText(text);
		return view;
	}
}
