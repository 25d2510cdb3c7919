/*
 * Watches every activity's lifecycle through a single registered instance. It counts started
 * activities to detect foreground and background, and on resume it decides whether to send the
 * user to the launcher or to the lock screen. Pauses and resumes of non-exempt activities store a
 * last-active time in the "PREFS" preferences, and a later resume compares the elapsed time with
 * the auto-lock timeout chosen in app settings. Two name lists exempt activities: one from the
 * signed-out redirect, the other from locking and from foreground counting. Flags in the same
 * preferences let other code skip the next lock check.
 */
package com.jalrator.barolo.util.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.authenticate.ResetPasswordActivity;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.jalrator.barolo.authenticate.SignUpActivity;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.qr.DisplayKeyActivity;
import com.jalrator.barolo.qr.KeyMainActivity;
import com.jalrator.barolo.qr.KeyQRScanner;
import com.jalrator.barolo.review.ReviewManager;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.welcome.CloudActivity;
import com.jalrator.barolo.welcome.GDPREmailActivity;
import com.jalrator.barolo.welcome.Launcher;
import com.jalrator.barolo.welcome.WelcomeActivity;
import com.jalrator.barolo.welcome.migrate.MigrateActivity;
import com.parse.ParseUser;

import java.util.ArrayList;

//tracks whether the app is in the foreground or background and shows the lock screen when needed
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    private SharedPreferences prefs;


    private static BackgroundManager instance;

    /**
     * The first call registers the callbacks with the given Application; later calls return the
     * same object and ignore their argument.
     */
    public static BackgroundManager getInstance(Application application){
        if(instance == null)
            instance = new BackgroundManager(application);
        return  instance;
    }

    private static final String TAG = "BackgroundManager";
    /**
     * Count of started but not yet stopped activities outside the lock-exempt list, plus
     * LockActivity; going from 0 to 1 marks foreground and going back to 0 marks background.
     */
    private int activityCount = 0;

    private BackgroundManager(Application application){
        application.registerActivityLifecycleCallbacks(this);
        lockExemptNames = new ArrayList<String>();
        lockExemptNames.add(Launcher.class.getSimpleName());
        lockExemptNames.add(CloudActivity.class.getSimpleName());
        lockExemptNames.add(WelcomeActivity.class.getSimpleName());
        lockExemptNames.add(SignInActivity.class.getSimpleName());
        lockExemptNames.add(SignUpActivity.class.getSimpleName());
        lockExemptNames.add(LockActivity.class.getSimpleName());
        lockExemptNames.add(MigrateActivity.class.getSimpleName());
        lockExemptNames.add(GDPREmailActivity.class.getSimpleName());
        lockExemptNames.add(KeyQRScanner.class.getSimpleName());
        lockExemptNames.add(KeyMainActivity.class.getSimpleName());
        lockExemptNames.add(DisplayKeyActivity.class.getSimpleName());
        lockExemptNames.add(ResetPasswordActivity.class.getSimpleName());

        // Unlike the lock list, this one leaves out LockActivity and MigrateActivity, so those are
        // still sent to the launcher when no user is signed in.
        resumeExemptNames = new ArrayList<String>();
        resumeExemptNames.add(Launcher.class.getSimpleName());
        resumeExemptNames.add(CloudActivity.class.getSimpleName());
        resumeExemptNames.add(WelcomeActivity.class.getSimpleName());
        resumeExemptNames.add(SignInActivity.class.getSimpleName());
        resumeExemptNames.add(SignUpActivity.class.getSimpleName());
        resumeExemptNames.add(GDPREmailActivity.class.getSimpleName());
        resumeExemptNames.add(KeyQRScanner.class.getSimpleName());
        resumeExemptNames.add(KeyMainActivity.class.getSimpleName());
        resumeExemptNames.add(DisplayKeyActivity.class.getSimpleName());
        resumeExemptNames.add(ResetPasswordActivity.class.getSimpleName());
        this.prefs = application.getSharedPreferences("PREFS",Context.MODE_PRIVATE);
    }



    /**
     * Matches simple class names only, so a subclass of a listed activity is not exempt unless its
     * own name is added.
     */
    private boolean isExempt(Activity activity){
        return this.lockExemptNames.contains(activity.getClass().getSimpleName());
    }

    private ArrayList<String> resumeExemptNames;
    private ArrayList<String> lockExemptNames;

    /**
     * apply() updates the in-memory preferences at once, so the next resume reads this time even
     * before the disk write ends.
     */
    private void saveLastActiveTime(){
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("LAST_ACTIVE_T",System.currentTimeMillis());
        editor.apply();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState){
    }

    @Override
    public void onActivityDestroyed(Activity activity){
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity instanceof MainActivity){
            ReviewManager reviewManager = ReviewManager.getInstance();
            if( !reviewManager.isReviewed() &&
                    reviewManager.isReminderEnabled() &&
                    ReviewManager.getLaunchCount() > 10) {
                int value = reviewManager.getMainViewLandingCount();
                // The landing count rises by one per MainActivity resume up to 21, and the resume
                // that reads 21 ends the prompt and removes the REMIND key.
                if(value > 20){
                    //stop reminding after more than 20 landings on the main view
                    reviewManager.stopReviewPrompt();
                    reviewManager.prefs.edit().remove("REMIND").apply();
                }else {
                    reviewManager.prefs.edit().putInt("MAIN_VIEW_LANDING_COUNT", value + 1).apply();
                }
            }
        }



        // This runs before the lock exemption, so no lock check happens without a signed-in user.
        // Clearing all preferences also drops LAST_ACTIVE_T and the flags used below, and the
        // early return skips saving a new active time.
        if(!this.resumeExemptNames.contains(activity.getClass().getSimpleName()) && ParseUser.getCurrentUser() == null){
            //no user is signed in, so clear prefs and go to launcher
            this.prefs.edit().clear().apply();
            //go to launcher
            activity.finishAffinity();
            Intent intent = new Intent(activity, Launcher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            return;
        }


        //if it is exempt from locking the screen, then do nothing
        if(this.isExempt(activity))
            return;


        boolean isPasswordRequired = true;

        // ADDING_ATTACHMENT is a one-shot flag: it is reset here, so only the first resume after
        // it is set skips the lock.
        if(this.prefs.getBoolean("ADDING_ATTACHMENT",false)) {
            //do nothing, just reset the variable
            this.prefs.edit().putBoolean("ADDING_ATTACHMENT" ,false).apply();
            isPasswordRequired = false;
        }else{

            //check when the app was last active
            long lastActiveTime = this.prefs.getLong("LAST_ACTIVE_T", 0);

            //no password is required when the last active time is -1
            if(lastActiveTime != -1) {

                // A stored 0 means no time was ever saved, and the lastActiveTime > 0 test below
                // then forces the password. Elapsed milliseconds are compared with the chosen
                // timeout.
                long now = System.currentTimeMillis();


                long timeoutDuration = 0;
                // With no app settings loaded the index stays 0, so timeoutOptions[0] is used.
                int autoLockIndex = 0;
                if(BaroloApplication.getInstance().appSettings != null)
                    autoLockIndex = BaroloApplication.getInstance().appSettings.getAutoLockDelay();


                // An index past the end of timeoutOptions is written back as 5, and option 5
                // applies from then on.
                if(autoLockIndex >= Constants.timeoutOptions.length) {

                    //fall back to the default timeout option
                    BaroloApplication.getInstance().appSettings.setAutoLockDelay(5);
                    timeoutDuration = Constants.timeoutOptions[5];
                }else {
                    // For example, with a 60000 ms option a resume 59000 ms after the last save
                    // skips the password, and one 61000 ms after asks for it.
                    timeoutDuration = Constants.timeoutOptions[autoLockIndex];
                }


                //still within the timeout duration, so the user does not have to enter the password
                if(lastActiveTime > 0 && now-lastActiveTime <= timeoutDuration){
                    if(activity instanceof MainActivity){
                        Util.loadAskForPassword();
                    }
                    isPasswordRequired = false;
                }
            } else {
                isPasswordRequired = false;
            }
        }

        // The full class name is stored here, unlike the simple names used for exemptions. The
        // active time is saved after this block on every path that reaches it, so showing the lock
        // screen also restarts the timeout.
        if(isPasswordRequired){
            //save the activity before lock
            this.prefs.edit().putString("BEFORE_LOCK_ACTIVITY", activity.getClass().getName()).apply();
            //go to lock screen
            Intent intent = new Intent(activity, LockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ASK_FOR_PASSWORD", Util.loadAskForPassword());
            activity.startActivity(intent);
        }
        //update start time currently
        this.saveLastActiveTime();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState){
    }

    /**
     * Saving on each non-exempt pause makes the timeout count from when the user last left a
     * guarded screen; pauses of exempt screens such as LockActivity leave the time unchanged.
     */
    @Override
    public void onActivityPaused(Activity activity){
        //if it is an exempt activity do nothing
        if(this.isExempt(activity))
            return;

        this.saveLastActiveTime();
    }

    @Override
    public void onActivityStarted(Activity activity){
        // LockActivity is counted despite being exempt, so the count does not fall to zero when
        // the lock screen starts and the guarded activity then stops.
        if(this.isExempt(activity) && !(activity instanceof LockActivity))
            return;


        //ask for any shown bubbles to be cleared
        activity.sendBroadcast(new Intent("com.jalrator.barolo.action.CLEAR_BUBBLES"));

        // The first counted start treats the app as foregrounded, and Util.applySecureFlag
        // receives true whenever the recent-apps menu setting is off.
        if(this.activityCount == 0) {
            LogUtil.logDebug("App is in Foreground");
            Util.onAppForeground();

            boolean secure = !BaroloApplication.getInstance().appSettings.isRecentAppsMenu();
            Util.applySecureFlag(secure, true);

        }
        this.activityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // This filter must match onActivityStarted's exactly, or the count drifts and the
        // foreground and background calls stop pairing up.
        if(this.isExempt(activity) && !(activity instanceof LockActivity))
            return;


        this.activityCount--;
        if(this.activityCount == 0){
            LogUtil.logDebug("App is in Background");
            Util.onAppBackground();
        }
    }
}
