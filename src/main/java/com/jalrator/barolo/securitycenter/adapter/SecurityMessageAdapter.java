/*
 * Runs the expandable list inside a security center tab: each parent row is a RecordParent
 * category and each child row is a LocalRecord. Each record is decrypted when its row is bound, to
 * get its title and count its password fields. Child rows report clicks through an
 * IMyViewHolderParentClicks callback created in onCreateChildViewHolder. That callback finds the
 * tapped record from the parent and child positions, then toggles its ignored state, opens a
 * browser on its login URL, or opens its detail screen. The context must be a
 * SecurityCenterActivity, which supplies loginUrls and trackRecord and starts the activities that
 * return results. Record types are loaded once at construction into a map keyed by item id.
 */
package com.jalrator.barolo.securitycenter.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.model.RecordParent;
import com.jalrator.barolo.securitycenter.SecurityCenterActivity;
import com.jalrator.barolo.securitycenter.fragment.SecurityCenterTabFragment;
import com.jalrator.barolo.securitycenter.model.LoginUrl;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderParentClicks;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import net.hockeyapp.android.metrics.MetricsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityMessageAdapter extends ExpandableRecyclerAdapter {

    private static final String TAG = "SecurityMessageAdapter";
    /**
     * Height in pixels of a visible category row, converted from 48 dp once. Empty categories get
     * height zero instead.
     */
    private int categoryHeight;
    private SecurityCenterTabFragment fragment;
    private RecyclerView recyclerView;
    Context context;
    SecurityCenterActivity activity;
    LayoutInflater inflater;
    /**
     * Private "PREFS" file. It holds the CHANGE_PASSWORD_WARNING_SHOW flag that decides whether
     * the change-password dialog appears.
     */
    SharedPreferences prefs;
    LocalRecordRepo recordRepo;
    /**
     * Filled once by loadLocalTypes and read with each record's type id during binding. A type id
     * with no entry gives null.
     */
    private Map<Integer, LocalType> localTypes = new HashMap<>();

    public SecurityMessageAdapter(Context context, SecurityCenterTabFragment fragment, RecyclerView recyclerView, List<? extends ParentListItem> groups) {
        super(groups);
        this.context = context;
        // Throws ClassCastException unless the context is a SecurityCenterActivity.
        this.activity = (SecurityCenterActivity) context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
        this.categoryHeight = SizeHelper.dpToPx(48, context);
        prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        recordRepo = new LocalRecordRepo();
        // Must run before any row is bound, because onBindChildViewHolder reads localTypes.
        loadLocalTypes();
    }

    private void loadLocalTypes() {
        LocalTypeRepo repo = new LocalTypeRepo();
        // Each returned type is stored under its item id. A later type with the same id replaces
        // an earlier one.
        List<LocalType> tmpTypes = repo.getTypes(true);
        for (LocalType lt : tmpTypes) {
            localTypes.put(lt.getItemId(), lt);
        }
    }

    @Override
    public final ParentSecurityMessageHolder onCreateParentViewHolder(ViewGroup parent) {
        // The parent is passed only so layout params apply; attachToRoot is false, so the
        // RecyclerView adds the view itself.
        View item = inflater.inflate(R.layout.security_message_category, parent, false);
        return new ParentSecurityMessageHolder(item);
    }

    @Override
    public final ChildSecurityMessageHolder onCreateChildViewHolder(ViewGroup parent) {
        final View itemView = inflater.inflate(R.layout.security_message, parent, false);
        return new ChildSecurityMessageHolder(itemView, new IMyViewHolderParentClicks() {
            @Override
            public void onParentItemClick(View v, int parentPosition, int childPosition) {
                // A holder that is no longer in the adapter reports NO_POSITION, and the click is
                // dropped.
                if (parentPosition == RecyclerView.NO_POSITION)
                    return;
                // Assumes every parent item is a RecordParent; any other ParentListItem type
                // throws ClassCastException here.
                RecordParent recordParent = (RecordParent) getParentItemList().get(parentPosition);
                final LocalRecord localRecord;
                // The range check rejects a stale child index or NO_POSITION (-1). For example,
                // childPosition 3 with two records yields null, and the click does nothing.
                if (recordParent != null && recordParent.records != null && childPosition >= 0 && childPosition < recordParent.records.size())
                    localRecord = recordParent.records.get(childPosition);
                else
                    localRecord = null;
                if (localRecord != null) {
                    // The holder attaches this callback to exactly three views: the ignore button,
                    // the change-password button and the row container. The final else branch is
                    // therefore the container.
                    if (v.getId() == R.id.security_message_ignore_btn) {
                        MetricsManager.trackEvent("SecurityCenterIgnoreToggled");
                        // The ignore button flips the record's state through toggleRecordIgnored. Only
                        // on success are the two broadcasts sent: the security center sync action,
                        // then the general sync action with MUST_UPDATE_RECORDS true. On failure
                        // nothing happens.
                        recordRepo.toggleRecordIgnored(localRecord.getItemId(), new ILocalRecordRepo.OnChangeRecordCallback() {
                            @Override
                            public void onRecordChanged() {
                                Intent upIntent = new Intent("com.jalrator.barolo.action.SECURITY_CENTER_SYNC");
                                context.sendBroadcast(upIntent);
                                Intent syncBroadcast = new Intent("com.jalrator.barolo.action.SYNC");
                                syncBroadcast.putExtra("MUST_UPDATE_RECORDS", true);
                                context.sendBroadcast(syncBroadcast);
                            }

                            @Override
                            public void onRecordChangeFailed(String log) {

                            }
                        });
                    } else if (v.getId() == R.id.security_message_change_password_btn) {
                        MetricsManager.trackEvent("SecurityCenterChangePasswordTapped");
                        final String url = Util.getLocalLoginField(context, localRecord, Constants.LOGIN_FIELD_TYPE.URL);
                        // Only a URL containing a dot is acted on. For example, "localhost" does
                        // nothing, while "example.com" goes on.
                        if (url != null && url.contains(".")) {
                            // Stays false until the user continues with the checkbox ticked, so
                            // the warning appears on every tap until then.
                            boolean dialogShown = prefs.getBoolean("CHANGE_PASSWORD_WARNING_SHOW", false);
                            final SecurityCenterActivity activity = (SecurityCenterActivity) context;
                            if (!dialogShown) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
                                View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
                                builder.setView(dialogView);

                                final AlertDialog dialog = builder.create();
                                final AppCompatCheckBox box = dialogView.findViewById(R.id.change_password_warning_checkbox);
                                final CustomAppCompatTextView cancel_btn = dialogView.findViewById(R.id.change_password_warning_cancel_btn);
                                final CustomAppCompatTextView continue_btn = dialogView.findViewById(R.id.change_password_warning_continue_btn);
                                cancel_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();//dismiss the dialog
                                    }
                                });
                                continue_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The flag is saved only when the box is ticked.
                                        // Cancelling, or continuing with it unticked, leaves it
                                        // false.
                                        if (box.isChecked())
                                            prefs.edit().putBoolean("CHANGE_PASSWORD_WARNING_SHOW", true).apply();
                                        // Looks up a redirect for the URL's domain in
                                        // activity.loginUrls. If the map is empty, has no entry,
                                        // or the entry's redirectUrl is null or "", the stored URL
                                        // is opened instead.
                                        String host = Util.getDomain(url);
                                        LoginUrl loginUrl = null;
                                        String newUrl =  null;
                                        if (activity.loginUrls.size() > 0) {
                                            loginUrl = activity.loginUrls.get(host);
                                            if (loginUrl != null)
                                                newUrl = loginUrl.redirectUrl;
                                        }
                                        String intentUrl = (newUrl != null && !newUrl.equals("")) ? newUrl : url;
                                        Intent intent = new Intent(context, BrowserActivity.class);
                                        intent.putExtra("OPEN_BROWSER_URL", intentUrl);
                                        intent.putExtra("OPEN_BROWSER_RECORDID", localRecord.getItemId());
                                        // FLAG_ACTIVITY_SINGLE_TOP reuses a BrowserActivity
                                        // already at the top of the task instead of stacking a
                                        // second one.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        // The record is passed to trackRecord before the browser
                                        // starts with request code 141, so the activity holds it
                                        // when the result comes back.
                                        activity.trackRecord(localRecord);
                                        activity.startActivityForResult(intent, 141);
                                        // Dismissed only after the launch, so the dialog's
                                        // captured views stay valid throughout the handler.
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                // Same redirect lookup and launch as the dialog's continue button,
                                // run directly once the warning has been turned off.
                                String host = Util.getDomain(url);
                                LoginUrl loginUrl = null;
                                String newUrl =  null;
                                if (activity.loginUrls.size() > 0) {
                                    loginUrl = activity.loginUrls.get(host);
                                    if (loginUrl != null)
                                        newUrl = loginUrl.redirectUrl;
                                }
                                String intentUrl = (newUrl != null && !newUrl.equals("")) ? newUrl : url;
                                Intent intent = new Intent(context, BrowserActivity.class);
                                intent.putExtra("OPEN_BROWSER_URL", intentUrl);
                                intent.putExtra("OPEN_BROWSER_RECORDID", localRecord.getItemId());
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.trackRecord(localRecord);
                                activity.startActivityForResult(intent, 141);
                            }

                        }
                    } else {
                        // Opens the record's detail screen with SECURITY_CENTER_ITEM_DETAIL set,
                        // using request code 135.
                        Intent intent = new Intent(context, DetailViewActivity.class);
                        intent.putExtra("RECORD_DETAIL_ID", localRecord.getItemId());
                        intent.putExtra("SECURITY_CENTER_ITEM_DETAIL", true);
                        ((Activity) context).startActivityForResult(intent, 135);
                        MetricsManager.trackEvent("SecurityCenterViewDetail");
                    }
                }
            }

        });
    }

    @Override
    public final void onBindParentViewHolder(ParentViewHolder viewHolder, int position, ParentListItem parent) {
        ParentSecurityMessageHolder parentViewHolder = (ParentSecurityMessageHolder) viewHolder;
        RecordParent recordParent = (RecordParent) parent;

        // Whether a category is expanded or collapsed, an empty one gets zero height and GONE, so
        // it takes no space in the list.
        if (recordParent != null) {
            if(recordParent.expanded) {
                if (recordParent.records.size() == 0) {
                    parentViewHolder.mContainer.getLayoutParams().height = 0;
                    parentViewHolder.mContainer.setVisibility(View.GONE);
                } else {
                    parentViewHolder.mContainer.getLayoutParams().height = categoryHeight;
                    parentViewHolder.mContainer.setVisibility(View.VISIBLE);
                }
                // Every expanded category gets this title colour, whether or not it is empty.
                parentViewHolder.mTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark_Light));
            } else {
                if (recordParent.records.size() == 0) {
                    parentViewHolder.mContainer.getLayoutParams().height = 0;
                    parentViewHolder.mContainer.setVisibility(View.GONE);
                } else {
                    parentViewHolder.mContainer.setVisibility(View.VISIBLE);
                    parentViewHolder.mContainer.getLayoutParams().height = categoryHeight;
                    // Collapsed categories that have records get a red title.
                    parentViewHolder.mTitle.setTextColor(context.getResources().getColor(R.color.redColor));
                }
            }

            parentViewHolder.mTitle.setText(recordParent.title);
        }
    }

    @Override
    public final void onBindChildViewHolder(ChildViewHolder viewHolder, int position, Object child) {
        ChildSecurityMessageHolder holder = (ChildSecurityMessageHolder) viewHolder;
        LocalRecord record = (LocalRecord) child;
        // The URL comes from the login URL field, falling back to a custom URL field. The app name
        // is read separately and shown only when there is no URL.
        String url = Util.getLocalLoginField(context, record, Constants.LOGIN_FIELD_TYPE.URL);
        String app = Util.getLocalLoginField(context, record, Constants.LOGIN_FIELD_TYPE.APPNAME);
        if (url == null)
            url = Util.getLocalCustomField(context, record, Constants.FIELD_TYPE.URL);
        // Decrypted on every bind. The same plaintext gives both the password-field count and the
        // title.
        String decd = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(context));
        // If the record's type id is not in localTypes, null is passed as the type.
        int passwordCount = Util.countPasswordFields(decd, localTypes.get(record.getTypeId()));
        String title = LocalRecord.RecordUtil.extractTitle(decd);
        holder.mTitle.setText(title);
        // The button label shows the action that a tap will take, based on the record's current
        // ignored state.
        if (!record.isIgnored())
            holder.mIgnoreBtn.setText(context.getString(R.string.ignore_str));
        else
            holder.mIgnoreBtn.setText(context.getString(R.string.unignore_str));
        // With a URL, the row shows its domain and the change-password button. Without one, the
        // button is hidden and the field shows the app name, or is hidden if there is none.
        if (url != null) {
            holder.mChangePasswordBtn.setVisibility(View.VISIBLE);
            holder.mField.setText(Util.getDomain(url));
            holder.mField.setVisibility(View.VISIBLE);
        } else {
            holder.mChangePasswordBtn.setVisibility(View.GONE);
            if (app == null)
                holder.mField.setVisibility(View.GONE);
            else {
                holder.mField.setText(app);
                holder.mField.setVisibility(View.VISIBLE);
            }
        }


        // The count is formatted into the message_record_password_count string resource.
        holder.mPasswordCount.setText(String.format(context.getString(R.string.message_record_password_count), passwordCount));
        // Uses the same type lookup as the password count, so a missing type gives null here as
        // well.
        Util.setRecordIcon(context, record, localTypes.get(record.getTypeId()), holder.mIcon, false, null);
    }

    /**
     * Child row holder. Its three clickable views all send clicks to one callback, with positions
     * worked out at the moment of the click.
     */
    class ChildSecurityMessageHolder extends ChildViewHolder implements View.OnClickListener {
        @BindView(R.id.message_record_title)
        CustomAppCompatTextView mTitle;
        @BindView(R.id.message_record_field)
        AppCompatTextView mField;
        @BindView(R.id.message_record_password_count)
        AppCompatTextView mPasswordCount;
        @BindView(R.id.message_record_icon)
        AppCompatImageView mIcon;
        @BindView(R.id.security_message_container)
        RelativeLayout mContainer;
        @BindView(R.id.security_message_ignore_btn)
        CustomAppCompatTextView mIgnoreBtn;
        @BindView(R.id.security_message_change_password_btn)
        CustomAppCompatTextView mChangePasswordBtn;

        private IMyViewHolderParentClicks clickListener;

        public ChildSecurityMessageHolder(View itemView, IMyViewHolderParentClicks clickListener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.clickListener = clickListener;
            mIgnoreBtn.setOnClickListener(this);
            mChangePasswordBtn.setOnClickListener(this);
            mContainer.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Positions are read when clicked rather than when bound, because rows shift as
            // categories expand or collapse. The enclosing adapter converts the flat position into
            // a parent position and a child index, and NO_POSITION passes through unchanged so the
            // callback can drop the click.
            int parentPosition = getAdapterPosition();
            if (parentPosition != RecyclerView.NO_POSITION)
                parentPosition = getNearestParentPosition(parentPosition);
            int childPosition = getAdapterPosition();
            if (childPosition != RecyclerView.NO_POSITION)
                childPosition = getChildPosition(childPosition);

            clickListener.onParentItemClick(v, parentPosition, childPosition);
        }
    }

    /**
     * Category header holder. Its title and container are bound on construction, then sized and
     * coloured by onBindParentViewHolder.
     */
    class ParentSecurityMessageHolder extends ParentViewHolder {
        @BindView(R.id.security_message_category)
        CustomAppCompatTextView mTitle;
        @BindView(R.id.security_message_category_container)
        LinearLayout mContainer;

        public ParentSecurityMessageHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
