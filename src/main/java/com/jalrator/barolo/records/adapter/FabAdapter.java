/*
 * Supplies the rows of a sheet of record types. Each FabItem shows an icon looked up by the name
 * stored in its subtitle, together with its title. A click travels from FabViewHolder to
 * FabItemClickListener with the current adapter position. The listener reads items and
 * materialSheet from this adapter, and FabLaunchRunnable later reads context and items, so context
 * must be an Activity and items should keep their order between the click and the launch.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.records.model.FabItem;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;

import java.util.ArrayList;

public class FabAdapter extends RecyclerView.Adapter {

    private static final String tag = FabAdapter.class.getSimpleName();

    Context context;
    com.gordonwong.materialsheetfab.a_2 materialSheet;
    /**
     * Public and stored without copying, so changes made by the caller affect what the listener
     * and runnable read by index.
     */
    public ArrayList<FabItem> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FabViewHolder viewHolder = (FabViewHolder) holder;
        FabItem fabItem = items.get(position);
        // The subtitle serves as an icon name here and is also sent as RECORD_DEFAULT_ICON_NAME
        // when a record is created.
        Util.setIconByName(context, fabItem.subtitle, viewHolder.iconView);
        viewHolder.titleView.setText(fabItem.title);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fab_menu_item, parent, false);
        // Every holder gets its own click listener bound to this adapter.
        return new FabViewHolder(itemView, new FabItemClickListener(this));
    }

    public FabAdapter(Context aContext, ArrayList<FabItem> fabItems, com.gordonwong.materialsheetfab.a_2 sheet) {
        this.context = aContext;
        materialSheet = sheet;
        items = fabItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class FabViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        public LinearLayout container;
        public TextView titleView;
        public AppCompatImageView iconView;
        public IMyViewHolderClicks callbacks;

        public FabViewHolder(View itemView, IMyViewHolderClicks callback) {
            super(itemView);
            this.callbacks = callback;
            container = (LinearLayout) itemView.findViewById(R.id.fab_item_container);
            titleView = (TextView) itemView.findViewById(R.id.fab_item_title);
            iconView = (AppCompatImageView) itemView.findViewById(R.id.fab_item_icon);

            // Only the container takes clicks, not the whole item view.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the position at click time rather than at bind time, so it stays correct after
            // items move.
            callbacks.onItemClick(v, getAdapterPosition());
        }
    }
}
