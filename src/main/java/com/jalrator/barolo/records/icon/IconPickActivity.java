/*
 * Screen where the user picks an icon from tabbed pages and returns the choice to the calling
 * activity. onCreate reads the CUSTOM_ICON_NAME and IS_FROM_SETTINGS extras, builds a tab strip
 * over an IconPickViewPager fed by IconTabAdapter, and shows a grey placeholder in the preview.
 * The public setSelectedIcon and showPlaceholderIcon methods write the shared customIconPath,
 * customIconName and customIconType fields and update the preview image. The action_new_record
 * menu item turns those fields into a RESULT_OK Intent, or into RESULT_CANCELED when no icon is
 * set, and then finishes.
 */
package com.jalrator.barolo.records.icon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.records.adapter.icon.IconTabAdapter;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.SaveFavIconTask;

import java.io.File;

public class IconPickActivity extends RootCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.icon_pick_root)
    CoordinatorLayout mRoot;

    @BindView(R.id.tab_layout)
    TabLayout mTabLayout;

    @BindView(R.id.icon_tab_content)
    IconPickViewPager mViewPager;

    public AppCompatImageView selectedIconView;
    /**
     * Selection state: setSelectedIcon writes all three, showPlaceholderIcon clears the name and
     * type, and onOptionsItemSelected reads them to build the result.
     */
    public String customIconPath;
    public String customIconName;
    public Constants.CUSTOM_ICON_TYPES customIconType;
    /**
     * Holds the CUSTOM_ICON_NAME extra and stays null when the extra is absent or there is no
     * Intent.
     */
    public String initialCustomIconName = null;
    public int initialIconId = -1;

    /**
     * Read from resources once in onCreate, then used by the tab listener to animate the selected
     * title to the accent colour and unselected titles back to white.
     */
    private int accentColor, whiteColor;

    private boolean fromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because setTheme only takes effect if it is
        // called before the activity's views are created.
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            initialCustomIconName = getIntent().getStringExtra("CUSTOM_ICON_NAME");
            fromSettings = getIntent().getBooleanExtra("IS_FROM_SETTINGS", false);
            if (fromSettings) {
                setTheme(R.style.AppTheme_Settings_NoActionBar);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_pick);
        // Fills the @BindView fields, so every use of mRoot, mToolbar, mTabLayout and mViewPager
        // has to come after this call.
        ButterKnife.bind(this);

        if (fromSettings) {
            mRoot.setBackgroundResource(R.color.settingsItemColor);
        }

        this.accentColor = getResources().getColor(R.color.colorAccent);
        this.whiteColor = getResources().getColor(android.R.color.white);

        // Set back button on toolbar
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_icon_pick);

        // When opened from settings, swiping is turned off and the tabs are hidden, which leaves
        // the user on the first page.
        mViewPager.setPagingEnabled(!fromSettings);

        if (fromSettings) {
            // Hide the tab layout when opened from settings
            mTabLayout.setVisibility(View.GONE);
        }

        IconTabAdapter adapter = new IconTabAdapter(getSupportFragmentManager(), this);

        mViewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their contents.
        mViewPager.setOffscreenPageLimit(3);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.requestLayout();
        // setupWithViewPager creates one tab for each adapter page, so it has to run after
        // setAdapter; the loop below then gives each tab a custom view.
        mTabLayout.setupWithViewPager(mViewPager);

        // Each tab gets an icon_tab_layout view holding the page title. Only tab 0 starts in the
        // accent colour, to match the page shown first; the other tabs keep the layout's own text
        // colour until the listener recolours them.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                int tabColor = adapter.context.getResources().getColor(R.color.colorAccent);
                View tabView = LayoutInflater.from(adapter.context).inflate(R.layout.icon_tab_layout, null);
                TextView tabTitle = ((TextView)tabView.findViewById(R.id.tab_title));
                tabTitle.setText(adapter.getPageTitle(i));

                if (i == 0) {
                    tabTitle.setTextColor(tabColor);
                }

                tab.setCustomView(tabView);
            }
        }

        // The page listener moves the tab selection when the user swipes, and the tab listener
        // below moves the pager when a tab is tapped, so the two stay in step in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                // getCustomView is non-null here because the loop above set a custom view on every
                // tab.
                TextView tabTitle = ((TextView)tab.getCustomView().findViewById(R.id.tab_title));
                Util.animateTextColor(tabTitle, accentColor);
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {
                TextView tabTitle = ((TextView)tab.getCustomView().findViewById(R.id.tab_title));
                Util.animateTextColor(tabTitle, whiteColor);
            }

            @Override
            public final void onTabReselected(TabLayout.Tab tab) {}
        });

        selectedIconView = (AppCompatImageView) findViewById(R.id.selected_icon);
        // Starting with the placeholder also clears customIconType and customIconName, so
        // confirming without a pick returns RESULT_CANCELED.
        showPlaceholderIcon();
    }

    @Override
    public void onBackPressed() {
        // Leaving with the back key always reports RESULT_CANCELED to the caller.
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add menu
        getMenuInflater().inflate(R.menu.new_record_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up arrow also cancels, and then the default handling runs.
        if (itemId == android.R.id.home) {
            this.setResult(RESULT_CANCELED);
            return super.onOptionsItemSelected(item);
        }

        if (itemId == R.id.action_new_record) {
            // A result needs both a type and a name; the path is not checked here.
            if (customIconType != null && customIconName != null) {
                Intent intent = new Intent();
                intent.putExtra("CUSTOM_ICON_TYPE", customIconType.value);
                intent.putExtra("CUSTOM_ICON_NAME", customIconName);
                // For FAVICON and CUSTOM icons the path extra carries customIconPath. For any
                // other type it repeats the name, so a DEFAULT pick named "bank" sends "bank" as
                // both the name and the path.
                intent.putExtra("CUSTOM_ICON_PATH", (customIconType == Constants.CUSTOM_ICON_TYPES.FAVICON || customIconType == Constants.CUSTOM_ICON_TYPES.CUSTOM)? customIconPath:customIconName);

                Constants.CUSTOM_ICON_TYPES iconType = customIconType;
                String icon_name = customIconName;
                String icon_path = customIconPath;
                // A favicon with a non-empty name and path is also handed to SaveFavIconTask, with
                // ".com" appended to the name ("site" becomes "site.com") and the path as its
                // argument. The task is started before the activity finishes.
                if (iconType == Constants.CUSTOM_ICON_TYPES.FAVICON && icon_name != null && icon_path != null && !icon_name.equals("") && !icon_path.equals("")) {
                    new SaveFavIconTask(this, null, icon_name + ".com").execute(icon_path);
                }

                this.setResult(RESULT_OK, intent);
            }
            else {
                this.setResult(RESULT_CANCELED);
            }

            finish();
            return true;
        }

        // Other menu items are not consumed here.
        return false;
    }

    public final void showPlaceholderIcon() {
        // The placeholder is the R.drawable.image vector tinted light grey. Only the name and the
        // type are cleared, because building a result needs both of them.
        VectorDrawableCompat icon = VectorDrawableCompat.create(this.getResources(), R.drawable.image, getTheme());
        icon.setTint(Color.parseColor("#FFCCCCCC"));
        selectedIconView.setImageDrawable(icon);
        this.customIconType = null;
        this.customIconName = null;
    }

    public final void setSelectedIcon(String path, String name, Constants.CUSTOM_ICON_TYPES type) {
        // DEFAULT icons are looked up as drawable resources by name. When getIdentifier returns 0,
        // meaning no drawable matches, neither the state nor the preview changes.
        if (type == Constants.CUSTOM_ICON_TYPES.DEFAULT) {
            String mDrawableName = name;
            int resourceId =  this.getResources().getIdentifier(mDrawableName , "drawable", this.getPackageName());
            if (resourceId != 0) {
                this.customIconPath = path;
                this.customIconName = name;
                this.customIconType = type;
                selectedIconView.setImageResource(resourceId);
            }
        }
        else {
            // Every other type is treated as a file on disk: the state is set first, then Picasso
            // loads the file at path into the preview with no callback.
            this.customIconPath = path;
            this.customIconName = name;
            this.customIconType = type;

            Picasso.with(this).load(new File(path)).into(selectedIconView, null);
        }
    }
}
