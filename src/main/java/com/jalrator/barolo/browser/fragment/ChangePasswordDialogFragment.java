/*
 * Bottom sheet asking the user to store a new password for a saved record. setupDialog reads the
 * URL, password, manual-change flag and record id from the arguments, builds an HTML title from
 * the URL's domain, and adds a sheet callback that dismisses once the sheet is hidden. Confirming
 * loads the record from Realm, decrypts its encryptedData, rebuilds the field list around the new
 * password, re-encrypts and saves it, then sends a sync broadcast and starts a sync. Both buttons
 * end in dismiss, and onDismiss forwards to an optional listener.
 */
package com.jalrator.barolo.browser.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import io.realm.Realm;

import net.hockeyapp.android.metrics.MetricsManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    BrowserActivity activity;
    DialogInterface.OnDismissListener dismissListener;
    BottomSheetBehavior sheetBehavior;
    @BindView(R.id.change_password_btn)
    CustomAppCompatButton mUpdateBtn;
    @BindView(R.id.change_password_cancel_btn)
    CustomAppCompatTextView mCancelBtn;
    @BindView(R.id.password_changed_title)
    AppCompatTextView mTitle;
    private LocalRecordRepo recordRepo;
    private String url = "";
    private String password = "";
    /**
     * Selects both the title text and the metrics event name.
     */
    private boolean manualChange = false;
    private String note = "";
    /**
     * -1 means no record: setupDialog then dismisses and onClick skips the update.
     */
    private int recordId = -1;
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // 5: the sheet has been hidden
            if (newState == 5) {
                dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores saved values, but setupDialog reads the arguments afterwards and replaces url,
        // password and manualChange with them.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("AUTO_CAPTURE_URL", "");
            password = savedInstanceState.getString("AUTO_CAPTURE_PASSWORD", "");
            manualChange = savedInstanceState.getBoolean("MANUAL_PASSWORD_CHANGE_FLAG", false);
        }

        recordRepo = new LocalRecordRepo();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);

        View view = View.inflate(getContext(), R.layout.dialog_change_password_fragment, null);

        // The host must be a BrowserActivity, since the cast fails otherwise.
        activity = (BrowserActivity) getActivity();

        dialog.setContentView(view);

        ButterKnife.bind(this, view);

        Bundle b = getArguments();
        url = b.getString("AUTO_CAPTURE_URL");
        password = b.getString("AUTO_CAPTURE_PASSWORD");
        manualChange = b.getBoolean("MANUAL_PASSWORD_CHANGE_FLAG");
        // RECORD_ID defaults to -1 when absent, which leads to the dismiss below.
        recordId = b.getInt("RECORD_ID", -1);

        if (recordId == -1) {
            // Setup continues after dismiss, so the title and listeners are still set on the
            // closing dialog.
            dismiss();
        }

        // Only the text before the first dot is kept, e.g. "Example.com" becomes "Example"; the
        // dot is escaped because split takes a regular expression.
        String domain = Util.capitalize(Util.getDomain(url));

        if (domain.contains(".")) {
            domain = domain.split("\\.")[0];
        }

        mUpdateBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        final String title;

        // The manual-change title also embeds the password; fromHtml renders any markup in the
        // string resources.
        if (manualChange) {
            title = String.format(getString(R.string.change_password_str), domain, password);
        } else {
            title = String.format(getString(R.string.update_base_pasword_str), domain);
        }

        // API 24 and later need an explicit mode for fromHtml; older releases use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mTitle.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mTitle.setText(Html.fromHtml(title));
        }

        // Works only after setContentView, because the view's parent is the sheet container whose
        // CoordinatorLayout behavior receives sheetCallback.
        CoordinatorLayout.Behavior behaviour = ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).getBehavior();

        if (behaviour != null && behaviour instanceof BottomSheetBehavior) {
            sheetBehavior = (BottomSheetBehavior) behaviour;
            sheetBehavior.setBottomSheetCallback(sheetCallback);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // A non-positive dimension gives a full-width sheet; otherwise the window takes the
        // dimension's width, and its height always wraps its content.
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.change_password_btn) {
            MetricsManager.trackEvent(manualChange ? "BrowserAutoCaptureUpdatePassword" : "BrowserPasswordChangeSave");

            // Updates only with a known record and a non-empty password; anything else just closes
            // the sheet.
            if (recordId != -1 && password != null && !password.equals("")) {

                // The record is converted to a Record before the Realm instance closes in the
                // finally block.
                Realm realm = Realm.getDefaultInstance();
                Record record;
                try {
                    LocalRecord localRecord = LocalRecordRepo.findRecord(realm, recordId);
                    record = localRecord.toRecord();
                } finally {
                    realm.close();
                }
                // The same key decrypts the stored data and encrypts the rebuilt data.
                String encryptionKey = Util.getHeuristicsPrefix(activity);

                try {

                    JSONObject encryptedData = new JSONObject(LocalRecord.RecordUtil.decrypt(record.getString("encryptedData"), encryptionKey));
                    JSONArray recordFields = encryptedData.getJSONArray("recordFields");
                    JSONArray newFields = new JSONArray();

                    // Only fields of these four types are carried over when found; every other
                    // entry in recordFields, including the old type 3 field that the new one
                    // replaces, is dropped.
                    JSONObject name = Util.findJsonField(recordFields, 1);
                    JSONObject username = Util.findJsonField(recordFields, 2);
                    JSONObject pin = Util.findJsonField(recordFields, 5000);
                    // This local shadows the note field for the rest of the try block.
                    JSONObject note = Util.findJsonField(recordFields, 5001);

                    // The rebuilt order is name, note, username, new password, then pin.
                    if (name != null) {
                        newFields.put(name);
                    }

                    if (note != null) {
                        newFields.put(note);
                    }

                    if (username != null) {
                        newFields.put(username);
                    }

                    newFields.put(new RecordField(3, password).toJson());

                    record.setPasswordChangedDate(new Date());

                    if (pin != null) {
                        newFields.put(pin);
                    }

                    encryptedData.put("recordFields", newFields);
                    // The encrypted JSON replaces encryptedData and the modified date is set
                    // before the record is saved.
                    record.put("encryptedData", LocalRecord.RecordUtil.encrypt(encryptedData, encryptionKey));
                    record.setModifiedDate(new Date());

                    LocalRecordRepo.saveRecord(record);

                    // After saving, the SYNC broadcast asks receivers to update records, the
                    // activity result is set to OK and a sync starts.
                    Intent intent = new Intent("com.jalrator.barolo.action.SYNC");
                    intent.putExtra("MUST_UPDATE_RECORDS", true);
                    activity.sendBroadcast(intent);

                    activity.setResult(Activity.RESULT_OK);

                    Util.startSync(getContext(), false, false);

                } catch (JSONException e) {
                    // A JSON error only prints the stack trace and leaves the record unsaved if it
                    // occurs before saveRecord; the finally block dismisses in every case.
                    e.printStackTrace();
                } finally {
                    dismiss();
                }
            } else {
                dismiss();
            }

        } else if (view.getId() == R.id.change_password_cancel_btn) {
            MetricsManager.trackEvent("BrowserPasswordChangeCancel");
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // recordId is not saved here; setupDialog reads it from the arguments again.
        outState.putString("AUTO_CAPTURE_URL", url);
        outState.putString("AUTO_CAPTURE_PASSWORD", password);
        outState.putBoolean("MANUAL_PASSWORD_CHANGE_FLAG", manualChange);
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is notified from onDismiss only, which also runs after a cancel.
        if (dismissListener != null) {
            // The optional listener runs before the base dismissal handling.
            dismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
