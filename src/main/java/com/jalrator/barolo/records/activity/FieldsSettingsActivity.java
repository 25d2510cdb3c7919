/*
 * Lets the user edit a list of custom fields that arrives in the "CUSTOM_FIELDS" intent extra and
 * returns the edited list under the same key. The list is shown in a RecyclerView backed by
 * FieldsAdapter, and premium users can drag rows to reorder them. The floating add button appends
 * blank text fields; it slides away when binding.content scrolls down and comes back when it
 * scrolls up. Save returns RESULT_OK only while the adapter reports valid data, and back or home
 * return RESULT_CANCELED.
 */
package com.jalrator.barolo.records.activity;

import scroll.ScrollDirectionHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.FieldsAdapter;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Settings;
import com.jalrator.barolo.util.AppUtils;

import animators.FadeInUpItemAnimator;

import java.util.ArrayList;
import java.util.Collections;

import customfields.CustomField;

import bindings.ActivityFieldsBinding;

import interpolators.FastOutSlowInInterpolator;

import base.BaseActivity;

public class FieldsSettingsActivity extends BaseActivity {

    ActivityFieldsBinding binding;
    ItemTouchHelper itemTouchHelper;
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True while a show or hide animation runs; both animation methods return early while it is
     * set, so a quick change of scroll direction does not stack animations on the button.
     */
    private boolean animating = false;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the enable and disable helpers check
     * it first.
     */
    private MenuItem saveMenuItem;

    private FieldsAdapter adapter;

    /**
     * Drag is allowed in all four directions and the swipe flags are 0, so rows can be moved but
     * never swiped away, and onSwiped stays empty.
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

            // Reordering is premium-only; returning false tells ItemTouchHelper the move was
            // refused, so the row stays where it is.
            if (AppUtils.isPremium()) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // ItemTouchHelper calls onMove each time the dragged row passes a neighbour, so
                // swapping the two list entries and then notifying the move keeps data and display
                // in step; dragging row 0 down two places swaps 0 with 1, then 1 with 2.
                Collections.swap(adapter.getFields(), fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityFieldsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar();

        // The list is configured before loadCustomFields creates and attaches the adapter;
        // setupListeners comes last because the add button's click handler needs that adapter.
        setupRecyclerView();

        loadCustomFields();

        setupListeners();
    }

    private void disableSaveMenu() {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(false);
            // An alpha of 128 out of 255 dims the icon to about half, so the disabled state can be
            // seen.
            saveMenuItem.getIcon().setAlpha(128);
        }
    }

    private void enableSaveMenu() {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(true);
            saveMenuItem.getIcon().setAlpha(255);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.fields_settings);
        }
    }

    private void onAddFieldClick(View view) {
        // A new field starts with empty strings in both string slots, the Text type and DONTSHOW
        // visibility.
        CustomField field = new CustomField("", Settings.FieldType.Text, Settings.Visibility.DONTSHOW, "");
        adapter.addField(field);
    }

    private void loadCustomFields() {
        ArrayList<CustomField> fields = null;

        if (getIntent() != null) {
            // The extra uses the same key the save action uses to return the list; if the extra is
            // absent, the adapter starts with no items.
            fields = getIntent().getParcelableArrayListExtra("CUSTOM_FIELDS");
        }

        adapter = new FieldsAdapter(this, binding.recyclerView);
        binding.recyclerView.setAdapter(adapter);

        if (fields != null) {
            adapter.setItems(fields);
        }
    }

    private void setupListeners() {
        binding.addButton.setOnClickListener(this::onAddFieldClick);

        showAddButton();

        new ScrollDirectionHelper(binding.content, this).setListener(new ScrollDirectionHelper.Listener() {
            @Override
            public void onScrollDown(int dy) {
                hideAddButton();
            }

            @Override
            public void onScrollUp() {
                showAddButton();
            }
        });
    }

    private void setupRecyclerView() {
        FadeInUpItemAnimator animator = AppUtils.createItemAnimator(Settings.Animation.FADE_IN_UP, 200L);
        binding.recyclerView.setItemAnimator(animator);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is turned off; scroll direction is tracked on binding.content rather
        // than on the list itself.
        binding.recyclerView.setNestedScrollingEnabled(false);

        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        binding.recyclerView.addItemDecoration(decoration);

        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, so edits reach the caller only through the save
        // action.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            ArrayList<CustomField> fields = adapter.getFields();
            // When the data is invalid, nothing is returned and the screen stays open; returning
            // false leaves the click unhandled.
            boolean saveAllowed = adapter.isValid();
            if (saveAllowed) {
                Intent result = new Intent();
                result.putParcelableArrayListExtra("CUSTOM_FIELDS", fields);
                setResult(RESULT_OK, result);
                finish();
            }
            return saveAllowed;
        } else if (itemId == android.R.id.home) {
            // Home also cancels, then falls through so the superclass can handle the up
            // navigation.
            setResult(RESULT_CANCELED);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        return true;
    }

    public void hideAddButton() {
        if (animating) {
            return;
        }

        // Slides the button 200 pixels down while it fades to half alpha, then sets it to GONE
        // when the animation ends; withLayer draws it through a hardware layer while it moves.
        ViewCompat.animate(binding.addButton)
                .translationY(200.0f)
                .alpha(0.5f)
                .setInterpolator(interpolator)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        view.setVisibility(View.GONE);
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                })
                .start();
    }

    public void showAddButton() {
        if (animating) {
            return;
        }
        ViewCompat.animate(binding.addButton)
                .translationY(0.0f)
                .alpha(1.0f)
                .setInterpolator(interpolator)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        // The button is made VISIBLE at the start so the slide back to translation
                        // 0 and full alpha can be seen.
                        view.setVisibility(View.VISIBLE);
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                })
                .start();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The screen finishes whenever it is paused, so leaving it drops unsaved edits, and the
        // caller receives the default cancelled result.
        finish();
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (AppUtils.isPremium()) {
            itemTouchHelper.startDrag(viewHolder);
        } else {
            AppUtils.showFeatureLock(this, Settings.Feature.fields_reordering);
        }
    }

    /**
     * Enables the save action only while the adapter's data is valid, and does nothing before the
     * adapter exists.
     */
    public void updateSaveState() {
        if (adapter != null) {
            boolean valid = adapter.isValid();
            if (valid) {
                enableSaveMenu();
            } else {
                disableSaveMenu();
            }
        }
    }
}
