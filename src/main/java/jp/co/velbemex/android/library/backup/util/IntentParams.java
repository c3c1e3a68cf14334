/*
 * Defines the string keys for Intent extras passed between screens, one for the backup file name
 * and one for the backup file list.
 */
package jp.co.velbemex.android.library.backup.util;

/**
 * 画面遷移時のインテントパラメーターのタグ名の定数定義
 * 
 */
public class IntentParams {
	
	@SuppressWarnings("unused")
	private static final String TAG = "IntentParams";
	
	/**
	 * バックアップしたzipファイル名
	 * 
	 */
	public static final String TAG_BACKUP_FILE_NAME = "BACKUP_FILE_NAME";
	
	/**
	 * バックアップファイルリスト
	 */
	public static final String TAG_BACKUP_FILE_LIST = "backup_file_list";

}
