package com.jalrator.barolo.main;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.premium.Purchase;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * User fetch callback run after a purchase is consumed; it carries the purchase so it can be
 * applied to the fetched user.
 */
final class MainActivity$34$1 implements GetCallback<ParseUser> {
    final MainActivity$34 this$mainActivity;
    final Purchase val$purchase;

    MainActivity$34$1(MainActivity$34 this_34, Purchase purchase) {
        this$mainActivity = this_34;
        val$purchase = purchase;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        if (e == null) {
            MainActivity.access$6900(this$mainActivity.mainActivity, val$purchase, parseUser);
        } else if (e.getCode() == 209) {
            String username = ParseUser.getCurrentUser().getUsername();
            String password = Util.loadSecureValue();
            if (username == null || password == null) {
                Util.handleParseError(this$mainActivity.mainActivity, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
            } else {
                ParseUser.logInInBackground(username, password, 
                        new MainActivity$34$1$1(this));
            }
        } else {
            Util.handleParseError(this$mainActivity.mainActivity, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
        }
    }
}
