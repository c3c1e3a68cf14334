package jp.co.velbemex.android.agediary.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen capture for the share menu: draws a view into a bitmap, encodes it as JPEG and writes
 * it to a file.
 */
public class SnapShot {

	private static final int JPEG_QUALITY = 90;

	/**
	 * Path of the external storage (the SD card), with no trailing slash.
	 */
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Draws the view as it is shown now and returns the picture as JPEG bytes. A view that has
	 * not been laid out yet is captured at the size of the activity's display.
	 * 
	 * @param activity the screen showing the view
	 * @param view the view to capture, usually the window's decor view
	 * @return the JPEG data
	 */
	public byte[] Launch(Activity activity, View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			width = Math.max(1, metrics.widthPixels);
			height = Math.max(1, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	/**
	 * Writes the data to the file at path, making its parent folders when they are missing.
	 * An existing file is replaced.
	 */
	public void writeDataFile(String path, byte[] data) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot make folder " + parent);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
