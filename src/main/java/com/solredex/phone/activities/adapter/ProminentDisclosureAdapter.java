/*
 * Backs an ExpandableListView from a list of group titles and a map from each title to its lines
 * of text. Group rows and child rows use the platform's stock one-line layouts, filled through the
 * shared bind helper, which reuses convertView when one is given. Every group title needs an entry
 * in the map, since child counts and child text are looked up through it.
 */
package com.solredex.phone.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups of the prominent-disclosure dialog (contacts, storage, ...), each listing what the app
 * does with that kind of data.
 */
public class ProminentDisclosureAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Sets the order of the groups on screen; the caller's list is held, not copied.
     */
    private final ArrayList<String> mGroups;
    /**
     * Keyed by the same strings as mGroups; each value is that group's lines, in order.
     */
    private final HashMap<String, List<String>> mChildren;

    public ProminentDisclosureAdapter(Context context, ArrayList<String> groups
            , HashMap<String, List<String>> children) {
        mContext = context;
        mGroups = groups;
        mChildren = children;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(mGroups.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mChildren.get(mGroups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and hasStableIds reports true, so the lists must stay unchanged while
        // they are shown.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; for example, the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(convertView, parent, android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView
            , ViewGroup parent) {
        return bind(convertView, parent, android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The lines are plain text to read, so tapping them does nothing.
        return false;
    }

    private View bind(View convertView, ViewGroup parent, int layout, String text) {
        // Both stock layouts contain a TextView with id text1, which is the only view this fills.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
