/*
 * Builds the screen for creating a new Type from a name, an icon and an ordered list of fields.
 * The icon and each field come from child activities started in onClick, whose results come back
 * through onActivityResult and update iconName, the icon preview and fieldAdapter. Saving in
 * onOptionsItemSelected reads that state, stores the Type locally, asks for a backup and sync,
 * then closes the screen. The add-field button slides away when the content scrolls down or the
 * soft keyboard opens and returns otherwise; the isFabAnimating flag keeps its hide and show
 * animations from overlapping.
 */
package com.jalrator.barolo.types;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.types.activity.NewTypeFieldActivity;
import com.jalrator.barolo.types.adapter.FieldAdapter;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.SoftKeyboardStateWatcher;
import com.jalrator.barolo.util.helper.widget.recyclerview.OnStartDragListener;
import com.jalrator.barolo.util.helper.widget.recyclerview.SimpleItemTouchHelperCallback;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.hockeyapp.android.metrics.MetricsManager;

public class NewTypeActivity extends RootCompatActivity implements View.OnClickListener, OnStartDragListener
{

    private static final String TAG = "NewTypeActivity";
    @BindView(R.id.new_type_root)        CoordinatorLayout       mRoot;
    @BindView(R.id.toolbar)              Toolbar                 toolbar;
    @BindView(R.id.new_type_icon_container) FrameLayout mIconPickerBtn;
    @BindView(R.id.new_type_icon)        AppCompatImageView      mIcon;
    @BindView(R.id.new_type_new_field_btn) FloatingActionButton  mNewFieldBtn;
    @BindView(R.id.new_type_name)        TextInputEditText       mTypeName;
    @BindView(R.id.new_type_fields)      RecyclerView            mTypeFields;
    @BindView(R.id.type_no_fields)       AppCompatTextView       mNoFields;
    @BindView(R.id.scroller)             NestedScrollView        mScroller;
    private                              FieldAdapter            fieldAdapter;
    private                              ItemTouchHelper         itemTouchHelper;
    private                              LocalTypeRepo           localTypeRepo;
    /**
     * A single static interpolator is shared by the hide and show animations so both ease the same
     * way.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    private MenuItem     saveMenuItem;
    /**
     * Set when save is tapped and cleared only on a failed validation or a failed save; after a
     * successful save it stays true while the activity finishes, so further taps return early.
     */
    private boolean      isSaving       = false;
    /**
     * Set when a button animation starts and cleared when it ends; while it is true, hideFabButton
     * and showFabButton return at once, so a request made mid-animation is dropped, not queued.
     */
    private boolean      isFabAnimating = false;
    /**
     * Saved with the Type if no icon is picked; the picker result overwrites it with its name
     * extra, even when that extra is null.
     */
    private String       iconName = "unknown";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before ButterKnife.bind, because binding looks the annotated
        // views up in it, and the toolbar must be installed before getSupportActionBar returns
        // non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_type);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.new_type_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);


        localTypeRepo = new LocalTypeRepo();

        // The adapter is handed the empty-list text view and the list it fills.
        fieldAdapter = new FieldAdapter(this, true, -1, mNoFields, mTypeFields);

        RecyclerView.LayoutManager mTypeFieldsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        RecyclerView.ItemAnimator recyclerViewAnimator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200L);

        mTypeFields.setItemAnimator(recyclerViewAnimator);
        mTypeFields.setLayoutManager(mTypeFieldsLayoutManager);
        mTypeFields.setAdapter(fieldAdapter);

        // The callback routes drag and swipe gestures on the list to fieldAdapter, so the user can
        // reorder fields before saving.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(fieldAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mTypeFields);

        mScroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // A positive dy means the content moved down, e.g. scrollY 300 after 250 gives dy
                // 50 and hides the button; zero or negative dy shows it.
                int dy = scrollY - oldScrollY;
                if ( dy > 0 )
                {
                    hideFabButton();
                }
                else
                {
                    showFabButton();
                }
            }
        });


        mNewFieldBtn.setOnClickListener(this);
        mIconPickerBtn.setOnClickListener(this);

        SoftKeyboardStateWatcher softKeyboardStateWatcher;

        // The watcher observes the root layout and drives the button from keyboard visibility, so
        // the button never sits over the keyboard.
        softKeyboardStateWatcher = new SoftKeyboardStateWatcher(mRoot, this);

        // register a listener
        softKeyboardStateWatcher.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener()
        {
            @Override public void onKeyboardShown()
            {
                hideFabButton();
            }

            @Override public void onKeyboardHidden()
            {
                showFabButton();
            }
        });
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Brings the button back on every resume, such as returning from the field or icon picker
        // after it had been hidden.
        showFabButton();
    }

    /**
     * Slides the button down 200 pixels while fading to half alpha, then sets it GONE once the
     * animation ends.
     */
    public final void hideFabButton()
    {
        if ( isFabAnimating )
        {
            return;
        }

        // The bound view is null after the bindings are cleared, so calls made then do nothing.
        if ( mNewFieldBtn != null )
        {
            ViewCompat.animate(mNewFieldBtn)
                      .translationY(200)
                      .alpha(0.5f)
                      .setInterpolator(interpolator)
                      .withLayer()
                      .setListener(new ViewPropertyAnimatorListener()
                      {
                          @Override public void onAnimationStart(View view)
                          {
                              isFabAnimating = true;
                          }

                          @Override public void onAnimationEnd(View view)
                          {
                              view.setVisibility(View.GONE);
                              isFabAnimating = false;
                          }

                          @Override public void onAnimationCancel(View view)
                          {

                          }
                      }).start();
        }
    }

    /**
     * Makes the button visible as the animation starts, then slides it back to translation 0 and
     * full alpha, undoing hideFabButton.
     */
    public final void showFabButton()
    {
        if ( isFabAnimating )
        {
            return;
        }

        if ( mNewFieldBtn != null )
        {
            ViewCompat.animate(mNewFieldBtn)
                      .translationY(0)
                      .alpha(1.0f)
                      .setInterpolator(interpolator)
                      .withLayer()
                      .setListener(new ViewPropertyAnimatorListener()
                      {
                          @Override public void onAnimationStart(View view)
                          {
                              view.setVisibility(View.VISIBLE);
                              isFabAnimating = true;
                          }

                          @Override public void onAnimationEnd(View view)
                          {
                              isFabAnimating = false;
                          }

                          @Override public void onAnimationCancel(View view)
                          {

                          }
                      }).start();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.new_something_menu, menu);

        // The save item is kept so saving can disable it; it stays null until the menu is created,
        // which is why every use is null-checked.
        saveMenuItem = menu.findItem(R.id.action_new_something);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if ( item.getItemId() == R.id.action_new_something )
        {
            if ( isSaving )
            {
                return true;
            }
            // The flag is raised before validation, so it must be lowered again on each path that
            // lets the user retry.
            isSaving = true;

            final String name = mTypeName.getText().toString();

            // Only emptiness is checked, so a name of spaces has length above zero and is
            // accepted.
            if ( name.length() == 0 )
            {
                mTypeName.setError(getString(R.string.err_required));
                mTypeName.requestFocus();
                isSaving = false;
            }
            else
            {
                final Type newType = new Type();
                newType.setItemId(-1);
                newType.setItemState(Constants.ITEM_STATES.ACTIVE);
                newType.setCreateDateToNow();
                // The modified date copies the create date, so a new Type starts with both equal.
                newType.setModifiedDate(newType.getCreateDate());
                newType.put("singularName", name);
                // The one entered name is stored as both singular and plural form.
                newType.put("pluralName", name);
                newType.setIconName(iconName);
                newType.setTypeFields(fieldAdapter.getFields());
                newType.put("user", ParseUser.getCurrentUser());

                // The save icon is dimmed to alpha 128 of 255 and disabled while the save runs,
                // and is restored on both success and failure.
                if (saveMenuItem != null)
                {
                    saveMenuItem.setEnabled(false);
                    saveMenuItem.getIcon().setAlpha(128);
                }

                // Order matters here: the Type is stored locally first, then a backup is
                // scheduled, the keyboard hidden, the sync broadcast sent with MUST_UPDATE_TYPES,
                // the activity finished and sync started; an exception from any step lands in the
                // catch below.
                try {
                    LocalTypeRepo.save(newType);
                    LogUtil.logDebug("LocalType Added!");

                    Util.scheduleBackup(this, true);

                    Util.hideKeyboard(NewTypeActivity.this, mTypeName);

                    if (saveMenuItem != null)
                    {
                        saveMenuItem.setEnabled(true);
                        saveMenuItem.getIcon().setAlpha(255);
                    }

                    final Intent intent = new Intent("com.jalrator.barolo.action.SYNC");
                    intent.putExtra("MUST_UPDATE_TYPES", true);
                    sendBroadcast(intent);
                    NewTypeActivity.this.finish();
                    Util.startSync(this, false, false);
                }
                catch (Exception e)
                {
                    LogUtil.logDebug("LocalType save failed: " + e);
                    // The exception text itself is shown to the user, and the save item and
                    // isSaving are reset so the save can be tried again.
                    Toast.makeText(NewTypeActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    if (saveMenuItem != null)
                    {
                        saveMenuItem.setEnabled(true);
                        saveMenuItem.getIcon().setAlpha(255);
                    }
                    isSaving = false;
                }
            }
            // Tracked on every save tap that gets past the isSaving guard, including taps rejected
            // for an empty name.
            MetricsManager.trackEvent("SettingsAddType");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View view)
    {
        // Request code 1227 asks for a new field and 1228 for an icon; onActivityResult uses the
        // same codes to tell the results apart.
        switch (view.getId())
        {
            case R.id.new_type_new_field_btn:
            {
                startActivityForResult(new Intent(NewTypeActivity.this, NewTypeFieldActivity.class), 1227);
                break;
            }
            case R.id.new_type_icon_container:
            {
                final Intent intent = new Intent(NewTypeActivity.this, IconPickActivity.class);
                intent.putExtra("IS_FROM_SETTINGS", true);
                startActivityForResult(intent, 1228);
                break;
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, leaving the fields and icon as they were.
        if ( resultCode == RESULT_OK )
        {
            if ( requestCode == 1227 )
            {
                final TypeField field = (TypeField)data.getSerializableExtra("NEW_FIELD_DATA");
                // The first field added to an empty list gets show set to true.
                if ( fieldAdapter.getItemCount() == 0 )
                {
                    field.show = true;
                }
                // A position of -1, the default when the extra is absent, appends the field; any
                // other value replaces the field at that position.
                final int editPosition = data.getIntExtra("EDITED_FIELD_DATA_POS", -1);
                if ( editPosition == -1 )
                {
                    fieldAdapter.addField(field, true);
                }
                else
                {
                    fieldAdapter.replaceField(editPosition, field);
                }
            }
            else if ( requestCode == 1228 )
            {
                // A missing type extra defaults to -1, which is passed to customIconTypeFromValue
                // to get the icon type.
                final Constants.CUSTOM_ICON_TYPES customIconType = Constants.CUSTOM_ICON_TYPES.customIconTypeFromValue(data.getIntExtra("CUSTOM_ICON_TYPE", -1));
                iconName = data.getStringExtra("CUSTOM_ICON_NAME");
                final String iconPath = data.getStringExtra("CUSTOM_ICON_PATH");

                // The preview changes only for a known type with a name; iconName has already been
                // replaced above, so a null name still reaches the saved Type.
                if ( customIconType != Constants.CUSTOM_ICON_TYPES.UNKNOWN && iconName != null )
                {
                    if ( customIconType == Constants.CUSTOM_ICON_TYPES.DEFAULT )
                    {
                        if ( iconName != null )
                        {
                            // Built-in icons are looked up as drawables by name; getIdentifier
                            // returns 0 when none matches, and the preview then stays unchanged.
                            int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                            if ( resId != 0 )
                            {
                                mIcon.setImageResource(resId);
                            }
                        }
                    }
                    else if ( iconPath != null )
                    {
                        // Other icon types are loaded by Picasso from the file at iconPath.
                        Picasso.with(NewTypeActivity.this)
                                  .load(new File(iconPath))
                                  .into(mIcon, null);
                    }
                }

            }
        }
    }
}
