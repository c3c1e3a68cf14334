/*
 * Edits one day's diary entry. A DiaryData is built for the time passed in selectDate, its four
 * texts fill the edit fields, and its tension picks the character shown in the flipper. Swipes and
 * the arrow images change the character, and onNextFlip and onPreviewFlip store the new index as
 * the tension. The complete button copies the texts back, saves, and returns select_time, which
 * DiaryListActivity reads to reload. Cancel finishes without setting a result.
 */
package jp.co.velbemex.android.agediary;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.util.AnimationHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.android.agediary.util.OnFlipListener;
import jp.co.velbemex.android.agediary.util.ViewFlipper;

public class EditDiaryActivity extends AgeDiaryBaseActivity implements
		OnFlipListener {

	private static final String TAG = EditDiaryActivity.class.getSimpleName();

	private EditText eventEdit;
	private EditText ageEdit;
	private EditText sageEdit;
	private EditText messageEdit;

	private DiaryData diaryData;
	private Button okButton;
	private Button cancelButton;
	private Context mContext;
	private ViewFlipper characterFlipper;
	private AnimationHelper charAnimHelper;
	/**
	 * Holds the entry's date in UTC; the header fields and the returned time are all read from it.
	 */
	private final Time currentTime = new Time("UTC");

	private final List<String> info_jumpUriList = new ArrayList<String>();
	private static final int ADD_INFO_INTENT = 5;
	/**
	 * One result intent, reused for the select_time extra set by the complete button.
	 */
	private final Intent retIntent = new Intent();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int charNum = pref.getInt("CHARACTER_NO", 1);
        
		Resources res = getResources();
		int layoutid = res.getIdentifier("diary_" + charNum + "_edit", "layout",
				this.getPackageName());
		this.setContentView(layoutid);
	
	    // The default date when none is passed is the device's wall-clock time stored as if it
	    // were UTC. Example: 09:00 at UTC+9 is 00:00 UTC; adding the 9-hour offset gives millis
	    // for 09:00 UTC, so the UTC fields read the local 09:00.
	    Calendar cal = Calendar.getInstance();
	    //  端末のタイムゾーンのオフセットを加えた現在時刻をUTCとして扱う
	    cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getRawOffset() + cal.get(Calendar.DST_OFFSET));
	    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
	    
	    
	    
		long selectDate = getIntent().getLongExtra("selectDate", cal.getTimeInMillis());
		mContext = this;
		// Keeps the soft keyboard closed when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		currentTime.set(selectDate);
		this.diaryData = new DiaryData(this, currentTime);
		this.eventEdit = (EditText) this.findViewById(R.id.edit_Event);
		this.ageEdit = (EditText) this.findViewById(R.id.edit_Comment_up);
		this.sageEdit = (EditText) this.findViewById(R.id.edit_Comment_down);
		this.messageEdit = (EditText) this.findViewById(R.id.edit_Tomorrow);
		this.characterFlipper = (ViewFlipper) this.findViewById(R.id.CharacterFlipper);
		
		// The helper gets this activity as its flip listener, and touches on the flipper are
		// passed to it along with this activity.
		charAnimHelper = new AnimationHelper(characterFlipper, 1);
	    charAnimHelper.setFlipListener(this);

	    characterFlipper.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return charAnimHelper.flipWithAnimation(v, event, EditDiaryActivity.this);
			}
	    });
		
		this.eventEdit.setText(this.diaryData.getEventText());
		this.ageEdit.setText(this.diaryData.getAgeComment());
		this.sageEdit.setText(this.diaryData.getSageComment());
		this.messageEdit.setText(this.diaryData.getMessage());
		// The flipper child index equals the tension value, so the stored tension must be a valid
		// child index.
		this.characterFlipper.setDisplayedChild(this.diaryData.getTension());
		
		TextView headerYearText = (TextView) findViewById(R.id.tag_year_digit);
		headerYearText.setText("" + currentTime.year);
		TextView headerMonthText = (TextView) findViewById(R.id.tag_monthly_digit);
		// Time.month is 0-based, hence the +1.
		headerMonthText.setText("" + (currentTime.month + 1));
		TextView headerDayText = (TextView) findViewById(R.id.tag_day_digit);
		headerDayText.setText("" + currentTime.monthDay);
		ImageView weekImage = (ImageView) findViewById(R.id.tag_weekday);
		TypedArray weeks = getResources().obtainTypedArray(R.array.ca_header_weeks);
		// Time.weekDay runs from 0 for Sunday to 6 and indexes the header weekday images; recycle
		// releases the typed array.
		weekImage.setImageDrawable(weeks.getDrawable(currentTime.weekDay));
		weeks.recycle();
		
		ImageView prevCharacter = (ImageView) findViewById(R.id.prevCharacter);
		ImageView nextCharacter = (ImageView) findViewById(R.id.nextCharacter);
		prevCharacter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				prevCharaFlip();
			}
		});
		nextCharacter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextCharaFlip();
			}
		});
		okButton = (Button) findViewById(R.id.CompleteButton);
		okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// Texts are copied into the entry only here, so cancelling discards edits. Tension
				// changes made by flips are likewise saved only on this path.
				diaryData.setEventText(eventEdit.getText().toString());
				diaryData.setAgeComment(ageEdit.getText().toString());
				diaryData.setSageComment(sageEdit.getText().toString());
				diaryData.setMessage(messageEdit.getText().toString());

				// データの保存
				diaryData.save();
				LogWriter.d(TAG, "saveData---getID--->" + diaryData.getId());
				// The entry's time in milliseconds goes under select_time, which DiaryListActivity
				// uses to reload its list.
				retIntent.putExtra("select_time", diaryData.getCurrentTime().toMillis(true));
				setResult(RESULT_OK, retIntent);
				finish();
			}
		});
		cancelButton = (Button) findViewById(R.id.CancelButton);
		if (diaryData.getId() != 0) {
			LogWriter.d(TAG,
					"readInformationData---------getId->"
							+ diaryData.getId());
		} else {
			LogWriter.d(TAG, "not readInformationData-----getId=0");
		}
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
	}
	  /**
	   * 遷移してきたときの処理
	   */
	  @Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Results for ADD_INFO_INTENT are only logged: each returned URI is checked against
		// info_jumpUriList. A missing intent or retUri array ends the handling early.
		case ADD_INFO_INTENT:
			if(data==null||data.getStringArrayExtra("retUri") == null){
				break;
			}
			// 選択されたものの情報を取得
			final String[] retUri = data.getStringArrayExtra("retUri");
			final int retDataCnt = retUri.length;
			final String[] retTitle = data.getStringArrayExtra("retTitle");
			// 取得してきたuriが選択済みかどうかを確認する
			for (int i = 0; i < retDataCnt; i++) {
				if (info_jumpUriList.indexOf(retUri[i]) != -1) {
					LogWriter.d(TAG, "selected");
				} else {
					LogWriter.d(TAG, "noSelect");
				}
			}
			break;
		default:
		}
	}

	/**
	 * Advances the tension with wrap-around, computed from the child shown before the flip.
	 * Example: with 3 children showing 2, the result is 3, which equals the count and becomes 0.
	 * It returns true in every case.
	 */
	public boolean onNextFlip() {
		int nextIndex = this.characterFlipper.getDisplayedChild() + 1;
		if (this.characterFlipper.getChildCount() == nextIndex) {
			nextIndex = 0;
		}
		this.diaryData.setTension(nextIndex);
		return true;
	}

	/**
	 * Mirrors onNextFlip: showing 0 gives -1, which wraps to the last child, for example 2 of 3.
	 */
	public boolean onPreviewFlip() {
		int nextIndex = this.characterFlipper.getDisplayedChild() - 1;
		if (nextIndex < 0) {
			nextIndex = this.characterFlipper.getChildCount() - 1;
		}
		this.diaryData.setTension(nextIndex);
		return true;
	}

	/**
	 * Contentからbitmap形式でイメージを取得する
	 * 
	 * @param contentResolver
	 *            コンテント取得元
	 * @param contentUri
	 *            イメージのUri
	 * @return decodeしたBitmap
	 */
	public static Bitmap loadBitmapFromContentUri(ContentResolver contentResolver,
			Uri contentUri) {
		// The result stays null when the URI cannot be opened, and decodeStream gives null for
		// data it cannot decode. The stream is closed either way, and close errors are ignored.
		Bitmap retBitmap = null;
		InputStream in = null;

		try {
			in = contentResolver.openInputStream(contentUri);
			retBitmap = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException fe) {
			retBitmap = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return retBitmap;
	}

	/**
	 * Animations are set before showNext so the change slides in from the right. onNextFlip runs
	 * first, so it reads the old displayed index.
	 */
	public void nextCharaFlip() {
		characterFlipper.setInAnimation(charAnimHelper.inFromRight);
		characterFlipper.setOutAnimation(charAnimHelper.outToLeft);
		onNextFlip();
		characterFlipper.showNext();
	}

	/**
	 * Follows the same ordering as nextCharaFlip, sliding in from the left.
	 */
	public void prevCharaFlip() {
		characterFlipper.setInAnimation(charAnimHelper.inFromLeft);
		characterFlipper.setOutAnimation(charAnimHelper.outToRight);
		onPreviewFlip();
		characterFlipper.showPrevious();
	}
}
