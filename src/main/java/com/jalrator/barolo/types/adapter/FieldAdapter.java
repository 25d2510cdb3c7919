/*
 * Backs a RecyclerView of TypeFields that the user can reorder by dragging, mark as shown with a
 * radio button, open for editing, or delete after confirming. The adapter owns the list; addField,
 * replaceField, onItemMove and the row callbacks change it and keep checkedPosition (the row
 * showing the hint) and the empty-hint versus list visibility in step. Row menu and radio clicks
 * go to listeners built in onCreateViewHolder, which act on the row's current adapter position.
 * Editing starts NewTypeFieldActivity with request code 1227; the adapter itself does not receive
 * that result.
 */
package com.jalrator.barolo.types.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.types.activity.NewTypeFieldActivity;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.widget.recyclerview.ItemTouchHelperAdapter;
import com.jalrator.barolo.util.helper.widget.recyclerview.ItemTouchHelperViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("rawtypes")
public class FieldAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    private static final String TAG = "FieldAdapter";

    List<TypeField> fields;
    Context context;
    private LayoutInflater inflater;
    private boolean reorderable;
    int checkedPosition;
    int typeId;
    /**
     * Static so the static view holder can read it; every new adapter overwrites it from the
     * colour resource.
     */
    public static int dragColor;

    private AppCompatTextView emptyHint;
    private RecyclerView recyclerView;

    public FieldAdapter(Context context, boolean reorderable, int typeId, AppCompatTextView emptyHint, RecyclerView recyclerView) {
        this.context = context;
        fields = new ArrayList<>();
        // The context must be an Activity: this cast and the later startActivityForResult call
        // both rely on it.
        inflater = ((Activity) context).getLayoutInflater();
        this.reorderable = reorderable;
        dragColor = context.getResources().getColor(R.color.dragColor);
        this.emptyHint = emptyHint;
        this.typeId = typeId;
        this.recyclerView = recyclerView;
    }

    /**
     * Exactly one of the hint and the list is visible: the hint for an empty list, the list
     * otherwise.
     */
    final void updateEmptyView(int size) {
        if (size == 0) {
            emptyHint.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyHint.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Generated ids are one above the largest existing id, with 1 as the floor: an empty list
     * gives 2, and ids 1, 3 and 5000 give 5001.
     */
    public final void addField(TypeField field, boolean generateID) {
        if (generateID) {
            int maxId = 1;
            for (TypeField existing : fields) {
                if (existing.fieldId > maxId)
                    maxId = existing.fieldId;
            }

            field.fieldId = maxId + 1;
        }

        fields.add(field);
        // The new field is the last item, so its index is the count minus one; visibility and the
        // hint row are then refreshed.
        notifyItemInserted(getItemCount() - 1);
        updateEmptyView(getItemCount());
        checkedPosition = findCheckedPosition();
    }

    /**
     * Non-reorderable lists keep their stored ids. The live list is returned, so changes by the
     * caller affect the adapter.
     */
    public final List<TypeField> getFields() {
        // A reorderable list is renumbered 1..n in its current order on every read. This replaces
        // generated ids and ids like 5000.
        if (reorderable) {
            int counter = 0;
            for (TypeField  field : fields)
                field.fieldId = ++counter;
        }

        return fields;
    }

    /**
     * Gives the index of the first field marked shown, -1 for an empty list, and 0 when none is
     * shown; for shown flags false, true, true it returns 1.
     */
    final int findCheckedPosition() {
        if (fields.size() == 0)
            return -1;

        int position = 0;
        for (TypeField  field : fields) {
            if (field.show)
                return position;

            position++;
        }

        return 0;
    }

    /**
     * Required fields lose their delete action and open in the editor with their type locked. For
     * typeId 17 these are ids below 4 plus 5000 and 5001; for typeId 7, ids 1, 2 and 6; any other
     * type has none.
     */
    private boolean isRequired(TypeField item) {
        int itemId = item.fieldId;
        if (typeId == 17)
            return itemId < 4 || itemId == 5000 || itemId == 5001;
        if (typeId == 7)
            return itemId == 1 || itemId == 2 || itemId == 6;

        return false;
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    public final void replaceField(int index, TypeField field) {
        // The index must already exist; the shown row and ids are not recomputed here.
        fields.set(index, field);
        notifyItemChanged(index);
    }

    @Override
    public final boolean onItemMove(int fromPosition, int toPosition) {

        // The shown flag travels with the field, so the hint row is looked up again after the
        // swap.
        Collections.swap(fields, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        checkedPosition = findCheckedPosition();

        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = inflater.inflate(R.layout.new_type_field_row, parent, false);

        TypeFieldViewHolder holder = new TypeFieldViewHolder(itemLayoutView, new TypeFieldViewHolder.IMyPopupMenuListener() {
            @Override
            public boolean onMenuAction(MenuItem item, final int position) {
                // Guards against a stale row, including NO_POSITION (-1) from a holder no longer
                // in the list.
                if (position < 0 || position >= getItemCount())
                    return false;

                final TypeField field = fields.get(position);

                int itemId = item.getItemId();
                if (itemId == R.id.action_edit) {
                    // The field, its lock flag and its position go to the editor, which returns
                    // the position for replacement.
                    boolean requiredField = isRequired(field);

                    Intent intent = new Intent(FieldAdapter.this.context, NewTypeFieldActivity.class);
                    intent.putExtra("TYPE_FIELD_ITEM", field);
                    intent.putExtra("TYPE_FIELD_HIDE_TYPE", requiredField);
                    intent.putExtra("EDITED_FIELD_DATA_POS", position);
                    ((Activity) FieldAdapter.this.context).startActivityForResult(intent, 1227);
                    return true;
                } else if (itemId == R.id.action_delete) {

                    Util.createAlertDialog(context, null, context.getString(R.string.custom_type_field_remove),
                            context.getString(R.string.delete_str), context.getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The field is looked up again at confirmation time, using the
                                    // position captured when the menu was used.
                                    // Refused ids leave the list unchanged and show a toast.
                                    if (isRequired(fields.get(position))) {
                                        // A field can be required even if its menu showed delete,
                                        // because the lookup is repeated at confirmation.
                                        Toast.makeText(context, R.string.err_required_field, Toast.LENGTH_SHORT).show();
                                    } else {
                                        fields.remove(position);
                                        notifyItemRemoved(position);
                                        updateEmptyView(getItemCount());
                                    }

                                    // Recomputed after a refusal too. If the shown field was
                                    // removed, no field is shown and the hint falls back to row 0,
                                    // which is why row 0 is rebound.
                                    checkedPosition = findCheckedPosition();
                                    notifyItemChanged(0);
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true, false).show();

                    return true;
                }
                // Other menu items are consumed without any action.
                return true;
            }
        }, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, int position) {
                if (position == RecyclerView.NO_POSITION) return;
                // Clicking an already shown field does nothing; otherwise every flag is cleared
                // and only this one set, so at most one field is shown, and all rows rebind to
                // update radios and the hint.
                if (!fields.get(position).show) {
                    for (TypeField t : fields)
                        t.show = false;

                    fields.get(position).show = true;
                    notifyItemRangeChanged(0, getItemCount());
                    checkedPosition = position;
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypeFieldViewHolder recordFieldHolder = (TypeFieldViewHolder) holder;

        // Only the row at checkedPosition shows the hint, so callers change checkedPosition before
        // notifying.
        if (position == checkedPosition)
            recordFieldHolder.hintText.setVisibility(View.VISIBLE);
        else
            recordFieldHolder.hintText.setVisibility(View.GONE);

        TypeField field = fields.get(position);
        recordFieldHolder.nameText.setText(field.name);

        recordFieldHolder.showRadio.setChecked(field.show);
        // The radio for id 5001 is always disabled, whatever the typeId.
        recordFieldHolder.showRadio.setEnabled(field.fieldId != 5001);

        // A fresh menu is built on each bind so the removed delete item matches the field now in
        // this row.
        PopupMenu popupMenu = new PopupMenu(context, recordFieldHolder.toggleMenu);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.custom_field_menu, menu);
        if (isRequired(field))
            menu.removeItem(R.id.action_delete);

        recordFieldHolder.popupMenu = popupMenu;
        recordFieldHolder.popupMenu.setOnMenuItemClickListener(recordFieldHolder);
    }

    public static class TypeFieldViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener,
            View.OnClickListener, ItemTouchHelperViewHolder {

        AppCompatTextView nameText, hintText;
        AppCompatRadioButton showRadio;
        /**
         * Tinted and clickable only when a menu listener is given; the radio is always clickable.
         */
        private AppCompatImageView toggleMenu;
        PopupMenu popupMenu;
        IMyPopupMenuListener menuListener;
        IMyViewHolderClicks clickListener;

        public interface IMyPopupMenuListener {
            boolean onMenuAction(MenuItem item, int position);
        }

        TypeFieldViewHolder(View itemView, IMyPopupMenuListener menuListener, IMyViewHolderClicks clickListener) {
            super(itemView);

            this.menuListener = menuListener;
            this.clickListener = clickListener;

            nameText = (AppCompatTextView) itemView.findViewById(R.id.type_new_field_name);
            hintText = (AppCompatTextView) itemView.findViewById(R.id.default_field_hint_text);
            toggleMenu = (AppCompatImageView) itemView.findViewById(R.id.type_toggle_menu);
            showRadio = (AppCompatRadioButton) itemView.findViewById(R.id.type_new_field_show);

            if (menuListener != null) {
                toggleMenu.setColorFilter(Color.parseColor("#8AFFFFFF"), PorterDuff.Mode.SRC_IN);
                toggleMenu.setOnClickListener(this);
            }

            showRadio.setOnClickListener(this);
        }

        /**
         * Enlarges the row by 5% and tints it while it is dragged; onItemClear undoes both, with 0
         * making the background transparent.
         */
        @Override
        public final void onItemSelected() {
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
            itemView.setBackgroundColor(dragColor);
        }

        @Override
        public final void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            itemView.setBackgroundColor(0);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Passes the holder's current adapter position, which onMenuAction checks against the
            // list bounds.
            return menuListener.onMenuAction(menuItem, getAdapterPosition());
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.type_toggle_menu) {
                // The popup is only set during binding, so a click before the first bind is
                // ignored.
                if (popupMenu != null)
                    popupMenu.show();
            } else if (viewId == R.id.type_new_field_show)
                clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
