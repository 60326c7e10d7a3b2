/*
 * Main menu screen. onCreate sizes the buttons, title, icons and level texts in pixels from the
 * display size. onStart reapplies brightness, full-screen and orientation from the default shared
 * preferences, and refreshes the load button and the level/experience bar from Scores. A
 * difficulty button generates a puzzle on a background thread behind a progress dialog, and the
 * dialog's dismissal carries the puzzle string on to SudokuActivity and clears the saved game. The
 * load button opens SudokuActivity directly, and preparing the options menu opens the preference
 * screen.
 */
package ru.melvozo.sudoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity
{
	/**
	 * Default shared preferences, assigned in onStart; clickStart's dismiss listener writes
	 * through it, so onStart must have run first.
	 */
	SharedPreferences pref;

	private void log(Object s)
	{
		System.out.println(s);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		log("MainActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// With readAgain false, defaults from the preferences XML are written only once, so values
		// the user has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        int buttons_id[] = {R.id.b_easy50,
        					R.id.b_easy40,
        					R.id.b_easy,
							R.id.b_medium,
							R.id.b_hard,
							R.id.b_vhard,
							R.id.b_load};
		for (int i=0; i<buttons_id.length; i++)
		{
			Button b = (Button) findViewById(buttons_id[i]);
			// Button text scales with width plus height; a 1080x1920 screen gives 3000/58, about
			// 51.7 px.
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displaymetrics.heightPixels+displaymetrics.widthPixels)/58);
		}
		Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/eh_cyr.ttf");
		TextView TitleTxt = (TextView) findViewById(R.id.TitleTxt);
		TitleTxt.setTypeface(font1);
		ImageView PrefImg = (ImageView) findViewById(R.id.PrefImg);
		ImageView ScoresImg = (ImageView) findViewById(R.id.ScoresImg);
		int imgSize;
		// Portrait sizes the title from width/7.7 and the icons from 13% of the height; landscape
		// uses width/11 and 13% of the width. Both cap icons at 120 dp, so a 1920 px height gives
		// 249 px, below the 360 px cap at density 3.
		if (displaymetrics.heightPixels > displaymetrics.widthPixels)
		{   
			TitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) displaymetrics.widthPixels/(float)7.7);
			imgSize = (int) (displaymetrics.heightPixels*0.13);
			if (imgSize > 120*displaymetrics.density)
				imgSize = (int) (120*displaymetrics.density);
		} else
		{
			TitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) displaymetrics.widthPixels/(float)11);
			imgSize = (int) (displaymetrics.widthPixels*0.13);
			if (imgSize > 120*displaymetrics.density)
				imgSize = (int) (120*displaymetrics.density);
		}
		// The icons' existing layout params are changed in place during onCreate, before the views
		// are laid out, so no setLayoutParams call follows.
		ViewGroup.LayoutParams layoutParams = PrefImg.getLayoutParams();
		layoutParams.width = imgSize; 
		layoutParams.height = imgSize;
		layoutParams = ScoresImg.getLayoutParams();
		layoutParams.width = imgSize; 
		layoutParams.height = imgSize;
		
		TextView LevelTxt = (TextView) findViewById(R.id.LevelTxt);
		TextView ExpTxt = (TextView) findViewById(R.id.ExpTxt);
		LevelTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displaymetrics.widthPixels+displaymetrics.heightPixels)/70);
		ExpTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displaymetrics.widthPixels+displaymetrics.heightPixels)/70); 
	}

	@Override
	protected void onStart()
	{
		log("MainActivity.onStart");
		super.onStart();
		// Settings are reread on each start so changes made in PrefActivity apply on returning
		// here.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		WindowManager.LayoutParams layout = this.getWindow().getAttributes();
		// The stored percentage becomes a 0..1 fraction; the default -100 gives -1, which leaves
		// the system brightness in effect.
		layout.screenBrightness = Integer.parseInt(pref.getString("brightness", "-100"))/(float)100;
		this.getWindow().setAttributes(layout);
		if (pref.getBoolean("full_screen", false))
		{
			// Each branch clears the opposite flag first so the two flags are never set together.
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
		case "land":	
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);		break;
		case "port":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);		break;
		default:		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);				break;
		}
		Button b = (Button) findViewById(R.id.b_load);
		// An empty saved_game means nothing to resume; INVISIBLE hides the button but keeps its
		// space in the layout.
		b.setEnabled(!"".equals(pref.getString("saved_game", "")));
		b.setVisibility(!"".equals(pref.getString("saved_game", "")) ? View.VISIBLE : View.INVISIBLE);
		Scores s = new Scores(this); 		
		TextView LevelTxt = (TextView) findViewById(R.id.LevelTxt);
		LevelTxt.setText(getText(R.string.level)+""+s.getLevel());
		TextView ExpTxt = (TextView) findViewById(R.id.ExpTxt);
		ExpTxt.setText(s.getLevelExpInfo());
		FrameLayout ExpNowLay = (FrameLayout) findViewById(R.id.ExpNowLay);
		// Zero width with weights splits the bar: the filled part weighs expNow and the rest
		// weighs the level size minus expNow, so at 2/20 the fill takes 2 of 20 parts.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, s.getExpNow());
		ExpNowLay.setLayoutParams(lp);
		FrameLayout ExpEstimatedLay = (FrameLayout) findViewById(R.id.ExpEstimatedLay);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, s.getExpToLevelup()-s.getExpNow());
		ExpEstimatedLay.setLayoutParams(lp2);
	}

	@Override
	protected void onResume() 
	{
		log("MainActivity.onResume");
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		log("MainActivity.onPause");
		super.onPause();
	}

	@Override
	public void onStop() 
	{
		log("MainActivity.onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		log("MainActivity.onDestroy");
		super.onDestroy();
	}

	public void clickStart(final View v) 
	{
		final Intent intent = new Intent(this, SudokuActivity.class);

		// The load path adds no puzzle extras to the intent.
		if (v.getId() == R.id.b_load)
			startActivity(intent);
		else
		{
			
			final ProgressDialog progress = ProgressDialog.show(this, 
					getString(R.string.processing_title), 
					getString(R.string.processing_message), true);
			progress.setCancelable(true);
			final int id_param=v.getId();		

			// Generation runs off the UI thread; the puzzle string is kept in str so the dismiss
			// listener can read it once the worker dismisses the dialog.
			final class Runnable2 implements Runnable
			{
				String str;

				@Override
				public void run() {
					Sudoku s = new Sudoku();
					switch (id_param)
					{
					case R.id.b_easy50:	s.generate_exact(Sudoku.DIFF_EASY50);	break;
					case R.id.b_easy40:	s.generate_exact(Sudoku.DIFF_EASY40);	break;
					case R.id.b_easy:	s.generate_exact(Sudoku.DIFF_EASY);		break;
					case R.id.b_medium:	s.generate_exact(Sudoku.DIFF_MEDIUM);	break;
					case R.id.b_hard:	s.generate_exact(Sudoku.DIFF_HARD);		break;
					case R.id.b_vhard:	s.generate_exact(Sudoku.DIFF_VERY_HARD);break;
					}
					str = s.generate_string();
					// The dialog is dismissed on the UI thread, which fires the listener that
					// reads str; any exception from dismiss is swallowed.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								progress.dismiss();
							} catch(Exception e) { }
						}
					});
				}

				public String getResult()
				{
					return str;
				}
			}
			final Runnable2 runnable = new Runnable2();
			progress.show();
			// The listener is attached before the worker thread starts, so the worker's dismissal
			// reaches it. If the user cancels first, str is still null and no game starts.
			progress.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					String str = runnable.getResult();
					if (str!=null)
					{
						intent.putExtra(SudokuActivity.PARAM_SUDOKU_STRING, str);

						// The difficulty travels as a string resource id, not as text.
						switch (v.getId())
						{
						case R.id.b_easy50:	intent.putExtra(SudokuActivity.PARAM_DIFFICULTY, R.string.easy50);		break;
						case R.id.b_easy40:	intent.putExtra(SudokuActivity.PARAM_DIFFICULTY, R.string.easy40);		break;
						case R.id.b_easy:	intent.putExtra(SudokuActivity.PARAM_DIFFICULTY, R.string.easy);		break;
						case R.id.b_medium:	intent.putExtra(SudokuActivity.PARAM_DIFFICULTY, R.string.medium);		break;
						case R.id.b_hard:	intent.putExtra(SudokuActivity.PARAM_DIFFICULTY, R.string.hard);		break;
						case R.id.b_vhard:	intent.putExtra(SudokuActivity.PARAM_DIFFICULTY, R.string.very_hard);	break;
						}
						// Clearing saved_game before starting means the new puzzle replaces any
						// saved one and the load button is hidden on return.
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("saved_game","");
						editor.commit();
						startActivity(intent);
					}
				}
			});			
			new Thread(runnable).start();
		}
	}
	
	public void clickOpenOptionsMenu(View v) 
	{
		openOptionsMenu();
	}
	
	public void clickOpenScores(View v) 
	{
		Intent intent = new Intent(this, ScoresActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Each time the options menu is prepared, the preference screen is opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		Intent intent = new Intent(this, PrefActivity.class);
		startActivity(intent);
		return super.onPrepareOptionsMenu(menu);
	}
}
