package com.jalrator.barolo;

import android.widget.Toast;

import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

final class MainActivity$23
    implements IabHelper.OnConsumeFinishedListener
{

    final MainActivity val$activity;

    /**
     * Runs after a purchase is consumed. On success it passes a GetCallback to access$3600. Only
     * when that callback reports no ParseException do the purchase and user go to access$3500.
     * Otherwise the error is dropped without a message.
     */
    @Override
    public final void onConsumeFinished(final Purchase purchase, IabResult iabresult)
    {
        if (iabresult.isSuccess())
        {
            MainActivity.access$3600(val$activity, new GetCallback<ParseUser>() {

                @Override
                public final void done(ParseUser parseuser, ParseException parseexception)
                {
                    if (parseexception == null)
                    {
                        MainActivity.access$3500(val$activity, purchase, parseuser);
                    }
                }
            });
            return;
        } else
        {
            // Consumption failure shows a short toast (0) and records nothing.
            Toast.makeText(val$activity, val$activity.getString(R.string.purchase_failure), 0).show();
            return;
        }
    }

    MainActivity$23(MainActivity mainactivity)
    {
        val$activity = mainactivity;
    }
}
