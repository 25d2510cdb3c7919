package com.jalrator.barolo.records;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.service.AppsAutoFillService;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.bubble.BubbleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The apps auto-fill bubble over another app's login form. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppsAutoFillTest {
    private static final String APP = "com.acme.mail";

    @Test
    public void appLoginSavedWithOnlyItsPackageIsOfferedForThatApp() throws Exception {
        signUp();
        AppSettingModel.setAppsAutoFill(true);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        info.packageName = info.applicationInfo.packageName = APP;
        info.applicationInfo.nonLocalizedLabel = "Acme Mail";
        shadowOf(app().getPackageManager()).installPackage(info);

        // the bubble's "new account" opens the new login with the app's name and package; the name is cleared
        AppsAutoFillService service = Robolectric.setupService(AppsAutoFillService.class);
        service.onAccessibilityEvent(loginFormShown());
        idle();
        bubble().findViewById(R.id.bubble_new_account).performClick();
        NewRecordActivity newRecord = Robolectric.buildActivity(NewRecordActivity.class, shadowOf(service).getNextStartedActivity()).setup().get();
        RecyclerView fields = newRecord.findViewById(R.id.main_fields);
        waitFor(() -> fields.getChildCount() >= 4);
        ((TextView) fields.getChildAt(1).findViewById(R.id.input_text)).setText("alice");
        ((TextView) fields.getChildAt(2).findViewById(R.id.input_text)).setText("S3cret-Pass");
        ((TextView) fields.getChildAt(3).findViewById(R.id.input_text)).setText(""); // the app name
        shadowOf(newRecord).clickMenuItem(R.id.action_new_record);
        waitFor(newRecord::isFinishing);

        // the service, started again, reads the logins and offers the saved one on the app's form
        Robolectric.setupService(AppsAutoFillService.class).onAccessibilityEvent(loginFormShown());
        idle();
        assertEquals(1, ((RecyclerView) bubble().findViewById(R.id.candidate_records)).getAdapter().getItemCount());
    }

    /** A window of APP with a username and a password field. */
    private static AccessibilityEvent loginFormShown() {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(APP);
        for (String id : new String[]{"username", "password"}) {
            AccessibilityNodeInfo input = AccessibilityNodeInfo.obtain();
            input.setClassName("android.widget.EditText");
            input.setViewIdResourceName(APP + ":id/" + id);
            input.setPassword(id.equals("password"));
            input.setVisibleToUser(true);
            shadowOf(root).addChild(input);
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(root);
        return event;
    }

    /** The bubble shown last. */
    private static BubbleLayout bubble() {
        BubbleLayout last = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view instanceof BubbleLayout)
                last = (BubbleLayout) view;
        return last;
    }
}
