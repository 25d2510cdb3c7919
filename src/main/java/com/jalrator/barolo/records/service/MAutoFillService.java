/*
 * Answers platform autofill requests by parsing the requesting screen, offering stored Records
 * that match it, and turning submitted credentials into new or updated records. onFillRequest
 * stores the parsed screen and any inline presentation specs in static fields, which the static
 * builders read, so those builders depend on an earlier request having parsed a screen. While
 * authentication is required, the response is a single entry that launches LockActivity instead of
 * any record data. After each saved write, a sync broadcast makes the receiver registered in
 * onCreate reload the record cache.
 */
package com.jalrator.barolo.records.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.InlinePresentation;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.TextUtils;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.widget.inline.InlinePresentationSpec;

import androidx.annotation.NonNull;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.settings.Settings;
import com.jalrator.barolo.util.AppSettings;
import com.jalrator.barolo.util.AppUtils;
import com.jalrator.barolo.util.Logger;
import com.jalrator.barolo.util.OptionIndex;

import inlinesuggestions.InlineSuggestionHelper;

import java.util.Arrays;
import java.util.List;

import vault.Record;

import domains.DomainParser;

public class MAutoFillService extends AutofillService {

    private static final String TAG = "MAutoFillService";
    /**
     * Incremented for each auth PendingIntent so that each one gets its own request code.
     */
    private static int requestCode = 0;
    private static List<InlinePresentationSpec> inlineSpecs;
    /**
     * Holds the screen parsed by the latest fill or save request; each request replaces it, and
     * the static builders read it.
     */
    private static ParsedStructure parsedStructure;

    /**
     * Reloads all records when a sync broadcast asks for it; saveCredentials sends such a
     * broadcast after each write, so this receiver picks up the service's own changes.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.SYNC")) {
                boolean mustUpdate = intent.getBooleanExtra("MUST_UPDATE_RECORDS", false);
                if (mustUpdate) {
                    Record.refreshAll();
                }
            }
        }
    };

    /**
     * Returns null when there are no records, when no screen has been parsed yet, or when there is
     * neither a matching dataset nor any autofill ids; otherwise the response holds one dataset
     * per matching record.
     */
    public static FillResponse buildFillResponse(Context context) {
        boolean fieldsFound = false;

        List<Record> records = Record.getAll();
        if (records == null || parsedStructure == null) {
            return null;
        }

        FillResponse.Builder responseBuilder = new FillResponse.Builder();

        List<Record> records1 = Record.getAll();
        for (Record record : records1) {
            if (record.matchesStructure(parsedStructure)) {
                Dataset dataset = buildDataset(record, context);
                if (dataset != null) {
                    responseBuilder.addDataset(dataset);
                    fieldsFound = true;
                    Logger.info(TAG, "added dataset: " + dataset);
                }
            }
        }

        AutofillId[] ids = parsedStructure.getAutofillIds();
        boolean hasAutofillIds = AppUtils.hasAutofillIds(ids);
        if (hasAutofillIds) {
            // Save info is attached whenever ids exist, even when no record matches, so the
            // platform can still offer to save new credentials.
            responseBuilder.setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD | SaveInfo.SAVE_DATA_TYPE_USERNAME, ids).build());
            Logger.debug(TAG, "SaveInfo: " + Arrays.toString(ids));
            fieldsFound = true;
        }

        if (!fieldsFound) {
            return null;
        }
        return responseBuilder.build();
    }

    /**
     * OptionIndex selects an entry of Settings.AUTH_DELAYS; an index past the end yields 0, so any
     * elapsed time above zero requires authentication.
     */
    private long getAuthTimeout() {
        int index = OptionIndex.getCurrent();
        if (index >= Settings.AUTH_DELAYS.length) {
            return 0;
        }
        return Settings.AUTH_DELAYS[index];
    }

    static RemoteViews createRemoteViews(String packageName, CharSequence displayName) {
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.autofill_service_list_item);
        remoteViews.setTextViewText(R.id.text, displayName);
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        return remoteViews;
    }

    static Dataset buildDataset(Record record, Context context) {
        Dataset.Builder datasetBuilder = new Dataset.Builder();

        boolean hasValues = false;
        List<ParsedStructure.Field> fields = parsedStructure.getFields();
        // Advances for every field, filled or not, so the inline spec index follows the field's
        // position; with fields [username, password] and a record that holds only a password, the
        // password uses spec 1.
        int specIndex = 0;

        for (ParsedStructure.Field field : fields) {
            String value = record.getValueFor(field.getHint());
            String title = record.getTitle();

            // Fields the record has no value for are left out; if no field has a value, the method
            // returns null and that record is skipped.
            if (value != null) {

                AutofillId autofillId = field.getAutofillId();

                RemoteViews presentation = createRemoteViews(context.getPackageName(), title);
                datasetBuilder.setValue(autofillId, AutofillValue.forText(value), presentation);

                // Inline suggestions are available only from API 30 (R) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    InlinePresentationSpec spec = InlineSuggestionHelper.getSpec(inlineSpecs, specIndex);
                    InlineSuggestionHelper.addInlineSuggestion(context, spec, title, datasetBuilder, R.mipmap.ic_launcher);
                }

                hasValues = true;
            }
            specIndex++;
        }

        if (!hasValues) {
            return null;
        }

        return datasetBuilder.build();
    }

    private static PendingIntent createAuthIntent(Context context) {
        Intent intent = new Intent(context, LockActivity.class);
        // Sets the session lock before the lock screen is launched, so needsAuthentication keeps
        // returning true while that flag stays set.
        AppSettings.sessionLock.set(true);

        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP and
        // CLEAR_TASK open the lock screen in a fresh task. CANCEL_CURRENT drops any earlier
        // PendingIntent with the same code.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, ++requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The checks run in order: an active session lock always requires auth and a lastActive of -1
     * never does; otherwise auth is needed when lastActive is 0 or below, or when more time has
     * passed than the timeout. With a 60000 ms timeout and last activity 90000 ms ago, 90000 >
     * 60000 gives true.
     */
    private boolean needsAuthentication() {
        if (AppSettings.sessionLock.get()) {
            return true;
        }

        long lastDate = AppSettings.lastActive.get();

        if (lastDate == -1) {
            return false;
        }

        long nowMs = System.currentTimeMillis();
        long diff = nowMs - lastDate;
        final long authTimeout = getAuthTimeout();
        return lastDate <= 0 || diff > authTimeout;
    }

    private void showToast(CharSequence text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    private void saveCredentials(ParsedStructure parsedStructure) {
        String username = null;
        String password = null;
        List<ParsedStructure.Field> fields = parsedStructure.getFields();

        for (ParsedStructure.Field field : fields) {
            String hint = field.getHint();
            String value = field.getValue();

            if (hint == null) {
                continue;
            }

            // "password" is tested before the username hints, so a hint containing both counts as
            // a password; when several fields match, the last field's value wins.
            if (hint.contains("password")) {
                password = value;
            } else if (hint.contains("username") || hint.contains("emailAddress")) {
                username = value;
            }
        }

        String packageName = parsedStructure.getPackageName();
        String webDomain = parsedStructure.getWebDomain();

        // When a web domain is present, the package name is blanked, so matching and any new
        // record go by the web domain rather than by the browser's package.
        if (!TextUtils.isEmpty(webDomain)) {
            packageName = "";
        }

        // Defaults to empty so matchesCredentials and setLogin never receive null.
        if (username == null) {
            username = "";
        }

        List<Record> records = Record.getAll();
        Record record = null;

        for (Record r : records) {
            if (r.matchesCredentials(packageName, webDomain, username)) {
                record = r;
                break;
            }
        }

        if (record != null) {
            boolean updated = false;

            // For an existing record, only the password is ever changed, and only when the new one
            // is non-empty and differs; otherwise nothing is saved and no toast appears.
            if (!TextUtils.isEmpty(password) && !password.equals(record.getPassword())) {
                record.setPassword(password);
                updated = true;
            }

            if (updated) {
                record.save();
                showToast("Record '" + record.getTitle() + "' has updated");
            }
        } else {
            record = new Record();
            record.setLogin(username);
            record.setPassword(password);

            if (!TextUtils.isEmpty(packageName)) {
                // For app logins, the title and the domain come from DomainParser's domain for the
                // package, and the package itself is stored as the URL.
                String domain = DomainParser.getInstance().getDomain(packageName);

                record.setTitle(domain + " " + getString(R.string.login_str));
                record.setDomain(domain);
                record.setUrl(packageName);
            } else {
                record.setTitle(webDomain + " " + getString(R.string.login_str));
            }

            record.setWebDomain(webDomain);
            record.save();
            showToast("New record has created in mSecure");
        }

        // setPackage limits the broadcast to this app, where syncReceiver picks it up.
        Intent intent = new Intent("com.jalrator.barolo.action.SYNC").setPackage(getPackageName());
        intent.putExtra("MUST_UPDATE_RECORDS", true);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter("com.jalrator.barolo.action.SYNC");
        registerReceiver(syncReceiver, intentFilter);

        // Fills the record cache at startup so the first fill request has data.
        Record.refreshAll();
    }

    @Override
    public void onDestroy() {

        // Unregistering is wrapped so that a failure during teardown is logged instead of thrown.
        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onFillRequest(@NonNull FillRequest fillRequest, @NonNull CancellationSignal cancel, @NonNull FillCallback callback) {
        List<FillContext> fillContexts = fillRequest.getFillContexts();
        // The last fill context describes the screen as it is now.
        AssistStructure assistStructure = fillContexts.get(fillContexts.size() - 1).getStructure();

        // Construction alone yields the package name; parse runs only after the early exits for a
        // missing package and for requests from this app itself.
        parsedStructure = new ParsedStructure(assistStructure);

        String packageName = parsedStructure.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            Logger.debug(TAG, "packageName is null");
            callback.onSuccess(null);
            return;
        }

        if (parsedStructure.getPackageName().equals(getPackageName())) {
            Logger.debug(TAG, "We don't autofill mSecure");
            callback.onSuccess(null);
            return;
        }

        parsedStructure.parse(assistStructure);

        Logger.debug(TAG, "autofillable fields:" + parsedStructure);

        // Only screens with at least one password hint get a response; onSuccess(null) tells the
        // platform there is nothing to offer.
        if (parsedStructure.hasNoHints()) {
            Logger.debug(TAG, "No autofill hints found");
            callback.onSuccess(null);
            return;
        }

        if (!parsedStructure.hasPasswordHints()) {
            Logger.debug(TAG, "No password autofill hints found");
            callback.onSuccess(null);
            return;
        }

        // Reset on every request so that specs from an earlier request are never reused.
        inlineSpecs = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            InlineSuggestionsRequest inlineRequest = fillRequest.getInlineSuggestionsRequest();

            if (inlineRequest != null) {
                inlineSpecs = inlineRequest.getInlinePresentationSpecs();
            }
        }

        FillResponse response;
        // While authentication is required, no record data is sent; the entry launches the lock
        // screen.
        if (needsAuthentication()) {

            PendingIntent authPendingIntent = createAuthIntent(this);
            IntentSender authSender = authPendingIntent.getIntentSender();
            RemoteViews presentation = createRemoteViews(getPackageName(), "Tap to auth mSecure");
            FillResponse.Builder responseBuilder = new FillResponse.Builder();

            AutofillId[] autofillIds = parsedStructure.getAutofillIds();

            if (autofillIds != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The inline auth entry always uses the first spec.
                    InlinePresentationSpec spec = InlineSuggestionHelper.getSpec(inlineSpecs, 0);
                    InlinePresentation presentation1 = InlineSuggestionHelper.createAuthPresentation(spec, "Tap to auth mSecure", "", R.mipmap.ic_launcher, authPendingIntent, this);
                    responseBuilder.setAuthentication(autofillIds, authSender, presentation, presentation1);
                } else {
                    responseBuilder.setAuthentication(autofillIds, authSender, presentation);
                }
            }


            response = responseBuilder.build();
        } else {
            response = buildFillResponse(this);
        }

        callback.onSuccess(response);
    }

    @Override
    public void onSaveRequest(@NonNull SaveRequest saveRequest, @NonNull SaveCallback callback) {
        // Saves are refused while authentication is required, so no record is written or changed
        // in that state.
        if (needsAuthentication()) {
            showToast("mSecure not authenticated");
            callback.onFailure(null);
            return;
        }

        List<FillContext> fillContexts = saveRequest.getFillContexts();
        AssistStructure assistStructure = fillContexts.get(fillContexts.size() - 1).getStructure();

        parsedStructure = new ParsedStructure(assistStructure);
        parsedStructure.parse(assistStructure);

        Logger.debug(TAG, "onSave fields:" + parsedStructure);
        saveCredentials(parsedStructure);
        callback.onSuccess();
    }

    /**
     * Reloads records first so an activity gets current data, but the result still depends on the
     * screen parsed by the most recent request and is null before any request.
     */
    public static FillResponse buildFillResponseForActivity(Activity activity) {
        Record.refreshAll();

        FillResponse response = buildFillResponse(activity);
        return response;
    }
}
