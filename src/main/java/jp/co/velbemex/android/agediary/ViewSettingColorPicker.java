/*
 * Lets the user pick an ARGB colour and returns it to the caller. onCreate splits the incoming
 * "argb" int extra into four channels and shows each one in both a text view and a seek bar.
 * Moving a bar updates its text and the preview; tapping one of seven swatches loads that swatch's
 * preset RGB values with full alpha. OK reads the four text views and returns them, together with
 * the packed colour, through setResult(RESULT_OK). Cancel finishes without setting a result. The
 * texts and the bars must stay in step, because OK reads the texts while the preview reads the
 * bars.
 */
package jp.co.velbemex.android.agediary;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ViewSettingColorPicker extends AgeDiaryBaseActivity {
	
	/**
	 * One listener serves all four bars and maps each bar to its text view. It also runs for the
	 * setProgress calls made by the swatch handler, so those keep each text and the preview in
	 * sync.
	 */
	private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() { 
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    	
	    }
	    public void onStopTrackingTouch(SeekBar seekBar) { 
	    
	    }
	    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser) { 
	    	int id = 0;
	    	
	    	if(seekBar.getId() == R.id.SeekR){
	    		id = R.id.TextR;
	    	}
	    	else if(seekBar.getId() == R.id.SeekG){
	    		id = R.id.TextG;
	    	}
	    	else if(seekBar.getId() == R.id.SeekB){
	    		id = R.id.TextB;
	    	}
	    	else if(seekBar.getId() == R.id.SeekA){
	    		id = R.id.TextA;
	    	}
	    	
	    	TextView value = (TextView)findViewById(id);
	    	value.setText(Integer.toString(progress));
	    	setColor();
	    } 
	};
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() 
	{
	    public void onClick(View view) 
	    {
	    	// The packed colour is built from the text views. Example: a=255, r=16, g=32, b=48
	    	// gives Color.argb = 0xFF102030.
	    	if(view.getId() == R.id.Ok){
	    		Intent intent = new Intent();
	    		int a = Integer.parseInt((String)((TextView)findViewById(R.id.TextA)).getText());
	    		int r = Integer.parseInt((String)((TextView)findViewById(R.id.TextR)).getText());
	    		int g = Integer.parseInt((String)((TextView)findViewById(R.id.TextG)).getText());
	    		int b = Integer.parseInt((String)((TextView)findViewById(R.id.TextB)).getText());
	    		
	    		// The channel extras are the texts' CharSequences, not ints; only "argb" is an
	    		// int.
	    		intent.putExtra("a", ((TextView)findViewById(R.id.TextA)).getText());
	    		intent.putExtra("r", ((TextView)findViewById(R.id.TextR)).getText());
	    		intent.putExtra("g", ((TextView)findViewById(R.id.TextG)).getText());
	    		intent.putExtra("b", ((TextView)findViewById(R.id.TextB)).getText());
	    		intent.putExtra("argb", Color.argb(a,r,g,b));
	    		setResult(RESULT_OK, intent);
	    		finish();
	    	}
	    	else if(view.getId() == R.id.Cancel){
	    		finish();
	    	}
	    	else if(view.getId() == R.id.Color01
	    			|| view.getId() == R.id.Color02
	    			|| view.getId() == R.id.Color03
	    			|| view.getId() == R.id.Color04
	    			|| view.getId() == R.id.Color05
	    			|| view.getId() == R.id.Color06
	    			|| view.getId() == R.id.Color07){
	    		((TextView)findViewById(R.id.TextR)).setText(String.valueOf(colors(view.getId(),"r")));
	    		((SeekBar)findViewById(R.id.SeekR)).setProgress(colors(view.getId(),"r"));
	    		((TextView)findViewById(R.id.TextG)).setText(String.valueOf(colors(view.getId(),"g")));
	    		((SeekBar)findViewById(R.id.SeekG)).setProgress(colors(view.getId(),"g"));
	    		((TextView)findViewById(R.id.TextB)).setText(String.valueOf(colors(view.getId(),"b")));
	    		((SeekBar)findViewById(R.id.SeekB)).setProgress(colors(view.getId(),"b"));
	    		((TextView)findViewById(R.id.TextA)).setText("255");
	    		((SeekBar)findViewById(R.id.SeekA)).setProgress(255);
	    		// setProgress with an unchanged value fires no callback, so the preview is
	    		// refreshed explicitly here.
	    		setColor();
	    	}
	    }
	};
	
	/**
	 * Maps a swatch id to index 0 to 6 and reads that entry from the r, g or b preset array, which
	 * must follow the same order as local_event_colors. An unmatched id falls back to index 0, and
	 * an unmatched channel name returns 0.
	 */
	private int colors(int id,String color){
		int num = 0;
		int cid = 0;
		Resources normalRes = getResources();
		
		if(id == R.id.Color01){
			cid = 0;
		}
		else if(id == R.id.Color02){
			cid = 1;
		}
		else if(id == R.id.Color03){
			cid = 2;
		}
		else if(id == R.id.Color04){
			cid = 3;
		}
		else if(id == R.id.Color05){
			cid = 4;
		}
		else if(id == R.id.Color06){
			cid = 5;
		}
		else if(id == R.id.Color07){
			cid = 6;
		}
		
		if(color == "r"){
			int[] r = normalRes.getIntArray(R.array.local_event_colors_r);
			num = r[cid];
		}
		else if(color == "g"){
			int[] g = normalRes.getIntArray(R.array.local_event_colors_g);
			num = g[cid];
		}
		else if(color == "b"){
			int[] b = normalRes.getIntArray(R.array.local_event_colors_b);
			num = b[cid];
		}
		
		return num;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.viewsetting_colorpicker);
		
		Intent intent = getIntent();
		Resources normalRes = getResources();
		
		// Needs at least seven entries; index i here is the index that colors() uses for the same
		// swatch.
		int[] colors = normalRes.getIntArray(R.array.local_event_colors);
		((ImageView)findViewById(R.id.Color01)).setBackgroundColor(colors[0]);
		((ImageView)findViewById(R.id.Color02)).setBackgroundColor(colors[1]);
		((ImageView)findViewById(R.id.Color03)).setBackgroundColor(colors[2]);
		((ImageView)findViewById(R.id.Color04)).setBackgroundColor(colors[3]);
		((ImageView)findViewById(R.id.Color05)).setBackgroundColor(colors[4]);
		((ImageView)findViewById(R.id.Color06)).setBackgroundColor(colors[5]);
		((ImageView)findViewById(R.id.Color07)).setBackgroundColor(colors[6]);
		
		int r,g,b,a;
		// With no extra, -1 takes the negative branch: it becomes 0 there, so all four channels
		// are 255 (opaque white).
		int argb = intent.getIntExtra("argb", -1);
		
		// a negative value is decoded through its complement, each channel being 255 minus the complement's byte
		if(argb < 0){
			// -x - 1 equals ~x. Example: 0xFF102030 (-15724496) becomes 15720399 (0x00EFDFCF),
			// giving a=255-0=255, r=255-239=16, g=255-223=32, b=255-207=48.
			argb = argb * -1 - 1;
			a = 255 - (int)(argb/Math.pow(256.0, 3.0));
			r = 255 - (int)(argb/Math.pow(256.0, 2.0) % Math.pow(256.0,1.0));
			g = 255 - (int)(argb/Math.pow(256.0, 1.0) % Math.pow(256.0,1.0));
			b = 255 - (int)(argb % Math.pow(256.0,1.0));
		}
		else{
			// Here the sign bit is clear, so alpha is at most 127. Example: 16711680 (0x00FF0000)
			// gives a=0, r=255, g=0, b=0.
			a = (int)(argb/Math.pow(256.0, 3.0));
			r = (int)(argb/Math.pow(256.0, 2.0) % Math.pow(256.0,1.0));
			g = (int)(argb/Math.pow(256.0, 1.0) % Math.pow(256.0,1.0));
			b = (int)(argb % Math.pow(256.0,1.0));
		}
		
		((TextView)findViewById(R.id.TextR)).setText(String.valueOf(r));
		((TextView)findViewById(R.id.TextG)).setText(String.valueOf(g));
		((TextView)findViewById(R.id.TextB)).setText(String.valueOf(b));
		((TextView)findViewById(R.id.TextA)).setText(String.valueOf(a));
		
		((SeekBar)findViewById(R.id.SeekR)).setProgress(r);
		((SeekBar)findViewById(R.id.SeekG)).setProgress(g);
		((SeekBar)findViewById(R.id.SeekB)).setProgress(b);
		((SeekBar)findViewById(R.id.SeekA)).setProgress(a);
		
		// Listeners are attached after the initial setProgress calls, so those calls trigger no
		// callback; the setColor call at the end draws the first preview.
		SeekBar seekr = (SeekBar)findViewById(R.id.SeekR); 
		seekr.setOnSeekBarChangeListener(onSeekBarChangeListener);
		SeekBar seekg = (SeekBar)findViewById(R.id.SeekG); 
		seekg.setOnSeekBarChangeListener(onSeekBarChangeListener);
		SeekBar seekb = (SeekBar)findViewById(R.id.SeekB); 
		seekb.setOnSeekBarChangeListener(onSeekBarChangeListener);
		SeekBar seeka = (SeekBar)findViewById(R.id.SeekA); 
		seeka.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		 ImageView color01 = (ImageView)findViewById(R.id.Color01);
		 color01.setOnClickListener(onClickListener);
		 ImageView color02 = (ImageView)findViewById(R.id.Color02);
		 color02.setOnClickListener(onClickListener);
		 ImageView color03 = (ImageView)findViewById(R.id.Color03);
		 color03.setOnClickListener(onClickListener);
		 ImageView color04 = (ImageView)findViewById(R.id.Color04);
		 color04.setOnClickListener(onClickListener);
		 ImageView color05 = (ImageView)findViewById(R.id.Color05);
		 color05.setOnClickListener(onClickListener);
		 ImageView color06 = (ImageView)findViewById(R.id.Color06);
		 color06.setOnClickListener(onClickListener);
		 ImageView color07 = (ImageView)findViewById(R.id.Color07);
		 color07.setOnClickListener(onClickListener);
		 Button ok = (Button)findViewById(R.id.Ok);
		 ok.setOnClickListener(onClickListener);
		 Button cancel = (Button)findViewById(R.id.Cancel);
		 cancel.setOnClickListener(onClickListener);
		 setColor();
	}
	
	/**
	 * Paints the Color08 preview from the seek bar positions, not from the texts.
	 */
	private void setColor(){
		SeekBar r, g, b, a; ImageView color;
		r = (SeekBar)findViewById(R.id.SeekR);
		b = (SeekBar)findViewById(R.id.SeekB);
		g = (SeekBar)findViewById(R.id.SeekG);
		a = (SeekBar)findViewById(R.id.SeekA);
		color = (ImageView)findViewById(R.id.Color08);
		color.setBackgroundColor(Color.argb(a.getProgress(),r.getProgress(),g.getProgress(),b.getProgress()));
	}
}
