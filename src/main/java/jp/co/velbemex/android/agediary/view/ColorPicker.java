/*
 * Builds an alert dialog with a single-choice list of color swatches, led by an "Off" row that
 * stands for white. The one-argument constructor lists date-frame colors with only a Cancel
 * button, so the caller adds OK through setOnClickListener and reads getCurrentColor. The
 * two-argument constructor lists event colors, and its OK button paints the given button. List
 * position p maps to colors[p - plusIndex], where plusIndex is 1 for the Off row. setCurrentColor
 * relies on colors and colorList, which init sets up during construction.
 */
package jp.co.velbemex.android.agediary.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velbemex.android.agediary.R;

/**
 * 色を選択するための独自のカラーピッカー
 * 
 *
 *
 */
public class ColorPicker extends AlertDialog {


	/**
	 * Starting value only; the one-argument constructor replaces it with white.
	 */
	private static final int DEFAULT_COLOR = 0xFF29349C;

	private int[] colors;
	private ViewGroup colorLayout;
	private ListView colorList;
	
	private final Context context;

	/** 空白用にリストの先頭に入れておくカラBグ（Offなど）の個数 */
	private int plusIndex = 0;

	private int currentColor = DEFAULT_COLOR;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public ColorPicker(Context context) {

		super(context);
		this.context = context;
		init(context, true);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel),
				new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		
		// Set after init, which does not read plusIndex; later lookups in the OK handler and
		// setCurrentColor see 1, matching the Off row at position 0.
		plusIndex = 1;
		currentColor = Color.WHITE;

	}

	/**
	 * コンストラクタ
	 * @param context
	 */
	public ColorPicker(Context context, final Button colorButton) {
		
		super(context);
		this.context = context;
		init(context, false);
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok),
				new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The "Off" row gives white, as in the one-argument picker.
						int position = colorList.getCheckedItemPosition();
						// Example: with three event colors the list has four rows, and checked
						// position 2 gives colors[1].
						currentColor = position < plusIndex ? Color.WHITE : colors[position - plusIndex];
						colorButton.setBackgroundColor(currentColor);
						dismiss();
					}
				});
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel),
				new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		
		plusIndex = 1;
	}
	
	public int getCurrentColor() {
		return currentColor;
	}

	public void setCurrentColor(int currentColor) {
		
		this.currentColor = currentColor;
		
		// If currentColor is not in colors, index stays 0, the "Off" row. With duplicates, the first
		// match wins.
		int index = 0;
		int tmpCnt = 0;
		// Example: with colors {A, B, C} and currentColor B, the loop stops with tmpCnt 1, so row
		// 2 is checked.
		for (int color : colors) {
			if (color == currentColor) {
				index = plusIndex + tmpCnt;
				break;
			}
			tmpCnt++;
		}
		colorList.setItemChecked(index, true);
	}

	/**
	 * OKボタンを押したときのアクションを設定する
	 * @param clickListener
	 */
	public void setOnClickListener(
			OnClickListener clickListener) {
		// Calling setButton again for the positive slot replaces any listener set there before.
		setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok), clickListener);
	}

	private void init(Context context, boolean isDateFrameColor) {
		if(isDateFrameColor){
			// 日付枠色の色セット
			TypedArray ta = context.getResources().obtainTypedArray(R.array.date_frame_colors);
			colors = new int[ta.length()];
			for (int i=0; i < ta.length(); i++) {
				colors[i] = ta.getColor(i, 0);
			}
		} else {
			// それ以外はイベント色の色セット
			colors = context.getResources().getIntArray(R.array.local_event_colors);
		}
		
		this.colorLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		colorList = (ListView)colorLayout.findViewById(R.id.colorList);
		setView(colorLayout);

		// Both arrays are one longer than colors: slot 0 is the Off row (white, with the Off
		// label), and slot n holds colors[n - 1] with blank text so only the swatch shows.
		Integer[] colorIntegers = new Integer[colors.length + 1];
		String[] dummyStrs = new String[colors.length + 1];
		// 先頭には「Off」の項目を入れる
		dummyStrs[0] = context.getResources().getString(R.string.color_setting_off);
		colorIntegers[0] = Integer.valueOf(Color.WHITE);
		for (int cnt = 1; cnt <= colors.length; cnt++) {
			colorIntegers[cnt] = Integer.valueOf(colors[cnt - 1]);
			dummyStrs[cnt] = "";
		}
		
		final ColorAdapter adapter = new ColorAdapter(context,
				android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, dummyStrs, colorIntegers);
		colorList.setAdapter(adapter);
		colorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		final Integer[] colorIntegersArray = colorIntegers;
		colorList.setBackgroundColor(Color.WHITE);
		colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * リストからクリックしたとき
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Records the tapped row's color right away, which is white for the Off row; the
				// two-argument picker's OK handler works from the checked position instead.
				currentColor = colorIntegersArray[position];
			}
		});

		colorList.setItemChecked(0, true);
		setTitle(R.string.SettingColor);

	}

	/**
	 * Uses the string array only for row labels and the parallel Integer array for each row's
	 * background; both are indexed by list position.
	 */
	public class ColorAdapter extends ArrayAdapter<String>{
		private final Context context;
		private final Integer[] objects;
		private final String[] dummy;
		private final LayoutInflater inflater;

		public ColorAdapter(Context context, int resource,
				int textViewResourceId, String[] dummyObjects, Integer[] objects){
			super(context, resource, textViewResourceId, dummyObjects);
			this.context = context;
			this.objects = objects;
			this.dummy = dummyObjects;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 各行の表示に色を設定する
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent){
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView)view.findViewById(android.R.id.text1);
			text.setText(dummy[position]);
			// White rows, including the Off row, get their background cleared rather than painted
			// white, which also removes a color left on a recycled convertView.
			if(objects[position] != Color.WHITE) {
				view.setBackgroundColor(objects[position]);
			}
			else {
				view.setBackgroundResource(0);
			}
			return view;
		}
	}
}
