/*
 * Collects the data for one new record of a given type and stores it locally. onCreate reads the
 * type id, title, default icon and auto-capture details from the launching Intent, and the card
 * images from DataHolder. It then fills a list of the type's own fields, a second list for fields
 * the user adds, and a horizontal strip of attachments that are stored encrypted as soon as they
 * are picked. Results from the child screens (new field, icon picker, gallery, camera, card
 * camera, PDF picker) come back through onActivityResult into those adapters. The save action
 * validates each non-empty value, bundles the title and fields into one encrypted JSON blob,
 * writes the Record through LocalRecordRepo, broadcasts a sync and finishes after a delayed
 * Snackbar. Instance state is written as JSON strings that restoreState rebuilds before the
 * asynchronous type load merges the saved main-field values.
 */
package com.jalrator.barolo.records.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.RecordActivity;
import com.jalrator.barolo.records.adapter.AttachmentAdapter;
import com.jalrator.barolo.records.adapter.CCImageAdapter;
import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.ParentField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.Constants.CUSTOM_ICON_TYPES;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.AutoArrayAdapter;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.DataHolder;
import com.jalrator.barolo.util.helper.FlipPageViewTransformer;
import com.jalrator.barolo.util.helper.ImageUtil;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.SoftKeyboardStateWatcher;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;
import com.jalrator.barolo.util.validator.Validator;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every FAB and the icon container, as the change listener of the
 * favorite switch, and as the FilePicker callback, so onClick, onCheckedChanged and onFilesChosen
 * are shared entry points.
 */
public class NewRecordActivity extends RecordActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, FilePickerCallback {

    private static final String TAG = "NewRecordActivity";
    /**
     * Shared by hideFabMenu and showFabMenu, so the slide out and the slide back use the same
     * easing.
     */
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    private RecyclerView mainFieldsView;
    private RecyclerView customFieldsView;
    private RecyclerView attachmentsView;
    private ViewPager ccImagesPager;

    /**
     * Holds the fields defined by the record type, added one by one in the type-load callback. It
     * is read by collectValues on save and by collectJsonValues on state save, and syncReceiver
     * refreshes its password fields.
     */
    TypeFieldsAdapter mainFieldsAdapter;
    /**
     * Holds the fields the user adds through NewRecordFieldActivity. Its fields list is serialized
     * as is in onSaveInstanceState, and saving stores its values as CustomRecordField entries
     * rather than RecordField entries.
     */
    private TypeFieldsAdapter customFieldsAdapter;
    /**
     * Owns the images and PDFs attached in this session. Its attachments list is sent with the
     * record on save, and deleteTempFiles removes its files when the screen is left without
     * saving.
     */
    private AttachmentAdapter attachmentAdapter;
    private CCImageAdapter ccImageAdapter;

    private TextInputEditText titleInput;
    private TextInputLayout titleLayout;
    private TextInputEditText notesInput;
    TextInputLayout notesLayout;

    private SwitchCompat favoriteSwitch;

    private CustomSpinner groupSpinner;
    private ArrayAdapter<LocalGroup> groupAdapter;
    /**
     * Cache of every LocalGroup. loadGroups fills it only while it is empty, and findGroupByName
     * searches it to map the spinner text back to a group id.
     */
    ArrayList<LocalGroup> groups;

    private AppCompatImageView currentIcon;

    private FloatingActionsMenu multipleActionsMenu;
    private FloatingActionButton fabNewField;
    private FloatingActionButton fabNewPhoto;
    private FloatingActionButton fabNewPdf;

    private FloatingActionsMenu ccActionsMenu;
    private FloatingActionButton ccFabNewField;
    private FloatingActionButton ccFabNewPhoto;

    private FrameLayout currentIconContainer;
    private FrameLayout ccContainer;
    private LinearLayout attachmentContainer;
    private LinearLayout additionalFieldsContainer;

    private SharedPreferences prefs;
    private LocalRecordRepo localRecordRepo;

    /**
     * Replaced by the RECORD_TYPE_TITLE extra in onCreate and by the saved value in restoreState;
     * used only in the toolbar title.
     */
    private String recordTypeTitle = "Record";
    /**
     * Stays -1 until the Intent supplies a type. Id 7 turns on card mode, id 12 makes the notes
     * field required on save, and the value is passed to both field adapters and to
     * LocalTypeRepo.getTypeById.
     */
    private int recordTypeId = -1;
    /**
     * Derived from recordTypeId == 7 in both onCreate and restoreState. It selects which FAB menu
     * (ccActionsMenu or multipleActionsMenu) is set up, shown, hidden and collapsed on back.
     */
    private boolean isCreditCard = false;

    /**
     * Milliseconds each FAB click waits after collapsing its menu before it opens the next screen
     * or dialog, so the collapse animation gets to play first.
     */
    private long animationDelay = 400;

    private String defaultIconName;
    /**
     * Set from the icon picker result. Save writes it as iconName only when it is non-empty and
     * differs from defaultIconName, and canFetchIcon uses the same test.
     */
    private String customIconName;

    /**
     * The last visibility that was asked for, set even when the animation is skipped. onResume
     * replays it and it is saved under the key "FAB".
     */
    private boolean fabVisible = true;
    /**
     * True while a show or hide animation runs. While it is set, hideFabMenu and showFabMenu only
     * record fabVisible and return, so two animations never fight over the menu.
     */
    private boolean isAnimatingMenu = false;
    CoordinatorLayout rootLayout;
    /**
     * Re-entry guard for the save action. Every failure path clears it; after a successful save it
     * stays set, so later taps are ignored until the screen finishes.
     */
    private boolean isSaving = false;
    /**
     * Created when the PDF permission is granted. onActivityResult recreates it for request 7555
     * when it is null, such as after the activity was recreated.
     */
    FilePicker multiPicker;
    ProgressDialog progressDialog;
    /**
     * Path of the temp file handed to the camera, prefixed with "file:". It is kept in saved state
     * so a recreated activity can still find the photo, and handleAttachmentResult strips the
     * prefix and then resets it to null.
     */
    String cameraImagePath = null;
    /**
     * Registered in onResume and unregistered in onPause. It acts only when both the "pos" and
     * "custom" extras are present, and passes the same position and value to both adapters'
     * refreshPasswordFields.
     */
    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.SYNC_PP")) {
                int fPosition = intent.getIntExtra("pos", -1);
                String pwd = intent.getStringExtra("custom");

                if (fPosition != -1 && pwd != null) {
                    mainFieldsAdapter.refreshPasswordFields(fPosition, pwd);
                    customFieldsAdapter.refreshPasswordFields(fPosition, pwd);
                }
            }
        }
    };
    /**
     * Read from the ACC_SERVICE extra. A successful save then calls finishAffinity instead of
     * returning a result to the caller.
     */
    boolean fromAccService = false;
    /**
     * The auto-capture app name prefills the title and the first-field text. The package name
     * chooses the icon in loadCurrentIcon and is stored on the record as packageName.
     */
    private String autoCaptureAppName;
    private String autoCapturePackageName;
    /**
     * Card images read from DataHolder under CC_FRONT and CC_BACK, in onCreate and after request
     * 131. The card pager is set up only when both are non-null.
     */
    private Bitmap ccFront;

    private Bitmap ccBack;

    /**
     * Encrypted attachments built from ccBitmaps by setupCcImages, which rebuilds the list on each
     * call. Save appends it to the record's attachments, and it is cleared when the swap Snackbar
     * in saveRecord is dismissed without undo.
     */
    private List<Attachment> ccAttachments;
    /**
     * Always holds the front then the back image, and the pager pages follow that order.
     */
    private ArrayList<Bitmap> ccBitmaps;

    /**
     * Main-field values recovered by restoreState, keyed by the parsed TypeField. The type-load
     * callback looks them up by fieldId only, not by the whole key.
     */
    Map<TypeField, String> fieldValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_record);
        // Mode 0 is Context.MODE_PRIVATE. This activity only writes the ADDING_ATTACHMENT flag
        // here.
        prefs = getSharedPreferences("PREFS", 0);
        localRecordRepo = new LocalRecordRepo();

        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            fromAccService = getIntent().getBooleanExtra("ACC_SERVICE", false);
            autoCaptureAppName = getIntent().getStringExtra("AUTO_CAPTURE_APP_NAME");
            autoCapturePackageName = getIntent().getStringExtra("AUTO_CAPTURE_PACKAGENAME");
            recordTypeTitle = getIntent().getStringExtra("RECORD_TYPE_TITLE");
            // A missing RECORD_TYPE_ID extra leaves -1, which is neither card mode nor
            // notes-required mode.
            recordTypeId = getIntent().getIntExtra("RECORD_TYPE_ID", -1);
            defaultIconName = getIntent().getStringExtra("RECORD_DEFAULT_ICON_NAME");
            // The card bitmaps travel through the DataHolder singleton rather than as Intent
            // extras; either may be null when the activity was not opened from the card camera.
            ccFront = (Bitmap) DataHolder.getInstance().get("CC_FRONT");
            ccBack = (Bitmap) DataHolder.getInstance().get("CC_BACK");

            if (recordTypeId == 7) {
                isCreditCard = true;
            }
        }

        getSupportActionBar().setTitle(getString(R.string.new_str) + " " + recordTypeTitle);

        // The fade-in-up item animator is applied only to the attachments strip, so new
        // attachments animate in while field rows do not.
        FadeInUpAnimator itemAnimator = (FadeInUpAnimator) Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200);

        mainFieldsView = (RecyclerView) findViewById(R.id.main_fields);
        // The second argument is false here and true for the custom adapter below; both adapters
        // get the same type id.
        mainFieldsAdapter = new TypeFieldsAdapter(this, false, mainFieldsView, recordTypeId);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mainFieldsView.setLayoutManager(layoutManager);
        mainFieldsView.setAdapter(mainFieldsAdapter);
        // Nested scrolling is turned off on each list so the lists move with the surrounding
        // scroll container instead of scrolling on their own.
        mainFieldsView.setNestedScrollingEnabled(false);
        // Receives the auto-capture app name, which is null when the screen was not opened with
        // AUTO_CAPTURE_APP_NAME.
        mainFieldsAdapter.setPrefillText(autoCaptureAppName);

        customFieldsView = (RecyclerView) findViewById(R.id.custom_fields);
        customFieldsAdapter = new TypeFieldsAdapter(this, true, customFieldsView, recordTypeId);
        RecyclerView.LayoutManager customLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        customFieldsView.setLayoutManager(customLayoutManager);
        customFieldsView.setNestedScrollingEnabled(false);
        customFieldsView.setAdapter(customFieldsAdapter);

        attachmentsView = (RecyclerView) findViewById(R.id.attachments_fields);
        attachmentAdapter = new AttachmentAdapter(this);
        RecyclerView.LayoutManager attachmentsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        attachmentsView.setLayoutManager(attachmentsLayoutManager);
        attachmentsView.setItemAnimator(itemAnimator);
        attachmentsView.setAdapter(attachmentAdapter);

        titleInput = (TextInputEditText) findViewById(R.id.new_record_title);

        // When an app name was captured, the title is prefilled as Util.capitalize of that name
        // followed by the login_str text. The title watcher added later is not triggered by this
        // call.
        if (autoCaptureAppName != null) {
            String name = Util.capitalize(autoCaptureAppName) + " " + getString(R.string.login_str);
            titleInput.setText(name);
        }
        titleLayout = (TextInputLayout) findViewById(R.id.new_record_title_container);
        notesInput = (TextInputEditText) findViewById(R.id.new_record_notes);
        notesLayout = (TextInputLayout) findViewById(R.id.new_record_note_container);

        // Only type 12 requires notes on save, so only that type needs typing to clear the
        // required-field error.
        if (recordTypeId == 12) {
            notesInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    notesLayout.setError(null);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        currentIcon = (AppCompatImageView) findViewById(R.id.current_icon);
        // Called before the containers are looked up; it touches only currentIcon, so the order is
        // harmless.
        loadCurrentIcon();

        currentIconContainer = (FrameLayout) findViewById(R.id.current_icon_container);
        ccContainer = (FrameLayout) findViewById(R.id.cc_container);
        attachmentContainer = (LinearLayout) findViewById(R.id.attachment_container);
        additionalFieldsContainer = (LinearLayout) findViewById(R.id.additional_fields_container);
        // Both sections start hidden. They become visible when the first attachment or custom
        // field is added or restored.
        attachmentContainer.setVisibility(View.GONE);
        additionalFieldsContainer.setVisibility(View.GONE);

        currentIconContainer.setOnClickListener(this);

        groups = new ArrayList<>();

        groupSpinner = (CustomSpinner) findViewById(R.id.groups);
        groupAdapter = new AutoArrayAdapter(this);
        groupSpinner.setAdapter(groupAdapter);
        // groups was just created empty, so this first call loads the groups from LocalGroupRepo.
        loadGroups();

        favoriteSwitch = (SwitchCompat) findViewById(R.id.new_record_favorite);
        ccBitmaps = new ArrayList<>();

        favoriteSwitch.setOnCheckedChangeListener(this);

        ccActionsMenu = (FloatingActionsMenu) findViewById(R.id.cc_multiple_actions_right);
        multipleActionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions_right);

        // In card mode with both images, setupCcImages hides the icon and shows the pager. With a
        // missing image it falls back to the icon view, exactly as in non-card mode.
        if (isCreditCard) {
            setupCcFabMenu();

            if (ccFront == null || ccBack == null) {
                currentIconContainer.setVisibility(View.VISIBLE);
                ccContainer.setVisibility(View.GONE);
            } else {
                ccBitmaps.add(ccFront);
                ccBitmaps.add(ccBack);
                setupCcImages();
            }
        } else {
            setupFabMenu();
            currentIconContainer.setVisibility(View.VISIBLE);
            ccContainer.setVisibility(View.GONE);
        }

        // Hides the FAB menu while the soft keyboard is open and brings it back when the keyboard
        // closes, through the same fabVisible bookkeeping.
        SoftKeyboardStateWatcher watcher = new SoftKeyboardStateWatcher(findViewById(R.id.rootLayout), this);
        watcher.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onKeyboardShown() {
                hideFabMenu();
            }

            @Override
            public void onKeyboardHidden() {
                showFabMenu();
            }
        });

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error appears as soon as the title is emptied and is disabled again on the
                // first character, matching the empty-title check made on save.
                int titleLength = s.length();

                if (titleLength == 0) {
                    titleLayout.setError(getString(R.string.err_required));
                } else {
                    titleLayout.setError(null);
                    titleLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Restoring before the type load matters: the callback below reads fieldValues, which
        // restoreState fills from the bundle.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // For each field of the type, looks for a saved value with the same fieldId and passes it
        // to addField, or passes null when there is none. If the type is not found the activity
        // cancels and finishes; a load failure is ignored and leaves the main list empty.
        LocalTypeRepo.getTypeById(recordTypeId, new ILocalTypeRepo.OnGetTypeByIdCallback() {
            @Override
            public void onTypeLoaded(LocalType type) {
                if (type != null) {
                    try {
                        for (TypeField typeField : type.getTypeFields()) {
                            ParentField field = null;

                            if (fieldValues != null) {
                                for (Map.Entry<TypeField, String> entry : fieldValues.entrySet()) {
                                    TypeField key = entry.getKey();
                                    String value = entry.getValue();

                                    // Only the first entry whose fieldId matches and whose value
                                    // is non-null is used; entries with the same id are not
                                    // merged.
                                    if ((key.fieldId == typeField.fieldId) && value != null) {
                                        field = new RecordField(typeField.fieldId, value);
                                        break;
                                    }
                                }
                            }
                            mainFieldsAdapter.addField(typeField, field);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            @Override
            public void onTypeLoadFailed(String errMsg) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replays the last requested menu state, which may have been restored from the bundle or
        // changed while paused.
        if (fabVisible) showFabMenu();
        else hideFabMenu();

        // Paired with the unregister call in onPause, so password updates arrive only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.jalrator.barolo.action.SYNC_PP"));
    }

    /**
     * Applies the type's default icon first, so the view has an image while Picasso loads a file
     * and keeps it when no file is found. A captured package name takes priority. Otherwise an app
     * name containing a dot is looked up with Util.getFavIconPath; in any other case the default
     * stays.
     */
    private void loadCurrentIcon() {
        applyDefaultIcon();

        if (autoCapturePackageName != null) {
            String iconPath = Util.saveAppIcon(this, autoCapturePackageName);
            if (iconPath != null) {
                File file = new File(iconPath);
                Picasso.with(this).load(file).into(currentIcon, null);
            }
        } else if (autoCaptureAppName != null && autoCaptureAppName.length() > 0 && autoCaptureAppName.contains(".")) {
            String iconPath = Util.getFavIconPath(autoCaptureAppName, this);

            if (iconPath != null) {
                File file = new File(iconPath);
                Picasso.with(this).load(file).into(currentIcon, null);
            }
        }
    }

    private void applyDefaultIcon() {
        Util.setIconByName(this, defaultIconName, currentIcon);
    }

    /**
     * On the first call it loads all groups from LocalGroupRepo into both the adapter and the
     * cache, then shows the group whose item id is 1. Later calls rebuild the adapter from the
     * cache and show the first item instead.
     */
    private void loadGroups() {
        if (groups.size() == 0) {
            List<LocalGroup> result = LocalGroupRepo.getAllGroups();

            groupAdapter.addAll(result);
            groups.addAll(result);
            groupAdapter.notifyDataSetChanged();

            for (LocalGroup group : groups) {
                // The loop does not break, so if several groups had item id 1 the last one would
                // be shown; id 1 is also the fallback group used on save.
                if (group.getItemId() == 1) {
                    groupSpinner.setText(group.toString());
                }
            }
        } else {
            groupAdapter.clear();
            groupAdapter.addAll(groups);
            groupAdapter.notifyDataSetChanged();
            groupSpinner.setText(groupAdapter.getItem(0).toString());
        }
    }

    /**
     * Linear scan by exact, case-sensitive name. With duplicate names the first group wins, and
     * null leads the save step to use group 1.
     */
    private LocalGroup findGroupByName(String groupName) {
        if (groups.size() == 0) return null;

        for (LocalGroup group : groups) {
            if (group.getName().equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Turns each card bitmap into an encrypted JPEG under the attachments directory and wraps it
     * as an image Attachment. A bitmap that fails to save is skipped, so the pager can end up with
     * fewer than two pages.
     */
    private void setupCcImages() {
        currentIconContainer.setVisibility(View.GONE);
        ccContainer.setVisibility(View.VISIBLE);

        if (ccAttachments == null) {
            ccAttachments = new ArrayList<>();
        } else {
            ccAttachments.clear();
        }

        // saveEncryptedBitmap recycles each bitmap it is given, so the entries of ccBitmaps are
        // recycled by this loop.
        for (Bitmap b : ccBitmaps) {
            String fp = saveEncryptedBitmap(b, "/mSecure5/attachments/");

            if (fp != null && fp.length() > 0) {
                String actualFileName = Util.getFileName(fp);

                Attachment attachment = new Attachment();
                attachment.put("type", "image");
                attachment.put("attachmentFileName", actualFileName);
                attachment.put("user", ParseUser.getCurrentUser());

                ccAttachments.add(attachment);
            }
        }

        ccImagesPager = (ViewPager) findViewById(R.id.cc_images);
        ccImageAdapter = new CCImageAdapter(getSupportFragmentManager(), this, ccAttachments, ccImagesPager);

        // Leaves a 16 dp gap between the front and back pages; the flip transformer animates page
        // changes.
        ccImagesPager.setPageMargin(SizeHelper.dpToPx(16, this));
        ccImagesPager.setAdapter(ccImageAdapter);
        ccImagesPager.setPageTransformer(true, new FlipPageViewTransformer());

        // The pager height follows the front image's aspect ratio across the screen width minus 2
        // × 16 dp. Example: an 856×540 image gives an aspect of about 1.585; on a 1080 px screen
        // where dpToPx(32) is 96 px, the width is 984 and the height is (int)(984 / 1.585) = 620.
        final float aspect = (float) ccFront.getWidth() / ccFront.getHeight();
        float margin = 2 * 16;
        margin = SizeHelper.dpToPx(margin, this);
        int targetWidth = getResources().getDisplayMetrics().widthPixels - (int) margin;
        int targetHeight = (int) (targetWidth / aspect);

        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) ccImagesPager.getLayoutParams();
        frameLayoutParams.height = targetHeight;
        ccImagesPager.setLayoutParams(frameLayoutParams);
    }

    @Override
    public final void clearSelectedApp() {
        setSelectedAppPackage(null);
    }

    @Override
    public final void setSelectedAppPackage(String packageName) {
        // Replaces the auto-capture package, which changes the icon shown now and the packageName
        // stored on save.
        autoCapturePackageName = packageName;
        loadCurrentIcon();
    }

    @Override
    public final void saveRecord() {
        if (ccImagesPager != null) {
            animateSwap(0);
            final Snackbar snack = Snackbar.make(ccActionsMenu, getString(R.string.deleted_str), Snackbar.LENGTH_LONG);
            snack.setAction(getString(R.string.undo_str), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateSwap(1);
                }
            });
            snack.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    if (event != DISMISS_EVENT_ACTION) {
                        ccAttachments.clear();
                    }
                    super.onDismissed(snackbar, event);
                }
            });

            snack.show();
        }
    }

    /**
     * Direction 0 hides the card container and shows the icon container, direction 1 does the
     * reverse, and any other value does nothing. The hidden view shrinks to 10% in 200 ms; only
     * when that ends are the visibilities swapped and the shown view scaled back to full size over
     * 500 ms.
     */
    private void animateSwap(final int direction) {
        final View toHide, toShow;

        switch (direction) {
            case 0:
                toHide = ccContainer;
                toShow = currentIconContainer;
                break;

            case 1:
                toHide = currentIconContainer;
                toShow = ccContainer;
                break;

            default:
                toHide = null;
                toShow = null;
                break;
        }

        if ((toHide != null && toShow != null)) {
            PropertyValuesHolder pvh_x, pvh_y;
            ObjectAnimator showSet;
            ObjectAnimator transformer;

            pvh_x = PropertyValuesHolder.ofFloat("scaleX", 0.1f);
            pvh_y = PropertyValuesHolder.ofFloat("scaleY", 0.1f);
            transformer = ObjectAnimator.ofPropertyValuesHolder(toHide, pvh_x, pvh_y);
            transformer.setDuration(200);
            transformer.start();

            // The show animator starts from the view's current scale, so a container shrunk by an
            // earlier swap grows back from 0.1, while one still at full scale just appears.
            pvh_x = PropertyValuesHolder.ofFloat("scaleX", 1f);
            pvh_y = PropertyValuesHolder.ofFloat("scaleY", 1f);
            showSet = ObjectAnimator.ofPropertyValuesHolder(toShow, pvh_x, pvh_y);
            showSet.setDuration(500);

            // Starting showSet only in onAnimationEnd keeps the two animations sequential and
            // keeps toHide on screen until it has finished shrinking.
            transformer.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    toHide.setVisibility(View.GONE);
                    toShow.setVisibility(View.VISIBLE);
                    showSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Used only in card mode: it shows the card menu, hides the regular one, and tints the field
     * and camera icons white. The shared shadow overlay starts fully transparent and is faded and
     * armed by the menu listener below.
     */
    private void setupCcFabMenu() {
        ccFabNewField = (FloatingActionButton) findViewById(R.id.cc_fab_new_field);
        ccFabNewPhoto = (FloatingActionButton) findViewById(R.id.cc_fab_new_photo);

        ccActionsMenu.setVisibility(View.VISIBLE);
        multipleActionsMenu.setVisibility(View.GONE);

        int white = getResources().getColor(android.R.color.white);

        VectorDrawableCompat iris = VectorDrawableCompat.create(getResources(), R.drawable.camera_iris, getTheme());
        iris.setTint(white);

        VectorDrawableCompat cc = VectorDrawableCompat.create(getResources(), R.drawable.transcribe, getTheme());
        cc.setTint(white);

        ccFabNewField.setIconDrawable(cc);
        ccFabNewPhoto.setIconDrawable(iris);

        ccFabNewField.setOnClickListener(this);
        ccFabNewPhoto.setOnClickListener(this);

        final FrameLayout shadow = (FrameLayout) findViewById(R.id.bg_drop_shadow);
        shadow.getBackground().setAlpha(0);

        ccActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // On expand the shadow's background fades from alpha 0 to 128 (of 255) in 200 ms,
                // and any touch on the shadow collapses the menu and consumes the touch, so
                // content underneath cannot be tapped.
                PropertyValuesHolder pvh = PropertyValuesHolder.ofInt("alpha", 0, 128);
                ObjectAnimator fader = ObjectAnimator.ofPropertyValuesHolder(shadow.getBackground(), pvh);
                fader.setDuration(200);
                fader.start();
                shadow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ccActionsMenu.collapse();
                        return true;
                    }
                });
            }

            @Override
            public void onMenuCollapsed() {
                // On collapse the fade runs back to 0 and the touch listener is removed, so the
                // invisible overlay no longer swallows touches.
                PropertyValuesHolder pvh = PropertyValuesHolder.ofInt("alpha", 128, 0);
                ObjectAnimator fader = ObjectAnimator.ofPropertyValuesHolder(shadow.getBackground(), pvh);
                fader.setDuration(200);
                fader.start();
                shadow.setOnTouchListener(null);
            }
        });
    }

    /**
     * Regular-mode menu with three actions: new field, photo and PDF. It hides the card menu and
     * wires the same shadow behaviour as setupCcFabMenu; only the field and photo icons are tinted
     * white.
     */
    private void setupFabMenu() {
        fabNewField = (FloatingActionButton) findViewById(R.id.fab_new_field);
        fabNewPhoto = (FloatingActionButton) findViewById(R.id.fab_new_photo);
        fabNewPdf = (FloatingActionButton) findViewById(R.id.fab_new_pdf);

        multipleActionsMenu.setVisibility(View.VISIBLE);
        ccActionsMenu.setVisibility(View.GONE);

        int white = getResources().getColor(android.R.color.white);
        VectorDrawableCompat iris = VectorDrawableCompat.create(getResources(), R.drawable.file_image, getTheme());
        iris.setTint(white);
        VectorDrawableCompat cc = VectorDrawableCompat.create(getResources(), R.drawable.transcribe, getTheme());
        cc.setTint(white);
        VectorDrawableCompat pdf = VectorDrawableCompat.create(getResources(), R.drawable.file_pdf_light, getTheme());

        fabNewField.setIconDrawable(cc);
        fabNewPhoto.setIconDrawable(iris);
        fabNewPdf.setIconDrawable(pdf);

        fabNewField.setOnClickListener(this);
        fabNewPhoto.setOnClickListener(this);
        fabNewPdf.setOnClickListener(this);

        final FrameLayout shadow = (FrameLayout) findViewById(R.id.bg_drop_shadow);
        shadow.getBackground().setAlpha(0);

        multipleActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                PropertyValuesHolder pvh = PropertyValuesHolder.ofInt("alpha", 0, 128);
                ObjectAnimator fader = ObjectAnimator.ofPropertyValuesHolder(shadow.getBackground(), pvh);
                fader.setDuration(200);
                fader.start();
                shadow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        multipleActionsMenu.collapse();
                        return true;
                    }
                });
            }

            @Override
            public void onMenuCollapsed() {
                PropertyValuesHolder pvh = PropertyValuesHolder.ofInt("alpha", 128, 0);
                ObjectAnimator fader = ObjectAnimator.ofPropertyValuesHolder(shadow.getBackground(), pvh);
                fader.setDuration(200);
                fader.start();
                shadow.setOnTouchListener(null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_record_menu, menu);
        return true;
    }

    /**
     * Saving the state of the activity...
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("RECORD_TYPE_ID", recordTypeId);
        outState.putString("RECORD_TYPE_TITLE", recordTypeTitle);
        outState.putSerializable("CUSTOM_FIELDS", customFieldsAdapter.fields);

        AttachmentAdapter adapter = attachmentAdapter;

        ArrayList<String> result = new ArrayList<>();
        // Each attachment is stored as its full JSON string, but restoreState reads back only type
        // and attachmentFileName.
        for (Attachment attachment : adapter.attachments) {
            result.add(attachment.toJsonString());
        }
        outState.putStringArrayList("RECORD_ATTACHMENTS", result);
        outState.putStringArrayList("RECORD_FIELDS_VALUES", mainFieldsAdapter.collectJsonValues());
        outState.putStringArrayList("RECORD_CUSTOM_FIELDS_VALUES", customFieldsAdapter.collectJsonValues());
        outState.putBoolean("FAB", fabVisible);
        outState.putString("RECORD_DEFAULT_ICON_NAME", defaultIconName);
        // Keeps the pending camera file path, so a photo taken while the activity was recreated
        // can still be picked up for request 1232.
        outState.putString("CAMERA_IMAGE_PATH", cameraImagePath);

        super.onSaveInstanceState(outState);
    }

    /**
     * Each saved string is a TypeField's JSON with an extra "VALUE" key. The key is removed before
     * TypeField.fromJson so the rest parses as a definition, and a match needs equal name and
     * equal type. Returns the first match as a CustomRecordField, or null when nothing matches or
     * the first malformed string is reached.
     */
    private static ParentField findCustomFieldValue(TypeField field, ArrayList<String> values) {
        for (String value : values) {
            try {
                JSONObject json = new JSONObject(value);
                if (json.has("VALUE")) {
                    String fv = json.getString("VALUE");
                    json.remove("VALUE");
                    TypeField tF = TypeField.fromJson(json);
                    if (tF != null && fv != null && tF.name.equals(field.name) && tF.type == field.type) {
                        return new CustomRecordField(tF.name, tF.type, fv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Runs from onCreate after the views exist and before the type load. It re-reads the scalar
     * state, resets the icon to the type default, rebuilds the custom fields and attachments, and
     * leaves the main-field values in fieldValues for the type-load callback.
     */
    private void restoreState(Bundle savedInstanceState) {
        fabVisible = savedInstanceState.getBoolean("FAB", true);
        recordTypeTitle = savedInstanceState.getString("RECORD_TYPE_TITLE");
        recordTypeId = savedInstanceState.getInt("RECORD_TYPE_ID");
        defaultIconName = savedInstanceState.getString("RECORD_DEFAULT_ICON_NAME");
        cameraImagePath = savedInstanceState.getString("CAMERA_IMAGE_PATH");

        applyDefaultIcon();

        if (recordTypeId == 7) {
            isCreditCard = true;
        } else isCreditCard = false;

        getSupportActionBar().setTitle(getString(R.string.new_str) + " " + recordTypeTitle);

        // In card mode the container visibility set earlier in onCreate is left as is. In regular
        // mode the attachment container is shown here, and the attachment block below hides it
        // again when the restored list is empty.
        if (isCreditCard) {
            setupCcFabMenu();
        } else {
            setupFabMenu();
            currentIconContainer.setVisibility(View.VISIBLE);
            ccContainer.setVisibility(View.GONE);
            attachmentContainer.setVisibility(View.VISIBLE);
        }

        try {
            // The cast is unchecked; a bundle without CUSTOM_FIELDS gives null, and the section is
            // then hidden.
            ArrayList<TypeField> cFields = (ArrayList<TypeField>) savedInstanceState.getSerializable("CUSTOM_FIELDS");
            ArrayList<String> cFieldsValues = savedInstanceState.getStringArrayList("RECORD_CUSTOM_FIELDS_VALUES");

            if (cFields != null && cFields.size() > 0) {
                additionalFieldsContainer.setVisibility(View.VISIBLE);
                for (TypeField field : cFields) {
                    // Each custom field gets its saved value, or null when findCustomFieldValue
                    // finds no entry with the same name and type.
                    customFieldsAdapter.addField(field, findCustomFieldValue(field, cFieldsValues));
                }
            } else {
                additionalFieldsContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.logDebug(e.getMessage());
        }

        // Attachments are rebuilt from type and attachmentFileName only, with the user set to the
        // current Parse user. A malformed entry is skipped on its own without stopping the others.
        ArrayList<String> restoredAttachments = savedInstanceState.getStringArrayList("RECORD_ATTACHMENTS");
        if (restoredAttachments != null) {
            List<Attachment> attachmentList = new ArrayList<>();
            for (String item : restoredAttachments) {
                try {
                    JSONObject json = new JSONObject(item);
                    final String type = json.getString("type");
                    final String fName = json.getString("attachmentFileName");

                    Attachment attachment = new Attachment();
                    attachment.put("user", ParseUser.getCurrentUser());
                    attachment.put("attachmentFileName", fName);
                    attachment.put("type", type);
                    attachmentList.add(attachment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (attachmentList.size() > 0) {
                attachmentContainer.setVisibility(View.VISIBLE);
                for (Attachment attachment : attachmentList) {
                    attachmentAdapter.addAttachment(attachment);
                }
            } else {
                attachmentContainer.setVisibility(View.GONE);
            }
        }

        // Only entries that carry a VALUE and parse into a TypeField are kept. The map is rebuilt
        // from scratch, so values from an older instance do not leak in.
        ArrayList<String> oldFieldValues = savedInstanceState.getStringArrayList("RECORD_FIELDS_VALUES");
        if (oldFieldValues != null) {
            fieldValues = new HashMap<>();
            for (String oldValue : oldFieldValues) {
                try {
                    JSONObject json = new JSONObject(oldValue);
                    if (json.has("VALUE")) {
                        String fv = json.getString("VALUE");
                        json.remove("VALUE");
                        TypeField tF = TypeField.fromJson(json);
                        if (tF != null && fv != null) {
                            fieldValues.put(tF, fv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in onResume; LocalBroadcastManager needs each registered
        // receiver to be unregistered again.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_new_record) {
            // Ignores taps while a save is in progress or after one has succeeded.
            if (isSaving) return true;

            isSaving = true;
            // For type 12 the empty-notes check runs before the title check, so both errors are
            // never shown at once.
            if (notesInput.getText().toString().equals("") && recordTypeId == 12) {
                notesLayout.setError(getString(R.string.err_required));
                isSaving = false;
            } else {
                String titleValue = titleInput.getText().toString();
                if (titleValue.length() == 0) {
                    titleLayout.setError(getString(R.string.err_required));
                    titleInput.requestFocus();
                    isSaving = false;
                } else {
                    Util.hideKeyboard(this, rootLayout);
                    progressDialog = Util.showLoading(this, getString(R.string.new_record_save));

                    titleLayout.setErrorEnabled(false);
                    notesLayout.setErrorEnabled(false);

                    // The same value is handed to the note encryption and to the record blob
                    // encryption below.
                    final String hPrefix = Util.getHeuristicsPrefix(this);

                    Record record = new Record();

                    // Gathers the title, recordFields and customFields for the encryptedData
                    // property. Type, group, favorite, dates and icon are stored as plain Record
                    // properties instead.
                    JSONObject secureObject = new JSONObject();

                    final Date now = new Date();
                    record.setCreateDateToNow();
                    record.setModifiedDate(now);
                    record.setItemId(-1);

                    // A failure here ends the save with nothing written, closing the loading
                    // dialog and allowing a retry.
                    try {
                        secureObject.put("title", titleValue);
                    } catch (JSONException e) {
                        Util.hideLoading(progressDialog);
                        isSaving = false;
                        return true;
                    }

                    String encryptedNB;
                    String noteValue = notesInput.getText().toString();
                    // An empty note is left out entirely. Otherwise AES256Native.encrypt's output
                    // bytes are turned into a String and stored as noteData.
                    if (noteValue.length() > 0) {
                        encryptedNB = new String(AES256Native.encrypt(noteValue.getBytes(), hPrefix));
                        record.put("noteData", encryptedNB);
                    }

                    record.setTypeId(recordTypeId);

                    record.setIgnored(false);
                    record.hideInAppleWatch();
                    record.setFavorite(favoriteSwitch.isChecked());
                    record.setLastUsedDate(now);

                    // The group is chosen by the spinner's displayed text; unknown text falls back
                    // to group id 1, the same group loadGroups shows first.
                    LocalGroup selectedGroup = findGroupByName(groupSpinner.getText().toString());
                    if (selectedGroup != null) record.setGroupId(selectedGroup.getItemId());
                    else record.setGroupId(1);

                    if (autoCapturePackageName != null && autoCapturePackageName.length() > 0) {
                        record.put("packageName", autoCapturePackageName);
                    }

                    record.setItemState(Constants.ITEM_STATES.ACTIVE);
                    record.put("user", ParseUser.getCurrentUser());

                    // An icon that was never changed, or was set back to the default, is not
                    // stored, so the record keeps using the type's default icon.
                    if (customIconName != null && !customIconName.equals("") && !customIconName.equals(defaultIconName)) {
                        record.put("iconName", customIconName);
                    }

                    // collectValues returns LinkedHashMaps, so the JSON arrays below keep the
                    // adapters' field order.
                    LinkedHashMap<TypeField, String> mainFieldValues = mainFieldsAdapter.collectValues();
                    LinkedHashMap<TypeField, String> cFieldValues = customFieldsAdapter.collectValues();

                    JSONArray recordFields = new JSONArray();
                    // Empty values are skipped. Phone numbers are reformatted with
                    // PhoneNumberUtils before validation. The first value that fails its type's
                    // validator marks that field, shows a Snackbar and ends the save with nothing
                    // stored, and any valid password sets passwordChangedDate to now.
                    for (Map.Entry<TypeField, String> entry : mainFieldValues.entrySet()) {
                        TypeField key = entry.getKey();
                        Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(key.type);
                        String value = entry.getValue();

                        if (value == null || value.equals("")) {
                            //field not set
                            continue;
                        }

                        if (fieldType == Constants.FIELD_TYPE.PhoneNumber) {
                            value = PhoneNumberUtils.formatNumber(value);
                        }

                        //validate string
                        if (ValidatorFactory.getValidator(fieldType).validate(value)) {
                            JSONObject fJson = new RecordField(key.fieldId, value).toJson();
                            if (fJson != null) {
                                recordFields.put(fJson);
                            }

                            //set the pwd set on date for the password generator
                            if (fieldType == Constants.FIELD_TYPE.Password) {
                                record.setPasswordChangedDate(now);
                            }
                        } else {
                            Util.hideLoading(progressDialog);
                            mainFieldsAdapter.showFieldError(key, getString(R.string.err_format));
                            Snackbar.make(rootLayout, R.string.err_form_fields, Snackbar.LENGTH_LONG).show();
                            isSaving = false;
                            return true;
                        }
                    }

                    // Custom values are stored with their name and type, since they are not part
                    // of the record type's definition. They use the same skip-and-validate rules,
                    // except that phone numbers are not reformatted here.
                    JSONArray customFields = new JSONArray();
                    for (Map.Entry<TypeField, String> entry : cFieldValues.entrySet()) {
                        TypeField key = entry.getKey();
                        Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(key.type);
                        String value = entry.getValue();
                        Validator validator = ValidatorFactory.getValidator(fieldType);

                        if (value == null || value.equals("")) {
                            //field not set;
                            continue;
                        }

                        //validate string
                        if (validator.validate(value)) {
                            JSONObject fJson = new CustomRecordField(key.name, key.type, value).toJson();
                            if (fJson != null) {
                                customFields.put(fJson);
                            }

                            //set the pwd set on date for the password generator
                            if (fieldType == Constants.FIELD_TYPE.Password) {
                                record.setPasswordChangedDate(now);
                            }
                        } else {
                            Util.hideLoading(progressDialog);
                            customFieldsAdapter.showFieldError(key, getString(R.string.err_format));
                            Snackbar.make(rootLayout, R.string.err_form_fields, Snackbar.LENGTH_LONG).show();
                            isSaving = false;
                            return true;
                        }
                    }

                    // A JSON error here is only logged; the save continues with whatever was added
                    // to secureObject.
                    try {
                        secureObject.put("recordFields", recordFields);
                        secureObject.put("customFields", customFields);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String encryptedRecord = LocalRecord.RecordUtil.encrypt(secureObject, hPrefix);
                    record.put("encryptedData", encryptedRecord);

                    // The card images are added after the regular attachments, unless the swap
                    // Snackbar cleared ccAttachments.
                    List<Attachment> allAttachments = new ArrayList<>();
                    allAttachments.addAll(attachmentAdapter.attachments);
                    if (ccAttachments != null && ccAttachments.size() > 0) {
                        allAttachments.addAll(ccAttachments);
                    }

                    record.put("attachments", allAttachments);

                    // After a successful local save it schedules a backup and broadcasts SYNC with
                    // type, group and favorite. After 1500 ms it shows a success Snackbar, and
                    // only when that Snackbar is dismissed does it close the dialog and either
                    // finishAffinity or return RESULT_OK with favorite, groupID, typeID and
                    // itemID.
                    try {
                        LocalRecordRepo.saveRecord(record);
                        LogUtil.logDebug("LocalRecord Created!");

                        Util.scheduleBackup(this, true);

                        // This broadcast goes through Context.sendBroadcast, not through the
                        // LocalBroadcastManager that delivers SYNC_PP.
                        Intent sync = new Intent("com.jalrator.barolo.action.SYNC");
                        sync.putExtra("MUST_UPDATE_RECORDS", true);
                        sync.putExtra("TYPE_ID", record.getInt("typeID"));
                        sync.putExtra("GROUP_ID", record.getInt("groupID"));
                        sync.putExtra("FAVORITE", record.getBoolean("favorite"));
                        sendBroadcast(sync);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final Snackbar snack = Snackbar.make(rootLayout, R.string.new_record_success, Snackbar.LENGTH_SHORT);
                                snack.addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar mSnack, int event) {
                                        Util.hideLoading(progressDialog);
                                        if (fromAccService) {
                                            finishAffinity();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.putExtra("favorite", record.getBoolean("favorite"));
                                            intent.putExtra("groupID", record.getInt("groupID"));
                                            intent.putExtra("typeID", record.getInt("typeID"));
                                            intent.putExtra("itemID", record.getInt("itemID"));
                                            setResult(RESULT_OK, intent);
                                            NewRecordActivity.this.finish();
                                        }
                                    }
                                });
                                snack.show();
                            }
                        }, 1500);
                    } catch (Exception e) {
                        Util.hideLoading(progressDialog);
                        Snackbar.make(rootLayout, R.string.new_record_err, Snackbar.LENGTH_SHORT).show();
                        isSaving = false;
                    }

                    // Starts a sync after both a successful and a failed local save.
                    Util.startSync(this, false, false);
                }
            }
            return true;
        }

        if (id == android.R.id.home) {
            // The Up button discards the attachment files written so far, then lets the superclass
            // handle navigation.
            deleteTempFiles();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses an open FAB menu. A later one discards the temp
        // attachment files and returns RESULT_CANCELED.
        FloatingActionsMenu mMenu = isCreditCard ? ccActionsMenu : multipleActionsMenu;
        if (mMenu.isExpanded()) {
            mMenu.collapse();
        } else {
            deleteTempFiles();
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Deletes the encrypted files, and the thumbnails of regular attachments, that were written
     * before saving. Card attachments get no thumbnail from setupCcImages, so only their main file
     * is deleted. Only the Up and back paths call this, never the save path.
     */
    private void deleteTempFiles() {
        List<Attachment> attachments = attachmentAdapter.attachments;
        if (attachments == null) return;

        for (Attachment attachment : attachments) {
            final String path = attachment.getAttachmentPath(this);
            final String thumbPath = attachment.getThumbnailPath(this);
            Util.deleteFile(path);
            Util.deleteFile(thumbPath);
        }

        if (ccAttachments != null) {
            for (Attachment attachment : ccAttachments) {
                final String path = attachment.getAttachmentPath(this);
                Util.deleteFile(path);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cc_fab_new_field:
                ccActionsMenu.collapse();

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(NewRecordActivity.this, NewRecordFieldActivity.class);
                        // Request 1227 adds a custom field in onActivityResult, or replaces one
                        // when the result carries EDITED_FIELD_DATA_POS.
                        startActivityForResult(intent, 1227);
                    }
                }, animationDelay);
                break;

            case R.id.cc_fab_new_photo:
                ccActionsMenu.collapse();

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Util.isPaidAccount()) {
                            final NewRecordActivity mActivity = NewRecordActivity.this;

                            Dexter.withActivity(mActivity)
                                    .withPermission(Manifest.permission.CAMERA)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            // The card camera returns through request 131, which
                                            // re-reads both images from DataHolder.
                                            mActivity.showFabMenu();
                                            Intent ccIntent = new Intent(mActivity, CreditCardCameraActivity.class);
                                            ccIntent.putExtra("NewRecordActivity", true);
                                            mActivity.startActivityForResult(ccIntent, 131);
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            // When permission is denied, a Snackbar offers the app
                                            // settings, and the FAB menu is hidden while it shows.
                                            final Snackbar snack = Snackbar.make(rootLayout, R.string.rationale_camera,
                                                    Snackbar.LENGTH_LONG);
                                            snack.setActionTextColor(mActivity.getResources().getColor(R.color.colorAccent));
                                            snack.setAction(R.string.settings_str, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Util.openAppSettings();
                                                    snack.dismiss();
                                                }
                                            });
                                            snack.show();
                                            mActivity.hideFabMenu();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            // Continuing the request without showing any
                                            // explanation lets the system permission dialog appear
                                            // straight away.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        } else {
                            Util.showProFeatureWarning(NewRecordActivity.this, Constants.Pro_Feature.attachment, false);
                        }
                    }
                }, animationDelay);
                break;

            case R.id.fab_new_field:
                multipleActionsMenu.collapse();

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(NewRecordActivity.this, NewRecordFieldActivity.class);
                        startActivityForResult(intent, 1227);
                    }
                }, animationDelay);
                break;

            case R.id.fab_new_photo:
                multipleActionsMenu.collapse();

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Util.isPaidAccount()) {
                            final NewRecordActivity mActivity = NewRecordActivity.this;

                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogCustom);
                            // The positive button opens the gallery and the negative button opens
                            // the camera; both ask for their own permission first.
                            builder.setTitle(mActivity.getString(R.string.select_src_str))
                                    .setMessage(mActivity.getString(R.string.attach_photo_desc))
                                    .setPositiveButton(mActivity.getString(R.string.gallery_str), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Gallery
                                            Dexter.withActivity(mActivity)
                                                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                                    .withListener(new PermissionListener() {
                                                        @Override
                                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                                            mActivity.showFabMenu();
                                                            // The picked image's URI comes back in the result
                                                            // data under request 1231.
                                                            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                            startActivityForResult(galleryIntent, 1231);
                                                        }

                                                        @Override
                                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                                            final Snackbar snack = Snackbar.make(rootLayout, R.string.rationale_wes_record,
                                                                    Snackbar.LENGTH_LONG);
                                                            snack.setActionTextColor(mActivity.getResources().getColor(R.color.colorAccent));
                                                            snack.setAction(R.string.settings_str, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Util.openAppSettings();
                                                                    snack.dismiss();
                                                                }
                                                            });
                                                            snack.show();
                                                            hideFabMenu();
                                                        }

                                                        @Override
                                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                            token.continuePermissionRequest();
                                                        }
                                                    }).check();
                                        }
                                    })
                                    .setNegativeButton(mActivity.getString(R.string.camera_str), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Camera
                                            Dexter.withActivity(mActivity)
                                                    .withPermission(Manifest.permission.CAMERA)
                                                    .withListener(new PermissionListener() {
                                                        @Override
                                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                                            mActivity.showFabMenu();
                                                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                            // Ensure that there's a camera activity to handle the intent
                                                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                                                // Create the File where the photo should go
                                                                File photoFile = null;
                                                                try {
                                                                    // The photo goes to a new temp .jpg in the app's
                                                                    // external pictures directory. The "file:" prefix on
                                                                    // cameraImagePath is stripped again in
                                                                    // handleAttachmentResult.
                                                                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                                    String imageFileName = "JPEG_" + timeStamp + "_";
                                                                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                                                    photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                                                                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                                                                    // FileProvider.getUriForFile needs an authority that
                                                                    // matches a provider declared for the app, and the
                                                                    // file has to sit under one of that provider's
                                                                    // configured paths.
                                                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                                            FileProvider.getUriForFile(mActivity,
                                                                                    "com.jalrator.barolo.provider",
                                                                                    photoFile));
                                                                    startActivityForResult(takePictureIntent, 1232);
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                                            final Snackbar snack = Snackbar.make(rootLayout, R.string.rationale_camera,
                                                                    Snackbar.LENGTH_LONG);
                                                            snack.setActionTextColor(mActivity.getResources().getColor(R.color.colorAccent));
                                                            snack.setAction(R.string.settings_str, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Util.openAppSettings();
                                                                    snack.dismiss();
                                                                }
                                                            });
                                                            snack.show();
                                                            hideFabMenu();
                                                        }

                                                        @Override
                                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                            token.continuePermissionRequest();
                                                        }
                                                    }).check();
                                        }
                                    });
                            builder.show();
                        } else {
                            Util.showProFeatureWarning(NewRecordActivity.this, Constants.Pro_Feature.attachment, false);
                        }
                    }
                }, animationDelay);

                // The flag is written at tap time, before the delayed dialog or the permission
                // result, so it is set even when the user is not a paid account or cancels.
                prefs.edit().putBoolean("ADDING_ATTACHMENT", true).apply();
                break;

            case R.id.fab_new_pdf:
                multipleActionsMenu.collapse();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Util.isPaidAccount()) {
                            final NewRecordActivity mActivity = NewRecordActivity.this;

                            Dexter.withActivity(mActivity)
                                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            mActivity.showFabMenu();

                                            // The picker is kept on the activity because its
                                            // result arrives later through onActivityResult
                                            // (request 7555) and then onFilesChosen.
                                            mActivity.multiPicker = new FilePicker(mActivity);
                                            mActivity.multiPicker.setMimeType("application/pdf");
                                            mActivity.multiPicker.setFilePickerCallback(mActivity);
                                            mActivity.multiPicker.allowMultiple();
                                            mActivity.multiPicker.pickFile();
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            final Snackbar snack = Snackbar.make(rootLayout, R.string.rationale_wes_record,
                                                    Snackbar.LENGTH_LONG);
                                            snack.setActionTextColor(mActivity.getResources().getColor(R.color.colorAccent));
                                            snack.setAction(R.string.settings_str, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Util.openAppSettings();
                                                    snack.dismiss();
                                                }
                                            });
                                            snack.show();
                                            mActivity.hideFabMenu();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        } else {
                            Util.showProFeatureWarning(NewRecordActivity.this, Constants.Pro_Feature.attachment, false);
                        }
                    }
                }, animationDelay);

                prefs.edit().putBoolean("ADDING_ATTACHMENT", true).apply();
                break;

            case R.id.current_icon_container:
                // Request 1228 returns the icon type, name and path, which set customIconName and
                // load the icon.
                Intent intent = new Intent(this, IconPickActivity.class);
                startActivityForResult(intent, 1228);
                break;
        }
    }

    /**
     * Gallery results are decoded with 1024×1024 bounds, then stored as an encrypted JPEG. Camera
     * results are read from the temp file, stored encrypted, and the temp file is deleted
     * afterwards. Any null result ends in a "cancelled" toast; a success adds an image attachment
     * and generates its thumbnail.
     */
    private void handleAttachmentResult(Intent data, boolean fromCamera) {
        String targetFileName = null;
        if (!fromCamera) {
            if (data != null) {
                Bitmap bitmap = ImageUtil.decodeScaledFromUri(this, data.getData(), 1024, 1024);

                targetFileName = saveEncryptedBitmap(bitmap, "/mSecure5/attachments/");
            }
        } else {
            if (cameraImagePath != null) {
                // Removes the "file:" prefix added when the capture was started, to get a plain
                // filesystem path.
                File file = new File(cameraImagePath.replace("file:", ""));

                if (file.exists()) {
                    targetFileName = saveEncryptedJpeg(readFileBytes(file.getAbsolutePath()));
                    file.delete();
                } else {
                    Toast.makeText(this, getString(R.string.err_camera_capture), Toast.LENGTH_SHORT).show();
                    targetFileName = null;
                }
                // Cleared whether or not the file existed, so a later camera result cannot reuse
                // an old path.
                cameraImagePath = null;
            }
        }

        if (targetFileName != null) {
            String actualFileName = Util.getFileName(targetFileName);

            Attachment attachment = new Attachment();
            attachment.put("type", "image");
            attachment.put("attachmentFileName", actualFileName);
            attachment.put("user", ParseUser.getCurrentUser());

            attachmentContainer.setVisibility(View.VISIBLE);
            attachmentAdapter.addAttachment(attachment);

            Util.generateThumbnail(attachment, this);
        } else {
            Toast.makeText(this, R.string.cancelled_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the file into a buffer sized to its length, looping until read returns 0 or less. An
     * empty file gives a zero-length buffer, so read returns 0 and the result is an empty array;
     * an IOException gives null.
     */
    private static byte[] readFileBytes(String filePath) {
        File file = new File(filePath);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[(int) file.length()];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the picked PDF, encrypts it with AES256Native.encryptRaw and writes it as ms_<current
     * millis>.encpdf in the attachments directory. Returns the absolute path, or null when the
     * read or any later step fails.
     */
    private String saveEncryptedPdf(String filePath) {
        byte[] data = Util.readFileBytes(filePath);
        if (data == null) return null;

        File attachmentDir = new File(getFilesDir().getAbsolutePath() + "/mSecure5/attachments/");

        if (!attachmentDir.exists()) attachmentDir.mkdirs();
        String targetFileName = "ms_" + System.currentTimeMillis() + ".encpdf";

        final File attachmentFile = new File(attachmentDir, targetFileName);
        // Deleting first means a name clash within the same millisecond overwrites the earlier
        // file instead of failing.
        if (attachmentFile.exists()) attachmentFile.delete();

        FileOutputStream fos = null;

        try {
            byte[] decodedData = AES256Native.encryptRaw(data, Util.getHeuristicsPrefix(this));
            fos = new FileOutputStream(attachmentFile);
            fos.write(decodedData);
            fos.close();
            return attachmentFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the bytes, re-compresses them as JPEG at quality 60, encrypts the result and writes
     * it as ms_<current millis>.encjpg. Bytes that do not decode, or null data, throw inside the
     * try, so the method returns null. The decoded bitmap is recycled in every case.
     */
    private String saveEncryptedJpeg(byte[] data) {
        File attachmentDir = new File(getFilesDir().getAbsolutePath() + "/mSecure5/attachments/");

        if (!attachmentDir.exists())
            attachmentDir.mkdirs();

        String targetFileName = "ms_" + System.currentTimeMillis() + ".encjpg";

        final File attachmentFile = new File(attachmentDir, targetFileName);
        if (attachmentFile.exists()) attachmentFile.delete();

        ByteArrayOutputStream bos = null;
        FileOutputStream fos = null;
        Bitmap bitmap = null;
        try {
            bos = new ByteArrayOutputStream();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

            byte[] decodedData = AES256Native.encryptRaw(bos.toByteArray(), Util.getHeuristicsPrefix(this));
            fos = new FileOutputStream(attachmentFile);
            fos.write(decodedData);
            fos.close();
            return attachmentFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null && fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * subDir is appended to the files directory path as is, so it must start with "/". The bitmap
     * is JPEG-compressed at quality 60, encrypted and written; the caller's bitmap is recycled in
     * every outcome, and a null bitmap makes the method return null.
     */
    private String saveEncryptedBitmap(Bitmap bitmap, String subDir) {
        File attachmentDir = new File(getFilesDir().getAbsolutePath() + subDir);

        if (!attachmentDir.exists())
            attachmentDir.mkdirs();

        String targetFileName = "ms_" + System.currentTimeMillis() + ".encjpg";

        final File attachmentFile = new File(attachmentDir, targetFileName);
        if (attachmentFile.exists()) attachmentFile.delete();

        ByteArrayOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

            byte[] decodedData = AES256Native.encryptRaw(bos.toByteArray(), Util.getHeuristicsPrefix(this));
            fos = new FileOutputStream(attachmentFile);
            fos.write(decodedData);
            fos.close();
            return attachmentFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null && fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1227) {
                TypeField nTypeField = (TypeField) data.getSerializableExtra("NEW_FIELD_DATA");
                int editPos = data.getIntExtra("EDITED_FIELD_DATA_POS", -1);

                final String emptyValue = "";
                additionalFieldsContainer.setVisibility(View.VISIBLE);
                if (editPos == -1) {
                    // A new custom field starts with an empty value; a result carrying a position
                    // replaces the field definition at that index instead.
                    customFieldsAdapter.addField(nTypeField, new CustomRecordField(nTypeField.name, nTypeField.type, emptyValue));
                } else {
                    customFieldsAdapter.replaceField(editPos, nTypeField);
                }

                showFabMenu();
            } else if (requestCode == 1228) {
                CUSTOM_ICON_TYPES rType = CUSTOM_ICON_TYPES.customIconTypeFromValue(data.getIntExtra("CUSTOM_ICON_TYPE", -1));
                String rName = data.getStringExtra("CUSTOM_ICON_NAME");
                String rPath = data.getStringExtra("CUSTOM_ICON_PATH");

                // Favicon picks are stored as "fav_" + name + ".png"; for example, name "example"
                // becomes "fav_example.png". Other types keep the name unchanged.
                if (rType == CUSTOM_ICON_TYPES.FAVICON) {
                    customIconName = "fav_" + rName + ".png";
                } else {
                    customIconName = rName;
                }

                // The name is kept even when the icon cannot be loaded here, so it can still be
                // stored on save.
                if (rType != CUSTOM_ICON_TYPES.UNKNOWN && rPath != null) {
                    loadCustomIcon(rName, rPath, rType);
                }
            } else if (requestCode == 1232) {
                handleAttachmentResult(data, true);
            } else if (requestCode == 1231) {
                if (data != null) {
                    handleAttachmentResult(data, false);
                } else {
                    Toast.makeText(this, R.string.cancelled_str, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 7555) {
                // Recreated when the activity lost its picker, so submit can still deliver the
                // chosen files to onFilesChosen.
                if (multiPicker == null) {
                    multiPicker = new FilePicker(this);
                    multiPicker.setFilePickerCallback(this);
                }
                multiPicker.submit(data);
            } else if (requestCode == 131) {
                // Both images must be present to show the card pager; otherwise the icon view is
                // shown again and any earlier card attachments stay as they were.
                ccFront = (Bitmap) DataHolder.getInstance().get("CC_FRONT");
                ccBack = (Bitmap) DataHolder.getInstance().get("CC_BACK");

                if (ccFront != null && ccBack != null) {
                    ccBitmaps.clear();
                    ccBitmaps.add(ccFront);
                    ccBitmaps.add(ccBack);
                    setupCcImages();
                } else {
                    currentIconContainer.setVisibility(View.VISIBLE);
                    ccContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * DEFAULT looks the name up as a drawable resource (0 means not found and leaves the icon
     * unchanged). CUSTOM loads the file at path. FAVICON ignores path and reads name.png from an
     * icons folder on external storage. Any other type loads name directly as a Picasso source.
     */
    public final void loadCustomIcon(final String name, final String path, final CUSTOM_ICON_TYPES type) {
        if (type == CUSTOM_ICON_TYPES.DEFAULT) {
            if (name != null) {
                int res = getResources().getIdentifier(name, "drawable", getPackageName());
                if (res != 0) {
                    currentIcon.setImageResource(res);
                }
            }
        } else if (type == CUSTOM_ICON_TYPES.CUSTOM) {
            if (Util.fileExists(path)) {
                File file = new File(path);
                Picasso.with(this).load(file).into(currentIcon, null);
            }
        } else if (type == CUSTOM_ICON_TYPES.FAVICON) {
            final String iconDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/.icons/";
            String iconPath = iconDir + name + ".png";

            if (Util.fileExists(iconPath)) {
                File file = new File(iconPath);
                Picasso.with(this).load(file).into(currentIcon, null);
            } else {
                // Keeps retrying every 1000 ms, with no limit, until the favicon file appears.
                currentIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadCustomIcon(name, path, type);
                    }
                }, 1000);
            }
        } else {
            if (name != null) {
                //load external icon
                Picasso.with(this).load(name).into(currentIcon, null);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The cast holds because only favoriteSwitch registers this listener; the thumb swaps
        // between the filled and empty star.
        SwitchCompat swt = (SwitchCompat) compoundButton;
        if (b) {
            swt.setThumbDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fav_star_on, getTheme()));
        } else {
            swt.setThumbDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fav_star_off, getTheme()));
        }
    }

    @Override
    public final void onFilesChosen(List<ChosenFile> files) {
        if (files.size() == 0) return;

        ChosenFile pdf = files.get(0);

        if (!ValidatorFactory.isPdfFile(pdf.getDisplayName())) {
            Snackbar.make(multipleActionsMenu, R.string.err_file_format, Snackbar.LENGTH_SHORT).show();
            return;
        }

        String attachmentPath = saveEncryptedPdf(pdf.getOriginalPath());
        if (attachmentPath != null) {
            String attachmentFileName = Util.getFileName(attachmentPath);

            Attachment attach = new Attachment();
            attach.put("type", "pdf");
            attach.put("attachmentFileName", attachmentFileName);
            attach.put("user", ParseUser.getCurrentUser());

            attachmentContainer.setVisibility(View.VISIBLE);
            attachmentAdapter.addAttachment(attach);
        } else {
            Toast.makeText(this, R.string.err_pdf_attachment, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fabVisible is updated before the animation check, so onResume still honours the latest
     * request when this call is skipped. The menu is collapsed, slid down 200 px at half opacity,
     * and set to GONE when the animation ends.
     */
    public final void hideFabMenu() {
        fabVisible = false;

        final FloatingActionsMenu mMenu = isCreditCard ? ccActionsMenu : multipleActionsMenu;

        if (isAnimatingMenu) return;

        if (mMenu != null) {
            mMenu.collapse();
            // withLayer renders the animated menu on a hardware layer for the duration of the
            // animation.
            ViewCompat.animate(mMenu).translationY(200).alpha(0.5f).setInterpolator(INTERPOLATOR).withLayer().setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    isAnimatingMenu = true;
                }

                @Override
                public void onAnimationEnd(View view) {
                    view.setVisibility(View.GONE);
                    isAnimatingMenu = false;
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    /**
     * Sets the menu VISIBLE at the animation start, then slides it back to its resting position at
     * full opacity; like hideFabMenu, it skips the animation while another one is running.
     */
    public final void showFabMenu() {
        fabVisible = true;

        final FloatingActionsMenu mMenu = isCreditCard ? ccActionsMenu : multipleActionsMenu;

        if (isAnimatingMenu) return;

        if (mMenu != null) {
            ViewCompat.animate(mMenu).translationY(0).alpha(1f).setInterpolator(INTERPOLATOR).withLayer().setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    view.setVisibility(View.VISIBLE);
                    isAnimatingMenu = true;
                }

                @Override
                public void onAnimationEnd(View view) {
                    isAnimatingMenu = false;
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    @Override
    public final void setDefaultIcon() {
        loadCurrentIcon();
    }

    @Override
    public final boolean canFetchIcon() {
        return customIconName == null || customIconName.equals("") || customIconName.equals(defaultIconName);
    }
}
