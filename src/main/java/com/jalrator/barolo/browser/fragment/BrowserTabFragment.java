/*
 * One browser tab: a fragment owning a WebView that onCreateView configures with JavaScript, a
 * bridge named Barolo (HttpRequestIntercept), and chrome and download callbacks that feed page
 * state into BrowserTabModel and the host BrowserActivity. Login support is a loop between Java
 * and injected scripts. loadRecords fills loginRecords asynchronously, and the bridge method
 * findLoginInformation picks matching records. The scripts then fill and watch login and
 * change-password forms and report typed values back into the captured and changed fields, from
 * which the bridge decides whether to offer a save or change-password dialog. dialogShowing keeps
 * to one such dialog at a time, and resetCapturedData clears credential state.
 */
package com.jalrator.barolo.browser.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.browser.adapter.BrowserTabAdapter;
import com.jalrator.barolo.browser.component.CustomWebViewClient;
import com.jalrator.barolo.browser.model.BrowserTabModel;
import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.browser.service.LoadRecordTask;
import com.jalrator.barolo.browser.service.TouchIconCache;
import com.jalrator.barolo.browser.service.UploadTouchIcon;
import com.jalrator.barolo.localdb.model.UserUrlEntry;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.UrlRepo;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.BrowserSwipeRefreshLayout;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.hockeyapp.android.metrics.MetricsManager;

public class BrowserTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, WebView.FindListener {
    private static final String TAG = BrowserTabFragment.class.getSimpleName();

    /**
     * Host activity, set in onCreateView by casting getActivity(). updateUserAgent,
     * updateNavigationButtons and updateRefreshButton dereference it without a null check, so they
     * must only run after onCreateView.
     */
    public BrowserActivity activity;
    /**
     * Created from the layout in onCreateView; the bridge, the injected scripts and the lifecycle
     * calls all act on this view.
     */
    public WebView webView;
    public BrowserSwipeRefreshLayout refreshLayout;

    private boolean pendingReload = false;

    /**
     * "file:" URI of the most recent temporary camera file. onActivityResult returns it to the
     * page when the chooser result carries no intent.
     */
    private String cameraPhotoPath;

    private SharedPreferences prefs;

    private LocalRecordRepo recordRepo;
    /**
     * State of this tab, mirrored into the activity's adapter by syncTabModel. It is replaced with
     * a fresh model on state restore, or when a title arrives while it is null.
     */
    public BrowserTabModel tabModel;

    /**
     * Pending answer for the page's file input. Only one is kept: a previous one is answered with
     * null before being replaced, so the page is not left waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * The WebView's default user agent, captured before updateUserAgent may override it, so the
     * mobile agent can be restored later.
     */
    public String userAgent = "";

    /**
     * Domains whose touch icon has already been sent for upload, checked in
     * onReceivedTouchIconUrl.
     */
    final TouchIconCache touchIconCache = new TouchIconCache();
    /**
     * URL the fragment treats as current. Touch-icon handling and findLoginInformation derive the
     * domain from it, and showChangePasswordDialog passes it to the dialog.
     */
    public String currentUrl = "about:blank";
    Bitmap favicon = null;
    /**
     * Credentials taken from a chosen saved record. The bridge hands them to injected scripts
     * whenever no username has been captured from the page.
     */
    String savedUsername = "";
    String savedPassword = "";
    /**
     * Bridge object exposed to page scripts under the name Barolo.
     */
    private HttpRequestIntercept interceptor;
    /**
     * One-shot flag, read from preferences in onResume.
     */
    private boolean cleanCacheRequested = false;
    /**
     * Id of the saved record in use, or -1 when there is none.
     */
    public int recordId = -1;
    /**
     * True while a save, change-password or chooser dialog is open, so only one of them is shown
     * at a time. The save and change dialogs' dismiss listeners clear it, and so does
     * resetCapturedData.
     */
    boolean dialogShowing = false;
    /**
     * Last page URL reported by a page script; captured credentials are matched against its
     * domain.
     */
    public String pageUrl = "";
    /**
     * New password typed into a change-password form, reported through processChangePasswordData.
     */
    public String changedPassword = "";
    /**
     * Password expected in the current-password field. showPasswordChangeDialog looks for a stored
     * record holding this password.
     */
    String oldPassword = "";
    String pageTitle;
    String submitUsername = "";
    String submitPassword = "";
    /**
     * Latest values typed into login fields. processFormData sets them only when they differ from
     * the saved credentials.
     */
    String capturedUsername = "";
    String capturedPassword = "";
    String submitUrl = "";
    /**
     * Copy of the captured password, taken each time showAutoCaptureSaveDialog runs.
     */
    String lastCapturedPassword = "";
    /**
     * findLoginInformation keeps reusing saved credentials while this is at most 2.
     */
    public int loginAttempts = 0;
    /**
     * Saved logins, null until the first LoadRecordTask completes. They are reloaded after each
     * save or change-password dialog closes.
     */
    public List<RecordLoginModel> loginRecords;
    /**
     * Home page chosen from settings in onCreateView; onResume loads it for a tab with an empty
     * URL.
     */
    private String homeUrl= "about:blank";
    /**
     * Data queued by injectDataInsertScript. The page script clears it through clearDataToInsert
     * once a field has been filled.
     */
    private String pendingDataToInsert = "";

    public BrowserTabFragment() {

    }

    /**
     * Loads the saved logins on a background task and replaces loginRecords in the callback. The
     * serial executor runs successive loads one after another, so the last load requested is the
     * last to assign the list.
     */
    public final void loadRecords() {
        new LoadRecordTask(this.getContext(), this.recordRepo, new LoadRecordTask.LoadRecordTaskCallback() {
            @Override
            public void onRecordsLoaded(List<RecordLoginModel> records) {
                loginRecords = records;
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Copies url, title, favicon and screenshotPath into the adapter entry that equals this tab's
     * model. The entry is found with contains and indexOf, so BrowserTabModel equality decides the
     * match. With no activity, or no matching entry, nothing changes.
     */
    public final void syncTabModel() {
        if(activity != null) {
            BrowserTabAdapter adapter = activity.tabAdapter;
            BrowserTabModel model = this.tabModel;
            if(adapter.tabs.contains(model)) {
                BrowserTabModel tabModel = adapter.tabs.get(adapter.tabs.indexOf(model));
                tabModel.url = model.url;
                tabModel.title = model.title;
                tabModel.favicon = model.favicon;
                tabModel.screenshotPath = model.screenshotPath;
            }
        }
    }

    /**
     * Factory used instead of constructor arguments; the model is stored directly on the new
     * instance.
     */
    public static BrowserTabFragment newInstance(BrowserTabModel tabModel) {
        BrowserTabFragment fragment = new BrowserTabFragment();
        fragment.tabModel = tabModel;
        return fragment;
    }

    /**
     * Pauses the WebView together with the fragment; onResume resumes it.
     */
    @Override
    public void onPause() {

        super.onPause();
        this.webView.onPause();

    }

    /**
     * Builds the tab: resolves the home page, starts the record load, wires the swipe-to-refresh
     * check, and configures the WebView with its bridge, clients and listeners.
     * setRetainInstance(true) keeps this instance, with its WebView and captured state, when the
     * activity is re-created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whole-document drawing must be enabled before any WebView is created, so it comes before
        // the inflate below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setRetainInstance(true);

        View mainView = inflater.inflate(R.layout.browser_tab_layout, container, false);

        int homepageIndex = AppSettingModel.getBrowserHomepage();
        // An out-of-range settings index falls back to the first URL; for example, index 5 with
        // three URLs gives searchEngineUrls[0].
        this.homeUrl = (homepageIndex < Constants.searchEngineUrls.length) ? Constants.searchEngineUrls[homepageIndex] : Constants.searchEngineUrls[0];
        this.activity = (BrowserActivity) this.getActivity();

        this.recordRepo = new LocalRecordRepo();
        this.loadRecords();

        this.pageTitle = getString(R.string.blank_str);

        this.prefs = this.activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        webView = (WebView) mainView.findViewById(R.id.web_content);
        refreshLayout = (BrowserSwipeRefreshLayout) mainView.findViewById(R.id.refresh_browser);

        // The swipe gesture refreshes only when the page is scrolled to the top. Any positive
        // scrollY lets the WebView take the gesture instead.
        refreshLayout.setCanChildScrollUpCallback(new BrowserSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp() {
                return webView.getScrollY() > 0;
            }
        });

        // Clears form data the WebView stored earlier; setSaveFormData(false) below stops it
        // storing new entries.
        this.webView.clearFormData();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        // Multiple-window support is what makes the WebView call onCreateWindow for pages that
        // open new windows.
        settings.setSupportMultipleWindows(true);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "play".equals("developer")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Read before updateUserAgent, so the default agent survives a switch to desktop mode and
        // back.
        userAgent = settings.getUserAgentString();
        this.updateUserAgent();

        webView.setFindListener(this);
        activity.registerForContextMenu(webView);

        interceptor = new HttpRequestIntercept();
        // The scripts built in this class call Barolo.*, so this name and the @JavascriptInterface
        // method names must stay in step with them.
        webView.addJavascriptInterface(interceptor, "Barolo");
        webView.setWebViewClient(new CustomWebViewClient(this));

        webView.setWebChromeClient(new WebChromeClient() {

            // Progress is shown only for the active tab, but every tab reports completion at 100
            // to the activity.
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                if(BrowserTabFragment.this == activity.currentFragment) {
                    activity.mProgressBar.setProgress(progress);
                }
                if(progress == 100) {
                    activity.onPageLoaded();
                }
                super.onProgressChanged(webView, progress);
            }

            // Stores the title in the model, syncs the adapter, and, for a real page with a
            // non-blank title, updates the history entry keyed by the protocol-stripped URL. If
            // the model is null, a blank one is created and this title is not applied to it.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                pageTitle = title;

                if(tabModel == null){
                    tabModel = new BrowserTabModel("about:blank", "");
                }
                else{
                    tabModel.title = title;
                }

                syncTabModel();

                if(getActivity() != null && webView != null) {
                    if(webView.getUrl() != null && webView.getUrl().length() > 0 && !webView.getUrl().equals("about:blank") && title != null && title.length() > 0 && !title.equals(getString(R.string.blank_str))) {
                        UrlRepo urlRepo = new UrlRepo();
                        urlRepo.updateUrlEntry(Util.stripProtocol(webView.getUrl()), title);
                        activity.updateTabTitles();
                    }
                }
            }

            // Sends a touch icon for upload at most once per non-empty domain held in the cache,
            // and records the domain before the upload starts. For an empty domain nothing is
            // recorded, so every icon received there is uploaded.
            @Override
            public void onReceivedTouchIconUrl(WebView webView, String url, boolean isPrecomposed) {
                String domain = Util.getDomain(currentUrl);
                if (!(domain.length() > 0 && touchIconCache.isCached(domain))) {
                    if (activity != null) {
                        final String baseUrl = Util.getDomain(currentUrl);
                        if (baseUrl.length() > 0) {
                            touchIconCache.recordDomain(baseUrl);
                        }
                        // start a background service that uploads the touch icon
                        Intent intent = new Intent(getContext(), UploadTouchIcon.class);
                        intent.putExtra("TOUCH_BASE_URL", currentUrl);
                        intent.putExtra("TOUCH_ICON_URL", url);

                        UploadTouchIcon.startUpload(getContext(), intent);
                    }
                }
            }

            // Keeps the icon for this page URL in the icon database and shows it on the tab.
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                WebIconDatabase.getInstance().retainIconForPageUrl(view.getUrl());
                favicon= icon;
                tabModel.favicon = favicon;
                syncTabModel();
            }

            // Only popups opened by a user gesture, and not as dialogs, become new tabs, using the
            // link URL from the hit test. Returning true leaves resultMsg unused, because the new
            // tab loads the URL itself. Anything else returns false, and no window is opened.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (isUserGesture && !isDialog) {
                    WebView.HitTestResult result = view.getHitTestResult();
                    String url = result.getExtra();
                    if (url != null && !url.equals("")) {
                        BrowserActivity parent = (BrowserActivity) view.getContext();
                        parent.openNewTab(url, -1);
                        return true;
                    }
                }
                return false;
            }

            // Answers a page's file input with a chooser that offers a content picker. It also
            // offers camera capture when a camera app exists and a temp file could be made. The
            // result arrives in onActivityResult under request code 132.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (BrowserTabFragment.this.filePathCallback != null) {
                    BrowserTabFragment.this.filePathCallback.onReceiveValue(null);
                }
                BrowserTabFragment.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                        // The photo file is created in the shared Pictures directory and handed to
                        // the camera through the FileProvider authority, so the camera app can
                        // write to it.
                        photoFile = File.createTempFile( imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    }catch (IOException ignored){
                        LogUtil.logDebug("Unable to create Image File");
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        cameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.jalrator.barolo.provider", photoFile));
                    }
                    else {
                        // Without a file, the camera intent is dropped and the chooser offers the
                        // content picker only.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // 132 must match the request code checked in onActivityResult.
                startActivityForResult(chooserIntent, 132);
                return true;
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                ((BrowserActivity) getActivity()).showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                ((BrowserActivity) getActivity()).hideCustomView();
            }

            // Page console output goes to the debug log; returning true marks it as handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                LogUtil.logDebug(msg.message());
                return true;
            }

            // The retain argument is false, so the choice is not remembered and the origin is
            // asked again next time.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Ask the user before granting geolocation to this origin
                new AlertDialog.Builder(activity)
                        .setMessage(origin)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            }
        });


        // Every download the page starts is passed to Util.downloadFile with only its URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Util.downloadFile(getActivity(), url);
            }
        });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        return mainView;
    }

    /**
     * Uses a fixed desktop agent string when the activity's toggle exists and is checked,
     * otherwise the default agent saved in onCreateView. The change takes effect for later loads.
     */
    public final void updateUserAgent() {
        boolean useDesktop = activity.userAgentToggle != null && activity.userAgentToggle.isChecked();
        if(!useDesktop) {
            webView.getSettings().setUserAgentString(this.userAgent);
        }
        else {
            String desktopUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36";
            webView.getSettings().setUserAgentString(desktopUserAgent);
        }
    }

    /**
     * Delivers the chooser result to the pending file callback. OK with no intent means the camera
     * was used, so cameraPhotoPath is returned; OK with an intent returns its data URI; a
     * cancellation or missing data gives null. Other request codes, or no pending callback, go to
     * the superclass. The callback is cleared afterwards, so the next chooser starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode != 132 || this.filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        Uri[] results = null;

        // Check that the response is a good one
        if(resultCode == Activity.RESULT_OK) {
            if(intent == null) {
                // If there is not data, then we may have taken a photo
                if(cameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if(dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        this.filePathCallback.onReceiveValue(results);
        this.filePathCallback = null;
    }

    /**
     * Opens the change-password dialog for the record id with the new password, unless id is -1,
     * the password is empty, or another dialog is open. manualChange is true when the call comes
     * from a change-password form and false when it comes from a login. On dismiss, the records
     * are reloaded and dialogShowing is cleared.
     */
    public final void showChangePasswordDialog(int id, final String password, boolean manualChange) {
        if(id == -1 || password == null || password.equals("")) return;
        if(!dialogShowing) {
            dialogShowing = true;
            ChangePasswordDialogFragment cpdf = new ChangePasswordDialogFragment();
            cpdf.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadRecords();
                    dialogShowing = false;
                }
            });
            Bundle args = new Bundle();
            args.putString("AUTO_CAPTURE_URL", currentUrl);
            args.putString("AUTO_CAPTURE_PASSWORD", password);
            args.putInt("RECORD_ID", id);
            args.putBoolean("MANUAL_PASSWORD_CHANGE_FLAG", manualChange);
            cpdf.setArguments(args);
            cpdf.show(getActivity().getSupportFragmentManager(), "cpdf");
            MetricsManager.trackEvent("BrowserPasswordChangeAutoCapture");
        }
    }

    /**
     * Follows the same one-dialog rule as showChangePasswordDialog, but makes no checks on the
     * values. The url argument, not currentUrl, is passed to the dialog.
     */
    public final void showSaveAccountDialog(String username, String password, String url) {
        if(!dialogShowing){
            dialogShowing = true;
            SaveAccountDialogFragment cpdf = new SaveAccountDialogFragment();
            cpdf.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadRecords();
                    dialogShowing = false;
                }
            });
            Bundle args = new Bundle();
            args.putString("AUTO_CAPTURE_URL", url);
            args.putString("AUTO_CAPTURE_USERNAME", username);
            args.putString("AUTO_CAPTURE_PASSWORD", password);
            cpdf.setArguments(args);
            cpdf.show(getActivity().getSupportFragmentManager(), "acbsd");
        }
    }

    /**
     * Posts the login auto-capture script to the WebView. The script fills the page's login form
     * with credentials fetched from the bridge and may submit it. It reports what the user types
     * through Barolo.processFormData, so showAutoCaptureSaveDialog can later offer to save or
     * update a record.
     */
    public final void injectAutoCaptureScript(){

        // Read on each injection and written into the script as a literal true or false, so a
        // settings change affects only later injections.
        boolean shouldAutoSubmit = AppSettingModel.isBrowserAutoSubmit();
        // findLoginForm takes the first visible form with one or two password inputs and fewer
        // than four text or email inputs (three on one host). discoverElements first turns a text
        // input named like a password into a password field. It then picks the username as the
        // only candidate, else the first email input, else one mentioning user, email or phone. It
        // picks the password as the only candidate, else the first type=password, else one
        // mentioning pass. The submit button is the first type=submit, else one labelled like sign
        // in, login, next or continue. canListen also requires the username input to come before
        // the password input.
        String AutoCaptureScript = "if(!observeDOM){"+
                "  var observeDOM = (function() {"+
                "    var MutationObserver = window.MutationObserver || window.WebKitMutationObserver,"+
                "        eventListenerSupported = window.addEventListener;"+
                "    return function(obj, callback) {"+
                "        if (MutationObserver) {"+
                "            var obs = new MutationObserver(function(mutations, observer) {"+
                "                if (mutations[0].addedNodes.length || mutations[0].removedNodes.length)"+
                "                    callback();"+
                "            });"+
                "            obs.observe(obj, {"+
                "                childList: true,"+
                "                subtree: true"+
                "            });"+
                "        } else if (eventListenerSupported) {"+
                "            obj.addEventListener('DOMNodeInserted', callback, false);"+
                "            obj.addEventListener('DOMNodeRemoved', callback, false);"+
                "        }"+
                "    }"+
                "  })();"+
                "};"+
        "if(!doEvent) {" +
        "   function doEvent( obj, event ) {"+
        "       var event = new Event( event, {target: obj, bubbles: true} );"+
        "       return obj ? obj.dispatchEvent(event) : false;"+
        "   }"+
        "};"+
        "function fixPasswordFieldsIfRequired() {" +
        "   var passFields = document.querySelectorAll(\"input[type='text'][name*='password'], input[type='text'][id*='password']\");" +
        "   if(passFields && passFields.length > 0) passFields[0].type = 'password';"+
        "};"+
        "function usernameFieldBlurEvent(obj) {"+
        "    var url = window.location.href;" +
        "    Barolo.processFormData(obj.value, '', url);"+
        "};" +
        "function passwordFieldBlurEvent(obj) {"+
        "    var url = window.location.href;" +
        "    Barolo.processFormData('', obj.value, url);"+
        "};" +
        "if(!isFormHidden) {" +
        "   function isFormHidden(elem) {" +
        "      if(!elem) return false;" +
        "      var current = elem;" +
        "      while(current && current.tagName !== 'BODY') {" +
        "          var isHidden = getComputedStyle(current).display == 'none';" +
        "          if(isHidden) return true;" +
        "          current = current.parentElement;" +
        "               }" +
        "      return false;" +
        "   }" +
        "}"+
        "function AutoCaptureService() {"+
        "    console.log('AutoCaptureService');" +
        "    this.usernameField = null;"+
        "    this.passwordField = null;"+
        "    this.isMultiStep = false;"+
        "    this.submitButton = null;"+
        "    this.tumblrBox = null;"+
        "    this.myForm = null;"+
        "    this.multiStep = false;"+
        "    this.submitButtonCandidateValues = ['login', 'log in', 'signin', 'sign in', 'sign on', 'next', 'continue'];"+
        "    this.findLoginForm = function(forms) {"+
        "        var foundForm = null;"+
        "        if(window.location.href.indexOf('tumblr') != -1) return document.querySelector('.signup_view.login');" +
        "        var max = (window.location.href.indexOf('instagram') == -1)?4:3;" +
        "        if(forms) {"+
        "            for(var i = 0; i < forms.length; i++) {"+
        "                if(isFormHidden(forms[i])) continue;" +
        "                var passwordCount = forms[i].querySelectorAll(\"input[type='password']\").length;"+
        "                var inputCount = forms[i].querySelectorAll(\"input[type='email']:not([type='hidden']):not([tabIndex='-1']),input[type='text']:not([type='hidden']):not([tabIndex='-1'])\").length;"+
        "                if(passwordCount > 0 && passwordCount <= 2 && inputCount < max) {"+
        "                    foundForm = forms[i];"+
        "                    break;"+
        "                }"+
        "            }"+
        "        }"+
        "        return foundForm;"+
        "    };"+
        "    this.discoverElements = function() {"+
        "        fixPasswordFieldsIfRequired();" +
        "        var url = window.location.href.toLowerCase();"+
        "        var forms = document.querySelectorAll('form');"+
        "        this.myForm = this.findLoginForm(forms);"+
        "        if(!this.myForm) return;" +
        "        var tempForm = this.myForm;" +
        "        if(window.location.href.indexOf('ebay') != -1 ){"+
        "           tempForm = this.myForm.querySelector('#formDiv');"+
        "        }"+
        "        var usernameInputs = tempForm.querySelectorAll(\"input:not([type='button']):not([type='hidden']):not([type='radio']):not([type='checkbox']):not([type='password']):not([type='submit']), input[type='email']:not([type='hidden']):not([type='radio']):not([type='checkbox']), input[type='text']:not([type='hidden']):not([type='radio']):not([type='checkbox'])\");"+
        "        var passwordInputs = tempForm.querySelectorAll(\"input[type='password'], input[id*='password']:not([type='button']):not([type='submit']):not([type='hidden']):not([type='radio']):not([type='checkbox']):not([tabIndex='-1']), input[name*='password']:not([type='button']):not([type='submit']):not([type='hidden']):not([type='radio']):not([type='checkbox']):not([tabIndex='-1'])\");"+
        "        var submitButtons = this.myForm.querySelectorAll(\"input[type='submit'], button[type='submit'], button, *[role='button']\");"+
        "        if(usernameInputs.length > 0) {"+
        "            this.usernameField = this.findUsernameField(usernameInputs);"+
        "        }"+
        "        if(passwordInputs.length > 0) {"+
        "            this.passwordField = this.findPasswordField(passwordInputs);"+
        "        }"+
        "        if(submitButtons.length > 0) {"+
        "            this.submitButton = this.findSubmitButton(submitButtons);"+
        "        }"+
        "        this.tumblrBox = document.querySelector('#signup_determine_email');" +
        "    };"+
        "    this.findUsernameField = function(inputs) {"+
        "       if(inputs && inputs.length == 1) return inputs[0];"+
        "       if(inputs && inputs.length > 1) {"+
        "           for(var i=0; i < inputs.length; i++) {"+
        "               if(inputs[i].type == 'email'){"+
        "                   return inputs[i];"+
        "               }"+
        "           }"+
        "           for(var i=0; i < inputs.length; i++) {"+
        "               var inputValue = inputs[i].placeholder + inputs[i].innerHTML + inputs[i].id + inputs[i].name + inputs[i].innerText + inputs[i].textContent + inputs[i].className;"+
        "               if(inputs[i].type && inputs[i].type == 'text' && inputs[i].tabIndex != -1) {"+
        "                   if(inputValue && inputValue.toLowerCase().indexOf('user') != -1 || inputValue.toLowerCase().indexOf('email') != -1 || inputValue.toLowerCase().indexOf('phone') != -1) {"+
        "                       return inputs[i];"+
        "                   }"+
        "               }"+
        "           }"+
        "           for(var i=0; i < inputs.length; i++) {"+
        "               var inputValue = inputs[i].placeholder + inputs[i].innerHTML + inputs[i].id + inputs[i].name + inputs[i].innerText + inputs[i].textContent + inputs[i].className;"+
        "               if(inputs[i].type) {"+
        "                   if(inputValue && inputValue.toLowerCase().indexOf('user') != -1 || inputValue.toLowerCase().indexOf('email') != -1 || inputValue.toLowerCase().indexOf('phone') != -1) {"+
        "                       return inputs[i];"+
        "                   }"+
        "               }"+
        "           }"+
        "       }"+
        "       return null;"+
        "    };"+
        "    this.findPasswordField = function(inputs) {"+
        "       if(inputs && inputs.length == 1) return inputs[0];"+
        "       if(inputs && inputs.length > 1) {" +
        "           for(var i=0; i < inputs.length; i++) {"+
        "               if(inputs[i].type == 'password'){"+
        "                   return inputs[i];"+
        "               }"+
        "           }"+
        "           for(var i=0; i < inputs.length; i++) {"+
        "               var inputValue = inputs[i].placeholder + inputs[i].innerHTML + inputs[i].id + inputs[i].name + inputs[i].innerText + inputs[i].textContent + inputs[i].className;"+
        "               if(inputValue && inputValue.toLowerCase().indexOf('password') != -1 || inputValue.toLowerCase().indexOf('pass') != -1) {"+
        "                   return inputs[i];"+
        "               }"+
        "           }"+
        "       }"+
        "       return null;"+
        "    };"+
        "    this.findSubmitButton = function(btns) {" +
        "        if(window.location.href.indexOf('tumblr') != -1) return document.querySelector('#signup_forms_submit');" +
        "        if(btns && btns.length > 0) {"+
        "            for(var i = 0 ; i < btns.length; i++) {"+
        "                if(btns[i].type == 'submit') {"+
        "                    return btns[i];"+
        "                }"+
        "            }"+
        "            for(var i = 0 ; i < btns.length; i++) {"+
        "                var btnValue = btns[i].value + btns[i].innerHTML + btns[i].innerText + btns[i].textContent + btns[i].id;"+
        "                btnValue = btnValue.toLowerCase();"+
        "                if(btnValue && (btnValue.indexOf('sign in') != -1 || btnValue.indexOf('signin') != -1 ||" +
        "                     btnValue.indexOf('login') != -1 || btnValue.indexOf('log in') != -1 ||" +
        "                     btnValue.indexOf('sign on') != -1 || btnValue.indexOf('next') != -1 ||" +
        "                     btnValue.indexOf('continue') != -1)) {"+
        "                    return btns[i];"+
        "                }"+
        "            }"+
        "        }"+
        "    };"+
        "    this.canListen = function() {"+
        "        this.discoverElements();"+
        "        if(this.myForm) {" +
        "            var inputs = this.myForm.querySelectorAll('input');" +
        "            if(this.usernameField && this.passwordField) {" +
        "                var indexOfUsername = Array.prototype.indexOf.call(inputs, this.usernameField);" +
        "                var indexOfPassword = Array.prototype.indexOf.call(inputs, this.passwordField);" +
        "                return indexOfUsername < indexOfPassword;" +
        "            }" +
        "        }" +
        "        return false;" +
        "    };"+
        "    this.startListening = function(username, password, autoSubmit, multiStep) {"+
        "        this.multiStep = multiStep;" +
        "        var $that = this;" +
        "        this.currentUsername = username;"+
        "        this.currentPassword = password;"+
        "        if(!$that.canListen()) return;" +
        "        if(window.location.href.indexOf('tumblr') != -1) {"+
        "           $that.setValue($that.tumblrBox, $that.currentUsername);"+
        "        }"+
        "        $that.setValue($that.usernameField, $that.currentUsername);"+
        "        $that.setValue($that.passwordField, $that.currentPassword);"+
        "        if($that.submitButton) {" +
        "           if(window.location.href.indexOf('yahoo') != -1 && $that.submitButton.innerText.toLowerCase() == 'next' && !$that.currentPassword) {"+
        "               $that.submitButton.addEventListener('click', function() {"+
        "                   setTimeout(function() {"+
        "                       if(!$that.canListen()) return;"+
        "                       $that.addListener($that.usernameField, true);"+
        "                       $that.addListener($that.passwordField, false);"+
        "                  }, 1500);"+
        "               });"+
        "           }" +
        "        }" +
        "        if($that.shouldSubmitForm(autoSubmit)) {"+
        "            $that.submitForm();"+
        "            if($that.multiStep) {" +
        "                (function($that) {" +
        "                    setTimeout(function(){"+
        "                        var url = window.location.href;" +
        "                        var hasTried = Barolo.autoLoginSuccess(url, isMultiStep());" +
        "                        if(hasTried) return;" +
        "                        var forms = document.querySelectorAll('form');"+
        "                        var myForm = $that.findLoginForm(forms);"+
        "                        if(!myForm) return;" +
        "                        var btns = myForm.querySelectorAll(\"input[type='submit'], button[type='submit'], button, *[role='button']\");"+
        "                        var btn = $that.findSubmitButton(btns);"+
        "                        if(btn) {" +
        "                            console.log('tried2');" +
        "                            Barolo.submitClickCounter(url);" +
        "                            btn.click();" +
        "                        }" +
        "                    }, 1500);"+
        "                })($that);" +
        "            }"+
        "        }"+
        "        $that.addListener($that.usernameField, true);"+
        "        $that.addListener($that.passwordField, false);"+
        "    };"+
        "    this.addListener = function(elem, isUsername) {"+
        "        if(elem) {"+
        "            elem.addEventListener('keyup', function(){"+
        "                if(isUsername)"+
        "                    usernameFieldBlurEvent(this);"+
        "                else"+
        "                    passwordFieldBlurEvent(this);"+
        "            });"+
        "            "+
        "            elem.addEventListener('blur', function(){"+
        "                if(isUsername)"+
        "                    usernameFieldBlurEvent(this);"+
        "                else"+
        "                    passwordFieldBlurEvent(this);"+
        "            });"+
        "            "+
        "            elem.addEventListener('paste', function(){"+
        "                if(isUsername)"+
        "                    usernameFieldBlurEvent(this);"+
        "                else"+
        "                    passwordFieldBlurEvent(this);"+
        "            });"+
        "        }"+
        "    };"+
        "    this.submitForm = function() {"+
        "        var url = window.location.href;" +
        "        var hasTried = Barolo.autoLoginSuccess(url, isMultiStep());" +
        "        if(hasTried) return;" +
        "        if(this.submitButton) {"+
        "            console.log('tried1');" +
        "            Barolo.submitClickCounter(url);" +
        "            this.submitButton.click();"+
        "        }"+
        "    };"+
        "    this.shouldSubmitForm = function(autoSubmit) {"+
        "        return (this.currentUsername && this.currentUsername.length > 0"+
        "            && this.currentPassword && this.currentPassword.length > 0 && autoSubmit);"+
        "    };"+
        "    this.setValue = function(elem, value) {"+
        "        if(!elem || !value || value == '') return;" +
        "        if(window.ko) {"+
        "           if(elem.tabIndex != -1)"+
        "             ko.contextFor(elem).$component.textInput(value);"+
        "        } else {"+
        "            elem.focus();" +
        "            elem.value = value;"+
        "            elem.placeholder = '';"+
        "            elem.blur();"+
        "            doEvent(elem, 'input');"+
        "        }"+
        "    };"+
        "};"+
        "function isMultiStep() {" +
        "   var url = window.location.href;" +
        "   return (url.indexOf('google') != -1 || url.indexOf('yahoo') != -1 ||" +
        "               url.indexOf('tumblr') != -1 || url.indexOf('live') != -1 || url.indexOf('microsoft') != -1);" +
        "};"+
        "var service = new AutoCaptureService();"+
        "setTimeout(function() {"+
        "   service.startListening(Barolo.getCurrentUsername(), Barolo.getCurrentPassword(), "+shouldAutoSubmit+", isMultiStep());"+
        "   setTimeout(function(){" +
        "       (function(srvc) {" +
        "           observeDOM(document, function() {" +
        "               if(srvc.usernameField && srvc.passwordField && srvc.submitButton) return;" +
        "               console.log('Re-looking');" +
        "               service.startListening(Barolo.getCurrentUsername(), Barolo.getCurrentPassword(), "+shouldAutoSubmit+", isMultiStep());" +
        "           });" +
        "       })(service);" +
        "   }, 300);" +
        "}, 500);";

        // After 500 ms, startListening fills both fields; setValue skips empty values and fires an
        // input event. When both values are non-empty and auto-submit is on, it clicks submit
        // unless Barolo.autoLoginSuccess reports this URL as already tried; on multi-step hosts a
        // second click follows 1500 ms later. Keyup, blur and paste on each field report its value
        // with the other side empty. From 300 ms after that first pass, every DOM mutation reruns
        // startListening until username, password and submit button have all been found.
        Runnable myRunnable = new AutoCaptureScriptRunnable(this, AutoCaptureScript);
        // Posting defers evaluation to the WebView's thread, which matters because bridge methods
        // such as findLoginInformation call this method.
        this.webView.post(myRunnable);
    }

    /**
     * Calls WebView.onResume through reflection. A null view is ignored, and any reflection
     * failure is only printed, leaving the view as it was.
     */
    public final void resumeWebView() {
        if(this.webView == null) return;

        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads records only when none have arrived yet, resumes the WebView, opens the home page
     * for a tab with an empty URL, applies a pending cache clean, and makes this the activity's
     * active fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(this.loginRecords == null) {
            this.loadRecords();
        }
        webView.onResume();

        if(this.tabModel.url.equals("")) {
            this.webView.loadUrl(this.homeUrl);
        }

        this.cleanCacheRequested = this.prefs.getBoolean("BROWSER_CLEAN_CACHE", false);

        // The flag is written back to false before clearing, so the clean runs once per request.
        if(this.cleanCacheRequested){
            this.prefs.edit().putBoolean("BROWSER_CLEAN_CACHE", false).apply();
            this.webView.clearCache(true);
            this.webView.clearFormData();
            this.webView.clearHistory();
        }

        this.activity.setActiveFragment(this);
    }

    /**
     * Saves the tab URL alongside the WebView's own state; onActivityCreated reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("TAB_URL", this.tabModel.url);
        webView.saveState(outState);
    }

    /**
     * On restore, the WebView history is reinstated and the tab model is rebuilt from the saved
     * URL with an empty title, replacing whatever newInstance supplied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            if(savedInstanceState.containsKey("TAB_URL")) {
                String tabUrl = savedInstanceState.getString("TAB_URL");
                this.tabModel = new BrowserTabModel(tabUrl, "");
            }
        }
    }

    /**
     * Clears captured credentials and reports whether the WebView has history to go back to. It
     * does not navigate; going back is left to the caller.
     */
    public final boolean goBackIfPossible() {
        resetCapturedData();
        return this.webView.canGoBack();
    }

    /**
     * Clears all captured, submitted and saved credentials and allows dialogs again. recordId,
     * loginAttempts, pageUrl and lastCapturedPassword are kept.
     */
    public final void resetCapturedData() {
        capturedUsername = "";
        capturedPassword = "";
        submitUsername = "";
        submitPassword = "";
        submitUrl = "";
        savedUsername = "";
        savedPassword = "";
        this.changedPassword = "";
        oldPassword = "";
        this.dialogShowing = false;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    static String escapeJsString(String value) {
        // Backslashes are doubled first, so the escapes added afterwards are not doubled again;
        // for example, a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public class HttpRequestIntercept {
        private final String logTag = HttpRequestIntercept.class.getSimpleName();

        /**
         * Stores a typed username or password only when it is non-empty and differs from the saved
         * value. For example, with savedUsername "ann", typing "ann" leaves capturedUsername
         * unchanged, while typing "bob" stores it. A non-empty url replaces pageUrl.
         */
        @JavascriptInterface
        public void processFormData(String username, String password, String url) {
            if(!username.equals("") && savedUsername != null && !savedUsername.equals(username)) capturedUsername = username;
            if(!password.equals("") && savedPassword != null && !savedPassword.equals(password)) {
                capturedPassword = password;
            }
            if(url != null && !url.equals("")) {
                pageUrl = url;

            }
        }

        /**
         * Records the new password from a change form and the old password the script was given.
         * Empty arguments leave the current values untouched.
         */
        @JavascriptInterface
        public void processChangePasswordData(String newPassword, String oldPassword, String url) {
            if(!newPassword.equals("")) changedPassword = newPassword;
            if(!oldPassword.equals("")) BrowserTabFragment.this.oldPassword = oldPassword;
            if(!url.equals("")) pageUrl = url;
        }

        /**
         * Called by the data-insert script once it has filled a field.
         */
        @JavascriptInterface
        public void clearDataToInsert() {
            pendingDataToInsert= "";
        }

        /**
         * Called by the data-insert script when data is waiting but no input has focus; it shows
         * the data_insert_notif toast.
         */
        @JavascriptInterface
        public void notifyDataInsert() {
            Toast.makeText(getActivity(), R.string.data_insert_notif, Toast.LENGTH_SHORT).show();
        }

        /**
         * Clears captured and submitted values and changedPassword, but keeps savedUsername,
         * savedPassword and oldPassword, so autofill from a chosen record still works afterwards.
         */
        @JavascriptInterface
        public void clearSubmittedData() {
            capturedUsername = "";
            capturedPassword = "";
            submitUsername = "";
            submitPassword = "";
            submitUrl = "";
            changedPassword = "";
        }

        /**
         * The scripts skip clicking submit when this returns true. It returns false without asking
         * the activity when the activity is gone or the url is empty.
         */
        @JavascriptInterface
        public boolean autoLoginSuccess(String url, boolean multiStep) {
            if(activity != null && url != null && !url.equals("")) {
                return activity.autoLoginSuccess(url, multiStep);
            }
            return false;
        }

        /**
         * Reports a script-initiated submit click for url to the activity; it is ignored when the
         * activity is gone or the url is empty.
         */
        @JavascriptInterface
        public void submitClickCounter(String url) {
            if(activity != null && url != null && !url.equals("")) activity.autoLoginCounter(url);
        }

        /**
         * A captured username takes precedence over the saved one.
         */
        @JavascriptInterface
        public String getCurrentUsername() {
            return (!capturedUsername.equals("")?capturedUsername:savedUsername);
        }

        /**
         * The choice depends on whether a username was captured, not a password. With
         * capturedUsername "bob" and nothing typed in the password field yet, this returns ""
         * rather than savedPassword.
         */
        @JavascriptInterface
        public String getCurrentPassword() {
            return (!capturedUsername.equals("")?capturedPassword:savedPassword);
        }

        @JavascriptInterface
        public void autoLoginLogging(String usernameName, String passwordName, String submitName, String formName) {
            // Part of the JavaScript interface; nothing is logged.
        }

        /**
         * Decides what to offer after a login. It needs a non-empty username (falling back to
         * getCurrentUsername) and a non-empty captured password, and the two must differ. A record
         * for the same site and username (case-insensitive) but another password leads to the
         * change-password dialog. If no record has that username, the save dialog is offered; a
         * record with the same password leads to neither. With no records at all, the save dialog
         * is offered directly.
         */
        @JavascriptInterface
        public void showAutoCaptureSaveDialog() {
            String username = capturedUsername;
            if(username == null || username.equals("")) username = getCurrentUsername();
            String password = capturedPassword;
            lastCapturedPassword = capturedPassword;
            String url = pageUrl;
            String domain = Util.getDomain(url);
            if(!username.equals("") && !password.equals("")) {
                if(!username.equals(password)) {
                    if(loginRecords.size() > 0) {
                        // a record for this site and username with another password: offer a password change
                        for(RecordLoginModel loginModel : loginRecords) {
                            // A record matches the site when its URL has the same domain, or when
                            // the page domain contains its lowercased app name; for example, app
                            // name "Shop" matches a domain containing "shop".
                            if((domain.equals(Util.getDomain(loginModel.url)) || domain.contains(loginModel.appName.toLowerCase()))
                                    && loginModel.username.toLowerCase().equals(username.toLowerCase())) {
                                if(!loginModel.password.equals(password)) {
                                    showChangePasswordDialog(loginModel.itemId, password, false);
                                    // Returning here skips clearSubmittedData, so the captured
                                    // values stay set.
                                    return;
                                }
                            }
                        }

                        // offer to save only if no record for this site has this username
                        boolean shouldSave = true;
                        for(RecordLoginModel loginModel : loginRecords) {
                            if((domain.equals(Util.getDomain(loginModel.url)) || domain.contains(loginModel.appName.toLowerCase())) && loginModel.username.toLowerCase().equals(username.toLowerCase())) {
                                shouldSave = false;
                                break;
                            }
                        }
                        if(shouldSave) showSaveAccountDialog(username, password, url);
                    } else {
                        showSaveAccountDialog(username, password, url);
                    }
                    // Reached after a save was offered, or skipped because a record already
                    // matched. Clearing means a later call with no new typing finds an empty
                    // password and does nothing.
                    clearSubmittedData();
                }
            }
        }

        /**
         * Offers a manual change-password dialog when a new password differs from oldPassword and
         * a record for pageUrl's domain still holds oldPassword. The first such record is used,
         * and captured data is left as it is. When both passwords are set and differ but no record
         * matches, captured data is cleared.
         */
        @JavascriptInterface
        public void showPasswordChangeDialog() {
            String password = changedPassword;
            String oldPassword = BrowserTabFragment.this.oldPassword;
            String domain = Util.getDomain(pageUrl);
            if(!password.equals("") && !oldPassword.equals("")) {
                if(!password.equals(oldPassword)) {
                    if(loginRecords.size() > 0) {
                        for(RecordLoginModel loginModel : loginRecords) {
                            if(domain.equals(Util.getDomain(loginModel.url))) {
                                if(loginModel.password != null && loginModel.password.equals(oldPassword)) {
                                    showChangePasswordDialog(loginModel.itemId, password, true);
                                    return;
                                }
                            }
                        }
                    }

                    clearSubmittedData();
                }
            }
        }

        /**
         * Chooses how to fill the page from the records matching currentUrl's domain. While
         * loginAttempts is at most 2 and saved credentials exist, those are reused. Otherwise, no
         * match clears recordId and injects auto-capture with whatever is saved. One match becomes
         * the saved credentials, posts a change-password watcher when it has a password, then
         * injects auto-capture. Several matches clear recordId and, on multi-step pages, show a
         * chooser.
         */
        @JavascriptInterface
        public void findLoginInformation(boolean multiStep) {
            String domain = Util.getDomain(currentUrl);
            List<RecordLoginModel> passwordAccounts = Util.findMatchingLogins(loginRecords, domain, recordId);
            // Saved credentials take precedence over a fresh match for three attempts, with
            // loginAttempts at 0, 1 and 2.
            if(loginAttempts <= 2 && (!savedUsername.equals("") || !savedPassword.equals(""))) {
                recordId = -1;
                injectAutoCaptureScript();
            } else {
                if (passwordAccounts.size() == 0) {
                    recordId = -1;
                    injectAutoCaptureScript();
                } else if (passwordAccounts.size() == 1) {
                    // oldPassword is set as well, so the watcher below and
                    // showPasswordChangeDialog both work from this record's password.
                    savedUsername = passwordAccounts.get(0).username;
                    savedPassword = passwordAccounts.get(0).password;
                    recordId = passwordAccounts.get(0).itemId;
                    oldPassword = passwordAccounts.get(0).password;
                    if(oldPassword != null && !oldPassword.equals("")) {
                        // The same watcher that AccountChooserItemClickListener builds, prefilled
                        // with this record's escaped password.
                        final String changePasswordScript = "if(!observeDOM) {" +
                                "  var observeDOM = (function() {" +
                                "    var MutationObserver = window.MutationObserver || window.WebKitMutationObserver," +
                                "        eventListenerSupported = window.addEventListener;" +
                                "    return function(obj, callback) {" +
                                "        if (MutationObserver) {" +
                                "            var obs = new MutationObserver(function(mutations, observer) {" +
                                "                if (mutations[0].addedNodes.length || mutations[0].removedNodes.length)" +
                                "                    callback();" +
                                "            });" +
                                "            obs.observe(obj, {" +
                                "                childList: true," +
                                "                subtree: true" +
                                "            });" +
                                "        } else if (eventListenerSupported) {" +
                                "            obj.addEventListener('DOMNodeInserted', callback, false);" +
                                "            obj.addEventListener('DOMNodeRemoved', callback, false);" +
                                "        }" +
                                "    }" +
                                "  })();" +
                                "}" +
                                "if(!doEvent) {" +
                                "   function doEvent( obj, event ) {" +
                                "       var event = new Event( event, {target: obj, bubbles: true} );" +
                                "       return obj ? obj.dispatchEvent(event) : false;" +
                                "   }" +
                                "}"+
                                "if(!isFormHidden) {" +
                                "   function isFormHidden(elem) {" +
                                "      if(!elem) return false;" +
                                "      var current = elem;" +
                                "      while(current && current.tagName !== 'BODY') {" +
                                "          var isHidden = getComputedStyle(current).display == 'none';" +
                                "          if(isHidden) return true;" +
                                "          current = current.parentElement;" +
                                "               }" +
                                "      return false;" +
                                "   }" +
                                "}" +
                                "function ChangePassword() {" +
                                "   console.log('listenForPasswordChange');" +
                                "   this.candidateValues = ['save', 'change', 'next'];" +
                                "   this.notAskingForOldPassword = false;" +
                                "   this.reverseOrder = false;" +
                                "   this.oldPassword = '';" +
                                "   this.changeBtn = null;" +
                                "   this.currentPassword = null;" +
                                "   this.newPassword = null;" +
                                "   this.newPasswordConfirm = null;" +
                                "   this.findChangePasswordForm = function(forms) {" +
                                "       var url = window.location.href.toLowerCase();" +
                                "       if(url.indexOf('tumblr') != -1) {" +
                                "           foundForm = document.querySelector('div.password_group');"+
                                "       } else {"+
                                "           var max = -1, foundForm = null;" +
                                "           if(forms) {" +
                                "               if(forms.length == 1) return forms[0];" +
                                "               for(var i = 0; i < forms.length; i++) {" +
                                "                   if(isFormHidden(forms[i])) continue;" +
                                "                   var count = forms[i].querySelectorAll(\"input[type='password'], input[id*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox']), input[name*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox'])\").length;" +
                                "                   if(count > max) {" +
                                "                       max = count;" +
                                "                       foundForm = forms[i];" +
                                "                   }" +
                                "               }" +
                                "           }" +
                                "       }" +
                                "       return foundForm;" +
                                "   };" +
                                "   this.isNotAskingForOldPassword = function() {" +
                                "       var url = window.location.href.toLowerCase();" +
                                "       return url.indexOf('yahoo') != -1 || url.indexOf('wordpress') != -1 || url.indexOf('google') != -1 || url.indexOf('ebay') != -1 || url.indexOf('wikipedia') != -1" +
                                "   };" +
                                "   this.isReverseOrder = function() {" +
                                "       var url = window.location.href.toLowerCase();" +
                                "       return url.indexOf('redbox') != -1" +
                                "   };" +
                                "   this.discoverDomElements = function() {" +
                                "       var url = window.location.href.toLowerCase();" +
                                "       this.notAskingForOldPassword = this.isNotAskingForOldPassword();" +
                                "       this.reverseOrder = this.isReverseOrder();" +
                                "       var contentFrame = document.querySelector('iframe');" +
                                "       var myDoc = window.location.href.indexOf('linkedin') == -1? document: (contentFrame?contentFrame.contentWindow.document:document);" +
                                "       var forms = myDoc.querySelectorAll('form');" +
                                "       var myForm = (url.indexOf('google') == -1 && url.indexOf('twitter') == -1)? this.findChangePasswordForm(forms): myDoc;" +
                                "       if(!myForm) return;" +
                                "       var inputs = myForm.querySelectorAll(\"input[type='password'], input[id*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox']), input[name*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox'])\");" +
                                "       var btns = myForm.querySelectorAll(\"input[type='submit'], button[type='submit'], button, *[role='button']\");" +
                                "       if(this.notAskingForOldPassword) {" +
                                "           if(inputs.length == 2) {" +
                                "               if(!this.reverseOrder) {" +
                                "                   this.newPassword = inputs[0];" +
                                "                   this.newPasswordConfirm = inputs[1];" +
                                "               } else {" +
                                "                   this.newPassword = inputs[1];" +
                                "                   this.newPasswordConfirm = inputs[0];" +
                                "               }" +
                                "           } else if(inputs.length == 1) {" +
                                "               this.newPassword = inputs[0];" +
                                "           }" +
                                "       } else {" +
                                "           if(inputs.length == 3) {" +
                                "               if(!this.reverseOrder) {" +
                                "                   this.currentPassword = inputs[0];" +
                                "                   this.newPassword = inputs[1];" +
                                "                   this.newPasswordConfirm = inputs[2];" +
                                "               } else {" +
                                "                   this.currentPassword = inputs[2];" +
                                "                   this.newPassword = inputs[0];" +
                                "                   this.newPasswordConfirm = inputs[1];" +
                                "               }" +
                                "           } else if(inputs.length == 2) {" +
                                "               if(!this.reverseOrder) {" +
                                "                   this.currentPassword = inputs[0];" +
                                "                   this.newPassword = inputs[1];" +
                                "               } else {" +
                                "                   this.currentPassword = inputs[1];" +
                                "                   this.newPassword = inputs[0];" +
                                "               }" +
                                "           }" +
                                "       }" +
                                "       if(btns.length == 1) {" +
                                "           this.changeBtn = btns[0];" +
                                "       } else if(btns.length > 0) {" +
                                "           for(var i = 0 ; i < btns.length; i++) {" +
                                "              var btnValue = btns[i].value + btns[i].innerHTML + btns[i].innerText + btns[i].textContent;" +
                                "              if(btnValue && (btnValue.toLowerCase().indexOf('change') != -1 || btnValue.toLowerCase().indexOf('save') != -1) || btnValue.toLowerCase().indexOf('next') != -1) {" +
                                "                   this.changeBtn = btns[i];" +
                                "                   break;" +
                                "              }" +
                                "           }" +
                                "       }" +
                                "   };" +
                                "   this.canListen = function() {" +
                                "       this.discoverDomElements();" +
                                "       return (this.changeBtn && this.currentPassword && this.newPassword) || (this.notAskingForOldPassword && this.changeBtn && this.newPassword);" +
                                "   };" +
                                "   this.startListening = function(password) {" +
                                "       var $that = this;" +
                                "       $that.oldPassword = password;" +
                                "       if(!$that.canListen()) return;" +
                                "       if($that.currentPassword && !$that.currentPassword.cpFilled) {" +
                                "           $that.currentPassword.cpFilled = true;" +
                                "           $that.setValue($that.currentPassword, $that.oldPassword);" +
                                "       }" +
                                "       $that.addListener($that.newPassword, $that.oldPassword);" +
                                "       if($that.changeBtn.cpBound) return;" +
                                "       $that.changeBtn.cpBound = true;" +
                                "       $that.changeBtn.addEventListener('click', function() {" +
                                "           setTimeout(function(){" +
                                "               if($that.newPasswordConfirm && $that.newPasswordConfirm.value == $that.newPassword.value)" +
                                "                   Barolo.showPasswordChangeDialog();" +
                                "               else if(!$that.newPasswordConfirm)" +
                                "                   Barolo.showPasswordChangeDialog();" +
                                "           }, 400);" +
                                "       });" +
                                "   };" +
                                "   this.setValue = function(elem, value) {" +
                                "       if(!elem) return;" +
                                "       if(window.ko) {" +
                                "           if(elem.tabIndex !== -1) {" +
                                "               ko.contextFor(elem).$data.currentPassword(value);" +
                                "           }" +
                                "       } else {" +
                                "           elem.focus();" +
                                "           elem.value = value;" +
                                "           elem.placeholder = '';" +
                                "           elem.blur();" +
                                "           doEvent(elem, 'input');" +
                                "       }" +
                                "   };" +
                                "   this.addListener = function(elem, oldPassword) {" +
                                "       if(elem && !elem.cpBound){" +
                                "           elem.cpBound = true;" +
                                "           elem.addEventListener('keyup', function(){processFormData(this, oldPassword);});" +
                                "           elem.addEventListener('blur', function(){processFormData(this, oldPassword);});" +
                                "           elem.addEventListener('paste', function(){doEvent(this, 'input');});" +
                                "       }" +
                                "   };" +
                                "};" +
                                "var processFormData = function(elem, oldPassword) {" +
                                "   var url = window.location.href;" +
                                "   Barolo.processChangePasswordData(elem.value, oldPassword, url);" +
                                "};" +
                                "var changePassword = new ChangePassword();" +
                                "changePassword.startListening('" + escapeJsString(oldPassword) + "');" +
                                "observeDOM(document, function() {" +
                                "   changePassword.startListening('" + escapeJsString(oldPassword) + "');" +
                                "});";

                        // Posted before injectAutoCaptureScript posts its own script, so the
                        // watcher is evaluated first.
                        Runnable myRunnable = new ChangePasswordScriptRunnable(BrowserTabFragment.this, changePasswordScript);
                        webView.post(myRunnable);
                    }
                    injectAutoCaptureScript();
                } else if(passwordAccounts.size() > 1) {
                    recordId = -1;
                    String domainDisplay = Util.capitalize(Util.getDomain(passwordAccounts.get(0).url));
                    if(multiStep) {
                        // show dialog with multiple selection
                        String[] usernames = new String[passwordAccounts.size()];
                        int i = 0;
                        for(RecordLoginModel accModel : passwordAccounts) {
                            usernames[i++] = accModel.username;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_multiple_account, null);
                        builder.setView(rootView);

                        final AlertDialog dialog = builder.create();
                        // Neither back nor an outside tap closes the chooser. Only a row tap or
                        // the cancel button does, and both inject the auto-capture script.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                                R.layout.select_dialog_singlechoice, usernames);

                        AppCompatTextView subTitle = (AppCompatTextView) rootView.findViewById(R.id.multiple_account_msg);
                        // The layout text is a format string that receives the capitalised domain
                        // of the first match.
                        subTitle.setText(String.format(subTitle.getText().toString(), domainDisplay));

                        ListView accountsListView = (ListView) rootView.findViewById(R.id.multiple_account_list);
                        CustomAppCompatTextView cancelBtn = (CustomAppCompatTextView) rootView.findViewById(R.id.multiple_account_cancel_btn);

                        accountsListView.setDivider(null);
                        accountsListView.setAdapter(adapter);

                        accountsListView.setOnItemClickListener(new AccountChooserItemClickListener(BrowserTabFragment.this, passwordAccounts, dialog));

                        cancelBtn.setOnClickListener(new DialogCancelClickListener(BrowserTabFragment.this, dialog));
                        // Shown only when no other dialog is open and the user has not typed a
                        // username; otherwise auto-capture runs without a chooser, using whatever
                        // credentials are saved.
                        if (!dialogShowing && capturedUsername.equals("")) {
                            dialog.show();
                            dialogShowing = true;
                        } else {
                            injectAutoCaptureScript();
                        }
                    }
                }
            }
        }
    }

    public static String getDomainScript(){
        return "function mSecure_GetDomainURL(){" +
                "\ttry\t" +
                "{" +
                "\t\tvar mSecurePageURL = window.location.hostname;" +
                "\t\tmSecurePageURL = mSecurePageURL.replace('http://', '')" +
                ".replace('https://', '')" +
                ".replace('www.', '');" +
                "\t\tif(mSecurePageURL.indexOf('/') > -1)" +
                "\t\t{" +
                "\t\t\tmSecurePageURL = mSecurePageURL.substring(0, mSecurePageURL.indexOf('/'));" +
                "\t\t}" +
                "\t\tif(mSecurePageURL.indexOf('.')>-1)" +
                "\t\t{" +
                "\t\t\tvar PageURLArray = mSecurePageURL.split('.');" +
                "\t\t\tif(PageURLArray.length>2)" +
                "\t\t \t{" +
                "\t\t \t\tvar PreDefinedDomainExist = false;" +
                "\t\t \t\tvar CaptureLevel=2;" +
                "\t\t \t\tvar PageURLPart = PageURLArray[PageURLArray.length-2].toLowerCase();" +
                "\t\t \t\tvar PreDefinedPageURLPart = 'com,co,info,net,org,me,mobi,edu,nom,idv,gen,firm';" +
                "\t\t \t\tvar PreDefinedPageURLPartArray = PreDefinedPageURLPart.split(',');" +
                "\t\t \t\tfor(i=0;i<PreDefinedPageURLPartArray.length;i++)" +
                "\t\t \t\t{" +
                "\t\t \t\t\tif(PageURLPart == PreDefinedPageURLPartArray[i])" +
                "\t\t \t\t\t{" +
                "\t\t \t\t\t\tPreDefinedDomainExist=true;" +
                "\t\t \t\t\t}" +
                "\t\t \t\t}" +
                "\t\t \t\tif(PreDefinedDomainExist) CaptureLevel=3;" +
                "\t\t \t\twhile(mSecurePageURL.split('.').length>CaptureLevel){" +
                "\t\t   \t\t\tmSecurePageURL = mSecurePageURL.substring(mSecurePageURL.indexOf('.')+1,mSecurePageURL.length);" +
                "\t\t   \t\t}" +
                "\t\t \t}" +
                "\t\t}" +
                "\t}" +
                "\tcatch(err) {}" +
                "\treturn mSecurePageURL;" +
                "}";
    }

    /**
     * Records url as the tab's current URL and notifies the activity; the WebView itself is not
     * navigated here.
     */
    public final void loadTabUrl(String url) {
        this.currentUrl = url;
        this.tabModel.url = url;
        syncTabModel();
        if(activity != null) activity.notifyTabUrlChanged(this, url);
    }

    /**
     * Adds a visit entry with the current time for the protocol-stripped URL, then refreshes the
     * activity's tab titles.
     */
    public final void saveUrlEntry(String url) {
        UrlRepo urlRepo = new UrlRepo();
        UserUrlEntry urlEntry = new UserUrlEntry();
        urlEntry.setUrl(Util.stripProtocol(Util.stripProtocol(url)));
        urlEntry.setVisitedAt(new Date());
        urlRepo.recordUrlEntry(urlEntry);
        if(this.activity != null) {
            this.activity.updateTabTitles();
        }
    }

    /**
     * The phone-layout buttons may be absent and are checked first; the tablet buttons are used
     * without a check. Disabled states are set through the activity's own methods.
     */
    public final void updateNavigationButtons() {
        if(webView.canGoBack()) {
            if(activity.backButton != null) {
                activity.backButton.setEnabled(true);
                activity.backButton.setAlpha(1.0f);
            }
            activity.mTabletGoBack.setEnabled(true);
            activity.mTabletGoBack.setAlpha(1.0f);
        } else {
            activity.setBackButtonsDisabled();
        }
        if(webView.canGoForward()) {
            if(activity.forwardButton != null) {
                activity.forwardButton.setEnabled(true);
                activity.forwardButton.setAlpha(1.0f);
            }
            activity.mTabletGoForward.setEnabled(true);
            activity.mTabletGoForward.setAlpha(1.0f);
        } else {
            activity.setForwardButtonsDisabled();
        }
    }

    /**
     * true shows the refresh icon and clears the phone button's tag; false shows the close icon
     * and sets a non-null tag, so the tag records which state the button is in.
     */
    public final void updateRefreshButton(boolean isRefresh) {
        if(isRefresh) {
            if (activity.refreshButton != null) {
                activity.refreshButton.setImageResource(R.drawable.refresh);
                activity.refreshButton.setTag(null);
            }
            activity.mTabletRefresh.setImageResource(R.drawable.refresh);
        } else {
            if (activity.refreshButton != null) {
                activity.refreshButton.setImageResource(R.drawable.close);
                activity.refreshButton.setTag(new Object());
            }
            activity.mTabletRefresh.setImageResource(R.drawable.close);
        }
    }

    /**
     * Captured credentials are cleared before the page reloads itself with reload(true).
     */
    @Override
    public void onRefresh() {
        resetCapturedData();
        this.webView.loadUrl("javascript:window.location.reload(true)");
    }

    /**
     * Only the final count is forwarded; results reported while counting is still in progress are
     * ignored.
     */
    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if(isDoneCounting && activity != null) {
            activity.updateFindCount(activeMatchOrdinal, numberOfMatches);
        }
    }

    /**
     * After clearing the highlights, passes -1 for both the match ordinal and the count.
     */
    public final void clearFindMatches() {
        webView.clearMatches();
        if(activity != null) activity.updateFindCount(-1, -1);
    }

    /**
     * The username is kept in the model's screenshotPath field, which syncTabModel copies to the
     * adapter.
     */
    public final void setTabUsername(String username) {
        this.tabModel.screenshotPath = username;
        syncTabModel();
    }

    /**
     * Inserts data into a form field; null or empty data is ignored. The script fills the focused
     * input and highlights it for 700 ms. With no focused input, it shows the bridge toast and
     * adds focus listeners to every non-button, non-hidden input, so the next input focused is
     * filled. After a fill, the data is cleared in the page and through clearDataToInsert, so
     * later focus events do nothing.
     */
    public final void injectDataInsertScript(String data) {
        if(data == null || data.equals("")) return;
        pendingDataToInsert = data;
        final String dataInsertScript = "if(!doEvent) {" +
                "   function doEvent( obj, event ) {" +
                "       var event = new Event( event, {target: obj, bubbles: true} );" +
                "       return obj ? obj.dispatchEvent(event) : false;" +
                "   }" +
                "};" +
                "function DataInsert(){" +
                "   this.data = null;" +
                "   this.elem = null;" +
                "   this.elements = document.querySelectorAll(\"input:not([type='button']):not([type='hidden']):not([type='radio']):not([type='checkbox']):not([type='submit']):not([tabIndex='-1'])\");" +
                "   this.highlightElement = function() {" +
                "       if(this.elem) {" +
                "           var style = this.elem.style;" +
                "           this.elem.style.transition = 'all 200ms ease';" +
                "           this.elem.style.background = '#f9ffb1';" +
                "           this.elem.style.transform = 'scale(1.05)';" +
                "           (function(elem, s) {" +
                "               setTimeout(function() {" +
                "                   elem.style = s;" +
                "               }, 700);" +
                "           })(this.elem, style);" +
                "       }" +
                "   };" +
                "   this.setValue = function(elem, value) {" +
                "       if(!elem) return;" +
                "       elem.value = value;" +
                "       elem.placeholder = '';" +
                "       doEvent(elem, 'input');" +
                "       Barolo.clearDataToInsert();" +
                "       this.data = null;" +
                "   };" +
                "   this.discoverActiveElement = function() {" +
                "       var elem = document.activeElement;" +
                "       if(elem && elem.tagName == 'INPUT') {" +
                "           this.elem = elem;" +
                "       }" +
                "   };" +
                "   this.startListening = function(data) {" +
                "       this.discoverActiveElement();" +
                "       this.data = data;" +
                "       if(this.elem && this.data) {" +
                "           this.highlightElement();" +
                "           this.setValue(this.elem, this.data);" +
                "       } else if(this.data && !this.elem) {" +
                "           Barolo.notifyDataInsert();" +
                "           if(this.elements) {" +
                "               for(var i = 0; i < this.elements.length; i++) {" +
                "                   var element = this.elements[i];" +
                "                   (function(that, el){" +
                "                       el.addEventListener('focus', function(e) {" +
                "                           that.elem = this;" +
                "                           if(that.data) {" +
                "                               that.setValue(that.elem, that.data);" +
                "                           }" +
                "                       });" +
                "                   })(this, element);" +
                "               }" +
                "           }" +
                "       }" +
                "   };" +
                "};" +
                "var dataInsert = new DataInsert();" +
                "dataInsert.startListening('"+escapeJsString(data)+"')";
        // Delayed by 500 ms; the focused element is read when the script runs, not when this
        // method is called.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: {" + dataInsertScript + " }");
            }
        }, 500);
    }
}
