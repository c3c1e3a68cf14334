/*
 * Lists the seven weekday labels, each with a color swatch, and lets the user recolor them one at
 * a time. Each color is loaded from the default shared preferences under a key built from the
 * view_type extra and the day index. Tapping a row remembers its position and opens
 * ViewSettingColorPicker with that row's current color. A successful pick is written into the
 * shared colors array, the list is redrawn, and the whole array goes back to the caller as the
 * "colors" extra.
 */
package jp.co.velbemex.android.agediary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class WeekColorPreferenceActivity extends AgeDiaryBaseListActivity{	


	String[] weeks;
	int[]  colors;

	/**
	 * Row of the last click. It stays -1 until a row is tapped, and onActivityResult indexes
	 * colors with it.
	 */
	int selectedPosition = -1;

	WeekColorAdapter adapter;

	int view_type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    view_type = getIntent().getIntExtra("view_type", -1);
	    weeks = getResources().getStringArray(R.array.label_startWeeks);
	    colors = new int[7];
	    
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);	    
	    for (int i = 0; i < 7; i++) {
	    	// Keys take the form week_color_<view_type>_<i>. For example, view type 1 and index 3
	    	// read week_color_1_3, and a missing key yields 0.
	    	colors[i] = pref.getInt("week_color_" + view_type +"_" + i, 0);
	    }
	    adapter = new WeekColorAdapter(this, 0, weeks);
	    setListAdapter(adapter);
	    
	}
	
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    selectedPosition = position;
	    
	    Intent intent = new Intent(this, ViewSettingColorPicker.class);
	    intent.putExtra("argb",colors[position]);
	    startActivityForResult(intent,1);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if ((resultCode == RESULT_OK) && (requestCode == 1)) {
			colors[selectedPosition] = data.getIntExtra("argb",0);
			adapter.notifyDataSetChanged();
			Intent intent = new Intent();
			intent.putExtra("colors", colors);
			// Each accepted pick replaces the pending result, so the caller receives the array as
			// it stood after the latest change.
			setResult(RESULT_OK, intent);
		}
	}
	

	
	
	public class WeekColorAdapter extends ArrayAdapter<String>{
		
		LayoutInflater inflater;
		
		
		public WeekColorAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			

			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.week_color_pref_item, null);
			}
			
			TextView text = (TextView)view.findViewById(R.id.weekTag);
			ImageView colorImage = (ImageView)view.findViewById(R.id.colorImage);
		
			
			// The adapter reads the enclosing activity's weeks and colors arrays directly, so
			// notifyDataSetChanged is enough to show a new color.
			text.setText(weeks[position]);
			colorImage.setBackgroundColor(colors[position]);
			
			
			return view;
		}
		
		
		
	}
	
}
