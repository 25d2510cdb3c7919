/*
 * Shows deleted records as rows with a checkbox, an icon and a title, and tracks which rows are
 * checked. Each title comes from decrypting the record's stored data, and each icon comes from the
 * record's type, which is cached in typesById after the first lookup. Checkbox taps update
 * checkedRecords and selectedCount and turn the activity's action buttons on or off, while row
 * taps open DetailViewActivity. The owner fills records and checkedRecords before binding, and
 * removeRecord shows emptyView once the list is empty.
 */
package com.jalrator.barolo.settings.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.settings.activity.SettingsDeletedItemsActivity;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.IMyViewHolderClicksSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeletedItemsAdapter extends RecyclerView.Adapter {
    static final String logTag = "DeletedItemsAdapter";

    public SettingsDeletedItemsActivity activity;
    private LinearLayout emptyView;
    private LayoutInflater inflater;
    /**
     * Cache of types keyed by type id, filled during binding from LocalTypeRepo so that later rows
     * of the same type skip the lookup.
     */
    SparseArray<LocalType> typesById;
    Context context;

    /**
     * Running number of checked rows, raised and lowered by checkbox taps; it drives allSelected
     * and the activity's action buttons.
     */
    public int selectedCount = 0;
    public boolean allSelected = false;
    public List<LocalRecord> records;
    /**
     * Checked state per record; binding reads it with get, so each record in records needs an
     * entry here before its row is shown.
     */
    public Map<LocalRecord,Boolean> checkedRecords;

    public DeletedItemsAdapter(Context context, LinearLayout emptyView) {
        this.context=context;
        // The context must be a SettingsDeletedItemsActivity or this cast throws
        // ClassCastException; the adapter calls back into it to toggle buttons.
        activity = (SettingsDeletedItemsActivity)context;
        inflater = LayoutInflater.from(context);
        records = new ArrayList<>();
        checkedRecords = new HashMap<>();
        typesById = new SparseArray<>();
        this.emptyView = emptyView;
    }

    @Override
    public DeletedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.deleted_item_row, parent, false);
        return new DeletedItemViewHolder(view, new IMyViewHolderClicksSelect() {
            @Override
            public void onItemSelected(int position, boolean isChecked) {
                // getAdapterPosition returns NO_POSITION while the holder's position is unknown,
                // and records.get(-1) would throw, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                LocalRecord record = records.get(position);
                if(isChecked) {
                    checkedRecords.put(record,true);
                    selectedCount++;
                    LogUtil.logDebug(selectedCount + "");
                    activity.enableActionButtons();
                    // For example, with three rows the third check brings selectedCount to 3,
                    // which equals getItemCount, so every row counts as selected.
                    if(selectedCount == getItemCount()) {
                        allSelected = true;
                    }
                } else {
                    checkedRecords.put(record,false);
                    selectedCount--;
                    LogUtil.logDebug(selectedCount + "");
                    // The buttons are turned off only when the last checked row is unchecked;
                    // going from 3 checked rows to 2 leaves them enabled.
                    if(selectedCount == 0) {
                        activity.disableActionButtons();
                        allSelected = false;
                    }
                }
            }
        }, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == RecyclerView.NO_POSITION) return;
                LocalRecord record =  records.get(position);
                Intent detailIntent = new Intent(context, DetailViewActivity.class);
                // The record is passed by its item id rather than its list position, together with
                // a flag marking this as a deleted-item detail request.
                detailIntent.putExtra("DELETED_ITEM_DETAIL",true);
                detailIntent.putExtra("RECORD_DETAIL_ID",record.getItemId());
                context.startActivity(detailIntent);
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        DeletedItemViewHolder myHolder = (DeletedItemViewHolder) holder;
        // The title is stored inside the encrypted payload, so each bind decrypts it with the key
        // from Util.getHeuristicsPrefix and extracts the title from the resulting JSON.
        String key = Util.getHeuristicsPrefix(context);
        final LocalRecord record = records.get(position);
        String decryptedJson = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),key);
        String title = LocalRecord.RecordUtil.extractTitle(decryptedJson);
        myHolder.checkBox.setChecked(checkedRecords.get(record));
        myHolder.title.setText(title);
        // indexOfKey is negative for a missing id; when the type is cached, the icon is set right
        // away without a repo call.
        if(typesById.indexOfKey(record.getTypeId())>=0) {
            LocalType type = typesById.get(record.getTypeId());
            Util.setRecordIcon(context, record, type, myHolder.icon, false, null);
        } else {
            // Type not cached yet: load it, cache it and then set the icon
            LocalTypeRepo.getTypeById(record.getTypeId(), new ILocalTypeRepo.OnGetTypeByIdCallback() {
                @Override
                public void onTypeLoaded(LocalType type) {
                    // A null type caches nothing and leaves the icon as inflated, so a later bind
                    // of the same type queries the repo again.
                    if(type != null) {
                        typesById.put(type.getItemId(),type);
                        Util.setRecordIcon(context, record, type, myHolder.icon, false, null);
                    }
                }

                @Override
                public void onTypeLoadFailed(String errMsg) {

                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Removes the first entry equal to record; indexOf returns -1 when the record is absent, and
     * nothing changes in that case.
     */
    public void removeRecord(LocalRecord record) {
        int i = records.indexOf(record);
        if(i < getItemCount() && i>=0) {
            records.remove(i);
            notifyItemRemoved(i);
            // When the last row goes, select-all and the action buttons are disabled and the empty
            // placeholder is shown.
            if(getItemCount()==0) {
                activity.disableSelectAll();
                activity.disableActionButtons();
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The checkbox and the container both use this holder as their click listener, and onClick
     * tells them apart by view id.
     */
    public static class DeletedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public IMyViewHolderClicksSelect selectListener;
        public IMyViewHolderClicks clickListener;
        public LinearLayout container;
        public AppCompatCheckBox checkBox;
        public AppCompatImageView icon;
        public AppCompatTextView title;
        public DeletedItemViewHolder(View itemView, IMyViewHolderClicksSelect selectListener, IMyViewHolderClicks clickListener) {
            super(itemView);
            this.selectListener = selectListener;
            this.clickListener = clickListener;
            container = (LinearLayout) itemView.findViewById(R.id.deleted_item_container);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.deleted_item_checkbox);
            icon = (AppCompatImageView) itemView.findViewById(R.id.deleted_item_icon);
            title = (AppCompatTextView) itemView.findViewById(R.id.deleted_item_title);
            checkBox.setOnClickListener(this);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.deleted_item_checkbox) {
                // The checkbox has already toggled by the time onClick runs, so isChecked is the
                // new state passed to the selection callback.
                selectListener.onItemSelected(getAdapterPosition(), checkBox.isChecked());
            } else {
                clickListener.onItemClick(view, getAdapterPosition());
            }

        }
    }
}
