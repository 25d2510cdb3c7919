package com.jalrator.barolo;

import com.parse.ParseTestSupport;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric starts this instead of BaroloApplication (same onCreate); after each test it undoes
 * Parse's one-time initialisation, since the next test starts the application again.
 */
public class TestBaroloApplication extends BaroloApplication implements TestLifecycleApplication {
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
