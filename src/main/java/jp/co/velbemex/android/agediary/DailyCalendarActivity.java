/*
 * Shows one diary day at a time inside a flipper, lets the user page to neighbouring days or jump
 * to a given day, and offers delete, display-setting, version, share and quit actions from the
 * options menu. Each page is a DailyCalendarView, and every handler reads the displayed child's
 * tag as a Calendar to learn which day is on screen. nextFlip and prevFlip first call onNextFlip
 * or onPreviewFlip so that a neighbour page exists, then animate to it. Days that change are
 * collected in one shared result intent through retValueManager and returned with setResult.
 */
package jp.co.velbemex.android.agediary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.util.AnimationHelper;
import jp.co.velbemex.android.agediary.util.LayoutParams;
import jp.co.velbemex.android.agediary.util.OnFlipListener;
import jp.co.velbemex.android.agediary.util.ResultValueManager;
import jp.co.velbemex.android.agediary.util.SnapShot;
import jp.co.velbemex.android.agediary.util.ViewFlipper;
import jp.co.velbemex.android.agediary.view.DailyCalendarView;

/**
 * 日表示画面.
 * <ul>
 * <li> UTCのカレンダー情報をもとに日ごとのViewを構築・管理する。 
 * </ul>
 */
public class DailyCalendarActivity extends AgeDiaryBaseActivity 
                                    implements OnFlipListener {

    /**
     * A single result intent reused by every setResult call except quit; retValueManager writes
     * the changed day millis into it before it is returned.
     */
    private final Intent retIntent = new Intent();
    /**
     * Holds the millis of days that were redrawn or deleted, and copies them into retIntent
     * through setResultIntent.
     */
    private final ResultValueManager retValueManager = new ResultValueManager();
    private Context context;

    // 表示中のDailyCalendarView
    private DailyCalendarView currentView;
    
    // 日移動用
    private ViewFlipper dayChangeFlipper;
    /**
     * Holds the slide animations and passes flip gestures to this activity through the
     * OnFlipListener registered in onCreate.
     */
    private AnimationHelper dayAnimHelper;

    /**
     * Pattern for share file names: 17 digits running from year down to milliseconds, so captures
     * taken in different milliseconds get different names.
     */
    private static final String DATEFORMAT = "yyyyMMddHHmmssSSS";
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    /**
     * Directory on external storage for shared screen captures; the share handler creates it when
     * it is missing.
     */
    private static final String FOLDERPATH = SnapShot.getSdCardPath()
    + "/VELBEMEX/AGEDIARY/";

    //現在選択中の時刻
    private long selectDateMills = 0L;
    
    long resultId = -1;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come ahead of
        // the layout inflation below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        SharedPreferences pref  = PreferenceManager.getDefaultSharedPreferences(this);
        // Until the first-run check is done, this screen hands over to FirstChkActivity and closes
        // without building views, so the flipper stays null on that path.
        if (!pref.getBoolean("isFirstChkFinished", false)){
            Intent i = new Intent(this, FirstChkActivity.class);
            startActivity(i);
            finish();
        }
        else {
            View mainLayout = null;
            LayoutInflater inflater = LayoutInflater.from(context);
            // The "license" flag selects the layout without an ad; otherwise the ad layout is
            // used, and an ad is requested if its AdView is found.
            if (pref.getBoolean("license", false)) {
                mainLayout = inflater.inflate(R.layout.monthly_mainlayout, null);
            }
            else {
                mainLayout = inflater.inflate(R.layout.ad_mainlayout, null);
                AdView adView = (AdView)mainLayout.findViewById(R.id.ad);
                if (adView != null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
    
            setContentView(mainLayout);
    
            Calendar cal = Calendar.getInstance();
            // Shifts the instant by the local raw and daylight offsets, then switches to UTC so
            // the UTC fields read the local wall-clock time. Example: at 00:30 in a zone of +9
            // hours without daylight saving, the UTC instant is 15:30 of the previous day; adding
            // 9 hours makes the UTC fields show 00:30 of the local day.
            cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getRawOffset() + cal.get(Calendar.DST_OFFSET));
            cal.setTimeZone(UTC_TIMEZONE);
            
            long currentMillis = getIntent().getLongExtra("selectDate", 0L);
            //オリエンテーション時
            if (savedInstanceState != null && savedInstanceState.getLong("current_time") != 0L){
                    currentMillis = savedInstanceState.getLong("current_time");            
            }
            // If both sources give zero, the shifted current time built above is kept.
            if (currentMillis != 0L){
                cal.setTimeInMillis(currentMillis);
            }
            // The opening day (or 0); the delete menu sets it to the day shown at that time.
            selectDateMills = currentMillis;

            dayChangeFlipper = (ViewFlipper) findViewById(R.id.monthChangeFlipper);
            dayAnimHelper = new AnimationHelper(dayChangeFlipper, 1);
            currentView = new DailyCalendarView(this, cal.getTimeInMillis(), dayAnimHelper, dayChangeFlipper, true);
            // The flipper starts with exactly one page, and the flip handlers add pages on either
            // side from here.
            dayChangeFlipper.addView(currentView);
            // The listener is registered after the first page is added, so a flip callback has a
            // current view whose tag it can read.
            dayAnimHelper.setFlipListener(this);
        }
        // retIntent is a final field set at construction, so this check always passes and an OK
        // result is set even when the first-run branch finished the activity.
        if (retIntent != null) {
            setResult(Activity.RESULT_OK, retIntent);
        }

    }

    /**
     * 次の日付に移動し、画面表示を更新する処理
     */
    @Override
    public boolean onNextFlip() {
        // Reads the displayed day from the current page's Calendar tag. Adding one day in UTC
        // rolls over month and year ends, so the last day of a month becomes the first day of the
        // next.
        Calendar cal = (Calendar)dayChangeFlipper.getCurrentView().getTag();

        // めくった先に表示したい日付をselecttimeに入れる
        Calendar selecttime = Calendar.getInstance();
        selecttime.setTimeZone(UTC_TIMEZONE);
        selecttime.setTimeInMillis(cal.getTimeInMillis());
        selecttime.add(Calendar.DAY_OF_MONTH, +1);
               
        // A new page is built only when the displayed page is the last child; otherwise the next
        // day is already loaded to the right and is reused.
        if(dayChangeFlipper.getCurrentView().equals(dayChangeFlipper.getChildAt(dayChangeFlipper.getChildCount() - 1))){

            // 表示日、各種フォーマットとリソースリスト、基準日をセットしたViewを作成
            currentView = new DailyCalendarView(context, selecttime.getTimeInMillis()
                    , dayAnimHelper, dayChangeFlipper, false);

            //viewflipperの枚数が4枚を超える場合は
            //一番過去の日付のviewを除いて
            //めくった先の日付が追加されるようにする
            if(dayChangeFlipper.getChildCount() > 4){
                // With five pages already present, the leftmost and earliest page is dropped
                // before appending, so five pages become four and then five again and the flipper
                // never grows past five here.
                dayChangeFlipper.removeViewAt(0);
            }

            // 子Viewは、LayoutParamsで指定した位置に配置
            dayChangeFlipper.addView(currentView, dayChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);

        }


        // ViewFlipperの子Viewから、処理するViewを取得
        currentView = (DailyCalendarView) dayChangeFlipper
                .getChildAt(dayChangeFlipper.getDisplayedChild() + 1);

        // currentView, set just above, now points at the child after the displayed one, which is
        // the page that showNext in nextFlip reveals.
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the displayed day's millis under "current_time", which onCreate reads back to
        // rebuild on that day.
        long mills = ((Calendar)dayChangeFlipper.getCurrentView().getTag()).getTimeInMillis();
        outState.putLong("current_time", mills);
    }

    /**
     * 前の日付に移動し、画面表示を更新する処理
     */
    @Override
    public boolean onPreviewFlip() {

        // Mirror of onNextFlip: subtracting one UTC day takes the first of a month back to the
        // last day of the previous month.
        Calendar cal = (Calendar)dayChangeFlipper.getCurrentView().getTag();

        // めくった先に表示したい日付をselecttimeに入れる
        Calendar selecttime = Calendar.getInstance();
        selecttime.setTimeZone(UTC_TIMEZONE);
        selecttime.setTimeInMillis(cal.getTimeInMillis());
        selecttime.add(Calendar.DAY_OF_MONTH, -1);

        // 先頭のViewを表示中のときは
        if(dayChangeFlipper.getCurrentView().equals(dayChangeFlipper.getChildAt(0))){

            // 表示日、各種フォーマットとリソースリスト、基準日をセットしたViewを作成
            currentView = new DailyCalendarView(context, selecttime.getTimeInMillis()
                    , dayAnimHelper, dayChangeFlipper, false);

            //viewflipperの枚数が4枚を超える場合は
            //一番未来の日付のviewを除いて
            //めくった先の日付が追加されるようにする
            if(dayChangeFlipper.getChildCount() > 4){
                // Here the rightmost and latest page is dropped instead, and the new earlier day
                // is inserted at index 0, which keeps the five-page limit.
                dayChangeFlipper.removeViewAt(dayChangeFlipper.getChildCount() - 1);
            }

            // 子Viewは、LayoutParamsで指定した位置に配置
            dayChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);

        }

        // ViewFlipperの子Viewから、処理するViewを取得
        currentView = (DailyCalendarView) dayChangeFlipper.getChildAt(dayChangeFlipper.getDisplayedChild() - 1);

        // currentView was set to the child before the displayed one, which is the page that
        // showPrevious in prevFlip reveals.
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Request 3 is the display-settings screen started from the menu.
            // DailyPreferenceActivity sets OK on any row click, so any visit where a row was
            // tapped leads here.
            if( requestCode == 3 ) { 
                //表示の設定変更を行ったとき
                Calendar cal = (Calendar)dayChangeFlipper.getCurrentView().getTag();
    
                // 表示中の日付のミリ秒を再セット
                Calendar selecttime = Calendar.getInstance();
                selecttime.setTimeZone(UTC_TIMEZONE);
                selecttime.setTimeInMillis(cal.getTimeInMillis());
        
                // Rebuilds the displayed day as a fresh page, and every cached neighbour is
                // discarded below, so the next flips build new pages too.
                currentView = new DailyCalendarView(context, selecttime.getTimeInMillis()
                        , dayAnimHelper, dayChangeFlipper, false);
        
                // 既存のViewを削除して作り直したViewのみにする
                dayChangeFlipper.removeAllViews();        
                dayChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
                // The rebuilt page is now the only child, so index 0 shows it.
                dayChangeFlipper.setDisplayedChild(0);
                
                setResult(RESULT_OK, retIntent);
            }
            else if (requestCode == 1){
                // Request 1 results name changed days through a single "select_time" long or a
                // "millis" array. A -1 or a missing array means absent, and a result with neither
                // is ignored.
                if (data != null && 
                        (data.getLongExtra("select_time", -1) != -1
                        || data.getLongArrayExtra("millis") != null )){
                    if (data.getLongExtra("select_time", -1) != -1)  {
                        currentView.redrawCalendarView(data.getLongExtra("select_time", -1));
                    }
                    // The single value is stored first, even when it is -1, and a "millis" array
                    // replaces it. Example: with select_time absent and millis {a, b}, the stored
                    // values are [-1] and then {a, b}; if both are present, select_time is redrawn
                    // too but only {a, b} is returned.
                    long[] millis = new long[]{data.getLongExtra("select_time", -1)};
                    retValueManager.setValues(millis);
                    if (data.getLongArrayExtra("millis") != null){
                        millis = data.getLongArrayExtra("millis");
                        for(int i = 0; i < millis.length; i++){
                            currentView.redrawCalendarView(millis[i]);
                        }
                        retValueManager.setValues(millis);
                    }                    
                    //明日の対象者TVを表示する
                    currentView.showTomorrowTargetText();

                    // Copies the stored millis into retIntent so they travel back with the OK
                    // result.
                    retValueManager.setResultIntent(retIntent);
                    setResult(RESULT_OK, retIntent);
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true lets the menu be shown; its items are built in onPrepareOptionsMenu.
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        // Clearing first keeps items from piling up, because this method runs each time the menu
        // is about to be shown.
        menu.clear();
        menu.add(Menu.NONE, R.id.option_menu_delete, 0,
                getResources().getString(R.string.option_menu_delete)); //削除メニュー
        menu.add(Menu.NONE, R.id.option_menu_viewsetting, 0,
                getResources().getString(R.string.option_menu_viewsetting)); //表示設定メニュー
        menu.add(Menu.NONE, R.id.option_menu_version, 0,
                getResources().getString(R.string.option_menu_version)); //バージョンメニュー
        menu.add(Menu.NONE, R.id.option_menu_share, 0,
                getResources().getString(R.string.option_menu_share)); //共有メニュー
        menu.add(Menu.NONE, R.id.option_menu_finish, 0,
                getResources().getString(R.string.option_menu_finish));  //終了メニュー
        // Icons are assigned by position in add order, so reordering the add calls changes which
        // item gets which icon. Delete, the first item, gets no icon.
        menu.getItem(1).setIcon(
                getResources().getDrawable(R.drawable.menu_button_refilset));
        menu.getItem(2).setIcon(
                getResources().getDrawable(R.drawable.menu_button_version));
        menu.getItem(3).setIcon(
                getResources().getDrawable(R.drawable.menu_button_share));
        menu.getItem(4).setIcon(
                getResources().getDrawable(R.drawable.menu_button_quit));
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {

        case R.id.option_menu_finish: { //終了
            // This local intent shadows the field, so quit returns only the "finish" flag and none
            // of the day millis collected in retIntent.
            Intent retIntent = new Intent();
            retIntent.putExtra("finish", true);
            setResult(RESULT_OK, retIntent);
            finish();
            ret = true;
            break;
        }
        case R.id.option_menu_version: { //バージョンを選択
            Intent i = new Intent(this, VersionActivity.class);
            startActivity(i);
            ret = true;
            break;
        }
        case R.id.option_menu_share: { //画面キャプチャを共有
            
            SnapShot cap = new SnapShot();
            // Captures the window's decor view; the returned bytes are written to the JPEG file
            // below.
            byte[] bmp = cap.Launch((Activity) context, getWindow()
                    .getDecorView());

            Date day = new Date();
            
            @SuppressLint("SimpleDateFormat")
            DateFormat df = new SimpleDateFormat(DATEFORMAT);
            // SimpleDateFormat uses the default time zone here, not the UTC zone used for the day
            // calendars.
            String filename = df.format(day);


            File file = new File(FOLDERPATH);

            // The capture directory, with any parents, is created only when it does not exist yet.
            if ( ! file.exists() ) {
                file.mkdirs();
            }

            filename = FOLDERPATH + filename + ".jpg";

            try {
                // A write failure is printed and nothing is shared.
                cap.writeDataFile(filename, bmp);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            filename = "file://" + filename;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filename));
            startActivity(intent);
            
            ret = true;
            break;
        }
        case R.id.option_menu_viewsetting: { //表示設定メニュー
            Intent i = new Intent(this, DailyPreferenceActivity.class);
            // Request code 3 is matched in onActivityResult, which rebuilds the day page when
            // settings return OK.
            startActivityForResult(i, 3);
            ret = true;
            break;
        }
        case R.id.option_menu_delete: { //削除メニュー
            // The day is captured when the menu item is chosen, so the dialog's OK deletes the day
            // that was on screen at that moment.
            selectDateMills = ((Calendar) dayChangeFlipper.getCurrentView().getTag()).getTimeInMillis();
            //データ消去確認ダイアログ
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.confirm_label));
            dialog.setMessage(R.string.confirm_delete);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // データ消去処理
                            Time day = new Time("UTC");
                            // A UTC Time matches the UTC Calendar the millis came from, so the day
                            // fields are read in the same zone.
                            day.set(selectDateMills);
                            DiaryData dData = new DiaryData(DailyCalendarActivity.this, day);
                            dData.delete();

                            //画面更新
                            long[] millis = new long[]{selectDateMills};
                            // After the delete, the day's millis go back in the OK result and the
                            // screen closes instead of redrawing.
                            retValueManager.setValues(millis);
                            retValueManager.setResultIntent(retIntent);
                            setResult(RESULT_OK, retIntent);

                            finish(); //画面を閉じる
                        }
                    });

            Dialog showDialog = dialog.create();
            showDialog.show();
            break;
        }

        default: {
            ret = false;
            break;
        }
        }

        return ret;
    }
    
    /**
     * 本日の表示を行う。
     */
    public final void moveToCurrentDay() {
        // Midnight of the current date as counted in UTC. moveDay compares only year, month and
        // date, so the zeroed time matters only for the millis given to a new page.
        Calendar today = Calendar.getInstance();
        today.setTimeZone(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        moveDay(today);
    }
    
    /**
     * ViewFlipper内のViewを指定日のViewに更新する処理.
     * 
     * @param destDay 移動先の日付を表すカレンダー情報 (UTCデータ)
     */
    public final void moveDay(Calendar destDay) {
        // 現在のページの日付(tagにカレンダー情報をセット）を取得する.
            Calendar calCurDay = (Calendar) dayChangeFlipper.getCurrentView().getTag();
            
            // Only a different calendar date triggers a rebuild; for example, a page at 10:00 and
            // a target at 00:00 on the same date keep the current page and its neighbours.
            if (calCurDay.get(Calendar.YEAR) != destDay.get(Calendar.YEAR) ||
                    calCurDay.get(Calendar.MONTH) != destDay.get(Calendar.MONTH) ||
                    calCurDay.get(Calendar.DATE) != destDay.get(Calendar.DATE)){
                
                currentView = new DailyCalendarView(context,destDay.getTimeInMillis(), dayAnimHelper, 
                        dayChangeFlipper, false);
                // Animations are cleared so the jump to the target day is instant; nextFlip and
                // prevFlip set them again before each flip.
                dayChangeFlipper.setInAnimation(null);
                dayChangeFlipper.setOutAnimation(null);
            
                // All cached neighbours are dropped, and flips from the new page build them again.
                dayChangeFlipper.removeAllViews();
                dayChangeFlipper.addView(currentView,dayChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);
                dayChangeFlipper.setDisplayedChild(0);
            }

        // ViewFlipperの子Viewから、処理するViewを取得
        currentView = (DailyCalendarView) dayChangeFlipper
        .getChildAt(dayChangeFlipper.getChildCount() - 1);

    }
    
    // 次の日付に移動
    public void nextFlip(){
        dayChangeFlipper.setInAnimation(dayAnimHelper.inFromRight);
        dayChangeFlipper.setOutAnimation(dayAnimHelper.outToLeft);
        // onNextFlip must run before showNext; without it there would be no page after the last
        // child to show.
        onNextFlip();
        dayChangeFlipper.showNext();
    }
    
    // 前の日付に移動
    public void prevFlip(){
        dayChangeFlipper.setInAnimation(dayAnimHelper.inFromLeft);
        dayChangeFlipper.setOutAnimation(dayAnimHelper.outToRight);
        // onPreviewFlip runs first so that a page exists before the first child when showPrevious
        // moves back.
        onPreviewFlip();
        dayChangeFlipper.showPrevious();
    }
}
