// Stand-in for the Overview card-stack library's OverviewAdapter (not served by Maven Central), written from its caller.
package com.wirelesspienetwork.overview.model;

import java.util.List;

/**
 * Makes and binds the cards for a list of models. Dismissing a card removes its model from that
 * same list.
 */
public abstract class OverviewAdapter<VH extends ViewHolder, Model> {

    final List<Model> items;

    public OverviewAdapter(List<Model> items) {
        this.items = items;
    }

    public abstract VH onCreateViewHolder();

    public abstract void onBindViewHolder(VH holder);

    public final int getCount() {
        return items.size();
    }

    public final VH createCard(int position) {
        VH holder = onCreateViewHolder();
        holder.model = items.get(position);
        onBindViewHolder(holder);
        return holder;
    }

    public final void remove(int position) {
        items.remove(position);
    }
}
