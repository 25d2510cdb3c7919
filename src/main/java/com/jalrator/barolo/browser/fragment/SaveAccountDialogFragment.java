/*
 * Shows a bottom sheet that turns a login passed in by the browser activity into a new saved
 * record. setupDialog reads the URL, username and password from the fragment arguments, derives a
 * title from the URL's domain, fills the group spinner and wires the three clickable views.
 * onClick then builds the record, encrypts its title and fields, saves it locally, asks for a sync
 * and backup, and may fetch a site icon in the background. The favorite flag and the spinner text
 * are read only at save time, and every dismissal path is forwarded to an optional external
 * listener.
 */
package com.jalrator.barolo.browser.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.AutoArrayAdapter;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.SaveFavIconTask;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import net.hockeyapp.android.metrics.MetricsManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveAccountDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener{

    @BindView(R.id.save_account_root)
    LinearLayout mRoot;
    @BindView(R.id.save_account_title)
    TextInputEditText mTitle;
    @BindView(R.id.save_account_favorite)
    AppCompatImageView mFavorite;
    @BindView(R.id.save_account_groups)
    CustomSpinner mGroups;
    @BindView(R.id.save_account_cancel_btn)
    CustomAppCompatTextView mCancelBtn;
    @BindView(R.id.save_account_save_btn)
    CustomAppCompatButton mSaveBtn;

    /**
     * Page URL of the login; it feeds the title, the stored host and URL fields and the icon
     * lookup.
     */
    String url = "";
    /**
     * These four keys name both the fragment arguments read in setupDialog and the saved-state
     * entries written in onSaveInstanceState.
     */
    private static final String AUTO_CAPTURE_APP_NAME_KEY = "AUTO_CAPTURE_APP_NAME";
    private static final String AUTO_CAPTURE_URL_KEY = "AUTO_CAPTURE_URL";
    private static final String AUTO_CAPTURE_USERNAME_KEY = "AUTO_CAPTURE_USERNAME";
    private static final String AUTO_CAPTURE_PASSWORD_KEY = "AUTO_CAPTURE_PASSWORD";
    private String appName = "Website";
    /**
     * Flipped by taps on the star image and copied into the record on save.
     */
    private boolean favorite = false;
    private String username = "";
    private String password = "";
    /**
     * Filled in setupDialog and searched by name when saving, so setupDialog must run before any
     * save click.
     */
    private List<LocalGroup> groups;
    private LocalRecordRepo recordRepo;
    DialogInterface.OnDismissListener dismissListener;

    BrowserActivity activity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the captured values after recreation; setupDialog later assigns url, username
        // and password again from the arguments.
        if (savedInstanceState != null) {
            appName = savedInstanceState.getString(AUTO_CAPTURE_APP_NAME_KEY, "Website");
            url = savedInstanceState.getString(AUTO_CAPTURE_URL_KEY, "");
            username = savedInstanceState.getString(AUTO_CAPTURE_USERNAME_KEY, "");
            password = savedInstanceState.getString(AUTO_CAPTURE_PASSWORD_KEY, "");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreate reads, so the values survive recreation.
        outState.putString(AUTO_CAPTURE_URL_KEY,url);
        outState.putString(AUTO_CAPTURE_APP_NAME_KEY,appName);
        outState.putString(AUTO_CAPTURE_USERNAME_KEY,username);
        outState.putString(AUTO_CAPTURE_PASSWORD_KEY,password);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.dialog_save_account_fragment, null);
        recordRepo = new LocalRecordRepo();
        // The host must be a BrowserActivity, otherwise this cast throws ClassCastException.
        activity = (BrowserActivity) getActivity();
        dialog.setContentView(contentView);

        // Binding must happen before any of the view fields below are used.
        ButterKnife.bind(this, contentView);
        Bundle bnd = getArguments();
        // getArguments must be non-null, so the fragment is expected to be created with these keys
        // set.
        url = bnd.getString(AUTO_CAPTURE_URL_KEY);
        username = bnd.getString(AUTO_CAPTURE_USERNAME_KEY);
        password = bnd.getString(AUTO_CAPTURE_PASSWORD_KEY);


        // Parse app name
        this.appName=  Util.capitalize(Util.getDomain(url));
        // split takes a regex, so the dot is escaped; for example "Example.com" becomes "Example".
        if (appName.contains(".")) appName = appName.split("\\.")[0]; // keep only the first part.

        // Display all groups in the spinner and set the default one.
        LocalGroupRepo groupRepo = new LocalGroupRepo();
        groups = groupRepo.getAllGroups();
        AutoArrayAdapter adapter = new AutoArrayAdapter(activity);
        mGroups.setAdapter(adapter);
        adapter.addAll(groups);
        adapter.notifyDataSetChanged();
        // Preselects the group whose item id is 1; if several match the last one wins, and if none
        // matches the spinner text is left as it was.
        if (adapter.getCount() > 0) {
            for (LocalGroup group : groups) {
                if (group.getItemId() == 1) {
                    mGroups.setText(group.toString());
                }
            }
        } else {
            // With no groups the spinner shows the unassigned label, and the save-time lookup
            // finds nothing.
            mGroups.setText(getString(R.string.unassigned_str));
        }


        mSaveBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mFavorite.setOnClickListener(this);

        mTitle.setText(this.appName);

        // Configure the bottom sheet behavior of the dialog's parent view.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();


        // The bottom sheet container's CoordinatorLayout params hold the behavior; the instanceof
        // test also excludes null.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            this.behavior = (BottomSheetBehavior) behavior;
            // 250 dp is converted to pixels for the current screen density before it becomes the
            // collapsed height.
            this.behavior.setPeekHeight(SizeHelper.dpToPx(250f,getActivity()));
            this.behavior.setBottomSheetCallback(stateCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive dimension fixes the sheet width; otherwise it fills the width, and the height
        // always fills the window.
        final int dialogWidth = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout((dialogWidth > 0) ? dialogWidth : ViewGroup.LayoutParams.MATCH_PARENT, (ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_account_cancel_btn) {
            MetricsManager.trackEvent("BrowserAutoCaptureCancel");
            this.dismiss();
        } else if (view.getId() == R.id.save_account_save_btn){
            MetricsManager.trackEvent("BrowserAutoCaptureSave");


            JSONObject data = new JSONObject();
            Date when = new Date();
            Record current = new Record();
            // The new record gets item id -1, and all four dates below share one instant.
            current.setItemId(-1);
            current.put("user", ParseUser.getCurrentUser());
            current.setFavorite(favorite);
            current.setTypeId(17);
            current.setIgnored(false);
            current.hideInAppleWatch();
            current.setCreateDate(when);
            current.setModifiedDate(when);
            current.setLastUsedDate(when);
            current.setPasswordChangedDate(when);

            // Matches the spinner text against group names; with no match the group id is left
            // unset.
            LocalGroup group =  findGroupByName(groups,mGroups.getText().toString());

            if (group !=null) {
                current.setGroupId(group.getItemId());
            }

            current.setItemState(Constants.ITEM_STATES.ACTIVE);

            JSONArray recordFieldsJson = new JSONArray();

            try {

                // Four fields are stored: the host, the username, the password and the full URL.
                RecordField fieldW = new RecordField();
                fieldW.fieldId = 1;
                fieldW.value = Util.getHost(url);

                RecordField fieldE = new RecordField();
                fieldE.fieldId = 2;
                fieldE.value = username;

                RecordField fieldP = new RecordField();
                fieldP.fieldId = 3;
                fieldP.value = password;

                RecordField fieldU = new RecordField();
                fieldU.fieldId = 5001;
                fieldU.value = url;

                recordFieldsJson.put(fieldW.toJson());
                recordFieldsJson.put(fieldE.toJson());
                recordFieldsJson.put(fieldP.toJson());
                recordFieldsJson.put(fieldU.toJson());

                // The plain JSON has the shape {"title": ..., "recordFields": [...]} and is only
                // stored in encrypted form.
                data.put("title",mTitle.getText());
                data.put("recordFields",recordFieldsJson);

                current.put("encryptedData", LocalRecord.RecordUtil.encrypt(data,Util.getHeuristicsPrefix(activity)));

                // The icon is requested only when online and no icon is cached for this URL; the
                // request runs in the background and the save below does not wait for it.
                if (Util.isNetworkConnected(activity) && Util.getFavIconPath(url,activity) == null ) {
                    Map<String,String> map = new HashMap<>();
                    map.put("url",url);
                    ParseCloud.callFunctionInBackground("getUrlIcon", map, new FunctionCallback<String>() {
                        public void done(String result, ParseException e) {
                            if (e == null) {
                                try {
                                    JSONObject resJson = new JSONObject(result);
                                    String icon = resJson.getString("icon");
                                    // Only a non-empty icon path ending in ".png" is downloaded;
                                    // errors from the cloud call are ignored.
                                    if (icon.length()> 0 && icon.endsWith(".png")) {
                                        new SaveFavIconTask(activity,null,url).execute(new String[]{icon});
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
                }

            // Saved locally first; the broadcast and sync that follow make other components pick
            // up the new record.
            recordRepo.saveRecord(current);

                if (activity != null) {
                    Intent intent1 = new Intent("com.jalrator.barolo.action.SYNC");
                    intent1.putExtra("MUST_UPDATE_RECORDS", true);
                    activity.sendBroadcast(intent1);
                    Util.scheduleBackup(activity, true);
                }

                Util.startSync(getContext(),false,false);
                this.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.save_account_favorite) {
            // Only the image resource changes here; the flag takes effect on the next save.
            AppCompatImageView img = (AppCompatImageView) view;
            favorite = !favorite;
            if (favorite) {
                img.setImageResource(R.drawable.star_on_filter);
            } else {
                img.setImageResource(R.drawable.star_off_filter);
            }
        }
    }

    /**
     * Returns the first group whose name equals the given text exactly, or null for an empty list
     * or no match.
     */
    private static LocalGroup findGroupByName(List<LocalGroup> list, String name) {
        if (list.size() == 0) return null;
        for (LocalGroup item : list) {
            if (item.getName().equals(name)) return item;
        }
        return null;
    }

    BottomSheetBehavior behavior;
    /**
     * Dismisses the fragment when the sheet is swiped fully hidden, so no empty dialog is left on
     * screen.
     */
    private BottomSheetBehavior.BottomSheetCallback stateCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                dismiss();
            }
        }
    };

    /**
     * The listener is called from both onDismiss and onCancel, before the superclass handling.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onCancel(dialog);
    }

}
