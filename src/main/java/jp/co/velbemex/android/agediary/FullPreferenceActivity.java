/*
 * Settings list screen whose rows come from two parallel string arrays, with clicks dispatched by
 * position; each ITEM_ constant is a row index. A click either opens another screen or dialog, or
 * writes straight to default SharedPreferences. Values tied to a calendar view use keys suffixed
 * with the view_type passed in the Intent. Results from started screens come back through
 * onActivityResult, which stores passcode and weekday color results and refreshes the Twitter row.
 * PrefAdapter renders each row and keeps a reference to the passcode checkbox that the click
 * handler toggles.
 */
package jp.co.velbemex.android.agediary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.velbemex.android.agediary.view.SelectCharacterDialog;
import jp.co.velbemex.android.passcode.PasscodeActivity;

public class FullPreferenceActivity extends AgeDiaryBaseActivity {

	Context context;
	LayoutInflater inflater;
	private PrefAdapter prefAdapter;
	private ListView prefListView;
	/**
	 * Set by PrefAdapter.getView when the passcode row is drawn; the click handler reads it, so it
	 * points at the checkbox of whichever view last rendered that row.
	 */
	private CheckBox passUseCheck;
	
	String[] prefList;
	/**
	 * Second line of each row, indexed like prefList; the Twitter entry is overwritten with the
	 * signed-in account name when one is stored.
	 */
	String[] prefDetailList;
	/**
	 * Start weekday as stored, counted from 1, while the dialog's item list counts from 0.
	 */
	int startWeek = 1;
	/**
	 * Calendar view these settings apply to, taken from the launching Intent and 0 when the extra
	 * is absent; used as a suffix in preference keys.
	 */
	int view_type;

	/**
	 * Row positions; they must match the order of R.array.preference_item and
	 * R.array.preference_detail.
	 */
	private static final int ITEM_STARTWEEK = 0;
	private static final int ITEM_WEEKCOLOR = 1;
	private static final int ITEM_CHARACTER = 2;
	private static final int ITEM_TARGET = 3;
	private static final int ITEM_TWITTER = 4;
	private static final int ITEM_HOLIDAY = 5;
	private static final int ITEM_PASSCODE_USE = 6;
	private static final int ITEM_PASSCODE_CHANGE = 7;
	private static final int ITEM_BACKUP = 8;
	
    /**
     * Parallel arrays: the spinner shows holiday_names, and the chosen position indexes
     * holiday_urls.
     */
    private String[] holiday_names;
    private String[] holiday_urls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		context = this;
		holiday_names = getResources().getStringArray(R.array.holiday_names);
		holiday_urls = getResources().getStringArray(R.array.holiday_urls);

		Intent intent = getIntent();
		view_type = intent.getIntExtra("view_type", 0);
		context = this;
		setContentView(R.layout.calendar_preference);

		// リストの設定
		prefList = getResources().getStringArray(R.array.preference_item);
		prefDetailList = getResources().getStringArray(R.array.preference_detail);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		startWeek = pref.getInt("start_week_" + view_type, 1);

		// アダプタと接続
		prefListView = (ListView) findViewById(R.id.pref_list);
		prefAdapter = new PrefAdapter(this, 0);
		prefListView.setAdapter(prefAdapter);

		SharedPreferences pref3 = PreferenceManager.getDefaultSharedPreferences(this);
		String strAccount = pref3.getString(OAuthActivity.TWEET_ACCOUNT, "");

		// An empty string means no account is stored, so the default detail text from resources
		// stays.
		if (strAccount.length() != 0) {
			prefDetailList[ITEM_TWITTER] = strAccount;
		}

		// リストから選択された場合の処理
		prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// 選択された項目ごとに処理を変える
				switch (index)	{
					case ITEM_STARTWEEK:
						// 「開始曜日」
						setStartWeek();
						break;

					case ITEM_WEEKCOLOR:
						// 「曜日毎の色」
						Intent intent = new Intent(context, WeekColorPreferenceActivity.class);
					    intent.putExtra("view_type", view_type);
						startActivityForResult(intent, 1);
						break;

					case ITEM_CHARACTER:
						SelectCharacterDialog charaDialog = new SelectCharacterDialog(FullPreferenceActivity.this.context);
						charaDialog.showTimePickerSelectDialog(FullPreferenceActivity.this.context);
						break;

					case ITEM_TARGET:
						// 「目標年齢設定」
						Intent targetIntent = new Intent(context, SettingTargetActivity.class);
						startActivity(targetIntent);
						break;

					case ITEM_TWITTER:
						SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(FullPreferenceActivity.this);
					    String strAccount = pref2.getString(OAuthActivity.TWEET_ACCOUNT, "");
						if (strAccount.length() == 0) {
							TwitterActivity.showTwitterAlert(FullPreferenceActivity.this);
						} else {
							TwitterActivity.showTwitterDeleteAlert(FullPreferenceActivity.this);
						}
						break;

					case ITEM_HOLIDAY:
						
				    	Spinner spinner = new Spinner(FullPreferenceActivity.this.context);
				    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(FullPreferenceActivity.this.context, 
				    			android.R.layout.simple_spinner_item, holiday_names);
				    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    	spinner.setAdapter(adapter);
				    	
						new AlertDialog.Builder(FullPreferenceActivity.this.context)
								.setTitle(R.string.SettingHoliday)
								.setMessage(R.string.setting_holiday_infomation)
								.setView(spinner)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// 休日として登録するカレンダー情報を読み込む
										HolidayLoadTask task = new HolidayLoadTask(FullPreferenceActivity.this.context, false, holiday_urls[spinner.getSelectedItemPosition()]);
										// callback is false here, so the task only replaces the
										// holiday rows and shows a toast on failure; this screen
										// stays open.
										task.execute(1);

									}
								}).setNegativeButton(R.string.no, null).show();
						break;

					case ITEM_PASSCODE_USE:
						// 「パスコードを使用する」選択時にSharedPreferenceを更新し、画面を更新
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FullPreferenceActivity.this.context);
						SharedPreferences.Editor edit = pref.edit();
						// Toggles from the checkbox's current state and writes the matching
						// PASSCODE_USE value, so the visible row and the stored flag change
						// together.
						if (passUseCheck.isChecked()) {
							passUseCheck.setChecked(false);
							edit.putBoolean("PASSCODE_USE", false);
						} else {
							passUseCheck.setChecked(true);
							edit.putBoolean("PASSCODE_USE", true);
						}
						edit.commit();
						break;

					case ITEM_PASSCODE_CHANGE:
						// パスコード入力画面に遷移
						Intent i = new Intent(context, PasscodeActivity.class);
						i.putExtra("START_TYPE", 0);
						// Request code 90001 is matched in onActivityResult to set PASSCODE_SET.
						startActivityForResult(i, 90001);
						break;

					case ITEM_BACKUP:
						// 「バックアップ・リストア」
						Intent backupIntent = new Intent(context, BackupRestorePreferenceActivity.class);
						startActivity(backupIntent);
						break;
				}
				// Runs after every row click, whatever branch was taken, so the caller gets
				// RESULT_OK once any row has been clicked.
				setResult(RESULT_OK);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful return from the passcode screen records that a passcode now exists.
		if (requestCode == 90001 && resultCode == RESULT_OK) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("PASSCODE_SET", true);
			edit.commit();
		} else if (requestCode == TwitterActivity.REQUEST_CODE) {
			updatePreferenceList();
		} else if (resultCode == RESULT_OK) {
			int[] colors = data.getIntArrayExtra("colors");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();

			for (int i = 0; i < 7; i++) {
				edit.putInt("week_color_" + view_type + "_" + i, colors[i]);
			}

			edit.commit();
		}
	}

	private void setStartWeek() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_startWeek);
		// The checked item is startWeek - 1. Picking index 2 stores startWeek 3 under
		// start_week_<view_type> and closes the dialog; cancel stores nothing.
		builder.setSingleChoiceItems(R.array.label_startWeeks, startWeek - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				startWeek = index + 1;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("start_week_" + view_type, startWeek);
				edit.commit();
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// キャンセル選択時
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public class PrefAdapter extends ArrayAdapter<String> {

		public PrefAdapter(Context context, int textViewResourceId) {
			// Rows come from prefList, one row per entry, and getView builds each row itself.
			super(context, 0, prefList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given. A recycled view may come from any row,
			// so both branches below set the icon and checkbox visibility explicitly.
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.preference_item, null);
			}

			// タイトルテキスト設定
			TextView titleText = (TextView) view.findViewById(R.id.text1);
			titleText.setText(prefList[position]);

			// 詳細テキスト設定
			TextView detailText = (TextView) view.findViewById(R.id.text2);
			detailText.setText(prefDetailList[position]);

			// チェックボックス設定
			if (position == ITEM_PASSCODE_USE) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				view.findViewById(R.id.prefIcon).setVisibility(View.GONE);
				passUseCheck = (CheckBox) view.findViewById(R.id.prefcheck);
				passUseCheck.setVisibility(View.VISIBLE);
				// The checkbox shows the stored PASSCODE_USE flag, which is false when unset.
				passUseCheck.setChecked(pref.getBoolean("PASSCODE_USE", false));
			} else {
				view.findViewById(R.id.prefIcon).setVisibility(View.VISIBLE);
				view.findViewById(R.id.prefcheck).setVisibility(View.GONE);
			}
			

			return view;
		}
	}
	
	@Override
	protected void updatePreferenceList() {
		SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(this);
    	String strAccount = pref2.getString(OAuthActivity.TWEET_ACCOUNT, "");
    	if (strAccount.length() != 0) {
    		prefDetailList[ITEM_TWITTER] = strAccount;		
    	}
    	else {
    		String[] tmpList = getResources().getStringArray(R.array.preference_detail);
    		prefDetailList[ITEM_TWITTER] = tmpList[ITEM_TWITTER];
    	}	
		prefListView.setAdapter(prefAdapter);
	}
}
