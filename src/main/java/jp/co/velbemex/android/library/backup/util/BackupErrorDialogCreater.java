/*
 * Builds a non-cancelable alert dialog for errors on the backup and restore screens. It is titled
 * with the app name and shows a message chosen from an error id. Pressing OK dismisses the dialog
 * and finishes the calling activity, so the error always ends that screen.
 */
package jp.co.velbemex.android.library.backup.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import jp.co.velbemex.backuplibrary.R;

/**
 * バックアップ、リストア終了画面でエラーが発生した際のダイアログを作成する
 * 
 */
public class BackupErrorDialogCreater {
	
	private static final String TAG = "BackupErrorDialogCreater";

	/**
	 * エラーID
	 */
	public static class ErrorId {
		/**
		 * These ids serve as task results and dialog ids; the backup task reports success as -1,
		 * which none of these values equals.
		 */
		public static final int NETWORK_NOTHING = 1;
		public static final int FAILED_DRIVE_UPLOAD = 2;
		public static final int DRIVE_STORAGE_MAX = 3;	
		public static final int TMP_STORAGE_MAX = 4;
		public static final int RESTORE_OTHER = 5;
		public static final int RESTORE_DRIVE = 6;
	}

	public static Dialog onCreateDialog(final Activity activity, int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getErrorMessage(id));
		// With no cancel path, OK is the only way out, which guarantees the activity gets
		// finished.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.finish();
			}
		});
		return builder.create();
	}
	
	/**
	 * Maps an error id to its string resource; any id not listed leaves the result at 0.
	 */
	private static int getErrorMessage(int errId) {
		int errMsg = 0;
		switch(errId) {
		case ErrorId.NETWORK_NOTHING:
			errMsg = R.string.backup_error_msg_network;
			break;
		case ErrorId.FAILED_DRIVE_UPLOAD:
			errMsg = R.string.backup_error_failed_drive_upload;
			break;
		case ErrorId.DRIVE_STORAGE_MAX:
			errMsg = R.string.backup_error_drive_storage_max;
			break;
		case ErrorId.TMP_STORAGE_MAX:
			errMsg = R.string.backup_error_tmp_storage_max;
			break;
		case ErrorId.RESTORE_OTHER:
			errMsg = R.string.restore_error_other;
			break;
		case ErrorId.RESTORE_DRIVE:
			errMsg = R.string.restore_error_failed_drive;
			break;
		}
		return errMsg;
	}
}
