/*
 * Shows locally stored records in a RecyclerView list and keeps that list in step with new query
 * results. Each row's title comes from the record's decrypted data, and a star is added for
 * favorites. A secondary line is filled in asynchronously once the record's type is loaded: either
 * the decrypted note for type code 12, or a field value that may be masked. Tapping a row opens
 * DetailViewActivity for that record. updateRecords changes the shared records list in place and
 * sends fine-grained notifications, so row animations match what was removed, inserted or moved.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants.FIELD_TYPE;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter {
    private final String logTag = RecordAdapter.class.getSimpleName();
    /**
     * Backing list for every row, read by position in onBindViewHolder and in the click handler;
     * updateRecords changes it in place.
     */
    public ArrayList<LocalRecord> records;
    Context context;
    private int edgePadding, itemPadding;
    /**
     * Built once in the constructor and reused as the trailing drawable of every favorite row's
     * title.
     */
    private final VectorDrawableCompat starDrawable;

    public RecordAdapter(Context context) {
        this.context = context;
        records = new ArrayList<>();

        starDrawable = VectorDrawableCompat.create(
                this.context.getResources(), R.drawable.star_on, this.context.getTheme());

        // Outer rows get 16dp at the list edge and 8dp between rows, so two neighbouring rows show
        // 16dp in total between them.
        edgePadding = SizeHelper.dpToPx(16, this.context);
        itemPadding = SizeHelper.dpToPx(8, this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mv_record_layout, viewGroup, false);
        // The click handler closes over the adapter's records list, so it reads whatever the list
        // holds at click time rather than at creation time.
        return new RecordViewHolder(view, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, int position) {
                // NO_POSITION is reported for a row that is being removed or not yet laid out;
                // such clicks only log an error.
                final LocalRecord record = position == RecyclerView.NO_POSITION
                        ? null : records.get(position);

                if (record != null) {
                    Intent intent = new Intent(context, DetailViewActivity.class);
                    // Only the record id is passed; the detail screen must look the record up
                    // again under the "RECORD_DETAIL_ID" key.
                    intent.putExtra("RECORD_DETAIL_ID", record.getRecordId());

                    context.startActivity(intent);
                } else {
                    LogUtil.logError();
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RecordViewHolder vh = (RecordViewHolder) viewHolder;

        // The first row gets edge padding on top and the last row on the bottom; with five rows,
        // row 0 is (16, 8), rows 1-3 are (8, 8) and row 4 is (8, 16). A single row is treated as
        // the first row.
        if (i == 0) {
            vh.container.setPadding(0, edgePadding, 0, itemPadding);
        }
        else if (i == getItemCount() - 1) {
            vh.container.setPadding(0, itemPadding, 0, edgePadding);
        }
        else {
            vh.container.setPadding(0, itemPadding, 0, itemPadding);
        }

        // Padding is set again on each bind, because recycled views keep the padding of their
        // previous position.
        vh.container.requestLayout();

        LocalRecord record = records.get(i);
        // The value returned here is used as the decryption key both for the title and, again,
        // inside the type callback.
        String pass = Util.getHeuristicsPrefix(context);
        String title = LocalRecord.RecordUtil.getTitle(LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), pass)).trim();
        vh.title.setText((title == null ? "" : title));

        if (record.isFavorite()) {
            // The star is cleared in the else branch because a recycled holder may still show the
            // star from an earlier favorite row.
            vh.title.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, starDrawable, null);
        }
        else {
            vh.title.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, null, null);
        }

        new LocalTypeRepo();
        // The secondary line and the icon are set in this callback rather than during the bind. By
        // the time it runs, the holder may already be bound to another row.
        LocalTypeRepo.getTypeById(record.getTypeId(),
        new ILocalTypeRepo.OnGetTypeByIdCallback() {
            @Override
            public void onTypeLoaded(LocalType type) {
                try {
                    String key = Util.getHeuristicsPrefix(context);
                    List<RecordField> fields = LocalRecord.RecordUtil.parseFields(
                            LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), key));
                    // typeFields.get(0) is taken as the title field, the fallback when no field
                    // flagged showInList has a value.
                    List<TypeField> typeFields = type.getFields();
                    String fieldValue = "";

                    if (type.getTypeCode() == 12) {
                        //Type 12 keeps its text in the encrypted note
                        String encryptedNote = record.getEncryptedNote();

                        if (encryptedNote != null && encryptedNote.length() > 0) {
                            fieldValue = new String(AES256Native.decrypt(
                                    encryptedNote.getBytes(), key));
                        }
                    }
                    else if(typeFields != null && typeFields.size() != 0 && fields != null && fields.size() != 0){
                        TypeField titleField = typeFields.get(0);

                        //Show the first flagged field that has a value,
                        //otherwise the title field
                        SparseArray<RecordField> fieldMap = new SparseArray<>();
                        // The SparseArray maps record field id to field, so each type field is
                        // matched by id instead of by list position.
                        for(RecordField recordField : fields) {
                            fieldMap.put(recordField.id, recordField);
                        }

                        boolean flag = false;

                        // Type fields are scanned in declaration order. For flags on ids 3 and 5
                        // where only 5 has a record value, 5 is shown.
                        for (TypeField tf : typeFields) {
                            if (tf.showInList) {
                                if (fieldMap.indexOfKey(tf.id) >= 0) {
                                    TypeField typeField = tf;
                                    String value = fieldMap.get(tf.id).value;
                                    fieldValue = formatValue(value, typeField.fieldType,
                                            isMasked(typeField));
                                    flag = true;
                                    break;
                                }
                            }
                        }

                        if (!flag) {
                            if (fieldMap.indexOfKey(titleField.id) >= 0) {
                                TypeField typeField = titleField;
                                String value = fieldMap.get(titleField.id).value;
                                fieldValue = formatValue(value, typeField.fieldType,
                                        isMasked(typeField));
                            }
                        }
                    }

                    // An empty result hides the secondary line with GONE so the row collapses; a
                    // non-empty one makes it visible again, which a recycled view needs.
                    if(!fieldValue.equals("")) {
                        vh.field.setVisibility(View.VISIBLE);
                        vh.field.setText(fieldValue);
                    }
                    else
                    {
                        vh.field.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    vh.field.setVisibility(View.GONE);
                }

                // Set outside the try, so the icon is updated even when the field could not be
                // shown.
                Util.setRecordIcon(context, record, type, vh.icon, false, null);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * A field is masked if the type marks it sensitive, or if its type is Password,
     * SensitiveNumber, CreditCard or OneTimePassword, whatever the sensitive flag says.
     */
    private static boolean isMasked(TypeField typeField) {
        int ft = typeField.fieldType;
        return typeField.sensitive || ft == FIELD_TYPE.Password.value
                || ft == FIELD_TYPE.SensitiveNumber.value
                || ft == FIELD_TYPE.CreditCard.value
                || ft == FIELD_TYPE.OneTimePassword.value;
    }

    /***
     * Format values to display
     * @param value field value
     * @param fieldType {@link FIELD_TYPE}
     * @param isMaskField true: mask
     * @return value
     */
    static String formatValue(String value, int fieldType, boolean isMaskField) {
        // The global hide-sensitive-data setting decides whether masking applies at all;
        // isMaskField only matters when that setting is on.
        AppSettingModel settingModel = BaroloApplication.getInstance().appSettings;
        boolean isMasked = AppSettingModel.getHideSensitiveData();
        String fieldValue = "";
        if (value.equals("")) {
            return fieldValue;
        }
        else if (isMasked) {
            // With hiding on, Date and YearMonth values that start with "!" are shown without that
            // one character, for example "!2020-05" becomes "2020-05", whether or not the field is
            // masked.
            if (value.startsWith("!") && (fieldType == FIELD_TYPE.Date.value
                    || fieldType == FIELD_TYPE.YearMonth.value)) {
                fieldValue = value.substring(1);
            }
            else if (isMaskField) {
                try {
                    if (fieldType != FIELD_TYPE.CreditCard.value) {
                        fieldValue = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
                    }
                    else {
                        // Only the last four characters survive, so "4111111111111111" becomes
                        // "XXXX XXXX XXXX 1111". A value shorter than four characters throws from
                        // substring, and the catch below turns it into an empty string.
                        fieldValue = String.format("XXXX XXXX XXXX %1s",
                                value.substring(value.length() - 4));
                    }
                }
                catch (Exception ex) {
                    fieldValue = "";
                }
            }
            else {
                fieldValue = value;
            }
        }
        else {
            //Special case (credit card number)
            if (fieldType == FIELD_TYPE.CreditCard.value) {
                // With hiding off, card numbers go through Util.formatCreditCard and all other
                // types are shown as stored.
                fieldValue = Util.formatCreditCard(value);
            }
            else {
                fieldValue = value;
            }
        }

        return  fieldValue;
    }

    /**
     * Brings the list to the order of the given records in three passes, each wrapped separately
     * so that an IndexOutOfBoundsException only ends its own pass. Matching relies on
     * LocalRecord's equals. For example, current [A,B,C] and incoming [C,A,D] become [A,C], then
     * [A,C,D], then [C,A,D], with one move from 0 to 1.
     */
    public final void updateRecords(List<LocalRecord> records) {
        try {
            // Removal runs backwards so that taking out index i does not shift the indexes still
            // to be checked.
            for (int i = this.records.size() - 1; i >= 0; i--) {
                if (!records.contains(this.records.get(i))) {
                    this.records.remove(i);
                    this.notifyItemRemoved(i);
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
            ex.getMessage();
            LogUtil.logError();
        }

        try {
            int count = records.size();
            for (int i = 0; i < count; i++) {
                LocalRecord record = records.get(i);
                if (!this.records.contains(record)) {
                    // A missing record is inserted at its incoming index. After the removal pass
                    // this is at most the current size, since every kept record also appears in
                    // the incoming list.
                    this.records.add(i, record);
                    this.notifyItemInserted(i);
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
            ex.getMessage();
            LogUtil.logError();
        }

        //Fix sorting order
        try {
            // Working from the end, each record is moved to its incoming index. Indexes at or
            // after i are already final, so later moves do not disturb them.
            for (int i = records.size() - 1; i >= 0; i--) {
                LocalRecord record = records.get(i);
                int index = this.records.indexOf(record);
                if (index >= 0 && index != i) {
                    LocalRecord r = this.records.remove(index);
                    this.records.add(i, r);
                    notifyItemMoved(index, i);
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
            ex.getMessage();
            LogUtil.logError();
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Holds the row views looked up once at creation, so binding does not search the layout again.
     */
    static final class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout container;
        public TitleTextView title;
        public AppCompatTextView field;
        public AppCompatImageView icon;
        public IMyViewHolderClicks clicks;

        public RecordViewHolder(View view, IMyViewHolderClicks clicks) {
            super(view);

            this.clicks = clicks;
            container = (RelativeLayout) view.findViewById(R.id.mv_record_container);
            title = (TitleTextView) view.findViewById(R.id.mv_record_title);
            field = (AppCompatTextView) view.findViewById(R.id.mv_record_field);
            icon = (AppCompatImageView) view.findViewById(R.id.mv_record_icon);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it reflects inserts, removals and
            // moves made since the holder was bound.
            clicks.onItemClick(v, getAdapterPosition());
        }
    }
}
