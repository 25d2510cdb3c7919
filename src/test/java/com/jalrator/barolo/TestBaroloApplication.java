package com.jalrator.barolo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.jalrator.barolo.util.bubble.BubblesService;
import com.parse.ParseTestSupport;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric starts this instead of BaroloApplication (same onCreate); after each test it undoes
 * Parse's one-time initialisation, since the next test starts the application again. As the
 * host would, it hands bindService the binder that BubblesService gives.
 */
public class TestBaroloApplication extends BaroloApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        BubblesService service = Robolectric.setupService(BubblesService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BubblesService.class), service.onBind(null));
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestSupport.reset();
    }
}
