/*
 * Shows one month of the diary in a flipper of MonthlyCalendarView pages and moves between months
 * by flick, by nextFlip/prevFlip, or by jumping to a given date. onCreate picks a layout with or
 * without an ad and works out the starting instant from saved state, the "selectDate" extra or the
 * current time. It then registers this activity as the AnimationHelper's flip listener. The flip
 * callbacks read the displayed page's tag as a Calendar, build the neighbouring month only at the
 * flipper's edge, and keep at most five pages. moveMonth and onActivityResult rebuild the flipper
 * as a single page, and the options menu opens settings, version info, screenshot sharing or exit.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.util.AnimationHelper;
import jp.co.velbemex.android.agediary.util.LayoutParams;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.android.agediary.util.OnFlipListener;
import jp.co.velbemex.android.agediary.util.SnapShot;
import jp.co.velbemex.android.agediary.util.ViewFlipper;
import jp.co.velbemex.android.agediary.view.MonthlyCalendarView;

/**
 * 月報アクティビティ
 *
 */
public class MonthlyCalendarActivity extends AgeDiaryBaseActivity implements OnFlipListener {

    /** 前後にフリックした際のアニメーションヘルパ */
    private AnimationHelper monthChangeAnimHelper;
    /** 前後にフリックしたViewを管理するViewFlipper */
    private ViewFlipper monthChangeFlipper;
    /** コンテキスト */
    private Context context;
    /** LayoutInflater */
    private LayoutInflater inflater;
    /**
     * Page treated as the reference month; flips, jumps and rebuilds reassign it, and results for
     * request code 1 are redrawn on it.
     */
    private MonthlyCalendarView currentView;

    /**
     * Pattern for the shared screenshot's file name, a timestamp running from year down to
     * milliseconds.
     */
    private static final String DATEFORMAT = "yyyyMMddHHmmssSSS";

    /**
     * Month arithmetic is done in UTC, so adding or subtracting a month never moves the instant by
     * a local offset or DST change.
     */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Built once when the class loads from SnapShot.getSdCardPath(); the folder is created on
     * demand when sharing.
     */
    private static final String FOLDERPATH = SnapShot.getSdCardPath() + "/VELBEMEX/AGEDIARY/";

    // キャラクタ番号
    private int charNum = 0 ;

    /**
     * Must reach a state where monthChangeFlipper holds one page before any flip, save or result
     * callback runs, since they all read its displayed child.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = this;
        // キャラクタ設定
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Remembered so onActivityResult can notice a character change made on another screen and
        // rebuild the page.
        charNum = sp.getInt("CHARACTER_NO", 1);

        // 前回表示状態記憶
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored on every creation, even when the first-check redirect follows.
        prefs.edit().putString("last_calendar", "Monthly").commit();

        // Until the first check has finished, this screen hands over to FirstChkActivity and
        // closes without building any views.
        if (!prefs.getBoolean("isFirstChkFinished", false)) {
            Intent intent = new Intent(this, FirstChkActivity.class);
            startActivity(intent);
            finish();
        } else {
            inflater = LayoutInflater.from(context);
            View mainView = null;

            // With the "license" flag the plain layout is used; otherwise the ad layout is used
            // and an ad is requested if its AdView is present.
            if (prefs.getBoolean("license", false)) {
                mainView = inflater.inflate(R.layout.monthly_mainlayout, null);
            } else {
                mainView = inflater.inflate(R.layout.ad_mainlayout, null);
                AdView adView = (AdView) mainView.findViewById(R.id.ad);
                if (adView != null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
            setContentView(mainView);

            // Both layouts have to contain this id, since every later step goes through the
            // flipper.
            monthChangeFlipper = (ViewFlipper) mainView.findViewById(R.id.monthChangeFlipper);

            // 0 means "no date given"; the same sentinel is used for the saved value below.
            long ms = getIntent().getLongExtra("selectDate", 0);
            LogWriter.d("MonthlyCalendarActivity", "onCreate ...?");
            // A non-zero saved instant wins over the intent extra, so a recreated activity reopens
            // at the month it showed.
            if(savedInstanceState != null) {
                if(savedInstanceState.getLong("current_time") != 0) {
                    ms = savedInstanceState.getLong("current_time");
                }
            }
            Calendar cal = Calendar.getInstance();  // Create UTC Calendar.
            // Shifts the instant by the raw and DST offsets so that, once relabelled as UTC, the fields
            // read as local wall-clock time. For example, with +9h and no DST, 00:30 local reads
            // 00:30 in UTC fields.
            cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getRawOffset() + cal.get(Calendar.DST_OFFSET));
            cal.setTimeZone(UTC_TIMEZONE);
            // A given instant replaces the shifted current time as is, with no offset applied.
            if(ms != 0) { cal.setTimeInMillis(ms); }
            currentView = new MonthlyCalendarView(this, cal.getTimeInMillis());

            monthChangeFlipper.addView(currentView);
            // The helper animates flips on this flipper and calls back onNextFlip/onPreviewFlip on
            // this activity.
            monthChangeAnimHelper = new AnimationHelper(monthChangeFlipper, 1);
            monthChangeAnimHelper.setFlipListener(this);
        }
    }

    /**
     * Saves the displayed page's instant under "current_time", which onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogWriter.d("MonthlyCalendarActivity", "onSaveInstanceState ...?");
        Calendar currentcal = (Calendar) monthChangeFlipper.getCurrentView().getTag();
        outState.putLong("current_time", currentcal.getTimeInMillis());
    }

    /**
     * 指定したViewにタッチリスナーを登録する
     *
     * @param target タッチリスナーを登録するView
     */
    public final void setOnTouchListener(final View target) {
         // Routes every touch on target to the animation helper together with the displayed page;
         // the helper's return value tells Android whether the event was consumed.
         target.setOnTouchListener(new View.OnTouchListener(){
             public boolean onTouch(View v, MotionEvent event) {
                 // View にタッチイベントが発生したときに onTouch メソッドを呼び出す
                 boolean ret = monthChangeAnimHelper.flipWithAnimation(monthChangeFlipper.getCurrentView(), event, context);
                 return ret;
             }
         });
     }

    /**
     * 次、・・・月表示後イベントメソッド
     * @see jp.co.velbemex.android.agediary.util.OnFlipListener#onNextFlip()
     */
    public boolean onNextFlip() {
        // Derives the next month from the displayed page, e.g. a page tagged 31 January becomes
        // the end of February, because Calendar clamps the day.
        Calendar currentcal = (Calendar) monthChangeFlipper.getCurrentView().getTag();
        Calendar nextcal = Calendar.getInstance();
        nextcal.setTimeZone(UTC_TIMEZONE);
        nextcal.setTimeInMillis(currentcal.getTimeInMillis());
        nextcal.add(Calendar.MONTH, 1);

        // 次の月がまだ作られていない場合
        if( monthChangeFlipper.getCurrentView().equals(
                monthChangeFlipper.getChildAt(monthChangeFlipper.getChildCount() - 1)) ) {
            // A new page is built only when the displayed page is the last child; otherwise the
            // existing right-hand neighbour is reused.
            currentView = new MonthlyCalendarView(context, nextcal.getTimeInMillis());
            // With five pages already present, the leftmost is dropped before appending, so at
            // most five months are kept.
            if (monthChangeFlipper.getChildCount() > 4) {
                monthChangeFlipper.removeViewAt(0);
            }
            monthChangeFlipper.addView(currentView, monthChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);
        }

        // 基準の月を新しく表示した月に変更する(表示中の月の右隣)
        currentView = (MonthlyCalendarView) monthChangeFlipper.getChildAt(monthChangeFlipper.getDisplayedChild() + 1);
        // The caller shows the right-hand neighbour afterwards; returning true reports that one
        // exists.
        return (true);
    }

    /**
     * 今月の月間カレンダに戻る
     *
     */
    public final void moveToCurrentMonth() {
        // Today at midnight in UTC fields; moveMonth compares only year and month.
        Calendar toDate = Calendar.getInstance();
        toDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        toDate.set(Calendar.HOUR_OF_DAY, 0);
        toDate.set(Calendar.MINUTE, 0);
        toDate.set(Calendar.SECOND, 0);
        toDate.set(Calendar.MILLISECOND, 0);

        moveMonth(toDate);
    }

    /**
     * 月間カレンダを引数指定の日付に移動する
     *
     * @param toDate 移動先の日付
     */
    public final void moveMonth(Calendar toDate) {

        // A date in the displayed month builds nothing new; only a different year or month
        // replaces the pages.
        boolean isMonthChanged = false;
        Calendar currentcal = (Calendar) monthChangeFlipper.getCurrentView().getTag();
        if (currentcal.get(Calendar.YEAR) != toDate.get(Calendar.YEAR)
                || currentcal.get(Calendar.MONTH) != toDate.get(Calendar.MONTH)) {
            currentView = new MonthlyCalendarView(context, toDate.getTimeInMillis());
            isMonthChanged = true;
        }

        // 表示する月が切り替わった
        if (isMonthChanged) {
            // 全て削除
            monthChangeFlipper.setInAnimation(null);
            // Animations are cleared first, so emptying and refilling the flipper happens without
            // a visible flip.
            monthChangeFlipper.setOutAnimation(null);
            // After this the flipper holds only the target month, shown at index 0.
            monthChangeFlipper.removeAllViews();
            monthChangeFlipper.addView(currentView, monthChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);
            monthChangeFlipper.setDisplayedChild(0);
        }

        // 基準の月を新しく表示した月に変更する(アニメーション終了後には一番右端に表示された月間カレンダが基準の月間カレンダとなる)
        currentView = (MonthlyCalendarView) monthChangeFlipper
                .getChildAt(monthChangeFlipper.getChildCount() - 1);
    }

    /**
     * 前、・・・月表示後イベントメソッド
     * @see jp.co.velbemex.android.agediary.util.OnFlipListener#onPreviewFlip()
     */
    public boolean onPreviewFlip() {
        // Mirror of onNextFlip: one month back, e.g. from 31 March to the end of February.
        Calendar currentcal = (Calendar) monthChangeFlipper.getCurrentView().getTag();
        Calendar prevcal = Calendar.getInstance();
        prevcal.setTimeZone(UTC_TIMEZONE);
        prevcal.setTimeInMillis(currentcal.getTimeInMillis());
        prevcal.add(Calendar.MONTH, -1);

        // 前の月がまだ作られていない場合
        if( monthChangeFlipper.getCurrentView().equals(
                monthChangeFlipper.getChildAt(0)) ) {
            // Built only when the displayed page is the first child; otherwise the left neighbour
            // already exists.
            currentView = new MonthlyCalendarView(context, prevcal.getTimeInMillis());
            // With five pages present, the rightmost is dropped before prepending at index 0,
            // again keeping at most five.
            if (monthChangeFlipper.getChildCount() > 4) {
                monthChangeFlipper.removeViewAt(monthChangeFlipper.getChildCount() - 1);
            }
            monthChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
        }

        // 基準の月を新しく表示した月に変更する(表示中の月の左隣)
        currentView = (MonthlyCalendarView) monthChangeFlipper.getChildAt(monthChangeFlipper.getDisplayedChild() - 1);
        return (true);
    }

    /**
     * 他画面から戻った際の処理メソッド
     * @see android.app.Activity#onActivityResult(int,int,android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

         // A character change is checked before the result code, so the page is rebuilt even after
         // a cancelled screen.
         super.onActivityResult(requestCode, resultCode, data);
         SharedPreferences sp;
         sp = PreferenceManager.getDefaultSharedPreferences(this);
         int newcharNum = sp.getInt("CHARACTER_NO", 1);

         if(newcharNum != charNum) {
             charNum = newcharNum;
             // The same instant is copied into a UTC calendar without being moved, so the rebuilt
             // page shows the same month.
             Calendar currentcal = (Calendar) monthChangeFlipper.getCurrentView().getTag();
             Calendar nextcal = Calendar.getInstance();
             nextcal.setTimeZone(UTC_TIMEZONE);
             nextcal.setTimeInMillis(currentcal.getTimeInMillis());

             currentView = new MonthlyCalendarView(context, nextcal.getTimeInMillis());

             // The flipper is reset to this single page, discarding cached neighbours drawn with
             // the old character.
             monthChangeFlipper.removeAllViews();
             monthChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
             monthChangeFlipper.setDisplayedChild(0);
         } else {
             // Cancelled results change nothing here apart from the finish check at the end.
             if(resultCode != Activity.RESULT_OK) {
                 // cancel
             } else {
                 LogWriter.d("MonthlyCalendarActivity", "flipper=" + monthChangeFlipper
                            + " current=" + monthChangeFlipper.getCurrentView());
                 // 3 is the request code used when the display settings screen is opened from the
                 // menu.
                 if(requestCode == 3) {
                     // 表示設定画面から戻ってきた場合は現在表示している月を再描画
                     Calendar currentcal = (Calendar) monthChangeFlipper.getCurrentView().getTag();
                     Calendar nextcal = Calendar.getInstance();
                     nextcal.setTimeZone(UTC_TIMEZONE);
                     nextcal.setTimeInMillis(currentcal.getTimeInMillis());

                     currentView = new MonthlyCalendarView(context, nextcal.getTimeInMillis());

                     monthChangeFlipper.removeAllViews();
                     monthChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
                     monthChangeFlipper.setDisplayedChild(0);

                 } else if (requestCode == 1) {
                     // Each instant in the returned "millis" array is redrawn on the reference
                     // page; a missing array skips straight to the tomorrow-goal text.
                     if (data != null) {
                         long[] millis = data.getLongArrayExtra("millis");
                         if (millis != null) {
                             for (int i = 0; i < millis.length; i++) {
                                 currentView.redrawCalendarView(millis[i]);
                             }
                         }
                     }
                     // tomorrow target TextView
                     currentView.showTomorrowTargetText();
                 }
             }
         }
         // Any result carrying finish=true closes this screen, even after a rebuild above;
         // otherwise "Monthly" is stored again as the last calendar.
         if (data != null && data.getBooleanExtra("finish", false)) {
             finish();
         } else {
             PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
                             "last_calendar", "Monthly").commit();
         }
    }

    /**
     * Returns true so the menu can open; its items are built fresh in onPrepareOptionsMenu.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        LogWriter.d("MonthlyCalendarActivity", "onCreateOptionsMenu ageage");
        return true;
    }

    /**
     * 月間 OPtionメニュー前イベントメソッド
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        // Cleared on each preparation so items do not pile up each time the menu opens.
        menu.clear();
        menu.add(Menu.NONE, R.id.option_menu_viewsetting, Menu.NONE,
                getResources().getString(R.string.option_menu_viewsetting));
        menu.add(Menu.NONE, R.id.option_menu_version, Menu.NONE,
                getResources().getString(R.string.option_menu_version));
        menu.add(Menu.NONE, R.id.option_menu_share, Menu.NONE,
                getResources().getString(R.string.option_menu_share));
        menu.add(Menu.NONE, R.id.option_menu_finish, Menu.NONE,
                getResources().getString(R.string.option_menu_finish));

        // Icons are set by position, so they rely on the four add calls above staying in this
        // order.
        menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.menu_button_refilset));
        menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.menu_button_version));
        menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.menu_button_share));
        menu.getItem(3).setIcon(getResources().getDrawable(R.drawable.menu_button_quit));
        return true;
    }

    /**
     * 月間 OPtionメニュー選択時処理メソッド
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Stays false for unknown ids, so those items are left to other handlers.
        boolean dealt = false;

        switch(item.getItemId()) {
            case R.id.option_menu_viewsetting:
                // 「表示設定画面」を起動する
                Intent intent = new Intent(this, FullPreferenceActivity.class);
                intent.putExtra("view_type", 0);
                // Request code 3 makes onActivityResult rebuild the displayed month on return.
                startActivityForResult(intent, 3);
                dealt = true;
                break;
            case R.id.option_menu_version:
                // 「アプリ情報画面」を起動する
                Intent intent3 = new Intent(this, VersionActivity.class);
                startActivity(intent3);
                dealt = true;
                break;
            case R.id.option_menu_share:
                SnapShot s = new SnapShot();
                // The bytes SnapShot.Launch returns for the window's decor view are what gets
                // written as the .jpg.
                byte[] b = s.Launch(this, getWindow().getDecorView());
                Date date = new Date();
                SimpleDateFormat simpledateformat = new SimpleDateFormat(DATEFORMAT);
                String datestring = simpledateformat.format(date);
                File folder = new File(FOLDERPATH);
                if(!folder.exists()) {
                     folder.mkdirs();
                 }
                // Full path, e.g. FOLDERPATH followed by a 17-digit timestamp and ".jpg".
                datestring = FOLDERPATH + datestring + ".jpg";
                // A write failure is printed and nothing is shared.
                try {
                     s.writeDataFile(datestring, b);
                } catch (Exception e) {
                     e.printStackTrace();
                     return true;
                }
                datestring = "file://" + datestring;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/jpg");
                i.putExtra(Intent.EXTRA_STREAM, Uri.parse(datestring));
                startActivity(i);
                dealt = true;
                break;
            case R.id.option_menu_finish:
                // 終了(戻るボタンと同じ動きとなる)する
                finish();
                dealt = true;
                break;
            default:
                break;
        }
        return dealt;
    }

    /**
     * Forward flip without a touch: animations are set first, then onNextFlip makes sure a next
     * page exists before showNext moves onto it.
     */
    public void nextFlip() {
        monthChangeFlipper.setInAnimation(monthChangeAnimHelper.inFromRight);
        monthChangeFlipper.setOutAnimation(monthChangeAnimHelper.outToLeft);
        onNextFlip();
        monthChangeFlipper.showNext();
    }

    /**
     * Backward counterpart of nextFlip; onPreviewFlip has to run before showPrevious so a left
     * page exists.
     */
    public void prevFlip() {
        monthChangeFlipper.setInAnimation(monthChangeAnimHelper.inFromLeft);
        monthChangeFlipper.setOutAnimation(monthChangeAnimHelper.outToRight);
        onPreviewFlip();
        monthChangeFlipper.showPrevious();
    }

}
