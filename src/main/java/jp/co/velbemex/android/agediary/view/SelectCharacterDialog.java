/*
 * Shows a single-choice list of characters, each row with an image and a name, and saves the pick
 * to the default shared preferences as a 1-based "CHARACTER_NO". The constructor counts the
 * diaries saved since the last character switch. Each show method then loads the names and images,
 * sets mChoiceItem from the stored number and builds the dialog around CharaAdapter, whose rows
 * read those same fields. A tap only moves mChoiceItem and redraws the list. Only the OK button
 * writes the choice back, after mapping the list position through PutforIkarusDroid.
 */
package jp.co.velbemex.android.agediary.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.Calendar;

import jp.co.velbemex.android.agediary.FirstChkActivity;
import jp.co.velbemex.android.agediary.R;
import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.database.DatabaseHelper;

/**
 * キャラクタ選択ダイアログ<br>
 * <br>
 * キャラクタの選択処理と、選択結果の保存を行う。
 */
public class SelectCharacterDialog extends AlertDialog {

    private static final String TAG = SelectCharacterDialog.class.getSimpleName();
    
    CharaAdapter mAdapter;
    Context context;
    private String[] characters;
    private TypedArray characterImages;
    private TypedArray characterSilhouetteImages;
    private LayoutInflater inflater;
    /**
     * List position of the highlighted row. The adapter checks the row equal to it, and OK turns
     * it into the saved number.
     */
    private int mChoiceItem;
    private SharedPreferences mSettings;
    /** キャラクタ切り替え日以降の日記数 */
    private int diaryCount = 0;
    /** キャラクタ選択に必要な日記数の係数 */
    private static final int CHARACTER_LIMIT_NUM = 0;
    
    /**
     * Counts DiaryTable rows whose currentTime is after midnight of the day stored under
     * character_update_date. With no stored date the current time is used, so only diaries after
     * today's midnight count. The database is opened and closed here, so the later click handlers
     * only read diaryCount.
     */
    public SelectCharacterDialog(Context context) {
        super(context);
        this.context = context;
        DatabaseHelper mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Calendar switchDateCal = Calendar.getInstance();
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // 前回のキャラクタ切り替え日時を取得
        switchDateCal.setTimeInMillis(mSettings.getLong("character_update_date", System.currentTimeMillis()));
        // Truncating to the start of the day means a switch at 15:00 still counts that day's
        // diaries from 00:00 onward, because the filter below is strictly greater than midnight.
        switchDateCal.set(Calendar.HOUR_OF_DAY, 0);
        switchDateCal.set(Calendar.MINUTE, 0);
        switchDateCal.set(Calendar.SECOND, 0);
        switchDateCal.set(Calendar.MILLISECOND, 0);
        // キャラクタ切り替え日以降に保存済みの日記をカウント
        Cursor cursor = db.query("DiaryTable",
                DiaryData.Column.columns,
                "currentTime>"+switchDateCal.getTimeInMillis(),
                null, null, null, "currentTime desc");
        // A null cursor leaves diaryCount at 0. The cursor is closed as soon as it has been
        // counted.
        if(cursor != null){
            diaryCount = cursor.getCount();
            cursor.close();
        }
        db.close();
    }
    /**
     * <初回起動>
     * キャラクタ選択ダイアログを生成して表示を行う。
     * 選択されたキャラクタを共有領域に保存するロジックが実行される。
     * @param firstAct ダイアログを生成するアクティビティ
     */
    public void showFirstDialog(FirstChkActivity firstAct)
    {
        // These fields must be set before CharaAdapter is built, because its constructor passes
        // characters and getView uses inflater and characterImages.
        characters = context.getResources().getStringArray(R.array.characters);
        characterImages = context.getResources().obtainTypedArray(R.array.character_images);
        characterSilhouetteImages = context.getResources().obtainTypedArray(R.array.character_images_silhouette);
        inflater = LayoutInflater.from(context);

        // The stored number is 1-based with a default of 1, so with no saved value position 0 is
        // preselected. Here it is used as the position directly, without GetforIkarusDroid.
        mChoiceItem = mSettings.getInt("CHARACTER_NO", 1) -1;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_character);
        
        mAdapter = new CharaAdapter(context);
        builder.setSingleChoiceItems(mAdapter, mChoiceItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 日記数が足りない場合はキャラクタ使用不可ダイアログを出す
                if (which >= 3 + 1){
                    int val = which - 3;
                    if (val * CHARACTER_LIMIT_NUM > diaryCount){//選択不可の場合
                        AlertDialog.Builder charaUseAlartBuilder = new AlertDialog.Builder(context);
                        charaUseAlartBuilder.setMessage(R.string.chara_use_alert);
                        charaUseAlartBuilder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        charaUseAlartBuilder.create().show();
                        return;//リターンして選択反映させない.
                    }
                }
                Log.d("DEBUG", "OK");
                // Storing which and notifying the adapter redraws every row, so the check mark
                // follows the tap. Nothing is saved until OK.
                mChoiceItem = which;
                mAdapter.notifyDataSetChanged();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                SharedPreferences.Editor mEditor = mSettings.edit();
                // For example, position 5 becomes 9 through PutforIkarusDroid and is saved as 10.
                mEditor.putInt("CHARACTER_NO", PutforIkarusDroid(mChoiceItem)+1);
                mEditor.commit();
                dialog.dismiss();
                // onDialogDismiss is called from OK, Cancel and the back-key cancel, so the
                // activity is told once whichever way the dialog closes.
                firstAct.onDialogDismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            	firstAct.onDialogDismiss();
            }
        });
        // キャンセル (Backキーでダイアログを閉じた時に発生するイベント)
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                firstAct.onDialogDismiss();
            }
        });
        builder.show();
    }
    /**
     * キャラクタ選択ダイアログを生成して表示を行う。<br>
     * 選択されたキャラクタを共有領域に保存するロジックが実行される。
     * 
     * @param context ダイアログ生成を行うコンテキスト
     */
    public void showTimePickerSelectDialog(Context context)
    {
        characters = context.getResources().getStringArray(R.array.characters);
        characterImages = context.getResources().obtainTypedArray(R.array.character_images);
        characterSilhouetteImages = context.getResources().obtainTypedArray(R.array.character_images_silhouette);
        inflater = LayoutInflater.from(context);

        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the preferences from the passed context and maps the stored number through
        // GetforIkarusDroid: a saved 10 becomes index 9, which shows at position 5.
        mChoiceItem = GetforIkarusDroid(mSettings.getInt("CHARACTER_NO", 1) -1);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_character);
        
        mAdapter = new CharaAdapter(context);
        // The same diary-count gate as in showFirstDialog. Here context is the method parameter,
        // not the field.
        builder.setSingleChoiceItems(mAdapter, mChoiceItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 日記数が足りない場合はキャラクタ使用不可ダイアログを出す
                if (which >= 3 + 1){
                    int val = which - 3;
                    if (val * CHARACTER_LIMIT_NUM > diaryCount){//選択不可の場合
                        AlertDialog.Builder charaUseAlartBuilder = new AlertDialog.Builder(context);
                        charaUseAlartBuilder.setMessage(R.string.chara_use_alert);
                        charaUseAlartBuilder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        charaUseAlartBuilder.create().show();
                        return;//リターンして選択反映させない.
                    }
                }
                Log.d("DEBUG", "OK2");
                mChoiceItem = which;
                mAdapter.notifyDataSetChanged();
            }
        });
        // Saves in the same way as showFirstDialog but notifies no activity. With no cancel
        // listener, the back key closes the dialog without saving.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                SharedPreferences.Editor mEditor = mSettings.edit();
                mEditor.putInt("CHARACTER_NO", PutforIkarusDroid(mChoiceItem)+1);
                mEditor.commit();
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 保存されたキャラクタ番号を表示位置に変換する
     */
    private int GetforIkarusDroid(int item){
        // Stored indices 8 and above shift down by 4, and 0 to 3 pass unchanged, so index 9 shows
        // at position 5. Indices 4 to 7 are also returned unchanged.
        if(item >= 8){
            item -= 4;
        }
        return item;
    }
    
    /**
     * 表示位置を保存用のキャラクタ番号に変換する
     */
    private int PutforIkarusDroid(int item){
        // Inverse for positions 4 and up, so position 4 is stored as index 8. A round trip through
        // GetforIkarusDroid gives back the same position for any position.
        if(item >= 4){
            item += 4;
        }
        return item;
    }
    
    /**
     * Row adapter over characters, using R.layout.character_items with the name in
     * android.R.id.text1. It reads the dialog's fields directly, so it only works after a show
     * method has filled them.
     */
    public class CharaAdapter extends ArrayAdapter<String>{
        public CharaAdapter(Context context){
            super(context, R.layout.character_items, android.R.id.text1, characters);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Reuses a recycled row and inflates only when there is none. That is why the image,
            // text and check state below are set on every call: they overwrite whatever the reused
            // row last showed.
            View view = convertView;
            if(view == null){
                view = inflater.inflate(R.layout.character_items, null);
            }
            ImageView characterImageView = (ImageView)view.findViewById(R.id.img_character);
            CheckedTextView characterTextView = (CheckedTextView)view.findViewById(android.R.id.text1);
            // キャラクタ画像を設定
            characterImageView.setImageDrawable(characterImages.getDrawable(position));
            characterTextView.setText(characters[position]);
            // The check is taken from mChoiceItem rather than from the list's own checked state,
            // which is why the click handlers call notifyDataSetChanged.
            characterTextView.setChecked(position == mChoiceItem);
            return view;
        }
    }
}
