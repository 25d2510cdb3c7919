package com.jalrator.barolo.main;

import static com.jalrator.barolo.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.main.adapter.FabAdapter;
import com.jalrator.barolo.main.adapter.FastScrollRecordAdapter;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.settings.Constants.ACCOUNT_TYPE;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, signed in and unlocked. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void listShowsRecordsMadeInTheAppFiltersSearchesAndOpens() throws Exception {
        MainActivity main = start();
        addRecord(main, 17, "Bank login", "Business", true);
        addRecord(main, 12, "Garden note", "Personal", false);
        waitFor(() -> titles(main).equals(asList("Bank login", "Garden note")));

        main.findViewById(R.id.nav_action_logins).performClick();
        waitFor(() -> titles(main).equals(asList("Bank login")));
        main.findViewById(R.id.nav_action_all_items).performClick();
        waitFor(() -> titles(main).size() == 2);

        CompoundButton favourites = main.findViewById(R.id.toggle_filter);
        favourites.setChecked(true);
        waitFor(() -> titles(main).equals(asList("Bank login")));
        favourites.setChecked(false);
        waitFor(() -> titles(main).size() == 2);

        AppCompatSpinner groups = main.findViewById(R.id.nav_group_spinner);
        for (int i = 0; i < groups.getCount(); i++)
            if (((LocalGroup) groups.getItemAtPosition(i)).getName().equals("Personal"))
                groups.setSelection(i);
        waitFor(() -> titles(main).equals(asList("Garden note")));
        groups.setSelection(0);
        waitFor(() -> titles(main).size() == 2);

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("bank", false);
        waitFor(() -> titles(main).equals(asList("Bank login")));
        search.setQuery("", false);
        waitFor(() -> titles(main).size() == 2);

        RecyclerView list = main.findViewById(R.id.records_list);
        FastScrollRecordAdapter adapter = (FastScrollRecordAdapter) list.getAdapter();
        int row = 0;
        while (adapter.getItem(row).record == null)
            row++;
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent open;
        do {
            open = shadowOf(main).getNextStartedActivity();
        } while (!open.getComponent().getClassName().equals(DetailViewActivity.class.getName()));
        assertEquals(adapter.getItem(row).record.getItemId(), open.getIntExtra("RECORD_DETAIL_ID", -1));
    }

    @Test
    public void rowMenuFavouriteStarsTheRecordAndLeavesItNotIgnored() throws Exception {
        MainActivity main = start();
        addRecord(main, 12, "Garden note", "Personal", false);
        waitFor(() -> titles(main).size() == 1);
        RecyclerView list = main.findViewById(R.id.records_list);
        int row = ((FastScrollRecordAdapter) list.getAdapter()).getItem(0).record == null ? 1 : 0;
        int id = ((FastScrollRecordAdapter) list.getAdapter()).getItem(row).record.getItemId();
        ((PopupMenu.OnMenuItemClickListener) list.findViewHolderForAdapterPosition(row)).onMenuItemClick(new RoboMenuItem(R.id.cm_action_favorite_item));
        LocalRecord record = LocalRecordRepo.findRecord(Realm.getDefaultInstance(), id);
        assertTrue(record.isFavorite());
        assertFalse(record.isIgnored());
    }

    @Test
    public void trialPastThirtyDaysShowsUpgradeAndBuyingAnswersUnpaid() throws Exception {
        signUp();
        endTrial();
        ParseUser user = ParseUser.getCurrentUser();
        MainActivity main = start();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ACCOUNT_TYPE.FREE, AppSettingModel.getAccountType());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null); // the store's checkout
        idle(1000);

        assertEquals(ACCOUNT_TYPE.FREE, AppSettingModel.getAccountType());
        user.fetch();
        assertFalse(user.has("paidLevel"));
        assertEquals(main.getString(R.string.nav_trial_expired_msg), ((TextView) main.findViewById(R.id.nav_trial_msg)).getText().toString());
    }

    /** The main screen as a signed-in user sees it after setup, within the lock timeout. */
    private static MainActivity start() throws Exception {
        if (ParseUser.getCurrentUser() == null)
            signUp();
        return mainScreen();
    }

    /** Picks the type in the new-record sheet and saves a record from the screen it opens. */
    private static void addRecord(MainActivity main, int typeId, String title, String group, boolean favourite) throws Exception {
        main.findViewById(R.id.new_record).performClick();
        idle(500);
        RecyclerView sheet = main.findViewById(R.id.fab_view);
        for (int i = 0; i < sheet.getAdapter().getItemCount(); i++)
            if (((FabAdapter) sheet.getAdapter()).items.get(i).iconResId == typeId)
                sheet.findViewHolderForAdapterPosition(i).itemView.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewRecordActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(126, request.requestCode);
        assertEquals(typeId, request.intent.getIntExtra("RECORD_TYPE_ID", -1));

        NewRecordActivity newRecord = Robolectric.buildActivity(NewRecordActivity.class, request.intent).setup().get();
        idle(600);
        ((TextView) newRecord.findViewById(R.id.new_record_title)).setText(title);
        ((TextView) newRecord.findViewById(R.id.groups)).setText(group);
        ((TextView) newRecord.findViewById(R.id.new_record_notes)).setText(title + " notes"); // a note record (type 12) needs its text
        ((CompoundButton) newRecord.findViewById(R.id.new_record_favorite)).setChecked(favourite);
        shadowOf(newRecord).clickMenuItem(R.id.action_new_record);
        waitFor(newRecord::isFinishing);
        shadowOf(main).receiveResult(request.intent, shadowOf(newRecord).getResultCode(), shadowOf(newRecord).getResultIntent());
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.records_list);
        FastScrollRecordAdapter adapter = list == null ? null : (FastScrollRecordAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).record != null)
                titles.add(adapter.getItem(i).record.getTitleName());
        return titles;
    }
}
