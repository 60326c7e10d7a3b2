/*
 * Statistics screen. onCreate scales every label to the display and fills six rows from a Scores
 * instance, each with the solve count and the best time followed by the average in parentheses.
 * onStart applies the brightness, full-screen and orientation settings from the default shared
 * preferences, as the main menu does. The remaining lifecycle methods only print their name to
 * standard output.
 */
package ru.melvozo.sudoku;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

public class ScoresActivity extends Activity 
{
	SharedPreferences pref;
	
	private void log(Object s)
	{
		System.out.println(s);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		log("ScoresActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scores);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float textSize;
        // Portrait uses width/21 and landscape width/35 for all text; a 1080 px wide portrait
        // screen gets about 51.4 px.
        if (displaymetrics.heightPixels > displaymetrics.widthPixels)
        	textSize = (float) displaymetrics.widthPixels/(float)21.0;
        else
        	textSize = (float) displaymetrics.widthPixels/(float)35.0;
        
		int dif_id[] = {R.id.Dif1, R.id.Dif2, R.id.Dif3, R.id.Dif4, R.id.Dif5, R.id.Dif6};
		int cnt_id[] = {R.id.Cnt1, R.id.Cnt2, R.id.Cnt3, R.id.Cnt4, R.id.Cnt5, R.id.Cnt6};
		int atm_id[] = {R.id.Atm1, R.id.Atm2, R.id.Atm3, R.id.Atm4, R.id.Atm5, R.id.Atm6};
		TextView t1 = (TextView) findViewById(R.id.DifLabelTxt);
		TextView t2 = (TextView) findViewById(R.id.CountLabelTxt);
		TextView t3 = (TextView) findViewById(R.id.AvgTimeLabelTxt);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		t3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		TextView TimeComment = (TextView) findViewById(R.id.TimeCommentTxt); 
		TimeComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		// Scores are read once here, so the table shows what was stored when the screen was
		// created.
		Scores sc = new Scores(this); 
		for (int i=0; i<6; i++)
		{
			TextView t11 = (TextView) findViewById(dif_id[i]);
			TextView t21 = (TextView) findViewById(cnt_id[i]);
			TextView t31 = (TextView) findViewById(atm_id[i]);
			// Rows use plain indices 0..5, so row order follows the arrays in Scores rather than
			// the difficulty ids.
			t21.setText(""+sc.getCount(i));
			String s = sc.getBestTime(i);
			// An empty average means no plays or a zero average; then only the best time is shown,
			// which may itself be empty.
			if (sc.getAvgTime(i).length()>0)
				s += " ("+sc.getAvgTime(i)+")"; 
			t31.setText(s);
			
			t11.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			t21.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			t31.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}
	
	@Override
	protected void onStart()
	{
		log("ScoresActivity.onStart");
		super.onStart();
		// Reread on each start so preference changes made elsewhere apply when this screen becomes
		// visible.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		WindowManager.LayoutParams layout = this.getWindow().getAttributes();
		// The default -100 yields -1, which keeps the system brightness.
		layout.screenBrightness = Integer.parseInt(pref.getString("brightness", "-100"))/(float)100;
		this.getWindow().setAttributes(layout);
		if (pref.getBoolean("full_screen", false))
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
        switch (pref.getString("orientation", "auto"))
		{
		case "land":	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);		break;
		case "port":	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);		break;
		default:		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);				break;
		}
	}

	@Override
	protected void onResume() 
	{
		log("ScoresActivity.onResume");
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		log("ScoresActivity.onPause");
		super.onPause();
	}

	@Override
	public void onStop() 
	{
		log("ScoresActivity.onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		log("ScoresActivity.onDestroy");
		super.onDestroy();
	}
}
