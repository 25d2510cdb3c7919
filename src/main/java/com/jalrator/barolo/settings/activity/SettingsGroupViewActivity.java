package com.jalrator.barolo.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.groups.NewGroupActivity;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.settings.adapter.GroupItemsAdapter;

/**
 * Settings screen listing the groups with their record counts. A row opens EditGroupActivity (in
 * GroupItemsAdapter); the button adds a group.
 */
public class SettingsGroupViewActivity extends RootCompatActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.groups_list)
    RecyclerView mList;
    @BindView(R.id.new_group_btn)
    FloatingActionButton mNewGroupBtn;

    private GroupItemsAdapter groupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_group_view);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.edit_groups);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupAdapter = new GroupItemsAdapter(this);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(groupAdapter);
        mNewGroupBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a group added, renamed or deleted shows at once.
        groupAdapter.groups.clear();
        groupAdapter.groups.addAll(LocalGroupRepo.getGroups(true));
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_group_btn)
            startActivity(new Intent(this, NewGroupActivity.class));
    }
}
