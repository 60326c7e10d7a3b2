/*
 * Play statistics for six difficulties: solved count, best time and total time in seconds. The
 * constructor loads them from the saved_scores preference, and only save writes them back. Methods
 * accept either an index 0..5 or an id matched against SudokuSettings.difficultyIdArray, whose
 * matching position becomes the index. Counts weighted by difficulty give experience, from which
 * the level, the progress within it and the size of the current level are derived.
 */
package ru.melvozo.sudoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

public class Scores 
{
	private int count[] = {0,0,0,0,0,0}; 
	private int bestTime[] = {0,0,0,0,0,0};
	private int sumTime[] = {0,0,0,0,0,0};
	private Context ctx;
	
	// Scores are stored Base64-encoded as "count,bestTime,sumTime," for each of the 6 difficulties
	public Scores (Context context)
	{
		ctx = context;
		// If decoding or parsing throws, all three arrays reset to zeros; a field count other than
		// 18 leaves the zeros they started with.
		try
		{
			String values_str = 
					new String(
							Base64.decode
							(
									PreferenceManager.getDefaultSharedPreferences(ctx).getString("saved_scores", "asd"),
									Base64.DEFAULT
							)
							,"UTF-8");
			String[] values = values_str.split(",");
			// save writes a trailing comma, which split drops, so a full record has exactly 18
			// fields.
			if (values.length==18)
			{
				for (int i=0; i<6; i++) 
				{
					count[i]=Integer.parseInt(values[i*3]);
					bestTime[i]=Integer.parseInt(values[i*3+1]);
					sumTime[i]=Integer.parseInt(values[i*3+2]);
				}
			}
		}catch (Exception e) 
		{
			count = new int[] {0,0,0,0,0,0};
			bestTime = new int[] {0,0,0,0,0,0};
			sumTime = new int[] {0,0,0,0,0,0};
		}
	}
	
	
	public void save()
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<6; i++)
			sb.append(count[i]+","+bestTime[i]+","+sumTime[i]+",");
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString("saved_scores",Base64.encodeToString(sb.toString().getBytes(), Base64.DEFAULT));
		editor.commit();
	}
	
	public int getCount(int difId)
	{
		if ((difId<0)||(difId>=6))
		{
			for (int i=0; i<SudokuSettings.difficultyIdArray.length; i++)
				if (SudokuSettings.difficultyIdArray[i]==difId)
					return count[i];
			// An id with no match counts as zero plays.
			return 0; 
		}
		else
			return count[difId];
	}
	
	public String getBestTime(int difId)
	{
		int t=-1;
		if ((difId>=0)&&(difId<6))
			t = bestTime[difId];
		else
			for (int i=0; i<SudokuSettings.difficultyIdArray.length; i++)
				if (SudokuSettings.difficultyIdArray[i]==difId)
					t = bestTime[i];
		
		// Zero means no time recorded. 3725 s formats as "1:02:05" and 75 s as "01:15"; the hour
		// appears only when nonzero.
		if (t>0)
		{
			int hh=t/3600;
			int mm=t/60%60;
			int ss=t%60;
			return (""+(hh>0?hh+":":"")+(mm>9?mm:"0"+mm)+":"+(ss>9?ss:"0"+ss));
		}
		else
			return ("");
	}
	
	public String getAvgTime(int difId)
	{
		int t=-1;
		if ((difId>=0)&&(difId<6))
		{
			if (count[difId]==0)
				return "";
			// Integer division truncates the average to whole seconds.
			t = sumTime[difId]/count[difId];
		}
		else
			for (int i=0; i<SudokuSettings.difficultyIdArray.length; i++)
				if (SudokuSettings.difficultyIdArray[i]==difId)
				{
					if (count[i]==0)
						return "";
					t = sumTime[i]/count[i];
				}
			
		if (t>0)
		{
			int hh=t/3600;
			int mm=t/60%60;
			int ss=t%60;
			return (""+(hh>0?hh+":":"")+(mm>9?mm:"0"+mm)+":"+(ss>9?ss:"0"+ss));
		}
		else
			return ("");
	}
	
	public void addUncheckedBestTime(int difId, int timeSec)
	{
		if ((difId<0)||(difId>=6))
		{
			for (int i=0; i<SudokuSettings.difficultyIdArray.length; i++) 
				if (SudokuSettings.difficultyIdArray[i]==difId)
				{
					// Zero means unset, so the first time is always taken; after that only a
					// strictly smaller time replaces it.
					if ((bestTime[i]>timeSec)||(bestTime[i]==0))
						bestTime[i] = timeSec;
					break;
				}
		}
		else
		{
			if ((bestTime[difId]>timeSec)||(bestTime[difId]==0))
				bestTime[difId] = timeSec;
		}
	}
	
	public void addTime(int difId, int timeSec)
	{
		if ((difId<0)||(difId>=6))
		{
			for (int i=0; i<SudokuSettings.difficultyIdArray.length; i++) 
				if (SudokuSettings.difficultyIdArray[i]==difId)
				{
					count[i]++;
					sumTime[i] += timeSec;
					break;
				}
		}
		else
		{
			count[difId]++;
			sumTime[difId] += timeSec;
		}
	}
	
	private int getExpToLevelup(int lvl)
	{
		// Level 1 needs 10 points and each later level 5 more: 10, 15, 20 and so on.
		return (lvl-1)*5+10;
	}
	
	private int getSumExp()
	{
		int exp = 0;
		// Each solve is worth index+1 points, from 1 at index 0 up to 6 at index 5.
		exp += count[0] * 1;
		exp += count[1] * 2;
		exp += count[2] * 3;
		exp += count[3] * 4;
		exp += count[4] * 5;
		exp += count[5] * 6;
		return exp;
	}
	
	public int getLevel()
	{
		int exp = getSumExp();
		int lvl = 1;
		int sum = 0;
		
		// Level sizes are added up while the next one still fits; with 27 points, 10 and 15 fit
		// (sum 25) and 20 does not, so the level is 3.
		while (sum + getExpToLevelup(lvl)<=exp)
		{
			sum += getExpToLevelup(lvl);
			lvl++;
		}
		return lvl;
	}
	
	public int getExpToLevelup()
	{
		return getExpToLevelup(getLevel());
	}
	
	public int getExpNow()
	{
		int exp = getSumExp();
		int lvl = 1;
		int sum = 0;
		
		while (sum + getExpToLevelup(lvl)<=exp)
		{
			sum += getExpToLevelup(lvl);
			lvl++;
		}
		// Same walk as getLevel; the remainder is progress into the current level, 2 in the
		// 27-point example, so getLevelExpInfo gives "2/20".
		return (exp-sum);
	}
	
	public String getLevelExpInfo()
	{
		return getExpNow()+"/"+getExpToLevelup();
	}
}
