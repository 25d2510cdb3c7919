package com.jalrator.barolo;

import android.widget.Toast;

import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.parse.ParseException;
import com.parse.SaveCallback;

final class MainActivity$24
    implements SaveCallback
{

    final MainActivity val$activity;
    final Constants.ACCOUNT_TYPE val$accountType;

    /**
     * Result of saving after a purchase. Only a successful save hides the trial panel and updates
     * the account type. On failure the trial panel is shown again and the account type is left as
     * it was.
     */
    @Override
    public final void done(ParseException parseexception)
    {
        if (parseexception == null)
        {
            Toast.makeText(val$activity, val$activity.getString(R.string.purchase_success), 0).show();
            val$activity.mTrialContainer.setVisibility(8);
            Util.updateAccountType(val$accountType, val$activity);
            return;
        } else
        {
            Toast.makeText(val$activity, val$activity.getString(R.string.purchase_failure), 0).show();
            val$activity.mTrialContainer.setVisibility(0);
            return;
        }
    }

    MainActivity$24(MainActivity mainactivity, Constants.ACCOUNT_TYPE account_type)
    {
        val$activity = mainactivity;
        val$accountType = account_type;
    }
}
