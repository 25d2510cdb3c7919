/*
 * Decodes images from a content Uri or a byte array into Bitmaps subsampled by a power-of-two
 * factor, so no memory goes to pixels beyond a requested size. Each path decodes twice. A
 * bounds-only pass fills outWidth and outHeight, the sample size is derived from them, and then a
 * full pass decodes with that inSampleSize. For a Uri, readImageBounds and decodeUri each open
 * their own ContentResolver stream, because the first pass consumes its stream. Errors are printed
 * and give a null Bitmap rather than an exception.
 */
package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	public static Bitmap decodeScaledFromUri(Context context, Uri uri, int reqWidth,
                                             int reqHeight) {

		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options readBounds = readImageBounds(context, uri);
			final int originalWidth = readBounds.outWidth;
			final int originalHeight = readBounds.outHeight;

			int scale = 1;

			// Figure out how much to scale down by
			if (originalHeight > reqHeight || originalWidth > reqWidth) {
				int halfHeight = originalHeight / 2;
				int halfWidth = originalWidth / 2;

				// Example: a 4000x3000 image with a 1000x1000 request gives halves of 2000 and
				// 1500. Both are at least 1000, so scale becomes 2. Then 1000 and 750 fail the
				// test, so the decode uses 2 and yields 2000x1500.
				while ((halfHeight / scale) >= reqHeight && (halfWidth / scale) >= reqWidth) {
					scale *= 2;
				}
			}

			bitmap = decodeUri(context, uri, scale);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap decodeScaledBytes(byte[] bytes) {
		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// In bounds-only mode this call allocates no pixels and returns null; it only writes
			// the dimensions into options.
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

			// The limit for byte input is fixed at 1024x1024; callers cannot choose it.
			options.inSampleSize = computeInSampleSize(options, 1024, 1024);

			// Must be reset, or the second call would again return null with only the bounds
			// filled in.
			options.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private static BitmapFactory.Options readImageBounds(Context context, Uri uri) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// The Bitmap returned in bounds-only mode is null and ignored; only the fields of
			// options matter here.
			BitmapFactory.decodeStream(in, null, options);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if (null != in) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return options;
	}

	public static int computeInSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {

		final int originalHeight = options.outHeight;
		final int originalWidth = options.outWidth;
		int inSampleSize = 1;

		// An image already within both limits keeps 1, so this never upscales.
		if (originalHeight > reqHeight || originalWidth > reqWidth) {

			final int halfHeight = originalHeight / 2;
			final int halfWidth = originalWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	private static Bitmap decodeUri(Context context, Uri uri, int scale) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;

		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (null != in) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
