/*
 * Shows the members of one license pool of the user's subscription, and lets the user add or
 * remove members by email. The LICENSE_TYPE extra picks the pool: 0 selects the family lists and
 * strings, 1 the team ones. onCreate sets up the list, then loadSubscription fetches the
 * subscription and updateSummary fills the counters and the list. Adding goes from the dialog
 * through addLicense to the addUserLicense cloud function. Removal goes through a confirm dialog
 * to deleteUserLicense. On success, each result handler refetches the subscription so the screen
 * shows the server's state.
 */
package com.jalrator.barolo.settings.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import cd.ItemAnimator;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;
import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Settings.AnimationType;
import com.jalrator.barolo.util.AppUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;

import fb.EmailValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import n9.Subscription;

import o9.DialogAddMemberBinding;
import o9.SubscriptionMembersBinding;

import org.json.JSONObject;

import qa.AddLicenseCallback;
import qa.RemoveLicenseCallback;

import ra.MemberAdapter;

import z8.BaseActivity;
import z8.BaseNavActivity;

public class SubscriptionMembersActivity extends BaseActivity
{
    SubscriptionMembersBinding binding;
    private MemberAdapter memberAdapter;
    /**
     * Written only by the email text watcher in showAddDialog; onAddConfirmed reads it to decide
     * whether the cloud call is made.
     */
    private boolean emailValid = false;

    /**
     * Holds the last non-null subscription from a fetch; a null fetch result leaves it and the
     * shown summary unchanged.
     */
    private Subscription subscription = null;
    /**
     * 0 means family and 1 means team; any other value matches none of the branches in the title,
     * the dialog or the summary.
     */
    private int licenseType = 0;

    /*********************************************************
     * lifecycle
     *********************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = SubscriptionMembersBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if(getIntent() != null) {
            // getIntExtra returns -1 when the extra is absent, so no title is set and the summary
            // falls back to zero licenses and no members.
            licenseType = getIntent().getIntExtra("LICENSE_TYPE", -1);
        }

        //toolbar
        Toolbar toolbar = binding.toolbar;
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().t(true);
            getSupportActionBar().w(true);

            if(licenseType == 0) {
                getSupportActionBar().C(R.string.family_members);
            }
            else if(licenseType == 1){
                getSupportActionBar().C(R.string.team_members);
            }
        }

        //add member
        binding.addButton.setOnClickListener(this::onAddClicked);

        //setup and load
        setupList();
        // setupList must run before the load: showMembers skips filling the list while the adapter
        // is still null.
        loadSubscription();
    }

    /*********************************************************
     * public
     *********************************************************/

    public static void onAddResult(SubscriptionMembersActivity activity, String s, ParseException e) {

        // Static entry point that hands an addUserLicense result, the response text and the error,
        // to this activity; the handler looks only at the error.
        activity.handleAddResponse(s,e);
    }

    /**
     * Static counterpart of onAddResult for deleteUserLicense results, whose handler parses the
     * response text as JSON.
     */
    public static void onDeleteResult(SubscriptionMembersActivity activity, String s, ParseException e) {
        activity.handleDeleteResponse(s,e);
    }

    public int getLicenseType(){
        return licenseType;
    }

    /**
     * Sends the email and license type to the addUserLicense cloud function in the background,
     * with an AddLicenseCallback built for this activity.
     */
    public void addLicense(String email, int licenseType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("licenseType", licenseType);
        ParseCloud.callFunctionInBackground("addUserLicense", params, new AddLicenseCallback(this));
    }

    /**
     * Passes the email to the confirm dialog; the confirm button goes to removeLicense, and the
     * cancel button only dismisses the dialog.
     */
    public void confirmRemove(String email, int licenseType) {
        AppUtils.createConfirmDialog(this, email,
                getString(R.string.delete_member_prompt),
                getString(R.string.yes_str),
                getString(R.string.cancel_str),
                (dialog,which) -> removeLicense(email, licenseType, dialog, which),
                (dialog, which) -> dismissDialog(dialog, which)).show();
    }

    /**
     * Builds a new add-member dialog on each call, with a title that depends on the license type.
     */
    public void showAddDialog ( ) {
        DialogAddMemberBinding dialogBinding = DialogAddMemberBinding.inflate(LayoutInflater.from(this));

        androidx.appcompat.app.c_2 dialog  = AppUtils.createDialog(this, dialogBinding);

        if(licenseType == 0)
        {
            dialogBinding.titleText.setText(R.string.add_family_user_license);
        }
        else if(licenseType == 1){
            dialogBinding.titleText.setText(R.string.add_team_user_license);
        }

        dialogBinding.emailLayout.setHint(R.string.email_address);
        dialogBinding.emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {

                // Checks the email after every edit: invalid input shows an inline error and
                // blocks adding, and valid input clears the error and turns the error slot off.
                if(!EmailValidator.isValid(editable))
                {
                    dialogBinding.emailLayout.setError(getString(R.string.err_invalid_email));
                    emailValid = false;
                }
                else
                {
                    emailValid = true;
                    dialogBinding.emailLayout.setErrorEnabled(false);
                    dialogBinding.emailLayout.setError(null);
                }
            }
        });

        dialogBinding.addButton.setOnClickListener(view -> onAddConfirmed(dialogBinding, dialog,view));
        dialogBinding.cancelButton.setOnClickListener(view -> onAddCancelled(dialogBinding, dialog, view));

        dialog.show();
    }

    /*********************************************************
     * private
     *********************************************************/
    private void handleAddResponse(String s, ParseException e) {
        // On success, refetches the subscription so the new member and the updated remaining count
        // appear; on failure, shows the error's message in a long toast.
        if(e == null)
        {
            loadSubscription();
        }
        else if(e != null) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void handleDeleteResponse(String s, ParseException e) {

        String message;
        if(e == null) {
            try {
                // The reply must be a JSON object; if parsing fails, the catch below shows the
                // exception message in a toast.
                JSONObject obj = new JSONObject(s);

                // Without a status field, nothing is shown and the method returns.
                if(obj.has("status")) {

                    String status = obj.getString("status");

                    if("success".equals(status)) {
                        loadSubscription();
                    }
                    else {
                        // Any status other than success is shown to the user as is.
                        Snackbar.make(binding.getRoot(), status, Snackbar.LENGTH_LONG)
                                .setAction("Action", null)
                                .show();
                    }
                }
                // Returning here skips the toast at the end, which is reached only after a parse
                // failure or a cloud error.
                return;
            } catch(Exception ex) {
                message = ex.getMessage();
            }
        }
        else {
            // A cloud error shows a generic network message rather than the error's own text.
            message = getString(R.string.err_network_issue);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void removeLicense(String email, int licenseType, DialogInterface dialogInterface, int whichButton) {

        // The confirm dialog closes before the request is sent, so it is gone whatever the call's
        // result.
        dialogInterface.dismiss();
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("licenseType", licenseType);
        ParseCloud.callFunctionInBackground("deleteUserLicense", params, new RemoveLicenseCallback(this));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {

        dialogInterface.dismiss();
    }

    private void onSubscriptionLoaded(Subscription s) {

        if(s != null) {
            subscription = s;
            updateSummary(s);
        }
    }

    private void onAddClicked(View v) {
        showAddDialog();
    }

    private void onAddConfirmed(DialogAddMemberBinding dialogBinding, androidx.appcompat.app.c_2 dialog, View v) {

        // Lower-cases the email before sending, so mixed-case input reaches the cloud function in
        // lower case.
        String email = BaseNavActivity.getFieldText(dialogBinding.emailInput).toLowerCase();
        if(emailValid)
        {
            AppUtils.hideKeyboard(this, dialogBinding.emailInput);
            dialog.dismiss();
            addLicense(email, licenseType);
        }
        else
        {
            // Invalid input keeps the dialog open: focus returns to the field and it shakes for
            // 700 ms.
            dialogBinding.emailInput.requestFocus();
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(dialogBinding.emailInput);
        }
    }

    private void onAddCancelled(DialogAddMemberBinding dialogBinding, androidx.appcompat.app.c_2 dialog, View v) {

        AppUtils.hideKeyboard(this, dialogBinding.emailInput);
        dialog.dismiss();
    }

    private void loadSubscription() {

        // The fetched subscription arrives through the callback; onSubscriptionLoaded ignores a
        // null result.
        Subscription.fetch(s -> onSubscriptionLoaded(s));
    }

    private void updateSummary(Subscription sub) {

        // Stays 0 with an empty member list when the license type is neither 0 nor 1, which gives
        // 0 remaining seats below.
        int licenses = 0;
        List<String> userIds = new ArrayList<>();

        if(licenseType == 0) {
            userIds = sub.getFamilyMembers();
            licenses = sub.getFamilyLicenses();
            binding.descriptionText.setText(R.string.family_members_desc);
        }
        else if(licenseType == 1){
            userIds = sub.getTeamMembers();
            licenses = sub.getTeamLicenses();
            binding.descriptionText.setText(R.string.team_members_desc);
        }

        binding.licensesText.setText(String.format(getString(R.string.subscription_licenses_str), licenses));

        // Remaining seats are licenses minus members. For example, 5 licenses and 3 members give 2
        // and the plural text; exactly 1 gives the singular text; 0 or less, such as 3 licenses
        // and 4 members, shows the all-applied text in red.
        int remains = licenses - userIds.size();
        if(remains > 1) {
            binding.remainsText.setText(String.format(getString(R.string.subscription_members_remains), remains));
            binding.remainsText.setTextColor(getResources().getColor(R.color.textColorPrimary));
        } else if(remains == 1) {
            binding.remainsText.setText(R.string.subscription_member_remains);
            binding.remainsText.setTextColor(getResources().getColor(R.color.textColorPrimary));
        } else {
            binding.remainsText.setText(R.string.subscription_members_applied);
            binding.remainsText.setTextColor(getResources().getColor(R.color.redColor));
        }
        showMembers(userIds);
    }

    private void setupList() {
        // Sets up the list only once; later calls keep the existing adapter, animator and layout
        // manager.
        if(memberAdapter == null) {
            memberAdapter = new MemberAdapter(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

            AnimationType type = AnimationType.FADE_IN_UP;
            long duration = 200l;
            ItemAnimator animator = AppUtils.createItemAnimator(type, duration);
            binding.membersList.setItemAnimator(animator);

            binding.membersList.setLayoutManager(layoutManager);
            binding.membersList.setAdapter(memberAdapter);
        }
    }

    private void showMembers(List<String> users) {

        if(memberAdapter != null) {

            // Clears the list on every load before adding, so a repeat load does not append to the
            // earlier entries.
            memberAdapter.clearMembers();
            for(String id: users)
            {
                memberAdapter.addMember(id);
            }
        }
    }
}
