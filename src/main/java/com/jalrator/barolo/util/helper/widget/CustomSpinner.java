package com.jalrator.barolo.util.helper.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down picker over an auto-complete field: a tap lists every choice, typing narrows them,
 * and the selected position is the index of the shown text among the adapter's choices.
 */
public class CustomSpinner extends AppCompatAutoCompleteTextView {

    private final List<String> items = new ArrayList<>();

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // Kept apart from the adapter, whose own list shrinks while filtered.
        items.clear();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
    }

    /**
     * Index of the current text among the choices given with the adapter, or -1.
     */
    public int getSelectedItemPosition() {
        return items.indexOf(getText().toString());
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && isClickable() && getAdapter() != null) {
            // An empty filter brings back every choice; the list opens when filtering completes.
            performFiltering("", 0);
        }
        return handled;
    }
}
