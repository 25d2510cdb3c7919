package com.jalrator.barolo.settings.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.settings.adapter.DeletedItemsAdapter;
import com.jalrator.barolo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen listing the deleted records. Checked records are recovered or deleted for good;
 * a row opens the record's detail in deleted-item mode (in DeletedItemsAdapter).
 */
public class SettingsDeletedItemsActivity extends RootCompatActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.deleted_items_list)
    RecyclerView mList;
    @BindView(R.id.deleted_items_empty)
    LinearLayout mEmptyView;
    @BindView(R.id.deleted_items_select_all)
    AppCompatCheckBox mSelectAll;
    @BindView(R.id.deleted_items_recover)
    AppCompatButton mRecoverBtn;
    @BindView(R.id.deleted_items_delete)
    AppCompatButton mDeleteBtn;

    private DeletedItemsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_deleted_items);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.deleted_items_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new DeletedItemsAdapter(this, mEmptyView);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(adapter);
        mSelectAll.setOnClickListener(this);
        mRecoverBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalRecordRepo.getDeletedRecords(new ILocalRecordRepo.OnGetAllRecordsCallback() {
            @Override
            public void onRecordsLoaded(List<LocalRecord> records) {
                adapter.records.clear();
                adapter.records.addAll(records);
                adapter.checkedRecords.clear();
                for (LocalRecord record : records)
                    adapter.checkedRecords.put(record, false);
                adapter.selectedCount = 0;
                adapter.allSelected = false;
                adapter.notifyDataSetChanged();
                mEmptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                mSelectAll.setChecked(false);
                mSelectAll.setEnabled(!records.isEmpty());
                disableActionButtons();
            }
        });
    }

    public void enableActionButtons() {
        mRecoverBtn.setEnabled(true);
        mDeleteBtn.setEnabled(true);
    }

    public void disableActionButtons() {
        mRecoverBtn.setEnabled(false);
        mDeleteBtn.setEnabled(false);
    }

    public void disableSelectAll() {
        mSelectAll.setChecked(false);
        mSelectAll.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.deleted_items_select_all) {
            boolean select = mSelectAll.isChecked();
            for (LocalRecord record : adapter.records)
                adapter.checkedRecords.put(record, select);
            adapter.selectedCount = select ? adapter.getItemCount() : 0;
            adapter.allSelected = select;
            adapter.notifyDataSetChanged();
            if (select) enableActionButtons(); else disableActionButtons();
            return;
        }
        final boolean recover = v.getId() == R.id.deleted_items_recover;
        for (final LocalRecord record : new ArrayList<>(adapter.records)) {
            if (!adapter.checkedRecords.get(record))
                continue;
            final int itemId = record.getItemId();
            if (recover) {
                LocalRecordRepo.restoreRecord(itemId, new ILocalRecordRepo.OnSaveRecordCallback() {
                    @Override
                    public void onRecordSaved() { adapter.removeRecord(record); }

                    @Override
                    public void onRecordSaveFailed(String errorMessage) { }
                });
            } else {
                LocalRecordRepo.permanentlyDeleteRecord(itemId, new ILocalRecordRepo.OnDeleteRecordCallback() {
                    @Override
                    public void onRecordDeleted() { adapter.removeRecord(record); }

                    @Override
                    public void onRecordDeleteFailed(String errorMessage) { }
                });
            }
        }
        adapter.selectedCount = 0;
        Util.startSync(this, false, false);
    }
}
