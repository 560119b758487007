/*
 * Holder for a section header row that looks up its title TextView once, when built, so each bind
 * can set the text directly.
 */
package com.gardaza.mainview.xday.list.popup.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardaza.R;

public class SectionViewHolder extends RecyclerView.ViewHolder {
    public TextView name;

    public SectionViewHolder(View headerView)
    {
        super(headerView);
        name = headerView.findViewById(R.id.headerTextView);
    }
}
