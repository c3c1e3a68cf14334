/*
 * Decides the first screen at startup. It records the first launch time once, clears the license
 * flag, and looks for an activity that answers ACTION_LICENSE. If one exists, it is started, and
 * an OK result sets the flag back to true; otherwise the check is skipped. jumpNextPage then sends
 * the user to UserPermissionActivity until permission is accepted, or to PasscodeActivity when a
 * passcode is both set and enabled. Failing both, it opens the monthly or weekly calendar named by
 * last_calendar.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import jp.co.velbemex.android.passcode.PasscodeActivity;

public class DummyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		long updateTime = pref.getLong("character_update_date", -1);
		// Only the first launch stores a timestamp; later launches keep the original value.
		if(updateTime == -1){
			pref.edit().putLong("character_update_date", System.currentTimeMillis()).commit();
		}
		
		// ライセンスチェック
		chkLicense();
	 }

	SharedPreferences pref;
	private static final String ACTION_LICENSE = "jp.co.velbemex.android.agediary.ACTION_LICENSE";
	private static final int LICENSE_CHECK = 1234;
	private static final String LICENSE_KEY = "license_key";
	private static final String LICENSE_CODE = "velbemex_license:jp.co.velbemex.agediary.android";
	private void chkLicense() {

		 // The license flag is reset to false before each check, so it stays false unless the
		 // license activity answers RESULT_OK.
		 SharedPreferences.Editor pmEditor = pref.edit();
		 pmEditor.putBoolean("license", false);
		 pmEditor.commit();
		 
		Intent licenseIntent = new Intent();

		// IntentFilter 設定より暗黙的インテントを作成して、アプリ側立ち上げ
		licenseIntent.setAction(ACTION_LICENSE);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(licenseIntent,
				PackageManager.GET_ACTIVITIES);
		
		if(list.size() != 0){
			// もしIntentFilterが発見できるなら
			licenseIntent.setClassName(list.get(0).activityInfo.packageName,
					list.get(0).activityInfo.name);
			licenseIntent.putExtra(LICENSE_KEY, LICENSE_CODE);
	        startActivityForResult(licenseIntent, LICENSE_CHECK );
		}else{
			jumpNextPage();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // パスコード認証がキャンセルされた場合は終了する
		if(requestCode == 90001 && resultCode == RESULT_CANCELED){
			finish();	
			// パスコード認証後にカレンダーへ移行するパターン
		}else if (requestCode == 90001 && resultCode == RESULT_OK){
				pref.edit().putBoolean("PASSCODE_STARTUP", false).commit();
	    		if(pref.getString("last_calendar", "Monthly").equals("Monthly")){
						//月間カレンダーへ遷移
		    			Intent intent = new Intent(this, MonthlyCalendarActivity.class);
		    			startActivity(intent);
						finish();
						
				}else{
					//週間カレンダーへ遷移	
						Intent intent = new Intent(this, WeeklyCalendarActivity.class);
						startActivity(intent);
						finish();
						
				}
		}
		
		// 1234 equals LICENSE_CHECK; any result, OK or not, continues to jumpNextPage.
		if(requestCode == 1234){
			if(resultCode == RESULT_OK){
			 SharedPreferences.Editor pmEditor = pref.edit();
			 pmEditor.putBoolean("license", true);
			 pmEditor.commit();
			}
			
			jumpNextPage();
		}
		
		
	}
	
	
	/**
	 * Each branch except the passcode one finishes this activity right after starting the next
	 * screen; the passcode branch waits for onActivityResult instead.
	 */
	private void jumpNextPage(){
		 	if(pref.getBoolean("user_permission_accept", false)){
		 		// パスコード設定が済んでいるなら
		 		boolean isPasscodeSet = pref.getBoolean("PASSCODE_SET", false);
		 		boolean isPasscodeUse = pref.getBoolean("PASSCODE_USE", false);
		 		if(isPasscodeSet && isPasscodeUse ){
		 			//パスコード設定していればパスコード画面へ
			         Intent i = new Intent(DummyActivity.this, PasscodeActivity.class);
			         i.putExtra("START_TYPE", 1);
					startActivityForResult(i,90001);
					
		    	}else{
		    		if(pref.getString("last_calendar", "Monthly").equals("Monthly")){
							//月間カレンダーへ遷移
			    			Intent intent = new Intent(DummyActivity.this, MonthlyCalendarActivity.class);
							startActivity(intent);
							finish();
					}else{
						//週間カレンダーへ遷移	
							Intent intent = new Intent(DummyActivity.this, WeeklyCalendarActivity.class);
							startActivity(intent);
							finish();
					}
		    	}
		 	}else{
		 		//許諾していなければ許諾に
		 		
		 		Intent intent = new Intent(DummyActivity.this, UserPermissionActivity.class);
				intent.putExtra("first_settings", true);
				startActivity(intent);
				finish();
		    } 
	}
	}
