/*
 * Lists groups by name with the number of records in each, and opens EditGroupActivity for a
 * tapped group. The owner fills the public groups list and notifies the adapter.
 * onCreateViewHolder gives each row a click listener that maps the adapter position back to that
 * list.
 */
package com.jalrator.barolo.settings.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.EditGroupActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;

import java.util.ArrayList;
import java.util.List;

public class GroupItemsAdapter extends RecyclerView.Adapter {
    private static final String logTag = "GroupItemsAdapter";

    private LayoutInflater inflater;
    private LocalRecordRepo recordRepo;

    Context context;
    public List<LocalGroup> groups;

    public GroupItemsAdapter(Context context) {
        this.context = context;
        // The list starts empty, so getItemCount is 0 and nothing is bound until the owner adds
        // groups.
        this.groups = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        recordRepo = new LocalRecordRepo();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.group_view_row, parent, false);
        return new GroupViewHolder(view, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View view, int position) {
                // A holder whose position is not yet known reports NO_POSITION, and groups.get(-1)
                // would throw, so such clicks are ignored.
                if (position == RecyclerView.NO_POSITION) return;
                LocalGroup group = groups.get(position);
                Intent editGroupIntent = new Intent(context, EditGroupActivity.class);
                // The edit screen gets the group's item id rather than its list position, since
                // the position can change.
                editGroupIntent.putExtra("GROUP_ID",group.getItemId());
                context.startActivity(editGroupIntent);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder myHolder = (GroupViewHolder) holder;
        LocalGroup group = groups.get(position);
        String title = group.getName();
        myHolder.title.setText(title);
        // The count is computed synchronously on every bind, so rebinding a row, for example
        // scrolling it back into view, runs the query again.
        int count = LocalRecordRepo.countFilteredRecords(-1,group.getItemId(),false);
        myHolder.count.setText(String.valueOf(count));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Only the container has a click listener, so every tap on the row reaches onClick and is
     * passed on with the holder's current adapter position.
     */
    final static class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout container;
        public IMyViewHolderClicks clickListener;
        public AppCompatTextView title, count;
        GroupViewHolder(View view, IMyViewHolderClicks clickListener) {
            super(view);
            this.clickListener = clickListener;
            container = (LinearLayout) view.findViewById(R.id.group_view_container);
            title = (AppCompatTextView) view.findViewById(R.id.group_view_title);
            count = (AppCompatTextView) view.findViewById(R.id.group_view_count);
            container.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
