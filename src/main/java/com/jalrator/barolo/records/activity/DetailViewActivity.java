/*
 * Shows one stored record in read-only form and offers the actions that fit how the screen was
 * opened: a normal view with an options menu (favorite, edit, duplicate, delete), a deleted-item
 * view with permanent delete and recover buttons, or a security-center view with change-password
 * and ignore buttons. onCreate reads the record id and the two mode flags from the launching
 * intent, then picks the theme and which action bar is visible. Creating the options menu starts
 * loadRecord, which fetches the record asynchronously, decrypts its title, notes and fields, and
 * fills the views. A nested type lookup then sets the field order. Attachments missing on disk are
 * fetched through Parse when cloud sync is on and saved by writeFile. The loaded record, the menu
 * and the mode flags are shared state that the menu and click handlers depend on.
 */
package com.jalrator.barolo.records.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.adapter.CreditCardImageAdapter;
import com.jalrator.barolo.records.adapter.DetailAttachmentAdapter;
import com.jalrator.barolo.records.adapter.DetailFieldsAdapter;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.securitycenter.model.LoginUrl;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.FlipPageViewTransformer;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.ExpandableTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;

import io.realm.RealmList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four action buttons and as the expand listener of the
 * notes view. Which buttons get this listener is decided once in onCreate from the mode flags.
 */
public class DetailViewActivity extends RootCompatActivity
        implements View.OnClickListener, ExpandableTextView.OnExpandStateChangeListener {
    final String TAG = DetailViewActivity.class.getSimpleName();
    /**
     * Maps each key of the login-URL JSON to a LoginUrl holding its login form address and
     * change-password address. It is rebuilt from scratch by loadLoginUrls in onCreate, so it is
     * empty rather than null when no JSON is available.
     */
    public Map<String, LoginUrl> loginUrls;
    LocalRecordRepo recordRepo;
    SharedPreferences prefs;
    /**
     * Null until the first successful load callback. The menu and button handlers check it or read
     * it after a load, and loadRecord replaces it on every reload.
     */
    LocalRecord record;
    /**
     * Target folder for downloaded attachment files under the app's private files directory. It is
     * created on demand just before the first download.
     */
    File attachmentsDir;
    private CreditCardImageAdapter creditCardAdapter;
    /**
     * Only created when a record that is not type 7 has at least one attachment, and replaced on
     * each full reload. The download callback checks it for null because a download can finish
     * after it was never created.
     */
    DetailAttachmentAdapter attachmentAdapter;
    /**
     * Rebuilt whenever the type lookup succeeds with something to show. Rows are added later from
     * a delayed runnable, not in the constructor.
     */
    DetailFieldsAdapter fieldsAdapter;
    @BindView(R.id.rootLayout)
    CoordinatorLayout mRoot;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.detail_title)
    TitleTextView mTitle;
    @BindView(R.id.detail_icon)
    AppCompatImageView mIcon;
    @BindView(R.id.detail_group)
    AppCompatTextView mGroup;
    @BindView(R.id.detail_dates_container)
    LinearLayout mDateContainer;
    @BindView(R.id.detail_creation_date)
    AppCompatTextView mCreationDate;
    @BindView(R.id.detail_modification_date)
    AppCompatTextView mModificationDate;
    @BindView(R.id.detail_note_container)
    LinearLayout mNoteContainer;
    @BindView(R.id.detail_notes)
    ExpandableTextView mNotes;
    @BindView(R.id.detail_notes_title)
    TitleTextView mNotesTitle;
    @BindView(R.id.expandable_text)
    AppCompatTextView mNotesContent;
    @BindView(R.id.expand_collapse)
    AppCompatTextView mNotesAction;
    @BindView(R.id.detail_attachments_container)
    FrameLayout mAttachmentsContainer;
    @BindView(R.id.detail_attachments)
    RecyclerView mAttachments;
    @BindView(R.id.detail_cc_container)
    FrameLayout mCCContainer;
    @BindView(R.id.detail_cc_images)
    ViewPager mCCViewPager;
    @BindView(R.id.detail_fields_container)
    FrameLayout mFieldsContainer;
    @BindView(R.id.detail_fields)
    RecyclerView mFields;
    @BindView(R.id.action_container)
    FrameLayout mActionContainer;
    @BindView(R.id.deleted_action_container)
    LinearLayout mDeletedRecordActionContainer;
    @BindView(R.id.detail_permanent_delete_btn)
    CustomAppCompatTextView mPermanentDeleteBtn;
    @BindView(R.id.detail_recover_btn)
    CustomAppCompatTextView mRecoverBtn;
    @BindView(R.id.security_action_container)
    LinearLayout mSecurityActionContainer;
    @BindView(R.id.security_change_password_btn)
    CustomAppCompatTextView mSecurityChangePasswordBtn;
    @BindView(R.id.security_ignore_btn)
    CustomAppCompatTextView mSecurityIgnoreBtn;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private RecyclerView.LayoutManager fieldsLayoutManager;
    /**
     * Kept only in normal mode, where onCreateOptionsMenu inflates the menu. In the deleted and
     * security-center modes it stays null, which is why loadRecord skips updateFavoriteIcon there.
     */
    private Menu menu;
    /**
     * -1 means no id was supplied; loadRecord then shows an internal error and finishes instead of
     * querying the repository.
     */
    private int recordId;
    /**
     * Enabled only once the record's type has been resolved, so duplicating works from a fully
     * loaded record. It is set only in normal mode.
     */
    private MenuItem duplicateItem;
    /**
     * When true the screen shows a deleted record with recover and permanent-delete buttons. It
     * takes precedence over the security-center flag in onCreate and onClick.
     */
    private boolean deletedItemDetail = false;
    /**
     * Security-center mode: shows change-password and ignore buttons and hides the options menu
     * items.
     */
    private boolean securityCenterItemDetail = false;
    private File customIconsDir;
    /**
     * Absolute path of the app's private files directory, used as the root for the attachment and
     * custom-icon folders.
     */
    private String filesDirPath;

    /**
     * The mode flags must be known before super.onCreate because the deleted-item theme has to be
     * set first. Loading the record is not started here: supportInvalidateOptionsMenu leads to
     * onCreateOptionsMenu, which calls loadRecord.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both folders are only described as File objects here; nothing is created on disk until a
        // download needs the attachments folder.
        filesDirPath = getFilesDir().getAbsolutePath();
        attachmentsDir = new File(filesDirPath + "/mSecure5/attachments/");
        customIconsDir = new File(filesDirPath + "/mSecure5/custom_icons/");
        recordRepo = new LocalRecordRepo();

        //receive record id
        if (savedInstanceState != null) {
            // Restores the mode flags after recreation. They are then overwritten by the intent
            // extras below whenever an intent is present.
            deletedItemDetail = savedInstanceState.getBoolean("DELETED_ITEM_DETAIL");
            securityCenterItemDetail = savedInstanceState.getBoolean("SECURITY_CENTER_ITEM_DETAIL");
        }

        // Intent extras win over the saved flags. A missing RECORD_DETAIL_ID yields -1, and
        // missing flags fall back to normal mode.
        if (getIntent() != null) {
            recordId = getIntent().getIntExtra("RECORD_DETAIL_ID", -1);
            deletedItemDetail = getIntent().getBooleanExtra("DELETED_ITEM_DETAIL", false);
            securityCenterItemDetail
                    = getIntent().getBooleanExtra("SECURITY_CENTER_ITEM_DETAIL", false);
        }
        // setTheme has to run before super.onCreate and setContentView so the views inflated next
        // pick up the deleted-item style.
        if (deletedItemDetail) {
            setTheme(R.style.AppTheme_Settings_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_view);
        ButterKnife.bind(this);
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Asks the framework to rebuild the options menu. onCreateOptionsMenu is where the record
        // load actually starts, so this call is what triggers the first load.
        supportInvalidateOptionsMenu();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(deletedItemDetail ? R.string.deleted_item :
                R.string.title_activity_detail_view));

        // The map is built before any record is shown, so it is ready by the time a user taps a
        // button.
        loadLoginUrls();

        mNotes.setOnExpandStateChangeListener(this);
        // The notes view starts collapsed, so the action label starts as "read more";
        // onExpandStateChanged flips it afterwards.
        mNotesAction.setText(R.string.read_more);
        mNotesAction.setTextColor(getResources().getColor(R.color.actionColor));

        // Exactly one of three layouts is chosen. Deleted mode shows the recover and delete
        // buttons, security-center mode shows the password and ignore buttons, and normal mode
        // hides the whole action bar. Only the buttons of the chosen mode get this activity as
        // their listener, so onClick never sees the others.
        if (deletedItemDetail) {
            mRoot.setBackgroundColor(getResources().getColor(R.color.settingsItemColor));
            mTitle.setTextColor(getResources().getColor(R.color.mdtp_white));
            mActionContainer.setVisibility(View.VISIBLE);
            mDeletedRecordActionContainer.setVisibility(View.VISIBLE);
            mSecurityActionContainer.setVisibility(View.GONE);
            mPermanentDeleteBtn.setOnClickListener(this);
            mRecoverBtn.setOnClickListener(this);
        } else if (securityCenterItemDetail) {
            mActionContainer.setVisibility(View.VISIBLE);
            mDeletedRecordActionContainer.setVisibility(View.GONE);
            mSecurityActionContainer.setVisibility(View.VISIBLE);
            mSecurityChangePasswordBtn.setOnClickListener(this);
            mSecurityIgnoreBtn.setOnClickListener(this);
        } else {
            mDeletedRecordActionContainer.setVisibility(View.GONE);
            mSecurityActionContainer.setVisibility(View.GONE);
            mActionContainer.setVisibility(View.GONE);
        }
        // Extra recoloring of the notes block so it stays readable on the deleted-item background
        // set above.
        if (deletedItemDetail) {
            mNotesTitle.setTextColor(Color.parseColor("#EEFFFFFF"));
            mNotesContent.setTextColor(getResources().getColor(R.color.white70));
            mNotesAction.setTextColor(getResources().getColor(R.color.navActionColor));
        }
        // Normal mode gets no background change because its action container is hidden anyway.
        if (deletedItemDetail) {
            mActionContainer.setBackgroundColor(getResources().getColor(R.color.settingsItemColor));
        } else if (securityCenterItemDetail) {
            mActionContainer
                    .setBackgroundColor(getResources().getColor(R.color.colorLightBackground));
        }
    }

    /**
     * Parses the stored JSON into loginUrls. Each top-level key must map to an object with
     * "loginURL" and "changePasswordURL" strings. Null data leaves the map empty. A JSONException,
     * for example a missing key, stops the loop but keeps the entries already added.
     */
    private void loadLoginUrls() {
        String data;
        loginUrls = new HashMap<>();
        data = Util.getLoginUrlsJson(this);

        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    LoginUrl loginUrl = new LoginUrl(key);
                    // getString throws if either address is missing, which ends parsing at this
                    // key.
                    loginUrl.formUrl = jsonObject.getJSONObject(key).getString("loginURL");
                    loginUrl.redirectUrl
                            = jsonObject.getJSONObject(key).getString("changePasswordURL");
                    loginUrls.put(key, loginUrl);
                }
            } catch (JSONException e) {
                // Parse errors are only printed, so the screen still opens with a partial or empty
                // map.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a filled or empty star from the record's stored favorite flag. It does nothing when
     * the menu has no favorite item or no record is loaded yet, so it is safe to call before the
     * first load completes.
     */
    private void updateFavoriteIcon(Menu menu, LocalRecord record) {
        MenuItem favorite = menu.findItem(R.id.action_toggle_favorite);
        if (favorite == null || record == null) {
            return;
        }

        int icon_id = record.isFavorite() ?
                R.drawable.star_on : R.drawable.star_off;
        favorite.setIcon(VectorDrawableCompat.create(getResources(), icon_id, getTheme()));
    }

    /**
     * Looks up the record's group by scanning every group for an item id equal to the record's
     * group id. The first match sets "group label + name". No groups or no match falls through to
     * the unassigned label.
     */
    private void showGroupName(LocalRecord current) {
        LocalGroupRepo localGroupRepo = new LocalGroupRepo();
        List<LocalGroup> result = localGroupRepo.getAllGroups();
        if (result.size() > 0) {
            for (LocalGroup localGroup : result) {
                if (localGroup.getItemId() == current.getGroupId()) {
                    mGroup.setText(getString(R.string.group_label_str) + localGroup.getName());
                    return;
                }
            }
        }
        LogUtil.logDebug("Group not found, unassigned it is.");
        mGroup.setText(getString(R.string.unassigned_str));
    }

    /**
     * Writes data to a new file named name inside the attachments folder, or the custom-icons
     * folder when type is "icon". It returns true only when a new file was fully written. It
     * returns false if the name resolves outside the chosen folder, if the file already exists, or
     * if an I/O error occurs. A failed write removes the partial file.
     */
    final boolean writeFile(String name, byte[] data, String type) {
        try {
            File file = null;
            File baseDir = attachmentsDir;
            file = new File(attachmentsDir, name);
            // Any type other than "icon" is stored as an attachment.
            if (type.equals("icon")) {
                file = new File(customIconsDir, name);
                baseDir = customIconsDir;
            }
            // Comparing canonical paths with a trailing separator rejects names that resolve
            // elsewhere. For example, "a.jpg" becomes <base>/a.jpg and passes, while "../a.jpg"
            // resolves to the parent folder and returns false.
            if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                return false;
            }
            // An existing file is never overwritten. Callers read false as "not added", so a file
            // already on disk is not added twice through the download path.
            if (file.exists()) {
                return false;
            } else {
                FileOutputStream fos = new FileOutputStream(file);
                boolean written = false;
                // written stays false if write or the first close throws. The finally block then
                // closes the stream again, ignoring errors, and deletes the half-written file
                // before the exception reaches the outer catch and the method returns false.
                try {
                    fos.write(data);
                    fos.close();
                    written = true;
                } finally {
                    if (!written) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                        file.delete();
                    }
                }
                // Reached only after a successful write and close, because an exception above
                // skips this return.
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after an error was caught and printed.
        return false;
    }

    /**
     * Fetches the record by recordId and fills the screen. With dataSetChanged false it does a
     * full load: ignore label, group, attachments or card images, then an async type lookup that
     * builds the field list and icon. With dataSetChanged true, used after toggling favorite, it
     * refreshes only the favorite icon, dates, title and notes, so fields and attachments are not
     * added to their adapters a second time.
     */
    private void loadRecord(final boolean dataSetChanged) {
        // -1 means no id arrived through the intent or saved state; showing anything would be
        // meaningless, so the screen closes.
        if (recordId == -1) {
            Toast.makeText(DetailViewActivity.this, getString(R.string.err_internal),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Everything below runs in the repository callback, so the fields and record are only
        // valid after this returns through onRecordLoaded.
        LocalRecordRepo
                .getRecordById(recordId, new ILocalRecordRepo.OnGetRecordByIdCallback() {
                    @Override
                    public void onRecordLoaded(final LocalRecord loadedRecord) {
                        if (loadedRecord != null) {
                            record = loadedRecord;
                            // Only normal mode has an inflated menu, so the favorite star is
                            // updated only there.
                            if (!deletedItemDetail && !securityCenterItemDetail) {
                                updateFavoriteIcon(menu, record);
                            }
                            DateFormat formatter = DateFormat
                                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                            AppSettingModel.getLocale());
                            // Formatting errors, such as a missing date, are swallowed and leave
                            // the value null. The text then shows the "no date" string instead,
                            // for example "Created: no date" rather than a crash.
                            String creationDate = null;
                            try {
                                creationDate = formatter.format(loadedRecord.getCreateDate());
                            } catch (Exception e) {
                            }
                            String modifDate = null;
                            try {
                                modifDate = formatter.format(loadedRecord.getModifiedDate());
                            } catch (Exception e) {
                            }
                            mCreationDate.setText(
                                    String.format(getString(R.string.date_created), creationDate ==
                                            null ? getString(R.string.no_date_str) : creationDate));
                            mModificationDate.setText(String.format(getString(R.string.date_modified), modifDate ==
                                    null ? getString(R.string.no_date_str) : modifDate));
                            // The same prefix-derived key decrypts the record payload here and in
                            // the field and security-center code, so all of them must use
                            // Util.getHeuristicsPrefix.
                            final String key = Util.getHeuristicsPrefix(DetailViewActivity.this);
                            String encRecordTitle
                                    = LocalRecord.RecordUtil.decrypt(loadedRecord.getEncryptedData(), key);
                            // The title is pulled from the decrypted payload, not stored
                            // separately, so a payload that fails to decrypt also affects the
                            // title.
                            String recordTitle = LocalRecord.RecordUtil.extractTitle(encRecordTitle);
                            mTitle.setText(recordTitle);

                            String encRecordNote = loadedRecord.getNoteData();
                            // Notes are stored encrypted separately from the main payload. An
                            // empty or null note hides the whole notes block instead of showing an
                            // empty section.
                            if (encRecordNote != null && encRecordNote.length() > 0) {
                                String note = new String(AES256Native.decrypt(encRecordNote.getBytes(), key));
                                mNotes.setText(note);
                                mNoteContainer.setVisibility(View.VISIBLE);
                            } else {
                                mNoteContainer.setVisibility(View.GONE);
                            }
                            // The ignore label, group name and attachments are set only on a full
                            // load. A favorite toggle does not change them, and re-adding
                            // attachments would duplicate adapter rows.
                            if (!dataSetChanged) {
                                if (loadedRecord.isIgnored()) {
                                    mSecurityIgnoreBtn.setText(R.string.unignore_str);
                                } else {
                                    mSecurityIgnoreBtn.setText(R.string.ignore_str);
                                }
                                // Runs a separate repository query for all groups on each full
                                // load.
                                showGroupName(loadedRecord);

                                try {
                                    // Any exception while setting up attachments falls to the
                                    // catch below, which shows the plain icon and hides
                                    // attachments rather than failing the whole screen.
                                    RealmList<LocalAttachment> attachmentList = loadedRecord.getAttachments();
                                    // Type 7 shows its attachments as card images
                                    if (loadedRecord.getTypeId() == 7) {
                                        showAttachments(attachmentList);
                                    } else {
                                        mIcon.setVisibility(View.VISIBLE);
                                        mCCContainer.setVisibility(View.GONE);
                                        // A null or empty list hides the attachment strip
                                        // entirely. Otherwise a fresh horizontal list and adapter
                                        // are built and filled after a short delay.
                                        if (null == attachmentList || attachmentList.size() <= 0) {
                                            mAttachmentsContainer.setVisibility(View.GONE);
                                        } else {
                                            // Fade-in-up animation with a 200 ms duration, so rows
                                            // animate in as they are added later.
                                            RecyclerView.ItemAnimator attachmentAnimator
                                                    = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200L);
                                            attachmentLayoutManager
                                                    = new LinearLayoutManager(DetailViewActivity.this,
                                                    LinearLayoutManager.HORIZONTAL, false);
                                            attachmentAdapter
                                                    = new DetailAttachmentAdapter(DetailViewActivity.this);
                                            mAttachments
                                                    .setLayoutManager(attachmentLayoutManager);
                                            mAttachments.setItemAnimator(attachmentAnimator);
                                            mAttachments.setAdapter(attachmentAdapter);
                                            // The list is known non-empty here, so the strip
                                            // always becomes visible before rows are added.
                                            if (attachmentList.size() > 0) {
                                                mAttachmentsContainer.setVisibility(View.VISIBLE);
                                            }
                                            Handler handler = new Handler();
                                            final RealmList<LocalAttachment> finalAttachmentList = attachmentList;
                                            // Rows are added 400 ms after layout so the item
                                            // animator can play as each one appears. Files already
                                            // on disk are added during this loop, while downloaded
                                            // ones are appended later as their callbacks finish,
                                            // so the final order may differ from the stored list.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (final LocalAttachment attachment : finalAttachmentList) {
                                                        // An attachment counts as missing when its path is
                                                        // null, empty, or points at no existing file.
                                                        // Missing attachments are downloaded only when cloud
                                                        // sync is on; otherwise they are silently left out
                                                        // of the strip.
                                                        if (attachment.getFilePath(DetailViewActivity.this) == null ||
                                                                !(attachment.getFilePath(DetailViewActivity.this).length() > 0) ||
                                                                !new File(attachment.getFilePath(DetailViewActivity.this)).exists()) {
                                                            // Missing locally: download it from the cloud when sync is on
                                                            if (BaroloApplication.getInstance().appSettings
                                                                    .isSyncWithCloud()) {
                                                                // The folder must exist before writeFile opens a
                                                                // stream in it, or the write would fail with
                                                                // FileNotFoundException.
                                                                if (!attachmentsDir.exists()) {
                                                                    attachmentsDir.mkdirs();
                                                                }
                                                                // Without a cloud object id there is nothing to
                                                                // fetch, so an attachment that was never uploaded is
                                                                // skipped and not shown.
                                                                if (attachment.getObjectId() == null) {
                                                                    LogUtil.logDebug("Attachment is not synced");
                                                                } else {
                                                                    Attachment cloudAttachment = attachment.toParseAttachment();
                                                                    if (cloudAttachment != null) {
                                                                        // A two-step download: first the attachment object
                                                                        // is fetched in the background, then the bytes of
                                                                        // its "attachmentFileObject" file. A fetch error
                                                                        // ends the chain with no message.
                                                                        cloudAttachment.fetchInBackground(new GetCallback<Attachment>() {
                                                                            @Override
                                                                            public void done(final Attachment object, ParseException e) {
                                                                                if (e == null) {
                                                                                    final String fileName = object.getAttachmentFileName();
                                                                                    // The stored file name from the cloud object is what
                                                                                    // writeFile uses, so it decides the name on disk and
                                                                                    // is subject to the path check.
                                                                                    ParseFile file = object.getParseFile("attachmentFileObject");
                                                                                    if (null != file) {
                                                                                        file.getDataInBackground(new GetDataCallback() {
                                                                                            @Override
                                                                                            public void done(byte[] data, ParseException e) {
                                                                                                if (e == null && data != null) {
                                                                                                    // The row is added only if a new file was actually
                                                                                                    // written, so a failed or rejected write leaves the
                                                                                                    // attachment out.
                                                                                                    if (writeFile(fileName, data, "attachment")) {
                                                                                                        if (attachmentAdapter != null) {
                                                                                                            attachmentAdapter.addAttachment(attachment);
                                                                                                        }
                                                                                                    }
                                                                                                } else if (e != null) {
                                                                                                    LogUtil.logDebug(e.getMessage());
                                                                                                } else {
                                                                                                    LogUtil.logDebug("Attachment is null");
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    } else {
                                                                                        LogUtil.logDebug("Attachment is null");
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                                    } else {
                                                                        LogUtil.logDebug("Attachment is null");
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // A local file exists, so the attachment is shown at
                                                            // once. attachmentAdapter was created just above on
                                                            // this same path, so it is non-null here.
                                                            attachmentAdapter.addAttachment(attachment);
                                                        }
                                                    }
                                                }
                                            }, 400);
                                        }
                                    }
                                } catch (Exception e) {
                                    // After a failure the plain record icon is shown and the
                                    // attachment strip hidden, whatever state the try block
                                    // reached.
                                    e.printStackTrace();
                                    mIcon.setVisibility(View.VISIBLE);
                                    mAttachmentsContainer.setVisibility(View.GONE);
                                }
                            }
                            // A partial refresh stops here so the field list, icon and duplicate
                            // item are not rebuilt.
                            if (dataSetChanged) {
                                return;
                            }
                            LocalTypeRepo typeRepo = new LocalTypeRepo();
                            // The type supplies the ordered list of field definitions. Record
                            // values are shown in that order, and only for field ids the type
                            // defines.
                            typeRepo.getTypeById(loadedRecord.getTypeId(),
                                    new ILocalTypeRepo.OnGetTypeByIdCallback() {
                                        @Override
                                        public void onTypeLoaded(LocalType type) {
                                            if (type != null) {
                                                // The payload is decrypted again from the record
                                                // field rather than reusing the earlier title
                                                // decryption, because only the string was kept.
                                                String key = Util.getHeuristicsPrefix(DetailViewActivity.this);
                                                String encData
                                                        = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), key);
                                                List<TypeField> fields = null;
                                                try {
                                                    fields = type.getTypeFields();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                List<RecordField> recordFields
                                                        = LocalRecord.RecordUtil.parseRecordFields(encData);
                                                List<CustomRecordField> customRecordFields
                                                        = LocalRecord.RecordUtil.parseCustomFields(encData);
                                                // The list is hidden when there are no custom fields
                                                // and either the type gave no field list or the
                                                // record has no standard fields. Example: 3 standard
                                                // fields and 0 custom fields with a null type list
                                                // hides the list, while 0 standard and 2 custom
                                                // fields shows it.
                                                if ((fields == null || !(recordFields.size() > 0)) &&
                                                        !(customRecordFields.size() > 0)) {
                                                    mFieldsContainer.setVisibility(View.GONE);
                                                } else {
                                                    // With no type field list only custom fields can
                                                    // appear, since the ordering loop then has nothing
                                                    // to iterate.
                                                    if (fields == null) fields = new ArrayList<TypeField>();
                                                    RecyclerView.ItemAnimator detailAnimator
                                                            = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 100L);
                                                    fieldsLayoutManager
                                                            = new LinearLayoutManager(DetailViewActivity.this,
                                                            LinearLayoutManager.VERTICAL, false);

                                                    // A new adapter is built on each full load, so rows
                                                    // from an earlier load are dropped rather than
                                                    // duplicated.
                                                    fieldsAdapter
                                                            = new DetailFieldsAdapter(DetailViewActivity.this,
                                                            null, fields,
                                                            false, record, deletedItemDetail,
                                                            securityCenterItemDetail);
                                                    mFields
                                                            .setItemAnimator(detailAnimator);
                                                    mFields.setNestedScrollingEnabled(false);
                                                    mFields.setLayoutManager(fieldsLayoutManager);
                                                    mFields.setAdapter(fieldsAdapter);
                                                    if (recordFields.size() > 0 ||
                                                            customRecordFields.size() > 0) {
                                                        mFieldsContainer.setVisibility(View.VISIBLE);
                                                    }
                                                    // Indexes record values by field id so each type
                                                    // field can be looked up directly.
                                                    final SparseArray<RecordField>
                                                            fieldSparseArray = new SparseArray<>();
                                                    for (RecordField field : recordFields) {
                                                        // Field 5001 is not shown for type 17
                                                        if (record.getTypeId() == 17 &&
                                                                field.fieldId == 5001) {
                                                            continue;
                                                        }
                                                        // put replaces an earlier entry, so if two values
                                                        // share a field id only the last one is shown.
                                                        fieldSparseArray.put(field.fieldId, field);
                                                    }
                                                    final List<TypeField> finalFields = fields;
                                                    final List<CustomRecordField>
                                                            customRecordFieldList
                                                            = customRecordFields;
                                                    Handler handler = new Handler();
                                                    // Rows are added 100 ms later so the fade-in
                                                    // animator runs for each added row.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Type fields set the display order. A record value
                                                            // whose id no type field lists is never shown, and
                                                            // empty values are skipped.
                                                            for (TypeField typeField : finalFields) {
                                                                RecordField field =
                                                                        fieldSparseArray
                                                                                .get(typeField.fieldId);
                                                                if (field != null
                                                                        && field.value.length() >
                                                                        0) {
                                                                    fieldsAdapter.addField(field);
                                                                }
                                                            }

                                                            // Custom fields always come after the typed ones, in
                                                            // stored order, and empty ones are skipped.
                                                            for (CustomRecordField field
                                                                    : customRecordFieldList) {
                                                                if (field.value.length() > 0) {
                                                                    fieldsAdapter.addField(field);
                                                                }
                                                            }
                                                        }
                                                    }, 100);
                                                }
                                                // Sets the header icon from the record and its type;
                                                // it runs even when the field list was hidden.
                                                Util.setRecordIcon(DetailViewActivity.this,
                                                        record, type, mIcon, true, null);
                                                // The change-password button only makes sense when
                                                // the record has a URL login field, so it is hidden
                                                // otherwise.
                                                if (securityCenterItemDetail && record != null) {
                                                    if (Util.getLocalLoginField(DetailViewActivity.this, record,
                                                            Constants.LOGIN_FIELD_TYPE.URL) == null) {
                                                        mSecurityChangePasswordBtn
                                                                .setVisibility(View.GONE);
                                                    } else {
                                                        mSecurityChangePasswordBtn
                                                                .setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                // Duplicating needs a resolved type, so the menu
                                                // item is enabled only at this point and only where
                                                // the menu exists.
                                                if (!deletedItemDetail && !securityCenterItemDetail) {
                                                    duplicateItem.setEnabled(true);
                                                }
                                            } else {
                                                // A null type hides the field list but leaves the
                                                // icon and the duplicate item untouched.
                                                mFields.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onTypeLoadFailed(String error) {
                                            // Only this exact error text triggers the fallback;
                                            // any other failure message hides the field list.
                                            if (error.equals("No type with this id exists")) {
                                                // Fall back to type 1
                                                LocalType defaultType =
                                                        LocalTypeRepo.fetchType(1);
                                                // Repeats the normal field, icon and security-center
                                                // setup against type 1, so a record whose type was
                                                // removed still shows its values in type 1's field
                                                // order.
                                                if (defaultType != null) {
                                                    String key = Util.getHeuristicsPrefix(DetailViewActivity.this);
                                                    String encData
                                                            = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                                                            key);
                                                    List<TypeField> fields = null;
                                                    try {
                                                        fields = defaultType.getTypeFields();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    List<RecordField> recordFields
                                                            = LocalRecord.RecordUtil.parseRecordFields(encData);
                                                    List<CustomRecordField> customRecordFields
                                                            = LocalRecord.RecordUtil.parseCustomFields(encData);
                                                    // Same hiding rule as the normal path: nothing to
                                                    // show when there are no custom fields and either no
                                                    // type list or no standard fields.
                                                    if ((fields == null || !(recordFields.size() > 0)) &&
                                                            !(customRecordFields.size() > 0)) {
                                                        mFieldsContainer.setVisibility(View.GONE);
                                                    } else {
                                                        if (fields == null) fields = new ArrayList<TypeField>();
                                                        RecyclerView.ItemAnimator detailAnimator
                                                                = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 100L);
                                                        fieldsLayoutManager
                                                                = new LinearLayoutManager(DetailViewActivity.this,
                                                                LinearLayoutManager.VERTICAL, false);

                                                        fieldsAdapter
                                                                = new DetailFieldsAdapter(DetailViewActivity.this,
                                                                null, fields,
                                                                false, record, deletedItemDetail,
                                                                securityCenterItemDetail);
                                                        mFields
                                                                .setItemAnimator(detailAnimator);
                                                        mFields.setNestedScrollingEnabled(false);
                                                        mFields.setLayoutManager(fieldsLayoutManager);
                                                        mFields.setAdapter(fieldsAdapter);
                                                        if (recordFields.size() > 0 ||
                                                                customRecordFields.size() > 0) {
                                                            mFieldsContainer.setVisibility(View.VISIBLE);
                                                        }
                                                        // Same indexing and type-17 skip as above, with
                                                        // later duplicates of a field id replacing earlier
                                                        // ones.
                                                        final SparseArray<RecordField>
                                                                fieldSparseArray = new SparseArray<>();
                                                        for (RecordField field : recordFields) {
                                                            if (record.getTypeId() == 17 &&
                                                                    field.fieldId == 5001) {
                                                                continue;
                                                            }
                                                            fieldSparseArray.put(field.fieldId, field);
                                                        }
                                                        final List<TypeField> finalFields = fields;
                                                        final List<CustomRecordField>
                                                                customRecordFieldList
                                                                = customRecordFields;
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                for (TypeField typeField : finalFields) {
                                                                    RecordField field =
                                                                            fieldSparseArray
                                                                                    .get(typeField.fieldId);
                                                                    if (field != null
                                                                            && field.value.length() >
                                                                            0) {
                                                                        fieldsAdapter.addField(field);
                                                                    }
                                                                }

                                                                for (CustomRecordField field
                                                                        : customRecordFieldList) {
                                                                    if (field.value.length() > 0) {
                                                                        fieldsAdapter.addField(field);
                                                                    }
                                                                }
                                                            }
                                                        }, 100);
                                                    }
                                                    Util.setRecordIcon(DetailViewActivity.this,
                                                            record, defaultType, mIcon, true, null);
                                                    if (securityCenterItemDetail && record != null) {
                                                        if (Util.getLocalLoginField(DetailViewActivity.this, record,
                                                                Constants.LOGIN_FIELD_TYPE.URL) == null) {
                                                            mSecurityChangePasswordBtn
                                                                    .setVisibility(View.GONE);
                                                        } else {
                                                            mSecurityChangePasswordBtn
                                                                    .setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    if (!deletedItemDetail && !securityCenterItemDetail) {
                                                        duplicateItem.setEnabled(true);
                                                    }
                                                } else {
                                                    // Type 1 itself could not be fetched either, so
                                                    // there is no ordering to apply.
                                                    LogUtil.logDebug("Fetch error " + loadedRecord.getTypeId());
                                                    mFields.setVisibility(View.GONE);
                                                }
                                            } else {
                                                // Any other type failure also hides the field list.
                                                LogUtil.logDebug("Fetch error " + loadedRecord.getTypeId());
                                                mFields.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // A null record from a successful query means the id no longer exists,
                            // so the screen closes with an error message.
                            LogUtil.logDebug("Fetch error " + recordId);
                            Toast.makeText(DetailViewActivity.this, R.string.err_record_id,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    // The repository's own error text is shown to the user before the screen
                    // closes.
                    @Override
                    public void onRecordLoadFailed(String error) {
                        LogUtil.logDebug("Fetch error " + recordId);
                        Toast.makeText(DetailViewActivity.this, error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Menu creation is what starts the first load. The special modes show no menu items but still
     * load. Normal mode inflates the menu and keeps references first, because loadRecord's
     * callbacks update the favorite star and enable the duplicate item through them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (deletedItemDetail || securityCenterItemDetail) {
            loadRecord(false);
        } else {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.detail_view_menu, menu);
            // Stored before loadRecord runs so updateFavoriteIcon has a menu to search.
            this.menu = menu;
            duplicateItem = menu.findItem(R.id.action_duplicate);
            // The menu can be recreated later, for example by invalidation. An empty title means
            // nothing has loaded yet, so a filled title prevents a second full load that would
            // rebuild the adapters.
            if (mTitle.getText().length() == 0) {
                loadRecord(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each action requires a loaded record; taps before the first load completes do nothing apart
     * from the framework default.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                // Deletion asks for confirmation first. record is checked again inside the dialog
                // because the callback runs later.
                if (record != null) {
                    Util.createAlertDialog(this, getString(R.string.delete_record_str),
                            getString(R.string.record_delete_warning_msg), getString(R.string.delete_str),
                            getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (record != null) {
                                        MetricsManager
                                                .trackEvent("DetailOptionsMenuDelete");
                                        recordRepo.deleteRecord(record.getItemId(), new ILocalRecordRepo.OnDeleteRecordCallback() {
                                            @Override
                                            public void onRecordDeleted() {
                                                // The sync broadcast with MUST_UPDATE_RECORDS tells
                                                // listeners to refresh their record lists after the
                                                // delete.
                                                Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                                                syncIntent.putExtra("MUST_UPDATE_RECORDS", true);
                                                sendBroadcast(syncIntent);
                                                // Passing true here and false after a favorite
                                                // toggle gives scheduleBackup different arguments
                                                // for the two changes.
                                                Util.scheduleBackup(DetailViewActivity.this, true);
                                                Snackbar.make(mRoot, R.string.info_record_remove,
                                                        Snackbar.LENGTH_SHORT).show();
                                                // Finishing 500 ms later leaves the snackbar on
                                                // screen for that time before the activity closes.
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                }, 500);
                                                Util.startSync(DetailViewActivity.this,
                                                        false,
                                                        false);
                                            }

                                            // A failed delete gives no feedback and leaves the
                                            // screen open.
                                            @Override
                                            public void onRecordDeleteFailed(String error) {

                                            }
                                        });
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, false, false).show();
                }
                break;
            case R.id.action_toggle_favorite:
                // The star is set from the current flag, and loadRecord(true) in the change
                // callback redraws it from the stored record once the toggle is saved.
                if (record != null) {
                    MetricsManager
                            .trackEvent("DetailToggleFavorite");
                    updateFavoriteIcon(menu, record);
                    LocalRecordRepo
                            .toggleFavorite(record.getItemId(), new ILocalRecordRepo.OnChangeRecordCallback() {
                                @Override
                                public void onRecordChanged() {
                                    Util.scheduleBackup(DetailViewActivity.this, false);
                                    Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                                    syncIntent.putExtra("MUST_UPDATE_RECORDS", true);
                                    sendBroadcast(syncIntent);
                                    // A partial reload, so only the star, dates, title and notes
                                    // refresh and no rows are duplicated.
                                    loadRecord(true);
                                }

                                @Override
                                public void onRecordChangeFailed(String error) {
                                    Toast.makeText(DetailViewActivity.this,
                                            R.string.action_failed_str,
                                            Toast.LENGTH_SHORT).show();
                                    LogUtil.logDebug(error);
                                }
                            });
                }
                break;
            case R.id.action_edit:
                if (record != null) {
                    Intent intent = new Intent(DetailViewActivity.this, EditRecordActivity.class);
                    intent.putExtra("RECORD_ID", record.getItemId());
                    // Request code 130 is matched in onActivityResult, where the screen reloads if
                    // the editor reports a change.
                    startActivityForResult(intent, 130);
                }
                break;
            // Same editor with IS_DUPLICATE set. No result is awaited because the copy is a
            // different record from the one shown here.
            case R.id.action_duplicate:
                if (record != null) {
                    MetricsManager
                            .trackEvent("DetailOptionsMenuDuplicate");
                    Intent intent = new Intent(DetailViewActivity.this, EditRecordActivity.class);
                    intent.putExtra("RECORD_ID", record.getItemId());
                    intent.putExtra("IS_DUPLICATE", true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }

        // The superclass still handles every item, including the home/up button that no case here
        // matches.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only RESULT_OK results are acted on. Code 130 reloads when the editor set EDIT_DONE, and
     * code 140 always reloads. Both use a full load, which rebuilds the adapters.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 130:
                    // A missing extra counts as no change, so cancelling an edit without EDIT_DONE
                    // leaves the view as it is.
                    boolean changed = data.getBooleanExtra("EDIT_DONE", false);
                    if (changed) {
                        loadRecord(false);
                    }
                    break;
                case 140:
                    loadRecord(false);
                    break;
            }
        }
    }

    /**
     * Used for type 7 records: shows card images in a flipping pager instead of the record icon.
     * It needs at least two attachments and uses only the last two. If either of those has a
     * non-empty path to a missing file, it falls back to the icon.
     */
    private void showAttachments(List<LocalAttachment> attachmentList) {
        // With zero or one attachment there is nothing to pair, so the plain icon stays visible.
        if (attachmentList == null || attachmentList.size() < 2) {
            mIcon.setVisibility(View.VISIBLE);
            mCCContainer.setVisibility(View.GONE);
            return;
        }

        // Only the last two attachments are shown as card images
        attachmentList = attachmentList.subList((attachmentList.size() - 2), attachmentList.size());
        // A null or empty path does not count as missing here; only a non-empty path whose file is
        // absent switches back to the icon.
        boolean imagesExist = true;
        for (LocalAttachment localAttachment : attachmentList) {
            String encPath = localAttachment.getFilePath(this);
            if (encPath != null && encPath.length() > 0 && !new File(encPath).exists()) {
                imagesExist = false;
                break;
            }
        }
        if (!imagesExist) {
            mIcon.setVisibility(View.VISIBLE);
            mCCContainer.setVisibility(View.GONE);
            return;
        } else {
            mIcon.setVisibility(View.GONE);
            mCCContainer.setVisibility(View.VISIBLE);
        }

        // The pager adapter takes cloud-model attachments, so each local one is converted; the
        // order of the last two is kept.
        final List<Attachment> list = new ArrayList<>();
        for (LocalAttachment local : attachmentList) {
            list.add(local.toParseAttachment());
        }
        // The pager itself is passed in as well as set as the adapter's target below.
        creditCardAdapter = new CreditCardImageAdapter(
                getSupportFragmentManager(), list, Constants.CCAdapterType.VIEW, mCCViewPager);
        // 16 dp between pages leaves room for the flip transformer's animation.
        mCCViewPager.setPageMargin(SizeHelper.dpToPx(16, this));
        mCCViewPager.setAdapter(creditCardAdapter);
        mCCViewPager.setPageTransformer(true, new FlipPageViewTransformer());

        // Pager height is the width (screen minus 32 dp) divided by 1.588. Example: a 1080 px
        // screen at density 3 gives 1080 - 96 = 984 px, and 984 / 1.588 ≈ 619.6, truncated to 619
        // px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth - (int) SizeHelper.dpToPx(32, this);
        float factor = 1.588f;
        int height = (int) ((float) width / factor);

        // The cast assumes the pager sits inside a FrameLayout, as in this layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCCViewPager.getLayoutParams();
        params.height = height;
        mCCViewPager.setLayoutParams(params);
    }

    /**
     * The id is saved as RECORD_ID, while onCreate reads RECORD_DETAIL_ID from the intent.
     * onRestoreInstanceState reads this key back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("RECORD_ID", recordId);
        outState.putBoolean("DELETED_ITEM_DETAIL", deletedItemDetail);
        outState.putBoolean("SECURITY_CENTER_ITEM_DETAIL", securityCenterItemDetail);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and replaces the id taken from the intent with the saved value, or -1 if
     * the bundle has none.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        recordId = savedInstanceState.getInt("RECORD_ID", -1);
    }

    /**
     * Dispatches button taps by mode. Deleted mode handles permanent delete and recover, and
     * security-center mode handles change password and ignore. Ids from the other mode are
     * ignored. These handlers use record without a null check, so they rely on the buttons only
     * being tapped after loadRecord has set it.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Deleted mode is checked first, matching onCreate, so a record flagged for both modes
        // behaves as a deleted item.
        if (deletedItemDetail) {
            if (id == R.id.detail_permanent_delete_btn) {
                MetricsManager
                        .trackEvent("SettingsDeletedItemsDelete");
                // Both buttons are dimmed and made unclickable while the dialog is open, so a
                // second tap cannot start a parallel action.
                disableActions();
                Util.createAlertDialog(this, getString(R.string.permanent_delete_str),
                        getString(R.string.record_delete_warning_msg), getString(R.string.delete_str),
                        getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm button starts the permanent delete; success closes
                                // the screen 500 ms later and failure shows a toast.
                                LocalRecordRepo.permanentlyDeleteRecord(record.getItemId(), new ILocalRecordRepo.OnDeleteRecordCallback() {
                                    @Override
                                    public void onRecordDeleted() {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 500);
                                    }

                                    @Override
                                    public void onRecordDeleteFailed(String error) {
                                        Toast.makeText(DetailViewActivity.this, R.string.action_failed_str,
                                                Toast.LENGTH_SHORT).show();
                                        LogUtil.logDebug(error);
                                    }
                                });
                                // The buttons are re-enabled as soon as the delete request is
                                // made, not when its callback arrives.
                                enableActions();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                enableActions();
                                dialog.dismiss();
                            }
                        }, true, false).show();
            } else if (id == R.id.detail_recover_btn) {
                // Recover runs without confirmation. The buttons stay disabled until the
                // repository answers, and both outcomes re-enable them.
                disableActions();
                MetricsManager
                        .trackEvent("SettingsDeletedItemsRecover");
                LocalRecordRepo
                        .restoreRecord(record.getItemId(), new ILocalRecordRepo.OnSaveRecordCallback() {
                            @Override
                            public void onRecordSaved() {
                                // After restoring, the sync broadcast asks listeners to refresh
                                // their record lists before the screen closes 500 ms later.
                                enableActions();
                                Intent syncIntent = new Intent("com.jalrator.barolo.action.SYNC");
                                syncIntent.putExtra("MUST_UPDATE_RECORDS", true);
                                sendBroadcast(syncIntent);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            }

                            @Override
                            public void onRecordSaveFailed(String error) {
                                enableActions();
                                Toast.makeText(DetailViewActivity.this, R.string.action_failed_str,
                                        Toast.LENGTH_SHORT).show();
                                LogUtil.logDebug(error);
                            }
                        });
            }
        } else if (securityCenterItemDetail) {
            // Finds the record's site address and opens it in the in-app browser so the password
            // can be changed, showing a one-time warning first unless the user chose to hide it.
            if (id == R.id.security_change_password_btn) {
                // Stays null when no field 1 or 4 has a value, which leads to the snackbar branch
                // with an empty address.
                RecordField urlField = null;
                MetricsManager
                        .trackEvent("SecurityCenterViewDetailChangePasswordTapped");
                final String recordData = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(),
                        Util.getHeuristicsPrefix(this));
                List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(recordData);
                // First non-empty field with id 1 or 4 holds the site address
                for (RecordField recordField : recordFields) {
                    if (recordField.value != null && recordField.value.length() > 0 &&
                            (recordField.fieldId == 1 ||
                                    recordField.fieldId == 4)) {
                        urlField = recordField;
                        break;
                    }
                }
                // A value must contain a dot to be opened, so "example.com" opens the browser
                // while "localhost" or an empty match shows the snackbar.
                if (urlField != null && urlField.value != null && urlField.value.contains(".")) {
                    // The warning shows until the user ticks its checkbox and continues; after
                    // that the browser opens directly.
                    if (!prefs.getBoolean("CHANGE_PASSWORD_WARNING_SHOW", false)) {
                        final RecordField warningField = urlField;
                        final AlertDialog.Builder alertBuilder =
                                new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                        View dialogView =
                                getLayoutInflater().inflate(R.layout.dialog_change_password, null);
                        alertBuilder.setView(dialogView);
                        final AlertDialog dialog = alertBuilder.create();
                        final AppCompatCheckBox changePasswordCheckbox
                                = (AppCompatCheckBox) dialogView
                                .findViewById(R.id.change_password_warning_checkbox);
                        final CustomAppCompatTextView changePasswordCancelButton
                                = (CustomAppCompatTextView) dialogView
                                .findViewById(R.id.change_password_warning_cancel_btn);
                        final CustomAppCompatTextView changePasswordContinueButton
                                = (CustomAppCompatTextView) dialogView
                                .findViewById(R.id.change_password_warning_continue_btn);
                        changePasswordCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        changePasswordContinueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The preference is written only when continuing with the box
                                // ticked; cancelling never stores it.
                                if (changePasswordCheckbox.isChecked()) {
                                    prefs.edit().putBoolean("CHANGE_PASSWORD_WARNING_SHOW", true)
                                            .apply();
                                }
                                Intent intent = new Intent(DetailViewActivity.this,
                                        BrowserActivity.class);
                                intent.putExtra("OPEN_BROWSER_URL",
                                        warningField.value);
                                intent.putExtra("OPEN_BROWSER_RECORDID",
                                        record.getItemId());
                                // SINGLE_TOP reuses a browser instance already at the top of the
                                // task instead of stacking another one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        // Same browser launch as the dialog's continue button, without the
                        // warning.
                        Intent intent = new Intent(this, BrowserActivity.class);
                        intent.putExtra("OPEN_BROWSER_URL", urlField.value);
                        intent.putExtra("OPEN_BROWSER_RECORDID",
                                record.getItemId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                } else {
                    // The snackbar text is formatted with the found value, or an empty string when
                    // no field matched.
                    String url = "";
                    if (urlField != null && urlField.value != null) {
                        url = urlField.value;
                    }
                    Snackbar.make(mRoot, String.format(getString(R.string.change_app_password), url),
                            Snackbar.LENGTH_LONG).show();
                }
            } else if (id == R.id.security_ignore_btn) {
                MetricsManager
                        .trackEvent("SecurityCenterViewDetailIgnoreToggled");
                // Flips the ignored flag. On success the caller gets RESULT_OK, a sync starts and
                // the screen closes. On failure a toast appears and the screen stays open.
                LocalRecordRepo.toggleRecordIgnored(record.getItemId(), new ILocalRecordRepo.OnChangeRecordCallback() {

                    @Override
                    public void onRecordChanged() {
                        setResult(RESULT_OK);
                        Util.startSync(DetailViewActivity.this, false, false);
                        finish();
                    }

                    @Override
                    public void onRecordChangeFailed(String error) {
                        Toast.makeText(DetailViewActivity.this, R.string.action_failed_str,
                                Toast.LENGTH_SHORT).show();
                        LogUtil.logDebug(error);
                    }
                });
            }
        }
    }

    /**
     * Swaps the notes action label between "read more" and "read less" with a flip animation
     * whenever the notes view expands or collapses.
     */
    @Override
    public void onExpandStateChanged(boolean isExpanded) {
        Util.setTextWithFlip(mNotesAction,
                getString(isExpanded ? R.string.read_less : R.string.read_more));
    }

    /**
     * Restores full opacity and clickability for the deleted-mode buttons. It is public, unlike
     * disableActions.
     */
    public void enableActions() {
        mPermanentDeleteBtn.setAlpha(1f);
        mPermanentDeleteBtn.setClickable(true);
        mRecoverBtn.setAlpha(1f);
        mRecoverBtn.setClickable(true);
    }

    /**
     * Dims the deleted-mode buttons to half opacity and blocks taps while an action is pending.
     */
    private void disableActions() {
        mPermanentDeleteBtn.setAlpha(0.5f);
        mPermanentDeleteBtn.setClickable(false);
        mRecoverBtn.setAlpha(0.5f);
        mRecoverBtn.setClickable(false);
    }
}
