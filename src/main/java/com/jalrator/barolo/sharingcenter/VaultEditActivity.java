/*
 * Creates a new shared vault or edits an existing one; the VAULT_NEW and VAULT_OBJECT_ID extras
 * choose which. loadVault sets the vault and the user's access level. loadMembers then records the
 * current member ids as sync targets and, on a background thread, appends connected users who are
 * not yet members, before showing the list on the main thread. The access level decides which menu
 * actions and fields stay enabled. Saving and deleting both write the vault to the local store,
 * commit the database and hand work to the sync service, then finish the activity.
 */
package com.jalrator.barolo.sharingcenter;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import a9.Analytics;

import cd.ItemAnimator;

import com.jalrator.barolo.R;
import com.jalrator.barolo.cloud.SyncService;
import com.jalrator.barolo.settings.Settings;
import com.jalrator.barolo.settings.Settings.AccessLevel;
import com.jalrator.barolo.settings.Settings.AnimationType;
import com.jalrator.barolo.settings.Settings.DeleteMode;
import com.jalrator.barolo.util.AppUtils;
import com.jalrator.barolo.util.Logger;
import com.parse.ParseException;

import ib.LocalStore;
import ib.User;
import ib.Vault;
import ib.VaultItem;
import ib.VaultMember;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o9.VaultEditBinding;
import o9.VaultFormBinding;

import q9.Database;

import ta.MembersAdapter;
import ta.VaultSaveCallback;

import z8.BaseActivity;
import z8.BaseNavActivity;

public class VaultEditActivity extends BaseActivity
{
    VaultEditBinding binding;
    VaultFormBinding formBinding;
    private MenuItem saveMenuItem;
    private MenuItem deleteMenuItem;
    private Vault vault;

    private MembersAdapter memberAdapter;
    /**
     * Set while a save or delete runs; onOptionsItemSelected ignores menu taps while it is true.
     */
    private boolean busy = false;
    private boolean isNewVault;

    /**
     * loadVault sets this to OwnerAccess for a new vault, or to the stored vault's level
     * otherwise; the menu and the member adapter read it.
     */
    private AccessLevel accessLevel = AccessLevel.NoAccess;
    private String vaultId;

    /**
     * Holds the member ids as they were when the vault loaded; saveVault queues these together
     * with the ids after the edit, so users dropped from the vault are synced too.
     */
    private final List<String> syncTargets = new ArrayList<>();

    private void loadMembers( AccessLevel accessLevel) {

        List<VaultMember> members = vault.getMembers();
        // Captures the member ids before collectMembers appends any connected users to the list.
        syncTargets.addAll(vault.getMemberIds());

        formBinding.progressBar.setVisibility(View.VISIBLE);
        // A single-thread executor runs the user scan off the main thread; shutdown lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> collectMembers(members, accessLevel));
        executor.shutdown();
    }

    private void confirmDelete ( ) {

        AppUtils.createConfirmDialog(this, null,
                getString(R.string.delete_vault_content),
                getString(R.string.delete_str),
                getString(R.string.cancel_str),
                (dialogInterface, i) -> deleteVault(dialogInterface, i),
                (dialogInterface, i) -> cancelDelete(dialogInterface, i)).show();
    }

    private void disableActions() {

        //disable delete
        disableDeleteItem();

        //disable save
        disableSaveItem();
    }

    private void disableDeleteItem() {

        // The menu fields stay null until onCreateOptionsMenu has run, so the enable and disable
        // helpers do nothing before then; alpha 128 of 255 dims the icon to about half.
        if(deleteMenuItem != null) {
            Drawable deleteIcon = deleteMenuItem.getIcon();
            deleteIcon.setAlpha(128);
            deleteMenuItem.setEnabled(false);
        }
    }

    private void disableSaveItem() {

        if(saveMenuItem != null) {
            saveMenuItem.setEnabled(false);
            Drawable saveIcon = saveMenuItem.getIcon();
            saveIcon.setAlpha(128);
        }
    }

    private void updateMenuState() {

        // Delete stays disabled for a vault that is not stored yet.
        if(!isNewVault) {
            enableDeleteItem();
        }
        enableSaveItem();
    }

    private void enableDeleteItem() {

        if(deleteMenuItem != null) {
            deleteMenuItem.setEnabled(true);
            Drawable deleteIcon = deleteMenuItem.getIcon();
            deleteIcon.setAlpha(255);
        }
    }

    private void enableSaveItem() {

        if(saveMenuItem != null) {
            saveMenuItem.setEnabled(true);
            Drawable saveIcon = saveMenuItem.getIcon();
            saveIcon.setAlpha(255);
        }
    }

    private void showMembers( AccessLevel accessLevel,  List<VaultMember> dataSet) {

        // Creates the adapter, animator and layout manager only on the first call; the adapter
        // keeps the access level it was built with.
        if(memberAdapter == null) {

            //adapter
            memberAdapter = new MembersAdapter(this, accessLevel.getValue());

            //animator
            AnimationType animType = AnimationType.FADE_IN_UP;
            long duration = 200l;
            ItemAnimator animator = AppUtils.createItemAnimator(animType, duration);
            formBinding.membersList.setItemAnimator(animator);

            //layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            formBinding.membersList.setLayoutManager(layoutManager);

            //apply
            formBinding.membersList.setAdapter(memberAdapter);
        }
        // Appends members to the adapter rather than replacing its contents, then hides the
        // progress bar that loadMembers showed.
        for(VaultMember member: dataSet) {
            memberAdapter.addMember(member);
        }
        formBinding.progressBar.setVisibility(View.GONE);
    }

    private void collectMembers(List<VaultMember> members, AccessLevel accessLevel) {

        //collect users in background
        for(User user: LocalStore.getUsers()) {

            // Offers only users whose connection state is UserConnected.
            if(Settings.ConnectionState.UserConnected.equals(user.getConnectionState())) {
                boolean collect = true;
                // Compares emails ignoring letter case, and skips a user whose email matches any
                // member's. With no members yet, collect stays true and the user is added.
                for (VaultMember member: members) {
                    if (member.getEmail().equalsIgnoreCase(user.getEmail())) {
                        collect = false;
                        break;
                    } else {
                        collect = true;
                    }
                }
                if(collect) {
                    // The vault builds each new candidate, which is appended to the same list that
                    // showMembers later receives.
                    members.add(vault.createMember(user));
                }
            }
        }

        //show on UI thread
        new Handler(Looper.getMainLooper()).post(() -> showMembers(accessLevel, members));
    }

    private void handleSaveResult(ParseException e) {

        // On success, queues the load-time member ids and starts a sync; a failure is only
        // reported to analytics.
        if(e == null) {
            SyncService.addSyncTargets(syncTargets);
            AppUtils.startSync(this, false, false);
        }
        else {
            Analytics.logException("VaultEditActivity", e);
        }
    }

    /**
     * Static entry point that passes a server save result to the given activity.
     */
    public static void onVaultSaved(VaultEditActivity activity, ParseException e) {

        activity.handleSaveResult(e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        syncTargets.clear();
        super.onCreate(savedInstanceState);

        //view binding
        binding = VaultEditBinding.inflate(getLayoutInflater());
        formBinding = binding.form;
        setContentView(binding.getRoot());

        //set toolbar
        Toolbar toolbar = binding.toolbar;
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.C(R.string.edit_vault_title);
            actionBar.t(true);
            actionBar.w(true);
        }
        if(getIntent() != null) {

            //get vault id, if any
            vaultId = getIntent().getStringExtra("VAULT_OBJECT_ID");

            //check vault state
            isNewVault = getIntent().getBooleanExtra("VAULT_NEW", false);
            if(isNewVault && actionBar != null) {
                actionBar.C(R.string.new_vault_title);
            }

            //no vault?
            if(!isNewVault && vaultId == null) {
                Toast.makeText(this, getString(R.string.err_vault_id), Toast.LENGTH_SHORT).show();

                //hide keyboard
                AppUtils.hideKeyboard(this, formBinding.nameInput);

                //goodbay
                finish();
            }
        }

        //load grid
        loadVault();
    }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

       //inflate menu
       getMenuInflater().inflate(R.menu.edit_something_menu, menu);

       // Menu rules by access level: below AdminAccess, save and delete are off and the name field
       // is read-only; from AdminAccess up to below OwnerAccess, only delete is off; OwnerAccess
       // enables save, and delete unless the vault is new.
       saveMenuItem = menu.findItem(R.id.action_save_something);
       deleteMenuItem = menu.findItem(R.id.action_delete_something);

       //restrict actions by access level
       if(accessLevel.getValue() < AccessLevel.AdminAccess.getValue()) {

           //disable delete & save
           disableActions();

           //disable name field
           binding.form.nameInput.setEnabled(false);
       }
       else if(accessLevel.getValue() < AccessLevel.OwnerAccess.getValue()) {
           disableDeleteItem();
       }
       else {
           updateMenuState();
       }

       //new vault; no permission; disable delete action
       if(isNewVault) {
           disableDeleteItem();
       }

       return true;
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //block UI
        if(isBusy()){
            // While busy, menu taps are consumed without action, so a save or delete already
            // running is not started again.
            return true;
        }
        else {
            // Save and delete each log their own analytics event after starting; any other item
            // goes to the base class.
            int id = item.getItemId();
            String eventName;

            if(id == R.id.action_save_something) {
                saveVault();
                eventName = "SettingsEditType";
            }
            else if(id == R.id.action_delete_something) {
                confirmDelete();
                eventName = "SettingsDeleteVault";
            }
            else {
                return super.onOptionsItemSelected(item);
            }
            Analytics.logEvent(eventName);
            return true;
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    private void deleteVault(DialogInterface dialogInterface, int whichButton) {

        // Actions stay disabled during the delete; both branches below clear busy again, and both
        // end with finish.
        setBusy(true);
        disableActions();

        //mark vault as deleted
        vault.setDeleteMode(DeleteMode.PERMANENTLY_DELETED);
        // Deleting marks the vault as permanently deleted with a fresh update time, saves it
        // locally and uploads it; the record itself is not removed.
        Date now = AppUtils.currentDate();
        vault.setUpdatedAt(now);

        //remove vault from associated logins
        VaultItem[] vaultItems = LocalStore.getVaultItems();

        String linkId;
        // A cloud id is preferred as the link id over the local id.
        if(vault.hasCloudId()) {
            linkId = vault.getCloudId();
        } else {
            linkId = vault.getLocalId();
        }
        // An empty link id matches no logins: nothing is saved, and a toast reports it.
        if(!TextUtils.isEmpty(linkId)) {

            // Each login linked to this vault loses its vault id and gets the same update time as
            // the vault.
            for(VaultItem login: vaultItems) {
                if(login == null) {
                    continue;
                }
                if(linkId.equals(login.getVaultId())) {
                    login.setVaultId(null);
                    login.setUpdatedAt(now);
                }
            }
            LocalStore.saveVault(vault);

            Database.commit();
            AppUtils.saveLastChangeDate(now);

            // After logging, the method clears busy, sets MUST_UPDATE for the caller and saves the
            // marked vault to the server in the background through VaultSaveCallback.
            Logger.info("VaultEditActivity", "ViewVault ["+vault.toString()+"] deleted locally!");

            //unblock UI
            setBusy(false);

            //hide keyboard
            AppUtils.hideKeyboard(VaultEditActivity.this, formBinding.nameInput);

            //set sync extra
            putResultExtra("MUST_UPDATE", true);

            //delete on server
            vault.toParseObject().saveInBackground(new VaultSaveCallback(this));
        }
        else {
            //unblock UI
            setBusy(false);

            Toast.makeText(this, getString(R.string.no_vault_with_id), Toast.LENGTH_SHORT).show();
        }

        //UI remaining
        updateMenuState();

        //goodbay
        finish();
    }

    private void cancelDelete(DialogInterface dialogInterface, int whichButton) {

        // Cancelling re-enables the actions allowed for the current vault and clears busy.
        dialogInterface.dismiss();
        updateMenuState();
        setBusy(false);
    }

    private void saveVault()
    {
        //update vault
        String name = BaseNavActivity.getFieldText(formBinding.nameInput);

        boolean isPremium = AppUtils.isPremium();
        // An empty name puts an error on the field, focuses it and stops the save.
        if(name.isEmpty()) {

            formBinding.nameInput.setError(getString(R.string.err_required));
            formBinding.nameInput.requestFocus();
            return;
        }
        //users
        List<VaultMember> dataSet = new ArrayList<>();
        if(memberAdapter != null)
        {
            // Members left at NoAccess are dropped and are not saved with the vault.
            List<VaultMember> members = memberAdapter.getMembers();
            for (VaultMember member: members) {

                if(!AccessLevel.NoAccess.equals(member.getAccessLevel())){
                    dataSet.add(member);
                }
            }
        }
        // The vault must keep at least one member who has access.
        if(dataSet.size() == 0) {

            Toast.makeText(this, "no users!", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(!isPremium) {

            // Non-premium users may only remove members: each kept member must already exist,
            // matched by user id, at the same access level; the name must be unchanged; and the
            // user must own the vault. For example, with old members u1 and u2 at AdminAccess,
            // keeping only u1 at AdminAccess passes, while adding anyone or changing a level shows
            // the premium dialog.
            boolean unchanged = true;
            for(VaultMember member: dataSet) {

                VaultMember added = null;
                for(VaultMember oldMember: vault.getMembers()) {
                    if(member.getUserId().equals(oldMember.getUserId())) {
                        added = oldMember;
                        break;
                    }
                }
                if(added != null && added.getAccessLevel() == member.getAccessLevel()) {
                    continue;
                }
                unchanged = false;
                break;
            }
            if(!unchanged || !name.equals(vault.getName()) || vault.getAccessLevel().getValue() != AccessLevel.OwnerAccess.getValue()) {

                //can only remove users
                AppUtils.showPremiumDialog(this, R.string.premium_features, R.string.sharing_center_is_premium_feature);
                return;
            }
        }
        //block UI
        setBusy(true);
        disableActions();

        // Only a vault with no creation date, which means a new one, gets one here; every save
        // refreshes the update date.
        Date now = AppUtils.currentDate();

        //new vault request
        if(vault.getCreatedAt() == null) {
            vault.setCreatedAt(now);
        }
        vault.setUpdatedAt(now);
        vault.setName(name);
        vault.setMembers(dataSet);

        //store locally
        LocalStore.saveVault(vault);

        Database.commit();
        Logger.info("VaultEditActivity", "LocalVault "+vault+" updated locally");

        //hide keyboard
        AppUtils.hideKeyboard(this, formBinding.nameInput);
        
        //update menu state
        updateMenuState();

        //set sync extra
        putResultExtra("MUST_UPDATE_VAULTS", true);

        //sync local database to cloud
        AppUtils.markDataChanged();
        // Queues both the load-time ids and the saved member ids, so removed and newly added users
        // are both synced.
        SyncService.addSyncTargets(syncTargets);
        SyncService.addSyncTargets(vault.getMemberIds());

        AppUtils.startSync(this, false, false);

        //goodbay
        finish();

        //unblock UI
        setBusy(false);
    }

    private void loadVault()
    {
        // A new vault needs no VAULT_OBJECT_ID extra; for an existing vault, without one the activity finishes.
        if(vaultId != null || isNewVault)
        {
            if(isNewVault) {

                //create a new vault instance
                vault = Vault.createNew();

                // The creator of a new vault gets owner access, which leaves save enabled in the
                // menu.
                accessLevel = AccessLevel.OwnerAccess;
                loadMembers(accessLevel);

                //update menu
                disableDeleteItem();

                return;
            }
            //load vault from local store
            Vault local = LocalStore.getVault(vaultId);
            // A vault missing from the local store shows the id error, then finishes below.
            if (local != null) {

                vault = local;

                // access level
                accessLevel = vault.getAccessLevel();

                //name
                binding.form.nameInput.setText(vault.getName());

                //restrict vault details editing to admins
                try {
                    // Below AdminAccess, the title changes to the details title and a notice is
                    // shown, while the menu makes the vault read-only; an exception here is
                    // swallowed, so the members still load.
                    if(accessLevel.getValue() < AccessLevel.AdminAccess.getValue()) {

                        //restricted view
                        if(getSupportActionBar() != null) {
                            getSupportActionBar().C(R.string.details_vault_title);
                        }
                        Toast.makeText(this, R.string.vault_admin_restriction, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                }

                //grid items
                loadMembers(accessLevel);
                // Returning here skips the finish below; it is reached only without an id or the
                // new flag, or when the id is not in the local store.
                return;
            }
            else {
                Toast.makeText(this, R.string.err_vault_id, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
