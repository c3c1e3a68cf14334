/*
 * An AsyncTask holding no state, whose doInBackground returns null without doing any work.
 */
package jp.co.velbemex.android.library.backup.util;

import android.os.AsyncTask;

/**
 * クラウドリストア実行クラス
 * 
 */
public class CloudRestoreTask extends AsyncTask<Integer, Integer, Integer> {

	@SuppressWarnings("unused")
	private final static String TAG = "CloudRestoreTask";
	
	public CloudRestoreTask(){
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		return null;
	}
}
