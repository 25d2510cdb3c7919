package com.jalrator.barolo.util;

import android.animation.ArgbEvaluator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.activity.BuyActivity;
import com.jalrator.barolo.localdb.model.LocalGroup;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.model.LocalType;
import com.jalrator.barolo.localdb.repo.LocalTypeRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.records.model.Icon;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.util.premium.BuyPremiumDialogFragment;
import com.parse.ParseInstallation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInUpAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.AlphaSatColorMatrixEvaluator;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import io.realm.DynamicRealmObject;

import org.json.JSONArray;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.pm.ShortcutInfo;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import com.jalrator.barolo.authenticate.LockActivity;
import com.jalrator.barolo.backup.BackupService;
import com.jalrator.barolo.browser.model.RecordLoginModel;
import com.jalrator.barolo.cloud.receiver.CloudSyncAlarmReceiver;
import com.jalrator.barolo.dropbox.DropboxSyncAlartmReceiver;
import com.jalrator.barolo.groups.model.Group;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.model.LocalIcon;
import com.jalrator.barolo.localdb.repo.LocalGroupRepo;
import com.jalrator.barolo.localdb.repo.LocalIconRepo;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.model.cloud.Record;
import com.jalrator.barolo.types.model.Type;
import com.jalrator.barolo.util.helper.SaveFavIconTask;
import com.jalrator.barolo.util.premium.IabException;
import com.jalrator.barolo.util.premium.IabHelper;
import com.jalrator.barolo.util.premium.IabResult;
import com.jalrator.barolo.util.premium.Purchase;
import com.jalrator.barolo.wifi.WifiSyncAlarmReceiver;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import io.realm.Realm;
import java.util.function.BiConsumer;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/** The 40-character check marker: every writer and checker of the key marker uses this one text. */
	public static final String COPYRIGHT_MARKER = "Copyright (c) 2008 by Example Corp      ";

	// ---- Preferences and account state ----

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SimpleDateFormat CLOUD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ");

	/**
	 * Account type from the current ParseUser: any paidLevel above 0 is Pro, otherwise the 30-day
	 * trial from trialStartDate; a missing or unreadable trial date gives FREE.
	 */
	public static Constants.ACCOUNT_TYPE getAccountType() {
		ParseUser user = ParseUser.getCurrentUser();
		if (user.has("paidLevel") && user.getInt("paidLevel") > 0)
			return Constants.ACCOUNT_TYPE.Pro;
		try {
			Date trialStart = CLOUD_DATE_FORMAT.parse(user.getString("trialStartDate"));
			return 30 - daysBetween(trialStart, new Date()) > 0 ? Constants.ACCOUNT_TYPE.TRIAL : Constants.ACCOUNT_TYPE.FREE;
		} catch (Exception e) {
			return Constants.ACCOUNT_TYPE.FREE;
		}
	}

	/**
	 * Stores the account type (which also switches the browser on or off); a FREE account keeps
	 * no sync mode.
	 */
	public static void applyAccountType(Constants.ACCOUNT_TYPE type, Context context) {
		AppSettingModel.setAccountType(type);
		// A free account keeps no Dropbox link (unlinking calls Dropbox, so not on this thread)
		if (type == Constants.ACCOUNT_TYPE.FREE && AppSettingModel.getSyncSetting() == Constants.SYNC_SETTING.DROPBOX_SYNC)
			new Thread(new UnlinkDropboxRunnable()).start();
		if (type == Constants.ACCOUNT_TYPE.FREE && AppSettingModel.getSyncSetting() != Constants.SYNC_SETTING.NO_SYNC)
			AppSettingModel.setSyncSetting(Constants.SYNC_SETTING.NO_SYNC);
	}

	/** Trial and Pro accounts have every feature; FREE has none of the Pro features. */
	public static boolean isPaidAccount() {
		return AppSettingModel.getAccountType() != Constants.ACCOUNT_TYPE.FREE;
	}

	/** Whether the apps auto-fill accessibility service is switched on in the system settings. */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		String service = new ComponentName(context.getPackageName(), "com.jalrator.barolo.records.service.AppsAutoFillService").flattenToString();
		return services != null && services.contains(service);
	}

	/** Keeps the login password, Blowfish-encrypted under a key of its own, for a later re-login. */
	public static void storeSecureValue(String value) {
		SharedPreferences prefs = BaroloApplication.getInstance().prefs;
		String key = prefs.getString("SECURE_VALUE_KEY", null);
		if (key == null) {
			key = generatePassword(32, true, true, true, false, false);
			prefs.edit().putString("SECURE_VALUE_KEY", key).apply();
		}
		prefs.edit().putString("SECURE_VALUE", Blowfish.encode(createBlowfish(key).encrypt(value.getBytes()))).apply();
	}

	/** The value storeSecureValue kept, or null when none is stored. */
	public static String loadSecureValue() {
		SharedPreferences prefs = BaroloApplication.getInstance().prefs;
		String key = prefs.getString("SECURE_VALUE_KEY", null), value = prefs.getString("SECURE_VALUE", null);
		if (key == null || value == null)
			return null;
		return Blowfish.bytesToString(createBlowfish(key).decrypt(Blowfish.decode(value.getBytes())));
	}

	/** Random name for the local settings owner (CURRENT_USERNAME) before anyone signs in. */
	public static String generateUserName() {
		return UUID.randomUUID().toString();
	}

	public static String getServerUrl(Context context) {
		return context.getString(R.string.parse_server_url);
	}

	public static String getAppId(Context context) {
		return context.getString(R.string.parse_app_id);
	}

	/** Copies the settings file of oldUsername to the current CURRENT_USERNAME and switches to it. */
	public static void copyAppSettings(Context context, String oldUsername) {
		String username = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("CURRENT_USERNAME", "DEFAULT");
		if (username.equals(oldUsername))
			return;
		SharedPreferences.Editor target = context.getSharedPreferences("APP_SETTINGS_ " + username, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, ?> entry : context.getSharedPreferences("APP_SETTINGS_ " + oldUsername, Context.MODE_PRIVATE).getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) target.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) target.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Long) target.putLong(entry.getKey(), (Long) value);
			else if (value instanceof Float) target.putFloat(entry.getKey(), (Float) value);
			else if (value instanceof String) target.putString(entry.getKey(), (String) value);
		}
		target.apply();
		AppSettingModel.getInstance(context.getApplicationContext(), username);
	}

	/** Whole days from start to end. */
	public static int daysBetween(Date start, Date end) {
		return (int) TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
	}

	/** Points the installation at the signed-in user, so pushes for that user reach this device. */
	public static void linkInstallationUser() {
		if (ParseUser.getCurrentUser() == null)
			return;
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("user", ParseUser.getCurrentUser());
		installation.saveInBackground();
	}

	/** The "All" entry of the group filter: group id 0 selects every group. */
	public static LocalGroup createLocalGroup(String name) {
		LocalGroup group = new LocalGroup();
		group.setItemId(0);
		group.setName(name);
		return group;
	}

	/** The sync methods offered by the first-run picker: cloud, Wi-Fi, Dropbox and none. */
	public static List<MainActivity.SyncOption> getSyncOptions() {
		Context context = BaroloApplication.getInstance();
		String[] titles = context.getResources().getStringArray(R.array.sync_options_strings);
		String[] descriptions = context.getResources().getStringArray(R.array.sync_options_desc);
		List<MainActivity.SyncOption> options = new ArrayList<>();
		options.add(new MainActivity.SyncOption(titles[0], descriptions[0], R.drawable.cloud_outline, Constants.SYNC_SETTING.CLOUD_SYNC));
		options.add(new MainActivity.SyncOption(titles[1], descriptions[1], R.drawable.wi_fi, Constants.SYNC_SETTING.WIFI_SYNC));
		options.add(new MainActivity.SyncOption(titles[2], descriptions[2], R.drawable.dropbox, Constants.SYNC_SETTING.DROPBOX_SYNC));
		options.add(new MainActivity.SyncOption(titles[3], descriptions[3], 0, Constants.SYNC_SETTING.NO_SYNC));
		return options;
	}

	// ---- Keys and crypto ----

	/**
	 * The local data key is the account's 46-character remote password (kept Blowfish-encrypted
	 * under the master password hash as _REMOTE_PASSWORD), split 30/8/rest like AES256Native's
	 * remote keys. Null while no key is stored.
	 */
	private static String heuristics(Context context) {
		String remote = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("_REMOTE_PASSWORD", null);
		Blowfish blowfish = BaroloApplication.getBlowfish(false);
		if (remote == null || blowfish == null)
			return null;
		String heuristics = Blowfish.bytesToString(blowfish.decrypt(Blowfish.decode(remote.getBytes())));
		return heuristics.length() < 38 ? null : heuristics;
	}

	public static String getHeuristicsPrefix(Context context) {
		String heuristics = heuristics(context);
		return heuristics == null ? null : heuristics.substring(0, 30);
	}

	public static String getHeuristicsMiddle(Context context) {
		String heuristics = heuristics(context);
		return heuristics == null ? null : heuristics.substring(30, 38);
	}

	public static String getHeuristicsSuffix(Context context) {
		String heuristics = heuristics(context);
		return heuristics == null ? null : heuristics.substring(38);
	}

	/** None without a key (an MSIM restore starts before its password is asked). */
	public static Blowfish createBlowfish(String key) {
		return key == null ? null : new Blowfish(key);
	}

	/**
	 * Before the lock screen: the cached cipher of the local keys is rebuilt from the stored
	 * password hash, so it is the one of the account now on this device (another account may have
	 * been signed in earlier in this process).
	 */
	public static void ensureHatVersion() {
		BaroloApplication.getBlowfish(true);
	}

	/** An MSIM backup's heuristic is the marker Blowfish-encrypted under the backup password. */
	public static boolean checkPassword(String heuristic, String backupPassword) {
		if (backupPassword == null)
			return false;
		byte[] decrypted = createBlowfish(backupPassword).decrypt(Blowfish.decode(heuristic.getBytes()));
		return COPYRIGHT_MARKER.equals(Blowfish.bytesToString(decrypted));
	}

	/** The marker encrypted under the master password; stored as ENCRYPTION_KEY. */
	public static String encryptCopyrightMarker(String password) {
		return new String(AES256Native.encryptWithPassword(COPYRIGHT_MARKER.getBytes(), password));
	}

	/** The master password is right when ENCRYPTION_KEY decrypts with it to the marker. */
	public static boolean checkEncryptionKey(String password, Context context) {
		String stored = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("ENCRYPTION_KEY", null);
		return stored != null && COPYRIGHT_MARKER.equals(AES256Native.decryptWithPassword(stored.getBytes(), password));
	}

	/**
	 * The crib a local backup carries: the marker under the local data key, so a reader holding
	 * the same key decrypts it back to the marker. Empty when no key is stored.
	 */
	public static String decryptCopyrightMarker() {
		String key = getHeuristicsPrefix(BaroloApplication.getInstance());
		return key == null ? "" : new String(AES256Native.encrypt(COPYRIGHT_MARKER.getBytes(), key));
	}

	private static final String[] PASSWORD_SETS = {"abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "0123456789", "!@#$%^&*()-_=+[]{};:,.?/~"};

	/**
	 * Random password of the given length from the chosen character sets, with at least one
	 * character of each chosen set; noLookAlikes leaves out 0, O, 1, I and l (for keys a person
	 * may have to type). Empty when no set is chosen.
	 */
	public static String generatePassword(int length, boolean lowercase, boolean uppercase, boolean numbers, boolean special, boolean noLookAlikes) {
		boolean[] chosen = {lowercase, uppercase, numbers, special};
		StringBuilder pool = new StringBuilder();
		List<Character> chars = new ArrayList<>();
		for (int i = 0; i < PASSWORD_SETS.length; i++) {
			String set = noLookAlikes ? PASSWORD_SETS[i].replaceAll("[0O1Il]", "") : PASSWORD_SETS[i];
			if (!chosen[i])
				continue;
			pool.append(set);
			if (chars.size() < length)
				chars.add(set.charAt(RANDOM.nextInt(set.length())));
		}
		while (pool.length() > 0 && chars.size() < length)
			chars.add(pool.charAt(RANDOM.nextInt(pool.length())));
		Collections.shuffle(chars, RANDOM);
		StringBuilder password = new StringBuilder();
		for (char c : chars)
			password.append(c);
		return password.toString();
	}

	/** New positive id for a record, field or icon file. */
	public static int generateUniqueId() {
		return 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
	}


	// ---- Local database ----

	/** Stamps now as the last local data change; the Wi-Fi and Dropbox syncs read it. */
	public static void updateLocalChangeDates() {
		String now = CLOUD_DATE_FORMAT.format(new Date());
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
				.putString("wifiLastLocalChangeDate", now)
				.putString("dropboxLastLocalChangeDate", now)
				.apply();
	}

	/** A record changed from the list: the change dates move and a sync runs; a deletion is also backed up. */
	public static void markDataChanged(Context context, boolean deleted) {
		updateLocalChangeDates();
		if (deleted)
			scheduleBackup(context, true);
		startSync(context, false, false);
	}

	/** Fades the view out, then removes it from the layout. */
	public static void hideView(final View view, final Animator.AnimatorListener listener) {
		view.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				if (listener != null)
					listener.onAnimationEnd(animation);
			}
		});
	}

	/** Forgets the last local data change (a new account's data has not changed since its setup). */
	public static void clearLocalChangeDates() {
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
				.remove("wifiLastLocalChangeDate")
				.remove("dropboxLastLocalChangeDate")
				.apply();
	}

	/**
	 * A record's search text (title, note, field values, custom field names and values, one a
	 * line), encrypted with the key like the record data; a search decrypts it and looks inside.
	 */
	public static String buildSearchIndex(String title, String note, List<RecordField> fields, List<CustomRecordField> customFields, String key) {
		StringBuilder text = new StringBuilder();
		if (title != null)
			text.append(title).append('\n');
		if (note != null)
			text.append(note).append('\n');
		if (fields != null)
			for (RecordField field : fields)
				text.append(field.value).append('\n');
		if (customFields != null)
			for (CustomRecordField field : customFields)
				text.append(field.name).append(' ').append(field.value).append('\n');
		return new String(AES256Native.encrypt(text.toString().getBytes(), key));
	}

	/** A record's summary: title, attachments and fields, kept encrypted like the search text. */
	public static String buildSummary(String title, String attachments, List<RecordField> fields, List<CustomRecordField> customFields, String key) {
		return buildSearchIndex(title, attachments, fields, customFields, key);
	}

	/** The fields a LocalType row holds as JSON, read during a Realm migration; null for no row. */
	public static List<TypeField> parseTypeFields(DynamicRealmObject localType) {
		if (localType == null)
			return null;
		List<TypeField> fields = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(localType.getString("typeFields"));
			for (int i = 0; i < array.length(); i++) {
				TypeField field = TypeField.fromJson(array.getJSONObject(i));
				if (field != null)
					fields.add(field);
			}
		} catch (Exception e) {
			LogUtil.logVerbose(e.getMessage());
		}
		return fields;
	}

	public static void deleteFileIfOlder(String path, Date date) {
		File file = new File(path);
		if (file.exists() && file.lastModified() < date.getTime())
			file.delete();
	}

	/** The url without its http:// or https:// prefix. */
	public static String stripProtocol(String url) {
		return url.replaceFirst("^(?i)https?://", "");
	}


	// ---- Dialogs and UI ----

	/**
	 * Builds (does not show) a dialog; null texts and listeners leave out the title or the
	 * negative button. htmlMessage renders the message as HTML.
	 */
	public static AlertDialog createAlertDialog(Context context, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean cancelable, boolean htmlMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(htmlMessage ? Html.fromHtml(message) : message)
				.setPositiveButton(positiveText, positive)
				.setCancelable(cancelable);
		if (title != null)
			builder.setTitle(title);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, negative);
		return builder.create();
	}

	/**
	 * "Pro feature" dialog; on a screen that can sell the licence (BuyActivity) it offers the
	 * upgrade sheet.
	 */
	public static void showProFeatureWarning(final Context context, Constants.Pro_Feature feature, boolean cancelable) {
		String name = context.getResources().getStringArray(R.array.pro_feature_names)[feature.ordinal()];
		String message = String.format(context.getString(R.string.pro_feature_msg), name);
		if (context instanceof BuyActivity) {
			createAlertDialog(context, context.getString(R.string.pro_feature_title), message, context.getString(R.string.upgrade_str),
					context.getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new BuyPremiumDialogFragment().show(((BuyActivity) context).getSupportFragmentManager(), "BuyPremiumDialog");
						}
					}, null, cancelable, false).show();
		} else {
			createAlertDialog(context, context.getString(R.string.pro_feature_title), message, context.getString(R.string.ok_str),
					null, null, null, cancelable, false).show();
		}
	}

	/** Shows a non-cancelable spinner dialog with the message. */
	public static ProgressDialog showLoading(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static void hideLoading(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		view.requestFocus();
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Sets the view's right and bottom margins (the gaps of a grid cell). */
	public static void setViewMargins(View view, int right, int bottom) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.rightMargin = right;
		params.bottomMargin = bottom;
		view.setLayoutParams(params);
	}

	/** Fades the text colour from its current value to color. */
	public static void animateTextColor(final TextView view, int color) {
		ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), view.getCurrentTextColor(), color);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTextColor((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/** Item animator of the given kind whose add and remove animations last duration ms. */
	public static BaseItemAnimator createAnimator(Constants.ANIMATOR_TYPES type, long duration) {
		BaseItemAnimator animator;
		switch (type) {
			case SCALE_IN_UP:
				animator = new ScaleInUpAnimator();
				break;
			case FADE_IN_DOWN:
				animator = new FadeInDownAnimator();
				break;
			default:
				animator = new FadeInUpAnimator();
				break;
		}
		animator.setAddDuration(duration);
		animator.setRemoveDuration(duration);
		return animator;
	}

	/** Flips the view over its horizontal axis and swaps the text at the half-way point. */
	public static void setTextWithFlip(final TextView view, final String text) {
		view.animate().rotationX(90).setDuration(150).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
				view.setRotationX(-90);
				view.animate().rotationX(0).setDuration(150).start();
			}
		}).start();
	}

	/** Opens this app's page in the system settings (after a permission was denied). */
	public static void openAppSettings() {
		Context context = BaroloApplication.getInstance();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}


	// ---- Files ----

	/** The app's folder on external storage, as the icon paths name it. */
	private static File externalAppDir() {
		return new File(Icon.getExternalIconPath("x")).getParentFile().getParentFile();
	}


	public static void deleteFile(String path) {
		if (path != null && new File(path).exists())
			new File(path).delete();
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readFileBytes(String path) {
		try (InputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readFileContents(File file) {
		return readFileBytes(file.getPath());
	}

	/** An attachment or thumbnail file decrypted with the local key, or null when it cannot be read. */
	public static byte[] readAndDecryptFile(String path, String key) {
		byte[] data = readFileBytes(path);
		return data == null ? null : AES256Native.decryptRaw(data, key);
	}

	/** The bitmap turned clockwise by degrees (a camera picture into display orientation). */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Writes a received file into the custom icons folder (isIcon) or the attachments folder. */
	public static void saveFileBytes(byte[] data, String fileName, boolean isIcon) {
		Context context = BaroloApplication.getInstance();
		File file = new File(isIcon ? CustomIcon.getFilePath(context, fileName) : Attachment.getAttachmentPath(context, fileName));
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The last segment of a path. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}


	public static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** png, jpg and jpeg names are images (any letter case). */
	public static boolean isImageName(String name) {
		if (name == null)
			return false;
		String extension = getFileExtension(name);
		return extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg");
	}

	/** "x.jpg" gives "x.png"; a name that is no image gives null. */
	public static String toPngName(String name) {
		return isImageName(name) ? stripExtension(name) + ".png" : null;
	}

	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}

	/** Creates the app's folders on external storage once the permission is granted. */
	public static void ensureStorageDirs() {
		new File(Icon.getExternalIconPath("x")).getParentFile().mkdirs();
		new File(externalAppDir(), "backups").mkdirs();
	}

	// ---- Network ----

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) BaroloApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isWifiEnabled() {
		WifiManager manager = (WifiManager) BaroloApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager != null && manager.isWifiEnabled();
	}

	// ---- Icons ----

	/**
	 * Shows a record's icon: the app's own icon for packageName, else the record's favicon
	 * ("fav_" name), custom image or drawable name, else its type's icon. fade lets Picasso fade
	 * the image in.
	 */
	public static void setRecordIcon(Context context, LocalRecord record, LocalType type, ImageView view, boolean fade, String packageName) {
		if (packageName != null) {
			try {
				view.setImageDrawable(context.getPackageManager().getApplicationIcon(packageName));
				return;
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		String iconName = record == null ? null : record.getIconName();
		String path = null;
		if (iconName != null && iconName.startsWith("fav_"))
			path = Icon.getExternalIconPath(iconName);
		else if (isImageName(iconName))
			path = Icon.getCustomIconPath(iconName, context);
		if (fileExists(path)) {
			RequestCreator request = Picasso.with(context).load(new File(path));
			if (!fade)
				request.noFade();
			request.into(view);
		} else if (iconName != null && iconName.length() > 0 && path == null) {
			setIconByName(context, iconName, view);
		} else {
			setIconByName(context, type == null ? null : type.getIconName(), view);
		}
	}

	/** A custom image file when the name is an image name, else the drawable of that name. */
	public static void setIconByName(Context context, String iconName, ImageView view) {
		String path = Icon.getCustomIconPath(iconName, context);
		if (isImageName(iconName) && fileExists(path)) {
			Picasso.with(context).load(new File(path)).into(view);
			return;
		}
		int id = iconName == null ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		view.setImageResource(id != 0 ? id : R.drawable.unknown);
	}

	public static boolean drawableExists(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName()) != 0;
	}

	/** Vector icon for an attachment by its file type. */
	@DrawableRes
	public static int getFileIcon(String fileName) {
		if (getFileExtension(fileName).equals("pdf"))
			return R.drawable.file_pdf;
		return isImageName(fileName) ? R.drawable.file_image : R.drawable.file_document;
	}

	// ---- Notifications ----

	private static final int NOTIFICATION_ID = 1;

	/** The ongoing notification that opens the app (setting "show in notification bar"). */
	public static void showNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel("barolo", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "barolo")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification_text))
				.setOngoing(true);
		if (launch != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags));
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Screen height in pixels. */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	// -- account key (qr/) --

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/** True when some activity can handle the intent (callers also name it canHandleIntent). */
	public static boolean isIntentHandled(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Lower-case extension of a file path, "" when it has none. */
	public static String getFileExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
	}

	/** One-button dialog for an error or help text. */
	public static Dialog createHelpDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok_str, listener)
				.create();
	}

	/** Fades the image in from transparent grey to full colour. */
	public static void animateGrayscale(final BitmapDrawable drawable) {
		final AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(1500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ColorMatrix matrix = (ColorMatrix) evaluator.evaluate(animation.getAnimatedFraction(), null, null);
				drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
			}
		});
		animator.start();
	}

	/** The key images' folder, in the app's own storage, where other apps can't read them. */
	public static File getKeyDirectory() {
		return new File(BaroloApplication.getInstance().getFilesDir(), "key");
	}

	/** Deletes the key images written by requestPdfKey. */
	public static void clearKeyDirectory() {
		File[] files = getKeyDirectory().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static String getAesRemotePassword(Context context) {
		return context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("AES_REMOTE_PASSWORD", null);
	}

	/**
	 * Hands out the account key (the AES remote password): e-mails it through the cloud function
	 * when email is set (keyChanged tells that it replaces an older key), and writes its QR image
	 * to the key folder as <username>_key.png when saveQr is set.
	 */
	public static void requestPdfKey(final String aesRemotePassword, final boolean email, final boolean keyChanged, final boolean saveQr) {
		final ParseUser user = ParseUser.getCurrentUser();
		if (aesRemotePassword == null || user == null) {
			return;
		}
		if (email) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("key", aesRemotePassword);
			params.put("keyChanged", keyChanged);
			ParseCloud.callFunctionInBackground("requestPdfKey", params);
		}
		if (saveQr) {
			final String username = user.getUsername();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BitMatrix matrix = new QRCodeWriter().encode(aesRemotePassword, BarcodeFormat.QR_CODE, 400, 400);
						int width = matrix.getWidth();
						int height = matrix.getHeight();
						int[] pixels = new int[width * height];
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
							}
						}
						Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
						File dir = getKeyDirectory();
						dir.mkdirs();
						// Written aside and renamed, so readers never see half a file
						File temp = new File(dir, username + "_key.tmp");
						OutputStream out = new FileOutputStream(temp);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						temp.renameTo(new File(dir, username + "_key.png"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Number of non-empty password fields in a record's decrypted data: typed fields whose type
	 * field is a Password, and custom Password fields. A null type counts custom fields only.
	 */
	public static int countPasswordFields(String decrypted, LocalType type) {
		int count = 0;
		if (type != null) {
			for (RecordField field : LocalRecord.RecordUtil.parseRecordFields(decrypted)) {
				for (TypeField typeField : type.getTypeFields()) {
					if (typeField.fieldId == field.fieldId && typeField.type == Constants.FIELD_TYPE.Password.value
							&& field.value != null && field.value.length() > 0) {
						count++;
					}
				}
			}
		}
		for (CustomRecordField field : LocalRecord.RecordUtil.parseCustomFields(decrypted)) {
			if (field.type == Constants.FIELD_TYPE.Password.value && field.value != null && field.value.length() > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A login field of the record, decrypted, or null: the app name is field 5000 and the login URL
	 * field 5001 (type 17); the username, password and URL are the first filled field of that field
	 * type, looked up in the record's type, else among its custom fields.
	 */
	public static String getLocalLoginField(Context context, LocalRecord record, Constants.LOGIN_FIELD_TYPE fieldType) {
		String decrypted = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), getHeuristicsPrefix(context));
		int fixedId = fieldType == Constants.LOGIN_FIELD_TYPE.APPNAME ? 5000 : fieldType == Constants.LOGIN_FIELD_TYPE.LOGIN_URL ? 5001 : -1;
		Constants.FIELD_TYPE wanted = fieldType == Constants.LOGIN_FIELD_TYPE.USERNAME ? Constants.FIELD_TYPE.Username
				: fieldType == Constants.LOGIN_FIELD_TYPE.PASSWORD ? Constants.FIELD_TYPE.Password : Constants.FIELD_TYPE.URL;
		LocalType type = LocalTypeRepo.fetchType(record.getTypeId());
		for (RecordField field : LocalRecord.RecordUtil.parseRecordFields(decrypted)) {
			if (field.value == null || field.value.length() == 0)
				continue;
			if (fixedId != -1 || field.fieldId == 5000 || field.fieldId == 5001) {
				if (field.fieldId == fixedId)
					return field.value;
				continue;
			}
			for (TypeField typeField : type == null ? new ArrayList<TypeField>() : type.getTypeFields()) {
				if (typeField.fieldId == field.fieldId && typeField.type == wanted.value)
					return field.value;
			}
		}
		return fixedId != -1 ? null : getLocalCustomField(context, record, wanted);
	}

	/** Value of the record's first non-empty custom field of the given type, or null. */
	public static String getLocalCustomField(Context context, LocalRecord record, Constants.FIELD_TYPE fieldType) {
		String decrypted = LocalRecord.RecordUtil.decrypt(record.getEncryptedData(), getHeuristicsPrefix(context));
		for (CustomRecordField field : LocalRecord.RecordUtil.parseCustomFields(decrypted)) {
			if (field.type == fieldType.value && field.value != null && field.value.length() > 0) {
				return field.value;
			}
		}
		return null;
	}

	/**
	 * The change-password links by domain, {domain: {loginURL, changePasswordURL}}, from the asset
	 * login_urls.json; null when there is none.
	 */
	public static String getLoginUrlsJson(Context context) {
		try {
			return readText(context.getAssets().open("login_urls.json"));
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Host of the url, lower-case, without "www."; "" when there is none. */
	public static String getDomain(String url) {
		if (url == null) return "";
		String host = Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
		if (host == null) return "";
		host = host.toLowerCase();
		return host.startsWith("www.") ? host.substring(4) : host;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String readTextFile(String path) throws Exception {
		return readText(new FileInputStream(path));
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static boolean writeStringToFile(String text, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The app's Dropbox app key (R.string.dropbox_app_key), for Dropbox sign-in. */
	public static String getDropboxAppKey() {
		return BaroloApplication.getInstance().getString(R.string.dropbox_app_key);
	}

	// ---- Billing and launcher shortcuts (main screen) ----

	/** The store's licence key of the app, handed to IabHelper. */
	public static String getPublicKey() {
		return BaroloApplication.getInstance().getString(R.string.billing_public_key);
	}

	/**
	 * Consumes a Pro licence the store still lists as owned (bought but not yet applied) and
	 * records it on the account as paid level 2, as the purchase flow does.
	 */
	public static void consumePurchases(IabHelper iabHelper) {
		Purchase purchase;
		try {
			purchase = iabHelper.queryInventory().getPurchase("pro_license");
		} catch (IabException e) {
			LogUtil.logDebug(e.getMessage());
			return;
		}
		if (purchase == null)
			return;
		try {
			iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase consumed, IabResult result) {
					if (!result.isSuccess() || ParseUser.getCurrentUser() == null)
						return;
					ParseUser user = ParseUser.getCurrentUser();
					user.put("paidLevel", 2);
					user.put("purchasedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ssZ").format(new Date(consumed.purchaseTime)));
					user.saveInBackground();
				}
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
			LogUtil.logDebug(e.getMessage());
		}
	}

	/** Launcher shortcut that opens a new record of the given type, or null for a type not loaded. */
	@TargetApi(Build.VERSION_CODES.N_MR1)
	public static ShortcutInfo createShortcut(Context context, SparseArray<LocalType> types, int typeId) {
		LocalType type = types.get(typeId);
		if (type == null)
			return null;
		Intent intent = new Intent(context, NewRecordActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("RECORD_TYPE_TITLE", type.getSingularName());
		intent.putExtra("RECORD_TYPE_ID", type.getItemId());
		intent.putExtra("RECORD_DEFAULT_ICON_NAME", type.getIconName());
		int icon = type.getIconName() == null ? 0 : context.getResources().getIdentifier(type.getIconName(), "drawable", context.getPackageName());
		return new ShortcutInfo.Builder(context, "new_record_" + typeId)
				.setShortLabel(type.getSingularName())
				.setIcon(android.graphics.drawable.Icon.createWithResource(context, icon != 0 ? icon : R.drawable.unknown))
				.setIntent(intent)
				.build();
	}

	// ---- Browser ----

	/** The host part of a URL, or "" when it has none. */
	public static String getHost(String url) {
		if (url == null) return "";
		String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
		return host != null ? host : "";
	}

	public static String capitalize(String text) {
		if (text == null || text.length() == 0) return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * The logins for a site or app: the record recordId when it is among them, otherwise those whose
	 * URL or login URL has this domain (or a parent or sub domain of it), or whose app name is it.
	 */
	public static List<RecordLoginModel> findMatchingLogins(
			List<RecordLoginModel> logins, String domain, int recordId) {
		return findMatchingLogins(logins, domain, recordId, null);
	}

	/** As above; an app's logins also match by the package they were saved from. */
	public static List<RecordLoginModel> findMatchingLogins(
			List<RecordLoginModel> logins, String domain, int recordId, String packageName) {
		List<RecordLoginModel> matches = new ArrayList<>();
		if (logins == null || domain == null || domain.length() == 0) return matches;
		if (recordId != -1) {
			for (RecordLoginModel login : logins) {
				if (login.itemId == recordId) matches.add(login);
			}
			if (matches.size() > 0) return matches;
		}
		String wanted = domain.toLowerCase();
		for (RecordLoginModel login : logins) {
			boolean found = wanted.equalsIgnoreCase(login.appName) || (packageName != null && packageName.equals(login.packageName));
			for (String url : new String[]{login.url, login.loginUrl}) {
				if (url == null || url.equals("$$$")) continue;
				String recordDomain = getDomain(url);
				if (recordDomain.length() > 0 && (wanted.equals(recordDomain) || wanted.endsWith("." + recordDomain) || recordDomain.endsWith("." + wanted)))
					found = true;
			}
			if (found) matches.add(login);
		}
		return matches;
	}

	/** The record field with this fieldID, or null. */
	public static JSONObject findJsonField(JSONArray fields, int fieldId) throws JSONException {
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			if (field.optInt("fieldID", -1) == fieldId) return field;
		}
		return null;
	}

	/** Whether a link belongs to another app (one of Constants.externalSchemes). */
	public static boolean hasReservedPrefix(String url) {
		if (url == null) return false;
		for (String scheme : Constants.externalSchemes) {
			if (url.toLowerCase().startsWith(scheme)) return true;
		}
		return false;
	}

	/** Hands a download from a page to the system's download manager (into Downloads). */
	public static void downloadFile(Activity activity, String url) {
		if (activity == null || url == null) return;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	/** The label of an installed app, or null. */
	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// ---- Sync and backup ----

	/** Starts a sync run of the chosen sync method (none with NO_SYNC). */
	public static void startSync(Context context, boolean manual, boolean signIn) {
		Intent intent = new Intent();
		intent.putExtra("_type", "SYNC_UPLOAD");
		intent.putExtra("MANUAL_SYNC", manual);
		intent.putExtra("SYNC_SIGNIN", signIn);
		switch (AppSettingModel.getSyncSetting()) {
			case CLOUD_SYNC:
				com.jalrator.barolo.cloud.SyncService.startSync(context, intent);
				break;
			case DROPBOX_SYNC:
				com.jalrator.barolo.dropbox.SyncService.startSync(context, intent);
				break;
			case WIFI_SYNC:
				com.jalrator.barolo.wifi.SyncService.enqueueSync(context, intent);
				break;
			default:
				// no sync method: nothing runs, so a sign-in waiting for its sync goes on at once
				if (signIn)
					context.sendBroadcast(new Intent("com.jalrator.barolo.action.SYNC_DONE"));
				break;
		}
	}

	/** Asks BackupService for an automatic local backup (a service start without restore or migrate extras). */
	public static void scheduleBackup(Context context, boolean dataChanged) {
		context.startService(new Intent(context, BackupService.class));
	}

	/**
	 * Wipes the local data (records, types, groups, icons; attachment and icon files older than the
	 * date), the user's cloud objects, or both, and stamps the delete version.
	 */
	public static void deleteData(Context context, Date date, Constants.DELETE_VERSION version) throws ParseException {
		if (version != Constants.DELETE_VERSION.CLOUD) {
			LocalRecordRepo.deleteAttachmentFilesBefore(context, date);
			LocalIconRepo.deleteIconFilesOlderThan(context, date);
			LocalTypeRepo.deleteAllTypes();
			LocalGroupRepo.deleteAllGroups();
		}
		// the cloud side goes with the new cloudDeleteDate (the server deletes the user's synced objects)
		saveDeleteVersion(context, date, version);
	}

	/** When the data was last restored from a backup, on the Parse user (the other devices' syncs then start over). */
	public static void setLastRestoreDate(Date date) {
		try {
			ParseUser.getCurrentUser().put("lastRestoreDate", AppSettingModel.dateFormat.format(date));
			ParseUser.getCurrentUser().save();
		} catch (ParseException e) {
			LogUtil.logDebug(e.getMessage());
		}
	}

	/** The entry with ID 1 of the default types and groups (R.string.types). */
	private static JSONObject defaultItemJson(String list) throws JSONException {
		JSONArray items = new JSONObject(BaroloApplication.getInstance().getString(R.string.types)).getJSONArray(list);
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getInt("ID") == 1)
				return items.getJSONObject(i);
		throw new JSONException("no default item in " + list);
	}

	/** Group 1 as the default groups define it, for a restored backup that has none. */
	public static Group createDefaultGroup() {
		Group group = new Group();
		group.setItemState(Constants.ITEM_STATES.ACTIVE);
		group.put("user", ParseUser.getCurrentUser());
		group.setItemId(1);
		try {
			JSONObject json = defaultItemJson("groupsList");
			group.put("name", json.getString("name"));
			group.setIconName(json.getString("icon"));
		} catch (JSONException e) {
			LogUtil.logVerbose(e.getMessage());
		}
		return group;
	}

	/** Type 1 as the default types define it: the type that restored records of a dropped type move to. */
	public static Type createDefaultType() throws JSONException {
		JSONObject json = defaultItemJson("typesList");
		Type type = new Type();
		type.setItemState(Constants.ITEM_STATES.ACTIVE);
		type.put("user", ParseUser.getCurrentUser());
		type.setItemId(1);
		type.put("pluralName", json.getString("pluralName"));
		type.put("singularName", json.getString("name"));
		type.setIconName(json.getString("icon"));
		List<TypeField> fields = new ArrayList<>();
		JSONArray array = json.getJSONArray("fields");
		for (int i = 0; i < array.length(); i++) {
			TypeField field = new TypeField();
			field.fieldId = array.getJSONObject(i).getInt("ID");
			field.name = array.getJSONObject(i).getString("name");
			field.show = array.getJSONObject(i).getBoolean("show");
			field.type = array.getJSONObject(i).getInt("type");
			fields.add(field);
		}
		type.setTypeFields(fields);
		return type;
	}

	/** Name of the field with that id ("" when the list has none). */
	public static String getFieldName(List<TypeField> fields, int fieldId) {
		if (fields != null)
			for (TypeField field : fields)
				if (field.fieldId == fieldId)
					return field.name;
		return "";
	}

	/** A JPEG thumbnail (256 px at most) of the image, encrypted with the key; null when the bytes are no image. */
	public static byte[] encryptThumbnailBytes(byte[] data, String key) {
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (image == null) return null;
		float scale = 256f / Math.max(image.getWidth(), image.getHeight());
		Bitmap thumbnail = scale < 1 ? Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)),
				Math.max(1, (int) (image.getHeight() * scale)), true) : image;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
		return AES256Native.encryptRaw(jpeg.toByteArray(), key);
	}

	/** The encrypted thumbnail of an attachment file; null when it cannot be read or is no image. */
	public static byte[] encryptThumbnailFile(File file, String key) {
		byte[] data = readFileContents(file);
		return data == null ? null : encryptThumbnailBytes(data, key);
	}

	/** An old-version (MSIM) attachment file, Blowfish-decrypted with its key. */
	public static byte[] readAndDecryptBlowfishFile(String path, String key) {
		return createBlowfish(key).decrypt(readFileBytes(path));
	}

	/** Looks the favicon of the record's web address up in the cloud when none is saved yet. */
	public static void fetchFavIcon(Record record, Context context) {
		LocalType type = LocalTypeRepo.fetchType(record.getInt("typeID"));
		if (type == null || record.getString("encryptedData") == null)
			return;
		String data = LocalRecord.RecordUtil.decrypt(record.getString("encryptedData"), getHeuristicsPrefix(context));
		for (RecordField field : LocalRecord.RecordUtil.parseRecordFields(data))
			for (TypeField typeField : type.getTypeFields())
				if (typeField.fieldId == field.fieldId && typeField.type == Constants.FIELD_TYPE.URL.value && field.value != null && field.value.length() > 0) {
					requestFavIcon(context, field.value);
					return;
				}
	}

	/** Downloads again the favicon a record names ("fav_<name>.png") when its file is missing. */
	public static void restoreFavIcon(Record record, Context context) {
		String iconName = record.getIconName();
		if (iconName != null && iconName.startsWith("fav_") && !fileExists(Icon.getExternalIconPath(iconName)))
			requestFavIcon(context, stripExtension(iconName.substring(4)) + ".com");
	}

	/** Asks the cloud for the url's icon address and saves that icon (SaveFavIconTask), unless it is saved already. */
	private static void requestFavIcon(final Context context, final String url) {
		if (!isNetworkConnected(context) || getFavIconPath(url, context) != null)
			return;
		HashMap<String, String> params = new HashMap<>();
		params.put("url", url);
		ParseCloud.callFunctionInBackground("getUrlIcon", params, new FunctionCallback<String>() {
			@Override
			public void done(String result, ParseException e) {
				try {
					String icon = e == null ? new JSONObject(result).getString("icon") : "";
					if (icon.endsWith(".png"))
						new SaveFavIconTask(context, null, url).execute(icon);
				} catch (JSONException jsonException) {
					LogUtil.logDebug(jsonException.getMessage());
				}
			}
		});
	}

	/** Marks the record as just used, in the background, then syncs. */
	public static void syncRecordAsync(final LocalRecord record) {
		final int itemId = record.getItemId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocalRecordRepo.touchRecordModified(itemId);
				startSync(BaroloApplication.getInstance(), false, false);
			}
		}).start();
	}

	// ---- Records ----

	/** Folder of the downloaded favicons (the app's own files folder without external storage). */
	private static String getIconsDir(Context context) {
		return (isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().getAbsolutePath()
				: context.getFilesDir().getAbsolutePath()) + "/mSecure5/.icons/";
	}

	/** The favicon saved for the url (named as SaveFavIconTask names it), or null when there is none. */
	public static String getFavIconPath(String url, Context context) {
		String domain = getDomain(url);
		if (domain.length() == 0) return null;
		if (domain.contains(".")) domain = domain.split("\\.")[0];
		File file = new File(getIconsDir(context), domain + ".png");
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/** Saves the icon of an installed app as a PNG beside the favicons; its path, or null. */
	public static String saveAppIcon(Context context, String packageName) {
		try {
			Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
			int width = Math.max(icon.getIntrinsicWidth(), 1), height = Math.max(icon.getIntrinsicHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);
			File dir = new File(getIconsDir(context));
			dir.mkdirs();
			File file = new File(dir, packageName + ".png");
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			LogUtil.logDebug("saveAppIcon " + e.getMessage());
			return null;
		}
	}

	/** Writes a small encrypted JPEG of an image attachment to its thumbnail path. */
	public static void generateThumbnail(Attachment attachment, Context context) {
		try {
			String key = getHeuristicsPrefix(context);
			byte[] data = AES256Native.decryptRaw(readFileBytes(attachment.getAttachmentPath(context)), key);
			byte[] thumbnail = encryptThumbnailBytes(data, key);
			if (thumbnail == null) return;
			File file = new File(attachment.getThumbnailPath(context));
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(thumbnail);
			out.close();
		} catch (Exception e) {
			LogUtil.logDebug("generateThumbnail " + e.getMessage());
		}
	}

	/** Removes what is left on the device of a removed attachment: its file and its thumbnail. */
	public static void deleteAttachmentIfEnabled(Attachment attachment) {
		Context context = BaroloApplication.getInstance();
		if (fileExists(attachment.getAttachmentPath(context))) deleteFile(attachment.getAttachmentPath(context));
		if (fileExists(attachment.getThumbnailPath(context))) deleteFile(attachment.getThumbnailPath(context));
	}

	public static boolean isValidUrl(String url) {
		return url != null && Patterns.WEB_URL.matcher(url).matches();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		if (packageName == null) return false;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Constants.LOGIN_ASSIST getLoginAssist(int value) {
		return Constants.LOGIN_ASSIST.loginAssistFromValue(value);
	}

	/** The card number's digits in groups of four. */
	public static String formatCardNumber(String number) {
		if (number == null) return null;
		String digits = number.replaceAll("\\D", "");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0) out.append(' ');
			out.append(digits.charAt(i));
		}
		return out.toString();
	}

	// ---- Settings ----

	/** Header text of a settings category. */
	public static String formatCategoryTitle(String name) {
		return name.toUpperCase(Locale.getDefault());
	}

	/** Fades the full-screen loading layout in over the hidden action bar; returns the fade's duration in ms. */
	public static long showLoadingOverlay(View overlay, ActionBar actionBar) {
		long duration = 300;
		if (actionBar != null) actionBar.hide();
		overlay.setAlpha(0f);
		overlay.setVisibility(View.VISIBLE);
		overlay.animate().alpha(1f).setDuration(duration).start();
		return duration;
	}

	public static void hideLoadingOverlay(View overlay, ActionBar actionBar) {
		overlay.setVisibility(View.GONE);
		if (actionBar != null) actionBar.show();
	}

	/** A backup's kind by its file extension. */
	public static Constants.BACKUP_TYPE getBackupType(String path) {
		String name = path.toLowerCase(Locale.US);
		if (name.endsWith(".msim")) return Constants.BACKUP_TYPE.MSIM;
		if (name.endsWith(".msib")) return Constants.BACKUP_TYPE.MSIB;
		return Constants.BACKUP_TYPE.NONE;
	}

	/** Whether this app may draw over other apps (always so before API 23). */
	public static boolean canDrawOverlays(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	/** Opens the system page that grants this app the draw-over-other-apps permission. */
	public static void openOverlaySettings() {
		Context context = BaroloApplication.getInstance();
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Clears the built-in browser's cookies, web storage, saved form data and HTTP logins. */
	public static void clearWebData(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
		WebStorage.getInstance().deleteAllData();
		WebViewDatabase database = WebViewDatabase.getInstance(context);
		database.clearFormData();
		database.clearHttpAuthUsernamePassword();
	}

	/** The connected Wi-Fi network's name, or R.string.not_connected_str. */
	public static String getWifiSsid() {
		Context context = BaroloApplication.getInstance();
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!isWifiConnected() || manager == null || manager.getConnectionInfo() == null)
			return context.getString(R.string.not_connected_str);
		return manager.getConnectionInfo().getSSID().replace("\"", "");
	}

	/** The Wi-Fi sync desktop peer's address and port, from the settings wifi_sync_address and wifi_sync_port. */
	public static String getSyncIpAddress() {
		return BaroloApplication.getInstance().getString(R.string.wifi_sync_address);
	}

	public static int getSyncPort() {
		return BaroloApplication.getInstance().getResources().getInteger(R.integer.wifi_sync_port);
	}

	public static void clearLastWifiSyncDate() {
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().remove("lastWifiSyncDate").apply();
	}

	/** The local date of the last completed Wi-Fi sync (wifi/SyncService reads it). */
	public static void saveLastWifiSyncDate() {
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("lastWifiSyncDate", CLOUD_DATE_FORMAT.format(new Date())).apply();
	}

	/** Whether the attachment file of that name is in the attachments folder. */
	public static boolean attachmentExists(Context context, String fileName) {
		return fileExists(Attachment.getAttachmentPath(context, fileName));
	}

	/** The local date of the last completed Dropbox sync (dropbox/SyncService reads it). */
	public static void saveLastDropboxSyncDate() {
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("LAST_DROPBOX_SYNC_DATE", CLOUD_DATE_FORMAT.format(new Date())).apply();
	}

	public static void clearLastDropboxSyncDate() {
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().remove("LAST_DROPBOX_SYNC_DATE").apply();
	}

	public static void clearLastCloudUpdateDate() {
		BaroloApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().remove("lastCloudUpdateDate").apply();
	}

	// ---- App lifecycle (util/helper/BackgroundManager) ----

	private static PendingIntent lockAlarmIntent() {
		Context context = BaroloApplication.getInstance();
		return PendingIntent.getBroadcast(context, 0, new Intent(context, LockAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Leaving the app starts the auto-lock timer: LockAlarmReceiver fires after the chosen delay. */
	public static void onAppBackground() {
		int index = Math.min(AppSettingModel.getAutoLockDelay(), Constants.timeoutOptions.length - 1);
		AlarmManager alarmManager = (AlarmManager) BaroloApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Constants.timeoutOptions[index], lockAlarmIntent());
	}

	/** Coming back before the delay cancels the auto-lock timer. */
	public static void onAppForeground() {
		AlarmManager alarmManager = (AlarmManager) BaroloApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(lockAlarmIntent());
	}

	/** The lock screen asks for the password instead of a fingerprint while fingerprint unlock is off. */
	public static boolean loadAskForPassword() {
		return !AppSettingModel.isFingerPrintEnabled();
	}

	private static boolean secureScreen;
	private static boolean secureScreenWatched;

	/** Keeps every screen out of screenshots and the recent-apps preview while secure is true. */
	public static void applySecureFlag(boolean secure, boolean allScreens) {
		secureScreen = secure;
		if (!allScreens || secureScreenWatched)
			return;
		secureScreenWatched = true;
		BaroloApplication.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (secureScreen)
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				else
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}

			@Override public void onActivityCreated(Activity activity, Bundle state) { }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		});
	}

	// ---- Sync scheduling and the cloud sync (cloud/SyncService, BackupService) ----

	private static PendingIntent syncAlarmIntent(Constants.SYNC_SETTING setting) {
		Context context = BaroloApplication.getInstance();
		Class<?> receiver = setting == Constants.SYNC_SETTING.DROPBOX_SYNC
				? DropboxSyncAlartmReceiver.class
				: setting == Constants.SYNC_SETTING.WIFI_SYNC ? WifiSyncAlarmReceiver.class : CloudSyncAlarmReceiver.class;
		return PendingIntent.getBroadcast(context, setting.value, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Sets the alarm of an automatic sync for the mode after AppSettingModel.getAutoSyncDuration(). */
	public static void scheduleSync(Constants.SYNC_SETTING setting, boolean switchedOn) {
		AlarmManager alarmManager = (AlarmManager) BaroloApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AppSettingModel.getAutoSyncDuration(), syncAlarmIntent(setting));
	}

	public static void cancelSync(Constants.SYNC_SETTING setting) {
		AlarmManager alarmManager = (AlarmManager) BaroloApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(syncAlarmIntent(setting));
	}

	public static void cancelAllSyncs() {
		cancelSync(Constants.SYNC_SETTING.CLOUD_SYNC);
		cancelSync(Constants.SYNC_SETTING.DROPBOX_SYNC);
		cancelSync(Constants.SYNC_SETTING.WIFI_SYNC);
	}

	/**
	 * A sync's Parse error after the caller's own re-login: an invalid session means the password
	 * changed elsewhere, so the lock screen asks for a new login; any other error is reported to the
	 * screens with the SYNC broadcast.
	 */
	public static void handleParseError(Context context, ParseException e, Constants.SYNC_SETTING setting) {
		if (e.getCode() == ParseException.INVALID_SESSION_TOKEN || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
			context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putBoolean("CHANGE_PASSWORD_LOGIN_REQUIRED", true).apply();
			Intent intent = new Intent(context, LockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			return;
		}
		Intent intent = new Intent("com.jalrator.barolo.action.SYNC");
		intent.putExtra("SYNC_ERR_MSG", context.getResources().getStringArray(R.array.SYNC_ERRORS)[1]);
		context.sendBroadcast(intent);
	}

	private static <T extends ParseObject> List<T> findOwnChanges(ParseQuery<T> query, Date since) throws ParseException {
		query.whereEqualTo("user", ParseUser.getCurrentUser()).setLimit(1000);
		if (since != null)
			query.whereGreaterThan("updatedAt", since);
		return query.find();
	}

	/** Stores downloaded objects through the repo's store, in one transaction, and returns their ids. */
	private static <T extends ParseObject> List<Integer> storeDownloaded(List<T> objects, BiConsumer<Realm, List<T>> store) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		try {
			store.accept(realm, objects);
			realm.commitTransaction();
		} finally {
			realm.close();
		}
		List<Integer> ids = new ArrayList<>();
		for (T object : objects)
			ids.add(object.getInt("itemID"));
		return ids;
	}

	/** Stores the groups changed in the cloud since the date (all with null) and returns their ids. */
	public static List<Integer> downloadGroups(Date since) {
		try {
			return storeDownloaded(findOwnChanges(Group.newQuery(), since), LocalGroupRepo::saveAllGroupsIn);
		} catch (ParseException e) {
			LogUtil.logDebug(e.getMessage());
			return new ArrayList<>();
		}
	}

	public static List<Integer> downloadTypes(Date since) {
		try {
			return storeDownloaded(findOwnChanges(Type.createTypeQuery(), since), LocalTypeRepo::storeTypes);
		} catch (ParseException e) {
			LogUtil.logDebug(e.getMessage());
			return new ArrayList<>();
		}
	}

	/** Stores the records changed in the cloud since the date, with their attachment files, and returns their ids. */
	public static List<Integer> downloadRecords(Context context, Date since) {
		try {
			ParseQuery<Record> query = Record.queryAll();
			query.include("attachments");
			List<Record> records = findOwnChanges(query, since);
			for (Record record : records) {
				List<Attachment> attachments = record.getList("attachments");
				if (attachments == null)
					continue;
				for (Attachment attachment : attachments) {
					ParseFile file = attachment.getParseFile("attachmentFile");
					if (file != null && !fileExists(attachment.getAttachmentPath(context)))
						saveFileBytes(file.getData(), attachment.getAttachmentFileName(), false);
				}
			}
			return storeDownloaded(records, LocalRecordRepo::saveRecords);
		} catch (ParseException e) {
			LogUtil.logDebug(e.getMessage());
			return new ArrayList<>();
		}
	}

	/** Downloads the custom icons changed in the cloud since the date into the custom icon folder. */
	public static void syncDownloadIcons(Date since, Context context) {
		try {
			List<CustomIcon> icons = findOwnChanges(CustomIcon.queryAll(), since);
			for (CustomIcon icon : icons) {
				ParseFile file = icon.getParseFile("iconFile");
				if (file != null)
					saveFileBytes(file.getData(), icon.getFileName(), true);
			}
			storeDownloaded(icons, LocalIconRepo::saveAllIconsIn);
		} catch (ParseException e) {
			LogUtil.logDebug(e.getMessage());
		}
	}

	public static List<Group> getGroupsToUpload(Date since, List<Integer> skipIds) {
		List<Group> groups = new ArrayList<>();
		for (LocalGroup group : LocalGroupRepo.getGroupsModifiedSince(since))
			if (skipIds == null || !skipIds.contains(group.getItemId()))
				groups.add(group.toGroup());
		return groups;
	}

	public static List<Type> getTypesToUpload(Date since, List<Integer> skipIds) {
		List<Type> types = new ArrayList<>();
		for (LocalType type : LocalTypeRepo.getTypesModifiedSince(since))
			if (skipIds == null || !skipIds.contains(type.getItemId()))
				types.add(type.toType());
		return types;
	}

	/** The records changed since the date as Parse records, their attachment files uploaded first. */
	public static List<Record> getRecordsToUpload(Context context, Date since, List<Integer> skipIds) {
		List<Record> records = new ArrayList<>();
		for (LocalRecord local : LocalRecordRepo.getRecordsModifiedAfter(since)) {
			if (skipIds != null && skipIds.contains(local.getItemId()))
				continue;
			Record record = local.toRecord();
			if (record == null)
				continue;
			uploadAttachments(record.getList("attachments"), context);
			records.add(record);
		}
		return records;
	}

	/** Uploads the files of attachments that have none in the cloud yet. */
	public static void uploadAttachments(List<Object> attachments, Context context) {
		if (attachments == null)
			return;
		for (Object object : attachments) {
			Attachment attachment = (Attachment) object;
			if (attachment.getObjectId() != null || !fileExists(attachment.getAttachmentPath(context)))
				continue;
			try {
				ParseFile file = new ParseFile(attachment.getAttachmentFileName(), readFileBytes(attachment.getAttachmentPath(context)));
				file.save();
				attachment.put("attachmentFile", file);
			} catch (Exception e) {
				LogUtil.logDebug(e.getMessage());
			}
		}
	}

	/** The local custom icons that the cloud doesn't hold yet, with their files. */
	public static List<CustomIcon> getCustomIconsForCloud(Context context) {
		List<CustomIcon> icons = new ArrayList<>();
		for (LocalIcon local : LocalIconRepo.getAllIcons()) {
			String path = local.getFilePath(context);
			if ((local.getRemoteName() != null && !local.getRemoteName().equals("-1")) || !fileExists(path))
				continue;
			try {
				CustomIcon icon = new CustomIcon();
				icon.put("customIconFileName", local.getFileName());
				icon.put("user", ParseUser.getCurrentUser());
				ParseFile file = new ParseFile(local.getFileName(), readFileBytes(path));
				file.save();
				icon.put("iconFile", file);
				icons.add(icon);
			} catch (Exception e) {
				LogUtil.logDebug(e.getMessage());
			}
		}
		return icons;
	}

	/** After a batch is saved in the cloud, writes the objects' ids back to their local copies. */
	public static void updateObjectIds(List<ParseObject> saved, Realm realm) {
		realm.beginTransaction();
		for (ParseObject object : saved) {
			if (object instanceof Record) {
				LocalRecord record = realm.where(LocalRecord.class).equalTo("user", ParseUser.getCurrentUser().getObjectId()).equalTo("itemID", object.getInt("itemID")).findFirst();
				if (record == null)
					continue;
				record.setObjectId(object.getObjectId());
				record.setLastSyncDateNow();
				List<Attachment> attachments = object.getList("attachments");
				if (attachments != null && record.getAttachments() != null)
					for (Attachment attachment : attachments)
						for (LocalAttachment local : record.getAttachments())
							if (local.getAttachmentFileName().equals(attachment.getAttachmentFileName()))
								local.setObjectId(attachment.getObjectId());
			} else if (object instanceof Type) {
				LocalType type = realm.where(LocalType.class).equalTo("user", ParseUser.getCurrentUser().getObjectId()).equalTo("itemID", object.getInt("itemID")).findFirst();
				if (type != null)
					type.setObjectId(object.getObjectId());
			} else if (object instanceof Group) {
				LocalGroup group = realm.where(LocalGroup.class).equalTo("user", ParseUser.getCurrentUser().getObjectId()).equalTo("itemID", object.getInt("itemID")).findFirst();
				if (group != null)
					group.setObjectId(object.getObjectId());
			} else if (object instanceof CustomIcon) {
				LocalIcon icon = realm.where(LocalIcon.class).equalTo("customIconFileName", ((CustomIcon) object).getFileName()).findFirst();
				if (icon != null)
					icon.setRemoteName(object.getObjectId());
			}
		}
		realm.commitTransaction();
	}

	/** The account key held here (the remote password) opens the user's cloud heuristics to the marker. */
	public static boolean verifyRemotePassword() {
		String remote = heuristics(BaroloApplication.getInstance());
		String cloud = ParseUser.getCurrentUser().getString("heuristics");
		return remote != null && cloud != null && COPYRIGHT_MARKER.equals(AES256Native.decryptWithPassword(cloud.getBytes(), remote));
	}

	/** The local date of the last completed cloud sync (PREFS lastCloudUpdateDate). */
	public static void saveLastCloudUpdate(Context context) {
		context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("lastCloudUpdateDate", AppSettingModel.dateFormat.format(new Date())).apply();
	}

	/** The cloud-side date of the last upload, kept on the Parse user. */
	public static void setLastCloudUpdateDate(Date date) {
		try {
			ParseUser.getCurrentUser().put("lastCloudUpdateDate", AppSettingModel.dateFormat.format(date));
			ParseUser.getCurrentUser().save();
		} catch (ParseException e) {
			LogUtil.logDebug(e.getMessage());
		}
	}

	/** Stores when the data of the given side was deleted, on the Parse user and locally. */
	public static void saveDeleteVersion(Context context, Date date, Constants.DELETE_VERSION version) throws ParseException {
		String value = AppSettingModel.dateFormat.format(date);
		if (version != Constants.DELETE_VERSION.LOCAL) {
			ParseUser.getCurrentUser().put("cloudDeleteDate", value);
			ParseUser.getCurrentUser().save();
		}
		if (version != Constants.DELETE_VERSION.CLOUD)
			context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("localDeleteDate", value).apply();
	}

	/**
	 * Forgets the current user's cloud copy (leaving cloud sync, CLEAR_CLOUD): the local records,
	 * attachments, types, groups and icons stay and are marked "-1", not uploaded yet.
	 */
	public static void resetLocalDb() {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		for (LocalRecord record : realm.where(LocalRecord.class).equalTo("user", ParseUser.getCurrentUser().getObjectId()).findAll()) {
			record.setObjectId("-1");
			if (record.getAttachments() != null)
				for (LocalAttachment attachment : record.getAttachments())
					attachment.setObjectId("-1");
		}
		LocalTypeRepo.markTypesUnsynced(realm);
		LocalGroupRepo.markGroupsUnsynced(realm);
		LocalIconRepo.markIconsUnsynced(realm);
		realm.commitTransaction();
		realm.close();
	}

	/** A restore made elsewhere after this device's last sync replaces the local data: it is deleted here. */
	public static void deleteIfRemotelyRestored(Date restoreDate, Date lastSyncDate) {
		if (restoreDate == null || lastSyncDate == null || !restoreDate.after(lastSyncDate))
			return;
		Realm realm = Realm.getDefaultInstance();
		String user = ParseUser.getCurrentUser().getObjectId();
		realm.beginTransaction();
		realm.where(LocalRecord.class).equalTo("user", user).findAll().deleteAllFromRealm();
		realm.where(LocalType.class).equalTo("user", user).findAll().deleteAllFromRealm();
		realm.where(LocalGroup.class).equalTo("user", user).findAll().deleteAllFromRealm();
		realm.where(LocalIcon.class).equalTo("user", user).findAll().deleteAllFromRealm();
		realm.commitTransaction();
		realm.close();
	}
}
