/*
 * Builds and refreshes a one-day page of a diary calendar. It inflates a layout chosen by
 * character number, fills it with the saved entry for the page's day, and draws the date, the mood
 * animations and the navigation buttons. The constructor runs init, which fixes the day from the
 * inherited startTime, loads DiaryData, then builds the header and footer. createCalendarViews
 * attaches and lays out the inflated root, and redrawCalendarView reloads the entry for the same
 * day. Two nested listeners track a press through static fields of AnimationHelper.TouchStatus.
 */
package jp.co.velbemex.android.agediary.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.velbemex.android.agediary.DailyCalendarActivity;
import jp.co.velbemex.android.agediary.DailyPreferenceActivity;
import jp.co.velbemex.android.agediary.DiaryListActivity;
import jp.co.velbemex.android.agediary.EditDiaryActivity;
import jp.co.velbemex.android.agediary.MonthlyCalendarActivity;
import jp.co.velbemex.android.agediary.OAuthActivity;
import jp.co.velbemex.android.agediary.R;
import jp.co.velbemex.android.agediary.SettingTargetActivity;
import jp.co.velbemex.android.agediary.TwitterActivity;
import jp.co.velbemex.android.agediary.WeeklyCalendarActivity;
import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.agediary.util.AnimationHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.android.agediary.util.ViewFlipper;

/**
 * Extends CalendarView, whose inherited fields (startTime, todayCal, pref, targetMask, inflater,
 * calendarResources) this class reads and writes.
 */
public class DailyCalendarView extends CalendarView {
		
	/**
	 * Log tag used by the scroll view's touch logging.
	 */
	private static final String TAG = DailyCalendarView.class.getSimpleName();
	
	/** 親Activityのコンテキスト */
	private final Context mContext;
	
	/** カレンダーレイアウトのレイアウトパラメータ */
    final ViewGroup.LayoutParams lp;
    
    /** 表示中の日付を持つオブジェクト */
	private final Time currentTime = new Time(Time.TIMEZONE_UTC);
	
	/** 日記を作成し、カレンダーのViewを持つLinear型のオブジェクト */
	LinearLayout root;
	
	/** 日記のデータ */
	DiaryData diaryData;
	
	/**
	 * Supplied by the constructor; the scroll view's touch listener uses it to flip pages.
	 */
	private AnimationHelper dayAnimHelper;
	private ViewFlipper dayChangeFlipper;
	
	/**
	 * True when no diary has been saved for this day. init sets it, and init runs after this
	 * initializer, so the constructor sees init's value.
	 */
	private boolean bBlank = false;

	/**
	 * With bCallNormal set and nothing saved for the day, the editor opens at once for this day
	 * with request code 1, the same code the edit button uses.
	 */
	public DailyCalendarView(Context parentActivityContext, long defaultTime
							, AnimationHelper animHelper, ViewFlipper flipper, boolean bCallNormal) {
		super(parentActivityContext, defaultTime);
		mContext = parentActivityContext;
		
		init();
        
        // Built after init because only createCalendarViews needs it; both dimensions fill the
        // parent.
        lp = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.FILL_PARENT);
        
        dayAnimHelper = animHelper;
        dayChangeFlipper = flipper;
        
        if( bCallNormal && bBlank ) {
        	Intent intent = new Intent(mContext, EditDiaryActivity.class) ;
        	
        	// The date sent is the millisecond value copied from startTime in init; toMillis(true)
        	// ignores the daylight-saving flag.
        	intent.putExtra("selectDate", currentTime.toMillis(true));
        	
            ((Activity)mContext).startActivityForResult(intent,1);
        }
        
	}
	
	/**
	 * Order matters here: the day and diaryData must be set before the texts are filled and before
	 * createHeaderView runs, since both read them.
	 */
	private void init() {
		
		// 時分秒を0にする
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		
		// The tag holds the Calendar itself; the monthly and weekly buttons read its millis back
		// through getTag.
		setTag(startTime);
		
        // currentTime is the key DiaryData uses to look up the entry, and it is also the date sent
        // to the editor.
        currentTime.set(startTime.getTimeInMillis());
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        // The character number picks the layout, so character 1, the default, inflates
        // diary_1_view.
        int charNum = pref.getInt("CHARACTER_NO", 1);
		
        Resources res = mContext.getResources();
        int layoutid;
        layoutid = res.getIdentifier(
            		"diary_" + (charNum) + "_view",
            		"layout",
            		mContext.getPackageName());
        
        // ViewをXMLファイルから作成し、ルートオブジェクトにする。
        root = (LinearLayout)inflater.inflate(layoutid, null);
        
        // The layout must contain an OriginalScrollView with this id, or the cast fails.
        OriginalScrollView rootScrollView = (OriginalScrollView)root.findViewById(R.id.orgScrollView);
        rootScrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogWriter.d(TAG, "onTouch---->event=" + event.getAction());
		    	
				// Every touch on the scroll view is forwarded to the animation helper with the
				// flipper's current page. Returning false lets the scroll view still scroll.
				if( dayChangeFlipper != null ) {
					dayAnimHelper.flipWithAnimation(dayChangeFlipper.getCurrentView(), event, mContext);
				}
				
				return false;
			}
        	
        });
        
        // Loads the saved entry for currentTime; bBlank is derived from it before the constructor
        // checks it.
        diaryData = new DiaryData(mContext, currentTime);
        bBlank = !diaryData.isSaved();
        ImageView feelImage = (ImageView)root.findViewById(R.id.Feelings);
        TextView commentText = (TextView)root.findViewById(R.id.text_Event);
        TextView ageCommentText = (TextView)root.findViewById(R.id.text_Comment_up);
        TextView sageCommentText = (TextView)root.findViewById(R.id.text_Comment_down);
        TextView tomorrowText = (TextView)root.findViewById(R.id.text_Tomorrow);
        // Tension 0 means no mood was recorded. Values from 1 up index the image array from 0, so
        // tension 3 shows the third image.
        if (diaryData.getTension() != 0) {
        	feelImage.setImageResource(calendarResources.getCdCharImages()[diaryData.getTension() - 1]);
        	// The cast requires the chosen resource to be an animation-list drawable.
        	final AnimationDrawable animDrawable = (AnimationDrawable) feelImage.getDrawable();
	        
	        // Deferred with post, so start runs later on the UI thread instead of while the view
	        // tree is still being built.
	        feelImage.post(new Runnable() {
	            //アニメーション開始
	            public void run() {
	            	animDrawable.start();
	            }
	        });
        } else {
        	feelImage.setImageResource(R.drawable.cd_1_not_selected);
        }
        
        commentText.setText(diaryData.getEventText());
        ageCommentText.setText(diaryData.getAgeComment());
        sageCommentText.setText(diaryData.getSageComment());
        tomorrowText.setText(diaryData.getMessage());
        
        Button editButton = (Button)root.findViewById(R.id.btn_editdiary);
        editButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
                Intent intent = new Intent(mContext, EditDiaryActivity.class) ;

                intent.putExtra("selectDate", currentTime.toMillis(true));

                ((Activity)mContext).startActivityForResult(intent,1);
        	}
        });
        
        // Rebinds the inherited inflater to this context.
        inflater =  LayoutInflater.from(mContext);
        
        createHeaderView();
        
        createFooterView();
	}
	
	/**
	 * Draws the date from startTime digit by digit with images, sets the mood header animation,
	 * wires the today and page buttons, then refreshes the target text. redrawCalendarView calls
	 * it again, which re-registers the same listeners.
	 */
	private void createHeaderView() {
		
		//HeaderCharacter
		ImageView headerImage = (ImageView)root.findViewById(R.id.anim_header);
        if (diaryData.getTension() != 0) {
        	//画像変更
        	headerImage.setImageResource(calendarResources.getHeaderCharIamges()[diaryData.getTension() - 1]);
	        final AnimationDrawable animDrawable = (AnimationDrawable) headerImage.getDrawable();
	        headerImage.post(new Runnable() {
	            //アニメーション開始
	            public void run() {
	            	animDrawable.start();
	            }
	        });
        } else {
        	// Without a mood, the second header image (index 1) is shown and still animated.
        	headerImage.setImageResource(calendarResources.getHeaderCharIamges()[1]);
        	final AnimationDrawable animDrawable = (AnimationDrawable) headerImage.getDrawable();
	        headerImage.post(new Runnable() {
	            //アニメーション開始
	            public void run() {
	            	animDrawable.start();
	            }
	        });
        }
		
		//千の位
		ImageView year1 = (ImageView) root.findViewById(R.id.year_1);
		// Year digits are peeled off from the top: 2013 gives 2 for the thousands and leaves 13,
		// then 0 and leaves 13, then 1 and leaves 3 for the ones image.
		int year = startTime.get(Calendar.YEAR);
		year1.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(year / 1000));
		year -= (year / 1000) * 1000;
		
		//百の位
		ImageView year2 = (ImageView) root.findViewById(R.id.year_2);
		year2.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(year / 100));
		year -= (year / 100) * 100;
		
		//十の位
		ImageView year3 = (ImageView) root.findViewById(R.id.year_3);
		year3.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(year / 10));
		year -= (year / 10) * 10;
		
		//一の位
		ImageView year4 = (ImageView) root.findViewById(R.id.year_4);
		year4.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(year));
		
		ImageView month_number = (ImageView) root.findViewById(R.id.month_number);
		// Calendar.MONTH starts at 0, so March (2) picks digit image 3. The same digit array
		// serves the day below, so it must reach index 31.
		month_number.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(startTime.get(Calendar.MONTH) + 1));
		
		ImageView day_number = (ImageView) root.findViewById(R.id.day_number);
		day_number.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(startTime.get(Calendar.DATE)));
		
		ImageView youbi = (ImageView)root.findViewById(R.id.tag_weekday);
		// DAY_OF_WEEK counts from Sunday as 1, so Sunday maps to week image 0 and Saturday to 6.
		youbi.setImageDrawable(calendarResources.getHeaderWeekImages().getDrawable(startTime.get(Calendar.DAY_OF_WEEK) - 1));
		
		
		//「today」ボタン
		ImageView todayButton = (ImageView)root.findViewById(R.id.toDay);
		// Compared field by field against todayCal, so the time of day does not matter. On today's
		// page the button is hidden and gets no listener.
		if( (startTime.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) 
			&& (startTime.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)) 
			&& (startTime.get(Calendar.DATE) == todayCal.get(Calendar.DATE)) ) {
			todayButton.setVisibility(View.INVISIBLE);
		} else {
			todayButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((DailyCalendarActivity)mContext).moveToCurrentDay();
					
				}
			
			});
		}
		
		//「前日」ボタン
		ImageButton prevPage = (ImageButton) root.findViewById(R.id.prevPage);
        // The page buttons, like the today button, cast the context to DailyCalendarActivity and
        // let it move between days.
        prevPage.setOnClickListener(new OnClickListener() {				
			public void onClick(View view) {
				((DailyCalendarActivity)mContext).prevFlip();
			}
		});
        
        //「次日」ボタン
		ImageButton nextPage = (ImageButton) root.findViewById(R.id.nextPage);
        nextPage.setOnClickListener(new OnClickListener() {				
			public void onClick(View view) {
				((DailyCalendarActivity)mContext).nextFlip();
			}
		});
		
		showTomorrowTargetText();
	}
	
	/**
	 * Fills the single txt_target view with the user's target from preferences, followed by
	 * yesterday's diary message. It then uses the inherited targetMask to decide whether the logo
	 * is hidden.
	 */
	public void showTomorrowTargetText(){
		TextView targetText = (TextView)root.findViewById(R.id.txt_target);
		// Tapping the text opens target settings with request code 3.
		targetText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingTargetActivity.class);
				((Activity)mContext).startActivityForResult(intent, 3);
			}});
		
        // The target shows only when visible_target is on (default true) and target_text is
        // non-empty.
        if( pref.getBoolean("visible_target", true) == true &&
        	TextUtils.isEmpty(pref.getString("target_text", null)) == false  ) {
        	targetText.setText(pref.getString("target_text", null));
        	targetMask |= 0x10;
        } else {
        	targetText.setText("");
        	targetMask &= 1;
        }
        // After this line only bit 0x10 of targetMask can remain set; bit 1 is set again below
        // only when a message is appended.
        targetMask &= 0x10;
        
        // 明日の目標テキスト（目標と同じテキストビューに続けて表示）
        TextView tomorrowTargetText = (TextView)root.findViewById(R.id.txt_target);
        if( pref.getBoolean("visible_tomorrow_target", true) == true ) {
			DatabaseHelper helper = new DatabaseHelper(mContext);
			SQLiteDatabase db = helper.getWritableDatabase();
			// todayCal's millis are the upper bound. Rows from DAY_MILLIS before it up to, but not
			// including, it are sorted by currentTime ascending, so the earliest such entry is
			// used.
			long currentMilli = todayCal.getTimeInMillis();
			Cursor cursor = db.query("DiaryTable", DiaryData.Column.columns, 
									"currentTime" + ">=" + (currentMilli - DAY_MILLIS) + " and "
									+ "currentTime" + " <" + currentMilli, null, null, null, "currentTime");
			//カーソルが存在する場合、先頭のデータを表示する
			if (cursor != null) {
		        // Only a non-empty message column counts; an entry without one leaves the text
		        // unchanged.
		        if( cursor.moveToNext() && !TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE))) {
		        	String st = targetText.getText().toString();
		        	String blank = "";
		      		// When a target precedes the message, ideographic spaces pad it by about one
		      		// screen width. A 480-pixel display with 24-pixel font spacing gives count 20,
		      		// so 20 spaces. A fractional count such as 20.5 gives 21, because the loop
		      		// runs while i < count.
		      		if( st.length() != 0 ) {
		      			Activity act = (Activity)mContext;
				        int parentWidth = act.getWindow().getWindowManager().getDefaultDisplay().getWidth();
				        float wdt = targetText.getPaint().getFontSpacing();
		        		float count = parentWidth / wdt;
		        		LogWriter.d("MonthlyCalendarView", "width=" + parentWidth + " blank=" + blank + " spacing=" + wdt);
		        		for( int i = 0; i < count; i++ ) {
			        		blank += "\u3000";
			        	}
	        		}
	      			
	      			// The same padding, empty when there is no target, also follows the message.
	      			tomorrowTargetText.setText(st + blank + cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE) + blank);
	      			targetMask |= 1;
		        }
		        // The cursor is closed inside the null check and the database after it, whether or
		        // not a row matched.
		        cursor.close();
			}
			
			db.close();
        }
        
        tomorrowTargetText.requestFocus();
        
        TextView logo = (TextView)root.findViewById(R.id.logo);
        // The logo is hidden only when some text was set and the view is not GONE; otherwise it is
        // shown.
        if( targetMask != 0 && (tomorrowTargetText.getVisibility() != View.GONE) ) {
        	logo.setVisibility(View.GONE);
        } else {
        	logo.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Wires the footer buttons. Each handler goes through mContext, which must be an Activity for
	 * the casts.
	 */
	private void createFooterView() {
		
		//「日記一覧」へのリンクボタン
        Button listButton = (Button)root.findViewById(R.id.btn_diarylist);
        listButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	
		        // Opens the diary list with request code 1 and keeps this page open.
		        Intent intent = new Intent(mContext, DiaryListActivity.class) ;

		        ((Activity)mContext).startActivityForResult(intent,1);
            }
		});
        
        Button monthlyButton = (Button)root.findViewById(R.id.btn_monthly);
        monthlyButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {

		    	Intent intent = new Intent(mContext, MonthlyCalendarActivity.class) ;

		    	// The date comes from the Calendar stored as the tag in init.
		    	intent.putExtra("selectDate", ((Calendar)getTag()).getTimeInMillis());
		    	intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		    	((Activity)mContext).startActivityForResult(intent, 1);
		    	// After starting the monthly view, this activity ends and returns RESULT_OK with
		    	// finish=true to whatever started it.
		    	Intent intentDailyCalendar = new Intent();
            	intentDailyCalendar.putExtra("finish", true);
           	
            	((Activity)mContext).setResult(Activity.RESULT_OK, intentDailyCalendar);
		    	((Activity)mContext).finish();
        	}
        });
        
        Button weeklyButton = (Button)root.findViewById(R.id.btn_weekly);
        weeklyButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {

		    	Intent intent = new Intent(mContext, WeeklyCalendarActivity.class) ;

		    	intent.putExtra("selectDate", ((Calendar)getTag()).getTimeInMillis());
		    	intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		    	((Activity)mContext).startActivityForResult(intent, 1);
		    	// Same hand-off as the monthly button, but to the weekly view.
		    	Intent intentDailyCalendar = new Intent();
            	intentDailyCalendar.putExtra("finish", true);
           	
            	((Activity)mContext).setResult(Activity.RESULT_OK, intentDailyCalendar);
		    	((Activity)mContext).finish();
        	}
        });
        
        Button tweetButton = (Button)root.findViewById(R.id.btn_tweet);
        tweetButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		// Preferences are read again on each click, so an account saved since the page was
        		// built is seen.
        		pref = PreferenceManager.getDefaultSharedPreferences( mContext );
	        	// With a stored tweet account, the entry's event text and both comments go to
	        	// TwitterActivity.
	        	if( TextUtils.isEmpty(pref.getString(OAuthActivity.TWEET_ACCOUNT, null)) == false ) {
		    		
		    		Intent intent = new Intent(mContext, TwitterActivity.class);
		    		intent.putExtra(	"event",
		    							diaryData.getEventText());
	    			intent.putExtra(	"comment_up",
	    								diaryData.getAgeComment());
	    			intent.putExtra(	"comment_down",
	    								diaryData.getSageComment());
	    			mContext.startActivity(intent);
	    		}else{
	    			if( TextUtils.isEmpty(pref.getString("ACCOUNT_SETTING", null)) ) {
	    				
	    				
	    			}
	    			
		        	// Without an account, a dialog asks whether to open the preference screen;
		        	// "no" just dismisses it.
		        	AlertDialog.Builder dialog;
		        	dialog = new AlertDialog.Builder(mContext);
		        	
		        	dialog.setMessage( R.string.tweet_alert );
		        	dialog.setTitle(R.string.tweet);
		        	dialog.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        		    Intent intent = new Intent(mContext,DailyPreferenceActivity.class);
		        		    mContext.startActivity(intent);
		        		}
		        	});
		        	dialog.setNegativeButton(R.string.no, null);
		        	dialog.create().show();
        	
        
	    		}
        	}
		});
	}
	
	/* (非 Javadoc)
	 * @see jp.co.velbemex.android.agediary.view.CalendarView#createCalendarViews()
	 */
	@Override
	public void createCalendarViews() {
		
		// Runs only while root has no parent, because adding a view that already has one throws.
		// addViewInLayout also skips the layout request that addView would make, so the measure
		// and layout below are done by hand.
		if (root.getParent() == null) addViewInLayout(
				root,
				-1,
				lp);
        
        // The inherited parent measure specs are narrowed to root's FILL_PARENT params, then root
        // is placed at the top-left at its measured size.
        final int childWidthMeasureSpec =
                getChildMeasureSpec(mWidthMeasureSpec, 0, lp.width);
        final int childheightMeasureSpec = 
                getChildMeasureSpec(mHeightMeasureSpec, 0, lp.height);
        root.measure(childWidthMeasureSpec, childheightMeasureSpec);
        root.layout(0, 0, 
                0 + root.getMeasuredWidth(), 
                0 + root.getMeasuredHeight());
        
        
	}
	
	

	/* (非 Javadoc)
	 * @see jp.co.velbemex.android.agediary.view.CalendarView#redrawCalendarView(long)
	 */
	@Override
	public void redrawCalendarView(long tileTime) {
		// The same root is reused; only the diary content and the header are refreshed. Replacing
		// diaryData also changes what getDiaryId and the tweet button report. Another day than the
		// shown one is left alone, as in the month view, and the day is read in UTC as in init.
		if (tileTime != currentTime.toMillis(true)) return;
		// A separate Time is built from tileTime. Since the guard above requires tileTime to equal
		// currentTime's millis, it names the same day.
		Time time = new Time(Time.TIMEZONE_UTC);
		time.set(tileTime);
		
		diaryData = new DiaryData(mContext, time);

        ImageView feelImage = (ImageView)root.findViewById(R.id.Feelings);
        TextView commentText = (TextView)root.findViewById(R.id.text_Event);
        TextView ageCommentText = (TextView)root.findViewById(R.id.text_Comment_up);
        TextView sageCommentText = (TextView)root.findViewById(R.id.text_Comment_down);
        TextView tomorrowText = (TextView)root.findViewById(R.id.text_Tomorrow);
        // Same tension rule as in init: 0 shows the unselected image, otherwise image tension - 1
        // is animated.
        if (diaryData.getTension() != 0) {
        	//画像変更
        	feelImage.setImageResource(calendarResources.getCdCharImages()[diaryData.getTension() - 1]);
        	
	    	final AnimationDrawable animDrawable = (AnimationDrawable) feelImage.getDrawable();
	        feelImage.post(new Runnable() {
	            //アニメーション開始
	            public void run() {
	            	animDrawable.start();
	            }
	        });
        } else {
        	feelImage.setImageResource(R.drawable.cd_1_not_selected);
        }
        
        commentText.setText(diaryData.getEventText());
        ageCommentText.setText(diaryData.getAgeComment());
        sageCommentText.setText(diaryData.getSageComment());
        tomorrowText.setText(diaryData.getMessage());
        
        // Rebuilding the header also reruns showTomorrowTargetText, which queries the database
        // again.
        createHeaderView();
	}
	
	/**
	 * Consumes every long click by returning true and does nothing else.
	 */
	public class MonthlyOnLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View selector) {
						
			return true;
		}
	}
	
	/**
	 * Tracks a press on a tile through the static AnimationHelper.TouchStatus fields, which every
	 * instance shares. Each tile's tag is expected to hold its normal background Drawable.
	 */
	public class MonthlyOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// キャンセルが求められたとき、スロットの見た目を戻す。
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled touch only restores the background; the pressed state and the status
				// are left as they are.
				Drawable bg = (Drawable) v.getTag(); 
				if (bg != null)
					v.setBackgroundDrawable(bg);
			}
			
			// 指が離されたとき、スロットの見た目を戻し、ドラッグ状態を解除する。
			// 押下中でなければ、イベントをカレンダー側に渡す。
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable bg = (Drawable) v.getTag(); 
				if (bg != null)
					v.setBackgroundDrawable(bg);
				
				// Status 1 means a press began with ACTION_DOWN through this listener.
				final int status = AnimationHelper.TouchStatus.status;
				if (status == 1) {
					// ターゲットのタイルの年月日を取得
					if (v.isPressed()) {

						// The tile's grandparent carries its time as a String of milliseconds,
						// which parseLong turns into tileCal.
						ViewGroup rootTile = (ViewGroup) v.getParent().getParent();
						Calendar tileCal = Calendar.getInstance();
						tileCal.setTimeInMillis(Long.parseLong((String) rootTile.getTag()));

						// Resetting to 0 lets the next ACTION_DOWN start a new press.
						AnimationHelper.TouchStatus.status = 0;
					} else {
						// If the view is no longer pressed, the up event is handed to this
						// calendar view and the status stays 1.
						dispatchTouchEvent(event);
					}
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A new press is taken only when none is in progress. It records the raw
					// screen position, marks the view pressed and consumes the event, so later
					// events of the gesture arrive here.
					if (AnimationHelper.TouchStatus.status == 0) {
						AnimationHelper.TouchStatus.x = (int) event.getRawX();
						AnimationHelper.TouchStatus.y = (int) event.getRawY();
						
						AnimationHelper.TouchStatus.status = 1;
						v.setPressed(true);
						return true;
					}
				}
			}

			// Moves and every other event not consumed above return false, so they pass on.
			return false;
			
		}
	}


	/**
	 * Id of the currently loaded entry; it follows the latest redrawCalendarView.
	 */
	public long getDiaryId() {
		return diaryData.getId();
	}
}
