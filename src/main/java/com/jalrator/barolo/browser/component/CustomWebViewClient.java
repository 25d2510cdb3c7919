/*
 * Reacts to a browser tab's page events and HTTP authentication challenges for the
 * BrowserTabFragment it was built with, reading and updating that fragment's state (current tab
 * URL, navigation buttons, login records, login counters). Reserved-scheme links go to an external
 * app or to a market search. After each finished page it saves a delayed screenshot and injects
 * two scripts that call back into the page's Barolo JavaScript bridge to report login forms and
 * trigger save or password-change prompts. HTTP auth requests are answered from matching saved
 * logins, a chooser, or a manual dialog; authAttemptedUrls records which URLs were already tried
 * and is cleared on each page finish.
 */
package com.jalrator.barolo.browser.component;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.browser.fragment.BrowserTabFragment;
import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one tab fragment; the maps below live as long as the client, so their
 * contents span every page load in that tab.
 */
public class CustomWebViewClient extends WebViewClient {

    private static final String logTag = "CustomWebViewClient";

    /**
     * Owning tab; every callback reads and writes its views and fields, and its activity supplies
     * dialogs and the progress bar.
     */
    BrowserTabFragment fragment;

    /**
     * Reserved-prefix URLs already sent to an intent. Nothing in this class removes entries, so a
     * repeated URL skips the intent path and returns false, letting the WebView load it.
     */
    private final Map<String, Boolean> handledUrls = new HashMap<String, Boolean>();

    // HTTP Auth
    boolean credentialsSubmitted = false;
    /**
     * URLs whose auth challenge was already answered from a saved login or the chooser. A second
     * challenge for the same URL goes straight to the manual dialog instead of resubmitting.
     * Cleared on page finish and on dialog cancel.
     */
    Map<String, Boolean> authAttemptedUrls = new HashMap<>();

    /**
     * Screen size in pixels, taken once at construction and used as the screenshot bitmap size.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * The fragment must already be attached to resources, because getResources() is called here.
     */
    public CustomWebViewClient(BrowserTabFragment browserTabFragment) {
        fragment = browserTabFragment;
        screenWidth = fragment.getResources().getDisplayMetrics().widthPixels;
        screenHeight = fragment.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only reserved-prefix URLs seen for the first time are intercepted; all others fall
        // through to the final return false and load normally.
        if (Util.hasReservedPrefix(url) && !handledUrls.containsKey(url)) {
            handledUrls.put(url, true);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Prefer any installed app that can open the URL as ACTION_VIEW; returning true stops
            // the WebView from loading it itself.
            if (Util.isIntentHandled(fragment.getActivity(), intent)) {
                fragment.startActivity(intent);
                return true;
            } else {
                // No app handles the url: search the market for it
                String parts[] = url.split(":");
                // parts[0] is the text before the first colon, used as the market query, e.g.
                // "tel:123" searches for "tel".
                if (parts.length > 0) {
                    String query = parts[0];
                    if (query.equals("intent")) {
                        if (url.contains("package")) {
                            // For intent URLs the package name is cut out: +8 skips "package=".
                            // E.g. "intent:foo;package=a.b;end" gives pos 19 and the last ';' at
                            // 22, so the query is "a.b". Without any ';' the end is length-1,
                            // dropping the final character.
                            int pos = url.indexOf("package") + 8;
                            int end = url.length() - 1;
                            if (url.contains(";")) {
                                end = url.lastIndexOf(";");
                            }
                            // A "package" marker with no text after it, or an intent URL with no
                            // package at all, returns false so the WebView handles the URL.
                            if (pos < end) {
                                query = url.substring(pos, end);
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    // The same ACTION_VIEW intent is reused with its data swapped for a market
                    // search URI built from the query.
                    String playMarket = "market://search?q=<search_query>&c=apps";
                    playMarket = playMarket.replace("<search_query>", query);
                    intent.setData(Uri.parse(playMarket));
                    fragment.startActivity(intent);
                    return true;
                }
            }
        }

        // Also reached when parts is empty, which split never yields for a non-empty URL.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        //Handle 404 error
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            // A failed host lookup shows the bundled asset page. Its URL contains "barolo404",
            // which onPageFinished checks to blank the tab URL and skip screenshots and script
            // injection.
            String data404 = "file:///android_asset/404/barolo404.html";
            view.loadUrl(data404);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {

        final BrowserActivity activity = fragment.activity;

        // Fades in the progress bar over 400 ms and keeps it visible afterwards; the listener on
        // the activity reacts to the animation events.
        Animation inAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        inAnim.setAnimationListener(new BrowserActivity.PageStartedAnimationListener(activity));
        inAnim.setFillAfter(true);
        inAnim.setFillEnabled(true);
        inAnim.setDuration(400);

        // start the loading progress bar
        activity.mProgressBar.startAnimation(inAnim);

        // The tab URL is updated at start as well as at finish, so the address shown follows
        // redirects early.
        fragment.loadTabUrl(url);

        // onPageFinished calls the same method with true, so the two calls bracket each load.
        fragment.updateRefreshButton(/*isLoading*/false);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {

        // The error page must not show its asset path as the tab URL, so an empty string is stored
        // instead.
        if (!url.contains("barolo404")) {
            fragment.loadTabUrl(url);
        } else {
            fragment.loadTabUrl("");
        }

        // The page certificate is kept on the activity only while the fragment is attached; a
        // detached fragment skips it.
        if (fragment.getActivity() != null)
            ((BrowserActivity) fragment.getActivity()).sslCertificate = view.getCertificate();

        // Ends any pull-to-refresh spinner and refreshes back/forward state now that the history
        // entry exists.
        fragment.updateRefreshButton(true);
        fragment.refreshLayout.setRefreshing(false);

        fragment.updateNavigationButtons();

        // Save Screenshot
        if (url.length() > 0 && !url.equals("about:blank") && !url.contains("barolo404")) {
            String fileName = Base64.encodeToString(url.getBytes(), Base64.NO_PADDING).replaceAll("/", "_");
            if (fileName.length() > 16) {
                fileName = fileName.substring(0, 16);
            }
            fileName += url.hashCode();

            File file;

            // External storage is used when readable and write permission is granted; otherwise
            // the app's private files dir, under the same relative folder.
            if (Util.isExternalStorageReadable() && ContextCompat.checkSelfPermission(BaroloApplication.getInstance().getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/screenshots/" + "/screenshot-" + fileName + ".jpg");
            } else {
                file = new File(BaroloApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/mSecure5/screenshots/" + "/screenshot-" + fileName + ".jpg");
            }

            final String finalFileName = fileName;

            // Reuse a screenshot taken within the last hour
            if (file.exists() && (System.currentTimeMillis() - file.lastModified() <= 3600000L)) {
                // A file modified within the last 3600000 ms (one hour) is reused as the tab's
                // image path instead of recapturing.
                fragment.setTabUsername(file.getAbsolutePath());
            } else {
                // Capture waits 500 ms so the page can draw; a null path from a failed capture
                // leaves the tab image unchanged.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String absolutePath = captureScreenshot(view, finalFileName);
                        if (absolutePath != null) {
                            fragment.setTabUsername(absolutePath);
                        }
                    }
                }, 500);
            }
        }

        // Counts finished loads on the fragment; the matching reset, if any, lives in the
        // fragment.
        fragment.loginAttempts++;
        // Sets ACCOUNT_CHOOSER to an empty value for that accounts host on every page finish.
        CookieManager.getInstance().setCookie("accounts.google.com", "ACCOUNT_CHOOSER=");

        if (!url.contains("barolo404")) {

            // The domain comes from fragment.pageUrl rather than the callback's url, so it
            // reflects whatever loadTabUrl stored above.
            String domain = Util.getDomain(fragment.pageUrl);
            StringBuilder onFinishedJS;

            // Domains in this fixed list skip form detection and always get the save dialog call
            // from the else branch.
            if (!new ArrayList<>(Arrays.asList("go.com,espn.com,nytimes.com,tumblr.com,avant.org.au".split(",")))
                    .contains(domain)) {
                // The injected script defines observeDOM and isFormHidden if absent, then looks
                // for a visible form with one or two password inputs and fewer than max text/email
                // inputs (max is 4, or 3 on one host substring). If none is found it asks the
                // bridge for the save dialog, plus a password-change dialog when a change is
                // pending and the page has no password field. It runs after 100 ms and, on a few
                // hosts, again 500 ms after each DOM change.
                onFinishedJS = new StringBuilder("if(!observeDOM) {")
                        .append("  var observeDOM = (function() {")
                        .append("    var MutationObserver = window.MutationObserver || window.WebKitMutationObserver,")
                        .append("        eventListenerSupported = window.addEventListener;")
                        .append("    return function(obj, callback) {")
                        .append("        if (MutationObserver) {")
                        .append("            var obs = new MutationObserver(function(mutations, observer) {")
                        .append("                if (mutations[0].addedNodes.length || mutations[0].removedNodes.length)")
                        .append("                    callback();")
                        .append("            });")
                        .append("            obs.observe(obj, {")
                        .append("                childList: true,")
                        .append("                subtree: true")
                        .append("            });")
                        .append("        } else if (eventListenerSupported) {")
                        .append("            obj.addEventListener('DOMNodeInserted', callback, false);")
                        .append("            obj.addEventListener('DOMNodeRemoved', callback, false);")
                        .append("        }")
                        .append("    }")
                        .append("  })();")
                        .append("}")
                        .append("if(!isFormHidden) {")
                        .append("   function isFormHidden(elem) {")
                        .append("      if(!elem) return false;")
                        .append("      var current = elem;")
                        .append("      while(current && current.tagName !== 'BODY') {")
                        .append("          var isHidden = getComputedStyle(current).display == 'none';")
                        .append("          if(isHidden) return true;")
                        .append("          current = current.parentElement;")
                        .append("               }")
                        .append("      return false;")
                        .append("   }")
                        .append("}")
                        .append("function mSecure_ShowAutoCapture(){ ")
                        .append("\tvar passwordFieldCount = document.querySelectorAll(\"input[type='password'], input[id*='password']:not([tabIndex='-1']), input[name*='password']\").length;;")
                        .append("     var _possiblePassChange = " + !String.valueOf(fragment.changedPassword).isEmpty() + "; ")
                        .append("\tvar formFound = false;")
                        .append("     var forms = document.querySelectorAll('form');")
                        .append("     var max = (window.location.href.indexOf('instagram') == -1)?4:3;")
                        .append("     if(forms) {")
                        .append("         for(var i = 0; i < forms.length; i++) {")
                        .append("             if(isFormHidden(forms[i])) continue;")
                        .append("             var passwordCount = forms[i].querySelectorAll(\"input[type='password']\").length;")
                        .append("             var inputCount = forms[i].querySelectorAll(\"input[type='email']:not([type='hidden']):not([tabIndex='-1']),input[type='text']:not([type='hidden']):not([tabIndex='-1'])\").length;")
                        .append("             if(passwordCount > 0 && passwordCount <= 2 && inputCount < max) {")
                        .append("                 formFound = true;")
                        .append("                 break;")
                        .append("             }")
                        .append("         }")
                        .append("     } ")
                        .append("\tif(!formFound) { ")
                        .append("\t\tBarolo.showAutoCaptureSaveDialog();")
                        .append("         if(_possiblePassChange && _possiblePassChange != '' && passwordFieldCount == 0) {")
                        .append("             Barolo.showPasswordChangeDialog();")
                        .append("         } ")
                        .append("\t} else if(!isMultiStep() && Barolo.getCurrentUsername() && ")
                        .append("(!Barolo.getCurrentPassword() || Barolo.getCurrentPassword() === '')) {")
                        .append("         Barolo.clearSubmittedData();")
                        .append("         console.log('Cleaning submitted data!'); ")
                        .append("\t}")
                        .append("};")
                        .append("function isMultiStep() {")
                        .append("   var url = window.location.href;")
                        .append("   return (url.indexOf('google') != -1 || url.indexOf('yahoo') != -1 ||")
                        .append("               url.indexOf('tumblr') != -1 || url.indexOf('live') != -1 || url.indexOf('microsoft') != -1);")
                        .append("};")
                        .append("setTimeout(function() {")
                        .append("     mSecure_ShowAutoCapture();")
                        .append("}, 100);")
                        .append("if(window.location.href.indexOf('reddit') != -1 || window.location.href.indexOf('instagram') != -1 || window.location.href.indexOf('twitter') != -1) {")
                        .append("   observeDOM(document, function() {")
                        .append("       setTimeout(function() {")
                        .append("           mSecure_ShowAutoCapture();")
                        .append("       }, 500);")
                        .append("   });")
                        .append("}");
            } else {
                // Excluded domains only get the bridge call, with no form analysis.
                onFinishedJS = new StringBuilder("Barolo.showAutoCaptureSaveDialog();");
            }

            // Wrapping in a javascript: URL with a block runs the text in the current page; no
            // value is returned to Java.
            fragment.webView.loadUrl("javascript: {" + onFinishedJS + " }");
        }

        if (!url.contains("barolo404")) {

            // rtnvalue becomes true for the first form with exactly one visible password-like
            // input, at most AllowdTextCounter text-like inputs (2, or 3–4 on some domains) and at
            // most 2 text inputs before the password. E.g. email, password and a "remember" text
            // box gives 2, 1, 1 and matches, while a signup form with password and confirm gives
            // passcount 2 and fails. The result goes to Barolo.findLoginInformation. The
            // getDomainScript text is prepended ahead of the function that calls
            // mSecure_GetDomainURL.
            String checkLoginFieldJS = "rtnvalue = false;" +
                    /*
                     * javascript function for generic checking, check textfield
                     * and Passwordfield in single form
                     */
                    BrowserTabFragment.getDomainScript()
                    + "function mSecure_CheckLoginFieldExist(){"
                    + "\tvar mSecure_domainname = mSecure_GetDomainURL();"
                    + "   var tabIndex = false, classCheck = false;"

                    + "   if(mSecure_domainname.indexOf('yahoo') == -1 && mSecure_domainname.indexOf('live') == -1) tabIndex = true;"
                    + "   if(mSecure_domainname.indexOf('facebook') != -1) phCheck = true;"
                    + "   if(mSecure_domainname.indexOf('paypal') != -1) classCheck = true;"

                    + "\tvar i,j,loginformfound=0;"
                    + "\tfor(i=0;i<document.forms.length;i++)"
                    + "\t{"
                    + "\t\tif(loginformfound==0)"
                    + "\t\t{"
                    + "\t\t\tmSecure_textindex=0,mSecure_passindex=0,mSecure_submitcount=0,mSecure_submitbtn=0;"
                    + "\t\t\tvar mSecure_textcount=0,mSecure_passcount=0,textfld_above_passfld=0;"
                    + "\t\t\tvar oForm = document.forms[i];"
                    + "           var children = oForm.querySelectorAll('input');"
                    + "\t\t\tfor(j=0;j<children.length;j++)"
                    + "\t\t\t{"
                    + "\t          if(children[j].type)"
                    + "\t          {"
                    + "                   if (children[j].type.toLowerCase() == 'hidden' || (tabIndex && children[j].tabIndex == -1)) continue;"
                    + "\t\t\t\t\tif (children[j].type=='' || children[j].type.toLowerCase()=='text' || children[j].type.toLowerCase()=='email' || children[j].type.toLowerCase()=='number')"
                    + "\t\t\t\t\t{"
                    + "                       if(classCheck) {"
                    + "                           if(children[j].className != '' && !children[j].disabled && children[j].className.indexOf('hide') == -1){"
                    + "\t\t\t\t\t\t        mSecure_textcount +=1;"
                    + "\t\t\t\t\t\t        if(mSecure_passcount==0){textfld_above_passfld +=1;mSecure_textindex=j;}"
                    + "                           }"
                    + "                       } else {"
                    + "\t\t\t\t\t\t    mSecure_textcount +=1;"
                    + "\t\t\t\t\t\t    if(mSecure_passcount==0){textfld_above_passfld +=1;mSecure_textindex=j;}"
                    + "                       }"
                    + "\t\t\t\t\t}"
                    + "\t\t\t\t\tif (children[j].type.toLowerCase()=='password' ||"
                    + "                       (children[j].name && children[j].name.toLowerCase().indexOf('password') != -1 ) ||"
                    + "                       (children[j].placeholder && children[j].placeholder.toLowerCase().indexOf('password') != -1 ))"
                    + "\t\t\t\t\t{"
                    + "                       if(classCheck) {"
                    + "                           if(children[j].className != '' && !children[j].disabled && children[j].className.indexOf('hide') == -1){"
                    + "   \t\t\t\t\t\t    mSecure_passcount +=1;mSecure_passindex=j;"
                    + "                           }"
                    + "                       } else {"
                    + "   \t\t\t\t\t\tmSecure_passcount +=1;mSecure_passindex=j;"
                    + "                       }"
                    + "\t\t\t\t\t}"
                    + "\t          }"
                    + "\t\t\t}"
                    + "\t\t\tvar AllowdTextCounter=2;"
                    + "\t\t\tif(mSecure_domainname != '')"
                    + "\t\t\t{"
                    + "\t\t\t\tif(mSecure_domainname == 'trello.com') { AllowdTextCounter=3;}"
                    + "\t\t\t\tif(mSecure_domainname == 'paypal.com') { mSecure_passcount=1;}"
                    + "\t\t\t\tif(mSecure_domainname == 'google.com' || mSecure_domainname == 'facebook.com') { AllowedTextfldAbovePassfld=2;}"
                    + "\t\t\t\tif(mSecure_domainname == 'ebay.com') { AllowdTextCounter=3; textfld_above_passfld = 1;}"
                    + "\t\t\t\tif(mSecure_domainname == 'tumblr.com') { AllowdTextCounter=4; }"
                    + "\t\t\t\tif(mSecure_domainname == 'etrade.com') { AllowedTextfldAbovePassfld=2;mSecure_textindex=mSecure_textindex-1 }"
                    + "\t\t\t\tif(mSecure_domainname == 'avant.org.au') { AllowedTextfldAbovePassfld=2;mSecure_textindex=mSecure_passindex-1 }"
                    + "\t\t\t}"
                    + "\t\t\tif (mSecure_textcount<=AllowdTextCounter && textfld_above_passfld<=2 && mSecure_passcount==1)"
                    + "\t\t\t{"
                    + "\t\t\t\tloginformfound=1;"
                    + "\t\t\t\trtnvalue = true;"
                    + "\t\t\t}"
                    + "\t\t}"
                    + "\t}"
                    + "\tBarolo.findLoginInformation(rtnvalue);"
                    + "}"
                    + "setTimeout(function(){"
                    + "mSecure_CheckLoginFieldExist();"
                    + "}, 100);"
                    + "";

            // Runs after the auto-capture script because both are queued in order on the same
            // WebView.
            fragment.webView.loadUrl("javascript: {" + checkLoginFieldJS + " }");

            // Add this url to list
            fragment.saveUrlEntry(url);
        }
        // A finished page ends the current auth round, so the next challenge for any URL may again
        // use saved logins.
        authAttemptedUrls.clear();
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // A fresh challenge marks earlier manual credentials as not yet accepted. The delayed
        // check in createAuthDialog then sees false and offers no save or update.
        credentialsSubmitted = false;

        String url = view.getUrl();
        final String domain = Util.getDomain(url);
        // Candidate logins for this domain from the fragment's records, filtered with the
        // fragment's recordId.
        final List<RecordLoginModel> list = Util.findMatchingLogins(fragment.loginRecords, domain, fragment.recordId);
        boolean allowAuthentication = BaroloApplication.getInstance().appSettings.isBrowserAutoSubmit();
        boolean alreadyAttempted = authAttemptedUrls.containsKey(url);

        // No candidates, or a URL already tried: fall back to the manual dialog with empty fields.
        // Exceptions from showing it are only logged.
        if (list.size() == 0 || alreadyAttempted) {
            // No saved login or already attempted: ask for the credentials manually
            try {
                AlertDialog dialog = createAuthDialog(view, handler, host, realm, list, "", "");
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                LogUtil.logDebug(e.getMessage());
            }
            return;
        }

        if (list.size() == 1) {
            String username = list.get(0).username;
            String password = list.get(0).password;
            // With auto-submit on, the single match is sent at once and the URL marked, so a
            // rejection brings the manual dialog rather than a loop.
            if (allowAuthentication) {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.http_auth_try)
                        .replace("$X", username), Toast.LENGTH_LONG).show();
                authAttemptedUrls.put(url, true);
                view.setHttpAuthUsernamePassword(host, realm, username, password);
                handler.proceed(username, password);
                return;
            }

            // With auto-submit off, the manual dialog opens prefilled with the single match.
            AlertDialog dialog = createAuthDialog(view, handler, host, realm, list, username, password);
            if (dialog != null) {
                dialog.show();
            }
        } else if (list.size() > 1) {
            // Several matches: a chooser listing usernames in list order, so a row position maps
            // straight back to the same RecordLoginModel.
            final String currentUrl = view.getUrl();
            final Activity activity = fragment.getActivity();
            String domainUrl = Util.getDomain(currentUrl);
            String capitalizeDomainUrl = Util.capitalize(domainUrl);

            String[] usernames = new String[list.size()];

            int index = 0;

            for (RecordLoginModel item : list) {
                usernames[index] = item.username;
                index++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            LayoutInflater inflater = activity.getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_multiple_account, null);
            builder.setView(convertView);

            final AlertDialog dialog = builder.create();

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.select_dialog_singlechoice, usernames);

            AppCompatTextView title = (AppCompatTextView) convertView.findViewById(R.id.multiple_account_msg);
            // The layout's title text is a format string that receives the capitalized domain.
            title.setText(String.format(title.getText().toString(), capitalizeDomainUrl));

            ListView listView = (ListView) convertView.findViewById(R.id.multiple_account_list);
            final CustomAppCompatTextView btnCancel = (CustomAppCompatTextView) convertView.findViewById(R.id.multiple_account_cancel_btn);
            btnCancel.setText(R.string.login_manually_str);
            listView.setDivider(null);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
                    // Choosing an account marks the URL as tried, so a rejected password leads to
                    // the manual dialog.
                    authAttemptedUrls.put(currentUrl, true);

                    RecordLoginModel lastRecord = list.get(position);
                    String username = lastRecord.username;
                    String password = lastRecord.password;

                    view.setHttpAuthUsernamePassword(host, realm, username, password);
                    handler.proceed(username, password);
                    dialog.dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    authAttemptedUrls.put(currentUrl, true);
                    // Marks the URL first, then re-enters this method so the alreadyAttempted
                    // branch opens the manual dialog.
                    onReceivedHttpAuthRequest(view, handler, host, realm);
                    dialog.dismiss();
                }
            });

            // Only the list or the button closes the chooser, so the handler is always either
            // answered or handed to the manual dialog.
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        }
    }

    /**
     * Draws the WebView's recorded picture into a screen-sized ARGB_8888 bitmap, so only the
     * top-left screen-sized area is kept. Saves it as a JPEG named "screenshot-" + filename and
     * returns the absolute path, or null on any exception.
     */
    private String captureScreenshot(final WebView webView, String filename) {
        try {
            // Capture screenshot
            Bitmap bitmap;
            Picture picture = webView.capturePicture();
            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            picture.draw(c);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 50 keeps files small; the bytes are buffered in memory before the file is
            // opened.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

            // make sure screenshots exists
            String folderPath = Util.isExternalStorageReadable() ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/screenshots/" :
                    webView.getContext().getFilesDir().getAbsolutePath() + "/mSecure5/screenshots/";
            File folder = new File(folderPath);
            // Creates the screenshots folder if missing; if that fails, the FileOutputStream
            // throws and the method returns null.
            if (!folder.exists()) {
                folder.mkdir();
            }

            // save capture to file
            File fileScreenshot = new File(folder, "screenshot-" + filename + ".jpg");
            FileOutputStream fo = new FileOutputStream(fileScreenshot);
            fo.write(bos.toByteArray());
            fo.close();

            LogUtil.logDebug("Sreenshoted!");
            return fileScreenshot.getAbsolutePath();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds, without showing, the manual login dialog, prefilled with the given username and
     * password (empty strings for none). list is used afterwards to decide between the save and
     * update prompts.
     */
    private AlertDialog createAuthDialog(final WebView view, final HttpAuthHandler handler, final String host, final String realm, final List<RecordLoginModel> list, String username, String password) {
        final Activity activity = fragment.getActivity();
        String url = view.getUrl();
        // A detached fragment has no activity to host the dialog, so callers receive null and show
        // nothing.
        if (activity == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        LayoutInflater inflater = activity.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_http_auth, null);
        builder.setView(convertView);
        AppCompatTextView title = (AppCompatTextView) convertView.findViewById(R.id.http_authentication_desc);
        // The layout text holds a "$XX" token that is replaced by the page URL.
        title.setText(title.getText().toString().replace("$XX", url));

        final TextInputEditText usernameEdt = (TextInputEditText) convertView.findViewById(R.id.http_authentication_username);
        usernameEdt.setText(username);
        final TextInputEditText passwordEdt = (TextInputEditText) convertView.findViewById(R.id.http_authentication_password);
        passwordEdt.setText(password);
        final AlertDialog dialog = builder.create();
        final CustomAppCompatTextView btnCancel = (CustomAppCompatTextView) convertView.findViewById(R.id.http_authentication_cancel_btn);
        final CustomAppCompatTextView btnLogin = (CustomAppCompatTextView) convertView.findViewById(R.id.http_authentication_login_btn);
        dialog.setCanceledOnTouchOutside(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling rejects the challenge and clears all attempt marks, so a later
                // challenge may use saved logins again.
                handler.cancel();
                authAttemptedUrls.clear();
                dialog.dismiss();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEdt.getText().toString();
                String password = passwordEdt.getText().toString();
                // Empty fields keep the dialog open without answering the handler.
                if (!username.equals("") && !password.equals("")) {
                    view.setHttpAuthUsernamePassword(host, realm, username, password);
                    handler.proceed(username, password);
                    // Stays true unless a new challenge arrives within 1500 ms; in that case
                    // onReceivedHttpAuthRequest resets it and no prompt appears.
                    credentialsSubmitted = true;

                    // Offer to update or save the login once authentication had time to go through
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (credentialsSubmitted) {
                                boolean credentialsSaved = false;
                                String hostUrl = Util.getHost(url);
                                // A record matches when its host equals the page host or its
                                // lowercased appName appears in the domain.
                                for (RecordLoginModel record : list) {
                                    String recordHost = Util.getHost(record.url);
                                    if (hostUrl.equals(recordHost) || Util.getDomain(hostUrl).contains(record.appName.toLowerCase())) {
                                        credentialsSaved = true;
                                        // Same username (case-insensitive) with a different
                                        // password opens the change-password dialog for that
                                        // record and stops. A match with the same password shows
                                        // nothing.
                                        if (record.username.toLowerCase().equals(username.toLowerCase()) &&
                                                !record.password.equals(password) && fragment != null) {

                                            fragment.showChangePasswordDialog(record.itemId, password, false);
                                            return;
                                        }
                                    }
                                }

                                // No matching record at all means the credentials are new, so the
                                // save dialog is offered for this URL.
                                if (fragment != null && !credentialsSaved) {
                                    fragment.showSaveAccountDialog(username, password, url);
                                }
                            }
                        }
                    }, 1500);

                    dialog.dismiss();
                }
            }
        });

        // Shows the keyboard on the username field as the dialog opens; the cancel listener hides
        // it again.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Util.showKeyboard(view.getContext(), usernameEdt);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Util.hideKeyboard(view.getContext(), usernameEdt);
            }
        });

        // Repeats the earlier setting; only the buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
