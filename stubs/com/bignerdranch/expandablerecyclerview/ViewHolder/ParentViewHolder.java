// Stand-in for bignerdranch expandable-recycler-view's ParentViewHolder (the library is not served on Maven Central).
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a parent row; a tap on the row expands or collapses it (set up by the adapter).
 */
public class ParentViewHolder extends RecyclerView.ViewHolder {

    public ParentViewHolder(View itemView) {
        super(itemView);
    }
}
