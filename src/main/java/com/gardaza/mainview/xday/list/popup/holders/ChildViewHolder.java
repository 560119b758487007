/*
 * Plain RecyclerView holder for a child row that keeps no fields and does no binding of its own.
 */
package com.gardaza.mainview.xday.list.popup.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder
{
    public ChildViewHolder(View itemView)
    {
        super(itemView);
    }
}
