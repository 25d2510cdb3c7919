/*
 * Fills a grid of square cells with a mix of preset icons, found as drawable resources by name,
 * and custom icons, loaded from files through Picasso. The adapter starts empty and grows through
 * addIcon. Binding hides the whole cell for a preset name with no matching drawable, but hides
 * only the image for a custom icon whose file is missing or fails to load. A tap on a cell passes
 * the icon to IconPickActivity.setSelectedIcon as a file path with the CUSTOM type or as a
 * resource name with the DEFAULT type, so the context must be that activity.
 */
package com.jalrator.barolo.records.adapter.icon;

import android.app.Activity;
import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalrator.barolo.R;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.Icon;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.SizeHelper;

import java.io.File;
import java.util.ArrayList;

public class IconAdapter extends RecyclerView.Adapter {
    private static final String TAG = "IconAdapter";
    /**
     * The default of 5 is always replaced by the constructor argument, and it is used only to
     * compute itemWidth.
     */
    private int spanCount=5;

    Context context;
    ArrayList<Icon> icons;
    private final int itemWidth;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IconViewHolder viewHolder = (IconViewHolder) holder;
        final Icon icon = icons.get(position);
        // Holders are recycled, so views hidden for an earlier item are shown again first.
        viewHolder.iconView.setVisibility(View.VISIBLE);
        viewHolder.container.setVisibility(View.VISIBLE);
        // Cancelling the previous item's pending load keeps a late file image from replacing what
        // this bind shows, including a preset drawable.
        Picasso.with(context).cancelRequest(viewHolder.iconView);
        if(icon.custom) { //Custom Icon
            String iconPath = Icon.getCustomIconPath(icon.name, context);
            // A null path or a missing file hides the image but keeps the cell and its click
            // target.
            if (iconPath != null && Util.fileExists(iconPath))
                Picasso.with(context).load(new File(iconPath)).into(viewHolder.iconView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // A load that fails after starting also hides only the image.
                        viewHolder.iconView.setVisibility(View.GONE);
                    }
                });
            else
                viewHolder.iconView.setVisibility(View.GONE);
        }
        else { //Preset icon
            // getIdentifier returns 0 when no drawable in this package has the icon's name.
            int resId = context.getResources().getIdentifier(icon.name, "drawable", context.getPackageName());
            if(resId != 0) {
                viewHolder.container.setVisibility(View.VISIBLE);
                VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
                viewHolder.iconView.setImageDrawable(drawable);
            }
            else
                viewHolder.container.setVisibility(View.GONE);
        }
    }

    public IconAdapter(Context context, int spanCount) {
        this.context = context;
        this.icons = new ArrayList<>();
        this.spanCount = spanCount;
        // With 5 spans, 32dp of padding and a 1080px screen at density 3, this gives (1080 − 96) /
        // 5 = 196px by integer division; a span count of 0 would throw ArithmeticException.
        itemWidth = (Util.getScreenWidth((Activity) context) - SizeHelper.dpToPx(32.0F, context)) / this.spanCount;
    }


    public final void addIcon(final Icon icon) {
        icons.add(icon);
        notifyItemInserted(getItemCount()-1);
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_layout, parent, false);
        return new IconViewHolder(v, itemWidth, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, int position) {
                if (position == RecyclerView.NO_POSITION) return;
                Icon i = icons.get(position);
                IconPickActivity activity = (IconPickActivity) context;
                // Custom icons pass their resolved file path and preset icons pass their name,
                // both with the name as the second argument.
                if(i.custom)
                    activity.setSelectedIcon(Icon.getCustomIconPath(i.name, context), i.name, Constants.CUSTOM_ICON_TYPES.CUSTOM);
                else
                    activity.setSelectedIcon(i.name, i.name, Constants.CUSTOM_ICON_TYPES.DEFAULT);
            }
        });
    }


    final static class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView iconView;
        IMyViewHolderClicks clickListener;

        RelativeLayout container;

        IconViewHolder(View itemView, int itemWidth, IMyViewHolderClicks clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            iconView = (AppCompatImageView) itemView.findViewById(R.id.icon_view);

            container = (RelativeLayout)iconView.getParent();
            container.getLayoutParams().width = itemWidth;
            container.getLayoutParams().height = itemWidth;
            // Only the container listens for clicks, and its position is read when the tap
            // happens.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
