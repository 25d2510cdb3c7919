// Stand-in for the Overview card-stack library's ViewHolder (not served by Maven Central), written from its caller.
package com.wirelesspienetwork.overview.model;

/**
 * A card's view and the model it shows; a tap on the card reports the card's position.
 */
public class ViewHolder<V, Model> {

    public interface OnCardClickListener {
        void onCardClick(int position);
    }

    public final V itemView;
    public Model model;
    public final OnCardClickListener clickListener;

    public ViewHolder(V itemView, OnCardClickListener clickListener) {
        this.itemView = itemView;
        this.clickListener = clickListener;
    }
}
