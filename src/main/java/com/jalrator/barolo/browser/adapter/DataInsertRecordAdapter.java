/*
 * Lists local records in a RecyclerView and, on a tap, fills the BrowserActivity's detail pane for
 * that record and flips to it. The adapter switches between an empty-state text and the list. The
 * constructor starts in the empty state, addRecord and clearRecords switch explicitly, and
 * getItemCount re-applies the matching state on every call. Titles and notes are decrypted on
 * every bind or click with the prefix from Util.getHeuristicsPrefix. Each record's type is fetched
 * through LocalTypeRepo callbacks to set icons and detail fields.
 */
package com.jalrator.barolo.browser.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.widget.ReadMoreTextView;

import java.util.ArrayList;
import java.util.List;

public class DataInsertRecordAdapter extends RecyclerView.Adapter {

    Context context;
    List<LocalRecord> records;
    private RecyclerView recyclerView;
    private AppCompatTextView emptyView;

    /**
     * Both views must be non-null, since showEmptyState runs here before any record exists.
     */
    public DataInsertRecordAdapter(Context context, AppCompatTextView emptyView, RecyclerView recyclerView) {
        super();
        this.context = context;

        records = new ArrayList<>();
        this.emptyView = emptyView;
        this.recyclerView = recyclerView;
        showEmptyState();
    }

    public final void addRecord(LocalRecord record) {
        records.add(record);
        // After the add, getItemCount() - 1 is the new record's index, for example 2 when the list
        // now holds three records.
        notifyItemInserted(getItemCount() - 1);
        showRecordList();
    }

    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showRecordList() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // RecyclerView calls this often, so visibility keeps following the list size even for
        // changes made outside addRecord and clearRecords.
        if (records.size() > 0) showRecordList();
        else showEmptyState();

        return records.size();
    }

    public final void clearRecords() {
        records.clear();
        this.notifyDataSetChanged();
        showEmptyState();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.di_record_layout, parent, false);

        return new DataInsertRecordHolder(v, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, int position) {
                // getAdapterPosition gives NO_POSITION when the row no longer maps to an item, and
                // the click is then ignored.
                if (position == RecyclerView.NO_POSITION) return;
                final LocalRecord record = records.get(position);
                // The adapter's context must be the BrowserActivity, because its detailContainer
                // and detailFlipper are used below.
                final BrowserActivity activity = (BrowserActivity) context;

                // Show the record's detailed view
                AppCompatTextView detailTitle = (AppCompatTextView) activity.detailContainer
                        .findViewById(R.id.di_detail_title);
                detailTitle.setText(LocalRecord.RecordUtil
                        .extractTitle(LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                                Util.getHeuristicsPrefix(activity))));

                final AppCompatImageView detailIcon = (AppCompatImageView) activity.detailContainer
                        .findViewById(R.id.di_detail_icon);

                ReadMoreTextView detailNotes = (ReadMoreTextView) activity.detailContainer
                        .findViewById(R.id.di_detail_notes);
                String enc = record.getNoteData();
                // Notes are decrypted only when non-empty, and a null or empty note shows as an
                // empty string. The decrypted bytes become text in the platform default charset.
                String dec = enc != null && enc.length() > 0 ? new String(AES256Native.decrypt(enc.getBytes(),
                        Util.getHeuristicsPrefix(activity))) : "";

                detailNotes.setText(dec);

                final AppCompatTextView detailEmpty = (AppCompatTextView) activity.detailContainer
                        .findViewById(R.id.di_detail_empty);

                final RecyclerView detailFields = (RecyclerView) activity.detailContainer
                        .findViewById(R.id.di_detail_fields);

                LocalTypeRepo localTypeRepo = new LocalTypeRepo();
                // RecordTypeCallback fills the fields list, the empty text and the icon once the
                // type is loaded, separately from the flip below.
                localTypeRepo.getTypeById(record.getTypeId(),
                        new BrowserActivity.RecordTypeCallback(activity, detailFields, detailEmpty, record, detailIcon));

                // Perform the flipper animation

                activity.detailFlipper.setInAnimation(activity, R.anim.in_from_left);
                // The incoming view slides in from the left while the current one leaves to the
                // right, and showNext advances the flipper to its next child.
                activity.detailFlipper.setOutAnimation(activity, R.anim.out_to_right);
                activity.detailFlipper.showNext();
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final DataInsertRecordHolder recordHolder = (DataInsertRecordHolder) holder;
        final LocalRecord record = records.get(position);

        // The title is decrypted again on each bind and is not cached per record.
        recordHolder.title.setText(LocalRecord.RecordUtil
                .extractTitle(LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                        Util.getHeuristicsPrefix(context))));

        LocalTypeRepo localTypeRepo = new LocalTypeRepo();
        // The icon is set only from onTypeLoaded, so a failed type lookup leaves the row's icon
        // unchanged.
        localTypeRepo.getTypeById(record.getTypeId(), new ILocalTypeRepo.OnGetTypeByIdCallback() {
            @Override
            public void onTypeLoaded(LocalType type) {
                Util.setRecordIcon(context, record, type, recordHolder.icon, false,
                        null);
            }

            @Override
            public void onTypeLoadFailed(String error) {

            }
        });
    }

    public static class DataInsertRecordHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        public AppCompatImageView icon;
        public AppCompatTextView title;
        public LinearLayout container;
        public IMyViewHolderClicks clickListener;

        public DataInsertRecordHolder(View itemView, IMyViewHolderClicks clickListener) {
            super(itemView);

            this.clickListener = clickListener;

            container = (LinearLayout) itemView.findViewById(R.id.di_record_container);
            icon = (AppCompatImageView) itemView.findViewById(R.id.di_record_icon);
            title = (AppCompatTextView) itemView.findViewById(R.id.di_record_title);

            // Only the container is clickable. A tap forwards the holder's current adapter
            // position, which the handler checks for NO_POSITION.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
