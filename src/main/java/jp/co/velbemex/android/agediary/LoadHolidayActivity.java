/*
 * Setup screen that lets the user pick a holiday calendar from a spinner and then either load it
 * or skip. The OK button hands the chosen URL to HolidayLoadTask with callback true, so the task
 * marks setup as done and opens the calendar once loading ends. Cancel, the back key and a
 * broadcast that closes system dialogs (sent when the home key is pressed) each store
 * first_settings as true. Leaving this screen in any of these ways therefore also counts as
 * finishing setup.
 */
package jp.co.velbemex.android.agediary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class LoadHolidayActivity extends AgeDiaryBaseActivity {
	private HomeKeyEventReceive mHomeKeyEvent;
	private IntentFilter mIntentFilter;
	private Button okButton;
	private Button cancelButton;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_holiday_act);
		okButton = (Button) findViewById(R.id.yesButton);
		cancelButton = (Button) findViewById(R.id.noButton);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		
    	// holiday_names and holiday_urls are parallel, so the spinner position read in onClick
    	// indexes the URL.
    	final String[] holiday_names = getResources().getStringArray(R.array.holiday_names);
    	final String[] holiday_urls = getResources().getStringArray(R.array.holiday_urls);
    	
    	final Spinner spinner = (Spinner) findViewById(R.id.holidaySpinner);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
    			android.R.layout.simple_spinner_item, holiday_names);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("first_settings", true);
				editor.commit();
				// Opens the calendar type used last, or the monthly one when nothing is stored.
				String last_calendar = settings.getString("last_calendar",
						"Monthly");
				if (last_calendar.equals("Monthly")) { // 前回開いていたカレンダーが月間だったらIntentで月間カレンダー画面へ
					Intent i = new Intent(LoadHolidayActivity.this,
							MonthlyCalendarActivity.class);
					startActivity(i);
					finish();
				} else { // 前回開いていたカレンダーが週間だったらIntentで週間カレンダー画面へ
					Intent i = new Intent(LoadHolidayActivity.this,
							WeeklyCalendarActivity.class);
					startActivity(i);
					finish();
				}

				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 休日として登録するカレンダー情報を読み込む
				HolidayLoadTask task = new HolidayLoadTask(
						LoadHolidayActivity.this, true, holiday_urls[spinner.getSelectedItemPosition()]);
				task.execute(1);

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is registered on each resume and unregistered in onPause, which keeps the
		// two calls paired.
		mHomeKeyEvent = new HomeKeyEventReceive();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeKeyEvent, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mHomeKeyEvent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// Only a back key press-down writes the flag; the event still goes to super, so back keeps
		// its normal behaviour.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("first_settings", true);
				editor.commit();
				break;

			}

			break;

		}
		return super.dispatchKeyEvent(event);
	}

	public class HomeKeyEventReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores the broadcast's reason and stores first_settings as true on any
			// ACTION_CLOSE_SYSTEM_DIALOGS.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first_settings", true);
			editor.commit();
		}
	}

}
