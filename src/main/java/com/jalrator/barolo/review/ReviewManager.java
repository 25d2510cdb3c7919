package com.jalrator.barolo.review;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;

/**
 * Counters and choices behind the review prompt, kept in their own preferences. The prompt comes
 * after more than 10 launches; once dismissed it comes back after more than 20 landings on the
 * main view, unless the user rated the app or asked never to be asked again.
 */
public class ReviewManager {

    public enum ReviewAction {
        HELP,
        RATE,
        SHARE
    }

    private static ReviewManager instance;

    public final SharedPreferences prefs;

    /**
     * One instance per process; its creation counts one launch.
     */
    public static synchronized ReviewManager getInstance() {
        if (instance == null) {
            instance = new ReviewManager(BaroloApplication.getInstance());
            instance.prefs.edit().putInt("LAUNCH_COUNT", getLaunchCount() + 1).apply();
        }
        return instance;
    }

    private ReviewManager(Context context) {
        this.prefs = context.getSharedPreferences("REVIEW_PREFS", Context.MODE_PRIVATE);
    }

    public static int getLaunchCount() {
        return getInstance().prefs.getInt("LAUNCH_COUNT", 0);
    }

    public int getMainViewLandingCount() {
        return this.prefs.getInt("MAIN_VIEW_LANDING_COUNT", 0);
    }

    /** Landings on the main view since the prompt was last dismissed. */
    public int getCount() {
        return getMainViewLandingCount();
    }

    public void resetCount() {
        this.prefs.edit().putInt("MAIN_VIEW_LANDING_COUNT", 0).apply();
    }

    public boolean isReviewed() {
        return this.prefs.getBoolean("REVIEWED", false);
    }

    public boolean isDismissed() {
        return this.prefs.getBoolean("DISMISSED", false);
    }

    public boolean isReminderEnabled() {
        return this.prefs.getBoolean("REMIND", false) && !this.prefs.getBoolean("DONT_ASK", false);
    }

    /** The prompt was dismissed: count landings again until it is due. */
    public void resetReminder() {
        this.prefs.edit().putBoolean("DISMISSED", true).putBoolean("REMIND", true)
                .putInt("MAIN_VIEW_LANDING_COUNT", 0).apply();
    }

    public void disableReminders() {
        this.prefs.edit().putBoolean("REMIND", false).apply();
    }

    public void stopReviewPrompt() {
        this.prefs.edit().putBoolean("DISMISSED", true).putInt("MAIN_VIEW_LANDING_COUNT", 0).apply();
    }

    public void performAction(Activity activity, ReviewAction action) {
        String storeUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        switch (action) {
            case RATE:
                this.prefs.edit().putBoolean("REVIEWED", true).apply();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                }
                break;
            case SHARE:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.review_share_msg) + " " + storeUrl);
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_str)));
                break;
            case HELP:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.account_help_help_url))));
                break;
        }
    }
}
