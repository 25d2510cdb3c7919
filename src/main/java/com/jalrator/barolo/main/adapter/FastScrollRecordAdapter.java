/*
 * Backs a RecyclerView whose single list holds both section headers and records: an entry with a
 * non-null title is a header, and any other entry is a record. A record row is bound by decrypting
 * its data and choosing one field as a preview, which is masked according to the
 * hide-sensitive-data setting. Each record row also gets a long-press popup whose actions reach
 * the record repository through callbacks: open a login URL, edit, delete or toggle favorite. Type
 * and group lookups come from maps that the constructor fills from the database and that can be
 * refilled later. Callers replace the contents through updateItems, which compares the new list
 * with the current one and sends the matching remove, insert and move notifications. The popup
 * actions cast the context to MainActivity, so the adapter must be built with one.
 */
package com.jalrator.barolo.main.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.model.LocalRecordOrSection;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.AES256Native;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.bubble.BubbleLayout;
import com.jalrator.barolo.util.helper.IMyPopupMenuListenerV2;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.metrics.MetricsManager;

/**
 * Extension of the RecyclerView.Adapter class
 * to support Fast Scroll and complex views with sections
 */

public class FastScrollRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    private LayoutInflater inflater;
    private List<LocalRecordOrSection> items;
    /**
     * Position of the most recently bound record row. It starts at -1, so the first row bound
     * always counts as moving down the list.
     */
    private int lastPosition = -1;
    /**
     * Both this locale and the short one below come from the same app setting, so header dates and
     * field dates follow one language choice.
     */
    private final Locale mediumDateLocale = BaroloApplication.getInstance().appSettings.getLocale();
    /**
     * Medium date style, used by getSectionHeader when a record stands in for its section header.
     */
    private final DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, mediumDateLocale);
    private LocalRecordRepo recordRepo;

    private SharedPreferences preferences;
    private final Locale shortDateLocale = BaroloApplication.getInstance().appSettings.getLocale();
    /**
     * Short date style, used only to reformat the preview value of Date fields.
     */
    private final DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, mediumDateLocale);
    /**
     * Fixed pattern in which Date field values are stored. It does not depend on the locale, so
     * stored values parse the same way on every device.
     */
    private final SimpleDateFormat storedDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Pixel sizes converted once from 72dp and 48dp for the current display density.
     */
    public final int largeIconSize;
    public final int smallIconSize;
    private MenuInflater menuInflater;
    public Constants.SORT_ORDER sortOrder;
    /**
     * Anchor view for the Snackbars shown after a failed delete or favorite change, and after a
     * successful delete.
     */
    private final RecyclerView recyclerView;
    /**
     * Star drawn at the end of the title of favorite records.
     */
    private final VectorDrawableCompat starIcon;
    /**
     * Groups keyed by item id and filled by loadGroups.
     */
    public HashMap<Integer, LocalGroup> groupMap;
    /**
     * Types keyed by item id. onBindViewHolder reads this map to decode and preview each record.
     */
    public HashMap<Integer, LocalType> typeMap;

    /**
     * Loads the type and group maps synchronously before any binding can happen, so typeMap is
     * already filled when onBindViewHolder first runs.
     */
    public FastScrollRecordAdapter(Context context, RecyclerView recyclerView, Constants.SORT_ORDER sortOrder) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.starIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.star_on, context.getTheme());
        this.largeIconSize = SizeHelper.dpToPx(72, context);
        this.smallIconSize = SizeHelper.dpToPx(48, context);
        this.recordRepo = new LocalRecordRepo();
        this.loadTypes();
        this.loadGroups();
        // Private preferences file. openUrl writes the id of the opened record here under
        // RECORD_ID.
        this.preferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        this.sortOrder = sortOrder;
        this.recyclerView = recyclerView;
    }

    /**
     * Removes the entry from the backing list and notifies the same index, so the list and the
     * RecyclerView stay in step. An out-of-range index throws from the list before any
     * notification is sent.
     */
    private LocalRecordOrSection removeItem(int position) {
        LocalRecordOrSection result = items.remove(position);
        notifyItemRemoved(position);
        return result;
    }

    /**
     * Helper method to load all the groups from database
     */

    public final void loadGroups() {
        // The map is created once and then reused. Later calls only add or replace entries by item
        // id, so a group deleted from the database keeps its entry here.
        if (groupMap == null)
            groupMap = new HashMap<>();

        LocalGroupRepo localGroupRepo = new LocalGroupRepo();
        List<LocalGroup> groups = localGroupRepo.getAllGroups();
        for (LocalGroup g : groups)
            groupMap.put(g.getItemId(), g);
    }

    /**
     * Helper method to load all the types from database
     */

    public final void loadTypes() {
        // Same reuse rule as loadGroups: a reload adds or overwrites types by id but never removes
        // one.
        if (typeMap == null) {
            typeMap = new HashMap<>();
        }
        LocalTypeRepo typeRepo = new LocalTypeRepo();
        List<LocalType> types = typeRepo.getTypes(true);
        for (LocalType t : types) {
            typeMap.put(t.getItemId(), t);
        }
    }

    /**
     * Whether the values of the given field should be masked
     *
     * @param typeField The type field
     * @return True for sensitive, password, sensitive number and credit card fields
     */

    private static boolean isMasked(TypeField typeField) {
        // A field counts as masked when its own sensitive flag is set, even if its type is plain
        // text.
        return typeField.sensitive || typeField.type == Constants.FIELD_TYPE.Password.value ||
                typeField.type == Constants.FIELD_TYPE.SensitiveNumber.value ||
                typeField.type == Constants.FIELD_TYPE.CreditCard.value;
    }

    /**
     * Helper method to format the sensitive values to display in record view
     *
     * @param value  The decrypted record value
     * @param type   The field type value
     * @param masked Whether the record values should be masked
     * @return The formatted string
     */

    private String formatFieldValue(String value, int type, boolean masked) {
        // The result starts empty, so an empty input gives an empty string. For a Date field, the
        // reformat step below then fails to parse that empty string and leaves the result empty.
        String formattedValue = "";
        AppSettingModel appSettings = BaroloApplication.getInstance().appSettings;
        // This setting decides whether masked fields are hidden at all. With it off, only card
        // numbers are shortened.
        boolean shouldHide = appSettings.getHideSensitiveData();
        if (!value.equals("")) {
            if (shouldHide) {
                // With hiding on, a Date or YearMonth value stored with a leading "!" is shown
                // without that mark, so "!abc" becomes "abc". Such a value skips masking even when
                // its field is sensitive.
                if (value.startsWith("!") && (type == Constants.FIELD_TYPE.Date.value || type == Constants.FIELD_TYPE.YearMonth.value)) {
                    formattedValue = value.substring(1);
                } else if (masked)
                    try {

                        // A card number keeps only its last four characters: a 16-digit value
                        // ending in 4444 gives "XXXX XXXX XXXX 4444". A value shorter than four
                        // characters throws inside the try, and the result stays empty.
                        if (type == Constants.FIELD_TYPE.CreditCard.value) {
                            formattedValue = String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4));
                        } else
                            formattedValue = "••••••••••";
                    } catch (Exception ignored) {
                    }
                else {
                    // Fields that are not masked keep their value unchanged while hiding is on.
                    formattedValue = value;
                }
            } else {
                // With hiding off, card numbers are still cut to their last four characters. Here
                // a value shorter than four characters throws out of this method, and the catch in
                // bindFieldValue then hides the preview line.
                if (type == Constants.FIELD_TYPE.CreditCard.value) {
                    formattedValue = String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4));
                } else
                    formattedValue = value;
            }
        }

        // Date values are parsed from MM/dd/yyyy and shown again in the locale's short style. A
        // bullet mask or any other unparseable text raises ParseException, which is printed and
        // leaves formattedValue as it was.
        if (type == Constants.FIELD_TYPE.Date.value) {
            try {
                Date date = storedDateFormat.parse(formattedValue);
                formattedValue = shortDateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return formattedValue;
    }

    /**
     * Helper to bind the field values to record view
     *
     * @param type   The Type to use for decoding and formatting the fields
     * @param record The Record
     * @param rvh    The Record View holder
     */

    private void bindFieldValue(LocalType type, LocalRecord record, RecordViewHolder rvh) {
        // Any failure in decryption, parsing or formatting is caught below. The preview line is
        // then hidden instead of the bind failing.
        try {
            // The string returned here serves as the password for both the record data and the
            // note decryption below.
            String password = Util.getHeuristicsPrefix(context);
            String unSerializedFields = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), password);
            List<RecordField> recordFields = LocalRecord.RecordUtil.parseRecordFields(unSerializedFields);

            String fieldValue = "";
            List<TypeField> typeFields = type.getTypeFields();
            // For type id 12, the preview uses the decrypted note text whenever the type defines
            // no fields or the record carries none. The decrypted bytes are turned into text with
            // the platform default charset.
            if (record.getTypeId() == 12 && (type.getTypeFields().size() == 0 || recordFields.size() == 0)) {
                String encryptedNote = record.getNoteData();
                if (encryptedNote != null && encryptedNote.length() > 0) {
                    byte[] decryptedNoteBytes = AES256Native.decrypt(encryptedNote.getBytes(), password);
                    fieldValue = new String(decryptedNoteBytes);
                }
            } else {
                // In all other cases, an empty field list on either side leaves fieldValue empty,
                // and the line is hidden below.
                if (typeFields.size() != 0 && recordFields.size() != 0) {

                    TypeField firstField = typeFields.get(0);

                    // Indexing record fields by field id turns each type-field lookup into a keyed
                    // search instead of a scan. If two record fields share an id, the later one
                    // wins.
                    SparseArray<RecordField> rf_sa = new SparseArray<>();

                    for (RecordField rf : recordFields)
                        rf_sa.put(rf.fieldId, rf);

                    // The preview is the first type field, in type order, that is marked show and
                    // has a value in the record. For example, fields [A not shown, B shown, C
                    // shown] with values only for A and C give C.
                    boolean success = false;
                    for (TypeField typeField : typeFields) {
                        if (typeField.show && rf_sa.indexOfKey(typeField.fieldId) >= 0) {
                            success = true;
                            fieldValue = formatFieldValue(rf_sa.get(typeField.fieldId).value, typeField.type, isMasked(typeField));
                            break;
                        }
                    }

                    // When no shown field has a value, the first type field is used if the record
                    // holds it, even though it is not marked show. Otherwise the line stays
                    // hidden.
                    if (!success && rf_sa.indexOfKey(firstField.fieldId) >= 0) {
                        fieldValue = formatFieldValue(rf_sa.get(firstField.fieldId).value, firstField.type, isMasked(firstField));
                    }
                }
            }

            // An empty result hides the line, so a row never shows a blank gap where the preview
            // would be.
            if (!fieldValue.equals("")) {
                rvh.fieldView.setVisibility(View.VISIBLE);
                rvh.fieldView.setText(fieldValue);
            } else
                rvh.fieldView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            rvh.fieldView.setVisibility(View.GONE);
        }

        // The icon is set after the try block, so it is bound even when the preview failed.
        Util.setRecordIcon(context, record, type, rvh.iconView, false, null);
    }

    public final LocalRecordOrSection getItem(int position) {
        return items.get(position);
    }

    /**
     * A section entry returns its own title. A record returns its last-used date or its modified
     * date in medium style, chosen by lastUsed.
     */
    public final String getSectionHeader(int position, boolean lastUsed) {
        LocalRecordOrSection item = this.getItem(position);
        if (item.title != null)
            return item.title;
        else {
            return mediumDateFormat.format(lastUsed ? item.record.getLastUsedDate() : item.record.getModifiedDate());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is a section header and 2 is a record. onCreateViewHolder and
        // onBindViewHolder switch on these same two numbers.
        return getItem(position).title == null ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecordViewHolder viewHolder;
        SectionViewHolder svh;
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.mv_all_record_layout, parent, false);
            svh = new SectionViewHolder(view);
            return svh;
        } else {
            View view = inflater.inflate(R.layout.mv_record_layout, parent, false);
            // Each record holder gets its own click listener and menu listener. Both receive the
            // holder's adapter position at the moment of the event, not the position it was bound
            // at, so they find the right entry after inserts, removals and moves.
            viewHolder = new RecordViewHolder(view, new IMyViewHolderClicks() {
                @Override
                public void onItemClick(View view, int position) {
                    // NO_POSITION is reported while the holder is being removed or the adapter is
                    // updating. The click is ignored in that case.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    LocalRecord item = items.get(position).record;
                    if (item != null) {
                        Intent intent = new Intent(context, DetailViewActivity.class);
                        intent.putExtra("RECORD_DETAIL_ID", item.getItemId());
                        context.startActivity(intent);
                    } else {
                        LogUtil.logVerbose("Record not found!");
                    }
                }
            }, new IMyPopupMenuListenerV2() {
                @Override
                public boolean onMenuItemSelected(MenuItem item, final int position) {
                    if (position == RecyclerView.NO_POSITION) return false;
                    // Every menu action relies on this cast, so a context that is not a
                    // MainActivity fails here with ClassCastException.
                    final MainActivity mainActivity = (MainActivity) context;
                    int itemId = item.getItemId();
                    final LocalRecord localRecord = items.get(position).record;
                    if (localRecord != null) {
                        int recordId = localRecord.getItemId();
                        switch (itemId) {
                            case R.id.cm_action_auto_login:
                                // Auto-login is refused for unpaid accounts after a warning. The
                                // menu event is still reported as consumed.
                                if (!Util.isPaidAccount()) {
                                    Util.showProFeatureWarning(context, Constants.Pro_Feature.browser, false);
                                    return true;
                                }

                                // Only for Web login types
                                if (localRecord.getTypeId() != 17)
                                    return true;


                                final AppSettingModel appSettings = BaroloApplication.getInstance().appSettings;
                                // The login-assist setting picks how the URL is opened: the in-app
                                // browser, a prompt, or the device browser with or without the
                                // login helper.
                                final Constants.LOGIN_ASSIST loginAssist = Util.getLoginAssist(appSettings.getBrowserLoginAssist());

                                final String url = Util.getLocalLoginField(context, localRecord, Constants.LOGIN_FIELD_TYPE.URL);
                                final String loginUrl = Util.getLocalLoginField(context, localRecord, Constants.LOGIN_FIELD_TYPE.LOGIN_URL);

                                // A dedicated login URL takes precedence over the general URL. If
                                // both are null, nothing opens, but the record is still synced
                                // below.
                                final String targetUrl = loginUrl != null ? loginUrl : url;

                                if (targetUrl != null) {
                                    switch (loginAssist) {
                                        case BROWSER:
                                            openInBrowser(mainActivity, localRecord.getItemId(), targetUrl);
                                            break;
                                        case PROMPT:
                                            // The first listener opens the in-app browser and the
                                            // second opens the device browser with autoSubmit on.
                                            Util.createAlertDialog(context, null, context.getString(R.string.prompt_browser_content), context.getString(R.string.app_code_name), context.getString(R.string.device_browser_str), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    openInBrowser(mainActivity, localRecord.getItemId(), targetUrl);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    openUrl(localRecord, targetUrl, true);
                                                }
                                            }, false, false).show();
                                            break;
                                        case DEFAULT_BROWSER:
                                            openUrl(localRecord, targetUrl, true);
                                            break;
                                        case DEFAULT_BROWSER_NONE:
                                            openUrl(localRecord, targetUrl, false);
                                            break;
                                    }
                                }
                                // This runs for every auto-login attempt that passes the
                                // paid-account and type checks, whether or not a URL was found.
                                Util.syncRecordAsync(localRecord);
                                break;
                            case R.id.cm_action_edit_item:
                                Intent intent = new Intent(context, EditRecordActivity.class);
                                intent.putExtra("RECORD_ID", recordId);
                                // The edit result returns to MainActivity under request code 130.
                                mainActivity.startActivityForResult(intent, 130);
                                break;
                            case R.id.cm_action_delete_item:
                                // The repository reports the outcome through the callback. The row
                                // is removed only on success.
                                LocalRecordRepo.deleteRecord(
                                        recordId,
                                        new ILocalRecordRepo.OnDeleteRecordCallback() {
                                            @Override
                                            public void onRecordDeleted() {
                                                // Success marks data as changed, shows a
                                                // confirmation, starts a sync, removes the row and
                                                // refreshes the navigation counts.
                                                Util.markDataChanged(context, true);
                                                Snackbar snackbar = Snackbar.make(recyclerView,
                                                        context.getString(R.string.info_record_remove), Snackbar.LENGTH_SHORT)
                                                        .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                                            @Override
                                                            public void onDismissed(Snackbar snackbar, int event) {
                                                                super.onDismissed(snackbar, event);
                                                                mainActivity.animateFabIn();
                                                            }
                                                        });
                                                snackbar.show();

                                                // The FAB is hidden while the Snackbar is on screen
                                                // and brought back in onDismissed.
                                                mainActivity.animateFabOut();
                                                Util.startSync(context, false, false);
                                                // position was captured when the menu item was
                                                // chosen, and the row at that index is removed here.
                                                removeItem(position);
                                                mainActivity.updateNavCounts();
                                            }

                                            @Override
                                            public void onRecordDeleteFailed(String reason) {
                                                Snackbar snackbar = Snackbar
                                                        .make(recyclerView,
                                                                context.getString(R.string.action_failed_str),
                                                                Snackbar.LENGTH_SHORT)
                                                        .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                                            @Override
                                                            public void onDismissed(Snackbar snackbar, int event) {
                                                                super.onDismissed(snackbar, event);
                                                                mainActivity.animateFabIn();
                                                            }
                                                        });
                                                snackbar.show();

                                                mainActivity.animateFabOut();
                                                LogUtil.logDebug(reason);
                                            }
                                        });
                                break;
                            case R.id.cm_action_favorite_item:
                                LocalRecordRepo.toggleFavorite(recordId,
                                        new ILocalRecordRepo.OnChangeRecordCallback() {
                                            @Override
                                            public void onRecordChanged() {
                                                // The repository flips the stored flag. The
                                                // in-memory record is flipped to match and the row
                                                // is bound again so the star updates.
                                                localRecord.setFavorite(!localRecord.isFavorite());
                                                FastScrollRecordAdapter.this.notifyItemChanged(position);
                                                Util.markDataChanged(context, false);
                                            }

                                            @Override
                                            public void onRecordChangeFailed(String reason) {
                                                // On failure the local flag is left unchanged, and
                                                // only a Snackbar and a log entry result.
                                                Snackbar snackbar = Snackbar
                                                        .make(recyclerView,
                                                                context.getString(R.string.action_failed_str),
                                                                Snackbar.LENGTH_SHORT)
                                                        .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                                            @Override
                                                            public void onDismissed(Snackbar snackbar, int event) {
                                                                super.onDismissed(snackbar, event);
                                                                mainActivity.animateFabIn();
                                                            }
                                                        });
                                                snackbar.show();

                                                mainActivity.animateFabOut();
                                                LogUtil.logDebug(reason);
                                            }
                                        });
                                break;
                            default:
                                // Unknown menu ids are not consumed, so other handlers can see
                                // them.
                                return false;
                        }
                        return true;
                    }
                    // A section entry has no record, so nothing is consumed.
                    return false;
                }
            });
        }
        return viewHolder;
    }

    private void openUrl(LocalRecord localRecord, String url, boolean autoSubmit) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        if (!(url.contains("http://") || url.contains("https://") || url.contains("ftp://"))) {
            url = "https://" + url;
        }
        browserIntent.setData(Uri.parse(url));
        // The page opens, and the login helpers below run, only when some activity can handle the
        // view intent.
        if (Util.isIntentHandled((Activity) context, browserIntent)) {
            context.startActivity(browserIntent);

            AppSettingModel model = BaroloApplication.getInstance().appSettings;
            // With app autofill off and autoSubmit on, a floating bubble appears over the browser
            // showing the username and a masked password. With autoSubmit off, only the page
            // opens.
            if (!model.isAppsAutoFill() && autoSubmit) {
                String username = Util.getLocalLoginField(context, localRecord, Constants.LOGIN_FIELD_TYPE.USERNAME);
                final String pass = Util.getLocalLoginField(context, localRecord, Constants.LOGIN_FIELD_TYPE.PASSWORD);
                // The favicon below is looked up by the record's URL field, not by the URL that
                // was actually opened.
                String loginUrl = Util.getLocalLoginField(context, localRecord, Constants.LOGIN_FIELD_TYPE.URL);
                final BubbleLayout bubbles = (BubbleLayout) LayoutInflater.from(context).inflate(R.layout.web_login_bubble, null);
                AppCompatImageView iconView = (AppCompatImageView) bubbles.findViewById(R.id.web_login_icon);
                final LinearLayout container = (LinearLayout) bubbles.findViewById(R.id.web_login_container);
                final LinearLayout subcontainer = (LinearLayout) bubbles.findViewById(R.id.web_login_data_container);
                AppCompatTextView usernameText = (AppCompatTextView) bubbles.findViewById(R.id.web_login_username);
                AppCompatTextView passwordText = (AppCompatTextView) bubbles.findViewById(R.id.web_login_password);
                usernameText.setText(username);
                passwordText.setText("••••••••••");
                AppCompatImageView usernameCopy = (AppCompatImageView) bubbles.findViewById(R.id.copy_username);
                AppCompatImageView passwordCopy = (AppCompatImageView) bubbles.findViewById(R.id.copy_password);
                // The raw values are carried in the copy icons' tags, so the one shared copy
                // listener needs only the view that was clicked.
                usernameCopy.setTag(username);
                passwordCopy.setTag(pass);

                View.OnClickListener copyListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            // Copies the tag text to the clipboard. The toast names the username
                            // or the password, chosen by the clicked view's id.
                            ClipData clip = ClipData.newPlainText("text", v.getTag().toString());
                            BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(clip);
                            Toast.makeText(context, String.format(
                                    context.getString(R.string.clipboard_msg)
                                    , v.getId() == R.id.copy_username ?
                                            context.getString(R.string.username_str) :
                                            context.getString(R.string.password_str)), Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                usernameCopy.setOnClickListener(copyListener);
                passwordCopy.setOnClickListener(copyListener);
                passwordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final AppCompatTextView textView = (AppCompatTextView) v;
                        // A tap while the password is already revealed is ignored, so repeated
                        // taps cannot stack extra restore callbacks.
                        if (!textView.getText().toString().equals("••••••••••"))
                            return;
                        textView.setText(pass);
                        // The password is masked again after 3.5 seconds.
                        textView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("••••••••••");
                            }
                        }, 3500);
                    }
                });

                // A tap on the bubble shows or hides the panel holding the username and password.
                bubbles.setOnBubbleClickListener(new BubbleLayout.OnBubbleClickListener() {
                    @Override
                    public void onBubbleClick(BubbleLayout v) {
                        View child = v.findViewById(R.id.web_login_data_container);
                        if (child != null) {
                            if (child.getVisibility() == View.GONE) {
                                child.setVisibility(View.VISIBLE);
                            } else {
                                child.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // On each touch the layout is mirrored to match the side of the screen the bubble
                // is on, and then the event goes to the bubble itself.
                bubbles.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int[] pos = new int[2];
                        bubbles.getLocationOnScreen(pos);
                        // Left half: when the data container comes first, the outer children are
                        // reversed. The inner row is reversed as well unless the icon already
                        // leads it.
                        if ((pos[0] + (bubbles.getWidth() / 2)) < Util.getScreenWidth((Activity) context) / 2) {
                            if (container.getChildAt(0).getId() == R.id.web_login_data_container) {
                                List<View> containerList = new ArrayList<>();
                                for (int i = 0; i < container.getChildCount(); ++i) {
                                    containerList.add(container.getChildAt(i));
                                }
                                container.removeAllViews();
                                for (int i = containerList.size() - 1; i >= 0; i--) {
                                    container.addView(containerList.get(i));
                                }
                                if (subcontainer.getChildAt(0).getId() != R.id.web_login_icon) {
                                    containerList = new ArrayList<>();
                                    for (int i = 0; i < subcontainer.getChildCount(); ++i) {
                                        containerList.add(subcontainer.getChildAt(i));
                                    }
                                    subcontainer.removeAllViews();
                                    for (int i = containerList.size() - 1; i >= 0; i--) {
                                        subcontainer.addView(containerList.get(i));
                                    }
                                }
                            }
                        } else {
                            // Right half: when the data container is second, the outer children
                            // are reversed. The inner row is reversed as well when the icon leads
                            // it.
                            if (container.getChildAt(1).getId() == R.id.web_login_data_container) {
                                List<View> containerList = new ArrayList<>();
                                for (int i = 0; i < container.getChildCount(); ++i) {
                                    containerList.add(container.getChildAt(i));
                                }
                                container.removeAllViews();
                                for (int i = containerList.size() - 1; i >= 0; i--) {
                                    container.addView(containerList.get(i));
                                }
                                if (subcontainer.getChildAt(0).getId() == R.id.web_login_icon) {
                                    containerList = new ArrayList<>();
                                    for (int i = 0; i < subcontainer.getChildCount(); ++i) {
                                        containerList.add(subcontainer.getChildAt(i));
                                    }
                                    subcontainer.removeAllViews();
                                    for (int i = containerList.size() - 1; i >= 0; i--) {
                                        subcontainer.addView(containerList.get(i));
                                    }
                                }
                            }
                        }
                        // The bubble's own onTouchEvent handles the event, and its result is
                        // returned.
                        return bubbles.onTouchEvent(event);
                    }
                });


                int iconSize = SizeHelper.dpToPx(24, context);

                String iconLocation = Util.getFavIconPath(loginUrl, context);
                // With no cached favicon path, a default globe drawable is shown. Otherwise
                // Picasso loads the file scaled to 24dp.
                if (iconLocation == null) {
                    iconView.setBackgroundResource(R.drawable.default_earth);
                } else {
                    Picasso.with(context).load(new File(iconLocation))
                            .resize(iconSize, iconSize).into(iconView, null);
                }

                // The bubble snaps to the screen edge and is added 64dp above the vertical centre
                // of the screen.
                bubbles.setShouldStickToWall(true);

                BaroloApplication.getInstance().bubblesManager.addBubble(bubbles, Util.getScreenHeight((Activity) context) / 2 - SizeHelper.dpToPx(64, context));
                Toast.makeText(context, context.getString(R.string.floating_bubble_password_hint), Toast.LENGTH_SHORT).show();
            } else if (model.isAppsAutoFill() && autoSubmit) {
                // With app autofill on, only the record id is saved under RECORD_ID in the PREFS
                // file, and no bubble is shown.
                preferences.edit().putInt("RECORD_ID", localRecord.getItemId()).apply();

            }
        }
    }

    private void openInBrowser(MainActivity mainActivity, int recordId, String targetUrl) {
        // A null URL does nothing.
        if (targetUrl != null) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("OPEN_BROWSER_URL", targetUrl);
            intent.putExtra("OPEN_BROWSER_RECORDID", recordId);
            // The browser is started in the current task so the result reaches MainActivity.
            mainActivity.startActivityForResult(intent, 140);
        }
    }

    /**
     * Bind the underlying data to view
     *
     * @param holder   The viewHolder
     * @param position The adapter position
     */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String contentStr;
        LocalRecord record;
        switch (holder.getItemViewType()) {
            case 1:
                SectionViewHolder crv = (SectionViewHolder) holder;
                contentStr = items.get(position).title;
                crv.sectionTitle.setText(contentStr);
                break;
            case 2:
                RecordViewHolder rcvh = (RecordViewHolder) holder;
                record = items.get(position).record;

                contentStr = record.getTitleName();
                rcvh.titleView.setText(contentStr);

                if (record.getAttachments() != null && record.getAttachments().size() > 0)
                    rcvh.attachmentIcon.setVisibility(View.VISIBLE);
                else
                    rcvh.attachmentIcon.setVisibility(View.GONE);

                if (record.isFavorite())
                    rcvh.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, starIcon, null);
                else
                    rcvh.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

                // A new PopupMenu is built on every bind, anchored to the title. The inflater
                // taken from the first menu is cached and reused for all later menus.
                PopupMenu pm = new PopupMenu(context, rcvh.titleView, Gravity.CENTER);
                if (menuInflater == null) {
                    menuInflater = pm.getMenuInflater();
                }
                menuInflater.inflate(R.menu.record_actions_context_menu, pm.getMenu());
                // The auto-login entry is visible only for type id 17. It is set explicitly in
                // both branches because the menu is built fresh each time.
                if (record.getTypeId() != 17)
                    pm.getMenu().findItem(R.id.cm_action_auto_login).setVisible(false);
                else
                    pm.getMenu().findItem(R.id.cm_action_auto_login).setVisible(true);
                rcvh.popupMenu = pm;
                // The holder itself handles the menu clicks and passes them to its menu listener
                // with its current adapter position.
                rcvh.popupMenu.setOnMenuItemClickListener(rcvh);

                // A record whose type id is missing from typeMap is previewed with the type stored
                // under id 1. If that type is also missing, the preview and icon are not bound
                // again.
                if (typeMap.containsKey(record.getTypeId())) {
                    bindFieldValue(typeMap.get(record.getTypeId()), record, rcvh);
                } else {
                    LocalType type = typeMap.get(1);
                    if (type != null)
                        bindFieldValue(type, record, rcvh);
                }
                // A row bound at a higher position than the previous one slides in from the
                // bottom, and any other row slides in from the top.
                Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.list_top_from_bottom : R.anim.list_bottom_from_top);
                rcvh.itemView.startAnimation(animation);
                lastPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing the animation keeps a recycled view from carrying a running animation into its
        // next bind.
        holder.itemView.clearAnimation();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Remove all the items from the adapter
     */

    public final void clearItems() {
        // An already empty list sends no notification.
        int oldSize = getItemCount();
        if (oldSize > 0) {
            items.clear();
            notifyItemRangeRemoved(0, oldSize);
        }
    }

    /**
     * Update the adapter items, notifying the RecyclerView
     * using the notification that best suitable according the operation type
     * This way of updating ensures smooth transitions and proper animations
     *
     * @param items The list of items to update with
     */

    public final void updateItems(List<LocalRecordOrSection> items) {
        // Remove items that are no longer present in updated list
        try {
            // All three passes depend on LocalRecordOrSection equality through contains and
            // indexOf. Removal walks backwards so the indices still to be visited do not shift.
            for (int i = this.items.size() - 1; i >= 0; i--) {
                LocalRecordOrSection item = this.items.get(i);
                if (!items.contains(item)) {
                    removeItem(i);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // An IndexOutOfBoundsException ends only the current pass. It is logged, and the next
            // pass still runs.
            LogUtil.logVerbose(ex.getMessage());
        }
        // Add new items that were not present before
        try {
            // Each new entry is inserted at its index in the target list, so after this pass every
            // target entry is present, though some may still be out of place.
            int size = items.size();
            for (int i = 0; i < size; i++) {
                LocalRecordOrSection item = items.get(i);
                if (!this.items.contains(item)) {
                    this.items.add(i, item);
                    notifyItemInserted(i);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            LogUtil.logVerbose(ex.getMessage());
        }
        // Finally move the items that are left to their rights positions
        try {
            // Example: current [A,B,C] and new [C,A,D]. Removal drops B, giving [A,C]. Insertion
            // adds D at index 2, giving [A,C,D]. This pass then walks from the end, finds A at 0
            // with target 1, moves it and notifies a move from 0 to 1, which gives [C,A,D].
            for (int i = items.size() - 1; i >= 0; i--) {
                LocalRecordOrSection item = items.get(i);
                int fromPosition = this.items.indexOf(item);
                if (fromPosition >= 0 && fromPosition != i) {
                    // Moving by remove then add keeps the list size the same, and the notification
                    // names both the old index and the new one.
                    this.items.add(i, this.items.remove(fromPosition));
                    notifyItemMoved(fromPosition, i);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            LogUtil.logVerbose(ex.getMessage());
        }
    }

    /**
     * Holds the record row views and passes clicks, long clicks and popup choices to the listeners
     * given at creation. popupMenu is replaced on every bind.
     */
    private final class RecordViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {
        TitleTextView titleView;
        AppCompatImageView iconView;
        AppCompatTextView fieldView;
        RelativeLayout recordContainer;
        AppCompatImageView attachmentIcon;
        PopupMenu popupMenu;
        IMyViewHolderClicks clickListener;
        IMyPopupMenuListenerV2 menuListener;

        RecordViewHolder(View itemView, IMyViewHolderClicks iClick, IMyPopupMenuListenerV2 menuListener) {
            super(itemView);
            this.clickListener = iClick;
            recordContainer = (RelativeLayout) itemView.findViewById(R.id.mv_record_container);
            titleView = (TitleTextView) itemView.findViewById(R.id.mv_record_title);
            fieldView = (AppCompatTextView) itemView.findViewById(R.id.mv_record_field);
            iconView = (AppCompatImageView) itemView.findViewById(R.id.mv_record_icon);
            attachmentIcon = (AppCompatImageView) itemView.findViewById(R.id.mv_record_attachment);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.menuListener = menuListener;
        }

        @Override
        public void onClick(View v) {
            // Passes the adapter position at click time, which may be NO_POSITION during updates.
            this.clickListener.onItemClick(v, this.getAdapterPosition());
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return this.menuListener.onMenuItemSelected(item, this.getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press shows the popup from the latest bind and records a metrics event.
            // Returning true consumes the press, so no click follows it.
            if (popupMenu != null) {
                popupMenu.show();
                MetricsManager.trackEvent("MainViewContextMenu");
            }
            return true;
        }
    }

    /**
     * Holds the title view of a header row. It carries no listeners, so header rows do not react
     * to taps.
     */
    private final class SectionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout sectionContainer;
        CustomAppCompatTextView sectionTitle;

        SectionViewHolder(View itemView) {
            super(itemView);
            sectionContainer = (RelativeLayout) itemView.findViewById(R.id.mv_all_record_container);
            sectionTitle = (CustomAppCompatTextView) itemView.findViewById(R.id.mv_all_record_title);
        }
    }
}
