/*
 * View holder whose getItem finds a child of its item view by id, typed as the caller expects.
 */
package com.solredex.phone.view.widgets;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RxViewHolder
		extends RecyclerView.ViewHolder
{
	
	public RxViewHolder(final View itemView)
	{
		super(itemView);
	}
	
	public <T extends View> T getItem(final int id)
	{
		return itemView.findViewById(id);
	}
}
