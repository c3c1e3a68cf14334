package jp.co.velbemex.android.agediary.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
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
	 * Draws the view as it is shown now and returns the picture as JPEG bytes.
	 * 
	 * @param activity the screen showing the view
	 * @param view the view to capture, usually the window's decor view
	 * @return the JPEG data
	 */
	public byte[] Launch(Activity activity, View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	/**
	 * Writes the data to the file at path. An existing file is replaced.
	 */
	public void writeDataFile(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
