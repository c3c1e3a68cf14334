/*
 * Lists the day-screen settings and acts on the tapped row: a character dialog, the target list,
 * Twitter login or logout, a holiday data download, passcode on or off, and passcode change. Row
 * titles and details come from two parallel string arrays, and the ITEM_ constants are indexes
 * into them. PrefAdapter draws each row and shows a checkbox only on the passcode-use row, which
 * the click handler then toggles. Every row click sets an OK result, and returns from the passcode
 * and Twitter screens update a preference or refresh the Twitter row's detail.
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

public class DailyPreferenceActivity extends AgeDiaryBaseActivity{
    
    //設定変数
    String[] prefList;
    /**
     * Detail text for each row, indexed like prefList; the Twitter entry is replaced by the
     * logged-in account name when there is one.
     */
    String[] prefDetailList;
    private ListView prefListView;
    private PrefAdapter prefAdapter;
    Context context;
    // 休日XMLファイル情報
    private String[] holiday_names;
    /**
     * Parallel to holiday_names: the spinner position chosen in the holiday dialog picks the URL
     * at the same index.
     */
    private String[] holiday_urls;
    LayoutInflater inflater;

    /**
     * Assigned in getView when the passcode-use row is drawn, and toggled by the click handler for
     * that row.
     */
    private CheckBox passUseCheck;
    
    //設定項目の番目
    private static final int ITEM_CHARACTER = 0;
    private static final int ITEM_TARGET = 1;
    private static final int ITEM_TWITTER = 2;
    private static final int ITEM_HOLIDAY = 3;
    private static final int ITEM_PASSCODE_USE = 4;
    /**
     * These positions must follow the order of the d_preference_item and d_preference_detail
     * arrays, because rows and their handlers are picked by index.
     */
    private static final int ITEM_PASSCODE_CHANGE = 5;
    
    
    
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        inflater = LayoutInflater.from(this);
        context = this; 
        holiday_names = getResources().getStringArray(R.array.holiday_names);
        holiday_urls = getResources().getStringArray(R.array.holiday_urls);

        // レイアウトのセット
        setContentView(R.layout.calendar_preference);
        
        //それぞれの設定項目のセット
        prefList = getResources().getStringArray(R.array.d_preference_item); //設定タイトル
        // This array is changed in place at the Twitter index, so updatePreferenceList reloads the
        // default text from resources when it has to be restored.
        prefDetailList = getResources().getStringArray(R.array.d_preference_detail); //設定詳細情報

        //リストビューのセットアップ
        prefListView = (ListView)findViewById(R.id.pref_list);
        
        // Built after prefList is loaded, because the constructor passes prefList to the base
        // class as the row data.
        prefAdapter = new PrefAdapter(this, 0);
        prefListView.setAdapter(prefAdapter);

        // twitterログイン先の情報の設定
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String strAccount = pref.getString(OAuthActivity.TWEET_ACCOUNT, "");
        // An empty stored account means there is no Twitter login, so the default detail text
        // stays.
        if (strAccount.length() != 0){
            prefDetailList[ITEM_TWITTER] = strAccount;
        }
        
        //各設定項目選択時の動作設定
        prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch(position){
                    case ITEM_CHARACTER:
                        //キャラクター選択ダイアログの表示
                        SelectCharacterDialog charaDialog = new SelectCharacterDialog(context);
                        charaDialog.showTimePickerSelectDialog(context);
                        break;
                    case ITEM_TARGET:
                        //対象者一覧画面へ
                        Intent targetIntent = new Intent(context, SettingTargetActivity.class);
                        startActivity(targetIntent);
                        break;
                    case ITEM_TWITTER:
                        //twitter設定
                        // 設定値の取得
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DailyPreferenceActivity.this);
                        String strAccount = pref.getString(OAuthActivity.TWEET_ACCOUNT, "");
                        
                        // ログイン状態確認
                        if (strAccount.length() == 0){
                            TwitterActivity.showTwitterAlert(DailyPreferenceActivity.this);
                        }
                        else{
                            TwitterActivity.showTwitterDeleteAlert(DailyPreferenceActivity.this);
                        }
                        break;
                    case ITEM_HOLIDAY:
                        //休日データのダウンロード
                        final Spinner spinner = new Spinner(context);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                context,
                                android.R.layout.simple_spinner_item,
                                holiday_names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        new AlertDialog.Builder(context).setTitle(R.string.SettingHoliday)
                                .setMessage(R.string.setting_holiday_infomation)
                                .setView(spinner)
                                .setPositiveButton(R.string.yes , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //休日データのダウンロード
                                        HolidayLoadTask task = new HolidayLoadTask(context, false, 
                                                holiday_urls[spinner.getSelectedItemPosition()]);
                                        task.execute(1);
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();          
                        break;
                    case ITEM_PASSCODE_USE:
                        //パスコード使用の切り替え
                        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit1 = pref1.edit();
                        // Flips the checkbox and the stored PASSCODE_USE flag together so the row
                        // and the preference agree; commit writes synchronously.
                        if(passUseCheck.isChecked() == true){
                            passUseCheck.setChecked(false);
                            edit1.putBoolean("PASSCODE_USE", false);
                        }else{
                            passUseCheck.setChecked(true);
                            edit1.putBoolean("PASSCODE_USE", true);
                        }
                        edit1.commit();
                        break;
                    case ITEM_PASSCODE_CHANGE:
                        //パスコード変更
                        Intent i = new Intent(context, PasscodeActivity.class);
                        i.putExtra("START_TYPE", 0);
                        // Request 90001 is handled in onActivityResult, which marks a passcode as
                        // set on OK.
                        startActivityForResult(i, 90001);
                        break;
                    default:
                        break;
                }
                // Set after every click, even for unmatched positions, so tapping any row yields
                // an OK result.
                setResult(RESULT_OK);
            }
            
        });
        
    }
    
    /**
     * 設定項目のリストを更新する
     */
    @Override
    protected void updatePreferenceList(){
        // Recomputes the Twitter row's detail: the account name when logged in, otherwise the
        // default text from resources, since the array may still hold an earlier account name.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String strAccount = pref.getString(OAuthActivity.TWEET_ACCOUNT, "");
        if (strAccount.length() != 0){
            prefDetailList[ITEM_TWITTER] = strAccount;
        }
        else{
            String[] tmpList = getResources().getStringArray(R.array.d_preference_detail);
            prefDetailList[ITEM_TWITTER] = tmpList[ITEM_TWITTER];
        }
        // Assigning the same adapter again makes the list redraw its rows with the new detail.
        prefListView.setAdapter(prefAdapter);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from the passcode screen sets PASSCODE_SET; a cancel leaves it
        // unchanged.
        if (requestCode == 90001 && resultCode == RESULT_OK) {
            // パスコード変更リクエスト戻り
            // パスコード状態をセット
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("PASSCODE_SET", true);
            edit.commit();            
        }
        else if (requestCode == TwitterActivity.REQUEST_CODE){
            //Twitter設定を行った場合には、リストをアップデート
            updatePreferenceList();
        }
    }
    


    
    //設定リストの配列アダプタ
    public class PrefAdapter extends ArrayAdapter<String> {
        
        /**
         * getView inflates preference_item itself, so the base class is given 0 as its resource
         * id.
         */
        public PrefAdapter(Context context, int textViewResourceId){
            super(context, 0, prefList);
        }
        
        // アイテム毎のウィジェットを生成する
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is; both branches below reset the icon and checkbox
            // visibility, so a row first drawn for the passcode item looks right at another
            // position.
            if ( view == null ) {
                //preference_item.xmlをinflateし、convertViewとする
                LayoutInflater inflater = DailyPreferenceActivity.this.inflater;
                view = inflater.inflate(R.layout.preference_item, null);
            }

            // text1はタイトル用TextView
            TextView title = (TextView)view.findViewById(R.id.text1);
            title.setText(prefList[position]);
            //text2は詳細用TextView
            TextView detail = (TextView)view.findViewById(R.id.text2);
            
            detail.setText(prefDetailList[position]);
            
            // The passcode-use row swaps its icon for a checkbox set from PASSCODE_USE, defaulting
            // to false, and keeps it in passUseCheck for the click handler.
            if (position == ITEM_PASSCODE_USE) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                view.findViewById(R.id.prefIcon).setVisibility(View.GONE);
                passUseCheck = (CheckBox)view.findViewById(R.id.prefcheck);
                passUseCheck.setVisibility(View.VISIBLE);
                passUseCheck.setChecked(pref.getBoolean("PASSCODE_USE", false));
            }
            else {
                view.findViewById(R.id.prefIcon).setVisibility(View.VISIBLE);
                view.findViewById(R.id.prefcheck).setVisibility(View.GONE);
            }
            return view;
        }
    }
}
