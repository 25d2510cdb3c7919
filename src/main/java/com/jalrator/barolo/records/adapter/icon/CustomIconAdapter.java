/*
 * Shows custom icon images loaded from file paths in a five-column grid of square cells and lets
 * the user select several of them for removal through a shared MultiSelector. The constructor
 * fixes the cell size from the screen width. Each holder gets three callbacks from
 * onCreateViewHolder: a long press starts a support action mode titled "Remove Icon", a plain tap
 * outside selection mode writes the chosen icon into the hosting IconPickActivity and loads its
 * preview, and a tap that empties the selection finishes the tab fragment's action mode. The
 * context must be an Activity for construction, and an AppCompatActivity and IconPickActivity for
 * the click callbacks, because it is cast to each.
 */
package com.jalrator.barolo.records.adapter.icon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalrator.barolo.R;
import com.jalrator.barolo.records.fragment.CustomIconTabFragment;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.Icon;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.SizeHelper;

import java.io.File;
import java.util.ArrayList;

public class CustomIconAdapter extends RecyclerView.Adapter {
    private MultiSelector selectionHelper;
    private static final String TAG = IconAdapter.class.getSimpleName();
    /**
     * Side length in pixels of every square cell, computed once in the constructor and applied by
     * each holder to its container.
     */
    private final int itemWidth;

    public Context context;
    /**
     * Held by reference, so addIcon changes the same list the caller passed in.
     */
    public ArrayList<Icon> icons;

    CustomIconTabFragment tabFragment;
    ActionMode.Callback actionModeCallback;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        CustomIconViewHolder viewHolder = (CustomIconViewHolder) holder;

        // Cells in the fifth column (positions 4, 9, 14, …) get 0 as the first margin, and all
        // other cells get 1dp for both, e.g. position 9 gives 9 % 5 = 4 and a 0 first margin,
        // while position 7 gives 2 and 1dp for both.
        if(position % 5 != 4)
            Util.setViewMargins(viewHolder.container, SizeHelper.dpToPx(1.0F, context), SizeHelper.dpToPx(1.0F, context));
        else
            Util.setViewMargins(viewHolder.container, 0, SizeHelper.dpToPx(1.0F, context));

        final Icon icon = icons.get(position);
        // The icon's subtitle is treated as an absolute file path to the image.
        File iconFile = new File(icon.subtitle);
        if(iconFile.exists())
            Picasso.with(context).load(iconFile).into(viewHolder.iconView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });
        else {
            // A recycled holder may still have a load pending from its previous item; cancelling
            // it stops that image from replacing the placeholder set next.
            Picasso.with(context).cancelRequest(viewHolder.iconView);
            viewHolder.iconView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.image, context.getTheme()));
        }
    }


    public CustomIconAdapter(Context context, CustomIconTabFragment tabFragment, ArrayList<Icon> icons, MultiSelector selectionHelper, ActionMode.Callback actionModeCallback) {
        this.context = context;
        this.icons = icons;
        this.selectionHelper = selectionHelper;
        this.actionModeCallback = actionModeCallback;
        this.tabFragment = tabFragment;

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // Five cells share the width left after 28dp, with integer division: a 1080px screen at
        // density 3 gives (1080 − 84) / 5 = 199px.
        itemWidth = (screenWidth - SizeHelper.dpToPx(28.0F, context)) / 5;
    }


    public final void addIcon(final Icon icon) {
        icons.add(icon);
        // After the add, the new icon sits at the last index, so that is the slot reported as
        // inserted.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId = R.layout.icon_layout;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new CustomIconViewHolder(v, itemWidth, selectionHelper, new CustomIconViewHolder.ItemLongClickListener() { // longClickListener
            @Override
            public boolean onLongPress() {
                (((AppCompatActivity) context).startSupportActionMode(actionModeCallback)).setTitle("Remove Icon");
                return true;
            }
        }, new IMyViewHolderClicks() { //clickListener
            @Override
            public void onItemClick(View caller, int position) {
                // A holder no longer bound to an item reports NO_POSITION, and indexing icons with
                // it would throw.
                if (position == RecyclerView.NO_POSITION) return;
                Icon i = icons.get(position);
                IconPickActivity activity = (IconPickActivity) context;
                String iconPath = i.subtitle;
                Constants.CUSTOM_ICON_TYPES iconType = Constants.CUSTOM_ICON_TYPES.CUSTOM;
                // The selection is handed over by setting the activity's fields directly, with the
                // list position stored as initialIconId.
                activity.customIconPath = iconPath;
                activity.initialIconId = position;
                activity.customIconName = Util.getFileName(iconPath);
                activity.customIconType = iconType;
                Picasso.with(activity).load(new File(iconPath)).into(activity.selectedIconView, null);
            }
        }, new CustomIconViewHolder.EmptySelectionListener() { //emptySelectionListener
            @Override
            public void onEmptySelection() {
                // A tap can empty the selection even when no action mode is recorded on the
                // fragment, hence the null check.
                if(tabFragment.actionMode != null) tabFragment.actionMode.finish();
            }
        });
    }

    /**
     * Registered with the MultiSelector through the superclass, so its appearance follows the
     * selection state that the selector keeps for its position.
     */
    final static class CustomIconViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
        AppCompatImageView iconView;
        ItemLongClickListener longClickListener;
        EmptySelectionListener emptySelectionListener;
        public IMyViewHolderClicks clickListener;
        MultiSelector selectionHelper;

        public RelativeLayout container;

        CustomIconViewHolder(View itemView, int itemWidth, MultiSelector selectionHelper, ItemLongClickListener longClickListener, IMyViewHolderClicks clickListener, EmptySelectionListener emptySelectionListener) {
            super(itemView, selectionHelper);

            this.selectionHelper = selectionHelper;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.emptySelectionListener = emptySelectionListener;
            iconView = (AppCompatImageView) itemView.findViewById(R.id.icon_view);

            // The image view's parent is sized to itemWidth on both sides to make each cell
            // square.
            container = (RelativeLayout)iconView.getParent();
            container.getLayoutParams().width = itemWidth;
            container.getLayoutParams().height = itemWidth;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            if(selectionHelper.tapSelection(this)) { //selection mode
                // When tapSelection(this) returns true, the tap is consumed here and never
                // reaches clickListener. An empty selection then closes the action mode.
                if(selectionHelper.getSelectedPositions().size() == 0)
                    emptySelectionListener.onEmptySelection();

                return;
            }
            // Outside selection mode the tap goes to the adapter's listener with the current
            // adapter position, which may be NO_POSITION.
            clickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // is in selection mode
            if(selectionHelper.tapSelection(this)) {
                // While selection mode is on, a long press toggles this item like a tap and starts
                // no second action mode.
                return true;
            }

            // The action mode is started first, then this position is marked selected.
            longClickListener.onLongPress();
            selectionHelper.setSelected(getAdapterPosition(), getItemId(), true);
            return true;
        }

        interface ItemLongClickListener {
            // 'true' if consumable;
            boolean onLongPress();
        }

        interface EmptySelectionListener {
            /**
             * Called from onClick when a selection tap leaves no position selected.
             */
            void onEmptySelection();
        }
    }

}
