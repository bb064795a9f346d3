package com.km.fattenface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

/**
 * Loads the photo, keeps the step images as temp files (index 0 is the unchanged photo, 1 to 3 the
 * steps), bulges an image and saves the shown step to the gallery.
 */
public class UtilBulge {
	private static String 					TAG = "KM";

	/**
	 * The face points are found on this bitmap and drawn on the one from getBitmapFromUri, so for
	 * the same bounds both must be decoded the same way.
	 */
	public static Bitmap getBitmapFromUriNoScale(Context context, Uri uri, int width, int height) {
		return getBitmapFromUri(context, uri, width, height);
	}

	/**
	 * Decodes the image to fit within width x height, keeping its aspect ratio and never enlarging
	 * it. Null when the Uri cannot be opened or decoded.
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri, int width, int height) {
		Bitmap b;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			b = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "getBitmapFromUri(): " + e);
			return null;
		}
		if (b == null)
			return null;
		float scale = Math.min(1f, Math.min((float) width / b.getWidth(), (float) height / b.getHeight()));
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
				Math.max(1, Math.round(b.getHeight() * scale)), true);
	}

	private static File getTempFile(Context context, int index) {
		File folder = new File(context.getCacheDir(), "bulge");
		folder.mkdirs();
		return new File(folder, "fatten" + index + ".png");
	}

	public static void saveTempBitmapToDisk(Context context, Bitmap bitmap, int index) {
		try {
			FileOutputStream out = new FileOutputStream(getTempFile(context, index));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveTempBitmapToDisk(): " + e);
		}
	}

	/** The path of that index's temp file, or null when there is none. */
	public static String getSavedFatten(Context context, int index) {
		File file = getTempFile(context, index);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public static void destroyFolder(Context context) {
		for (File file : getTempFile(context, 0).getParentFile().listFiles()) {
			file.delete();
		}
	}

	/**
	 * Each pixel closer than radius to (x, y) takes its colour from a point on the same line nearer
	 * the centre, so the area looks inflated. The pull is strength at the centre and fades to
	 * nothing at the radius; a source point outside the image leaves the pixel as it was.
	 */
	public static Bitmap computeBulgeImage(Bitmap src, int x, int y, int radius, float strength) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int py = 0; py < h; py++) {
			for (int px = 0; px < w; px++) {
				int i = py * w + px;
				int dx = px - x;
				int dy = py - y;
				double d = Math.sqrt((double) dx * dx + (double) dy * dy);
				out[i] = in[i];
				if (d < radius) {
					double fade = 1 - d / radius;
					double pull = 1 - strength * fade * fade;
					int sx = x + (int) (dx * pull);
					int sy = y + (int) (dy * pull);
					if (sx >= 0 && sx < w && sy >= 0 && sy < h)
						out[i] = in[sy * w + sx];
				}
			}
		}
		return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Copies the image at path to a new file in the public Pictures folder, in a folder named after
	 * the app, and asks the media scanner to add it to the gallery.
	 */
	public static void saveCurrentImageToDisk(Context context, String path) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				context.getString(R.string.app_name));
		folder.mkdirs();
		try {
			File file = File.createTempFile("fatten_", ".png", folder);
			FileOutputStream out = new FileOutputStream(file);
			BitmapFactory.decodeFile(path).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
			Toast.makeText(context, R.string.image_saved, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e(TAG, "saveCurrentImageToDisk(): " + e);
		}
	}
}
