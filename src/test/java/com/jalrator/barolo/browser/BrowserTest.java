package com.jalrator.barolo.browser;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.adapter.BrowserSuggestionAdapter;
import com.jalrator.barolo.browser.fragment.BrowserTabFragment;
import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.Util;
import com.parse.ParseUser;
import com.wirelesspienetwork.overview.views.Overview;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser with one saved login for bank.example. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static final String BANK = "https://bank.example/login";

    @Before
    public void signUpWithALogin() throws Exception {
        prefs().edit().putString("SHA256PASSWORD", "hash").putString("_REMOTE_PASSWORD",
                Blowfish.encode(new Blowfish("hash").encrypt("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJ".getBytes()))).commit();
        BaroloApplication.getBlowfish(true);
        ParseUser user = new ParseUser();
        user.setUsername("browser" + System.nanoTime() + "@example.com");
        user.setPassword("Browser-Test-42!");
        user.signUp();
        LocalTypeRepo.save(Type.fromJson(new JSONObject().put("itemID", 17).put("singularName", "Login").put("pluralName", "Logins")
                .put("itemState", 1).put("modifiedDate", "2020-01-01T10.00.00+0000").put("typeFields", new JSONArray(
                        "[{fieldID:1, show:true, name:'URL', type:2}, {fieldID:2, show:true, name:'User', type:7}, {fieldID:3, show:true, name:'Password', type:8}]"))));
        JSONObject data = new JSONObject().put("title", "Bank").put("recordFields", new JSONArray()
                .put(new JSONObject().put("fieldID", 1).put("val", BANK))
                .put(new JSONObject().put("fieldID", 2).put("val", "alice"))
                .put(new JSONObject().put("fieldID", 3).put("val", "s3cret")));
        Record record = Record.fromJson(new JSONObject().put("itemID", 7).put("typeID", 17).put("groupID", 1)
                .put("modifiedDate", "2020-01-02T10.00.00+0000")
                .put("encryptedData", LocalRecord.RecordUtil.encrypt(data, Util.getHeuristicsPrefix(app()))));
        record.put("user", user);
        LocalRecordRepo.saveRecord(record);
    }

    @Test
    public void opensTheRecordUrlThenASecondTabOpensAndCloses() throws Exception {
        BrowserActivity browser = open(BANK, 7);
        assertEquals(BANK, shadowOf(browser.currentFragment.webView).getLastLoadedUrl());
        assertEquals(7, browser.currentFragment.recordId);
        assertEquals(BANK, browser.mAddressBar.getText().toString());

        browser.currentFragment.saveUrlEntry(BANK);
        BrowserSuggestionAdapter history = (BrowserSuggestionAdapter) browser.mAddressBar.getAdapter();
        history.getFilter().filter("bank");
        waitFor(() -> history.getCount() == 1);
        assertEquals("bank.example/login", history.getItem(0).toString());

        browser.openNewTab("https://news.example/", -1);
        waitFor(() -> browser.tabCount == 2 && browser.currentFragment.tabModel.url.equals("https://news.example/"));
        assertEquals("https://news.example/", shadowOf(browser.currentFragment.webView).getLastLoadedUrl());
        assertEquals("2", browser.mTabCount.getText().toString());

        browser.mTabCountContainer.performClick();
        idle();
        ((Overview) browser.findViewById(R.id.history_grid)).dismissCard(1);
        idle();
        assertEquals(1, browser.tabAdapter.tabs.size());
        assertEquals("1", browser.mTabCount.getText().toString());
        browser.onBackPressed();
        waitFor(() -> browser.currentFragment.tabModel.url.equals(BANK));
    }

    @Test
    public void loginFormIsOfferedTheSavedLogin() throws Exception {
        BrowserTabFragment tab = open(BANK, -1).currentFragment;
        BrowserTabFragment.HttpRequestIntercept page = pageLoaded(tab, BANK);

        page.findLoginInformation(false);
        assertEquals("alice", page.getCurrentUsername());
        assertEquals("s3cret", page.getCurrentPassword());
        assertEquals(7, tab.recordId);
    }

    @Test
    public void capturedLoginIsSavedAndAChangedPasswordIsWrittenBack() throws Exception {
        BrowserActivity browser = open("https://shop.example/", -1);
        BrowserTabFragment.HttpRequestIntercept page = pageLoaded(browser.currentFragment, "https://shop.example/signin");
        page.processFormData("bob", "", "https://shop.example/signin");
        page.processFormData("", "pw-1", "https://shop.example/signin");
        page.showAutoCaptureSaveDialog();
        clickInDialog(browser, "acbsd", R.id.save_account_save_btn);
        waitFor(() -> login("bob") != null);
        assertEquals("pw-1", login("bob").password);
        assertEquals("Shop", login("bob").record.getTitleName());

        page = pageLoaded(browser.currentFragment, BANK);
        page.processFormData("alice", "n3w-pass", BANK);
        page.showAutoCaptureSaveDialog();
        clickInDialog(browser, "cpdf", R.id.change_password_btn);
        assertEquals("n3w-pass", login("alice").password);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    @Test
    public void otherAppSchemesLeaveTheBrowser() throws Exception {
        BrowserActivity browser = open(BANK, -1);
        WebView view = browser.currentFragment.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "tg://resolve?domain=news"));
        assertEquals(Uri.parse("market://search?q=tg&c=apps"), shadowOf(browser).getNextStartedActivity().getData());

        Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?id=1"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.twitter.android";
        app.activityInfo.name = "Main";
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(twitter, app);
        assertTrue(client.shouldOverrideUrlLoading(view, "twitter://user?id=1"));
        assertEquals(twitter.getData(), shadowOf(browser).getNextStartedActivity().getData());
    }

    private static BrowserActivity open(String url, int recordId) throws Exception {
        Intent intent = new Intent(app(), BrowserActivity.class)
                .putExtra("OPEN_BROWSER_URL", url).putExtra("OPEN_BROWSER_RECORDID", recordId);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        waitFor(() -> browser.currentFragment != null && browser.currentFragment.loginRecords != null);
        return browser;
    }

    /** What the WebView tells the tab when a page starts loading; the page's scripts then call the "Barolo" bridge. */
    private static BrowserTabFragment.HttpRequestIntercept pageLoaded(BrowserTabFragment tab, String url) {
        shadowOf(tab.webView).getWebViewClient().onPageStarted(tab.webView, url, null);
        return (BrowserTabFragment.HttpRequestIntercept) shadowOf(tab.webView).getJavascriptInterface("Barolo");
    }

    private static void clickInDialog(BrowserActivity browser, String tag, int button) throws Exception {
        waitFor(() -> browser.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
        idle();
    }

    private static RecordLoginModel login(String username) {
        for (LocalRecord record : LocalRecordRepo.getLoginTypeRecords()) {
            RecordLoginModel login = record.toLoginModel(app());
            if (login != null && username.equals(login.username)) return login;
        }
        return null;
    }
}
