// Stand-in for bignerdranch expandable-recycler-view's ExpandableRecyclerAdapter (the library is not served on Maven Central).
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a flat list of rows: each parent, followed by its children while it
 * is expanded. Tapping a parent row expands or collapses it.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    private final List<? extends ParentListItem> parentItemList;
    /** The rows as shown: a ParentRow per parent, then its children while expanded. */
    private final List<Object> itemList = new ArrayList<>();

    public ExpandableRecyclerAdapter(List<? extends ParentListItem> parentItemList) {
        this.parentItemList = parentItemList;
        for (ParentListItem parent : parentItemList) {
            ParentRow row = new ParentRow(parent);
            itemList.add(row);
            if (row.expanded) {
                itemList.addAll(parent.getChildItemList());
            }
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, ParentListItem parentListItem);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childListItem);

    public List<? extends ParentListItem> getParentItemList() {
        return parentItemList;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemList.get(position) instanceof ParentRow ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            return onCreateParentViewHolder(viewGroup);
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Object item = itemList.get(position);
        if (item instanceof ParentRow) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleParent(holder.getAdapterPosition());
                }
            });
            onBindParentViewHolder((PVH) holder, position, ((ParentRow) item).parent);
        } else {
            onBindChildViewHolder((CVH) holder, position, item);
        }
    }

    /** Index into the parent list of the parent row at or above a flat position. */
    public int getNearestParentPosition(int flatPosition) {
        int parentPosition = -1;
        for (int i = 0; i <= flatPosition; i++) {
            if (itemList.get(i) instanceof ParentRow) {
                parentPosition++;
            }
        }
        return parentPosition;
    }

    /** Index of a child row among its parent's children; -1 for a parent row. */
    public int getChildPosition(int flatPosition) {
        int childPosition = -1;
        for (int i = flatPosition; i >= 0 && !(itemList.get(i) instanceof ParentRow); i--) {
            childPosition++;
        }
        return childPosition;
    }

    /**
     * Drops the rows of itemCount parents from parentPositionStart on, after the caller has taken
     * them out of the parent list.
     */
    public void notifyParentItemRangeRemoved(int parentPositionStart, int itemCount) {
        int flatStart = getFlatParentPosition(parentPositionStart);
        int removed = 0;
        for (int i = 0; i < itemCount && flatStart < itemList.size(); i++) {
            do {
                itemList.remove(flatStart);
                removed++;
            } while (flatStart < itemList.size() && !(itemList.get(flatStart) instanceof ParentRow));
        }
        notifyItemRangeRemoved(flatStart, removed);
    }

    private int getFlatParentPosition(int parentPosition) {
        int seen = -1;
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i) instanceof ParentRow && ++seen == parentPosition) {
                return i;
            }
        }
        return itemList.size();
    }

    private void toggleParent(int flatPosition) {
        if (flatPosition == RecyclerView.NO_POSITION) {
            return;
        }
        ParentRow row = (ParentRow) itemList.get(flatPosition);
        row.expanded = !row.expanded;
        if (row.expanded) {
            List<?> children = row.parent.getChildItemList();
            itemList.addAll(flatPosition + 1, children);
            notifyItemRangeInserted(flatPosition + 1, children.size());
        } else {
            int removed = 0;
            while (flatPosition + 1 < itemList.size() && !(itemList.get(flatPosition + 1) instanceof ParentRow)) {
                itemList.remove(flatPosition + 1);
                removed++;
            }
            notifyItemRangeRemoved(flatPosition + 1, removed);
        }
    }

    private static final class ParentRow {
        final ParentListItem parent;
        boolean expanded;

        ParentRow(ParentListItem parent) {
            this.parent = parent;
            this.expanded = parent.isInitiallyExpanded();
        }
    }
}
