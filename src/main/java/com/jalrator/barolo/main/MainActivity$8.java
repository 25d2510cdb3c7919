package com.jalrator.barolo.main;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.welcome.migrate.BetaUpgrade;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

final class MainActivity$8 implements GetCallback<ParseUser> {
    final MainActivity mainActivity;

    MainActivity$8(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        if (e == null) {
            BetaUpgrade.extendTrialStart();
            MainActivity.access$7000(mainActivity);
            MainActivity.access$7100();
            Constants.ACCOUNT_TYPE curType = BaroloApplication.getInstance().appSettings.getAccountType();
            // -1 stands for a user without a paidLevel field and falls to the default branch.
            int paidLevel = -1;
            if (parseUser.has("paidLevel")) {
                paidLevel = parseUser.getInt("paidLevel");
            }
            // Levels 1, 2 and 100 count as Pro: the type changes only if not already Pro, and the
            // trial banner is hidden (8 is GONE).
            switch (paidLevel) {
                case 1:
                case 2:
                case 100:
                    if (curType != Constants.ACCOUNT_TYPE.Pro) {
                        Util.applyAccountType(Constants.ACCOUNT_TYPE.Pro, mainActivity);
                    }
                    mainActivity.mTrialContainer.setVisibility(8);
                    break;
                default:
                    MainActivity.access$7200(mainActivity);
                    break;
            }
            // Runs after either branch of the paid-level check.
            MainActivity.access$7300(mainActivity);
        } else if (e.getCode() == 209) {
            String username = ParseUser.getCurrentUser().getUsername();
            String password = Util.loadSecureValue();
            if (username == null || password == null) {
                Util.handleParseError(mainActivity, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
            } else {
                ParseUser.logInInBackground(username, password, 
                        new MainActivity$8$1(this));
            }
        } else {
            Util.handleParseError(mainActivity, e, BaroloApplication.getInstance().appSettings.getSyncSetting());
        }
    }
}
