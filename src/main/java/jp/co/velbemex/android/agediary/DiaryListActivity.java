/*
 * Lists diary entries newest first, in two parts read from DiaryTable. The first part is every
 * entry after a midnight cutoff. The second is at most 14 entries at or before the cutoff, and the
 * view scrolls to where that part starts. Each filter button rebuilds the list through loadList
 * with one tension value, where 0 means no filter. Reaching the bottom appends up to 7 older
 * entries at a time, and two date labels track the newest and oldest loaded rows. Tapping a row
 * opens DailyCalendarActivity for that entry's time, and onActivityResult reloads the list and
 * passes the outcome on to this activity's own caller.
 */
package jp.co.velbemex.android.agediary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.adapter.DiaryListAdapter;
import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.android.agediary.util.ResultValueManager;

public class DiaryListActivity extends AgeDiaryBaseActivity{
	private DiaryListAdapter adapter;
	/**
	 * Position of the first entry at or before the cutoff; loadList sets it to the count of later
	 * entries and scrolls the list there.
	 */
	private int todayIndex = 0;
	/**
	 * Midnight cutoff shared by both queries in loadList; it is set only in onCreate, so it stays
	 * fixed while the screen remains open.
	 */
	private Calendar todayCal;
    private Button filterGoodButton;
	private Button filterNormalButton;
	private Button filterBadButton;
	private Button filterAllButton;
	/**
	 * Collects the values that onActivityResult hands back to this activity's caller along with
	 * its result intent.
	 */
	private ResultValueManager retValueManager = new ResultValueManager();
	/**
	 * SQL fragment appended to every selection: empty when unfiltered, otherwise " and tension =
	 * N". It is kept in a field because the scroll listener reuses it when paging.
	 */
	private String selectTension = ""; 
	/**
	 * Tension filter last passed to loadList, so a non-OK result can rebuild the same filtered
	 * list.
	 */
	private int currentIndex = 0;
	private ListView diaryListView; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why both come ahead of
		// the layout lookup.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );// プログレスバー表示のために記述
		requestWindowFeature( Window.FEATURE_NO_TITLE ) ; // タイトル表示をしない
		
		// The calendar is moved into UTC and cleared to 00:00:00.000, giving the millisecond
		// boundary between upcoming entries and past ones.
		todayCal = Calendar.getInstance();
		todayCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
        
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        int charNum = pref.getInt("CHARACTER_NO", 1);
        
		Resources res = getResources();
		// The layout is picked by name from the saved character number; for example, CHARACTER_NO
		// 2 gives diary_2_list. A number with no matching layout resource yields id 0.
		int layoutid = res.getIdentifier("diary_" + charNum + "_list", "layout",
				this.getPackageName());
		
		this.setContentView(layoutid);
	    
		//広告用のコード
        final AdView adView = (AdView)findViewById(R.id.ad);
        //ライセンス確認
        boolean lic = pref.getBoolean("license", false);
        // With the license flag set, the ad view is hidden; otherwise an ad is requested only if
        // the layout contains an ad view.
        if(lic){
        	adView.setVisibility(View.GONE);
        }else if(adView != null){
        	AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);        	
        }
        
        diaryListView = (ListView)findViewById(R.id.diary_list);
        
        // The initial load is unfiltered; the list view must already be found, because loadList
        // binds the adapter to it.
        loadList(0);
        
        filterGoodButton = (Button) findViewById(R.id.btn_fillter_level_3);
        filterGoodButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        			loadList(DiaryData.TENSION_GOOD);
        	}
        });

        filterNormalButton = (Button) findViewById(R.id.btn_fillter_level_2);
        filterNormalButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        			loadList(DiaryData.TENSION_NORMAL);
        	}
        });
        
        filterBadButton  = (Button) findViewById(R.id.btn_fillter_level_1);
        filterBadButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        			loadList(DiaryData.TENSION_BAD);
        	}
        });
        
        filterAllButton  = (Button) findViewById(R.id.btn_fillter_all);
        filterAllButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        			loadList(0);
        	}
        });
		
	}

	/**
	 * Rebuilds the rows, adapter and listeners for one tension value, 0 for all. Example: 3
	 * entries after the cutoff and 20 before it give 3 + 14 = 17 rows, with the selection at index
	 * 3.
	 */
	private void loadList(int tension) {
		currentIndex = tension;
		selectTension = "";
		
		if(tension != 0) selectTension = " and tension = " + tension;
		
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The first query has no row limit, so every entry after the cutoff is loaded.
		Cursor cursor = db.query("DiaryTable", DiaryData.Column.columns, "currentTime>" + todayCal.getTimeInMillis() + selectTension, null, null, null, "currentTime desc");
		
		final List<DiaryData> diaryList = new ArrayList<DiaryData>();
		todayIndex = -1;
		
		if(cursor != null){
			while (cursor.moveToNext()) {
				DiaryData dData = new DiaryData();
				dData.setId(cursor.getLong(DiaryData.Column.COLUMN_INDEX_ID));
				Time currentTime = new Time("UTC");
				currentTime.set(cursor.getLong(DiaryData.Column.COLUMN_INDEX_CURRENT_TIME));
				dData.setCurrentTime(currentTime);
				dData.setEventText(cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT));
				dData.setAgeComment(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT));
				dData.setSageComment(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT));
				dData.setMessage(cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE));
				dData.setTension(cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION));
				diaryList.add(dData);
			}
			cursor.close();
		}

		// The second query takes only the 14 newest entries at or before the cutoff; older ones
		// arrive through the scroll listener.
		cursor = db.query("DiaryTable", DiaryData.Column.columns, "currentTime<=" + todayCal.getTimeInMillis() + selectTension, null, null, null, "currentTime desc" , "14");
		// Measured before this cursor is read, so it points at the first row from the second
		// query.
		todayIndex = diaryList.size();
		
		if(cursor != null){
			while (cursor.moveToNext()) {
				DiaryData dData = new DiaryData();
				dData.setId(cursor.getLong(DiaryData.Column.COLUMN_INDEX_ID));
				Time currentTime = new Time("UTC");
				currentTime.set(cursor.getLong(DiaryData.Column.COLUMN_INDEX_CURRENT_TIME));
				dData.setCurrentTime(currentTime);
				dData.setEventText(cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT));
				dData.setAgeComment(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT));
				dData.setSageComment(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT));
				dData.setMessage(cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE));
				dData.setTension(cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION));
				diaryList.add(dData);
			}
			cursor.close();
		}
		
		db.close();
		
		// A new adapter is created on each call, which drops any rows appended while paging.
		adapter = new DiaryListAdapter(this, 0, diaryList);
		diaryListView.setAdapter(adapter);
		
		//今日の日付の位置にListViewをスクロールさせる。
		diaryListView.setSelection(todayIndex);
		LogWriter.d("DiaryListActivity","loadList setSelection = " + todayIndex);
		diaryListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				//押下されたListの日記データを取得
				DiaryData dData = adapter.getItem(arg2);
				
				//日記詳細表示のため、当該日記の日付をIntentに格納して
				//DailyCalendarActivityへ遷移させる
				Intent intent = new Intent(DiaryListActivity.this, DailyCalendarActivity.class);
				// The entry's time travels in milliseconds as selectDate; request code 1 is what
				// onActivityResult checks.
				intent.putExtra("selectDate", dData.getCurrentTime().toMillis(true));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivityForResult(intent, 1);
			}
		});
		
		diaryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// True once the last row is visible; the empty-list check keeps get(size-1) from
				// failing. This fires on every scroll callback while the list is at the bottom, so
				// each one queries again from the oldest loaded row.
				if(totalItemCount == (firstVisibleItem + visibleItemCount) && diaryList.size() != 0){
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// Continues from the oldest loaded entry's time with a strict less-than,
					// newest first, 7 rows at most, under the same tension fragment.
					Cursor cursor = db.query("DiaryTable", DiaryData.Column.columns, "currentTime<" + diaryList.get(diaryList.size()-1).getCurrentTime().toMillis(true) + selectTension, null, null, null, "currentTime desc" , "7");
					
					if(cursor != null){
						while (cursor.moveToNext()) {
							DiaryData dData = new DiaryData();
							dData.setId(cursor.getLong(DiaryData.Column.COLUMN_INDEX_ID));
							Time currentTime = new Time("UTC");
							currentTime.set(cursor.getLong(DiaryData.Column.COLUMN_INDEX_CURRENT_TIME));
							dData.setCurrentTime(currentTime);
							dData.setEventText(cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT));
							dData.setAgeComment(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT));
							dData.setSageComment(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT));
							dData.setMessage(cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE));
							dData.setTension(cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION));
							diaryList.add(dData);
							// The adapter and both labels are refreshed for each appended row, so
							// the start label ends on the oldest row of the page.
							adapter.notifyDataSetChanged();
							
							
							TextView startTextView = (TextView)findViewById(R.id.list_start);
							TextView endTextView = (TextView)findViewById(R.id.list_end);
							java.text.DateFormat df = java.text.DateFormat.getDateInstance();
							df.setTimeZone(jp.co.velbemex.android.agediary.util.PlanBarSet.UTC_TIMEZONE);
							if(adapter.getCount() > 0 ){
								endTextView.setText(df.format(new Date(diaryList.get(0).getCurrentTime().toMillis(true))));
								startTextView.setText(df.format(new Date(diaryList.get(diaryList.size()-1).getCurrentTime().toMillis(true))));
							}
						}
						cursor.close();
					}
					
					db.close();
				}
			}
		});
		
		// The labels are set after each load: the end label shows the newest entry and the start
		// label the oldest. With no rows, their shared parent is hidden.
		TextView startTextView = (TextView)findViewById(R.id.list_start);
		TextView endTextView = (TextView)findViewById(R.id.list_end);
		java.text.DateFormat df = java.text.DateFormat.getDateInstance();
		df.setTimeZone(jp.co.velbemex.android.agediary.util.PlanBarSet.UTC_TIMEZONE);
		if(diaryList.size() > 0 ){
			((View) startTextView.getParent()).setVisibility(View.VISIBLE);
			endTextView.setText(df.format(new Date(diaryList.get(0).getCurrentTime().toMillis(true))));
			startTextView.setText(df.format(new Date(diaryList.get(diaryList.size()-1).getCurrentTime().toMillis(true))));
		}else{
			((View) startTextView.getParent()).setVisibility(View.GONE);
			
		}
	}
	
    /**
     * Handles the return from DailyCalendarActivity under request code 1. Any result other than
     * RESULT_OK just rebuilds the list with the current filter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		LogWriter.d("DiaryListActivity","onActivityResult requestCode==" + requestCode + " resultCode==" + resultCode);
		if(resultCode == RESULT_OK){
	        switch (requestCode) {
	            case 1:
		            // A refresh request is only recorded, and the incoming intent is passed back
		            // unchanged; the list is not reloaded here.
		            if(data.getBooleanExtra("isRefreshView", false)){
		            	retValueManager.setRefresh(true);
		            	setResult(RESULT_OK, data);
	            	}else if (data.getLongExtra("select_time", -1) != -1) {
		            	Intent intent = new Intent();
		            	loadList(0);
		            	long[] millis = {data.getLongExtra("select_time", -1)}; 
		            	retValueManager.setValues(millis);
		
		            	long[] retMillis = data.getLongArrayExtra("millis");
		            	if(retMillis != null){
		            		retValueManager.setValues(retMillis);
		            	}
		            	retValueManager.setResultIntent(intent);
		        		setResult(RESULT_OK, intent);
		        		LogWriter.d("DiaryListActivity","setResult1>>> "+intent);

	            	}else if(data.getLongArrayExtra("millis") != null){
		            	Intent intent = new Intent();
		            	loadList(0);
		            	long[] millis = data.getLongArrayExtra("millis"); 
		            	retValueManager.setValues(millis);
		            	retValueManager.setResultIntent(intent);
		        		setResult(RESULT_OK, intent);
		        		LogWriter.d("DiaryListActivity","setResult2>>> "+intent);
	            	}
	                break;
	        	}
	        	
		}else{
			loadList(currentIndex);
		}
    }	
}
