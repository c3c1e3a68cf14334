/*
 * Base activity for the backup screens. It checks connectivity and shows error dialogs built by
 * BackupErrorDialogCreater through onCreateDialog. It also lets worker threads queue a dialog onto
 * the main thread.
 */
package jp.co.velbemex.android.library.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import jp.co.velbemex.android.library.backup.util.BackupErrorDialogCreater;

public class AbstractBackupParentActivity extends Activity {
	private static final String TAG = AbstractBackupParentActivity.class.getSimpleName();
	
	/**
	 * Created together with the activity, so work posted to it runs on the thread that built the
	 * activity.
	 */
	Handler uiHandler = new Handler();
	/**
	 * ネットワーク接続のチェック
	 * @param context
	 * @return　boolean
	 */
	public boolean isConnected(Context context){
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null){
			ret = cm.getActiveNetworkInfo().isConnected();
		}
		// Every false result also shows the NETWORK_NOTHING dialog, so callers need not report the
		// missing network themselves.
		if(!ret){
			showDialog(BackupErrorDialogCreater.ErrorId.NETWORK_NOTHING);
		}

		return ret;
	}
	
	/**
	 * Lets a background thread request a dialog, because showDialog itself then runs on the
	 * handler's thread.
	 */
	public void postShowDialog(final int dialogId) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(dialogId);
			}
		});
	}
	
	protected Dialog onCreateDialog(int id) {
		return BackupErrorDialogCreater.onCreateDialog(this, id);
	}
	
}
