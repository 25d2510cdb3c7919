package com.jalrator.barolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.EditGroupActivity;
import com.jalrator.barolo.groups.NewGroupActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.settings.activity.SettingsGroupViewActivity;
import com.jalrator.barolo.types.EditTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Groups made, listed and deleted from Settings; the built-in types can't be deleted. */
@RunWith(RobolectricTestRunner.class)
public class TypesGroupsTest {

    @Test
    public void groupIsMadeListedAndDeletedFromSettings() throws Exception {
        SettingsTest.signUp();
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
        SettingsTest.idle();
        LocalGroup travel = group("Travel");
        assertNotNull(travel);

        list = Robolectric.buildActivity(SettingsGroupViewActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.groups_list);
        assertEquals(LocalGroupRepo.getGroups(true).size(), rows.getAdapter().getItemCount());

        Intent edit = new Intent().putExtra("GROUP_ID", travel.getItemId());
        EditGroupActivity editGroup = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().get();
        editGroup.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_something));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTest.idle();
        assertNull(group("Travel"));
    }

    @Test
    public void builtInTypeCantBeDeleted() throws Exception {
        SettingsTest.signUp();
        EditTypeActivity editType = Robolectric.buildActivity(EditTypeActivity.class, new Intent().putExtra("TYPE_ID", 17)).setup().get();
        SettingsTest.idle();
        assertFalse(((Toolbar) editType.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete_something).isEnabled());
    }

    private static LocalGroup group(String name) {
        for (LocalGroup group : LocalGroupRepo.getGroups(true))
            if (name.equals(group.getName()))
                return group;
        return null;
    }
}
