/*
 * Shows the list of local types in a RecyclerView and lets paid accounts open NewTypeActivity from
 * a floating button. onCreate inflates the layout, binds the views and wires the adapter. onResume
 * registers a receiver for the app's sync broadcast and reloads the list, and onPause unregisters
 * it. The list is rebuilt through loadTypes() on every resume, and also on a sync broadcast that
 * flags changed types. A screen returning from type creation is therefore refreshed by the
 * lifecycle rather than by the activity result.
 */
package com.jalrator.barolo.settings.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.adapter.TypeItemsAdapter;
import com.jalrator.barolo.types.NewTypeActivity;
import com.jalrator.barolo.util.Util;

public class SettingsTypeViewActivity extends RootCompatActivity implements View.OnClickListener {
    private static final String TAG = "SettingsTypeViewActivity";

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.types_root)
    CoordinatorLayout mRoot;
    @BindView(R.id.types_container)
    LinearLayout mContainer;
    @BindView(R.id.types_list)
    RecyclerView mList;
    @BindView(R.id.new_type_btn)
    FloatingActionButton mNewTypeBtn;

    private LocalTypeRepo typeRepo;
    private TypeItemsAdapter typeAdapter;
    private SharedPreferences prefs;

    /**
     * Only receives while the activity sits between onResume and onPause, since registration is
     * tied to those callbacks.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean typeChanged = intent.getBooleanExtra("MUST_UPDATE_TYPES", false);

            // Both conditions must hold; a sync broadcast without the MUST_UPDATE_TYPES extra,
            // which defaults to false, leaves the list untouched.
            if (action.equals("com.jalrator.barolo.action.SYNC") && typeChanged) {
                // force reload
                loadTypes();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_type_view);

        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        typeRepo = new LocalTypeRepo();

        // Must come after setContentView, because the binding searches the inflated layout; the
        // toolbar, list and button are used on the following lines.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.edit_types);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        typeAdapter = new TypeItemsAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Paired with the per-item insert notifications in loadTypes(), so each row gets the
        // fade-in-up animation, with 200L passed as the duration argument.
        RecyclerView.ItemAnimator itemAnimator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200L);

        mList.setItemAnimator(itemAnimator);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(typeAdapter);

        mNewTypeBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so each register has exactly one matching
        // unregister; registering in onCreate instead would leave a second register unmatched
        // after a pause.
        registerReceiver(syncReceiver, new IntentFilter("com.jalrator.barolo.action.SYNC"));

        // Reloading on every resume also picks up a type added in NewTypeActivity, because coming
        // back to this screen runs onResume.
        loadTypes();
        mNewTypeBtn.show();
    }

    @Override
    protected void onPause() {
        if (syncReceiver != null) { unregisterReceiver(syncReceiver); }
        super.onPause();
    }

    /**
     * Loads all the types and populates the list
     */
    private void loadTypes() {
        // The full clear is announced before reloading, so the adapter never reports positions for
        // items that were removed.
        typeAdapter.types.clear();
        typeAdapter.notifyDataSetChanged();

        List<LocalType> types;
        types = LocalTypeRepo.getTypes(true);

        for (LocalType type: types) {
            typeAdapter.types.add(type);
            // Each item is announced at the last adapter position right after it is appended. For
            // three types, inserts are reported at 0, 1 and 2 if getItemCount() matches the list
            // size.
            typeAdapter.notifyItemInserted(typeAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_type_btn) {
            if (Util.isPaidAccount()) {
                // Request code 134 is not handled in onActivityResult; the refresh comes from
                // onResume instead.
                startActivityForResult(new Intent(this, NewTypeActivity.class), 134);
            } else {
                // not premium, show feature not available message
                Util.showProFeatureWarning(this, Constants.Pro_Feature.edit_type, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
