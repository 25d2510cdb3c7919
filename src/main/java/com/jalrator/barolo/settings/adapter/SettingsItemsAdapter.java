/*
 * Shows a mixed list of category headers and setting rows in a RecyclerView and turns taps on
 * those rows into actions. Rows are identified only by their absolute adapter position, with
 * header rows counted too. The same numbers choose which stored value a switch shows in
 * onBindViewHolder and which action runs in the click and switch callbacks built in
 * onCreateViewHolder. Row taps open a settings screen, a SettingsFactory dialog, or the paid
 * backup and restore flows behind a storage permission check. Switch taps write values to the
 * application's appSettings. The hosting Context must be an Activity, and for some rows it must be
 * the SettingsActivity itself.
 */
package com.jalrator.barolo.settings.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ajalt.reprint.core.Reprint;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.SettingsActivity;
import com.jalrator.barolo.settings.SettingsFactory;
import com.jalrator.barolo.settings.activity.AccountSettingsActivity;
import com.jalrator.barolo.settings.activity.BrowserSettingsActivity;
import com.jalrator.barolo.settings.activity.SettingsAboutActivity;
import com.jalrator.barolo.settings.activity.SettingsChangePasswordActivity;
import com.jalrator.barolo.settings.activity.SettingsDeletedItemsActivity;
import com.jalrator.barolo.settings.activity.SettingsGetHelpActivity;
import com.jalrator.barolo.settings.activity.SettingsGroupViewActivity;
import com.jalrator.barolo.settings.activity.SettingsSyncActivity;
import com.jalrator.barolo.settings.activity.SettingsTypeViewActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.settings.model.SettingCategory;
import com.jalrator.barolo.settings.model.SettingItem;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMySwitchCompatChange;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.SizeHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.hockeyapp.android.metrics.MetricsManager;

import com.nbsp.materialfilepicker.MaterialFilePicker;

public class SettingsItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = SettingsItemsAdapter.class.getSimpleName();

    /**
     * Used for resources, dialogs and broadcasts, and cast to Activity for permission checks, the
     * file picker and the accessibility intent check. It is also cast to SettingsActivity when
     * rows 15 and 20 set resume flags.
     */
    Context context;
    /**
     * Holds SettingCategory headers and SettingItem rows mixed together, and is read by position.
     * Other code holds the same list reference, and addItem changes it in place.
     */
    private ArrayList<Object> items;

    /**
     * Built once in the constructor and shown each time a manual backup is confirmed. It cannot be
     * cancelled, so only its OK button closes it.
     */
    AlertDialog backupDialog;

    /**
     * Anchors the snackbar shown when the backup or restore storage permission is denied.
     */
    final CoordinatorLayout coordinatorLayout;

    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder treats every value other than
     * VIEW_TYPE_ITEM as a category header.
     */
    private final int VIEW_TYPE_CATEGORY = 0;
    private final int VIEW_TYPE_ITEM = 1;

    public SettingsItemsAdapter(Context context, ArrayList<Object> items, CoordinatorLayout coordinatorLayout) {
        this.context = context;
        this.items = items;

        // Built up front so the backup confirmation inside the permission callback only has to
        // show it. The positive button does nothing but dismiss.
        backupDialog = Util.createAlertDialog(this.context, this.context.getString(R.string.manual_backup_confirm_title),
                        this.context.getString(R.string.manual_backup_confirm_msg),
                        this.context.getString(R.string.ok_str), null, (di, which) -> {
                            di.dismiss();
                        }, null, true, false);
        backupDialog.setCancelable(false);

        this.coordinatorLayout = coordinatorLayout;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a SettingCategory is treated as a setting row, and onBindViewHolder
        // then casts it to SettingItem.
        if (items.get(position) instanceof SettingCategory )
            return VIEW_TYPE_CATEGORY;
        else
            return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.setting_item, parent, false);

            // The click callback gets the holder's current adapter position. Positions 17 and 16
            // run the restore and backup flows, and other positions map to a screen or a factory
            // dialog.
            return new ItemViewHolder(view, (v, position) -> {
                if (getItemViewType(position) == VIEW_TYPE_ITEM) {
                    // Restore: paid accounts only, and it needs read access to external storage
                    // before the file picker opens.
                    if (position == 17) {
                        if (Util.isPaidAccount()) {
                            // Dexter asks for the permission if needed and reports the result
                            // through the listener below.
                            Dexter.withActivity((Activity) context)
                                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            // The picker starts in the backups folder under
                                            // external storage root. It reports the chosen file to
                                            // the hosting activity under request code 137, so that
                                            // activity's result handling must match this number.
                                            MaterialFilePicker picker = new MaterialFilePicker()
                                                    .withActivity((Activity) context)
                                                    .withRootPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/backups/")
                                                    .withRequestCode(137);
                                            // Only file names ending in .msim or .msib can be
                                            // picked; the regex anchors the extension at the end
                                            // of the name.
                                            picker.withFilter(Pattern.compile(".*\\.(msim|msib)$"));
                                            picker.start();
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            // A duration of 0 is Snackbar.LENGTH_LONG. Its action
                                            // button opens the app's system settings page, where
                                            // the user can grant the permission by hand.
                                            final Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                                    R.string.rationale_wes, 0);

                                            snackbar.setActionTextColor(context.getResources().getColor(R.color.colorAccent));
                                            snackbar.setAction(R.string.settings_str, view -> {
                                                Util.openAppSettings();

                                                snackbar.dismiss();
                                            });
                                            snackbar.show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                                       PermissionToken token) {
                                            // Continues straight to the system prompt without
                                            // showing any rationale of its own.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                        else {
                            Util.showProFeatureWarning(this.context, Constants.Pro_Feature.restore, true);
                        }
                    }
                    else if (position == 16) {
                        // Backup: paid accounts only, and it needs write access to external
                        // storage.
                        if (Util.isPaidAccount()) {
                            Dexter.withActivity((Activity) context)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            // Asks the user to confirm before anything is written.
                                            // Cancel only closes the prompt.
                                            AlertDialog dialog = Util.createAlertDialog(context,
                                                    context.getString(R.string.manual_backup_prompt_title),
                                                    context.getString(R.string.manual_backup_prompt_msg),
                                                    context.getString(R.string.yes_str), context.getString(R.string.cancel_str),
                                                    (di, which) -> {
                                                        di.dismiss();

                                                        // Schedules the backup, then shows backupDialog to
                                                        // tell the user about it, and then records a metrics
                                                        // event.
                                                        Util.scheduleBackup(context, true);

                                                        if (backupDialog != null) {
                                                            backupDialog.show();
                                                        }

                                                        MetricsManager.trackEvent("SettingsMakeBackup");
                                                    }, (di, which) -> {
                                                        di.dismiss();
                                                    }, true, false);

                                            dialog.show();
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            final Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                                    R.string.rationale_wes, 0);

                                            snackbar.setActionTextColor(context.getResources().getColor(R.color.colorAccent));
                                            snackbar.setAction(R.string.settings_str, view -> {
                                                Util.openAppSettings();

                                                snackbar.dismiss();
                                            });
                                            snackbar.show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                                       PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        } else {
                            Util.showProFeatureWarning(this.context, Constants.Pro_Feature.backup, true);
                        }
                    } else {
                        // Any other row opens an activity if its position appears in the switch
                        // below. Otherwise it asks SettingsFactory for a dialog for that position.
                        SettingsFactory factory = SettingsFactory.getInstance(context);
                        Intent intent = null;

                        // The case numbers are absolute positions in items, so they change if rows
                        // are added or removed ahead of them.
                        switch (position) {
                            case 1:
                                intent = new Intent(factory.activity, AccountSettingsActivity.class);
                                break;

                            case 2:
                                MetricsManager.trackEvent("SettingsChangePasswordTapped");
                                intent = new Intent(factory.activity, SettingsChangePasswordActivity.class);
                                break;

                            case 11:
                                intent = new Intent(factory.activity, SettingsDeletedItemsActivity.class);
                                break;

                            case 12:
                                intent = new Intent(factory.activity, SettingsGroupViewActivity.class);
                                break;

                            case 13:
                                intent = new Intent(factory.activity, SettingsTypeViewActivity.class);
                                break;

                            case 15:
                                intent = new Intent(factory.activity, SettingsSyncActivity.class);
                                break;

                            case 19:
                                intent = new Intent(factory.activity, BrowserSettingsActivity.class);
                                break;

                            case 22:
                                intent = new Intent(factory.activity, SettingsGetHelpActivity.class);
                                break;

                            case 23:
                                intent = new Intent(factory.activity, SettingsAboutActivity.class);
                                break;
                        }

                        if (intent != null) {
                            // Sync settings can change what this list shows, so SettingsActivity
                            // is told to refresh when it resumes.
                            if (position == 15) {
                                ((SettingsActivity) context).refreshOnResume = true;
                            }

                            context.startActivity(intent);
                        }
                        else {
                            // Picker-style settings are edited in a factory dialog. When the
                            // dialog is dismissed, the row is rebound so onBindViewHolder shows
                            // the new value in its description.
                            AlertDialog dialog = SettingsFactory.getInstance(context).createDialog(position, null);

                            if (dialog != null) {
                                dialog.show();
                                dialog.setOnDismissListener(di -> {
                                    notifyItemChanged(position);
                                });
                            }
                        }
                    }
                }
            }, (s, checked, position) -> {
                items.get(position);

                // The factory dialog comes first. The position-based switch handling below runs
                // only when the factory returns null for this position.
                AlertDialog dialog = SettingsFactory.getInstance(this.context).createDialog(position, s);

                if (dialog != null) {
                    dialog.show();
                }
                else if (position == 7) {
                    // Hide sensitive data

                    MetricsManager.trackEvent("SettingsHideSensitiveDataToggled");

                    // The new value is saved first, then the SYNC broadcast with
                    // MUST_UPDATE_RECORDS lets receivers reload records under the new hiding rule.
                    // This is a global broadcast, not a local one.
                    BaroloApplication.getInstance().appSettings.setHideSensitiveData(checked);

                    Intent intent = new Intent("com.jalrator.barolo.action.SYNC");
                    intent.putExtra("MUST_UPDATE_RECORDS", true);
                    this.context.sendBroadcast(intent);
                }
                else if (position == 8) {
                    // Recent apps menu

                    MetricsManager.trackEvent("SettingsRecentAppsMenu");

                    BaroloApplication.getInstance().appSettings.setRecentAppsMenu(checked);
                }
                else if (position == 9) {
                    // Notification bar

                    MetricsManager.trackEvent("SettingsNotificationBar");

                    // The notification is added or removed right away, and then the preference is
                    // saved so that later binds show the same state.
                    if (checked) {
                        // Add Barolo Notification to the NotificationBar
                        Util.showNotification(this.context.getApplicationContext());
                    }
                    else {
                        Util.cancelNotification(this.context.getApplicationContext());
                    }

                    BaroloApplication.getInstance().appSettings.setShowInNotifications(checked);
                }
                else if (position == 20) {
                    // Apps auto-login needs a paid account, the draw-over-other-apps permission
                    // when turning it on, and an enabled accessibility service.
                    if (Util.isPaidAccount()) {
                        // Without overlay permission nothing is saved. The user is sent to overlay
                        // settings, or taps "not now" and the switch is turned back off.
                        if (checked && !Util.canDrawOverlays(context)) {
                            // Overlay permission is required first
                            AlertDialog overlayAlert = Util.createAlertDialog(context,
                                        context.getString(R.string.permission_title),
                                        String.format(context.getString(R.string.rationale_overlay), "Apps Auto-login"),
                                        context.getString(R.string.settings_str),
                                        context.getString(R.string.not_now_str), (di, which) -> {
                                            Util.openOverlaySettings();
                                            di.dismiss();
                                        }, (di, which) -> {
                                            s.setChecked(false);
                                            di.dismiss();
                                        }, true, true);

                            overlayAlert.setCancelable(false);
                            overlayAlert.setCanceledOnTouchOutside(false);

                            overlayAlert.show();
                        }
                        else {
                            MetricsManager.trackEvent(checked ? "SettingsEnableAppsAutoLogin" : "SettingsDisableAppsAutoLogin");

                            // The setting is saved before the accessibility check below.
                            // Cancelling that dialog only turns the switch back off; it does not
                            // save false again.
                            BaroloApplication.getInstance().appSettings.setAppsAutoFill(checked);

                            // While the accessibility service is off, onBindViewHolder shows row
                            // 20 as unchecked, whatever the saved value is.
                            if (checked && !Util.isAccessibilityServiceEnabled(context)) {
                                AlertDialog alert = Util.createAlertDialog(context,
                                            context.getString(R.string.accessibility_service_name),
                                            context.getString(R.string.app_autofill_desc),
                                            context.getString(R.string.go_settings_str),
                                            context.getString(R.string.cancel_str), (di, which) -> {
                                                ((SettingsActivity) context).checkOnResume = true;
                                                // checkOnResume lets SettingsActivity check the
                                                // service again after returning. The intent is
                                                // started only if some activity can handle it.
                                                Intent intentSettings = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                                if (Util.isIntentHandled((Activity) context, intentSettings)) {
                                                    context.startActivity(intentSettings);
                                                }

                                                di.dismiss();
                                            }, (di, which) -> {
                                                s.setChecked(false);
                                                di.dismiss();
                                            }, true, false);

                                alert.setCancelable(false);
                                alert.setCanceledOnTouchOutside(false);

                                alert.show();

                            }
                            else {
                                // Turning the feature off also sends the local DISABLE_AUTO_LOGIN
                                // broadcast, but only on Android N and later.
                                if (!checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("DISABLE_AUTO_LOGIN"));
                                }
                            }
                        }
                    }
                    else {
                        // Free accounts cannot keep the feature on. The switch is reset and false
                        // is saved, so the stored state and the view stay in step.
                        Util.showProFeatureWarning(this.context, Constants.Pro_Feature.auto_login, true);
                        s.setChecked(false);

                        BaroloApplication.getInstance().appSettings.setAppsAutoFill(false);
                        MetricsManager.trackEvent("SettingsDisableAppsAutoLogin");
                    }
                }
            });
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.setting_category, parent, false);

            return new CategoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            SettingItem item = (SettingItem) items.get(position);

            // The theme's selectable background is read from the item's styled attributes, falling
            // back to 0 if it is missing. The TypedArray is recycled once the id has been read.
            int attrs[] = new int[] { R.attr.selectableItemBackground };
            TypedArray ta = context.obtainStyledAttributes(attrs);
            int resId = ta.getResourceId(0, 0);
            itemHolder.container.setBackgroundResource(resId);
            // Padding is set after the background, because assigning a background can replace the
            // view's padding.
            itemHolder.container.setPadding(SizeHelper.dpToPx(16f, context),
                    SizeHelper.dpToPx(8f, context),
                    SizeHelper.dpToPx(16f, context),
                    SizeHelper.dpToPx(8f, context));
            ta.recycle();

            // Holders are reused, so alpha is reset here. Otherwise a row dimmed as a disabled row
            // 4 would stay half-transparent when its holder is reused for another row.
            itemHolder.title.setAlpha(1.0f);
            itemHolder.description.setAlpha(1.0f);
            itemHolder.activeSwitch.setAlpha(1.0f);

            // item.checked marks a row that carries a switch. Such rows take input through the
            // switch, and the container stops taking clicks.
            if (item.checked) {
                itemHolder.container.setClickable(false);
                itemHolder.container.setEnabled(false);
                // The switch's shown state is read from appSettings by position, and any position
                // not listed shows as off. Row 4 also needs fingerprint hardware and an enrolled
                // fingerprint, so a saved true still shows as off on a device without them.
                itemHolder.activeSwitch.setVisibility(View.VISIBLE);

                // Switches settings
                itemHolder.activeSwitch.setChecked(
                    position == 4 ? BaroloApplication.getInstance().appSettings.isFingerPrintEnabled() && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered() :
                    position == 7 ? BaroloApplication.getInstance().appSettings.getHideSensitiveData() :
                    position == 8 ? BaroloApplication.getInstance().appSettings.isRecentAppsMenu() :
                    position == 9 ? BaroloApplication.getInstance().appSettings.isShowInNotifications() :
                    position == 20 ? BaroloApplication.getInstance().appSettings.isAppsAutoFill() && Util.isAccessibilityServiceEnabled(context) : false);

                // Only row 4 can be disabled, and only without fingerprint hardware. A disabled row
                // is dimmed to half alpha.
                boolean enabled = position == 4 ? Reprint.isHardwarePresent() : true;

                itemHolder.activeSwitch.setEnabled(enabled);
                itemHolder.activeSwitch.setClickable(enabled);

                if (!enabled) {
                    itemHolder.title.setAlpha(0.5f);
                    itemHolder.description.setAlpha(0.5f);
                    itemHolder.activeSwitch.setAlpha(0.5f);
                }
            } else {
                itemHolder.activeSwitch.setVisibility(View.GONE);
                itemHolder.container.setClickable(true);
                itemHolder.container.setEnabled(true);
            }

            itemHolder.title.setText(item.title);

            // subtitle must not be null here. An empty subtitle hides the description line,
            // although cases 5, 6 and 15 below may fill in its text again.
            if (item.subtitle.length() > 0) {
                itemHolder.description.setVisibility(View.VISIBLE);
                itemHolder.description.setText(item.subtitle);
            } else {
                itemHolder.description.setVisibility(View.GONE);
            }

            // These rows replace the static subtitle with the current setting value. Each value is
            // read from appSettings as an index into a string array resource.
            if (item.title != null) {
                switch (position) {
                    case 5: {
                        String strings[] = BaroloApplication.getInstance()
                                .getResources().getStringArray(R.array.AUTO_LOCK_LIST);
                        String val = strings[BaroloApplication.getInstance().appSettings.getAutoLockDelay()]
                                .toLowerCase();
                        // The stored delay is an index. For example, if Constants.timeoutOptions
                        // has six entries, index 5 shows the never-lock text. Index 2 puts
                        // strings[2], lowercased, into the subtitle's format placeholder.
                        int timeoutIndex = BaroloApplication.getInstance().appSettings.getAutoLockDelay();

                        // Never lock
                        if (timeoutIndex == Constants.timeoutOptions.length - 1) {
                            itemHolder.description.setText(context.getString(R.string.never_lock_description));
                        } else {
                            // Here the subtitle acts as a format string with one placeholder. The
                            // lookup into strings above runs even for the never-lock index, so
                            // that index must also fit AUTO_LOCK_LIST.
                            itemHolder.description.setText(String.format(item.subtitle, val));
                        }
                    }
                    break;

                    case 6: {
                        String strings[] = BaroloApplication.getInstance().getResources()
                                .getStringArray(R.array.SELF_DESTRUCT_ATTEMPTS_LIST);

                        // The stored attempt count is used directly as an index into
                        // SELF_DESTRUCT_ATTEMPTS_LIST.
                        String val = strings[BaroloApplication.getInstance().appSettings.getSelfDestructAttempt()];
                        itemHolder.description.setText(val);
                    }
                    break;

                    // Sync Type
                    case 15: {
                        String strings[] = BaroloApplication.getInstance().getResources()
                                .getStringArray(R.array.sync_options_strings);

                        // Cloud, Wi-Fi and Dropbox sync map to the first three entries of
                        // sync_options_strings.
                        switch (BaroloApplication.getInstance().appSettings.getSyncSetting()) {
                            case CLOUD_SYNC:
                                itemHolder.description.setText(strings[0]);
                                break;

                            case WIFI_SYNC:
                                itemHolder.description.setText(strings[1]);
                                break;

                            case DROPBOX_SYNC:
                                itemHolder.description.setText(strings[2]);
                                break;

                            // Any other sync value uses the fourth entry, so the array needs at
                            // least four strings.
                            default:
                                itemHolder.description.setText(strings[3]);
                                break;
                        }
                    }
                    break;
                }
            }
        }
        else {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            SettingCategory category = (SettingCategory) items.get(position);

            // Header rows show only their name, passed through Util.formatCategoryTitle.
            categoryHolder.title.setText(Util.formatCategoryTitle(category.name));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Setting rows use one listener for both the row container and the switch, and send each tap
     * to one of two callbacks from the adapter.
     */
    private static final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout container;
        public AppCompatTextView title;
        public AppCompatTextView description;
        public SwitchCompat activeSwitch;

        /**
         * Callbacks built in onCreateViewHolder; the holder passes only the view, the position
         * and, for switches, the checked state.
         */
        IMyViewHolderClicks clicks;
        IMySwitchCompatChange switchListener;

        ItemViewHolder(View view, IMyViewHolderClicks clicks, IMySwitchCompatChange switchListener) {
            super(view);

            this.clicks = clicks;
            this.switchListener = switchListener;

            container = (LinearLayout) view.findViewById(R.id.setting_item_container);
            container.setOnClickListener(this);

            title = (AppCompatTextView) view.findViewById(R.id.setting_item_title);
            description = (AppCompatTextView) view.findViewById(R.id.setting_item_description);
            activeSwitch = (SwitchCompat) view.findViewById(R.id.setting_item_active);
            // An OnClickListener fires only on user taps, so the setChecked calls in
            // onBindViewHolder do not reach the switch callback.
            activeSwitch.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The switch is told apart from the container by its view id.
            if (view.getId() == R.id.setting_item_active) {
                CompoundButton activeSwitch = (CompoundButton) view;

                // When the click arrives, isChecked already holds the new state after the toggle.
                // The callback may set it back, for example when the user cancels a permission
                // dialog.
                switchListener.onSwitchChanged(activeSwitch,
                                               activeSwitch.isChecked(),
                                               getAdapterPosition());
            } else {
                // Row taps report the holder's current adapter position, which is what the
                // adapter's position checks compare against.
                clicks.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Header rows only bind a title and have no click handling.
     */
    private static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView title;

        CategoryViewHolder(View view) {
            super(view);

            container = (LinearLayout) view.findViewById(R.id.setting_category_container);

            title = (TextView) view.findViewById(R.id.setting_category_title);
        }
    }

    /**
     * Inserts into the shared list and notifies only that slot. Rows after it shift by one, and
     * because binding and actions are keyed by position, each later row then gets the behavior of
     * the next number up.
     */
    public void addItem(Object item, int position) {
        this.items.add(position, item);

        notifyItemInserted(position);
    }
}
