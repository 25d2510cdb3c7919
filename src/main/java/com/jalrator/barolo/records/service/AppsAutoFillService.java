/*
 * Accessibility service that watches window events from other apps and from Chrome or the stock
 * browser, detects login or password forms, and shows a floating bubble listing stored login
 * records that match the app label or the URL domain. Records are loaded from the local repository
 * into memory and reloaded on a sync broadcast. Bubbles are tracked in a list so they can be found
 * and cleared, and dismissed apps are remembered for about a minute by a repeating handler task.
 * Picking a record hands it to the observable login model, whose onDataChanged callback writes
 * text into the detected nodes and clicks the detected button after 500 ms, or opens the lock
 * screen when the app must be unlocked first.
 */
package com.jalrator.barolo.records.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.browser.model.ObservableRecordLoginModel;
import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.accessibility.AccessibilityViewParser;
import com.jalrator.barolo.util.bubble.BubbleLayout;
import com.jalrator.barolo.util.bubble.BubblesManager;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows a bubble with matching login records when a login form is detected
 * in an application or a browser.
 * <p>
 * Detection only happens if:
 * 1) User is logged in.
 * 2) Apps auto autofill is on.
 * 3) The application is not Msecure
 */
public class AppsAutoFillService extends AccessibilityService
        implements ObservableRecordLoginModel.ChangedDataListener, BubbleLayout.OnBubbleRemoveListener {

    private static final String TAG = AppsAutoFillService.class.getSimpleName();

    /**
     * Created with this service as its change listener, so onDataChanged reads the record stored
     * in its model field.
     */
    ObservableRecordLoginModel loginModel;

    /**
     * Bubbles added by this service; hasBubbleFor and clearBubbles walk it, and entries leave it
     * only through onBubbleRemove.
     */
    private List<BubbleLayout> bubbles;

    /**
     * In-memory login records for the signed-in user, rebuilt by reloadRecords; empty while no
     * user is signed in.
     */
    private List<RecordLoginModel> records;
    /**
     * A single adapter reused by every bubble; buildBubble clears and refills it with the newest
     * candidates.
     */
    private CandidateRecordAdapter adapter;

    private AccessibilityViewParser viewParser;
    private SharedPreferences prefs;

    private Handler handler;
    /**
     * Periodic task that drops dismissed-app entries older than dismissTimeout and reposts itself.
     */
    private Runnable expiryRunnable;

    private LocalRecordRepo recordRepo;

    public AppsAutoFillService() {
    }

    /**
     * Nodes from the latest detection; onDataChanged writes into them and the bubble's new-account
     * button checks them, so they must refer to the form the bubble was shown for.
     */
    private AccessibilityNodeInfo usernameNode = null;
    private AccessibilityNodeInfo passwordNode = null;
    AccessibilityNodeInfo buttonNode = null;
    private boolean autoFilling = false;
    private RecordLoginModel pendingModel = null;
    /**
     * Set when text has been written into a form; the delayed click fires only while it stays
     * true, and the app branch clears it when no fields are found.
     */
    boolean fillScheduled = false;


    /**
     * Record id last read from the RECORD_ID preference, -1 meaning none; it is passed to
     * findMatchingLogins.
     */
    private int recordId = -1;
    /**
     * Maps a bubble tag (app label or domain) to the time its bubble was dismissed; expiryRunnable
     * removes entries once they are older than dismissTimeout.
     */
    private final HashMap<String, Date> dismissedApps = new HashMap<>();

    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    private final long dismissTimeout = 60 * 1000;

    /**
     * Reloads the cached records when a sync broadcast carries either of the two update flags.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.SYNC")) {
                boolean mustUpdateRecords = intent.getBooleanExtra("MUST_UPDATE_RECORDS", false);
                boolean mustUpdate = intent.getBooleanExtra("MUST_UPDATE", false);
                //reload the records list, if needed
                if (mustUpdateRecords || mustUpdate) {
                    reloadRecords();
                }
            }
        }
    };

    /**
     * Removes every tracked bubble when a clear broadcast arrives.
     */
    private BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalrator.barolo.action.CLEAR_BUBBLES"))
                clearBubbles();
        }
    };

    /**
     * Lets the app turn the service off through a local broadcast; disableSelf exists only from
     * API 24 (N), hence the version checks here and at registration.
     */
    private BroadcastReceiver disableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DISABLE_AUTO_LOGIN") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                disableSelf();
        }
    };

    /**
     * Decides whether filling or revealing credentials must go through the lock screen. The lock
     * flag forces it, and a last-active time of -1 skips it. Otherwise the auto-lock delay index
     * picks a timeout from Constants.timeoutOptions, falling back to 0 when the index is out of
     * range, and a missing or zero last-active time also requires unlocking. Example: a timeout of
     * 30000 and last activity 40000 ms ago gives 40000 > 30000, so unlocking is needed.
     */
    final boolean needsUnlock() {
        if (prefs.getBoolean("LOCK_FLAG", false)) return true;
        long last = prefs.getLong("LAST_ACTIVE_T", 0);
        //-1 marks the app as temporarily unlocked
        if (last == -1) return false;
        long current = System.currentTimeMillis();

        int delay = AppSettingModel.getAutoLockDelay();
        long millisecondsTimout = delay >= Constants.timeoutOptions.length ? 0
                : Constants.timeoutOptions[delay];

        return last <= 0 || (current - last) > millisecondsTimout;
    }

    /**
     * Sets up prefs before resetRecordId, which writes to them, then loads the records, builds the
     * parser and starts the expiry loop on a handler bound to the service's main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(R.style.AppTheme_Dark);

        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        //clear any previously chosen record
        this.resetRecordId();
        this.recordRepo = new LocalRecordRepo();

        records = new ArrayList<>();
        reloadRecords();

        bubbles = new ArrayList<>();
        loginModel = new ObservableRecordLoginModel(this);
        viewParser = new AccessibilityViewParser.Builder(this).parser;

        handler = new Handler();
        expiryRunnable = new Runnable() {
            @Override
            public void run() {
                Date current = new Date();
                Iterator<Map.Entry<String, Date>> it = dismissedApps.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Date> entry = it.next();
                    // Entries older than 60 s are dropped; with the 30 s repost an entry lives
                    // between 60 and 90 s.
                    if (current.getTime() - entry.getValue().getTime() > dismissTimeout)
                        //remove through the iterator to avoid concurrent modification
                        it.remove();
                }
                //re-post the runnable
                handler.postDelayed(expiryRunnable, 30 * 1000);
            }
        };

        // Started immediately; removeCallbacksAndMessages in onDestroy ends the loop.
        handler.post(expiryRunnable);
    }


    /**
     * Empties the list first, so a signed-out user ends up with no candidates, then converts each
     * local login record into a login model.
     */
    private void reloadRecords() {

        records.clear();

        if(ParseUser.getCurrentUser() == null) return;

        List<LocalRecord> localRecords = LocalRecordRepo.getLoginRecords();
        for (LocalRecord localRecord : localRecords) {
            records.add(localRecord.toLoginModel(this));
        }
    }

    /**
     * Clears any stored record choice, registers the sync and clear receivers on the context and
     * the disable receiver on the local broadcast manager; onDestroy unregisters each one,
     * catching the error if registration never happened.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        this.resetRecordId();

        //register to be auto kept in sync
        this.registerReceiver(syncReceiver, new IntentFilter("com.jalrator.barolo.action.SYNC"));
        this.registerReceiver(clearReceiver, new IntentFilter("com.jalrator.barolo.action.CLEAR_BUBBLES"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            LocalBroadcastManager.getInstance(this).registerReceiver(disableReceiver, new IntentFilter("DISABLE_AUTO_LOGIN"));

        LogUtil.logDebug(TAG + " connected!");
    }

    /**
     * Removal is skipped for every bubble while the bubbles manager is not connected, and the
     * tracked list is not emptied here.
     */
    private void clearBubbles() {
        // remove all bubbles from screen
        for (BubbleLayout bubbleLayout : bubbles) {
            BubblesManager bubblesManager = BaroloApplication.getInstance().bubblesManager;
            if (bubblesManager.connected)
                bubblesManager.service.removeBubble(bubbleLayout, false);
        }
    }

    /**
     * Filters the event, then takes one of two paths: browsers match records by the domain read
     * from the URL bar node, other apps by app label and package. Each path climbs to the root
     * node, looks for login fields and a button, and shows a bubble positioned at a field when the
     * form qualifies, unless a bubble for the same key already exists or the key was recently
     * dismissed.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (ParseUser.getCurrentUser() == null) return;

        boolean appsAutoFill = AppSettingModel.isAppsAutoFill();

        //user not interested in auto login window
        if (!appsAutoFill)
            return;

        // Bubbles are overlay windows, so from API 23 the overlay permission must be granted
        // before anything is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }

        //only react to window state and content changes
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }

        AccessibilityNodeInfo source = event.getSource();
        if (source == null) return;
        if (source.getPackageName() == null) return;

        // Events from this app, the system UI and any package containing "msecure" never produce
        // bubbles.
        String currentPackage = source.getPackageName().toString();

        // conditions to quickly filter the events
        if (currentPackage.contains("msecure")
                || currentPackage.equals(getPackageName())
                || currentPackage.equals("com.android.systemui")) {
            return;
        }

        // Without a resolvable app label nothing can be matched, so the event is dropped.
        String currentApp = Util.getAppLabel(this, currentPackage);

        if (currentApp == null) return;

        //browsers: match the records against the domain in the URL bar
        if (currentPackage.equals("com.android.chrome") || currentPackage.equals("com.android.browser")) {
            // Picks the view id of the address bar for Chrome or for the stock browser.
            String urlId = currentPackage.equals("com.android.chrome") ? "com.android.chrome:id/url_bar" : "com.android.browser:id/url";

            // Searches run from the root window node; if a parent still exists after the climb, or
            // the root has no children, the event is ignored.
            if (source.getParent() != null)
                source = AccessibilityViewParser.getRootNode(source);

            if (source.getParent() != null || source.getChildCount() <= 0) {
                return;
            }
            List<AccessibilityNodeInfo> urlNodes = AccessibilityViewParser.findNodesByViewId(source, urlId);
            if (urlNodes.size() <= 0) return;

            // Text of the first URL bar node reduced to its domain; the domain serves as both the
            // match key and the bubble tag.
            String websiteImgUrl = urlNodes.get(0).getText().toString();
            String package2Match = Util.getDomain(websiteImgUrl);

            //read preference
            recordId = prefs.getInt("RECORD_ID", -1);

            // The stored record id is passed to the matcher along with the domain.
            List<RecordLoginModel> candidateModels = Util.findMatchingLogins(records, package2Match, recordId);

            passwordNode = viewParser.findWebField(source, AccessibilityViewParser.LoginFieldType.Username);
            usernameNode = viewParser.findWebField(source, AccessibilityViewParser.LoginFieldType.Password);
            buttonNode = viewParser.findWebField(source, AccessibilityViewParser.LoginFieldType.Button);
            // Number of input fields on the page, used to keep the two-field rule from firing on
            // larger forms.
            int nLoginFields = AccessibilityViewParser.countInputFields(source);

            // With no login field found the form is gone, so any shown bubble is removed.
            if (passwordNode == null && usernameNode == null) {
                clearBubbles();
                return;
            }

            // Shows a bubble when both fields are found and the page has at most three inputs, or
            // when the field in passwordNode and a button are found; && binds tighter than ||.
            // Example: both fields, four inputs and no button skips this branch.
            if (passwordNode != null && usernameNode != null && nLoginFields <= 3 || passwordNode != null && buttonNode != null) {
                // The domain is checked against existing bubble tags and dismissed entries so that
                // repeated events do not stack bubbles.
                if (hasBubbleFor(Util.getDomain(websiteImgUrl)) || isDismissed(event, Util.getDomain(websiteImgUrl)))
                    return;
                clearBubbles();

                Rect passwordBounds = new Rect();
                passwordNode.getBoundsInScreen(passwordBounds);

                // The bubble is placed at the bottom edge of the field on screen.
                int yPos = passwordBounds.bottom;

                BubbleLayout bubbleView = buildBubble(candidateModels, Util.getDomain(websiteImgUrl), null);
                bubbleView.setOnBubbleRemoveListener(this);

                BaroloApplication.getInstance().bubblesManager.addBubble(bubbleView, yPos);
                // Tracked so that later events can find or clear it.
                bubbles.add(bubbleView);

            } else if (usernameNode != null && AccessibilityViewParser.isWebPasswordForm(source)) {
                // Covers pages with only the field in usernameNode that the parser classes as a
                // password form; the bubble sits below that field.
                if (hasBubbleFor(Util.getDomain(websiteImgUrl)) || isDismissed(event, Util.getDomain(websiteImgUrl)))
                    return;
                clearBubbles();

                Rect usernameBounds = new Rect();
                usernameNode.getBoundsInScreen(usernameBounds);
                int yPos = usernameBounds.bottom;

                BubbleLayout bubbleView = buildBubble(candidateModels, Util.getDomain(websiteImgUrl), null);
                bubbleView.setOnBubbleRemoveListener(this);

                BaroloApplication.getInstance().bubblesManager.addBubble(bubbleView, yPos);
                bubbles.add(bubbleView);
            }
        } else {
            // Apps match by label and package as well as by the stored record id.
            recordId = prefs.getInt("RECORD_ID", -1);
            List<RecordLoginModel> candidateModels = Util.findMatchingLogins(records, currentApp, recordId, currentPackage);

            if (source.getParent() != null)
                source = AccessibilityViewParser.getRootNode(source);

            if (source.getParent() != null || source.getChildCount() <= 0) {
                return;
            }

            //reset any previous detection
            passwordNode = null;
            usernameNode = null;
            buttonNode = null;
            autoFilling = false;
            pendingModel = null;
            // Clearing the model drops any earlier choice, so each new detection starts with none.
            loginModel.setModel(null);

            passwordNode = viewParser.findAppField(source, AccessibilityViewParser.LoginFieldType.Username);
            usernameNode = viewParser.findAppField(source, AccessibilityViewParser.LoginFieldType.Password);
            buttonNode = viewParser.findAppField(source, AccessibilityViewParser.LoginFieldType.Button);

            if (passwordNode == null && usernameNode == null) {
                clearBubbles();
                // With no fields there is no form to submit, so a pending click is cancelled.
                fillScheduled = false;
                return;
            }

            // Both fields plus the parser's login-form check show a bubble aligned to the top of
            // the field in passwordNode.
            if (passwordNode != null && usernameNode != null && AccessibilityViewParser.isAppLoginForm(source)) {
                if (hasBubbleFor(currentApp) || isDismissed(event, currentApp))
                    return;
                clearBubbles();

                BubbleLayout bubbleView = buildBubble(candidateModels, currentApp, currentPackage);
                bubbleView.setOnBubbleRemoveListener(this);

                Rect field1 = new Rect();
                passwordNode.getBoundsInScreen(field1);
                int top = field1.top;

                BubblesManager bubblesManager = BaroloApplication.getInstance().bubblesManager;
                bubblesManager.addBubble(bubbleView, top);
                bubbles.add(bubbleView);


            } else if (usernameNode != null && AccessibilityViewParser.isAppPasswordForm(source)) {
                // Single-field password screens get a bubble below the field in usernameNode.
                if (hasBubbleFor(currentApp) || isDismissed(event, currentApp))
                    return;
                clearBubbles();

                Rect field2 = new Rect();
                usernameNode.getBoundsInScreen(field2);
                int top = field2.bottom;

                BubbleLayout bubbleView = buildBubble(candidateModels, currentApp, currentPackage);
                bubbleView.setOnBubbleRemoveListener(this);

                BubblesManager bubblesManager = BaroloApplication.getInstance().bubblesManager;
                bubblesManager.addBubble(bubbleView, top);
                bubbles.add(bubbleView);
            }

        }
    }

    /**
     * An app counts as dismissed only for focus, click and content-change events, so a
     * window-state change shows the bubble again even within the timeout. Because
     * onAccessibilityEvent passes only content and state changes, a dismissal in practice blocks
     * content changes alone.
     */
    private boolean isDismissed(AccessibilityEvent event, String package2Match) {
        return dismissedApps.containsKey(package2Match) &&
                (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED
                        || event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
                        || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * Clears the chosen record both in memory and in preferences, so the next read of RECORD_ID
     * gives -1.
     */
    private void resetRecordId() {
        this.recordId = -1;
        prefs.edit().remove("RECORD_ID").apply();
    }

    /**
     * Each unregister is wrapped so that a receiver never registered, because onServiceConnected
     * did not run, cannot stop the rest of the teardown.
     */
    @Override
    public void onDestroy() {
        this.resetRecordId();
        if (syncReceiver != null) {
            try {
                unregisterReceiver(syncReceiver);
            } catch (Exception e) {
                LogUtil.logDebug(e.getMessage());
            }
        }

        if (clearReceiver != null) {
            try {
                unregisterReceiver(clearReceiver);
            } catch (Exception e) {
                LogUtil.logDebug(e.getMessage());
            }
        }

        if (disableReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(disableReceiver);
            } catch (Exception e) {
                LogUtil.logDebug(e.getMessage());
            }
        }

        // Stops the expiry loop by removing every pending callback.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }


    /**
     * Called when a bubble goes away: it stops tracking the bubble and, when finishFlag is set,
     * records its tag with the current time so the same app or domain is suppressed for about a
     * minute.
     */
    @Override
    public final void onBubbleRemove(BubbleLayout bubble, boolean finishFlag) {
        if (bubbles.contains(bubble)) {
            bubbles.remove(bubble);
        }

        String removedApp = bubble.getTag().toString();
        if (removedApp != null && finishFlag) {
            dismissedApps.put(removedApp, new java.util.Date());
        }

        // Any removal also forgets the chosen record.
        this.resetRecordId();
    }


    /**
     * Fills the detected fields with the chosen record, then clicks the detected button 500 ms
     * later if a fill happened. When the app is locked it opens the lock screen instead and writes
     * nothing.
     */
    @Override
    public final void onDataChanged() {
        //read model
        RecordLoginModel data = loginModel.model;
        if(data == null) return;

        if (!needsUnlock()) {
            if (passwordNode != null && usernameNode != null) {
                viewParser.setNodeText(passwordNode, data.username);
                viewParser.setNodeText(usernameNode, data.password);
                fillScheduled = true;
            } else if (usernameNode != null) {
                viewParser.setNodeText(usernameNode, data.password);
                fillScheduled = true;
            } else if (passwordNode != null) {
                autoFilling = true;
                pendingModel = data;
                viewParser.setNodeText(passwordNode, data.username);
                fillScheduled = true;
            }

            // The delay gives the target app time to take the text before the click; fillScheduled
            // is read when the task runs, so a detection that clears it in between cancels the
            // click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (buttonNode != null && fillScheduled)
                        buttonNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);

                }
            }, 500);

        } else {
            launchLockActivity();
        }
    }

    /**
     * Stores ACC_SERVICE as true in the shared preferences before starting LockActivity, so the
     * lock screen can tell it was opened from this service.
     */
    final void launchLockActivity() {
        //fall-back login
        prefs.edit().putBoolean("ACC_SERVICE", true).apply();
        Intent intent = new Intent(this, LockActivity.class);
        //starting an activity from a service requires a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Create a bubble with useful actions
     *
     * @param candidateRecords list of candidate records
     * @param appName          the application name of the detected login activity
     * @param packageName      the package name of the detected login activity
     * @return BubbleLayout
     */
    private BubbleLayout buildBubble(List<RecordLoginModel> candidateRecords, final String appName, final String packageName) {
        // Inflated without a parent, since the bubbles manager adds it to the screen; the tag
        // holds the app label or domain that hasBubbleFor and onBubbleRemove read back.
        BubbleLayout bubbleView = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.multiple_accounts_bubble_view, null);
        bubbleView.setTag(appName);
        bubbleView.setShouldStickToWall(false);


        final CardView candidateRecordsContainer = (CardView) bubbleView.findViewById(R.id.candidate_records_container);
        LinearLayout newAccountBtn = (LinearLayout) bubbleView.findViewById(R.id.bubble_new_account);
        // Two or more candidates cap the list at 200 dp so it scrolls, while zero or one lets it
        // wrap its content.
        RecyclerView rv = (RecyclerView) bubbleView.findViewById(R.id.candidate_records);

        //cap the list height when there are several candidates
        if (candidateRecords.size() >= 2)
            rv.getLayoutParams().height = SizeHelper.dpToPx(200.0F, AppsAutoFillService.this);
        else
            rv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        rv.addItemDecoration(dividerItemDecoration);

        RecyclerView.ItemAnimator animator = Util.createAnimator(Constants.ANIMATOR_TYPES.FADE_IN_UP, 200L);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(animator);

        //create adapter
        if (adapter == null)
            adapter = new CandidateRecordAdapter(this);

        // The shared adapter is emptied and refilled with this bubble's candidates one insert at a
        // time, so the fade-in animator plays for each row.
        adapter.records.clear();
        adapter.notifyDataSetChanged();
        rv.setAdapter(adapter);

        for (RecordLoginModel item : candidateRecords) {
            adapter.records.add(item);
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
        }

        // Tapping the bubble toggles the candidate list between GONE and VISIBLE.
        bubbleView.setOnBubbleClickListener(new BubbleLayout.OnBubbleClickListener() {
            @Override
            public void onBubbleClick(BubbleLayout bubble) {
                if (bubble.findViewById(R.id.candidate_records_container) != null) {
                    if (candidateRecordsContainer.getVisibility() == View.GONE) {
                        candidateRecordsContainer.setVisibility(View.VISIBLE);
                    } else {
                        candidateRecordsContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Opens the new-record screen only when both fields were detected, passing the app label,
        // the package (null for browsers) and record type 17 with a default icon name.
        newAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordNode != null && usernameNode != null) {
                    Intent dialogIntent = new Intent(AppsAutoFillService.this, NewRecordActivity.class);
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("AUTO_CAPTURE_APP_NAME", appName);
                    dialogIntent.putExtra("AUTO_CAPTURE_PACKAGENAME", packageName);
                    dialogIntent.putExtra("RECORD_DEFAULT_ICON_NAME", "earth");
                    dialogIntent.putExtra("RECORD_TYPE_TITLE", AppsAutoFillService.this.getString(R.string.login_str));
                    dialogIntent.putExtra("RECORD_TYPE_ID", 17);
                    dialogIntent.putExtra("ACC_SERVICE", true);

                    AppsAutoFillService.this.startActivity(dialogIntent);
                }
            }
        });
        return bubbleView;
    }

    /**
     * Lists candidate records with a masked password and routes row clicks to filling, revealing
     * or copying; the view id of the clicked child selects the action.
     */
    @SuppressWarnings("WeakerAccess")
    public class CandidateRecordAdapter extends RecyclerView.Adapter {
        List<RecordLoginModel> records = new ArrayList<>();
        AppsAutoFillService service;

        CandidateRecordAdapter(AppsAutoFillService service) {
            this.service = service;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(service)
                    .inflate(R.layout.multiple_accounts_record_layout, viewGroup, false);

            // One click handler per holder; the position comes from getAdapterPosition at the
            // moment of the click.
            return new RecordViewHolder(itemView, new IMyViewHolderClicks() {
                @Override
                public void onItemClick(final View view, int position) {
                    final RecordLoginModel record = records.get(position);
                    if (view.getId() == R.id.candidate_record_container) {
                        // Choosing the row hands the record to the login model, whose listener is
                        // this service.
                        service.loginModel.setModel(record);
                    } else if (view.getId() == R.id.candidate_record_password) {
                        if (!needsUnlock()) {
                            final AppCompatTextView passwordTextView = (AppCompatTextView) view;
                            // Reveals the password only while it is masked, then masks it again
                            // after 3.5 s; a second tap while revealed does nothing.
                            if (passwordTextView.getText().equals("••••••••••")) {
                                passwordTextView.setText(record.password);
                                passwordTextView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        passwordTextView.setText("••••••••••");
                                    }
                                }, 3500);
                            }
                        } else launchLockActivity();
                    } else if (view.getId() == R.id.candidate_record_username_copy) {
                        if (!needsUnlock()) {
                            // Copying needs the same unlock check as revealing, and the toast
                            // names which value was copied.
                            ClipData clip = ClipData.newPlainText("text", record.username);
                            BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(clip);
                            Toast.makeText(service, String.format(service.getString(R.string.clipboard_msg), service.getString(R.string.username_str)), Toast.LENGTH_SHORT).show();
                        } else launchLockActivity();
                    } else if (view.getId() == R.id.candidate_record_password_copy) {
                        if (!needsUnlock()) {
                            ClipData clip = ClipData.newPlainText("text", record.password);
                            BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(clip);
                            Toast.makeText(service, String.format(service.getString(R.string.clipboard_msg), service.getString(R.string.password_str)), Toast.LENGTH_SHORT).show();
                        } else launchLockActivity();
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            RecordViewHolder holder = (RecordViewHolder) viewHolder;
            final RecordLoginModel record = records.get(position);

            // A null or empty username shows the placeholder string instead.
            holder.username.setText((record.username != null && record.username.length() != 0) ? record.username : getString(R.string.no_username_str));

            // Passwords always start masked; the reveal tap compares against this same string.
            holder.password.setText("••••••••••");
            Util.setRecordIcon(service, record.record, null, holder.logo, false, null);
        }

        /**
         * Binds the row views and forwards clicks on the row, both copy icons and the password
         * text to the adapter's handler.
         */
        @SuppressWarnings("WeakerAccess")
        final class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout container;
            AppCompatImageView logo;
            AppCompatTextView username;
            AppCompatTextView password;
            AppCompatImageView usernameCopy;
            AppCompatImageView passwordCopy;

            private IMyViewHolderClicks clickListener;

            RecordViewHolder(View v, IMyViewHolderClicks clickListener) {
                super(v);
                this.clickListener = clickListener;

                //pair view
                container = (LinearLayout) v.findViewById(R.id.candidate_record_container);
                logo = (AppCompatImageView) v.findViewById(R.id.candidate_record_logo);
                usernameCopy = (AppCompatImageView) v.findViewById(R.id.candidate_record_username_copy);
                username = (AppCompatTextView) v.findViewById(R.id.candidate_record_username);
                passwordCopy = (AppCompatImageView) v.findViewById(R.id.candidate_record_password_copy);
                password = (AppCompatTextView) v.findViewById(R.id.candidate_record_password);

                // make the row and its actions clickable
                container.setOnClickListener(this);
                usernameCopy.setOnClickListener(this);
                passwordCopy.setOnClickListener(this);
                password.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }


    /**
     * Case-insensitive substring test against every bubble tag, so a key contained in a longer tag
     * also counts. Example: tag "Mail App" and key "mail" give "mail app".contains("mail"), which
     * is true.
     */
    private boolean hasBubbleFor(String package2Match) {
        for (BubbleLayout bubbleLayout : bubbles) {
            if (bubbleLayout.getTag().toString().toLowerCase().contains(package2Match.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
