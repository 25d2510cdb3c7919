/*
 * Lets the user edit a stored record, or save a copy of it as a new record, with its title, notes,
 * favourite flag, group, icon, typed and custom fields and file attachments. onResume loads the
 * LocalRecord by id and decrypts its title and notes, then loads its type and fills the action
 * menus, the attachment views and two TypeFieldsAdapter lists; saving needs all of these loaded
 * first. Attachments arrive through onActivityResult and onFilesChosen from the gallery, the
 * camera, the card camera and the PDF picker, and each is written as an encrypted file under the
 * app's files directory. The save menu action validates the inputs, encrypts the notes and the
 * field JSON with AES256Native, stores the Record through LocalRecordRepo, schedules a backup and
 * starts a sync. A shared hasChanges flag, set by watchers and result handlers, decides whether
 * leaving the screen first asks the user to discard unsaved edits.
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
import android.net.Uri;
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
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.RecordActivity;
import com.jalrator.barolo.records.adapter.AttachmentAdapter;
import com.jalrator.barolo.records.adapter.CreditCardImageAdapter;
import com.jalrator.barolo.records.adapter.TypeFieldsAdapter;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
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

import io.realm.RealmList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit record screen
 */
public class EditRecordActivity extends RecordActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, FilePickerCallback {

    static final String TAG = "EditRecordActivity";

    /**
     * Record being edited, assigned in the onResume repository callback and null until then.
     * hideFabs, showFabs and onCheckedChanged check it for null; the save path, getCardNumber and
     * loadAttachments dereference it directly and so rely on the load having finished.
     */
    public LocalRecord localRecord;
    private LocalRecordRepo recordRepo;

    @BindView(R.id.rootLayout) CoordinatorLayout mRoot;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.current_icon_container) FrameLayout mIconContainer;
    @BindView(R.id.current_icon) AppCompatImageView mIcon;
    @BindView(R.id.edit_record_title_container) TextInputLayout mTitleContainer;
    @BindView(R.id.edit_record_title) TextInputEditText mTitle;
    @BindView(R.id.main_fields) RecyclerView mMainFields;
    @BindView(R.id.custom_fields) RecyclerView mCustomFields;
    @BindView(R.id.additional_fields_container) LinearLayout mCustomFieldsContainer;
    @BindView(R.id.edit_record_notes_container) TextInputLayout mNotesContainer;
    @BindView(R.id.edit_record_notes) TextInputEditText mNotes;
    @BindView(R.id.edit_record_favorite) SwitchCompat mFavorite;
    @BindView(R.id.groups) CustomSpinner mGroup;
    /**
     * Two alternative action menus. setupFabMenus shows ccFab when the type's item id is 7 and fab
     * otherwise, and hideFabs and showFabs pick between the same two by the record's type id.
     */
    @BindView(R.id.multiple_actions_right) FloatingActionsMenu fab;
    @BindView(R.id.cc_multiple_actions_right) FloatingActionsMenu ccFab;
    /**
     * Container for the card-image pager. It is shown in place of mIconContainer when a pair of
     * card images is displayed, and the two are toggled as alternatives throughout.
     */
    @BindView(R.id.cc_container) FrameLayout mCCContainer;
    @BindView(R.id.cc_images) ViewPager mCCViewPager;

    @BindView(R.id.fab_new_field) FloatingActionButton fabNewField;
    @BindView(R.id.fab_new_photo) FloatingActionButton fabNewPhoto;
    @BindView(R.id.fab_new_pdf) FloatingActionButton fabNewPdf;

    @BindView(R.id.cc_fab_new_field) FloatingActionButton fabNewFieldCC;
    @BindView(R.id.cc_fab_new_photo) FloatingActionButton fabNewPhotoCC;

    @BindView(R.id.attachment_container) LinearLayout mAttachmentsContainer;
    @BindView(R.id.attachments_fields) RecyclerView mAttachments;

    /**
     * Re-entry guard for the save menu item. It is set at the start of a save and reset on every
     * validation or save failure, so a second tap during a running save is ignored. After a
     * successful save it stays true until the activity finishes.
     */
    private boolean saving = false;
    /**
     * Dirty flag read by onBackPressed and the home action to decide whether to show the discard
     * dialog. Populating the views in onResume fires the text watchers, so it is cleared again 500
     * ms after the fields load.
     */
    public boolean hasChanges = false;
    /**
     * Sent back as the EDIT_DONE extra when the user leaves through back or home without unsaved
     * changes.
     */
    public boolean editDone = false;
    private final Handler handler = new Handler();
    /**
     * Id of the record to load, with -1 meaning none. onResume loads only when it is not -1, and
     * it is saved in the instance state so the screen reloads the same record after being
     * recreated.
     */
    private int recordId;
    /**
     * Taken from the IS_DUPLICATE extra. When true, saving builds a new Record instead of updating
     * the loaded one, and loadAttachments does not copy the existing attachments into the list.
     */
    private boolean duplicate = false;
    /**
     * True while hideFabs or showFabs is animating the menu. Both methods return early while it is
     * set, so a keyboard show and hide in quick succession cannot start overlapping animations.
     */
    private boolean animating = false;

    /**
     * All groups, loaded in onResume. They fill the group dropdown and are searched by name when
     * saving.
     */
    List<LocalGroup> groups;

    private Runnable syncRunnable;

    AutoArrayAdapter groupAdapter;
    LocalType localType;

    private TypeFieldsAdapter mainFieldsAdapter;
    private TypeFieldsAdapter customFieldsAdapter;
    private AttachmentAdapter attachmentAdapter;

    /**
     * Icon name chosen in the icon picker during this session. It is written to the record only
     * when non-empty, and canFetchIcon and setDefaultIcon read it as well.
     */
    private String iconName;
    /**
     * Package id linked to the record. It starts from the stored value, setSelectedAppPackage
     * changes it, and saving writes it or removes the key when it is null.
     */
    String packageName = null;

    /**
     * LocalAttachment entries currently shown in the card pager. showCcAttachments creates the
     * list, and clearCcAttachments and the delete snackbar empty it.
     */
    private List<LocalAttachment> attachments;
    /**
     * Card-image attachments that were replaced by a newly captured pair. Their files are deleted
     * only after a non-duplicate save succeeds, so cancelling or a failed save leaves the old
     * files on disk.
     */
    private final List<LocalAttachment> replacedAttachments = new ArrayList<>();
    private CreditCardImageAdapter ccAdapter;
    /**
     * Whether the card images should be saved with the record. showCcAttachments sets it, the
     * delete action in saveRecord clears it, and the undo action on that snackbar sets it again.
     */
    private boolean hasCcAttachments;

    /**
     * One watcher instance shared by the title, notes and group fields; any text change marks the
     * screen dirty.
     */
    private TextWatcher textWatcher;
    private SharedPreferences prefs;

    /**
     * Loading dialog opened by the save action. Every early return and the success snackbar
     * callbacks hide it.
     */
    ProgressDialog progressDialog;

    /**
     * Picker for PDF attachments. It is created when the user picks a PDF, or again when a picker
     * result arrives after the activity was recreated.
     */
    FilePicker filePicker;

    /**
     * Path of the temporary camera photo with a "file:" prefix. It is kept in the instance state
     * so the photo can still be found if the activity is recreated while the camera app is open,
     * and handleImageResult clears it.
     */
    String cameraFilePath = null;

    /**
     * Shared by the hide and show animations of the action menus.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Listens for local SYNC_PP broadcasts and passes the position and value to both field
     * adapters so they refresh their password fields. onResume registers it and onPause
     * unregisters it, so it only runs while the screen is in the foreground.
     */
    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.SYNC_PP")) {
                int pos = intent.getIntExtra("pos", -1);
                String custom = intent.getStringExtra("custom");
                // Both extras must be present; a broadcast with the default position -1 or without
                // a custom value is ignored.
                if (pos != -1 && custom != null) {
                    mainFieldsAdapter.refreshPasswordFields(pos, custom);
                    customFieldsAdapter.refreshPasswordFields(pos, custom);
                }
            }
        }
    };

    /**
     * Sets up views and listeners only; loading the record happens in onResume, so that a record
     * id restored below is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_record);

        recordRepo = new LocalRecordRepo();
        ButterKnife.bind(this);

        // Private preferences in which the attachment buttons set the ADDING_ATTACHMENT flag.
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);

        if (getIntent() != null) {
            // Without a RECORD_ID extra the id is -1, and onResume then loads nothing.
            recordId = getIntent().getIntExtra("RECORD_ID", -1);
            duplicate = getIntent().getBooleanExtra("IS_DUPLICATE", false);
        }

        initTextWatcher();

        // The shared watcher marks any change to the title or notes as unsaved.
        mTitle.addTextChangedListener(getTextWatcher());
        mNotes.addTextChangedListener(getTextWatcher());

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (duplicate) {
            getSupportActionBar().setTitle(R.string.title_activity_duplicate_record);
        }

        // A restored state takes precedence over the intent extra. The camera path is restored so
        // that a photo taken while the activity was destroyed can still be attached.
        if (savedInstanceState != null) {
            recordId = savedInstanceState.getInt("RECORD_ID", -1);
            cameraFilePath = savedInstanceState.getString("CAMERA_IMAGE_PATH");
        }

        mFavorite.setOnCheckedChangeListener(this);
        mIconContainer.setOnClickListener(this);

        /*
         * Hide the floating action menu while the keyboard is shown,
         * show it again when the keyboard is hidden
         */
        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(findViewById(R.id.rootLayout), this);
        softKeyboardStateWatcher.addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public final void onKeyboardShown() {
                hideFabs();
            }

            @Override
            public final void onKeyboardHidden() {
                showFabs();
            }
        });

        // Second title watcher that shows the required-field error as soon as the title becomes
        // empty and clears the error once text is entered again.
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    mTitleContainer.setError(getString(R.string.err_required));
                } else {
                    mTitleContainer.setError(null);
                    mTitleContainer.setErrorEnabled(false);
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {

            }
        });

        // Runnable that starts a sync with both flags false.
        syncRunnable = new Runnable() {
            @Override
            public final void run() {
                Util.startSync(EditRecordActivity.this, false, false);
            }
        };
    }

    /**
     * Marks any text change as unsaved without comparing against the original value, so typing a
     * character and deleting it again still counts as a change.
     */
    private void initTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                hasChanges = true;
            }

            @Override
            public final void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Returns the shared watcher and creates it first if it does not exist yet, so callers always
     * get the same instance.
     */
    public final TextWatcher getTextWatcher() {
        if (textWatcher == null) {
            initTextWatcher();
        }

        return textWatcher;
    }

    /**
     * Returns false at the first attachment whose path is non-empty but points to no file. Null or
     * empty paths count as present, and an empty list returns true.
     */
    private boolean allAttachmentsExist(RealmList<LocalAttachment> attachments) {
        for (LocalAttachment attachment : attachments) {
            String path = attachment.getFilePath(this);
            if (path != null && path.length() > 0 && !new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a pair of card images in the pager, replacing any pair that was shown before. Empty or
     * null input, and any exception, fall back to the icon view. If any file is missing the icon
     * view is kept, although hasCcAttachments is already true at that point.
     */
    private void showCcAttachments(RealmList<LocalAttachment> attachments) {
        try {
            if (this.attachments == null) {
                this.attachments = new ArrayList<>();
            } else {
                // The previously shown pair moves to replacedAttachments here, so its files are
                // removed once the record is saved.
                clearCcAttachments();
            }

            if (attachments != null && attachments.size() > 0) {
                // Set before the file-existence check, so a pair whose files are missing still
                // counts as card images for saving.
                hasCcAttachments = true;

                if (!allAttachmentsExist(attachments)) {
                    mIconContainer.setVisibility(View.VISIBLE);
                    mAttachmentsContainer.setVisibility(View.GONE);
                    return;
                }

                mIconContainer.setVisibility(View.GONE);
                mCCContainer.setVisibility(View.VISIBLE);

                // CreditCardImageAdapter works on cloud Attachment objects, so each
                // LocalAttachment is converted before the adapter is built.
                List<Attachment> parseAttachments = new ArrayList<>();

                for (LocalAttachment attachment : attachments) {
                    parseAttachments.add(attachment.toParseAttachment());
                }

                // The adapter is created in EDIT mode and keeps the pager it draws into.
                ccAdapter = new CreditCardImageAdapter(getSupportFragmentManager(), parseAttachments, Constants.CCAdapterType.EDIT, mCCViewPager);

                mCCViewPager.setPageMargin(SizeHelper.dpToPx(16f, this));
                mCCViewPager.setAdapter(ccAdapter);

                mCCViewPager.setPageTransformer(true, new FlipPageViewTransformer());

                // Kept so that a later replacement can hand these entries to replacedAttachments.
                this.attachments.addAll(attachments);

                // height follows the credit card aspect ratio
                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                final int width = displayMetrics.widthPixels;
                // Worked example: on a screen 1080 px wide at density 3, 32 dp is 96 px, so the
                // height is (1080 - 96) / 1.588 = 619 px after truncation.
                int ccHeight = (int) ((width - SizeHelper.dpToPx(32f, this)) / 1.588f);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCCViewPager.getLayoutParams();
                params.height = ccHeight;

                mCCViewPager.setLayoutParams(params);

            } else {
                mIconContainer.setVisibility(View.VISIBLE);
                mCCContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIconContainer.setVisibility(View.VISIBLE);
            mCCContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until a pager adapter exists. Otherwise it empties the record's attachment
     * list, moves the shown entries into replacedAttachments so their files can be removed after
     * saving, and empties the local list.
     */
    private void clearCcAttachments() {
        if (ccAdapter == null) {
            return;
        }

        localRecord.getAttachments().clear();
        replacedAttachments.addAll(attachments);
        attachments.clear();
    }

    /**
     * Swaps the card pager and the icon with a scale animation. With 0 the pager shrinks and the
     * icon appears, with 1 the reverse happens, and any other value does nothing. The hiding view
     * shrinks to 0.1 in 200 ms; only then is it made GONE, the other view made VISIBLE and grown
     * to full size in 500 ms. A view hidden earlier is still at scale 0.1, so undoing a switch
     * grows it back from there.
     */
    private void animateSwitch(int from) {
        View hiding = null;
        View showing = null;

        switch (from) {
            case 0:
                hiding = mCCContainer;
                showing = mIconContainer;
                break;
            case 1:
                hiding = mIconContainer;
                showing = mCCContainer;
                break;
        }

        if (hiding == null || showing == null) {
            return;
        }

        PropertyValuesHolder pvhScaleXGoal = PropertyValuesHolder.ofFloat("scaleX", 0.1f);
        PropertyValuesHolder pvhScaleYGoal = PropertyValuesHolder.ofFloat("scaleY", 0.1f);

        final ObjectAnimator goalAnimator = ObjectAnimator.ofPropertyValuesHolder(hiding, pvhScaleXGoal, pvhScaleYGoal);
        goalAnimator.setDuration(200);
        goalAnimator.start();

        PropertyValuesHolder pvhScaleXScore = PropertyValuesHolder.ofFloat("scaleX", 1.0f);
        PropertyValuesHolder pvhScaleYScore = PropertyValuesHolder.ofFloat("scaleY", 1.0f);

        final ObjectAnimator scoreAnimator = ObjectAnimator.ofPropertyValuesHolder(showing, pvhScaleXScore, pvhScaleYScore);
        scoreAnimator.setDuration(500);

        final View finalHiding = hiding;
        final View finalShowing = showing;
        // The listener chains the two steps, so the view swap and the grow animation start only
        // after the shrink has finished.
        goalAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationCancel(Animator animation) {

            }

            @Override
            public final void onAnimationRepeat(Animator animation) {

            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                finalHiding.setVisibility(View.GONE);
                finalShowing.setVisibility(View.VISIBLE);
                scoreAnimator.start();
            }

            @Override
            public final void onAnimationStart(Animator animation) {

            }
        });
    }

    /**
     * Clears the linked app package and redraws the icon.
     */
    @Override
    public final void clearSelectedApp() {
        setSelectedAppPackage(null);
    }

    /**
     * Stores the package and redraws the icon. refreshIcon also shows the icon container and hides
     * the card pager.
     */
    @Override
    public final void setSelectedAppPackage(String packageId) {
        packageName = packageId;
        refreshIcon();
    }

    /**
     * Removes the card images with an undo option: it clears hasCcAttachments and animates back to
     * the icon. Undo sets the flag again and animates the pager back in. If the snackbar is
     * dismissed in any other way the shown entries are dropped, and the next save then skips the
     * card adapter.
     */
    @Override
    public final void saveRecord() {
        if (mCCViewPager != null) {
            hasCcAttachments = false;
            animateSwitch(0);

            Snackbar sb = Snackbar.make(ccFab, getString(R.string.deleted_str), Snackbar.LENGTH_LONG);
            sb.setAction(getString(R.string.undo_str), new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    hasCcAttachments = true;
                    animateSwitch(1);
                }
            });
            sb.addCallback(new Snackbar.Callback() {
                @Override
                public final void onDismissed(Snackbar snackbar, int event) {
                    // DISMISS_EVENT_ACTION means the undo button closed the snackbar, so the
                    // images are kept in that case.
                    if (event != DISMISS_EVENT_ACTION) {
                        attachments.clear();
                    }
                    super.onDismissed(snackbar, event);
                }
            });
            sb.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_record_menu, menu);
        return true;
    }

    /**
     * Handles the save action and the home button. Saving reads every input, validates it, builds
     * the encrypted Record and stores it, and each failure hides the loading dialog, resets saving
     * and returns true. Home either asks about unsaved changes or returns EDIT_DONE as a result
     * before the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new_record) {
            // Repeated taps while a save is running are consumed without effect.
            if (saving) {
                return true;
            }

            saving = true;

            // Records of type id 12 require notes. This check runs before the loading dialog is
            // shown, so no dialog needs hiding here.
            if (mNotes.getText().toString().equals("") && localRecord.getTypeId() == 12) {
                mNotesContainer.setError(getString(R.string.err_required));
                saving = false;
            } else {
                // The same prefix is the key argument for the notes and for the field data, and
                // the loading code decrypts both with it.
                String prefix = Util.getHeuristicsPrefix(EditRecordActivity.this);

                Util.hideKeyboard(EditRecordActivity.this, mRoot);

                int title = R.string.edit_record_save;
                if (duplicate) {
                    title = R.string.new_record_save;
                }

                progressDialog = Util.showLoading(this, getString(title));

                // record title validation
                String titleStr = mTitle.getText().toString();
                // The title is required. The live title watcher only reacts to edits, so a title
                // that was never touched is checked here as well.
                if (titleStr.length() == 0) {
                    mTitleContainer.setError(getString(R.string.err_required));
                    Util.hideLoading(progressDialog);
                    saving = false;
                    return true;
                }

                Date now = new Date();
                final Record record;
                // A duplicate gets a fresh Record with item id -1, a new creation date and only
                // the type id copied from the source. Every other value is filled in below from
                // the screen. An edit starts from the stored record converted with toRecord.
                if (duplicate) {
                    record = new Record();
                    record.setItemId(-1);
                    record.setCreateDateToNow();
                    record.setTypeId(localRecord.getTypeId());
                    record.setIgnored(false);
                } else {
                    record = localRecord.toRecord();
                }
                // Modified and last-used dates get the same instant.
                record.setModifiedDate(now);
                record.setLastUsedDate(now);

                // A cleared app link removes the key, so the saved record no longer carries a
                // package name.
                if (packageName != null) {
                    record.put("packageName", packageName);
                } else {
                    if (record.containsKey("packageName")) {
                        record.remove("packageName");
                    }
                }

                // Actual fields
                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("title", titleStr);
                } catch (JSONException e) {
                    Util.hideLoading(progressDialog);
                    saving = false;
                    return true;
                }

                // noteData encryption
                String notes = mNotes.getText().toString();
                if (notes.length() > 0) {
                    // The notes are encrypted, and the result bytes become a String using the
                    // platform default charset. Empty notes remove any stored noteData.
                    record.put("noteData", new String(AES256Native.encrypt(notes.getBytes(), prefix)));
                } else {
                    if (record.has("noteData")) {
                        record.remove("noteData");
                    }
                }

                // isFavorite
                record.setFavorite(mFavorite.isChecked());
                record.setIgnored(false);

                // groupId
                LocalGroup group = findGroupByName(mGroup.getText().toString());
                if (group != null) {
                    record.setGroupId(group.getItemId());
                } else {
                    record.setGroupId(1);
                }
                record.setItemState(Constants.ITEM_STATES.ACTIVE);
                record.put("user", ParseUser.getCurrentUser());

                // iconName
                if (iconName != null && !iconName.equals("")) {
                    record.put("iconName", iconName);
                }

                // The ordered maps keep the adapters' row order, so fields are stored in the same
                // order they appear on screen.
                LinkedHashMap<TypeField, String> fields = mainFieldsAdapter.collectValues();
                LinkedHashMap<TypeField, String> customFields = customFieldsAdapter.collectValues();

                // The stored value of field id 3 is read from the encrypted data before the loop,
                // so the new value can be compared against it; it is null unless the type id is
                // 17.
                String storedCardNumber = getCardNumber(localRecord);

                JSONArray fieldArray = new JSONArray();
                for (Map.Entry<TypeField, String> field : fields.entrySet()) {
                    TypeField typeField = field.getKey();
                    Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(typeField.type);
                    String value = field.getValue();

                    // Empty values are left out of the stored field list altogether.
                    if (value == null || value.equals("")) {
                        continue;
                    }

                    // Date and YearMonth values beginning with "!" are stored as they are, without
                    // formatting or validation.
                    if ((fieldType == Constants.FIELD_TYPE.Date || fieldType == Constants.FIELD_TYPE.YearMonth)
                            && value.startsWith("!")) {
                        RecordField recordField = new RecordField(typeField.fieldId, value);
                        fieldArray.put(recordField.toJson());
                        continue;
                    }

                    // Phone numbers are formatted before validation, so the validator checks the
                    // formatted form and the formatted form is what gets stored.
                    if (fieldType == Constants.FIELD_TYPE.PhoneNumber) {
                        value = PhoneNumberUtils.formatNumber(value);
                    }

                    // The first invalid field stops the whole save, shows a format error on that
                    // field and a snackbar, and leaves nothing stored.
                    Validator v = ValidatorFactory.getValidator(fieldType);
                    boolean valid = v.validate(value);
                    if (valid) {
                        RecordField recordField = new RecordField(typeField.fieldId, value);
                        fieldArray.put(recordField.toJson());

                        // A change of field id 3 updates the password-changed date. For example, a
                        // stored value "1111" and a new value "2222" set it to now. When no stored
                        // value exists, as for every type other than 17, the date is never set.
                        if (recordField.fieldId == 3) {
                            if (recordField.value == null) {
                                continue;
                            }

                            if (storedCardNumber != null && !storedCardNumber.equals(recordField.value)) {
                                record.setPasswordChangedDate(now);
                            }
                        }
                    } else {
                        Util.hideLoading(progressDialog);
                        mainFieldsAdapter.showFieldError(typeField, getString(R.string.err_format));
                        Snackbar.make(mRoot, R.string.err_form_fields, Snackbar.LENGTH_LONG).show();
                        saving = false;
                        return true;
                    }
                }

                // Custom fields are validated only when non-empty and are stored by name and type
                // instead of by field id.
                JSONArray customFieldArray = new JSONArray();
                for (Map.Entry<TypeField, String> field : customFields.entrySet()) {
                    TypeField typeField = field.getKey();
                    Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(typeField.type);
                    String value = field.getValue();

                    Validator v = ValidatorFactory.getValidator(fieldType);
                    if (value != null && !value.equals("")) {
                        if (v.validate(value)) {
                            CustomRecordField customField = new CustomRecordField(typeField.name, typeField.type, value);
                            customFieldArray.put(customField.toJson());
                        } else {
                            Util.hideLoading(progressDialog);
                            customFieldsAdapter.showFieldError(typeField, getString(R.string.err_format));
                            Snackbar.make(mRoot, R.string.err_form_fields, Snackbar.LENGTH_LONG).show();
                            saving = false;
                            return true;
                        }
                    }
                }

                try {
                    dataObject.put("recordFields", fieldArray);
                    dataObject.put("customFields", customFieldArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Title, recordFields and customFields travel together as one encrypted JSON
                // string.
                record.put("encryptedData", LocalRecord.RecordUtil.encrypt(dataObject, prefix));

                // Attachment source order: the list adapter, which exists only for non-type-7
                // records; then the card pager if its images are still wanted; otherwise
                // deleteUnsavedAttachments removes the record's stored attachment files and rows.
                // For example, a type-7 record whose card images were deleted and not restored
                // reaches the last branch.
                List<Attachment> attachments = new ArrayList<>();
                if (attachmentAdapter != null) {
                    attachments.addAll(attachmentAdapter.attachments);
                } else if (hasCcAttachments && ccAdapter != null) {
                    attachments.addAll(ccAdapter.attachments);
                } else {
                    deleteUnsavedAttachments();
                }
                // The collected attachments are copied into a second list, and that list is the
                // one stored on the record.
                List<Attachment> attachmentList = new ArrayList<>();
                for (Attachment attachment : attachments) {
                    attachmentList.add(attachment);
                }

                record.put("attachments", attachmentList);

                // After a successful duplicate save a backup is scheduled. After 1.5 s a success
                // snackbar appears, and when it closes the loading dialog is hidden, the detail
                // screen of the new record opens above a cleared stack and this screen finishes.
                // saving stays true in the meantime, so further taps are ignored.
                if (duplicate) {
                    try {
                        LocalRecordRepo.saveRecord(record);

                        Util.scheduleBackup(this, true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                Snackbar snackbar = Snackbar.make(mRoot, R.string.new_record_success, Snackbar.LENGTH_SHORT);
                                snackbar.addCallback(new Snackbar.Callback() {
                                    @Override
                                    public final void onDismissed(Snackbar snackbar, int e) {
                                        Util.hideLoading(progressDialog);

                                        Intent intent = new Intent(EditRecordActivity.this, DetailViewActivity.class);
                                        // itemID is read from the record after saveRecord has run.
                                        intent.putExtra("RECORD_DETAIL_ID", record.getInt("itemID"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);

                                        finish();
                                    }
                                });
                                snackbar.show();
                            }
                        }, 1500);
                        LogUtil.logDebug("Success duplicated record");
                    } catch (Exception e) {
                        LogUtil.logVerbose("Failed duplicate record");
                        Util.hideLoading(progressDialog);
                        Snackbar.make(mRoot, R.string.new_record_err, Snackbar.LENGTH_SHORT).show();
                        saving = false;
                    }
                } else {
                    try {
                        // Files of replaced card images are deleted only after the save succeeds;
                        // if saving throws, they stay on disk.
                        LocalRecordRepo.saveRecord(record);
                        for (LocalAttachment attachment : replacedAttachments) {
                            Util.deleteFile(attachment.getFilePath(this));
                        }

                        Util.scheduleBackup(this, true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                Snackbar snackbar = Snackbar.make(mRoot, R.string.edit_record_success, Snackbar.LENGTH_SHORT);
                                snackbar.addCallback(new Snackbar.Callback() {
                                    @Override
                                    public final void onDismissed(Snackbar snackbar, int e) {
                                        Util.hideLoading(progressDialog);

                                        // The caller is told through EDIT_DONE that the edit was
                                        // stored.
                                        Intent intent = new Intent();
                                        intent.putExtra("EDIT_DONE", true);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                                snackbar.show();
                            }
                        }, 1500);
                        LogUtil.logDebug("Success edit record");
                    } catch (Exception e) {
                        LogUtil.logVerbose("Failed edit record");
                        Util.hideLoading(progressDialog);
                        Snackbar.make(mRoot, R.string.new_record_err, Snackbar.LENGTH_SHORT).show();
                        saving = false;
                    }
                }

                // A global broadcast asking listeners to update records, followed by a direct sync
                // start.
                Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                syncIntent.putExtra("MUST_UPDATE_RECORDS", true);

                sendBroadcast(syncIntent);

                Util.startSync(this, false, false);
            }

            return true;
        } else if (id == android.R.id.home) {
            if (hasChanges) {
                showUnsavedWarning();
                return true;
            } else {
                Intent data = new Intent();
                data.putExtra("EDIT_DONE", editDone);
                setResult(RESULT_OK, data);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the value of field id 3 from a record of type id 17 by decrypting and parsing its
     * stored fields, taking the first match. It returns null for any other type or when no such
     * field exists.
     */
    private String getCardNumber(LocalRecord record) {
        String cc = null;
        if (record.getTypeId() != 17) {
            return null;
        }

        List<RecordField> fields;
        String decrypted = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(this));
        fields = LocalRecord.RecordUtil.parseRecordFields(decrypted);
        for (RecordField field : fields) {
            if (field.fieldId == 3) {
                cc = field.value;
                break;
            }
        }
        return cc;
    }

    /**
     * Deletes each stored attachment's file and its Realm object, then empties the record's list.
     * A record with no attachments is left as it is, and any exception is only printed.
     */
    private void deleteUnsavedAttachments() {
        try {
            List<LocalAttachment> localAttachments = localRecord.getAttachments();

            if (localAttachments == null || localAttachments.size() <= 0) {
                return;
            }

            for (LocalAttachment localAttachment : localAttachments) {
                Util.deleteFile(localAttachment.getFilePath(this));
                localAttachment.deleteFromRealm();
            }
            localRecord.getAttachments().clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact, case-sensitive match on the group name; the first match wins, and an empty list or no
     * match gives null.
     */
    private LocalGroup findGroupByName(String groupName) {
        if (groups.size() == 0) {
            return null;
        }

        for (LocalGroup group : groups) {
            if (group.getName().equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Sets up the menu that matches the loaded type: id 7 gets the card menu with field and photo
     * buttons, any other type gets field, photo and PDF buttons. Both menus fade a shadow layer
     * from alpha 0 to 128 over 200 ms on expand and back on collapse. While expanded, any touch on
     * the shadow collapses the menu and is consumed.
     */
    final void setupFabMenus() {
        if (localType.getItemId() == 7) {
            fab.setVisibility(View.GONE);
            ccFab.setVisibility(View.VISIBLE);
            fabNewFieldCC = (FloatingActionButton) findViewById(R.id.cc_fab_new_field);
            fabNewPhotoCC = (FloatingActionButton) findViewById(R.id.cc_fab_new_photo);

            final int color = getResources().getColor(android.R.color.white);

            VectorDrawableCompat iconPhoto = VectorDrawableCompat.create(getResources(), R.drawable.camera_iris, getTheme());
            iconPhoto.setTint(color);

            VectorDrawableCompat iconCreate = VectorDrawableCompat.create(getResources(), R.drawable.transcribe, getTheme());
            iconCreate.setTint(color);

            fabNewFieldCC.setIconDrawable(iconCreate);
            fabNewPhotoCC.setIconDrawable(iconPhoto);

            fabNewFieldCC.setOnClickListener(this);
            fabNewPhotoCC.setOnClickListener(this);

            final FrameLayout layout = (FrameLayout) findViewById(R.id.bg_drop_shadow);
            // The shadow starts fully transparent; it appears only when a menu expands.
            layout.getBackground().setAlpha(0);

            ccFab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public final void onMenuExpanded() {
                    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(layout.getBackground(),
                            PropertyValuesHolder.ofInt("alpha", 0, 128));
                    anim.setDuration(200);
                    anim.start();

                    // Consuming the touch keeps taps outside the open menu from reaching the views
                    // below it.
                    layout.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            ccFab.collapse();
                            return true;
                        }
                    });
                }

                @Override
                public final void onMenuCollapsed() {
                    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(layout.getBackground(),
                            PropertyValuesHolder.ofInt("alpha", 128, 0));
                    anim.setDuration(200);
                    anim.start();

                    // Removing the listener lets touches pass through again once the menu is
                    // closed.
                    layout.setOnTouchListener(null);
                }
            });
        } else {
            fab.setVisibility(View.VISIBLE);
            ccFab.setVisibility(View.GONE);
            fabNewField = (FloatingActionButton) findViewById(R.id.fab_new_field);
            fabNewPhoto = (FloatingActionButton) findViewById(R.id.fab_new_photo);
            fabNewPdf = (FloatingActionButton) findViewById(R.id.fab_new_pdf);

            final int color = getResources().getColor(android.R.color.white);

            VectorDrawableCompat iconPhoto = VectorDrawableCompat.create(getResources(), R.drawable.file_image, getTheme());
            iconPhoto.setTint(color);

            VectorDrawableCompat iconCreate = VectorDrawableCompat.create(getResources(), R.drawable.transcribe, getTheme());
            iconCreate.setTint(color);

            VectorDrawableCompat iconPdf = VectorDrawableCompat.create(getResources(), R.drawable.file_pdf_light, getTheme());

            fabNewField.setIconDrawable(iconCreate);
            fabNewPhoto.setIconDrawable(iconPhoto);
            fabNewPdf.setIconDrawable(iconPdf);

            fabNewField.setOnClickListener(this);
            fabNewPhoto.setOnClickListener(this);
            fabNewPdf.setOnClickListener(this);

            final FrameLayout layout = (FrameLayout) findViewById(R.id.bg_drop_shadow);
            layout.getBackground().setAlpha(0);

            fab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public final void onMenuExpanded() {
                    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(layout.getBackground(),
                            PropertyValuesHolder.ofInt("alpha", 0, 128));
                    anim.setDuration(200);
                    anim.start();

                    layout.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            fab.collapse();
                            return true;
                        }
                    });
                }

                @Override
                public final void onMenuCollapsed() {
                    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(layout.getBackground(),
                            PropertyValuesHolder.ofInt("alpha", 128, 0));
                    anim.setDuration(200);
                    anim.start();

                    layout.setOnTouchListener(null);
                }
            });
        }
    }

    /**
     * Results other than RESULT_OK are ignored for every request. 1227 is a new or edited custom
     * field, 1228 the icon picker, 1232 the camera, 1231 the gallery, 7555 the PDF file picker and
     * 131 the card camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;

        if (requestCode == 1227) {
            TypeField field = (TypeField) data.getSerializableExtra("NEW_FIELD_DATA");
            int pos = data.getIntExtra("EDITED_FIELD_DATA_POS", -1);

            mCustomFieldsContainer.setVisibility(View.VISIBLE);
            // Position -1 means a new field, added with an empty value; any other position
            // replaces the field at that index.
            if (pos == -1) {
                customFieldsAdapter.addField(field, new CustomRecordField(field.name, field.type, ""));
            } else {
                customFieldsAdapter.replaceField(pos, field);
            }
        } else if (requestCode == 1228) {
            Constants.CUSTOM_ICON_TYPES type = Constants.CUSTOM_ICON_TYPES.customIconTypeFromValue(data.getIntExtra("CUSTOM_ICON_TYPE", -1));
            String name = data.getStringExtra("CUSTOM_ICON_NAME");
            String finalPath = data.getStringExtra("CUSTOM_ICON_PATH");

            // Favicons are stored under a derived file name; for example the name "site" becomes
            // "fav_site.png". Other icon types keep the name unchanged.
            if (type == Constants.CUSTOM_ICON_TYPES.FAVICON) {
                this.iconName = "fav_" + name + ".png";
            } else {
                this.iconName = name;
            }

            // The chosen name is stored even for an UNKNOWN type, but only a known type with a
            // name is drawn.
            if (type != Constants.CUSTOM_ICON_TYPES.UNKNOWN) {
                if (name != null) {
                    showIcon(type, name, finalPath);
                }
            }

            hasChanges = true;
        } else if (requestCode == 1232) {
            // The camera writes to the file given as EXTRA_OUTPUT, so the photo is read from
            // cameraFilePath rather than from the result intent.
            handleImageResult(data, true);
        } else if (requestCode == 1231) {
            if (data != null) {
                handleImageResult(data, false);
            } else {
                Toast.makeText(this, R.string.cancelled_str, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 7555) {
            // A recreated activity no longer holds the picker it started, so a new one is created
            // before the result is submitted to it.
            if (filePicker == null) {
                filePicker = new FilePicker(this);
                filePicker.setFilePickerCallback(this);
            }
            filePicker.submit(data);
        } else if (requestCode == 131) {
            // The card camera hands over both bitmaps through the DataHolder singleton. Both
            // images are required, and a missing one or a failed encryption keeps the icon view.
            Bitmap frontBitmap = (Bitmap) DataHolder.getInstance().get("CC_FRONT");
            Bitmap backBitmap = (Bitmap) DataHolder.getInstance().get("CC_BACK");

            if (frontBitmap == null || backBitmap == null) {
                mIconContainer.setVisibility(View.VISIBLE);
                mCCContainer.setVisibility(View.GONE);
                return;
            }
            String ccFront = saveBitmapEncrypted(frontBitmap);
            String ccBack = saveBitmapEncrypted(backBitmap);

            if (ccFront == null || ccBack == null) {
                mIconContainer.setVisibility(View.VISIBLE);
                mCCContainer.setVisibility(View.GONE);
                return;
            }

            // Attachments refer to their encrypted files by file name only; the cache name is the
            // current user's object id.
            String frontName = Util.getFileName(ccFront);
            String backName = Util.getFileName(ccBack);

            LocalAttachment frontAttachment = new LocalAttachment();
            frontAttachment.setAttachmentType(Constants.ATTACHMENT_TYPE.IMAGE);
            frontAttachment.setAttachmentFileName(frontName);
            frontAttachment.setCacheName(ParseUser.getCurrentUser().getObjectId());

            LocalAttachment backAttachment = new LocalAttachment();
            backAttachment.setAttachmentType(Constants.ATTACHMENT_TYPE.IMAGE);
            backAttachment.setAttachmentFileName(backName);
            backAttachment.setCacheName(ParseUser.getCurrentUser().getObjectId());

            RealmList<LocalAttachment> ccAttachments = new RealmList<>();
            ccAttachments.add(frontAttachment);
            ccAttachments.add(backAttachment);

            // The new pair replaces any pair already shown, which moves the old entries to
            // replacedAttachments.
            showCcAttachments(ccAttachments);
            hasChanges = true;
        }
    }

    /**
     * Turns a gallery pick or a camera capture into an encrypted image attachment added to the
     * list adapter. A gallery image is decoded scaled to 640 by 640; a camera photo is read in
     * full, re-encoded and its temporary file deleted. Nothing is added when no encrypted path
     * results.
     */
    private void handleImageResult(Intent data, boolean fromCamera) {
        String path = null;
        if (!fromCamera) {
            if (data != null) {
                Uri uri = data.getData();
                Bitmap b = ImageUtil.decodeScaledFromUri(this, uri, 640, 640);
                path = saveBitmapEncrypted(b);
            } else {
                Toast.makeText(this, R.string.cancelled_str, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (cameraFilePath != null) {
                // The "file:" prefix added when the capture started is stripped to get a plain
                // file path.
                File temp = new File(cameraFilePath.replace("file:", ""));
                if (temp.exists()) {
                    byte[] bytes = readFileToBytes(temp.getAbsolutePath());
                    path = saveBytesEncrypted(bytes);
                    temp.delete();
                } else {
                    Toast.makeText(this, getString(R.string.err_camera_capture), Toast.LENGTH_SHORT).show();
                }
                // Cleared in both cases, so a later camera result without a new capture does
                // nothing.
                cameraFilePath = null;
            }
        }

        if (path != null) {
            String fileName = Util.getFileName(path);

            Attachment attachment = new Attachment();
            attachment.put("type", "image");
            attachment.put("attachmentFileName", fileName);
            attachment.put("user", ParseUser.getCurrentUser());

            mAttachmentsContainer.setVisibility(View.VISIBLE);
            attachmentAdapter.addAttachment(attachment);
            // A thumbnail is generated for the new attachment as soon as it is added.
            Util.generateThumbnail(attachment, this);

            hasChanges = true;
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 60, encrypts the bytes and writes them to a file
     * named "ms_" plus the current millisecond count and ".encjpg" in the attachments folder. It
     * returns the absolute path, or null after any exception. The bitmap is recycled in every
     * case, so callers must not use it afterwards.
     */
    private String saveBitmapEncrypted(Bitmap bm) {
        FileOutputStream fos = null;
        ByteArrayOutputStream stream = null;
        try {
            String baseDir = this.getFilesDir().getAbsolutePath();
            File targetDir = new File(baseDir + "/mSecure5/attachments/");

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            String dateStr = "ms_" + System.currentTimeMillis() + ".encjpg";

            File file = new File(targetDir, dateStr);
            // An existing file with the same name is removed first, so the new content replaces
            // it.
            if (file.exists()) {
                file.delete();
            }

            stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 60, stream);
            byte[] bytes = stream.toByteArray();
            byte[] encrypted = AES256Native.encryptRaw(bytes, Util.getHeuristicsPrefix(this));
            fos = new FileOutputStream(file);
            fos.write(encrypted);
            fos.close();
            return file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bm != null) {
                bm.recycle();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (stream != null && fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (bm != null) {
                bm.recycle();
            }
        }

        return null;
    }

    /**
     * Same pipeline as saveBitmapEncrypted but starting from encoded image bytes. The bytes are
     * decoded to a bitmap and re-encoded at quality 60, so a full-size camera photo keeps its
     * pixel size. Bytes that cannot be decoded end in the catch block, and the method returns
     * null.
     */
    private String saveBytesEncrypted(byte[] raw) {
        FileOutputStream fos = null;
        ByteArrayOutputStream stream = null;
        Bitmap bm = null;
        try {
            String baseDir = this.getFilesDir().getAbsolutePath();
            File targetDir = new File(baseDir + "/mSecure5/attachments/");

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            String dateStr = "ms_" + System.currentTimeMillis() + ".encjpg";

            File file = new File(targetDir, dateStr);
            if (file.exists()) {
                file.delete();
            }

            stream = new ByteArrayOutputStream();
            bm = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            bm.compress(Bitmap.CompressFormat.JPEG, 60, stream);
            byte[] bytes = stream.toByteArray();
            byte[] encrypted = AES256Native.encryptRaw(bytes, Util.getHeuristicsPrefix(this));
            fos = new FileOutputStream(file);
            fos.write(encrypted);
            fos.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bm != null) {
                bm.recycle();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (stream != null && fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Draws the record icon by type. DEFAULT looks up a drawable by name and keeps the current
     * image when none exists. CUSTOM loads a local file. FAVICON loads a PNG from the icons folder
     * on external storage. Any other type loads the path as given.
     */
    public final void showIcon(final Constants.CUSTOM_ICON_TYPES type,
                               final String name, final String path) {
        if (type == Constants.CUSTOM_ICON_TYPES.DEFAULT) {
            if (name != null) {
                int result = getResources().getIdentifier(name, "drawable", getPackageName());
                // getIdentifier returns 0 when no drawable has that name.
                if (result != 0) {
                    mIcon.setImageResource(result);
                }
            }
        } else if (type == Constants.CUSTOM_ICON_TYPES.CUSTOM) {
            if (path != null) {
                Picasso.with(this).load(new File(path)).into(mIcon, null);
            }
        } else if (type == Constants.CUSTOM_ICON_TYPES.FAVICON) {
            String baseDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            baseDir += "/mSecure5/.icons/";
            String finalPath = baseDir + name + ".png";

            if (Util.fileExists(finalPath)) {
                Picasso.with(this).load(new File(finalPath)).into(mIcon, null);
            } else {
                // While the favicon file is missing the method calls itself again every second,
                // for as long as the file stays absent.
                mIcon.postDelayed(new Runnable() {
                    public final void run() {
                        showIcon(type, name, path);
                    }
                }, 1000);
            }
        } else {
            if (path != null) {
                Picasso.with(this).load(path).into(mIcon, null);
            }
        }
    }

    /**
     * Loads the record only while none is loaded yet, so returning from the pickers and camera
     * does not reload it and overwrite edits made on screen. The SYNC_PP receiver is registered on
     * every resume and unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (recordId != -1 && localRecord == null) {
            LocalRecordRepo.getRecordById(recordId, new ILocalRecordRepo.OnGetRecordByIdCallback() {
                @Override
                public final void onRecordLoaded(LocalRecord record) {
                    if (record != null) {
                        localRecord = record;
                        packageName = localRecord.getPackageName();

                        LocalGroupRepo groupRepo = new LocalGroupRepo();
                        // Groups are read synchronously inside the record callback.
                        groups = groupRepo.getAllGroups();

                        groupAdapter = new AutoArrayAdapter(EditRecordActivity.this);
                        mGroup.setAdapter(groupAdapter);
                        mGroup.addTextChangedListener(getTextWatcher());

                        groupAdapter.addAll(groups);
                        groupAdapter.notifyDataSetChanged();

                        // The dropdown shows the record's group by id; when none matches it shows
                        // the unassigned label instead.
                        boolean groupFound = false;
                        for (LocalGroup eachGroup : groups ) {
                            if (eachGroup.getItemId() == localRecord.getGroupId()) {
                                mGroup.setText(eachGroup.getName());
                                groupFound = true;
                                break;
                            }
                        }
                        if (!groupFound) {
                            mGroup.setText(getString(R.string.unassigned_str));
                        }

                        // Decrypt the title
                        String title = LocalRecord.RecordUtil.extractTitle(
                                LocalRecord.RecordUtil.decrypt(localRecord.getEncryptedData(), Util.getHeuristicsPrefix(EditRecordActivity.this )));

                        mTitle.setText(title);

                        // Extract the notedata
                        String notes = localRecord.getNoteData();
                        // Stored notes are decrypted with the same prefix the save path uses;
                        // missing or empty notes show as an empty field.
                        if (notes != null && notes.length() > 0) {
                            byte[] rawNotes = AES256Native.decrypt(notes.getBytes(), Util.getHeuristicsPrefix(EditRecordActivity.this ));
                            notes = new String(rawNotes);
                        } else {
                            notes = "";
                        }

                        mNotes.setText(notes);
                        mFavorite.setChecked(localRecord.isFavorite());

                        LocalTypeRepo typeRepo = new LocalTypeRepo();
                        // The type decides which fields and menus appear. Setup runs in a fixed
                        // order: the menus, the attachments, whose icon refresh reads localType,
                        // then the main and custom fields. The dirty flag is cleared 500 ms later
                        // so that filling the views does not count as a change.
                        typeRepo.getTypeById(localRecord.getTypeId(), new ILocalTypeRepo.OnGetTypeByIdCallback() {
                            @Override
                            public final void onTypeLoaded(LocalType type) {
                                if (type != null) {
                                    localType = type;
                                    setupFabMenus();
                                    loadAttachments();
                                    loadMainFields();
                                    loadCustomFields();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            hasChanges = false;
                                        }
                                    }, 500);
                                }
                            }

                            @Override
                            public final void onTypeLoadFailed(String error) {
                                // Only this exact error falls back to the type with id 1, and the
                                // record's fields are then laid out by that type. Any other error,
                                // or a missing fallback type, closes the screen.
                                if (error.equals("No type with this id exists")) {
                                    LocalTypeRepo newTypeRepo = new LocalTypeRepo();
                                    LocalType newType = newTypeRepo.fetchType(1);
                                    if (newType != null) {
                                        localType = newType;
                                        setupFabMenus();
                                        loadAttachments();
                                        loadMainFields();
                                        loadCustomFields();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public final void run() {
                                                hasChanges = false;
                                            }
                                        }, 500);
                                    } else {
                                        Toast.makeText(EditRecordActivity.this, error, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                } else {
                                    Toast.makeText(EditRecordActivity.this, error, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                }

                @Override
                public final void onRecordLoadFailed(String error) {
                    Toast.makeText(EditRecordActivity.this, error, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.jalrator.barolo.action.SYNC_PP"));
    }

    @Override
    protected void onPause() {
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("RECORD_ID", recordId);
        outState.putString("CAMERA_IMAGE_PATH", cameraFilePath);
    }

    /**
     * Redraws the icon first, which also hides the card pager. Records of type id 7 then show
     * their card images. All other records get a horizontal attachment list filled only with
     * attachments whose files exist, and a duplicate starts with an empty list. Any exception
     * leaves the attachment area hidden.
     */
    final void loadAttachments() {
        refreshIcon();

        if (localRecord.getTypeId() == 7) {
            try {
                RealmList<LocalAttachment> attachments = localRecord.getAttachments();
                showCcAttachments(attachments);
            } catch (Exception e) {
                mIconContainer.setVisibility(View.VISIBLE);
                mCCContainer.setVisibility(View.GONE);
            }
        } else {
            try {
                RealmList<LocalAttachment> attachments = localRecord.getAttachments();

                setupRecyclerView(mAttachments, new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                attachmentAdapter = new AttachmentAdapter(this);

                mAttachments.setAdapter(attachmentAdapter);

                if (!duplicate && attachments != null && attachments.size() > 0) {
                    mAttachmentsContainer.setVisibility(View.VISIBLE);
                    for (LocalAttachment attachment : attachments) {
                        // Attachments whose files are missing are not shown, so they are not
                        // collected into the saved attachment list either.
                        boolean exists = attachment.getFilePath(this) != null && attachment.getFilePath(this).length() > 0 && new File(attachment.getFilePath(this)).exists();
                        if (exists) {
                            attachmentAdapter.addAttachment(attachment.toParseAttachment());
                        }
                    }
                } else {
                    mAttachmentsContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mAttachmentsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always returns to the icon view before Util.setRecordIcon draws the icon for the record, its
     * type and the linked package.
     */
    private void refreshIcon() {
        mIconContainer.setVisibility(View.VISIBLE);
        mCCContainer.setVisibility(View.GONE);
        Util.setRecordIcon(this, localRecord, localType, mIcon, false, packageName);
    }

    /**
     * Shows one row per type field in type order, filled from the decrypted record fields matched
     * by field id. For example, type field ids 1, 2 and 3 with record values for ids 1 and 5 give
     * rows 1 with its value and 2 and 3 empty; id 5 is not shown and is not stored again on save.
     * If reading the type's fields throws, no rows are added.
     */
    final void loadMainFields() {
        List<RecordField> fields;
        String decrypted = LocalRecord.RecordUtil.decrypt(localRecord.getEncryptedData(), Util.getHeuristicsPrefix(this));
        fields = LocalRecord.RecordUtil.parseRecordFields(decrypted);

        List<TypeField> typeFields;
        try {
            typeFields = localType.getTypeFields();
        } catch (Exception e) {
            e.printStackTrace();
            typeFields = new ArrayList<>();
        }
        mainFieldsAdapter = new TypeFieldsAdapter(this, false, mMainFields, localType.getItemId());

        setupRecyclerView(mMainFields, new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mMainFields.setAdapter(mainFieldsAdapter);

        // Indexing by field id makes each lookup direct; with duplicate ids the later value wins.
        SparseArray<RecordField> fieldIds = new SparseArray<>();
        for (RecordField field : fields) {
            fieldIds.put(field.fieldId, field);
        }

        for (TypeField f : typeFields) {
            RecordField rf = fieldIds.get(f.fieldId);
            mainFieldsAdapter.addField(f, rf != null ? rf : new RecordField(f.fieldId, ""));
        }
    }

    /**
     * Turns each stored custom field into a TypeField with a newly generated id, its stored name
     * and type, and show set to false. The container is hidden when there are none.
     */
    final void loadCustomFields() {
        List<CustomRecordField> customFields;
        String decrypted = LocalRecord.RecordUtil.decrypt(localRecord.getEncryptedData(), Util.getHeuristicsPrefix(this));
        customFields = LocalRecord.RecordUtil.parseCustomFields(decrypted);

        customFieldsAdapter = new TypeFieldsAdapter(this, true, mCustomFields, localType.getItemId());

        setupRecyclerView(mCustomFields, new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mCustomFields.setAdapter(customFieldsAdapter);

        if (customFields.size() > 0) {
            mCustomFieldsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < customFields.size(); i++) {
                CustomRecordField f = customFields.get(i);
                TypeField field = new TypeField();
                field.fieldId = Util.generateUniqueId();
                field.type = f.type;
                field.name = f.name;
                field.show = false;
                customFieldsAdapter.addField(field, customFields.get(i));
            }
        } else {
            mCustomFieldsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shared list setup: a 200 ms fade-in-up item animator, the given layout manager and nested
     * scrolling turned off.
     */
    private static void setupRecyclerView(RecyclerView recyclerView, RecyclerView.LayoutManager manager) {
        recyclerView.setItemAnimator(Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200L));
        recyclerView.setLayoutManager(manager);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Each menu button collapses its menu first and acts 400 ms later, after the collapse
     * animation has had time to run. Adding photos, PDFs or card images requires
     * Util.isPaidAccount; otherwise a pro-feature warning is shown. The icon container opens the
     * icon picker directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_new_field:
                MetricsManager.trackEvent("EditAddFieldTapped");
                fab.collapse();
                v.postDelayed(new Runnable() {
                    public final void run() {
                        Intent intent = new Intent(EditRecordActivity.this, NewRecordFieldActivity.class);
                        startActivityForResult(intent, 1227);
                    }
                }, 400);
                break;
            case R.id.fab_new_pdf:
                MetricsManager.trackEvent("EditAddAttachmentTapped");
                fab.collapse();
                v.postDelayed(new Runnable() {
                    public final void run() {

                        // The PDF picker opens only after read-storage permission is granted.
                        // Multiple files may be selected, but onFilesChosen uses the first one.
                        if (Util.isPaidAccount()) {
                            Dexter.withActivity(EditRecordActivity.this).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public final void onPermissionGranted(PermissionGrantedResponse response) {
                                            showFabs();

                                            filePicker = new FilePicker(EditRecordActivity.this);
                                            filePicker.setMimeType("application/pdf");
                                            filePicker.setFilePickerCallback(EditRecordActivity.this);
                                            filePicker.allowMultiple();

                                            filePicker = filePicker;
                                            filePicker.pickFile();
                                        }

                                        @Override
                                        public final void onPermissionDenied(PermissionDeniedResponse response) {
                                            // On denial a snackbar offers the app settings, and
                                            // the menu is hidden until a later grant shows it
                                            // again.
                                            final Snackbar snackbar = Snackbar.make(mRoot, R.string.rationale_wes_record, Snackbar.LENGTH_LONG);
                                            snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                                            snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    Util.openAppSettings();
                                                    snackbar.dismiss();
                                                }
                                            });
                                            snackbar.show();
                                            hideFabs();
                                        }

                                        @Override
                                        public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            // Continuing the request lets the system permission
                                            // dialog appear without a custom rationale.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();

                            // The ADDING_ATTACHMENT flag is written right after the permission
                            // check starts, whether or not permission is granted.
                            prefs.edit().putBoolean("ADDING_ATTACHMENT", true).apply();
                        } else {
                            Util.showProFeatureWarning(EditRecordActivity.this, Constants.Pro_Feature.attachment, false);
                        }
                    }
                }, 400);
                break;
            case R.id.fab_new_photo:
                MetricsManager.trackEvent("EditAddAttachmentTapped");
                fab.collapse();
                v.postDelayed(new Runnable() {
                    public final void run() {

                        if (Util.isPaidAccount()) {
                            final EditRecordActivity activity = EditRecordActivity.this;
                            // The dialog's positive button opens the gallery and its negative
                            // button opens the camera, each behind its own permission check.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                    R.style.AlertDialogCustom);
                            builder.setTitle(activity.getString(R.string.select_src_str))
                                    .setMessage(activity.getString(R.string.attach_photo_desc))
                                    .setPositiveButton(activity.getString(R.string.gallery_str), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            Dexter.withActivity(activity).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                                    .withListener(new PermissionListener() {
                                                        @Override
                                                        public final void onPermissionGranted(PermissionGrantedResponse response) {
                                                            activity.showFabs();
                                                            // The gallery picker's result arrives as request
                                                            // 1231.
                                                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                            activity.startActivityForResult(intent, 1231);
                                                        }

                                                        @Override
                                                        public final void onPermissionDenied(PermissionDeniedResponse response) {
                                                            final Snackbar snackbar = Snackbar.make(activity.mRoot, R.string.rationale_wes_record, Snackbar.LENGTH_LONG);
                                                            snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorAccent));
                                                            snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                                                @Override
                                                                public final void onClick(View v) {
                                                                    Util.openAppSettings();
                                                                    snackbar.dismiss();
                                                                }
                                                            });
                                                            snackbar.show();
                                                            activity.hideFabs();
                                                        }

                                                        @Override
                                                        public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                            token.continuePermissionRequest();
                                                        }
                                                    }).check();
                                        }
                                    })
                                    .setNegativeButton(activity.getString(R.string.camera_str), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            Dexter.withActivity(activity).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
                                                @Override
                                                public final void onPermissionGranted(PermissionGrantedResponse response) {
                                                    activity.showFabs();
                                                    // Capture starts only if an app can handle the
                                                    // camera intent. A temporary JPEG is created in the
                                                    // app's external pictures folder, its path stored
                                                    // with a "file:" prefix, and a FileProvider content
                                                    // URI for it passed as EXTRA_OUTPUT; the result
                                                    // arrives as request 1232.
                                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                                        try {
                                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                            String fileName = "JPEG_" + timeStamp + "_";
                                                            File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                                            File file = File.createTempFile(fileName, ".jpg", storageDir);
                                                            activity.cameraFilePath = "file:" + file.getAbsolutePath();

                                                            Uri imageUri = FileProvider.getUriForFile(
                                                                    activity,
                                                                    "com.jalrator.barolo.provider",
                                                                    file);

                                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                                            activity.startActivityForResult(intent, 1232);
                                                        } catch (IOException ex) {
                                                            // If the temporary file cannot be created, the
                                                            // camera is not started and nothing is shown to the
                                                            // user.
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public final void onPermissionDenied(PermissionDeniedResponse response) {
                                                    final Snackbar snackbar = Snackbar.make(activity.mRoot, R.string.rationale_camera, Snackbar.LENGTH_LONG);
                                                    snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorAccent));
                                                    snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                                        @Override
                                                        public final void onClick(View v) {
                                                            Util.openAppSettings();
                                                            snackbar.dismiss();
                                                        }
                                                    });
                                                    snackbar.show();
                                                    activity.hideFabs();
                                                }

                                                @Override
                                                public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                    token.continuePermissionRequest();
                                                }
                                            }).check();
                                        }
                                    });

                            builder.show();
                            prefs.edit().putBoolean("ADDING_ATTACHMENT", true).apply();
                        } else {
                            Util.showProFeatureWarning(EditRecordActivity.this, Constants.Pro_Feature.attachment, false);
                        }
                    }
                }, 400);
                break;
            case R.id.cc_fab_new_field:
                MetricsManager.trackEvent("EditAddFieldTapped");
                ccFab.collapse();
                v.postDelayed(new Runnable() {
                    public final void run() {
                        Intent intent = new Intent(EditRecordActivity.this, NewRecordFieldActivity.class);
                        startActivityForResult(intent, 1227);
                    }
                }, 400);
                break;
            case R.id.cc_fab_new_photo:
                MetricsManager.trackEvent("EditAddAttachmentTapped");
                ccFab.collapse();
                v.postDelayed(new Runnable() {
                    public final void run() {
                        if (Util.isPaidAccount()) {
                            // The card camera returns its two images through DataHolder and
                            // reports back as request 131.
                            Intent intent = new Intent(EditRecordActivity.this, CreditCardCameraActivity.class);
                            intent.putExtra("EditRecordActivity", true);
                            startActivityForResult(intent, 131);
                        } else {
                            Util.showProFeatureWarning(EditRecordActivity.this, Constants.Pro_Feature.attachment, false);
                        }
                    }
                }, 400);
                break;
            case R.id.current_icon_container:
                MetricsManager.trackEvent("EditIconChangedTapped");
                Intent intent = new Intent(EditRecordActivity.this, IconPickActivity.class);
                // The current icon name is passed to the picker only when it ends in ".jpg" or
                // ".png".
                if (localRecord.getIconName() != null && (localRecord.getIconName().endsWith(".jpg") || localRecord.getIconName().endsWith(".png"))) {
                    intent.putExtra("CUSTOM_ICON_NAME", localRecord.getIconName());
                }
                startActivityForResult(intent, 1228);
                break;
        }
    }

    /**
     * Uses only the first chosen file, rejects names that are not PDFs with a snackbar, and adds
     * the encrypted copy as a "pdf" attachment. A failed copy shows an error toast; an empty
     * selection does nothing.
     */
    @Override
    public final void onFilesChosen(List<ChosenFile> files) {
        if (files.size() == 0) return;

        ChosenFile file = files.get(0);
        if (!ValidatorFactory.isPdfFile(file.getDisplayName())) {
            Snackbar.make(fab, R.string.err_file_format, Snackbar.LENGTH_SHORT).show();
            return;
        }

        String path = copyPdfToAttachments(file.getOriginalPath());
        if (path != null) {
            String fileName = Util.getFileName(path);

            Attachment attachment = new Attachment();
            attachment.put("type", "pdf");
            attachment.put("attachmentFileName", fileName);
            attachment.put("user", ParseUser.getCurrentUser());

            mAttachmentsContainer.setVisibility(View.VISIBLE);
            attachmentAdapter.addAttachment(attachment);

            hasChanges = true;
        } else {
            Toast.makeText(this, R.string.err_pdf_attachment, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole source file into memory, encrypts it and writes it to a file named "ms_"
     * plus the current millisecond count and ".encpdf" in the attachments folder. It returns the
     * absolute path, or null if the source cannot be read or writing fails.
     */
    private String copyPdfToAttachments(String path) {
        byte[] bytes = Util.readFileBytes(path);
        FileOutputStream fos = null;
        if (bytes == null) return null;

        String basePath = this.getFilesDir().getAbsolutePath();
        File targetDir = new File(basePath + "/mSecure5/attachments/");

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        String fileName = "ms_" + System.currentTimeMillis() + ".encpdf";

        File file = new File(targetDir, fileName);
        if (file.exists()) {
            file.delete();
        }

        try {
            byte[] encrypted = AES256Native.encryptRaw(bytes, Util.getHeuristicsPrefix(EditRecordActivity.this));
            fos = new FileOutputStream(file);
            fos.write(encrypted);
            fos.close();

            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads a file in full. The buffer is sized to the file's length, so a normal file is read in
     * one pass, and the loop ends when read returns 0 or -1. An empty file gives an empty array,
     * and an I/O error gives null.
     */
    private static byte[] readFileToBytes(String path) {
        InputStream inputStream = null;
        try {
            File file = new File(path);
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[(int) file.length()];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, read);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Switches the star thumb to match the state. Only a state that differs from the stored
     * favourite flag marks the screen dirty, and switching back does not clear the flag again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SwitchCompat sc = (SwitchCompat) buttonView;
        if (isChecked) {
            sc.setThumbDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fav_star_on, getTheme()));
        } else {
            sc.setThumbDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fav_star_off, getTheme()));
        }

        if (localRecord != null && isChecked != localRecord.isFavorite()) {
            hasChanges = true;
        }
    }

    /**
     * With unsaved changes the discard dialog is shown and the back press is consumed. Otherwise
     * EDIT_DONE is set as the result before the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            showUnsavedWarning();
            return;
        } else {
            Intent data = new Intent();
            data.putExtra("EDIT_DONE", editDone);
            setResult(RESULT_OK, data);
        }

        super.onBackPressed();
    }

    /**
     * Asks whether to discard the edits. Confirming deletes the files and thumbnails of
     * attachments added in this session and closes with EDIT_DONE false; cancelling only closes
     * the dialog.
     */
    private void showUnsavedWarning() {
        AlertDialog alert = Util.createAlertDialog(this, getString(R.string.warning_unsaved),
                getString(R.string.record_edit_warning),
                getString(R.string.yes_str),
                getString(R.string.cancel_str),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // remove files of attachments added during this edit
                        try {
                            List<Attachment> attachments = attachmentAdapter.attachments;
                            List<LocalAttachment> localAttachments = localRecord.getAttachments();

                            // New attachments are taken to be the entries past the record's stored
                            // count. For example, 2 stored and 4 listed deletes the entries at
                            // indices 3 and 2. Any exception here is only logged, and the screen
                            // still closes.
                            if (attachments != null && localAttachments != null) {
                                if (attachments.size() > localAttachments.size()) {
                                    for (int i = attachments.size() - 1; i > localAttachments.size() - 1; i--) {
                                        Attachment toDelete = attachments.get(i);
                                        String attachmentPath = toDelete.getAttachmentPath(EditRecordActivity.this);
                                        String thumbnailPath = toDelete.getThumbnailPath(EditRecordActivity.this);
                                        Util.deleteFile(attachmentPath);
                                        Util.deleteFile(thumbnailPath);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.logDebug("cleanUpAttachments " + e.getMessage());
                        }
                        Intent data = new Intent();
                        data.putExtra("EDIT_DONE", false);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                false, false);
        alert.show();
    }

    /**
     * Hides the menu that matches the record's type id by collapsing it, then sliding it down 200
     * px at half opacity and making it GONE at the end. It does nothing before the record loads or
     * while another menu animation runs.
     */
    public final void hideFabs() {
        if (localRecord == null) return;
        FloatingActionsMenu fabs;
        if (localRecord.getTypeId() == 7) {
            fabs = ccFab;
        } else {
            fabs = fab;
        }

        if (animating) return;

        if (fabs != null) {
            fabs.collapse();
            ViewCompat.animate(fabs)
                    .translationY(200)
                    .alpha(0.5f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public final void onAnimationStart(View view) {
                            animating = true;
                        }

                        @Override
                        public final void onAnimationEnd(View view) {
                            view.setVisibility(View.GONE);
                            animating = false;
                        }

                        @Override
                        public final void onAnimationCancel(View view) {

                        }
                    }).start();
        }
    }

    /**
     * Makes the menu visible at the start of the animation and slides it back to full opacity at
     * its resting position. It is skipped under the same conditions as hideFabs.
     */
    public final void showFabs() {
        if (localRecord == null) return;
        View fabs;
        if (localRecord.getTypeId() == 7) {
            fabs = ccFab;
        } else {
            fabs = fab;
        }

        if (animating) return;

        if (fabs != null) {
            ViewCompat.animate(fabs)
                    .translationY(0)
                    .alpha(1.0f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public final void onAnimationStart(final View view) {
                            view.setVisibility(View.VISIBLE);
                            animating = true;
                        }

                        @Override
                        public final void onAnimationEnd(View view) {
                            animating = false;
                        }

                        @Override
                        public final void onAnimationCancel(View view) {

                        }
                    }).start();
        }
    }

    /**
     * Draws the session's chosen icon name as a drawable resource; nothing changes when no
     * drawable has that name.
     */
    @Override
    public final void setDefaultIcon() {
        showIcon(Constants.CUSTOM_ICON_TYPES.DEFAULT, iconName, null);
    }

    /**
     * Returns true only when neither the stored icon name nor the one chosen in this session is
     * set. Before the record loads it also returns true.
     */
    @Override
    public final boolean canFetchIcon() {
        if (localRecord != null) {
            String localIconName =  localRecord.getIconName();

            return (localIconName == null || localIconName.equals("")) && (iconName == null || iconName.equals(""));
        }

        return true;
    }

    /**
     * After the remote entry of a removed attachment is deleted: drop its local copy and sync.
     */
    public final class DeleteRemoteEntryUpdateUI implements ILocalRecordRepo.OnSaveRecordCallback {
        /**
         * The attachment is captured at construction so the callback can still act on it after the
         * asynchronous save finishes.
         */
        final Attachment attachment;

        public DeleteRemoteEntryUpdateUI(Attachment attachment) {
            this.attachment = attachment;
        }

        /**
         * Runs once the record has been saved: hands the attachment to
         * Util.deleteAttachmentIfEnabled and then starts a sync with both flags false.
         */
        @Override
        public final void onRecordSaved() {
            Util.deleteAttachmentIfEnabled(attachment);
            Util.startSync(EditRecordActivity.this, false, false);
        }

        /**
         * On failure the error is only logged, and the local copy of the attachment is kept.
         */
        @Override
        public final void onRecordSaveFailed(String error) {
            LogUtil.logDebug(error);
        }
    }
}
