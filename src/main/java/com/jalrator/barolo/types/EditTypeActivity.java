/*
 * Lets the user rename a record type, change its icon, and add, edit or reorder its fields, then
 * save or delete the type. onCreate reads the type id from the launching intent, loads the type
 * from the local database through a callback, and fills the name box, the icon and a drag-sortable
 * field list. Picking a new field or icon starts another activity, and its result comes back
 * through onActivityResult under the request code set in onClick. Save and delete need a paid
 * account and share the busy flag, which blocks repeat taps. On success each one backs up,
 * broadcasts a sync request, finishes and starts a sync.
 */
package com.jalrator.barolo.types;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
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
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.Icon;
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

import org.json.JSONException;

public class EditTypeActivity extends RootCompatActivity implements View.OnClickListener, OnStartDragListener {

    static final String TAG = EditTypeActivity.class.getSimpleName();
    /**
     * One interpolator instance shared by the show and hide animations of the new-field button.
     */
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    @BindView(R.id.edit_type_root) CoordinatorLayout mRoot;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.edit_type_icon_container) FrameLayout mIconPickerBtn;
    @BindView(R.id.edit_type_icon) AppCompatImageView mIcon;
    @BindView(R.id.edit_type_new_field_btn) FloatingActionButton mNewFieldBtn;
    @BindView(R.id.edit_type_name) TextInputEditText mTypeName;
    @BindView(R.id.edit_type_fields) RecyclerView mTypeFields;
    @BindView(R.id.type_no_fields) AppCompatTextView mNoFields;
    @BindView(R.id.scroller) NestedScrollView mScroller;
    ItemTouchHelper itemTouchHelper;

    AlertDialog deleteDialog;

    FieldAdapter fieldAdapter;
    LocalTypeRepo localTypeRepo;
    Type type;

    /**
     * Set while a save or delete is running, and onOptionsItemSelected ignores taps while it is
     * true. Each failure or cancel path resets it, while the success paths finish the activity
     * instead.
     */
    boolean busy = false;
    /**
     * True from the start to the end of either button animation, so a show or hide request made
     * meanwhile is dropped rather than interrupting the running one.
     */
    private boolean animating = false;

    /**
     * Icon name written into the type on save; it is replaced by the loaded type's icon in
     * onCreate and by the picker's result in onActivityResult.
     */
    String iconName = "unknown";
    /**
     * -1 means no usable id arrived with the intent; onCreate finishes the activity in that case.
     */
    int typeId = -1;

    private MenuItem saveMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Set by updateDeleteButton; when true, the delete action shows a warning dialog instead of
     * the confirm dialog.
     */
    boolean hasRecords = false;

    /**
     * Database row for the loaded type; type is converted from it and is what the form edits and
     * saves.
     */
    LocalType localType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_type);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.edit_type_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        localTypeRepo = new LocalTypeRepo();

        // A missing TYPE_ID extra yields -1, which shows an error toast, hides the keyboard and
        // closes the screen.
        if (getIntent() != null) {
            typeId = getIntent().getIntExtra("TYPE_ID", -1);
            if (typeId == -1) {
                Toast.makeText(EditTypeActivity.this,
                        getString(R.string.err_type_id), Toast.LENGTH_SHORT).show();

                Util.hideKeyboard(EditTypeActivity.this, mTypeName);
                finish();
            }
        }

        mNewFieldBtn.setOnClickListener(this);
        mIconPickerBtn.setOnClickListener(this);

        // Hides the new-field button while the soft keyboard is up and brings it back when the
        // keyboard closes, so the button does not sit over the text box.
        SoftKeyboardStateWatcher keyboardWatcher = new SoftKeyboardStateWatcher(mRoot, this);
        keyboardWatcher.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onKeyboardShown() {
                hideNewFieldButton();
            }

            @Override
            public void onKeyboardHidden() {
                showNewFieldButton();
            }
        });

        // finish() does not stop onCreate, so this return keeps the database load from running
        // with id -1. It also covers a null intent, where typeId was never read and is still -1.
        if (typeId == -1) {
            finish();
            return;
        }

        //fetch type and type fields from local DB
        LocalTypeRepo.getTypeById(typeId, new ILocalTypeRepo.OnGetTypeByIdCallback() {
            @Override
            public void onTypeLoaded(final LocalType dbType) {
                // A null result falls through to the error toast and finish at the end of this
                // callback; a found type fills the whole form and returns early.
                if (dbType != null) {
                    localType = dbType;
                    type = localType.toType();
                    mTypeName.setText(type.getSingularName());
                    iconName = type.getIconName();
                    fieldAdapter = new FieldAdapter(EditTypeActivity.this, false, typeId, mNoFields, mTypeFields);

                    LinearLayoutManager llm = new LinearLayoutManager(EditTypeActivity.this, LinearLayoutManager.VERTICAL, false);

                    RecyclerView.ItemAnimator animator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200);

                    mTypeFields.setItemAnimator(animator);
                    mTypeFields.setLayoutManager(llm);
                    mTypeFields.setAdapter(fieldAdapter);

                    // Drag and swipe gestures on rows are handed to fieldAdapter through this
                    // callback, so reordering happens inside the adapter whose fields are read
                    // back on save.
                    ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(fieldAdapter);
                    itemTouchHelper = new ItemTouchHelper(callback);
                    itemTouchHelper.attachToRecyclerView(mTypeFields);

                    //now populate it by type
                    try {
                        // Stored fields are added with false, unlike the true used for a field
                        // created in onActivityResult. A JSON error while reading them closes the
                        // screen with the same error toast.
                        for (TypeField typeField : type.getTypeFields()) {
                            fieldAdapter.addField(typeField, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(EditTypeActivity.this, R.string.err_type_id, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    mScroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                                   int oldScrollX, int oldScrollY) {
                            // A positive delta (for example scrollY 300 after 100) means scrolling
                            // down and hides the button; scrolling up or a zero delta shows it.
                            if (scrollY - oldScrollY > 0) {
                                hideNewFieldButton();
                            } else {
                                showNewFieldButton();
                            }
                        }
                    });

                    String oldIconFilename = type.getIconName();
                    String path = Icon.getCustomIconPath(oldIconFilename, EditTypeActivity.this);
                    // A stored name that is an image filename with an existing file at the custom
                    // icon path is loaded from disk by Picasso; any other name is looked up as a
                    // drawable resource.
                    if (Util.isImageName(oldIconFilename) && Util.fileExists(path)) {
                        Picasso.with(EditTypeActivity.this).load(new File(path)).into(mIcon, null);
                    } else {
                        int drawableId = getResources()
                                .getIdentifier(oldIconFilename, "drawable", getPackageName());

                        // getIdentifier returns 0 when no drawable has that name, so the
                        // placeholder drawable is shown instead.
                        if (drawableId == 0) {
                            drawableId = R.drawable.unknown;
                        }
                        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), drawableId, getTheme());

                        mIcon.setImageDrawable(drawable);
                    }

                    // Built once here with the loaded type name: the first listener deletes, the
                    // second cancels. The delete menu action only shows this dialog.
                    deleteDialog = Util.createAlertDialog(EditTypeActivity.this, null,
                            String.format(getString(R.string.delete_type_content), type.getSingularName()),
                            getString(R.string.delete_str),
                            getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    busy = true;
                                    disableMenuItems();
                                    // Deletes by the type's itemID value, then on success removes
                                    // this type's records by the intent's typeId.
                                    localTypeRepo.deleteType(type.getInt("itemID"), new ILocalTypeRepo.OnDeleteTypeCallback() {
                                        @Override
                                        public void onTypeDeleted() {
                                            LogUtil.logDebug("LocalType Deleted!");
                                            // Runs only once the type has been deleted.
                                            LocalRecordRepo.permanentlyDeleteByType(typeId);
                                            EditTypeActivity.this.enableMenuItems();
                                            Util.scheduleBackup(EditTypeActivity.this, true);
                                            Util.hideKeyboard(EditTypeActivity.this, mTypeName);

                                            // The broadcast carries MUST_UPDATE so receivers
                                            // refresh; then the screen closes and a sync starts,
                                            // the same sequence the save path uses.
                                            Intent local = new Intent("com.jalrator.barolo.action.SYNC");
                                            local.putExtra("MUST_UPDATE", true);
                                            sendBroadcast(local);
                                            finish();

                                            //sync
                                            Util.startSync(EditTypeActivity.this, false, false);
                                        }

                                        @Override
                                        public void onTypeDeleteFailed(String error) {
                                            // On failure the busy flag and menu are restored and
                                            // the repository's error text is shown, leaving the
                                            // user on the screen.
                                            busy = false;
                                            enableMenuItems();
                                            Toast.makeText(EditTypeActivity.this, error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel re-enables the menu through updateDeleteButton, so
                                    // the delete item returns to the state the record count calls
                                    // for.
                                    deleteDialog.dismiss();
                                    enableMenuItems();
                                    busy = false;
                                }
                            }, true, false);
                    return;
                }
                Toast.makeText(EditTypeActivity.this, R.string.err_type_id, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onTypeLoadFailed(String error) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The record count is taken again each time the screen resumes, so hasRecords matches the
        // database at that moment.
        showNewFieldButton();
        updateDeleteButton();
    }

    /**
     * Slides the button 200 pixels down at half opacity and sets it GONE when done. Nothing
     * happens while an animation runs or after the views are unbound.
     */
    public final void hideNewFieldButton() {
        if (animating) {
            return;
        }
        if (mNewFieldBtn != null) {
            ViewCompat.animate(mNewFieldBtn).translationY(200)
                    .alpha(0.5f).setInterpolator(INTERPOLATOR).withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        public void onAnimationStart(View view) {
                            animating = true;
                        }

                        public void onAnimationCancel(View view) {
                        }

                        public void onAnimationEnd(View view) {
                            view.setVisibility(View.GONE);
                            animating = false;
                        }
                    }).start();
        }
    }

    /**
     * Reverses the hide: the button becomes visible when the animation starts, then slides back to
     * 0 at full opacity.
     */
    public final void showNewFieldButton() {
        if (animating) {
            return;
        }
        if (mNewFieldBtn != null) {
            ViewCompat.animate(mNewFieldBtn).translationY(0)
                    .alpha(1f).setInterpolator(INTERPOLATOR).withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        public void onAnimationStart(View view) {
                            view.setVisibility(View.VISIBLE);
                            animating = true;
                        }

                        public void onAnimationCancel(View view) {
                        }

                        public void onAnimationEnd(View view) {
                            animating = false;
                        }
                    }).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until this runs, saveMenuItem and deleteMenuItem are null, which is why each menu helper
        // checks them. Calling updateDeleteButton here covers a menu built after onResume.
        getMenuInflater().inflate(R.menu.edit_something_menu, menu);
        saveMenuItem = menu.findItem(R.id.action_save_something);
        deleteMenuItem = menu.findItem(R.id.action_delete_something);
        updateDeleteButton();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a save or delete is running, any menu tap is consumed and ignored.
        if (busy) {
            return true;
        }
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save_something) {
            if (Util.isPaidAccount()) {
                hideNewFieldButton();
                busy = true;
                String typeName = mTypeName.getText().toString();

                // An empty name puts an error on the field and clears busy so the user can correct
                // it and tap save again.
                if (typeName.length() == 0) {
                    mTypeName.setError(getString(R.string.err_required));
                    mTypeName.requestFocus();
                    busy = false;
                } else {
                    type.setModifiedDateToNow();

                    type.put("singularName", typeName);
                    // A name ending in lowercase s gets "es", any other gets "s": "Bus" becomes
                    // "Buses", "Car" becomes "Cars".
                    String plural = (typeName.charAt(typeName.length() - 1) == 's') ? typeName + "es" : typeName + "s";
                    type.put("pluralName", plural);
                    type.setIconName(iconName);
                    // Fields come from the adapter, so additions, edits and drag order made on
                    // this screen are what gets saved.
                    type.setTypeFields(fieldAdapter.getFields());
                    type.put("user", ParseUser.getCurrentUser());
                    disableMenuItems();

                    // LocalTypeRepo.save runs synchronously here. Any exception restores busy, the
                    // menu and the button and shows the exception text, keeping the screen open.
                    try {
                        LocalTypeRepo.save(type);
                        LogUtil.logDebug("LocalType Updated!");
                        Util.scheduleBackup(EditTypeActivity.this, true);
                        Util.hideKeyboard(EditTypeActivity.this, mTypeName);
                        enableMenuItems();
                        showNewFieldButton();

                        Intent local = new Intent("com.jalrator.barolo.action.SYNC");
                        local.putExtra("MUST_UPDATE", true);
                        sendBroadcast(local);
                        finish();

                        //sync
                        Util.startSync(EditTypeActivity.this, false, false);
                    } catch (Exception e) {
                        busy = false;
                        enableMenuItems();
                        showNewFieldButton();
                        Toast.makeText(EditTypeActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                // Tracked after both the empty-name case and a save attempt, but not when the pro
                // warning is shown.
                MetricsManager.trackEvent("SettingsEditType");
            } else {
                Util.showProFeatureWarning(EditTypeActivity.this, Constants.Pro_Feature.edit_type, true);
            }
            return true;
        } else if (id == R.id.action_delete_something) {
            if (Util.isPaidAccount()) {
                // With no records, or no menu built yet, the confirm dialog opens. A type that
                // still has records only gets an explanatory dialog and is not deleted.
                if (deleteMenuItem == null || !hasRecords) {
                    deleteDialog.show();
                    MetricsManager.trackEvent("SettingsDeleteType");
                } else {
                    Util.createAlertDialog(EditTypeActivity.this,
                            getString(R.string.attention_str),
                            String.format(getString(R.string.delete_type_warning), type.getSingularName()),
                            getString(R.string.got_it_str),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, true, false).show();
                }
            } else {
                Util.showProFeatureWarning(EditTypeActivity.this, Constants.Pro_Feature.edit_type, true);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateDeleteButton() {
        // Ids 7, 12 and 17 get a dimmed, disabled delete item; no record count is taken and
        // hasRecords keeps its previous value.
        if (typeId == 7 || typeId == 12 || typeId == 17) {
            //these type ids can never be deleted
            setDeleteMenuEnabled(false);
        } else {
            int recordCount = LocalRecordRepo.countFilteredRecords(typeId, 0, false);

            // With no records the item is enabled and fully opaque. With records it is dimmed but
            // left enabled, so a tap reaches the warning branch in onOptionsItemSelected.
            if (recordCount == 0) {
                if (deleteMenuItem != null) {
                    deleteMenuItem.setEnabled(true);
                    deleteMenuItem.getIcon().setAlpha(255);
                }
                hasRecords = false;
            } else {
                setDeleteMenuEnabled(true);
                hasRecords = true;
            }
        }
    }

    /**
     * Always dims the icon to alpha 128 of 255. Only a false argument also disables the item, so
     * true means dimmed but still tappable.
     */
    private void setDeleteMenuEnabled(boolean enabled) {
        if (deleteMenuItem != null) {
            deleteMenuItem.getIcon().setAlpha(128);
            if (!enabled) {
                deleteMenuItem.setEnabled(false);
            }
        }
    }

    /**
     * Delete state is recomputed from the record count and the fixed ids instead of simply being
     * switched on.
     */
    final void enableMenuItems() {
        updateDeleteButton();
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(true);
            saveMenuItem.getIcon().setAlpha(255);
        }
    }

    /**
     * Disables and dims both items while a save or delete runs, so neither action can be started
     * twice.
     */
    final void disableMenuItems() {
        setDeleteMenuEnabled(false);
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(false);
            saveMenuItem.getIcon().setAlpha(128);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Request codes 1227 and 1228 pick the branch in onActivityResult; both actions need a
        // paid account and otherwise show the pro warning.
        if (id == R.id.edit_type_new_field_btn) {
            if (Util.isPaidAccount()) {
                Intent newField = new Intent(EditTypeActivity.this, NewTypeFieldActivity.class);
                startActivityForResult(newField, 1227);
            } else {
                Util.showProFeatureWarning(EditTypeActivity.this, Constants.Pro_Feature.edit_type, true);
            }
        } else if (id == R.id.edit_type_icon_container) {
            if (Util.isPaidAccount()) {
                Intent iconPickerIntent = new Intent(EditTypeActivity.this, IconPickActivity.class);
                iconPickerIntent.putExtra("IS_FROM_SETTINGS", true);
                startActivityForResult(iconPickerIntent, 1228);
            } else {
                Util.showProFeatureWarning(EditTypeActivity.this, Constants.Pro_Feature.edit_type, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1227) {
                TypeField field = (TypeField) data.getSerializableExtra("NEW_FIELD_DATA");

                if (fieldAdapter.getItemCount() == 0) {
                    // The first field added to an empty list gets show set to true.
                    field.show = true;
                }

                // A position extra means the field at that row was edited and is replaced; its
                // absence (-1) means a new field to append.
                int editedFieldPos = data.getIntExtra("EDITED_FIELD_DATA_POS", -1);

                if (editedFieldPos == -1) {
                    fieldAdapter.addField(field, true);
                } else {
                    fieldAdapter.replaceField(editedFieldPos, field);
                }
            } else if (requestCode == 1228) {
                Constants.CUSTOM_ICON_TYPES iconType = Constants.CUSTOM_ICON_TYPES.customIconTypeFromValue(
                        data.getIntExtra("CUSTOM_ICON_TYPE", -1));
                // The name is kept for the next save before the type check; the preview changes
                // only for a known icon type with a non-null name.
                iconName = data.getStringExtra("CUSTOM_ICON_NAME");
                String path = data.getStringExtra("CUSTOM_ICON_PATH");
                if (iconType != Constants.CUSTOM_ICON_TYPES.UNKNOWN && iconName != null) {
                    // DEFAULT names a drawable resource and leaves the old preview if none
                    // matches; CUSTOM is a local file path; any other type hands the path string
                    // to Picasso.
                    if (iconType == Constants.CUSTOM_ICON_TYPES.DEFAULT) {
                        if (iconName != null) {
                            int drawableId = getResources()
                                    .getIdentifier(iconName, "drawable", getPackageName());

                            if (drawableId != 0) {
                                mIcon.setImageResource(drawableId);
                            }
                        }
                    } else if (iconType == Constants.CUSTOM_ICON_TYPES.CUSTOM){
                        if (path != null) {
                            Picasso.with(this).load(new File(path)).into(mIcon, null);
                        }
                    } else {
                        if (path != null) {
                            Picasso.with(this).load(path).into(mIcon, null);
                        }
                    }
                }
            }
        }
    }
}
