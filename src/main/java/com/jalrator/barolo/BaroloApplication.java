/*
 * Sets up the process-wide services when the app starts and gives other classes one shared object
 * to reach them through. onCreate registers the cloud model classes, connects Parse to the
 * configured server, configures Realm with its migration, binds the bubble service, starts the
 * lock service and loads the per-user settings. Other code reaches prefs, appSettings and
 * bubblesManager through getInstance. The Blowfish cipher is kept in a static field and rebuilt
 * from the password hash stored in prefs. Because prefs is first assigned in onCreate, getBlowfish
 * and initSettings rely on onCreate having run.
 */
package com.jalrator.barolo;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.github.ajalt.reprint.core.Reprint;
import com.jalrator.barolo.authenticate.LockService;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.migration.BaroloRealmMigration;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.BaroloExceptionHandler;
import com.jalrator.barolo.util.Blowfish;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.apps.AppsFetch;
import com.jalrator.barolo.util.bubble.BubblesManager;
import com.jalrator.barolo.util.bubble.BubblesService;
import com.jalrator.barolo.util.helper.BackgroundManager;
import com.parse.Parse;
import net.hockeyapp.android.metrics.MetricsManager;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Locale;

public class BaroloApplication extends MultiDexApplication
{
	/**
	 * Assigned in onCreate. getInstance constructs a bare object only when onCreate has not yet
	 * run, and that object has no prefs or settings.
	 */
	private static BaroloApplication instance;
	public SharedPreferences prefs;
	public AppSettingModel appSettings;
	public BubblesManager bubblesManager;
	static final String className = BaroloApplication.class.getName();
	public static BaroloApplication getInstance()
	{
		if (instance == null)
        {
            instance = new BaroloApplication();
        }
		return instance;
	}

	private static Blowfish blowfish;

	/**
	 * Builds the cipher lazily, or again when recreate is true, from the hash stored under
	 * SHA256PASSWORD. If no hash is stored, the previous cipher is returned unchanged, and that
	 * may be null. It reads instance.prefs, so it needs onCreate to have run.
	 */
	public static Blowfish getBlowfish(boolean recreate)
	{
		if(blowfish == null || recreate)
		{
			String passwordHash = instance.prefs.getString("SHA256PASSWORD",null);
			if (passwordHash != null)
				setPassword(passwordHash);
		}
		return blowfish;
	}

	/**
	 * A null or empty key clears the cipher, so the next getBlowfish call rebuilds it from prefs.
	 */
	public static void setPassword(String key)
	{
		if(key != null && key.length()>0)
			blowfish = Util.createBlowfish(key);
		else
			blowfish = null;
	}

	private final long version = 5;

	public BaroloApplication()
	{
		debugMode = false;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	private ClipboardManager clipboardManager;
	private AppsFetch appsFetch;

	/**
	 * Looks up the system clipboard service once and reuses it for later calls.
	 */
	public final ClipboardManager getClipboardManager()
	{
		if(clipboardManager == null)
			clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboardManager;
	}

	public boolean debugMode ;


	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Must come first: initSettings, the user-name check and getBlowfish all read prefs.
		prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
		appsFetch = AppsFetch.getInstance(getApplicationContext());
		// The Parse SDK needs subclasses registered before initialize, so that fetched objects
		// come back as these typed classes.
		ParseObject.registerSubclass(Attachment.class);
		ParseObject.registerSubclass(Type.class);
		ParseObject.registerSubclass(Record.class);
		ParseObject.registerSubclass(Group.class);
		ParseObject.registerSubclass(CustomIcon.class);
		String serverUrl = Util.getServerUrl(getApplicationContext());
		String appKey = Util.getAppId(getApplicationContext());
		LogUtil.logDebug(serverUrl);

		Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
				.applicationId(appKey)
				.server(serverUrl)
				.build()
		);

		ParseUser.enableRevocableSessionInBackground();
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(final ParseException e) {
				if (e != null) {
					LogUtil.logDebug(e.getMessage());
				}
			}
		});

		// New objects are not publicly readable by default, and passing true also gives the
		// current user access to each object it saves.
		final ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(false);
		ParseACL.setDefaultACL(defaultACL, true);

		//initialize Realm
		Realm.init(this);

		// Schema version 5 together with BaroloRealmMigration upgrades databases stored by older
		// versions. This has to be the default configuration before any Realm.getDefaultInstance
		// call, such as ParentActivity.saveTypes.
		RealmConfiguration config = new RealmConfiguration.Builder()
				.schemaVersion(5)
				.migration(new BaroloRealmMigration())
				.build();

		Realm.setDefaultConfiguration(config);
		
		BackgroundManager.getInstance(getInstance());


		Reprint.initialize(this);

		BubblesManager.Builder builder = new BubblesManager.Builder(this);
		BubblesManager.setLayoutRes(builder.manager);
		bubblesManager = builder.manager;
		// BIND_AUTO_CREATE starts the bubble service if it is not running and keeps it bound
		// through the manager's own connection.
		bubblesManager.context.bindService(new Intent(bubblesManager.context, BubblesService.class), bubblesManager.connection, Context.BIND_AUTO_CREATE);


		// A user name is generated once, on first launch. It keys the settings that initSettings
		// loads, so it must be stored before that call.
		if (!prefs.contains("CURRENT_USERNAME"))
		{
			prefs.edit().putString("CURRENT_USERNAME", Util.generateUserName()).apply();
		}

		initSettings();
		// The instanceof check keeps an existing handler of this type from being replaced. Crash
		// logs go to a folder on external storage.
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof BaroloExceptionHandler == false)
			Thread.setDefaultUncaughtExceptionHandler(new BaroloExceptionHandler(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/logs/"));

		// Any exception from starting the lock service is swallowed, so startup continues without
		// it.
		try
		{
			startService(new Intent(this, LockService.class));
		}
		catch (Exception ignored)
		{
		}

		MetricsManager.register(this);

		// The browser screen is enabled only for a logged-in user whose account type is not FREE.
		if (ParseUser.getCurrentUser() != null && AppSettingModel.getAccountType() != Constants.ACCOUNT_TYPE.FREE)
			setBrowserEnabled(true);
		else
			setBrowserEnabled(false);
	}

	/**
	 * Loads the settings keyed by CURRENT_USERNAME, using "DEFAULT" when it is absent. The first
	 * time, it writes defaults: the system locale, an auto-lock delay of 5, fingerprint off and so
	 * on. Settings that already exist but have no locale get Locale.US. A RuntimeException is only
	 * logged and can leave appSettings null, which SecureActivity checks for.
	 */
	public final void initSettings()
	{

		String[] orientation = getResources().getStringArray(R.array.screen_orientation);

		try
		{
			String key = prefs.getString("CURRENT_USERNAME", "DEFAULT");
			appSettings = AppSettingModel.getInstance(getApplicationContext(), key);
			if (!AppSettingModel.isExists())
			{
				Locale systemLocaleCode = getSystemLocale();
				AppSettingModel.setLocale(systemLocaleCode);
				AppSettingModel.markExists();
				// This takes the second entry of the screen_orientation array, so the array needs
				// at least two entries.
				AppSettingModel.setScreenOrientation(orientation[1]);
				AppSettingModel.setAppsAutoFill(false);
				AppSettingModel.setAutoLockDelay(5);
				AppSettingModel.setSelfDestructAttempt(0);
				AppSettingModel.setHideSensitiveData(true);
				AppSettingModel.setRecentAppsMenu(false);
				AppSettingModel.setFingerPrintEnabled(false);
				AppSettingModel.setShowInNotifications(false);
				AppSettingModel.setBrowserAutoSubmit(true);
				AppSettingModel.setCrashLogging(true);
			} else {
				if(AppSettingModel.getLocale() == null)
				{
					AppSettingModel.setLocale(Locale.US);
				}

			}
		}
		catch (RuntimeException e)
		{
			LogUtil.logDebug(e.getMessage());
		}
	}

	/**
	 * From API 24 it takes the first entry of the user's locale list. Older versions use the
	 * single deprecated locale field.
	 */
	public final Locale getSystemLocale() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			return getResources().getConfiguration().getLocales().get(0);
		} else{
			//noinspection deprecation
			return getResources().getConfiguration().locale;
		}
	}

	public final void setBrowserEnabled(boolean enabled)
	{
		// The component name is built as the package name followed by ".browser.BrowserActivity".
		// DONT_KILL_APP keeps the running process alive when the state changes.
		getPackageManager()
			.setComponentEnabledSetting(new ComponentName(getPackageName(), getPackageName()+".browser.BrowserActivity"),
					(enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
					PackageManager.DONT_KILL_APP);

	}

}
