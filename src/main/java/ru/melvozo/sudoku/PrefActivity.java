/*
 * Preference screen built from the preferences XML. It applies brightness, full-screen and
 * orientation to its own window as soon as a value changes, and again from stored values on each
 * start. The input type decides which of two options is listed. setInputType moves them between
 * categories using references kept from onCreate, because a removed preference can no longer be
 * found by key. onStart also drops tricks_count from the screen.
 */
package ru.melvozo.sudoku;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

public class PrefActivity extends PreferenceActivity
{
	/**
	 * Kept so the options can be re-added after setInputType removes them from their category.
	 */
	Preference mi_curr_v_overwrite;
	Preference mi_show_lineblocks;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			addPreferencesFromResource(R.xml.preferences);
		} catch (Exception e)
		{
			// If inflating fails, every entry in the default shared preferences is cleared,
			// including the saved scores and saved game stored there, and the screen is inflated
			// again.
			PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
			addPreferencesFromResource(R.xml.preferences);
		}
		
		mi_curr_v_overwrite = findPreference("curr_v_overwrite");
		mi_show_lineblocks = findPreference("show_lineblocks");
		
		Preference mi_input_type = findPreference("input_type");
		// Each listener applies the new value at once and returns true so the change is also
		// stored.
		mi_input_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setInputType(newValue.toString());
				return true;
			}
		});
		Preference mi_brightness = findPreference("brightness");
		mi_brightness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setBrightness(newValue.toString());
				return true;
			}
		});
		Preference mi_full_screen = findPreference("full_screen");
		mi_full_screen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setFullScreen((Boolean) newValue);
				return true;
			}
		});
		Preference mi_orientation = findPreference("orientation");
		mi_orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setOrientation(newValue.toString());
				return true;
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart()
	{
		super.onStart();
		
		PreferenceScreen scr = this.getPreferenceScreen();
		// A second start finds tricks_count already removed by the first.
		if (scr != null && findPreference("tricks_count") != null)
			scr.removePreference(findPreference("tricks_count"));
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Stored values are reapplied on each start, since the listeners only react to later
		// changes.
		setInputType(pref.getString("input_type", "0"));
		setBrightness(pref.getString("brightness", "-100"));
		setFullScreen(pref.getBoolean("full_screen", false));
		setOrientation(pref.getString("orientation", "auto"));
	}
	
	private void setBrightness(String brightness)
	{
		WindowManager.LayoutParams layout = this.getWindow().getAttributes();
		// A percentage becomes a 0..1 fraction; the default -100 gives -1, which keeps the system
		// brightness.
		layout.screenBrightness = Integer.parseInt(brightness)/(float)100;
		this.getWindow().setAttributes(layout);
	}
	
	private void setFullScreen(Boolean isFullScreen)
	{
		if (isFullScreen)
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	private void setOrientation(String orientation_name)
    {
        switch(orientation_name)
		{
		case "land":	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);		break;
		case "port":	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);		break;
		default:		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);				break;
		}
    }
	
	// Only one of the two input-type-specific options is shown at a time
	private void setInputType(String input_type)
	{
		PreferenceCategory catControls = (PreferenceCategory)this.findPreference("category_controls");
		PreferenceCategory catHighlights = (PreferenceCategory)this.findPreference("category_highlights");
		
		// Both options are removed first, so repeated calls never list one twice. Then "0" lists
		// show_lineblocks under highlights, and any other value lists curr_v_overwrite under
		// controls.
		catControls.removePreference(mi_curr_v_overwrite);
		catHighlights.removePreference(mi_show_lineblocks);
		
		if ("0".equals(input_type))
		{
			catHighlights.addPreference(mi_show_lineblocks);
		} else
		{
			catControls.addPreference(mi_curr_v_overwrite);
		}
	}
}
