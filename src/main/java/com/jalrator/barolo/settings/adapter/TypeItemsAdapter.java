/*
 * Shows one row per LocalType in the types list, with the type's singular name, a record count and
 * an icon, and opens EditTypeActivity when a row is tapped. onCreateViewHolder inflates each row
 * and gives its TypeViewHolder a click callback. The holder forwards clicks on its container along
 * with the current adapter position. The callback then looks up the type at that position and
 * passes its item id as the "TYPE_ID" extra. The types list starts empty and is public, so callers
 * fill it and must notify the adapter themselves.
 */
package com.jalrator.barolo.settings.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.types.EditTypeActivity;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;

import java.util.ArrayList;
import java.util.List;

public class TypeItemsAdapter extends RecyclerView.Adapter {
    private static final String TAG = "TypeItemsAdapter";
    private LayoutInflater inflater;

    Context context;
    /**
     * Read by getItemCount, onBindViewHolder and the click callback, so any change needs a
     * matching notify call before rows reflect it.
     */
    public List<LocalType> types;
    private LocalRecordRepo recordRepo;

    public TypeItemsAdapter(Context context) {
        super();
        this.context = context;
        this.types = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.recordRepo = new LocalRecordRepo();
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View normalView = inflater.inflate(R.layout.type_view_row, parent, false);
        return new TypeViewHolder(normalView, (View view, int position) -> {
            // NO_POSITION is reported while a row is being removed or the layout is not yet
            // updated, and types.get would throw for it.
            if (position == RecyclerView.NO_POSITION) return;
            LocalType type = types.get(position);

            Intent intent = new Intent(context, EditTypeActivity.class);
            intent.putExtra("TYPE_ID", type.getItemId());
            context.startActivity(intent);

        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypeViewHolder typeViewHolder = (TypeViewHolder) holder;
        // The record count is queried from LocalRecordRepo on every bind, so scrolling reruns the
        // query for each row that comes into view.
        LocalType type = types.get(position);
        String name = type.getSingularName();

        typeViewHolder.title.setText(name);
        int count = LocalRecordRepo.countFilteredRecords(type.getItemId(), 0, false);
        typeViewHolder.count.setText(String.valueOf(count));
        Util.setIconByName(context, type.getIconName(), typeViewHolder.icon);
    }

    final static class TypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout container;
        public AppCompatTextView title;
        public AppCompatTextView count;
        public AppCompatImageView icon;
        public IMyViewHolderClicks clicks;

        TypeViewHolder(View itemView, IMyViewHolderClicks clickListener) {
            super(itemView);
            this.clicks = clickListener;
            this.container = itemView.findViewById(R.id.type_view_container);
            this.title = itemView.findViewById(R.id.type_view_title);
            this.count = itemView.findViewById(R.id.type_view_count);
            this.icon = itemView.findViewById(R.id.type_view_icon);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not at bind time, so the callback gets the row's
            // current index.
            this.clicks.onItemClick(view, getAdapterPosition());
        }
    }
}
