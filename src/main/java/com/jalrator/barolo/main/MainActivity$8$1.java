package com.jalrator.barolo.main;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.util.Util;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Re-login result after an invalid session; success needs nothing here, failures go to the shared
 * Parse error handler.
 */
final class MainActivity$8$1 implements LogInCallback {
    final MainActivity$8 this$8;

    MainActivity$8$1(MainActivity$8 this_8) {
        this$8 = this_8;
    }

    @Override
    public final void done(ParseUser user, ParseException e) {
        if (e != null) {
            Util.handleParseError(this$8.mainActivity, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
        }
    }
}
