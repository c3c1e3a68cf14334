package jp.co.velbemex.android.library.backup.util;

import android.util.Log;

/**
 * ログ出力を行う
 * 
 */
public class LogWriter {
    /**
     * DEBUGモード設定
     */
    private static final boolean DEBUG = false;

    /**
     * デバッグログ出力
     * 
     * @param tag
     *            指定タグ名
     * @param msg
     *            デバッグメッセージ
     */
    public static void d(String tag, String msg) {
        if (DEBUG == true) {
        	if(msg == null){
        		msg = "null";
        	}
            Log.d(tag, msg);
        }
    }

    /**
     * エラーログ出力（例外なし エラーメッセージのみ）
     * 
     * @param tag
     *            指定タグ名
     * @param msg
     *            エラーメッセージ
     */
    public static void e(String tag, String msg) {
        if (DEBUG == true) {
            Log.e(tag, msg);
        }
    }

    /**
     * エラーログ出力（例外あり）
     * 
     * @param tag
     *            指定タグ名
     * @param msg
     *            エラーメッセージ
     * @param tr
     *            例外
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG == true) {
            Log.e(tag, msg, tr);
        }
    }
}
