package com.jalrator.barolo.main;

import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Save callback for the purchased account type.
 */
final class MainActivity$45 implements SaveCallback {
    final MainActivity mainActivity;
    final Constants.ACCOUNT_TYPE val$accountType;

    MainActivity$45(MainActivity mainActivity, Constants.ACCOUNT_TYPE accountType) {
        this.mainActivity = mainActivity;
        this.val$accountType = accountType;
    }

    @Override
    public final void done(ParseException e) {
        // On success: toast, hide the trial banner (8 is GONE), then apply the account type.
        if (e == null) {
            Toast.makeText(this.mainActivity, this.mainActivity.getString(R.string.purchase_success), 0).show();
            this.mainActivity.mTrialContainer.setVisibility(8);
            Util.applyAccountType(this.val$accountType, this.mainActivity);
            return;
        }
        // On failure the trial banner is shown again (0 is VISIBLE).
        Toast.makeText(this.mainActivity, this.mainActivity.getString(R.string.purchase_failure), 0).show();
        this.mainActivity.mTrialContainer.setVisibility(0);
    }
}
