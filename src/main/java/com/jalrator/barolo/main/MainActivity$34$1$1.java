package com.jalrator.barolo.main;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.util.Util;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Result of the re-login after an invalid session; only a failure is acted on, through the shared
 * Parse error handler.
 */
final class MainActivity$34$1$1 implements LogInCallback {
    final MainActivity$34$1 this$34$1;

    MainActivity$34$1$1(MainActivity$34$1 this_34_1) {
        this$34$1 = this_34_1;
    }

    @Override
    public final void done(ParseUser user, ParseException e) {
        if (e != null) {
            Util.handleParseError(this$34$1.this$mainActivity.mainActivity, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
        }
    }
}
