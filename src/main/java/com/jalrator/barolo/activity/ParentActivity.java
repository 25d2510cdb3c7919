/*
 * Base for the app's screens. On every resume it forces phones to portrait, shows a
 * half-transparent overlay label in builds that are neither beta nor Play, and checks the language
 * of a logged-in user. When the system language differs from the stored locale, it rebuilds the
 * default types and groups in Realm from the localized JSON resource, saves the new locale and
 * restarts at Launcher. The orientation receiver and the overlay label are added in onResume and
 * removed in onPause, so each resume adds them again.
 */
package com.jalrator.barolo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.welcome.Launcher;
import com.parse.ParseUser;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentActivity extends AppCompatActivity {

	static {
		// Runs once, when the class loads, so that vector drawables from resources work on every
		// screen.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private WindowManager windowManager;
	private TextView debugLabel;

	@Override
	protected void onResume()
	{
		super.onResume();
		if(orientationReceiver != null)
			registerReceiver(orientationReceiver, new IntentFilter("com.jalrator.barolo.action.SCREEN_ORIENTATION_CHANGE"));
		updateOrientation();

		if (!getResources().getBoolean(R.bool.is_beta) && !getResources().getBoolean(R.bool.is_play))
		{
			// On API 23 and later the overlay needs the draw-over-apps permission, and without it
			// the label is skipped. Its flags stop it from taking focus or touches.
			if (windowManager != null && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays( this)))
			{
				debugLabel = new TextView(this);
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				params.format = PixelFormat.TRANSPARENT;
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				params.alpha = 0.5f;

				int padding = getResources().getDimensionPixelSize(R.dimen.pad4);
				debugLabel.setPadding(padding, padding, padding, padding);
				debugLabel.setTextSize(10);
				debugLabel.setTextColor(getResources().getColor(R.color.redColor));
				debugLabel.setText(getString(R.string.debug_version_str));
				debugLabel.setBackground(null);
				windowManager.addView(debugLabel, params);
			}
		}

		// Example: if the system language is not in Constants.languageCodes, Locale.US is used. If
		// the stored locale is French, "en" differs from "fr", so the data is rebuilt in English,
		// the locale is saved and the app restarts. currentLocale must not be null, and
		// initSettings sets it.
		if (ParseUser.getCurrentUser() != null)
		{
			Locale systemLocale = BaroloApplication.getInstance().getSystemLocale();

			Locale currentLocale = AppSettingModel.getLocale();

			if(!Arrays.asList(Constants.languageCodes).contains(systemLocale.getLanguage()))
			{
				systemLocale = Locale.US;
			}

			if (!systemLocale.getLanguage().equals(currentLocale.getLanguage()))
			{
				saveTypes(systemLocale);
				saveGroups(systemLocale);

				AppSettingModel.setLocale(systemLocale);

				// Finishes every activity in this task, and overridePendingTransition(0,0)
				// suppresses the closing animation.
				finishAffinity();
				overridePendingTransition(0,0);

				Intent intent = new Intent(this, Launcher.class);
				intent.putExtra("LOCALE_CHANGED", true);
				startActivity(intent);
			}
		}

	}

	/**
	 * All type updates run in one transaction, so they are committed together. The instance is
	 * closed afterwards.
	 */
	private void saveTypes(Locale locale) {
		List<Type> types = buildTypes(locale);
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		for (Type type : types) {
			LocalTypeRepo.updateTypeFields(realm, type);
		}
		realm.commitTransaction();
		realm.close();
	}

	private void saveGroups(Locale locale) {
		List<Group> groups =buildGroups(locale);
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		for (Group group : groups) {
			LocalGroupRepo.updateGroup(realm, group);
		}
		realm.commitTransaction();
		realm.close();
	}

	/**
	 * Reads "groupsList". On a JSON error it returns the groups parsed before the failure.
	 */
	private List<Group> buildGroups(Locale locale)
	{
		String typesJson = loadTypesJson(locale);

		List<Group> groups = new ArrayList<>();

		try {
			JSONObject jsonObj = new JSONObject(typesJson);
			JSONArray groupArray = jsonObj.getJSONArray("groupsList");

			for (int i = 0; i < groupArray.length(); i++) {
				JSONObject groupObj = groupArray.getJSONObject(i);

				Group group = new Group();
				group.setItemState(Constants.ITEM_STATES.ACTIVE);
				group.put("user", ParseUser.getCurrentUser());
				group.setItemId(groupObj.getInt("ID"));
				group.put("name", groupObj.getString("name"));
				group.setIconName(groupObj.getString("icon"));

				groups.add(group);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groups;
	}

	private List<Type> buildTypes(Locale locale)
	{
		String typesJson = loadTypesJson(locale);

		List<Type> types = new ArrayList<>();

		try {
			JSONObject jsonObj = new JSONObject(typesJson);
			JSONArray typesArray = jsonObj.getJSONArray("typesList");

			for (int i = 0; i < typesArray.length(); i++) {
				JSONObject typeObj = typesArray.getJSONObject(i);
				// The type with ID 1 is never rebuilt from the resource.
				if (typeObj.getInt("ID") == 1)
					continue;
				Type type = new Type();
				type.setItemState(Constants.ITEM_STATES.ACTIVE);
				type.put("user", ParseUser.getCurrentUser());
				type.setItemId(typeObj.getInt("ID"));
				type.put("pluralName", typeObj.getString("pluralName"));
				type.put("singularName", typeObj.getString("name"));
				type.setIconName(typeObj.getString("icon"));
				// Getting fields for type
				JSONArray typeFields = typeObj.getJSONArray("fields");
				ArrayList<TypeField> typeArrayList = new ArrayList<>();
				for (int j = 0; j < typeFields.length(); j++) {
					JSONObject fieldObj = typeFields.getJSONObject(j);

					TypeField field = new TypeField();
					field.fieldId = fieldObj.getInt("ID");
					field.name = fieldObj.getString("name");
					field.show = fieldObj.getBoolean("show");
					// placeHolderText is optional. When it is missing, the field keeps TypeField's
					// default label.
					String label = null;
					try
					{
						label = fieldObj.getString("placeHolderText");
					} catch (JSONException ignored){}

					if (label != null)
						field.label = label;

					int fieldType = fieldObj.getInt("type");
					// Any type code above Unknown's value becomes Unknown. Smaller codes pass
					// through unchanged.
					if (fieldType > Constants.FIELD_TYPE.Unknown.value)
						fieldType = Constants.FIELD_TYPE.Unknown.value;

					field.type = fieldType;
					typeArrayList.add(field);


				}
				type.setTypeFields(typeArrayList);

				types.add(type);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return types;
	}

	/**
	 * Resolves the types string resource as it reads in the given locale, whatever the activity's
	 * current locale is. The same JSON holds both typesList and groupsList.
	 */
	private String loadTypesJson(Locale locale)
	{
		Configuration conf=new Configuration();
		conf.setLocale(locale);

		return createConfigurationContext(conf).getResources().getString(R.string.types);
	}

	@Override
	protected void onPause()
	{
		if(orientationReceiver != null)
			unregisterReceiver(orientationReceiver);
		// The label is removed only if onResume actually added it.
		if (windowManager != null && debugLabel != null)
		{
			windowManager.removeView(debugLabel);
			debugLabel = null;
		}
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	private BroadcastReceiver orientationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reacts only to the orientation-change action and reapplies the same rule as
			// onResume.
			if (intent.getAction().equals("com.jalrator.barolo.action.SCREEN_ORIENTATION_CHANGE"))
			{
				updateOrientation();
			}
		}
	};

	private void updateOrientation()
	{
		// Phones are locked to portrait, while tablets follow the sensor in every orientation.
		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

	}
}
