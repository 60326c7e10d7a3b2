/*
 * Holds one Sudoku game session: the playing grid, a solved copy, which cells were given, per-cell
 * pencil marks, a cursor, an undo stack and an elapsed-time counter, all persisted in the
 * context's default shared preferences. Edits go through setAr and addComments, which push the
 * cell's prior state onto the undo stack before changing it, and changesStackPop replays those
 * entries in reverse. saveGame packs every field into one comma-separated, Base64-encoded
 * preference string that loadGame splits back in the same order. Display helpers read integer
 * levels from string preferences to decide highlighting and automatic mark clearing.
 */
package ru.melvozo.sudoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.Random;
import java.util.Stack;

public class SudokuSettings {
	/**
	 * Default shared preferences; they hold the saved game, the tricks counter and the display
	 * levels read by getPrefInt and getPrefBool.
	 */
	public SharedPreferences pref;
     /**
      * Cursor cell; the overloads without coordinates act on grid cell (curr_j, curr_i).
      */
     public int curr_i=0, curr_j=0;
     /**
      * Set by useTrick to the value just placed, and saved and restored with the cursor.
      */
     public int curr_v=1;                
     /**
      * String resource ids of the accepted difficulty levels; setDifficultyId rejects any id not
      * listed here, and getDifficulty resolves the id to its text.
      */
     static final public int[] difficultyIdArray = { R.string.easy50, 
        											R.string.easy40, 
        											R.string.easy, 
        											R.string.medium, 
        											R.string.hard, 
        											R.string.very_hard };
    
	/**
	 * -1 means no difficulty chosen, which getDifficulty reports as an empty string.
	 */
	private int difficultyId = -1;
     private boolean is_comments_on = false;
     
     /**
      * Remaining uses of rollback_wrong; restart resets it to 1.
      */
     private int rollback_use_count = 1;
     /**
      * Cleared by restart, rollback_wrong and useTrick, and saved as Y or N.
      */
     private boolean canBeBestTime = true;
     
     /**
      * Pencil marks: comments[j][i][k] is the mark for digit k+1 in cell (j, i).
      */
     private boolean[][][] comments;
     
     /**
      * True while a cell shows marks instead of a value; while set, the cell's grid value is kept
      * at 0.
      */
     private boolean[][] cell_comments_on;
     /**
      * True for cells given in the starting puzzle; setAr and addComments refuse to change them.
      */
     private boolean[][] cell_condition;
     private int time_online_sec = 0;
     /**
      * Start time in milliseconds of the running counter, or 0 while it is stopped; getTimeOnline
      * adds the running span to time_online_sec.
      */
     private long time_start_online = 0;
     private Context context;
     private Stack<ChangesStackElement> changes_stack;
     /**
      * One undo entry: the cell plus either its previous value or a copy of its previous marks,
      * told apart by is_comment.
      */
     class ChangesStackElement {
                    public int i, j, value = -1;
                    public boolean is_comment;
                    public boolean[] comments = null;
                    public ChangesStackElement( int i, int j, int value ) { this.i = i; this.j = j; is_comment = false; this.value = value; }
                    public ChangesStackElement( int i, int j, boolean[] comments ) {
                    	this.i = i; this.j = j; is_comment = true;
                    	// The array is cloned so later edits to the live marks do not alter the
                    	// recorded undo state.
                    	this.comments = comments.clone();
                    }
     };
     
     /**
      * s is the playing grid; solved is a copy that the constructor and loadGame solve, used as
      * the answer by rollback_wrong and useTrick.
      */
     private Sudoku s = new Sudoku();
     private Sudoku solved = new Sudoku();
     
     public SudokuSettings(Context context, String save_string) {
         pref = PreferenceManager.getDefaultSharedPreferences(context);
         this.context = context;
         changes_stack = new Stack<ChangesStackElement>();
         // Cells that are nonzero after loading become givens, and every cell starts with no
         // marks.
         s.load_string(save_string);          
         comments = new boolean[9][9][9];
         cell_comments_on = new boolean[9][9];
         cell_condition = new boolean[9][9];
         for(int j=0;j<9;j++) for(int i=0;i<9;i++) { 
             cell_condition[j][i] = s.ar(j, i)>0; 
             cell_comments_on[j][i] = false; 
             for(int k=0; k<9; k++) comments[j][i][k] = false; 
         }
         solved.load_as(s); solved.solve();
     }
     
     public static String getPrefString(Context context, String s) {
    	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	 String ret = ""; try { ret = sp.getString(s, ""); } catch (Exception e) {}
     	 return ret;
     }
     
     public String getPrefString(String s) {
     	String ret = ""; try { ret = pref.getString(s, ""); } catch (Exception e) {}
     	return ret;
     }
     
     public int getPrefInt(String s) {
     	// Integer settings are stored as strings; a missing key yields the "-1" default, and an
     	// empty or unparsable value or a wrongly typed entry also leaves -1. Example: "2" gives 2,
     	// "" gives -1.
     	int ret = -1; try { String x = pref.getString(s, "-1"); if (!x.isEmpty()) ret = Integer.parseInt(x); } catch (Exception e) {}
     	return ret;
     }
     
     public boolean getPrefBool(String s) {
      	boolean ret = false; try { ret = pref.getBoolean(s, false); } catch (Exception e) {}
      	return ret;
     }   
     
     public void saveGame() {
            System.out.println("saveGame");  
         
            StringBuffer sb = new StringBuffer();
            sb.append(curr_i+",");
            sb.append(curr_j+",");
            sb.append(curr_v+",");
            sb.append(rollback_use_count+",");
            // While the counter runs, stopping and restarting it folds the elapsed whole seconds
            // into time_online_sec so the saved total is current, and the counter keeps running
            // afterwards.
            if ( time_start_online != 0 ) {
            	stopTimeCounter();
            	sb.append(time_online_sec+",");
            	startTimeCounter();
            } else {
            	sb.append(time_online_sec+",");
            }
            sb.append(difficultyId+",");
            
            // Field 6: one character per cell with the given value, or 0 for every player-entered
            // cell, which loadGame uses to rebuild cell_condition.
            for(int j=0;j<9;j++) for(int i=0;i<9;i++) if(cell_condition[j][i]) sb.append(""+ar(j,i)); else sb.append("0");
            sb.append(",");
            // Field 7 is the full current grid.
            sb.append(s.generate_string()+",");
            for(int j=0;j<9;j++) 
            	for(int i=0;i<9;i++) { 
             		// Each cell's nine marks are packed into two characters: the bits of digits 1
             		// to 5, then of 6 to 9, offset by 45. Example: marks 1 and 3 give 45+1+4=50,
             		// the character '2'. The offset keeps every code between 45 and 76, above the
             		// comma (44) that separates fields.
             		int val = 45+(comments[j][i][0]?1:0)+(comments[j][i][1]?2:0)+(comments[j][i][2]?4:0)+(comments[j][i][3]?8:0);
                    val += comments[j][i][4]?16:0;
                    sb.append((char)val);
                 	val = 45+(comments[j][i][5]?1:0)+(comments[j][i][6]?2:0)+(comments[j][i][7]?4:0);
                    val += comments[j][i][8]?8:0;
                    sb.append((char)val);
            	}
            sb.append(",");
            sb.append(""+(canBeBestTime?"Y":"N")+",");
            
            Editor edit = pref.edit();
            // Field order: cursor i, j, v, rollback uses, seconds, difficulty id, givens, grid,
            // marks, best-time flag; loadGame reads them by these indexes.
            edit.putString("saved_game", Base64.encodeToString(sb.toString().getBytes(), Base64.DEFAULT));  
            edit.commit();              
     }

     public void loadGame() {
        System.out.println("loadGame");
        try {                
             // Any failure, such as an empty or malformed saved string, is caught below and leaves
             // the fields assigned so far in place.
             String[] arr = new String(Base64.decode(getPrefString("saved_game"), Base64.DEFAULT), "UTF-8").split(",");
             curr_i = Integer.parseInt(arr[0]);
             curr_j = Integer.parseInt(arr[1]);
             curr_v = Integer.parseInt(arr[2]);
         	 rollback_use_count = Integer.parseInt(arr[3]);
             // Stopping first leaves the counter halted, and the assignment that follows
             // overwrites whatever stopTimeCounter added.
             stopTimeCounter();
         	 time_online_sec = Integer.parseInt(arr[4]);         	        	 
         	 difficultyId = Integer.parseInt(arr[5]);

             // The givens string is loaded first so the solved copy and cell_condition come from
             // the starting puzzle; the grid is then overwritten with the saved play.
             s.load_string(arr[6]); solved.load_as(s); solved.solve();
             for(int j=0;j<9;j++) 
                     for(int i=0;i<9;i++) 
                             cell_condition[j][i] = s.ar(j, i) > 0;
             s.load_string(arr[7]);                        
             for(int j=0;j<9;j++) 
                     for(int i=0;i<9;i++) {
                             for(int k=0;k<5;k++) {
                             	// Decodes the two mark characters written by saveGame: bit k of
                             	// the first toggles mark k+1 and bit k of the second toggles mark
                             	// k+6, and the call is refused on givens.
                             	int x = (byte)(arr[8].charAt((j*9+i)*2+0))-45;
                              	if ((x&(1<<k))>0) addComments(j, i, k+1);
                             }
                             for(int k=0;k<4;k++) {
                         		int x = (byte)(arr[8].charAt((j*9+i)*2+1))-45;
                         		if ((x&(1<<k))>0) addComments(j, i, k+6);
                             }
                     }                                        
             // The addComments calls above pushed undo entries; clearing drops them so undo cannot
             // step back into the loading.
             changes_stack.clear();
            canBeBestTime = ("Y".equals(arr[9]));
        } catch ( Exception e) {
        	e.printStackTrace();
            System.out.println("Error in LOAD");
        }
     }
     
     public void clearSavedGame() {
            System.out.println("clearSavedGame");
            Editor edit = pref.edit();
            // An empty string makes a later loadGame fail at its first field, so nothing is
            // changed.
            edit.putString("saved_game", "");            
            edit.commit();              

     }

     /**
      * Accepts only ids listed in difficultyIdArray; any other id resets the level to -1 and
      * returns false.
      */
     public boolean setDifficultyId( int difficultyId ) {
    	 for( int i = 0; i < difficultyIdArray.length; i++ )
    		if ( difficultyIdArray[i] == difficultyId ) { 
    			this.difficultyId = difficultyId;
    			return true;
    		}
    	this.difficultyId = -1;
    	return false;
     }
     public int getDifficultyId() { return difficultyId; }
     public String getDifficulty() { return (difficultyId==-1) ? "" : context.getString(difficultyId); }
         
     public void startTimeCounter() {
      	time_start_online = System.currentTimeMillis();
     }
     public void stopTimeCounter() {
      	// Whole seconds only: a span of 2,700 ms adds 2 seconds and drops the remaining 700 ms.
      	time_online_sec += (int)((System.currentTimeMillis()-time_start_online)/1000L);
      	time_start_online = 0;
      }
     public int getTimeOnline() {
      	 return time_online_sec+(int)((time_start_online>0) ? (System.currentTimeMillis()-time_start_online)/1000L : 0);
      }
     public String getTimeOnlineString() {
    	 String s_res = "";
    	 // Example: 3,725 seconds gives dd=0, hh=1, mm=2, ss=5 and the string 01:02:05; days and
    	 // hours appear only when nonzero, so 59 seconds gives 00:59 and 90,000 seconds gives
    	 // 1:01:00:00.
    	 int s = getTimeOnline(); int dd=s/(24*3600); int hh = s/3600%24; int mm = s/60%60; int ss = s%60;
    	 if (dd > 0) s_res += dd + ":";
    	 if (hh > 0) s_res += ((hh>9)?"":"0") +hh +":";
    	 s_res += ((mm>9)?"":"0") + mm +":";
    	 s_res += ((ss>9)?"":"0") + ss;
    	 return s_res;
     }
     
     public void change_comments() { is_comments_on = !is_comments_on; }
     
     public void restart() { 
    	 // A restarted game can no longer set a best time.
    	 rollback_use_count = 1; canBeBestTime = false;
    	 time_online_sec = 0; startTimeCounter();
    	 changes_stack.clear();
    	 for(int j=0;j<9;j++) 
    		 for(int i=0;i<9;i++) {
    			 // Only player-entered values are cleared; givens keep their values.
    			 if ( s.ar(j, i) > 0 && !cell_condition[j][i] ) s.setAr(j, i, 0);
    			 cell_comments_on[j][i] = false;
    			 for(int k=0; k<9; k++) comments[j][i][k] = false;
    		 }
     }
     
     public byte ar() { return ar(curr_j,curr_i); }
     public byte ar(int j, int i) { return s.ar(j,i); }
     public boolean is_condition() { return is_condition(curr_j,curr_i); };
     public boolean is_condition(int j, int i) { return cell_condition[j][i]; };
     public boolean setAr(int a) { return setAr(curr_j, curr_i, a, true); }
     public boolean setAr(int a, boolean add_to_stack) { return setAr(curr_j, curr_i, a, add_to_stack); }
     public boolean setAr(int j, int i, int a) { return setAr(j,i,a, true); };    //  returns true, if array changed
     /**
      * Rules in order: givens are never changed; clearing an empty cell without marks does
      * nothing; with the block_overwrite preference a filled cell refuses any nonzero value, even
      * its own; otherwise entering the cell's current value again clears it through a recursive
      * call with 0. Example: the cell holds 5 and setAr(5) becomes setAr(0) when block_overwrite
      * is off.
      */
     public boolean setAr(int j, int i, int a, boolean add_to_stack) {             
             if (is_condition(j,i)) return false;
             if ( !cell_comments_on[j][i] && s.ar(j, i) == a && a == 0 ) return false;
             else if ( s.ar(j, i) > 0 && a > 0 && getPrefBool("block_overwrite")) return false; 
             else if ( s.ar(j, i) == a && a > 0 ) return setAr(j, i, 0, add_to_stack);
             // The prior state is pushed before any change so changesStackPop can restore it.
             if ( add_to_stack ) changesStackPush(j, i);
             // Writing a value or 0 into a marked cell drops all its marks.
             if (cell_comments_on[j][i]) {
                     cell_comments_on[j][i] = false;
                     for(int k=0; k<9; k++) comments[j][i][k] = false;
             }
             s.setAr(j,i,a);
             // Undo replays pass add_to_stack as false, so they never trigger automatic mark
             // clearing.
             if ( a > 0 && add_to_stack) autoclearComments(j, i);
             return true;
     }
     
     /**
      * Fills the empty cursor cell when its row, column or box lacks exactly one digit, trying
      * them in that order, and returns whether it did.
      */
     public boolean autoFill() { 
             if (s.ar(curr_j,curr_i) > 0) return false;
             boolean[] cur = new boolean[9];
             int i,j,k,val=-1;
             for(k=0;k<9;k++) cur[k]=false;
             // A repeated digit in the row stops the scan early, leaving i below 9 so the row test
             // is skipped.
             for(i=0;i<9;i++) { 
                             if (s.ar(curr_j,i)>0) { 
                                     if (cur[s.ar(curr_j,i)-1]) break;
                                     else cur[s.ar(curr_j,i)-1] = true;
                             }
             }
             if (i==9) {
                     // The loop keeps the first missing digit and breaks at a second one, so k
                     // reaches 9 only when exactly one is missing. Example: row values
                     // 1,2,3,4,6,7,8,9 leave 5, and setAr(5) is called.
                     for(k=0;k<9;k++) if ( !cur[k] && val==-1) val = k+1; 
                                                      else if (!cur[k] && val!=-1) break;
                     if (k==9) { setAr(val); return true; }
             }
             for(k=0;k<9;k++) cur[k]=false;
             for(j=0;j<9;j++) { 
                             if (s.ar(j,curr_i)>0) { 
                                     if (cur[s.ar(j,curr_i)-1]) break;
                                     else cur[s.ar(j,curr_i)-1] = true;
                             }
             }
             if (j==9) {
                     val = -1;
                     for(k=0;k<9;k++) if ( !cur[k] && val==-1) val = k+1; 
                                                      else if (!cur[k] && val!=-1) break;
                     if (k==9) { setAr(val); return true; }
             }
             for(k=0;k<9;k++) cur[k]=false;
             // The same test for the 3x3 box; curr_j/3*3 is the box's first row, so for curr_j=7
             // rows 6 to 8 are scanned.
             for(j=0;j<3;j++) 
                     for(i=0;i<3;i++) 
                             if (s.ar(curr_j/3*3+j,curr_i/3*3+i) > 0) {
                                     if (cur[s.ar(curr_j/3*3+j,curr_i/3*3+i)-1]) break; 
                                     else cur[s.ar(curr_j/3*3+j,curr_i/3*3+i)-1] = true;                                                
                             }     
             if (i==3 && j==3) {
                     val = -1;
                     for(k=0;k<9;k++) if ( !cur[k] && val==-1) val = k+1; 
                                                      else if (!cur[k] && val!=-1) break;
                     if (k==9) { setAr(val); return true; }
             }
             return false;
     }
     
     public boolean is_solved() {
             return s.is_solved() && s.is_correct();                
     }
     
     public boolean is_comments_on() { return is_comments_on; }
     
     public boolean is_cell_comments_on() { return is_cell_comments_on(curr_j,curr_i); }
     public boolean is_cell_comments_on(int j, int i) { return cell_comments_on[j][i]; }
     public boolean addComments( int k ) { return addComments(curr_j,curr_i,k,true); }
     public boolean addComments( int k, boolean add_to_stack ) { return addComments(curr_j,curr_i,k,add_to_stack); }
     public boolean addComments( int j, int i, int k ) { return addComments(j,i,k,true); }
     /**
      * Toggles mark k (1 to 9) on a cell and returns true unless the cell is a given; a k of 0 or
      * less is passed to setAr as a value instead.
      */
     public boolean addComments( int j, int i, int k, boolean add_to_stack) {
             if ( is_condition(j,i) ) return false;
             if ( k > 0 ) {
                             if ( add_to_stack ) changesStackPush(j, i);
                             // Turning off the last mark takes the cell out of marks mode.
                             if (comments[j][i][k-1]) {
                                             comments[j][i][k-1] = false;
                                             int kk;
                                             for(kk=0;kk<9 && !comments[j][i][kk];kk++);
                                             if (kk==9) cell_comments_on[j][i] = false; 
                             } else {
                                     // Turning a mark on in a filled cell keeps its value as a
                                     // mark and clears the value, since a marked cell holds 0.
                                     // Example: the cell holds 4, mark 7 is added, and its marks
                                     // become 4 and 7.
                                     if (s.ar(j, i) > 0) comments[j][i][s.ar(j, i)-1] = true;
                                     if (!cell_comments_on[j][i]) { s.setAr(j,i,0); cell_comments_on[j][i] = true; } 
                                     comments[j][i][k-1] = true;
                             }

             }
             else setAr(j, i, k, add_to_stack);
             return true;
     }
     /**
      * k is 1-based here, unlike the array index.
      */
     public boolean comments(int j, int i, int k) { return comments[j][i][k-1]; }
     public String getCellComments() { return getCellComments(curr_j, curr_i); }
     public String getCellComments(int j, int i) { 
    	 StringBuffer sb = new StringBuffer();
    	 for(int ks=0;ks<3;ks++) { 
              // Builds three lines of three slots joined by non-breaking spaces; a set mark shows
              // its digit and an unset slot a non-breaking space, so the layout keeps its shape.
              for(int ki=0;ki<3;ki++) { sb.append( (comments[j][i][ks*3+ki] ? (""+(ks*3+ki+1)) : "\u00A0") );
              								if (ki<2) sb.append("\u00A0"); }
             sb.append("\n");
    	 }
         return sb.toString();
     }
     public int getLonelyComment() { return getLonelyComment(curr_j, curr_i); }
     /**
      * Returns the single mark of a cell, or 0 when it has none or more than one. Example: only
      * mark 6 gives 6; marks 2 and 6 give 0.
      */
     public int getLonelyComment(int j, int i) {
             int res = 0;
             for(int k=0;k<9;k++) { 
                     if (comments[j][i][k] && res==0) res=k+1; else if (comments[j][i][k] && res>0) return 0; 
             }
             return res;
     }
     
     /**
      * Counts cells equal to a; with a of 0 it tests for exactly nine empty cells.
      */
     public boolean is9CellsFilledWith(int a) {
    	 int count = 0;
    	 for(int j=0;j<9;j++) for(int i=0;i<9;i++) if ( s.ar(j, i) == a ) count++;
    	 return count == 9;
     }
     
     public boolean isCellLineblockHighlight(int j, int i) {
         // Applies only while the cursor cell is empty, and only to cells sharing its row, column
         // or box. show_lineblocks level 1 highlights filled peers, 2 also marked peers, 3 or more
         // every peer; a missing setting reads as -1 and highlights nothing.
         if (ar() <= 0 && (j == curr_j || i == curr_i || (j/3 == curr_j/3 && i/3 == curr_i/3))) {
        	 if (getPrefInt("show_lineblocks") > 0 && s.ar(j, i) > 0) return true;
        	 else if (getPrefInt("show_lineblocks") > 1 && cell_comments_on[j][i]) return true;
        	 else if (getPrefInt("show_lineblocks") > 2) return true;
         }
         return false;
     }

     public boolean isCellErrorHighlight(int cj, int ci) { 
         // Only filled or marked cells can be flagged.
         if (!(ar(cj,ci) != 0 || cell_comments_on[cj][ci])) return false;
     	 int val = ar(cj,ci);
     	 int show_lvl = getPrefInt("show_errors");
     	 // At show_errors level 1 a filled cell is flagged when a peer in its column, row or box
     	 // holds the same value. From level 2 it is also flagged when a marked peer carries that
     	 // digit, and a marked cell is flagged when one of its marks equals a filled peer's value.
     	 // Example: marks 3 and 8 with a 3 in the same row flag the cell at level 2.
     	 if (show_lvl > 0) {
     		 // check column
     		 for(int j=0; j<9; j++) 
     			 if (j != cj) {
     				 if (val > 0) {
     					 if (val == s.ar(j, ci)) return true;
     					 if (show_lvl > 1 && cell_comments_on[j][ci]) for(int k=0;k<9;k++) if (val == k+1 && comments[j][ci][k]) return true;
     				 } else {
     					 if (show_lvl > 1 && s.ar(j, ci) > 0) for(int k=0;k<9;k++) if (s.ar(j, ci) == k+1 && comments[cj][ci][k] ) return true; 
     				 }
     			 }
     		 for(int i=0; i<9; i++) 
     			 if (i != ci) {
     				 if (val > 0) {
     					 if (val == s.ar(cj, i)) return true;
     					 if (show_lvl > 1 && cell_comments_on[cj][i]) for(int k=0;k<9;k++) if (val == k+1 && comments[cj][i][k]) return true;
     				 } else {
     					 if (show_lvl > 1 && s.ar(cj, i) > 0) for(int k=0;k<9;k++) if (s.ar(cj, i) == k+1 && comments[cj][ci][k] ) return true;
     				 }
     			 }
    		 for(int j=cj/3*3; j<=cj/3*3+2; j++) 
    			 for(int i=ci/3*3; i<=ci/3*3+2; i++) 
    				 if (i != ci || j != cj) {
    					 if (val > 0) {
    						 if (val == s.ar(j, i)) return true;
    						 if (show_lvl > 1 && cell_comments_on[j][i]) for(int k=0;k<9;k++) if (val == k+1 && comments[j][i][k]) return true;
    					 }
    					 else {
    						 if (show_lvl > 1 && s.ar(j, i) > 0) for(int k=0;k<9;k++) if (s.ar(j, i) == k+1 && comments[cj][ci][k] ) return true;
    					 }
    				 }
     	 } 
     	 return false;
     }

    /**
     * Available only while a use remains and more than 600 seconds have been played.
     */
    public boolean can_rollback_wrong() { return rollback_use_count>0 && getTimeOnline() > 600; }
    
    public void rollback_wrong() { 
    	// Clears every filled cell that differs from the solved copy; these clears bypass setAr,
    	// so they are not added to the undo stack.
    	if (can_rollback_wrong()) { for(int j=0;j<9;j++) for(int i=0;i<9;i++) if (s.ar(j,i) > 0 && s.ar(j,i) != solved.ar(j,i)) s.setAr(j, i, 0);
        							rollback_use_count--; canBeBestTime = false; }
    }
    
    /**
     * Called after a value is placed, to remove that digit's mark from peers. autoclear_comments 0
     * disables it, 1 clears the box only, 2 the row and column only, and other values, including a
     * missing setting read as -1, clear all three.
     */
    private void autoclearComments( int cj, int ci ) {
    	if ( s.ar(cj, ci) == 0 ) return;
    	if ( getPrefInt("autoclear_comments") == 0 ) return;
    	// для настройки 1 и 2
    	int val = s.ar(cj, ci);
    	// для настройки 1 убираем элементы в клеточном блоке
    	if ( getPrefInt("autoclear_comments") != 2 ) {
    		for(int j=cj/3*3; j<=cj/3*3+2; j++) 
    			for(int i=ci/3*3; i<=ci/3*3+2; i++) 
    			if ((i != ci || j != cj) && cell_comments_on[j][i]) {
    				// Removal goes through addComments, which toggles the mark off and pushes an
    				// undo entry per cell, so undo restores these marks before the placed value.
    				for(int k=0;k<9;k++) if (val == k+1 && comments[j][i][k]) addComments(j, i, val);     					
    			}
    	}
    	// для настройки 2 убираем элементы в ряде и столбце
    	if ( getPrefInt("autoclear_comments") != 1 ) {
    		for(int j=0; j<9; j++) 
    			if (j != cj && cell_comments_on[j][ci])
    				for(int k=0; k<9; k++) if (val == k+1 && comments[j][ci][k]) addComments(j, ci, val);
    			
    		for(int i=0; i<9; i++) 
    			if (i != ci && cell_comments_on[cj][i])
    				for(int k=0; k<9; k++) if (val == k+1 && comments[cj][i][k]) addComments(cj, i, val);    			
    	} 
    }   
    
    public void clearAllComments() { clearAllComments(true); }
    
    /**
     * Only empty, marked cells are cleared, with one undo entry each when add_to_stack is true.
     */
    public void clearAllComments( boolean add_to_stack ) {
    	for(int j=0;j<9;j++)
    		for(int i=0;i<9;i++)
    			if (s.ar(j, i) == 0 && cell_comments_on[j][i]) {
    				if ( add_to_stack ) changesStackPush(j, i);
        			for(int k=0; k<9; k++) comments[j][i][k] = false;
        			cell_comments_on[j][i] = false;    				
    			}
    }
    
    public void trickPlus() {
    	int tricks_count = getPrefInt("tricks_count"); 
    	// The count is kept as a string between 0 and 9; a missing value reads as -1, so the first
    	// call stores 0.
    	if (tricks_count < 9) { Editor edit = pref.edit(); edit.putString("tricks_count", ""+(tricks_count+1)); edit.commit(); }
    }

    public void trickMinus() {
    	int tricks_count = getPrefInt("tricks_count"); 
    	// Nothing is written when the count is already 0 or below.
    	if (tricks_count > 0 ) { Editor edit = pref.edit(); edit.putString("tricks_count", ""+(tricks_count-1)); edit.commit(); }    	
    }

    public boolean canUseTrick() { return getPrefInt("tricks_count") > 0; }
    
    /**
     * Places the solved value at the cursor if it is empty, otherwise first moves the cursor to a
     * random empty cell; each success spends a trick and rules out a best time. Returns false when
     * no tricks remain or the grid counts as solved.
     */
    public boolean useTrick() {
    	if (canUseTrick() && !s.is_solved()) {
    		Random rnd = new Random();
    		if (ar() == 0) { setAr(solved.ar(curr_j, curr_i)); }
    		else {
    			// Redraws both coordinates until the drawn cell is empty, leaving the cursor on
    			// the cell about to be filled.
    			while (ar()>0) { curr_j = rnd.nextInt(9); curr_i = rnd.nextInt(9); }
    			setAr(solved.ar(curr_j, curr_i));    			
    		}
    		curr_v = ar();
    		trickMinus();
			canBeBestTime = false;
    		return true;
    	} else return false; 
    }
    
    public boolean canBeBestTime() { return canBeBestTime; }
    
    private void changesStackPush() { changesStackPush(curr_j, curr_i); }
    /**
     * Records whichever state the cell is in: its value when unmarked, otherwise a copy of its
     * marks.
     */
    private void changesStackPush( int j, int i ) {
            if (!cell_comments_on[j][i]) changes_stack.push( new ChangesStackElement(i, j, s.ar(j, i)) ); 
            				else changes_stack.push( new ChangesStackElement(i, j, comments[j][i]) );
    }
    
    // возвращает, получилось или нет (получилось, если было что откатывать)
    public boolean changesStackPop() {
    	// Moves the cursor to the recorded cell and clears it first; without the clear, restoring
    	// the same value would hit setAr's repeat rule and empty the cell, and replayed marks
    	// would toggle against existing ones. Restoration passes false so nothing new is pushed.
    	if (!changes_stack.isEmpty() ) {
    		ChangesStackElement el = changes_stack.pop();     		
    		curr_j = el.j; curr_i = el.i;
    		setAr(0, false);
    		if (!el.is_comment) setAr(el.value, false);
    		else {
    			// Replaying each recorded mark into the now empty cell turns marks mode back on
    			// with the saved set.
    			for(int k=0; k<9; k++) if (el.comments[k]) addComments(k+1, false);
    		}
    		return true;    		
    	}
    	return false;
    }
     
    public String save_string() { return ""; }
 }
