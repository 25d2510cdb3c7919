package com.jalrator.barolo.settings;

import static com.jalrator.barolo.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.EditGroupActivity;
import com.jalrator.barolo.groups.NewGroupActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.adapter.FastScrollRecordAdapter;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.activity.SettingsGroupViewActivity;
import com.jalrator.barolo.settings.activity.SettingsTypeViewActivity;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.EditTypeActivity;
import com.jalrator.barolo.types.NewTypeActivity;
import com.jalrator.barolo.types.activity.NewTypeFieldActivity;
import com.jalrator.barolo.types.adapter.FieldAdapter;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Types and groups made, edited, used and deleted from Settings; built-in and used types can't be deleted. */
@RunWith(RobolectricTestRunner.class)
public class TypesGroupsTest {

    @Test
    public void groupIsMadeListedRenamedUsedAsMainFilterAndDeleted() throws Exception {
        signUp();
        SettingsGroupViewActivity list = Robolectric.buildActivity(SettingsGroupViewActivity.class).setup().get();
        list.findViewById(R.id.new_group_btn).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(NewGroupActivity.class.getName(), next.getComponent().getClassName());

        NewGroupActivity newGroup = Robolectric.buildActivity(NewGroupActivity.class, next).setup().get();
        ((TextView) newGroup.findViewById(R.id.new_group_title)).setText("Tr");
        newGroup.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_something));
        assertNull(group("Tr"));
        ((TextView) newGroup.findViewById(R.id.new_group_title)).setText("Travel");
        newGroup.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_something));
        idle();
        LocalGroup travel = group("Travel");
        assertNotNull(travel);

        list = Robolectric.buildActivity(SettingsGroupViewActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.groups_list);
        assertEquals(LocalGroupRepo.getGroups(true).size(), rows.getAdapter().getItemCount());

        Intent edit = new Intent().putExtra("GROUP_ID", travel.getItemId());
        EditGroupActivity rename = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().get();
        ((TextView) rename.findViewById(R.id.edit_group_title)).setText("Trips");
        rename.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_something));
        assertEquals(travel.getItemId(), group("Trips").getItemId());
        save(newRecord(12, "Itinerary", "Trips"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.records_list) != null && titles(main).size() == 1);
        assertEquals(asList(), filter(main, "Personal"));
        assertEquals(asList("Itinerary"), filter(main, "Trips"));

        EditGroupActivity editGroup = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().get();
        editGroup.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_something));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(group("Trips"));
    }

    @Test
    public void typeWithThreeFieldsIsMadeReorderedAndUsedByARecordAndThenCantBeDeleted() throws Exception {
        signUp();
        SettingsTypeViewActivity list = Robolectric.buildActivity(SettingsTypeViewActivity.class).setup().get();
        list.findViewById(R.id.new_type_btn).performClick();
        NewTypeActivity newType = Robolectric.buildActivity(NewTypeActivity.class, started(NewTypeActivity.class)).setup().get();
        for (String name : new String[]{"Host", "Port", "Key \"A\""}) {
            newType.findViewById(R.id.new_type_new_field_btn).performClick();
            Intent request = started(NewTypeFieldActivity.class);
            NewTypeFieldActivity field = Robolectric.buildActivity(NewTypeFieldActivity.class, request).setup().get();
            ((TextView) field.findViewById(R.id.new_field_name)).setText(name);
            shadowOf(field).clickMenuItem(R.id.action_new_field);
            shadowOf(newType).receiveResult(request, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
        }
        ((TextView) newType.findViewById(R.id.new_type_name)).setText("Server");
        shadowOf(newType).clickMenuItem(R.id.action_new_something);
        idle();
        assertEquals(asList("Host", "Port", "Key \"A\""), fieldNames(type("Server")));

        // Drag the first field below the second, through the drag callback the screen attaches to its list
        Intent edit = new Intent().putExtra("TYPE_ID", type("Server").getItemId());
        EditTypeActivity editType = Robolectric.buildActivity(EditTypeActivity.class, edit).setup().get();
        idle();
        RecyclerView fields = editType.findViewById(R.id.edit_type_fields);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(fields.getItemDecorationAt(0)))
                .onMove(fields, fields.findViewHolderForAdapterPosition(0), fields.findViewHolderForAdapterPosition(1));
        shadowOf(editType).clickMenuItem(R.id.action_save_something);
        idle();
        assertEquals(asList("Port", "Host", "Key \"A\""), fieldNames(type("Server")));

        // The record screen lists the fields in their new order; the first input is Port's (id 2)
        NewRecordActivity record = newRecord(type("Server").getItemId(), "Web", "Personal");
        RecyclerView inputs = record.findViewById(R.id.main_fields);
        waitFor(() -> inputs.getChildCount() == 3);
        ((TextView) inputs.getChildAt(0).findViewById(R.id.input_text)).setText("8080");
        ((TextView) inputs.getChildAt(1).findViewById(R.id.input_text)).setText("example.com");
        ((TextView) inputs.getChildAt(2).findViewById(R.id.input_text)).setText("k-123");
        save(record);
        int web = LocalRecordRepo.getAllRecords().get(0).getItemId();
        assertEquals(asList("2 8080", "1 example.com", "3 k-123"), recordFields());

        // A type records use is not deleted: the screen only warns
        editType = Robolectric.buildActivity(EditTypeActivity.class, edit).setup().get();
        idle();
        editType.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_something));
        assertEquals(String.format(editType.getString(R.string.delete_type_warning), "Server"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNotNull(type("Server"));

        // Removing a field from the used type: editing the record still shows and keeps the other values
        fields = editType.findViewById(R.id.edit_type_fields);
        ((FieldAdapter.TypeFieldViewHolder) fields.findViewHolderForAdapterPosition(2)).onMenuItemClick(new RoboMenuItem(R.id.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(editType).clickMenuItem(R.id.action_save_something);
        idle();
        assertEquals(asList("Port", "Host"), fieldNames(type("Server")));
        EditRecordActivity editRecord = Robolectric.buildActivity(EditRecordActivity.class, new Intent().putExtra("RECORD_ID", web)).setup().get();
        idle();
        RecyclerView shown = editRecord.findViewById(R.id.main_fields);
        assertEquals(2, shown.getChildCount());
        assertEquals("8080", ((TextView) shown.getChildAt(0).findViewById(R.id.input_text)).getText().toString());
        shadowOf(editRecord).clickMenuItem(R.id.action_new_record);
        waitFor(editRecord::isFinishing);
        assertEquals(asList("2 8080", "1 example.com"), recordFields());

        // Type creation is a paid feature
        AppSettingModel.setAccountType(Constants.ACCOUNT_TYPE.FREE);
        list.findViewById(R.id.new_type_btn).performClick();
        assertNull(started(NewTypeActivity.class));
    }

    @Test
    public void builtInTypeCantBeDeleted() throws Exception {
        signUp();
        EditTypeActivity editType = Robolectric.buildActivity(EditTypeActivity.class, new Intent().putExtra("TYPE_ID", 17)).setup().get();
        idle();
        assertFalse(((Toolbar) editType.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete_something).isEnabled());
    }

    private static NewRecordActivity newRecord(int typeId, String title, String group) throws Exception {
        NewRecordActivity record = Robolectric.buildActivity(NewRecordActivity.class, new Intent().putExtra("RECORD_TYPE_ID", typeId)).setup().get();
        idle();
        ((TextView) record.findViewById(R.id.new_record_title)).setText(title);
        ((TextView) record.findViewById(R.id.groups)).setText(group);
        ((TextView) record.findViewById(R.id.new_record_notes)).setText(title);
        return record;
    }

    /** The next screen of that class started for a result, passing over others (Robolectric keeps one list for the app). */
    private static Intent started(Class<?> screen) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null; )
            if (next.intent.getComponent().getClassName().equals(screen.getName()))
                return next.intent;
        return null;
    }

    private static void save(NewRecordActivity record) throws Exception {
        shadowOf(record).clickMenuItem(R.id.action_new_record);
        waitFor(record::isFinishing);
    }

    /** Picks the group in the main screen's filter and waits for the list it loads. */
    private static List<String> filter(MainActivity main, String group) throws Exception {
        AppCompatSpinner groups = main.findViewById(R.id.nav_group_spinner);
        int id = group(group).getItemId();
        for (int i = 0; i < groups.getCount(); i++)
            if (((LocalGroup) groups.getItemAtPosition(i)).getItemId() == id)
                groups.setSelection(i);
        waitFor(() -> main.groupId == id && groups.isEnabled());
        return titles(main);
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        FastScrollRecordAdapter adapter = (FastScrollRecordAdapter) ((RecyclerView) main.findViewById(R.id.records_list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).record != null)
                titles.add(adapter.getItem(i).record.getTitleName());
        return titles;
    }

    private static LocalType type(String name) {
        for (LocalType type : LocalTypeRepo.getTypes(true))
            if (name.equals(type.getSingularName()))
                return type;
        return null;
    }

    private static List<String> fieldNames(LocalType type) {
        List<String> names = new ArrayList<>();
        for (TypeField field : type.getTypeFields())
            names.add(field.name);
        return names;
    }

    /** The "id value" pairs of the only record's main fields. */
    private static List<String> recordFields() {
        String data = LocalRecord.RecordUtil.decrypt(LocalRecordRepo.getAllRecords().get(0).getEncryptedData(), Util.getHeuristicsPrefix(RuntimeEnvironment.getApplication()));
        List<String> fields = new ArrayList<>();
        for (RecordField field : LocalRecord.RecordUtil.parseRecordFields(data))
            fields.add(field.fieldId + " " + field.value);
        return fields;
    }

    private static LocalGroup group(String name) {
        for (LocalGroup group : LocalGroupRepo.getGroups(true))
            if (name.equals(group.getName()))
                return group;
        return null;
    }
}
