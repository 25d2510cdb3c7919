package com.jalrator.barolo.util;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

public final class Util {

	private Util() {
	}

	// -- members below --

	/** The 40-character check marker: every writer and checker of the key marker uses this one text. */
	public static final String COPYRIGHT_MARKER = "Copyright (c) 2008 by Example Corp      ";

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

	private static File getKeyDirectory() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/key");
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

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static String readTextFile(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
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
}
