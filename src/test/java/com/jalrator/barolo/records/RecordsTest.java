package com.jalrator.barolo.records;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.adapter.FabAdapter;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** New, detail, edit, duplicate, favourite, delete and recover of a login, from the main screen. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void loginIsCreatedShownEditedDuplicatedFavouredDeletedAndRecovered() throws Exception {
        NewRecordActivity newRecord = openNewLogin(start());
        ((TextView) newRecord.findViewById(R.id.new_record_title)).setText("Mail");
        input(newRecord, 1).setText("alice");
        input(newRecord, 2).setText("S3cret-Pass");
        ((TextView) newRecord.findViewById(R.id.new_record_notes)).setText("backup codes in the safe");
        save(newRecord);
        LocalRecord record = find("Mail").get(0);
        assertFalse(record.getEncryptedData().contains("alice"));
        assertEquals("alice", field(record, 2));
        assertEquals("S3cret-Pass", field(record, 3));

        DetailViewActivity detail = detail(record, false);
        assertEquals("Mail", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        assertEquals("backup codes in the safe", ((TextView) detail.findViewById(R.id.expandable_text)).getText().toString());
        assertTrue(values(detail).contains("alice"));
        assertFalse(values(detail).contains("S3cret-Pass"));

        shadowOf(detail).clickMenuItem(R.id.action_edit);
        EditRecordActivity edit = edit(started(detail, EditRecordActivity.class));
        input(edit, 1).setText("bob");
        save(edit);
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("EDIT_DONE", false));
        assertEquals("bob", field(find("Mail").get(0), 2));

        shadowOf(detail).clickMenuItem(R.id.action_duplicate);
        save(edit(started(detail, EditRecordActivity.class)));
        assertEquals(2, find("Mail").size());

        shadowOf(detail).clickMenuItem(R.id.action_toggle_favorite);
        waitFor(() -> byId(record.getItemId()).isFavorite());

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(Constants.ITEM_STATES.DELETED_RECOVERABLE.value, byId(record.getItemId()).getItemState());

        DetailViewActivity deleted = detail(record, true);
        deleted.findViewById(R.id.detail_recover_btn).performClick();
        waitFor(deleted::isFinishing);
        assertEquals(Constants.ITEM_STATES.ACTIVE.value, byId(record.getItemId()).getItemState());
    }

    @Test
    public void savingWithoutTitleIsRefused() throws Exception {
        NewRecordActivity newRecord = openNewLogin(start());
        int saved = LocalRecordRepo.getAllRecords().size();
        input(newRecord, 1).setText("carol");
        shadowOf(newRecord).clickMenuItem(R.id.action_new_record);
        idle(2500);
        TextInputLayout title = newRecord.findViewById(R.id.new_record_title_container);
        assertEquals(newRecord.getString(R.string.err_required), String.valueOf(title.getError()));
        assertFalse(newRecord.isFinishing());
        assertEquals(saved, LocalRecordRepo.getAllRecords().size());
    }

    @Test
    public void passwordGeneratorFollowsItsSettingsAndKeepsOneKindOn() throws Exception {
        NewRecordActivity newRecord = openNewLogin(start());
        View row = ((RecyclerView) newRecord.findViewById(R.id.main_fields)).getChildAt(2);
        row.findViewById(R.id.password_generate_random).performClick();
        assertEquals(18, input(newRecord, 2).length());
        ((SeekBar) row.findViewById(R.id.password_length_seekbar)).setProgress(8);
        for (int id : new int[]{R.id.password_include_uppercase, R.id.password_include_numbers, R.id.password_include_special})
            ((CompoundButton) row.findViewById(id)).setChecked(false);
        assertTrue(input(newRecord, 2).getText().toString().matches("[a-z]{8}"));
        CompoundButton lowercase = row.findViewById(R.id.password_include_lowercase);
        lowercase.setChecked(false);
        assertTrue(lowercase.isChecked());
    }

    private static MainActivity start() throws Exception {
        ParseUser.logOut();
        signUp();
        return mainScreen();
    }

    /** Picks Login in the main screen's new-record sheet. */
    private static NewRecordActivity openNewLogin(MainActivity main) throws Exception {
        main.findViewById(R.id.new_record).performClick();
        idle(500);
        RecyclerView sheet = main.findViewById(R.id.fab_view);
        for (int i = 0; i < sheet.getAdapter().getItemCount(); i++)
            if (((FabAdapter) sheet.getAdapter()).items.get(i).iconResId == 17)
                sheet.findViewHolderForAdapterPosition(i).itemView.performClick();
        NewRecordActivity screen = Robolectric.buildActivity(NewRecordActivity.class, started(main, NewRecordActivity.class)).setup().get();
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.main_fields)).getChildCount() >= 4);
        return screen;
    }

    private static Intent started(Activity from, Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(screen.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    private static EditRecordActivity edit(Intent intent) throws Exception {
        EditRecordActivity screen = Robolectric.buildActivity(EditRecordActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.main_fields) != null && ((RecyclerView) screen.findViewById(R.id.main_fields)).getChildCount() >= 4);
        idle(600);
        return screen;
    }

    private static DetailViewActivity detail(LocalRecord record, boolean deletedItem) throws Exception {
        Intent intent = new Intent(app(), DetailViewActivity.class)
                .putExtra("RECORD_DETAIL_ID", record.getItemId()).putExtra("DELETED_ITEM_DETAIL", deletedItem);
        DetailViewActivity screen = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.detail_title)).getText().length() > 0 && values(screen).size() > 0);
        return screen;
    }

    private static TextView input(Activity screen, int row) {
        return ((RecyclerView) screen.findViewById(R.id.main_fields)).getChildAt(row).findViewById(R.id.input_text);
    }

    private static void save(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_new_record);
        waitFor(screen::isFinishing);
    }

    private static List<String> values(Activity detail) {
        List<String> values = new ArrayList<>();
        RecyclerView fields = detail.findViewById(R.id.detail_fields);
        for (int i = 0; i < fields.getChildCount(); i++)
            values.add(((TextView) fields.getChildAt(i).findViewById(R.id.detail_field_value)).getText().toString());
        return values;
    }

    private static List<LocalRecord> find(String title) {
        List<LocalRecord> found = new ArrayList<>();
        for (LocalRecord record : LocalRecordRepo.getAllRecords())
            if (title.equals(record.getTitleName()))
                found.add(record);
        return found;
    }

    private static LocalRecord byId(int itemId) {
        for (LocalRecord record : LocalRecordRepo.getAllRecords())
            if (record.getItemId() == itemId)
                return record;
        return null;
    }

    private static String field(LocalRecord record, int fieldId) {
        String data = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), Util.getHeuristicsPrefix(app()));
        for (RecordField field : LocalRecord.RecordUtil.parseRecordFields(data))
            if (field.fieldId == fieldId)
                return field.value;
        return null;
    }
}
