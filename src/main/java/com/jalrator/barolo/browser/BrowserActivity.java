package com.jalrator.barolo.browser;

import android.animation.Animator;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.browser.adapter.BrowserSuggestionAdapter;
import com.jalrator.barolo.browser.adapter.BrowserTabAdapter;
import com.jalrator.barolo.browser.adapter.DataInsertRecordAdapter;
import com.jalrator.barolo.browser.component.BrowserPager;
import com.jalrator.barolo.browser.fragment.BrowserOpenTabsFragment;
import com.jalrator.barolo.browser.fragment.BrowserTabFragment;
import com.jalrator.barolo.browser.model.BrowserTabModel;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalRecord.RecordUtil;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.ILocalTypeRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.localdb.repo.UrlRepo;
import com.jalrator.barolo.records.adapter.DetailFieldsAdapter;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.ParentField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.DrawableOnTouchListener;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The in-app browser: tabs in a pager, an address bar with history suggestions, find in page, the
 * phone menu or the tablet buttons, the open-tabs card stack, record data insertion and the
 * password generator. Extras OPEN_BROWSER_URL and OPEN_BROWSER_RECORDID open a tab at that URL
 * for that record's login.
 */
public class BrowserActivity extends RootCompatActivity {

	CoordinatorLayout mRoot;
	Toolbar mToolbar;
	public AppCompatAutoCompleteTextView mAddressBar;
	public CustomAppCompatTextView mTabCount;
	public FrameLayout mTabCountContainer;
	public BrowserPager mTabHolder;
	public FrameLayout mOpenTabsHolder;
	AppCompatImageView mCloseBtn;
	public ProgressBar mProgressBar;
	LinearLayout mFindContainer;
	AppCompatImageButton mFindNext;
	AppCompatImageButton mFindPrevious;
	AppCompatImageButton mFindClose;
	AppCompatEditText mFindQuery;
	AppCompatTextView mFindCounter;
	FrameLayout mBrowserShadow;
	public AppCompatImageView mMenuToggle;
	LinearLayout mTabletContainer;
	public AppCompatImageView mTabletGoBack;
	public AppCompatImageView mTabletGoForward;
	public AppCompatImageView mTabletRefresh;
	AppCompatImageView mTabletGoHome;

	public SharedPreferences prefs;
	public PasswordCallback passwordCallback;
	public BrowserTabAdapter tabAdapter;
	public int tabCount = 0;
	public boolean openTabsShown = false;
	public Fragment openTabsFragment;
	public BrowserTabFragment currentFragment;

	// Phone menu
	private PopupWindow menuPopup;
	public AppCompatImageView backButton;
	public AppCompatImageView forwardButton;
	public AppCompatImageView refreshButton;
	public AppCompatImageView actionButton;
	public CompoundButton userAgentToggle;

	public SslCertificate sslCertificate;

	// Data insert panel
	public AlertDialog navigationDropDown;
	public View detailContainer;
	public ViewFlipper detailFlipper;
	private DataInsertRecordAdapter dataInsertAdapter;

	private String homeUrl = "about:blank";
	private BrowserTabModel pendingTab;
	private int pendingRecordId = -1;
	private final Map<String, Integer> autoLoginClicks = new HashMap<>();
	private final Zxcvbn strengthChecker = new Zxcvbn();

	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	public interface PasswordCallback {
		void onPasswordGenerated(String password);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		ButterKnife.bind(this);

		prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
		int homepageIndex = AppSettingModel.getBrowserHomepage();
		homeUrl = (homepageIndex < Constants.searchEngineUrls.length) ? Constants.searchEngineUrls[homepageIndex] : Constants.searchEngineUrls[0];
		openTabsFragment = BrowserOpenTabsFragment.getInstance();

		tabAdapter = new BrowserTabAdapter(getSupportFragmentManager());
		mTabHolder.setAdapter(tabAdapter);
		mTabHolder.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setActiveFragment((BrowserTabFragment) tabAdapter.instantiateItem(null, position));
			}
		});

		mAddressBar.setAdapter(new BrowserSuggestionAdapter(this, UrlRepo.getUrlEntries()));
		mAddressBar.setOnTouchListener(new ClearAddressBarListener(this, mAddressBar, DrawableOnTouchListener.Which.Right));
		mAddressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					loadAddress(mAddressBar.getText().toString());
					return true;
				}
				return false;
			}
		});

		mFindQuery.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (currentFragment == null) return;
				if (s.length() == 0) currentFragment.clearFindMatches();
				else currentFragment.webView.findAllAsync(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBrowserClick(v);
			}
		};
		for (View v : new View[]{mFindNext, mFindPrevious, mFindClose, mCloseBtn, mMenuToggle, mTabCountContainer,
				mTabletGoBack, mTabletGoForward, mTabletRefresh, mTabletGoHome}) {
			v.setOnClickListener(clicks);
		}

		mTabletContainer.setVisibility(getResources().getBoolean(R.bool.isTablet) ? View.VISIBLE : View.GONE);
		mMenuToggle.setVisibility(getResources().getBoolean(R.bool.isTablet) ? View.GONE : View.VISIBLE);
		createMenu(clicks);
		setBackButtonsDisabled();
		setForwardButtonsDisabled();

		handleIntent(getIntent());
		if (tabAdapter.tabs.isEmpty()) {
			openNewTab("", -1);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String url = intent.getStringExtra("OPEN_BROWSER_URL");
		if (url != null && url.length() > 0) {
			openNewTab(url, intent.getIntExtra("OPEN_BROWSER_RECORDID", -1));
		}
	}

	private void createMenu(View.OnClickListener clicks) {
		View menuView = getLayoutInflater().inflate(R.layout.browser_menu, null);
		menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mBrowserShadow.setVisibility(View.GONE);
			}
		});

		backButton = menuView.findViewById(R.id.browser_menu_back);
		forwardButton = menuView.findViewById(R.id.browser_menu_forward);
		refreshButton = menuView.findViewById(R.id.browser_menu_refresh);
		actionButton = menuView.findViewById(R.id.browser_menu_home);
		userAgentToggle = menuView.findViewById(R.id.browser_menu_desktop);

		for (int id : new int[]{R.id.browser_menu_back, R.id.browser_menu_forward, R.id.browser_menu_refresh, R.id.browser_menu_home,
				R.id.browser_menu_new_tab, R.id.browser_menu_find, R.id.browser_menu_insert, R.id.browser_menu_generator,
				R.id.browser_menu_close}) {
			menuView.findViewById(id).setOnClickListener(clicks);
		}

		userAgentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (currentFragment != null) {
					currentFragment.updateUserAgent();
					currentFragment.webView.reload();
				}
			}
		});
	}

	final void onBrowserClick(View v) {
		int id = v.getId();
		if (menuPopup.isShowing() && id != R.id.browser_menu_toggle) {
			menuPopup.dismiss();
		}
		if (id == R.id.browser_menu_toggle) {
			updateMenu();
			YoYo.with(Techniques.FadeIn).duration(200).withListener(new ShadowAnimatorListener(this)).playOn(mBrowserShadow);
			menuPopup.showAsDropDown(mMenuToggle);
		} else if (id == R.id.browser_tabs) {
			showOpenTabs();
		} else if (id == R.id.browser_close || id == R.id.browser_menu_close) {
			showCloseDialog();
		} else if (id == R.id.browser_menu_new_tab) {
			openNewTab("", -1);
		} else if (id == R.id.browser_menu_find) {
			mFindContainer.setVisibility(View.VISIBLE);
			mFindQuery.requestFocus();
		} else if (id == R.id.browser_find_close) {
			mFindQuery.setText("");
			mFindContainer.setVisibility(View.GONE);
			if (currentFragment != null) currentFragment.clearFindMatches();
		} else if (id == R.id.browser_menu_insert) {
			showDataInsert();
		} else if (id == R.id.browser_menu_generator) {
			showPasswordGenerator();
		} else if (currentFragment != null) {
			WebView webView = currentFragment.webView;
			if (id == R.id.browser_find_next) {
				webView.findNext(true);
			} else if (id == R.id.browser_find_previous) {
				webView.findNext(false);
			} else if (id == R.id.browser_go_back || id == R.id.browser_menu_back) {
				if (currentFragment.goBackIfPossible()) webView.goBack();
			} else if (id == R.id.browser_go_forward || id == R.id.browser_menu_forward) {
				if (webView.canGoForward()) webView.goForward();
			} else if (id == R.id.browser_refresh || id == R.id.browser_menu_refresh) {
				// The refresh button shows a stop icon (tagged) while a page loads.
				if (refreshButton.getTag() != null) {
					webView.stopLoading();
					currentFragment.updateRefreshButton(true);
				} else {
					currentFragment.onRefresh();
				}
			} else if (id == R.id.browser_home || id == R.id.browser_menu_home) {
				currentFragment.resetCapturedData();
				webView.loadUrl(homeUrl);
			}
		}
	}

	/**
	 * A typed address loads as a URL (http:// is added when no scheme is given); anything that
	 * does not look like an address is searched for.
	 */
	private void loadAddress(String text) {
		text = text.trim();
		if (text.length() == 0 || currentFragment == null) return;
		String url;
		if (text.contains(" ") || !(text.contains(".") || text.contains(":"))) {
			url = "https://www.google.com/search?q=" + Uri.encode(text);
		} else if (!text.contains("://") && !text.startsWith("about:")) {
			url = "http://" + text;
		} else {
			url = text;
		}
		mAddressBar.dismissDropDown();
		Util.hideKeyboard(this, mAddressBar);
		currentFragment.resetCapturedData();
		currentFragment.webView.loadUrl(url);
	}

	public final void openNewTab(String url, int recordId) {
		BrowserTabModel model = new BrowserTabModel(url, "");
		pendingTab = model;
		pendingRecordId = recordId;
		tabAdapter.tabs.add(model);
		tabAdapter.notifyDataSetChanged();
		tabCount = tabAdapter.tabs.size();
		updateTabViews();
		if (openTabsShown) {
			hideOpenTabs();
		}
		int position = tabAdapter.tabs.size() - 1;
		mTabHolder.setCurrentItem(position, true);
		// A tab whose fragment is not made yet becomes current from its onResume.
		setActiveFragment((BrowserTabFragment) tabAdapter.instantiateItem(null, position));
	}

	/**
	 * Loads a record's login page in the current tab, so the record's login is the one filled in.
	 */
	public final void loadLoginUrl(String url, int recordId) {
		if (currentFragment == null || url == null) return;
		currentFragment.resetCapturedData();
		currentFragment.recordId = recordId;
		currentFragment.webView.loadUrl(url.contains("://") ? url : "http://" + url);
	}

	/**
	 * Makes the tab shown by the pager the current one. A tab opened with a URL loads it the first
	 * time it becomes current.
	 */
	public final void setActiveFragment(BrowserTabFragment fragment) {
		if (fragment == null || fragment.webView == null
				|| tabAdapter.tabs.indexOf(fragment.tabModel) != mTabHolder.getCurrentItem()) return;
		currentFragment = fragment;

		BrowserTabModel model = fragment.tabModel;
		if (model == pendingTab) {
			pendingTab = null;
			fragment.recordId = pendingRecordId;
			if (model.url.length() > 0) fragment.webView.loadUrl(model.url);
		}
		updateAddressBar(fragment, model.url);
		updateNavigationButtons();
	}

	public final void notifyTabUrlChanged(BrowserTabFragment fragment, String url) {
		if (fragment == currentFragment) {
			updateAddressBar(fragment, url);
		}
	}

	public final void updateAddressBar(BrowserTabFragment fragment, String url) {
		if (url == null || url.equals("about:blank") || url.contains("barolo404")) url = "";
		mAddressBar.setText(url, false);
	}

	public final void onPageLoaded() {
		mProgressBar.clearAnimation();
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Page titles and visits feed the address-bar suggestions, so they are read again.
	 */
	public final void updateTabTitles() {
		mAddressBar.setAdapter(new BrowserSuggestionAdapter(this, UrlRepo.getUrlEntries()));
	}

	public final void updateTabViews() {
		mTabCount.setText(tabCount > 99 ? ":)" : Integer.toString(tabCount));
	}

	public final void updateToolbar() {
		mToolbar.setVisibility(View.VISIBLE);
		mFindContainer.setVisibility(View.GONE);
		updateTabViews();
	}

	public final void updateMenu() {
		boolean hasPage = currentFragment != null && !openTabsShown;
		for (int id : new int[]{R.id.browser_menu_find, R.id.browser_menu_insert}) {
			View item = menuPopup.getContentView().findViewById(id);
			item.setEnabled(hasPage);
			item.setAlpha(hasPage ? 1.0f : 0.5f);
		}
		updateNavigationButtons();
	}

	public final void updateNavigationButtons() {
		if (currentFragment != null) currentFragment.updateNavigationButtons();
	}

	public final void updateFindCount(int active, int total) {
		if (active == -1 && total == -1) {
			mFindCounter.setText("");
		} else {
			mFindCounter.setText((total > 0 ? active + 1 : 0) + "/" + total);
		}
	}

	public final void setBackButtonsDisabled() {
		if (backButton != null) {
			backButton.setEnabled(false);
			backButton.setAlpha(0.5f);
		}
		mTabletGoBack.setEnabled(false);
		mTabletGoBack.setAlpha(0.5f);
	}

	public final void setForwardButtonsDisabled() {
		if (forwardButton != null) {
			forwardButton.setEnabled(false);
			forwardButton.setAlpha(0.5f);
		}
		mTabletGoForward.setEnabled(false);
		mTabletGoForward.setAlpha(0.5f);
	}

	/**
	 * True once the login form of url has been submitted (twice for a two-step login).
	 */
	public final boolean autoLoginSuccess(String url, boolean multiStep) {
		Integer clicks = autoLoginClicks.get(url);
		return clicks != null && clicks >= (multiStep ? 2 : 1);
	}

	public final void autoLoginCounter(String url) {
		Integer clicks = autoLoginClicks.get(url);
		autoLoginClicks.put(url, clicks == null ? 1 : clicks + 1);
	}

	public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		((ViewGroup) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRoot.setVisibility(View.GONE);
	}

	public final void hideCustomView() {
		if (customView == null) return;
		((ViewGroup) getWindow().getDecorView()).removeView(customView);
		mRoot.setVisibility(View.VISIBLE);
		customView = null;
		customViewCallback.onCustomViewHidden();
		customViewCallback = null;
	}

	private void showOpenTabs() {
		openTabsShown = true;
		if (menuPopup.isShowing()) menuPopup.dismiss();
		mTabHolder.setVisibility(View.GONE);
		mOpenTabsHolder.setVisibility(View.VISIBLE);
		mMenuToggle.setEnabled(false);
		mAddressBar.setVisibility(View.INVISIBLE);
		mAddressBar.setEnabled(false);
		mTabCount.setEnabled(false);
		if (actionButton != null) {
			actionButton.setEnabled(false);
			actionButton.setAlpha(0.5f);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.browser_open_tabs, openTabsFragment).commit();
	}

	private void hideOpenTabs() {
		openTabsShown = false;
		getSupportFragmentManager().beginTransaction().remove(openTabsFragment).commit();
		mOpenTabsHolder.setVisibility(View.GONE);
		mTabHolder.setVisibility(View.VISIBLE);
		mMenuToggle.setEnabled(true);
		mAddressBar.setVisibility(View.VISIBLE);
		mAddressBar.setEnabled(true);
		mTabCount.setEnabled(true);
		if (actionButton != null) {
			actionButton.setEnabled(true);
			actionButton.setAlpha(1.0F);
		}
	}

	@Override
	public void onBackPressed() {
		if (customView != null) {
			hideCustomView();
		} else if (openTabsShown) {
			hideOpenTabs();
			if (tabAdapter.tabs.isEmpty()) {
				openNewTab("", -1);
			} else {
				int position = Math.min(mTabHolder.getCurrentItem(), tabAdapter.tabs.size() - 1);
				mTabHolder.setCurrentItem(position, false);
				setActiveFragment((BrowserTabFragment) tabAdapter.instantiateItem(null, position));
			}
		} else if (mFindContainer.getVisibility() == View.VISIBLE) {
			onBrowserClick(mFindClose);
		} else if (currentFragment != null && currentFragment.goBackIfPossible()) {
			currentFragment.webView.goBack();
		} else {
			showCloseDialog();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!(v instanceof WebView)) return;
		WebView.HitTestResult result = ((WebView) v).getHitTestResult();
		final String url = result != null ? result.getExtra() : null;
		if (url == null || url.length() == 0) return;
		menu.add(R.string.browser_open_in_new_tab).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				openNewTab(url, -1);
				return true;
			}
		});
		menu.add(R.string.browser_copy_link).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(ClipData.newPlainText("text", url));
				Toast.makeText(BrowserActivity.this, R.string.clipboard_info, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	private void showCloseDialog() {
		new AlertDialog.Builder(this, R.style.AlertDialogCustom)
				.setTitle(R.string.browser_close_title)
				.setMessage(R.string.browser_close_msg)
				.setPositiveButton(R.string.browser_close_ok, new CloseConfirmListener(this))
				.setNegativeButton(R.string.cancel_str, new CloseCancelListener(this))
				.show();
	}

	/**
	 * The generator from the menu types the copied password into the page as well.
	 */
	private void showPasswordGenerator() {
		View view = getLayoutInflater().inflate(R.layout.dialog_password_generator, null);
		ProgressBar strength = view.findViewById(R.id.password_strength);
		AppCompatTextView passwordText = view.findViewById(R.id.password_generated);
		AppCompatSeekBar lengthBar = view.findViewById(R.id.password_length_seekbar);
		CustomAppCompatTextView lengthText = view.findViewById(R.id.password_length_text);
		SwitchCompat lowercase = view.findViewById(R.id.password_include_lowercase);
		SwitchCompat uppercase = view.findViewById(R.id.password_include_uppercase);
		SwitchCompat numbers = view.findViewById(R.id.password_include_numbers);
		SwitchCompat special = view.findViewById(R.id.password_include_special);

		lowercase.setChecked(prefs.getBoolean("PasswordLowercase", true));
		uppercase.setChecked(prefs.getBoolean("PasswordUppercase", true));
		numbers.setChecked(prefs.getBoolean("PasswordNumbers", true));
		special.setChecked(prefs.getBoolean("PasswordSpecial", true));
		lengthBar.setProgress(prefs.getInt("PasswordLength", 18));
		lengthText.setText(Integer.toString(lengthBar.getProgress()));

		RegenerateClickListener regenerate = new RegenerateClickListener(this, strength, passwordText);
		view.findViewById(R.id.password_generate_random).setOnClickListener(regenerate);
		lengthBar.setOnSeekBarChangeListener(new LengthSeekBarListener(this, lengthText, strength, passwordText, lowercase, uppercase, numbers, special));
		CharacterSwitchListener switches = new CharacterSwitchListener(this, strength, passwordText, lengthBar, lowercase, uppercase, numbers, special);
		for (SwitchCompat s : new SwitchCompat[]{lowercase, uppercase, numbers, special}) {
			s.setOnCheckedChangeListener(switches);
		}
		regenerate.onClick(null);

		passwordCallback = new PasswordCallback() {
			@Override
			public void onPasswordGenerated(String password) {
				if (currentFragment != null) currentFragment.injectDataInsertScript(password);
			}
		};

		new AlertDialog.Builder(this, R.style.AlertDialogCustom)
				.setView(view)
				.setPositiveButton(R.string.copy_str, new CopyPasswordListener(this))
				.setNegativeButton(R.string.cancel_str, new CancelPasswordListener(this))
				.show();
	}

	public final void updatePasswordPreview(ProgressBar strength, AppCompatTextView out, int len, boolean lower, boolean upper,
											boolean numbers, boolean special) {
		String password = Util.generatePassword(len, lower, upper, numbers, special, false);
		prefs.edit().putString("GeneratedPassword", password).apply();
		out.setText(password);
		int score = password.length() > 0 ? strengthChecker.measure(password).getScore() : 0;
		strength.setMax(5);
		strength.setProgress(1 + score);
		int[] colors = {Color.RED, Color.RED, Color.rgb(255, 152, 0), Color.rgb(139, 195, 74), Color.rgb(56, 142, 60)};
		if (strength.getProgressDrawable() != null) {
			strength.getProgressDrawable().setColorFilter(colors[score], PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The data insert panel: a searchable list of records, and a record's fields on the second
	 * page. A field tap copies its value and types it into the page.
	 */
	private void showDataInsert() {
		View view = getLayoutInflater().inflate(R.layout.browser_data_insert, null);
		detailFlipper = view.findViewById(R.id.di_flipper);
		detailContainer = view.findViewById(R.id.di_detail_container);
		RecyclerView records = view.findViewById(R.id.di_records);
		records.setLayoutManager(new LinearLayoutManager(this));
		dataInsertAdapter = new DataInsertRecordAdapter(this, (AppCompatTextView) view.findViewById(R.id.di_records_empty), records);
		records.setAdapter(dataInsertAdapter);
		((AppCompatEditText) view.findViewById(R.id.di_search)).addTextChangedListener(new SearchTextWatcher(this));
		view.findViewById(R.id.di_detail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailFlipper.setInAnimation(BrowserActivity.this, R.anim.in_from_right);
				detailFlipper.setOutAnimation(BrowserActivity.this, R.anim.out_to_left);
				detailFlipper.showPrevious();
			}
		});
		filterRecords("");

		navigationDropDown = new AlertDialog.Builder(this, R.style.AlertDialogCustom).setView(view).create();
		navigationDropDown.show();
	}

	final void filterRecords(String query) {
		if (dataInsertAdapter == null) return;
		dataInsertAdapter.clearRecords();
		List<LocalRecord> records = new ArrayList<>(LocalRecordRepo.getActiveRecords());
		new RecordSorter().sort(records);
		String lowerQuery = query.toLowerCase();
		for (LocalRecord record : records) {
			if (record.getTitleName().toLowerCase().contains(lowerQuery)) {
				dataInsertAdapter.addRecord(record);
			}
		}
	}

	final void showRecordFields(RecyclerView fields, AppCompatTextView empty, SparseArray recordFieldsById, List customFields,
								List<TypeField> typeFields, LocalRecord record) {
		DetailFieldsAdapter adapter = new DetailFieldsAdapter(this, navigationDropDown, typeFields, true, record, true, false);
		fields.setLayoutManager(new LinearLayoutManager(this));
		fields.setAdapter(adapter);
		boolean hasFields = false;
		for (int i = 0; i < recordFieldsById.size(); i++) {
			hasFields |= ((ParentField) recordFieldsById.valueAt(i)).value.length() > 0;
		}
		for (Object customField : customFields) {
			hasFields |= ((ParentField) customField).value.length() > 0;
		}
		empty.setVisibility(hasFields ? View.GONE : View.VISIBLE);
		fields.setVisibility(hasFields ? View.VISIBLE : View.GONE);
		fields.post(new FillFieldsRunnable(this, typeFields, recordFieldsById, adapter, customFields));
	}

	/**
	 * Sorts records by title.
	 */
	static final class RecordSorter {

		final void sort(List<LocalRecord> records) {
			Collections.sort(records, new Comparator() {
				public final int compare(Object o1, Object o2) {
					LocalRecord record = (LocalRecord) o1;
					LocalRecord otherRecord = (LocalRecord) o2;

					// Case-insensitive title order, lowering both titles with the default locale. A null title
					// throws.
					return record.getTitleName().toLowerCase().compareTo(otherRecord.getTitleName().toLowerCase());
				}
			});
		}
	}

	static final class CloseCancelListener implements DialogInterface.OnClickListener {

		final BrowserActivity activity;

		CloseCancelListener(BrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * Only dismisses the dialog. No state changes.
		 */
		public final void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static final class RegenerateClickListener implements View.OnClickListener {

		final BrowserActivity activity;
		final ProgressBar progressBar;
		final AppCompatTextView passwordText;

		RegenerateClickListener(BrowserActivity activity, ProgressBar progressBar, AppCompatTextView passwordText) {
			this.activity = activity;
			this.progressBar = progressBar;
			this.passwordText = passwordText;
		}

		/**
		 * Rebuilds the preview from saved preferences. With nothing stored yet, this means length 18
		 * with lowercase, uppercase, numbers and special characters all on.
		 */
		public final void onClick(View v) {
			int length = this.activity.prefs.getInt("PasswordLength", 18);
			boolean lowercase = this.activity.prefs.getBoolean("PasswordLowercase", true);
			boolean uppercase = this.activity.prefs.getBoolean("PasswordUppercase", true);
			boolean numbers = this.activity.prefs.getBoolean("PasswordNumbers", true);
			boolean special1 = this.activity.prefs.getBoolean("PasswordSpecial", true);

			this.activity.updatePasswordPreview(this.progressBar, this.passwordText, length, lowercase, uppercase, numbers, special1);
		}
	}

	/**
	 * Length slider for the password generator. Every change persists the new length and refreshes the
	 * preview.
	 */
	static final class LengthSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		final BrowserActivity activity;
		final CustomAppCompatTextView lengthText;
		final ProgressBar progressBar;
		final AppCompatTextView passwordText;
		final SwitchCompat lowercaseSwitch;
		final SwitchCompat uppercaseSwitch;
		final SwitchCompat numbersSwitch;
		final SwitchCompat specialSwitch;

		LengthSeekBarListener(BrowserActivity activity, CustomAppCompatTextView lengthText, ProgressBar progressBar, AppCompatTextView passwordText,
						  SwitchCompat lowercaseSwitch, SwitchCompat uppercaseSwitch, SwitchCompat numbersSwitch, SwitchCompat specialSwitch) {
			this.activity = activity;
			this.lengthText = lengthText;
			this.progressBar = progressBar;
			this.passwordText = passwordText;
			this.lowercaseSwitch = lowercaseSwitch;
			this.uppercaseSwitch = uppercaseSwitch;
			this.numbersSwitch = numbersSwitch;
			this.specialSwitch = specialSwitch;
		}

		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Saved under PasswordLength, the key the preview click reads. For example, moving to 24
			// stores 24 and shows "24". fromUser is not checked, so programmatic changes are saved as
			// well.
			this.activity.prefs.edit().putInt("PasswordLength", progress).apply();
			this.lengthText.setText(Integer.toString(progress));

			this.activity.updatePasswordPreview(this.progressBar, this.passwordText, progress, this.lowercaseSwitch.isChecked(),
								this.uppercaseSwitch.isChecked(), this.numbersSwitch.isChecked(), this.specialSwitch.isChecked());
		}

		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Character-class switches. Each change persists that switch and refreshes the preview.
	 */
	static final class CharacterSwitchListener implements CompoundButton.OnCheckedChangeListener {

		final BrowserActivity activity;
		final ProgressBar progressBar;
		final AppCompatTextView passwordText;
		final AppCompatSeekBar lengthBar;
		final SwitchCompat lowercaseSwitch;
		final SwitchCompat uppercaseSwitch;
		final SwitchCompat numbersSwitch;
		final SwitchCompat specialSwitch;

		CharacterSwitchListener(BrowserActivity activity, ProgressBar progressBar, AppCompatTextView passwordText,
						  AppCompatSeekBar lengthBar, SwitchCompat lowercaseSwitch, SwitchCompat uppercaseSwitch,
						  SwitchCompat numbersSwitch, SwitchCompat specialSwitch) {
			this.activity = activity;
			this.progressBar = progressBar;
			this.passwordText = passwordText;
			this.lengthBar = lengthBar;
			this.lowercaseSwitch = lowercaseSwitch;
			this.uppercaseSwitch = uppercaseSwitch;
			this.numbersSwitch = numbersSwitch;
			this.specialSwitch = specialSwitch;
		}

		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String key = "";

			// The switch id selects the preference key. These four keys are the ones read when the
			// preview is rebuilt from preferences.
			switch(buttonView.getId()) {
				case R.id.password_include_lowercase:
					key = "PasswordLowercase";
					break;
				case R.id.password_include_uppercase:
					key = "PasswordUppercase";
					break;
				case R.id.password_include_numbers:
					key = "PasswordNumbers";
					break;
				case R.id.password_include_special:
					key = "PasswordSpecial";
			}

			// apply() writes asynchronously, so the preview below reads the switches' live state, not
			// the stored values.
			this.activity.prefs.edit().putBoolean(key, isChecked).apply();

			// Length comes from the seek bar, not from the stored PasswordLength.
			this.activity.updatePasswordPreview(this.progressBar, this.passwordText, this.lengthBar.getProgress(),
							this.lowercaseSwitch.isChecked(), this.uppercaseSwitch.isChecked(),
							this.numbersSwitch.isChecked(), this.specialSwitch.isChecked());
		}
	}

	static final class CopyPasswordListener implements DialogInterface.OnClickListener {

		final BrowserActivity activity;

		CopyPasswordListener(BrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * Copies the stored generated password to the clipboard, then passes
		 * the same stored value to passwordCallback.
		 */
		public final void onClick(DialogInterface dialog, int which) {
			ClipData clip = ClipData.newPlainText("text", this.activity.prefs.getString("GeneratedPassword", ""));
			BaroloApplication.getInstance().getClipboardManager().setPrimaryClip(clip);
			Toast.makeText(this.activity, R.string.clipboard_info, Toast.LENGTH_SHORT).show();

			// The callback is optional. Without it, the password is only copied.
			if(this.activity.passwordCallback != null) {
				this.activity.passwordCallback.onPasswordGenerated(this.activity.prefs.getString("GeneratedPassword", ""));
			}

			dialog.dismiss();
		}
	}

	static final class CancelPasswordListener implements DialogInterface.OnClickListener {

		final BrowserActivity activity;

		CancelPasswordListener(BrowserActivity activity) {
			this.activity = activity;
		}

		public final void onClick(DialogInterface dialog, int which) {
			// Cancelling discards the generated password so it does not stay in preferences.
			this.activity.prefs.edit().remove("GeneratedPassword").apply();
			dialog.dismiss();
		}
	}

	/**
	 * Fills the detail adapter with typed fields in typeFields order, then custom fields, skipping any
	 * field whose value is empty.
	 */
	static final class FillFieldsRunnable implements Runnable {

		final BrowserActivity activity;
		final List typeFields;
		final SparseArray recordFieldsById;
		final DetailFieldsAdapter adapter;
		final List customFields;

		FillFieldsRunnable(BrowserActivity activity, List typeFields, SparseArray recordFieldsById, DetailFieldsAdapter adapter,
						   List customFields) {
			this.activity = activity;
			this.typeFields = typeFields;
			this.recordFieldsById = recordFieldsById;
			this.adapter = adapter;
			this.customFields = customFields;
		}

		public final void run() {
			Iterator typeFieldIterator = this.typeFields.iterator();

			while (typeFieldIterator.hasNext()) {
				TypeField typeField = (TypeField) typeFieldIterator.next();

				// Type field 5001 is never added from this loop.
				if (typeField.fieldId != 5001) {
					ParentField recordField = (RecordField) this.recordFieldsById.get(typeField.fieldId);

					// A type field with no matching record field, or with an empty value, is left out.
					if (recordField != null && recordField.value.length() > 0) {
						this.adapter.addField(recordField);
					}
				}
			}

			// Custom fields always come after all typed fields.
			for (Object customField : this.customFields) {
				ParentField customRecordField = (CustomRecordField) customField;

				if (customRecordField.value.length() > 0) {
					this.adapter.addField(customRecordField);
				}
			}
		}
	}

	static final class ClearAddressBarListener extends DrawableOnTouchListener {

		final BrowserActivity activity;

		ClearAddressBarListener(BrowserActivity activity, AppCompatAutoCompleteTextView view, DrawableOnTouchListener.Which which) {
			super(view, which);
			this.activity = activity;


		}

		@Override
		public final boolean onDrawableClick() {
			// Tapping the drawable empties the address bar.
			this.activity.mAddressBar.setText("");
			return false;
		}
	}

	static final class ShadowAnimatorListener implements Animator.AnimatorListener {

		final BrowserActivity activity;

		ShadowAnimatorListener(BrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * Shows the browser shadow. The other callbacks do nothing.
		 */
		public final void onAnimationStart(Animator animator) {
			this.activity.mBrowserShadow.setVisibility(View.VISIBLE);
		}

		public final void onAnimationEnd(Animator animator) {
		}

		public final void onAnimationCancel(Animator animator) {
		}

		public final void onAnimationRepeat(Animator animator) {
		}
	}

	/**
	 * Once the record's type loads, decrypts the record's shared data and shows its fields and icon.
	 */
	public static final class RecordTypeCallback implements ILocalTypeRepo.OnGetTypeByIdCallback {

		final BrowserActivity activity;
		final RecyclerView recyclerView;
		final AppCompatTextView textView;
		final LocalRecord record;
		final AppCompatImageView imageView;

		public RecordTypeCallback(BrowserActivity activity, RecyclerView recyclerView, AppCompatTextView textView, LocalRecord record,
								  AppCompatImageView imageView) {
			this.activity = activity;
			this.recyclerView = recyclerView;
			this.textView = textView;
			this.record = record;
			this.imageView = imageView;
		}

		@Override
		public final void onTypeLoaded(LocalType localType) {
			// A null type leaves all views untouched, and onTypeLoadFailed ignores failures too.
			if (localType != null) {
				try {
					// The same shared data is decrypted twice with the same prefix: once for typed
					// fields and once for custom fields.
					SparseArray recordFieldsById = new SparseArray();
					for (RecordField field : RecordUtil.parseRecordFields(RecordUtil.decrypt(this.record.getEncryptedData(), Util.getHeuristicsPrefix(this.activity)))) {
						recordFieldsById.put(field.fieldId, field);
					}
					List customFields = RecordUtil.parseCustomFields(RecordUtil.decrypt(this.record.getEncryptedData(), Util.getHeuristicsPrefix(this.activity)));

					this.activity.showRecordFields(this.recyclerView, this.textView, recordFieldsById, customFields, localType.getTypeFields(), this.record);
					Util.setRecordIcon(this.activity, this.record, localType, this.imageView, false, null);
				} catch(Exception e) {
					e.printStackTrace();
					this.recyclerView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public final void onTypeLoadFailed(String message) {
		}
	}

	static final class SearchTextWatcher implements TextWatcher {

		final BrowserActivity activity;

		SearchTextWatcher(BrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs the query on every change, with the whole current text rather than just the changed
		 * range.
		 */
		public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			String query = charSequence.toString();
			this.activity.filterRecords(query);
		}

		public final void afterTextChanged(Editable s) {
		}

		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	}

	static final class CloseConfirmListener implements DialogInterface.OnClickListener {

		final BrowserActivity activity;

		CloseConfirmListener(BrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * Deletes the screenshots folder only when external storage is mounted. Either way, the
		 * activity finishes with RESULT_OK.
		 */
		public final void onClick(DialogInterface dialog, int which) {
			if(Util.isExternalStorageAvailable()) {
				String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				Util.deleteRecursively(new File(folderPath + "/mSecure5/screenshots/"));
			}

			this.activity.setResult(RESULT_OK);
			this.activity.finish();
		}
	}

	public static final class PageStartedAnimationListener implements Animation.AnimationListener {

		final BrowserActivity activity;

		public PageStartedAnimationListener(BrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * Shows the progress bar as soon as the animation starts.
		 */
		public final void onAnimationStart(Animation animation) {
			this.activity.mProgressBar.setVisibility(View.VISIBLE);
		}

		public final void onAnimationEnd(Animation animation) {
		}

		public final void onAnimationRepeat(Animation animation) {
		}
	}
}
