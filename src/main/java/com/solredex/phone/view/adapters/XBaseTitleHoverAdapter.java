/*
 * Adapter base whose subclasses report, for each position, a group name and whether that row is a
 * header.
 */
package com.solredex.phone.view.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.view.widgets.RxViewHolder;

public abstract class XBaseTitleHoverAdapter
		extends RecyclerView.Adapter<RxViewHolder>
{
	public abstract String getGroupName(final int position);
	
	
	public abstract boolean isItemHeader(final int position);
}
