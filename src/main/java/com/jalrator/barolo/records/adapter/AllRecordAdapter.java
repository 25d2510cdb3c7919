/*
 * Binds a two-level list in which each RecordParent becomes a header row with its title, and each
 * LocalRecord under it becomes a row with a decrypted title, a favorite star, a long-press context
 * menu and a one-line preview of one field. Each record holder gets its own
 * RecordDetailClickListener and RecordMenuListener, and both point back to this adapter to read
 * context and records. The preview needs the record's LocalType. Types are cached in typesById,
 * and on a cache miss they are loaded through LocalTypeRepo with a TypeLoadCallback, which fills
 * the cache and calls showFieldPreview later. FavoriteRecordCallback uses handler and
 * refreshRunnable to merge change notifications.
 */
package com.jalrator.barolo.records.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.a.a.g;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.a.a.c_2;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyPopupMenuListener;
import com.jalrator.barolo.util.helper.IMyViewHolderParentClicks;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.c.d_2;

public class AllRecordAdapter extends com.a.a.b_2 {

    private final String tag = AllRecordAdapter.class.getSimpleName();
    /**
     * Bound to the looper of the thread that builds the adapter; FavoriteRecordCallback posts
     * refreshRunnable on it.
     */
    final Handler handler = new Handler();
    private LayoutInflater layoutInflater;
    private int layoutMode;
    /**
     * Taken from the first PopupMenu that is built and then reused to inflate the menu for every
     * later row.
     */
    private MenuInflater menuInflater;

    Context context;
    /**
     * Cache of types keyed by type id, filled only by TypeLoadCallback and never cleared here, so
     * a type is fetched from the repository at most once after it loads successfully.
     */
    public HashMap<Integer, LocalType> typesById;
    private final g starIcon;
    private int titlePadding;
    private int fieldPadding;

    public AllRecordAdapter(Context context, List<RecordParent> parentList, int layoutMode) {
        super(parentList);
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.layoutMode = layoutMode;
        this.typesById = new HashMap<>();
        starIcon = g.a(this.context.getResources(), R.drawable.star_on, this.context.getTheme());
        titlePadding = SizeHelper.dpToPx(16f, this.context);
        fieldPadding = SizeHelper.dpToPx(8f, this.context);
    }

    /**
     * FavoriteRecordCallback removes and re-posts this with a one-second delay, so several
     * favorite toggles close together end in a single notifyRecordsChanged call.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Util.notifyRecordsChanged(context);
        }
    };

    /**
     * Creates the header holder; attachToRoot is false because the list adds the row view itself.
     */
    @Override
    public c_2 a(ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.mv_all_record_layout, viewGroup, false);
        return new ParentViewHolder(view);
    }

    /**
     * Creates a record holder with its own click and menu listeners, both bound to this adapter,
     * and with the adapter's layoutMode.
     */
    @Override
    public com.a.a.a_2 b(ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.mv_record_layout, viewGroup, false);
        return new RecordViewHolder(view,
                new RecordDetailClickListener(this),
                new RecordMenuListener(this), layoutMode);
    }

    @Override
    public void a(c_2 viewHolder, int pos, com.a.a.a.a_2 parent) {
        ParentViewHolder holder = (ParentViewHolder) viewHolder;
        RecordParent record = (RecordParent) parent;

        // for the top-most element, don't show the border
        if (pos == 0) {
            holder.container.setBackground(null);
        } else {
            holder.container.setBackgroundResource(R.drawable.top_border_dark);
        }
        holder.titleView.setText(record.title);
    }

    /**
     * Binds one record row: it decrypts the title with the heuristics prefix, sets or clears the
     * star, builds a fresh context menu and then fills the preview either at once or after an
     * asynchronous type load.
     */
    @Override
    public void a(com.a.a.a_2 viewHolder, Object object) {
        RecordViewHolder holder = (RecordViewHolder) viewHolder;
        LocalRecord record = (LocalRecord) object;

        // decrypt the record before reading its title
        String title = LocalRecord.RecordUtil.getTitle(
                LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(context))).trim();
        holder.titleView.setText(title);

        // Both branches are needed because holders are recycled, and a row would otherwise keep
        // the star of the record it showed before.
        if (record.isFavorite()) {
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, starIcon, null);
        } else {
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, null, null);
        }

        // A new menu is built on every bind and stored on the holder, so a long press always shows
        // actions for the record bound now.
        PopupMenu menu = new PopupMenu(context, holder.titleView, Gravity.CENTER);
        if (menuInflater == null) {
            menuInflater = menu.getMenuInflater();
        }
        menuInflater.inflate(R.menu.record_actions_context_menu, menu.getMenu());

        // If it's not the logins type, hide the auto-login item
        if (record.getTypeId() != 17) {
            menu.getMenu().findItem(R.id.cm_action_auto_login).setVisible(false);
        } else {
            menu.getMenu().findItem(R.id.cm_action_auto_login).setVisible(true);
        }

        holder.menu = menu;
        holder.menu.setOnMenuItemClickListener(holder);

        // On a cache hit the preview is shown at once. On a miss the row keeps whatever preview it
        // had until the callback runs, and nothing records pending loads, so several rows of the
        // same uncached type each start their own load.
        if (typesById.containsKey(record.getTypeId())) {
            showFieldPreview(typesById.get(record.getTypeId()), record, holder);
        } else {
            // load the type from the local repository
            LocalTypeRepo repo = new LocalTypeRepo();
            LocalTypeRepo.getTypeById(record.getTypeId(), new TypeLoadCallback(this, record, holder, repo));
        }
    }

    /**
     * Decrypts the record's fields with the heuristics prefix as password and chooses one value to
     * show. Records of type 12 instead decrypt their own encrypted value with AES256Native. For
     * other types, the first TypeField marked preview whose id occurs in the record wins, and
     * otherwise the type's first field is used. Example: with type fields A (id 1) and B (id 2,
     * preview) and record fields 1 and 2, B's value is shown; if the record has no field 2, A's
     * value is shown; if it has neither, the preview is hidden. The icon is set afterwards in
     * every case.
     */
    void showFieldPreview(LocalType type, LocalRecord record, RecordViewHolder holder) {
        try {
            String password = Util.getHeuristicsPrefix(context);
            List<RecordField> fields = LocalRecord.RecordUtil.toFields(
                    LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), password));
            List<TypeField> typeFields = type.getFields();

            String fieldValue = "";
            if (record.getTypeId() == 12) {
                // records of type 12 preview their own encrypted value
                String passKey = record.getEncryptedValue();
                if (passKey != null && passKey.length() > 0) {
                    fieldValue = new String(AES256Native.decrypt(passKey.getBytes(), password));
                }
            } else {
                if (typeFields.size() == 0 || fields.size() == 0) {
                    fieldValue = "";
                } else {
                    boolean done = false;
                    // try to extract the field of the type that will give the best preview,
                    // falling back to the first field of the type
                    TypeField firstField = typeFields.get(0);
                    // Indexes record fields by fieldId; if two fields share an id, the later one
                    // wins.
                    SparseArray<RecordField> fieldsById = new SparseArray<>();
                    for (RecordField field : fields) {
                        fieldsById.put(field.fieldId, field);
                    }

                    for (TypeField tf : typeFields) {
                        if (tf.preview && fieldsById.indexOfKey(tf.id) >= 0) {
                            fieldValue = formatFieldValue(fieldsById.get(tf.id).value, tf.fieldType, isSensitiveField(tf));
                            done = true;
                            break;
                        }
                    }

                    if (!done && fieldsById.indexOfKey(firstField.id) >= 0) {
                        fieldValue = formatFieldValue(fieldsById.get(firstField.id).value, firstField.fieldType, isSensitiveField(firstField));
                    }
                }
            }

            // An empty result uses GONE rather than INVISIBLE so the row collapses to the title
            // alone.
            if (!fieldValue.equals("")) {
                holder.fieldView.setVisibility(View.VISIBLE);
                holder.fieldView.setText(fieldValue);
            } else {
                holder.fieldView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception from decrypting, parsing or formatting hides the preview instead of
            // failing the whole bind.
            e.printStackTrace();
            holder.fieldView.setVisibility(View.GONE);
        }

        // now load the icon for this record
        Util.setRecordIcon(context, record, type, holder.iconView, false, null);
    }

    /**
     * True when the type field is flagged hidden or is one of four field types: password,
     * sensitive number, credit card or one-time password.
     */
    private static boolean isSensitiveField(TypeField tf) {
        int ftid = tf.fieldType;
        return tf.hidden ||
                ftid == Constants.FIELD_TYPE.Password.id ||
                ftid == Constants.FIELD_TYPE.SensitiveNumber.id ||
                ftid == Constants.FIELD_TYPE.CreditCard.id ||
                ftid == Constants.FIELD_TYPE.OneTimePassword.id;
    }

    /**
     * With hide-sensitive-data on: a Date or YearMonth value starting with "!" loses that
     * character, a sensitive value is masked, and any other value is shown as is. With it off,
     * only credit cards are masked. An empty value always gives "". checkPrivacyMode is read only
     * when hide-sensitive-data is on. Example: "4111111111111111" as a credit card becomes "XXXX
     * XXXX XXXX 1111".
     */
    private static String formatFieldValue(String value, int fieldType, boolean checkPrivacyMode) {
        String fieldValue = "";
        AppSettingModel appSettings = BaroloApplication.getInstance().appSettings;
        boolean privacyMode = AppSettingModel.getHideSensitiveData();
        if (!value.equals("")) {
            if (privacyMode) {
                if (value.startsWith("!") && (fieldType == Constants.FIELD_TYPE.Date.id || fieldType == Constants.FIELD_TYPE.YearMonth.id)) {
                    fieldValue = value.substring(1);
                } else {
                    if (checkPrivacyMode) {
                        try {
                            if (fieldType == Constants.FIELD_TYPE.CreditCard.id) {
                                // The last four characters need a value of at least four
                                // characters; a shorter value throws, and the catch turns it into
                                // an empty preview.
                                fieldValue = String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4));
                            } else {
                                fieldValue = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
                            }
                        } catch (Exception e) {
                            fieldValue = "";
                        }
                    } else {
                        fieldValue = value;
                    }
                }
            } else {
                // while not in a secure mode, only credit cards are obfuscated
                fieldValue = value;
                if (fieldType == Constants.FIELD_TYPE.CreditCard.id) {
                    // Here a value shorter than four characters throws out of this method, and
                    // showFieldPreview's catch then hides the preview.
                    fieldValue = String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4));
                }
            }
        }
        return fieldValue;
    }

    /**
     * Record View Holder
     */
    final class RecordViewHolder extends com.a.a.a_2 implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

        RelativeLayout container;
        TitleTextView titleView;
        AppCompatTextView fieldView;
        AppCompatImageView iconView;
        IMyViewHolderParentClicks clickListener;
        IMyPopupMenuListener menuListener;
        /**
         * Set on each bind and null until the first bind, which is why onLongClick checks it.
         */
        PopupMenu menu;
        int mode;

        RecordViewHolder(View v,
                         IMyViewHolderParentClicks clickListener,
                         IMyPopupMenuListener menuListener,
                         int mode) {
            super(v);
            this.mode = mode;
            this.clickListener = clickListener;

            container = (RelativeLayout) v.findViewById(R.id.mv_record_container);
            titleView = (TitleTextView) v.findViewById(R.id.mv_record_title);
            fieldView = (AppCompatTextView) v.findViewById(R.id.mv_record_field);
            iconView = (AppCompatImageView) v.findViewById(R.id.mv_record_icon);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            this.menuListener = menuListener;
        }

        @Override
        public void onClick(View v) {
            // The values of a() and b() fill the listener's parentPos and childPos parameters.
            clickListener.onParentItemClick(v, a(), b());
        }

        @Override
        public boolean onLongClick(View v) {
            if (menu != null) {
                menu.show();
                d_2.a("MainViewContextMenu");
            }
            // Returns true to consume the long press even when no menu exists, so no click follows
            // it.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns whatever the listener returns, which is true only when it handled the item
            // for a record it found.
            return menuListener.onMenuAction(item, a(), b());
        }
    }

    /**
     * Parent View Holder
     */
    static final class ParentViewHolder extends c_2 {

        public RelativeLayout container;
        public CustomAppCompatTextView titleView;

        public ParentViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.mv_all_record_container);
            titleView = (CustomAppCompatTextView) itemView.findViewById(R.id.mv_all_record_title);
        }
    }
}
