/*
 * Holds a 9×9 sudoku grid with per-cell candidate sets and a fill history, and uses them to check,
 * solve and generate puzzles. Grid changes go through fillEmptyCellWithoutRefresh or setAr, which
 * push or edit history entries. refresh_ext then prunes candidates with techniques enabled by a
 * difficulty level, and refresh_correctness flags duplicates or cells left with no candidate, so
 * it must run after candidates are current. solve alternates candidate pruning with
 * single-placement rules, then guesses between two candidates and backtracks through the history.
 * generate adds givens to an empty grid while two helper instances test that the puzzle has one
 * solution and can be solved at the requested level, and generate_exact repeats this until a lower
 * level fails.
 */
package ru.melvozo.sudoku;

import java.util.Random;

public class Sudoku {

	/**
	 * Difficulty scale: solve and refresh_ext enable each technique by comparing the level with
	 * >=, so higher levels include the lower ones; the negative values are read by generate_exact
	 * as a minimum number of givens, for example -40 means at least 40 filled cells.
	 */
	public static byte DIFF_EASY50   = -50;
	public static byte DIFF_EASY40   = -40;
	public static byte DIFF_EASY     = 1;
	public static byte DIFF_MEDIUM   = 2;
	public static byte DIFF_HARD     = 3;
	public static byte DIFF_VERY_HARD= 4;
	/**
	 * Highest level: equality with it makes refresh_ext run every technique even after an earlier
	 * one cleared candidates, and it allows up to five open guesses in solve.
	 */
	private static byte DIFF_MAX_HARD= 99;

	/**
	 * Grid values indexed [row][column]; 0 is an empty cell, 1 to 9 a placed digit.
	 */
	private byte[][] ar;
	/**
	 * Candidate flags: ext[row][column][k] is true while digit k+1 may still go in that cell;
	 * filling a cell clears all nine flags.
	 */
	private boolean[][][] ext;
	/**
	 * Fill history, one row per filled cell in fill order: row, column, value, the untried
	 * alternative value for a guess or -1 otherwise, and the difficulty tag of the step; unused
	 * rows hold -1.
	 */
	private byte [][] st;
	/**
	 * Number of filled cells and also the depth of the history, so st[count_filled] is the next
	 * free row.
	 */
	private byte count_filled;
	private boolean is_correct;
	private boolean has_several_solutions;

	/**
	 * Scratch for refresh_correctness, kept as a field so each call needs no allocation.
	 */
	boolean[] refresh_correctness_dupl = new boolean[9];

	/**
	 * Scratch for the subset search in refresh_ext: st_cells is the stack of chosen cell
	 * positions, values the union of their candidates, and st_fill records for each value which
	 * stack depth added it, so popping a cell removes exactly its values.
	 */
	byte[] st_cells = new byte[9];
	boolean[] values = new boolean[9];
	byte[][] st_fill = new byte[9][2];

	public Sudoku() {
		ar = new byte[9][9];
		ext = new boolean[9][9][9];
		st = new byte[81][5];

		reinit();
	}

	/**
	 * Copies grid, candidates, history and flags element by element, so later changes to either
	 * instance do not affect the other; the scratch arrays are not copied.
	 */
	public void load_as(Sudoku sudoku2) {
		int q;
		for (q=0;q<81;q++) {
			for (int q2=0;q2<5;q2++)
				st[q][q2] = sudoku2.st[q][q2];
		}
		for (int j=0;j<9;j++) {
			for (int i=0;i<9;i++) {
				ar[j][i] = sudoku2.ar[j][i];
				for (int k=0;k<9;k++) {
					ext[j][i][k] = sudoku2.ext[j][i][k];
				}
			}
		}

		count_filled = sudoku2.count_filled;
		is_correct = sudoku2.is_correct;
		has_several_solutions = sudoku2.has_several_solutions;
	}

	/**
	 * Parses a grid in row-major order: only digits and '.' count as cells, anything else such as
	 * spaces or line breaks is skipped, and '.' or '0' leaves a cell empty.
	 */
	public void load_string(String s) {
		int qi,qj;

		qi = 0; qj = 0;

		reinit();

		for (int q=0; q<s.length(); q++) {
			char c = s.charAt(q);
			if ("0123456789.".indexOf( c ) >= 0) {

				// Cells past the 81st are still counted but not stored, so the length check below
				// sees them.
				if (c=='.' || c=='0' || qj>8) {} else {
					fillEmptyCellWithoutRefresh(qj,qi,c-'0',0);
				}

				qi++;
				if (qi==9) { qi=0; qj++; }
			}
		}
		// Exactly 81 cells leave qj=9 and qi=0; 80 cells end at qj=8, qi=8 and 82 at qj=9, qi=1,
		// and both are rejected.
		if (qj != 9 || qi != 0) is_correct = false;
		
		// Candidates and correctness are computed only for a well-formed grid, since the
		// placements above updated neither.
		if (is_correct) {
			refresh_ext();
			refresh_correctness();
		}

	}

	/**
	 * Nine lines of nine digits with 0 for empty cells, a form load_string reads back.
	 */
	public String generate_string() {

		StringBuffer sb = new StringBuffer();

		for (byte j=0; j<9; j++) {
			for (byte i=0; i<9; i++) {
				sb.append( ""+ar[j][i] );
			}
			sb.append( "\n" );
		}

		return sb.toString();
	}

	/**
	 * Places a digit and pushes a history entry without updating other cells' candidates or
	 * correctness, so a batch of placements can share one later refresh. The difficulty argument
	 * becomes the entry's tag, which generate reads.
	 */
	public void fillEmptyCellWithoutRefresh(int qj, int qi, int qv, int difficulty) {
		// The cell is expected to be empty; otherwise a message and the stack trace are printed
		// and the write still happens.
		if (ar[qj][qi] > 0) {
			System.out.println("ERRORRR in fillEmptyCellWithoutRefresh");
			for(StackTraceElement ste:Thread.currentThread().getStackTrace()) System.out.println(ste);
		}

		ar[qj][qi] = (byte)qv;
		st[count_filled][0] = (byte)qj;
		st[count_filled][1] = (byte)qi;
		st[count_filled][2] = (byte)qv;
		// -1 marks the entry as having no alternative, so backtracking in solve never reverses it.
		st[count_filled][3] = -1;
		st[count_filled][4] = (byte)difficulty;

		count_filled++;
		for (int k=0;k<9;k++)
			ext[qj][qi][k] = false;
	}

	/**
	 * Sets, replaces or clears one cell. qv 0 clears a filled cell and 1 to 9 sets or replaces a
	 * value; other values, or the value already present, change nothing. Each effective call
	 * rebuilds all candidates and re-checks correctness.
	 */
	public void setAr(int qj, int qi, int qv) {

		int st_ind = 81;

		// The cell's history row is needed only when an existing value is cleared or replaced;
		// st_ind stays 81 when no row matches.
		if (qv==0 && ar[qj][qi] > 0 || qv > 0 && ar[qj][qi] > 0 && ar[qj][qi]!=qv) {
			for (st_ind=0; st_ind<81; st_ind++) {
				if (st[st_ind][0]==qj && st[st_ind][1]==qi) break;
			}
		}

		if (qv==0 && ar[qj][qi] > 0) {
			if (st_ind == 81) {
			} else {
				// Removing the cell's entry shifts later entries down one row, keeping fill order,
				// and the freed last row is reset.
				for (int q = st_ind; q<80; q++) {
					st[q][0] = st[q+1][0];
					st[q][1] = st[q+1][1];
					st[q][2] = st[q+1][2];
					st[q][3] = st[q+1][3];
					st[q][4] = 0;
				}

				st[80][0] = st[80][1] = st[80][2] = st[80][3] = -1;
			}
			ar[qj][qi] = 0;
			count_filled--;
			// Candidates are rebuilt from all-true because refresh_ext only ever clears flags, so
			// a removed or changed digit could not otherwise give back the options it had
			// excluded.
			clear_ext();
			refresh_ext();
			refresh_correctness();
		} else if (qv>=1 && qv<=9 && ar[qj][qi]!=qv) {

			if (ar[qj][qi]==0) {
				fillEmptyCellWithoutRefresh(qj,qi,qv,0);
			} else {
				if (st_ind == 81) {
				} else {
					// Replacing keeps the entry's place in the history and drops any guess
					// alternative, so solve treats the edit as fixed.
					st[st_ind][2]=(byte) qv;
					st[st_ind][3]=-1;
					ar[qj][qi] = (byte)qv;
				}
			}
			clear_ext();
			refresh_ext();
			refresh_correctness();
		}
	}

	public byte ar(int qj, int qi) {
		return ar[qj][qi];
	}

	public byte count_filled() {
		return count_filled;
	}

	public boolean is_correct() {
		return is_correct;
	}

	public boolean has_several_solutions() {
		return has_several_solutions;
	}

	public boolean is_solved() {
		return count_filled==81;
	}

	public byte count_free() {
		return (byte) (81-count_filled);
	}

	private String toStringHeader() {
		StringBuffer sb = new StringBuffer();

		sb.append("Sudoku filled="+count_filled+" free="+count_free() + " (");
		if (is_solved()) sb.append("solved"); else sb.append("not solved");
		if (is_correct) sb.append(", correct"); else sb.append(", not correct");
		if (has_several_solutions) sb.append(", has several solutions");
		sb.append("):\n");

		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(toStringHeader());

		sb.append("+---+---+---+\n");
		for (byte j=0; j<9; j++) {
			sb.append("|");
			for (byte i=0; i<9; i++) {
				sb.append( ((ar[j][i]==0)?".":ar[j][i]) );
				if (i%3==2) sb.append("|");
			}
			sb.append("\n");
			if (j%3==2)
			sb.append("+---+---+---+\n");
		}

		return sb.toString();
	}

	public String toString(boolean extended) {
		String res = "";

		if (!is_solved() && extended) {

			StringBuffer sb = new StringBuffer();

			sb.append(toStringHeader());

			sb.append("+===-===-===+===-===-===+===-===-===+\n");
			for (byte j=0; j<9; j++) {

				for (byte kj=0;kj<3;kj++) {
					sb.append("|");
					for (byte i=0; i<9; i++) {

						for (byte ki=0;ki<3;ki++) {
							if (ar[j][i] > 0) {
								if (kj==1 && ki==1) sb.append( ((ar[j][i]==0)?".":ar[j][i]) );
								else sb.append(" ");
							} else {
								sb.append( ext[j][i][kj*3+ki]?(kj*3)+1+ki:"." );
							}

						}

						sb.append( (i%3==2)?"|":" ");
					}
					sb.append("\n");
				}
				sb.append(j%3==2?"+===-===-===+===-===-===+===-===-===+\n":"+   +   +   +   +   +   +   +   +   +\n");
			}

			res = sb.toString();
		} else res=toString();

		return res;
	}

	/**
	 * Solves with every technique and the deepest guessing allowed.
	 */
	public void solve() {
		solve(DIFF_MAX_HARD);
	}

	public void solve(int difficulty_level) {
		solve(difficulty_level,1);
	}

	/**
	 * Solves in place by repeated deduction and, at the top levels, by guessing between two
	 * candidates with backtracking. rec_lvl is the number of open guesses plus one. On return the
	 * grid is a solution, left at the second one when has_several_solutions is set, or, with no
	 * solution found, the state deduction reached before the first guess.
	 */
	public void solve(int difficulty_level,int rec_lvl) {

		boolean has_values_changed, has_values_changed2;
		// History rows below this index predate the call and are never undone.
		byte count_filled_at_start = count_filled;

		has_several_solutions = false;

		// Keeps the first solution so later branches can go on searching for a second one.
		Sudoku best_ans = new Sudoku();

		byte best_ans_type = 0;

		while (true) {
			has_values_changed = true; has_values_changed2 = true;
			// Propagation repeats until neither candidate pruning nor any placement rule changes
			// anything, or the grid turns inconsistent.
			while ( (has_values_changed || has_values_changed2) && is_correct) {
				has_values_changed = false;
				{
					has_values_changed2 = refresh_ext(difficulty_level);
					refresh_correctness();
				}
				// Hidden single in a box: digit k+1 goes in this cell when no other cell of its
				// box is empty with k as candidate or already holds k+1.
				if (difficulty_level >= DIFF_EASY) {
					for (byte j=0;j<9;j++) {
						for (byte i=0;i<9;i++) {
							if (ar[j][i]<=0) {
								for (byte k=0;k<9;k++) {
									// The cell is rechecked because a smaller k may already have
									// filled it in this sweep.
									if (ext[j][i][k] && ar[j][i]<=0) {

										boolean can = false;
										for (byte j2=(byte)(j/3*3); j2<=j/3*3+2; j2++) 
										for (byte i2=(byte)(i/3*3); i2<=i/3*3+2; i2++) {
											if (!(j2==j&&i2==i) && (ext[j2][i2][k] && ar[j2][i2]==0 || ar[j2][i2]==k+1) ) can=true;
										}
										if (!can) {
											has_values_changed = true;
											fillEmptyCellWithoutRefresh(j,i,k+1,DIFF_EASY);
										}
									}
								}
							}
						}
					}
				}
				if (!has_values_changed && difficulty_level >= DIFF_MEDIUM) {
					for (byte j=0;j<9;j++) {
						for (byte i=0;i<9;i++) {
							if (ar[j][i]<=0) {
								// val stays 0 with no candidate, becomes the digit at the first
								// one and 99 once a second is seen, so only a cell with one
								// candidate is filled.
								byte val = 0;
								for (byte k=0;k<9;k++) {
									if (val==0 && ext[j][i][k]) {
										val=(byte) (k+1);
									} else {
										if (val>0 && ext[j][i][k]) {
											val = 99;
										}
									}
								}

								if (val>0 && val<99) {
									has_values_changed = true;
									fillEmptyCellWithoutRefresh(j,i,val,DIFF_MEDIUM);
								}
							}
						}
					}
				}
				// Hidden single in the row, then in the column, using the same test as the box
				// rule; like the MEDIUM rule, it runs only when the easier rules placed nothing in
				// this pass.
				if (!has_values_changed && difficulty_level >= DIFF_HARD) {
					for (byte j=0;j<9;j++) {
						for (byte i=0;i<9;i++) {
							if (ar[j][i]<=0) {
								for (byte k=0;k<9;k++) {
									if (ext[j][i][k] && ar[j][i]<=0) {
										boolean can = false;
										for (byte i2=0; i2<9;i2++) {
											if (!(i2==i) && (ext[j][i2][k] && ar[j][i2]==0 || ar[j][i2]==k+1) ) can=true;
										}
										if (!can) {
											has_values_changed = true;
											fillEmptyCellWithoutRefresh(j,i,k+1,DIFF_HARD);
										} else {
											can = false;
											for (byte j2=0; j2<9; j2++) {
												if (!(j2==j) && (ext[j2][i][k] && ar[j2][i]==0 || ar[j2][i]==k+1) ) can=true;
											}
											if (!can) {
												has_values_changed = true;
												fillEmptyCellWithoutRefresh(j,i,k+1,DIFF_HARD);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			int qv2=-1, qv1=-1, qj2=-1, qi2=-1;
			// find the first empty cell with exactly two candidates to branch on
			for (byte j=0; j<9; j++) {
				for (byte i=0; i<9; i++) {
					// qj2 stays -1 until the first match, so later cells are skipped once a
					// branching cell is chosen; qv1 and qv2 are then turned from candidate indices
					// into digits.
					if (qj2==-1 && ar[j][i]<=0) {
						int q2 = 0;
						qv1=qv2=-1;
						for (byte k=0;k<9;k++) {
							if (ext[j][i][k]) {
								q2++;
								if (qv1<0) qv1=k;
								else qv2=k;
							}
						}
						if (q2==2) {
							qj2=j;qi2=i;qv1++;qv2++;
						}
					}
				}
			}

			// With rec_lvl starting at 1, VERY_HARD may open at most two guesses and only with
			// more than 40 cells filled, and the highest level up to five; an inconsistent or full
			// grid never branches.
			if (qj2 != -1 && (difficulty_level >= DIFF_VERY_HARD && rec_lvl <= 2 && count_filled>40 || difficulty_level >= DIFF_MAX_HARD && rec_lvl <= 5) && is_correct && !is_solved()) {
				ar[qj2][qi2] = (byte)qv1;
				st[count_filled][0] = (byte)qj2;
				st[count_filled][1] = (byte)qi2;
				st[count_filled][2] = (byte)qv1;
				// The second candidate is stored as the untried alternative, and the loop
				// continues propagating on top of the first.
				st[count_filled][3] = (byte)qv2;

				st[count_filled][4] = (byte)difficulty_level;

				count_filled++;
				rec_lvl++;
				continue;
			} else {
				// best_ans_type 0 means nothing kept, 1 a consistent partial grid, 2 a full
				// solution; the first solution is saved and the search goes on to test uniqueness.
				if (is_correct && is_solved() && ((best_ans_type<2) ) ) {
					best_ans.load_as(this);
					best_ans_type=2;
				} else {
					if (is_correct && is_solved() && ((best_ans_type==2) ) ) {
						// A second full solution ends the search at once, with this grid holding
						// that second solution.
						has_several_solutions = true;
						break;
					} else {
						if (is_correct && !is_solved() && (best_ans_type<1)) {
							best_ans.load_as(this);
							best_ans_type=1;
						}
					}
				}

				byte q;
				// Walks the history downward to the latest guess whose first value is still
				// placed; guesses already switched to their alternative are passed over, each
				// lowering rec_lvl. Reaching rows that predate the call sets q to -1.
				for (q = (byte) (count_filled-1); q>=0; q--) {
					if (count_filled_at_start-1 == q) { q=-1; break; }

					if (st[q][3]!=-1 && st[q][2]==ar[st[q][0]][st[q][1]]) {
						break;
					} else
					if (st[q][3]!=-1) rec_lvl--;
				}

				if (q>=0) {
					// Every entry above the guess is undone; the -1 in unused history rows ends
					// the loop.
					for (byte p=(byte)(q+1); p<81 && st[p][0]!=-1 && st[p][1]!=-1; p++) {
						ar[st[p][0]][st[p][1]] = 0;
						st[p][0] = st[p][1] = st[p][2] = st[p][3] = st[p][4] = -1;
						count_filled--;
					}

					// The guess cell takes its alternative while st[q][2] keeps the first value,
					// which is how the next scan sees this guess as exhausted.
					ar[st[q][0]][st[q][1]] = st[q][3];
					clear_ext();
					// Candidates are rebuilt and pruned until stable so the undone cells'
					// eliminations disappear.
					while (refresh_ext(difficulty_level)) {}
					refresh_correctness();
				} else {
					// No untried guess remains: a saved solution is restored.
					if (best_ans_type==2) {
						load_as(best_ans);
						break;
					} else {

						byte q2 = 99;
						// Without a solution, q2 ends at the lowest exhausted guess, and undoing
						// from there returns the grid to what deduction reached before the first
						// guess.
						for (q = (byte) (count_filled-1); q>=0 && count_filled_at_start-1 != q; q--) {
							if (st[q][3]!=-1 && st[q][3]==ar[st[q][0]][st[q][1]]) q2 = q;
							if (st[q][3]!=-1) rec_lvl--;
						}
						if (q2!=99) {
							for (byte p=q2; p<81 && st[p][0]!=-1 && st[p][1]!=-1; p++) {
								ar[st[p][0]][st[p][1]] = 0;
								st[p][0] = st[p][1] = st[p][2] = st[p][3] = st[p][4] = -1;
								count_filled--;
							}

							
							clear_ext();
							while (refresh_ext(difficulty_level)) {}
							refresh_correctness();
						}

						break;
					}
				}
			}
		}
	}

	/**
	 * Fisher–Yates shuffle in place; byte indices suffice for the nine-entry arrays used here.
	 */
	private static void shuffle(byte ar[], Random rnd) {
		for(byte i=(byte) (ar.length-1); i>0; i--) {
			byte j=(byte) rnd.nextInt(i+1);
			byte t=ar[j]; ar[j]=ar[i]; ar[i]=t;
		}
	}

	/**
	 * Builds a puzzle in this instance by adding givens one at a time. solved receives each given
	 * and is searched fully to test for a single solution, and solved_diff receives the givens and
	 * is solved only at the requested level. If solved turns inconsistent, everything restarts
	 * from an empty grid.
	 */
	private void generate(int difficulty_level) {

		int max_cnt=0;
		int i=0,j=0,i_max=9,j_max=9,k_max=9;

		byte[] shj = new byte[] {0,1,2,3,4,5,6,7,8};
		byte[] shi = new byte[] {0,1,2,3,4,5,6,7,8};
		byte[] shk = new byte[] {0,1,2,3,4,5,6,7,8};

		Random rnd = new Random();

		Sudoku solved = new Sudoku(); Sudoku solved_diff = new Sudoku();

		while (true) {
			reinit();
			solved.reinit();
			solved_diff.reinit();

			while ( !( solved.is_solved() && !solved.has_several_solutions && solved_diff.is_solved() ) && solved.is_correct ) {

				if (!solved.is_solved()) {
					// Picks, in shuffled row and column order, an empty cell of solved with the
					// most candidates, stopping early at eight or more, plus a random candidate of
					// it; ties keep the first cell met.
					max_cnt = -1;
					shuffle(shj,rnd);
					j=0;
					for (; j<9; j++) {
						shuffle(shi,rnd);
						for (i=0; i<9; i++) {
							if (solved.ar[shj[j]][shi[i]] > 0) continue;
							int cnt = 0;
							for (int k=0; k<9; k++) {
								if (solved.ext[shj[j]][shi[i]][k]) cnt++;
							}
							if (cnt > max_cnt) {
								max_cnt = cnt;
								j_max = shj[j]; i_max = shi[i];
								shuffle(shk,rnd);
								for (int k=0; k<9; k++) {
									if (solved.ext[shj[j]][shi[i]][shk[k]]) { k_max=shk[k]; break; }
								}
							}

							if (max_cnt>=8) break;
						}
	
						if (max_cnt>=8) break;
					}

					// The chosen digit becomes a given in all three grids, keeping them in step.
					fillEmptyCellWithoutRefresh(j_max,i_max,k_max+1,0);

					solved_diff.fillEmptyCellWithoutRefresh(j_max,i_max,k_max+1,0);
					solved.fillEmptyCellWithoutRefresh(j_max,i_max,k_max+1,0);

					solved_diff.solve(difficulty_level);

					// With 20 givens or fewer, a search with limited guessing runs first, and only
					// if it finds one solution is solved reloaded from the givens and searched
					// fully; otherwise solved stays unsolved and another random given follows.
					if (count_filled <= 20) {
						solved.solve(DIFF_VERY_HARD);
						if (solved.is_solved() && !solved.has_several_solutions) {
							solved.load_as(this);
							solved.solve();
						}
					} else
						solved.solve();

				} else {

					// solved is solved here, so the loop continued because it met a second
					// solution or solved_diff is stuck.
					if (solved_diff.is_solved()) {
						// Several solutions: the latest guess of solved whose cell is not yet a
						// given supplies a new given from the solution solved holds, and solved is
						// searched again from the givens.
						for (int q=solved.count_filled-1; q>=0; q--) {
							j = solved.st[q][0]; i = solved.st[q][1];
							if (solved.st[q][3] != -1 && ar[j][i]==0) break;
						}
						byte qq = solved.ar[j][i];
						fillEmptyCellWithoutRefresh(j,i,qq,0);

						solved.load_as(this);
						solved.solve();
					} else {
						// One solution but too hard for the level: among cells solved filled and
						// solved_diff has not, the one whose history entry has the lowest tag
						// becomes a given, ties going to the later entry; once solved_diff
						// completes, solved re-checks uniqueness.
						int d_cur;
						int d_min = 99;

						for (int q=0; q<solved.count_filled; q++) {
							j = solved.st[q][0]; i = solved.st[q][1];
							if (solved_diff.ar[j][i] > 0) continue;
							d_cur = solved.st[q][4];
							if (d_cur <= d_min ) {
								d_min = d_cur;
								j_max = j; i_max = i;
							}
						}

						fillEmptyCellWithoutRefresh(j_max,i_max,solved.ar[j_max][i_max],0);
						solved_diff.fillEmptyCellWithoutRefresh(j_max,i_max,solved.ar[j_max][i_max],0);
						solved_diff.solve(difficulty_level);

						if (solved_diff.is_solved()) {
							solved.load_as(this);
							solved.solve();
						}
					}
				}

			}
			// Only a single solution that is also reached at the level ends generation; an
			// inconsistent solved restarts it.
			if (solved.is_solved() && solved.is_correct && !solved.has_several_solutions && solved_diff.is_solved()) break;

		}
	}

	/**
	 * For levels above DIFF_EASY, generates until a solve one level lower fails, so the puzzle
	 * needs the requested level. Other levels generate at DIFF_EASY; negative ones then add givens
	 * from the solution at random empty cells until count_filled reaches the absolute value, for
	 * example 50 for DIFF_EASY50.
	 */
	public void generate_exact(int difficulty_level) {

		Sudoku test = new Sudoku();

		Random rnd = new Random();
		if (difficulty_level > DIFF_EASY) {
			do {
				generate(difficulty_level);

				test.load_as(this); test.solve(difficulty_level-1);
			} while (test.is_solved());
		} else {
			generate(DIFF_EASY);

			if (difficulty_level<DIFF_EASY) {
				test.load_as(this); test.solve();
				int i,j;
				while (count_filled<-difficulty_level) {
					do {
						i=rnd.nextInt(9); j=rnd.nextInt(9);
					} while (ar[j][i]>0);
					// setAr refreshes candidates and correctness after each added given.
					setAr(j,i,test.ar[j][i]);
				}
			}
		}

	}

	/**
	 * Empties the grid, opens every candidate, clears the history and resets both flags.
	 */
	private void reinit() {
		byte i,j,k;
		for (i=0;i<81;i++) {
			for (j=0;j<5;j++) st[i][j]=-1;
		}
		for (j=0;j<9;j++) {
			for (i=0;i<9;i++) {
				ar[j][i] = 0;
				for (k=0;k<9;k++) {
					ext[j][i][k] = true;
				}
			}
		}

		count_filled = 0;
		is_correct = true;
		has_several_solutions = false;
	}

	/**
	 * Opens every candidate again, filled cells included; callers follow with refresh_ext to prune
	 * by the current grid.
	 */
	private void clear_ext() {
		byte i,j,k;
		for (j=0;j<9;j++) {
			for (i=0;i<9;i++) {
				for (k=0;k<9;k++) {
					ext[j][i][k] = true;
				}
			}
		}
	}

	private boolean refresh_ext() {
		return refresh_ext(DIFF_MAX_HARD);
	}

	/**
	 * Clears candidates by the techniques the level enables and returns whether any flag changed;
	 * solve calls it until it returns false when it needs a stable result. Each later technique
	 * runs only if nothing changed before it, except at the highest level, where all run.
	 */
	private boolean refresh_ext(int difficulty_level) {
		boolean has_changes = false;

		byte i,i2;
		byte j,j2;
		byte k;

		int st_cells_cnt=0;
		int st_fill_cnt=0;

		// Basic elimination: digits placed in the cell's row, column and box are removed from its
		// candidates.
		if (difficulty_level >= DIFF_EASY) {
			for (j=0;j<9;j++) {
				for (i=0;i<9;i++) {
					if (ar[j][i]<=0) {
						for (i2=0; i2<9;i2++) {
							if (!(i2==i) && ar[j][i2]!=0 && ext[j][i][ar[j][i2]-1]) {
								has_changes = true;
								ext[j][i][ar[j][i2]-1] = false;
							}
						}
					}
				}
			}
			for (j=0;j<9;j++) {
				for (i=0;i<9;i++) {
					if (ar[j][i]<=0) {
						for (j2=0; j2<9;j2++) {
							if (!(j2==j) && ar[j2][i]!=0 && ext[j][i][ar[j2][i]-1] ) {
								has_changes = true;
								ext[j][i][ar[j2][i]-1] = false;
							}
						}
					}
				}
			}
			for (j=0;j<9;j++) {
				for (i=0;i<9;i++) {
					if (ar[j][i]<=0) {
						for (j2=(byte)(j/3*3); j2<=j/3*3+2; j2++) {
							for (i2=(byte)(i/3*3); i2<=i/3*3+2; i2++) {
								if (!(j2==j&&i2==i) && ar[j2][i2]!=0 && ext[j][i][ar[j2][i2]-1] ) {
									has_changes = true;
									ext[j][i][ar[j2][i2]-1] = false;
								}
							}
						}
					}
				}
			}
		}

		if (difficulty_level >= DIFF_HARD && !has_changes || difficulty_level == DIFF_MAX_HARD) {
			// drop k if another box of the same band can hold it only in this row
			for (j=0;j<9;j++) {
				for (i=0;i<9;i++) {
					if (ar[j][i]<=0) {
						for (k=0;k<9;k++) {
							if (ext[j][i][k]) {

								// can turns false when some other box in this band has no cell
								// outside row j that is empty with k as candidate or holds k+1;
								// that box must then put k in row j, so this cell loses k, and
								// later boxes are skipped.
								boolean can=true;
								for (byte ib=0;ib<3;ib++) {
									if (ib!=i/3 && can) {
										can = false;
										for (j2=(byte)(j/3*3); j2<=j/3*3+2; j2++) {
											for (i2=(byte)(ib*3); i2<=ib*3+2; i2++) {
												if (j2==j||can) continue;
												if (ext[j2][i2][k] && ar[j2][i2]==0 || ar[j2][i2]==k+1) can=true;
											}
										}
									}
								}
								if (!can) {
									has_changes = true;
									ext[j][i][k] = false;
								}
							}
						}
					}
				}
			}
			// drop k if another box of the same stack can hold it only in this column
			for (j=0;j<9;j++) {
				for (i=0;i<9;i++) {
					if (ar[j][i]<=0) {
						for (k=0;k<9;k++) {
							if (ext[j][i][k]) {

								boolean can=true;
								for (byte jb=0;jb<3;jb++) {
									if (jb!=j/3 && can) {
										can = false;
										for (j2=(byte)(jb*3); j2<=jb*3+2; j2++) {
											for (i2=(byte)(i/3*3); i2<=i/3*3+2; i2++) {
												if (i2==i||can) continue;
												if (ext[j2][i2][k] && ar[j2][i2]==0 || ar[j2][i2]==k+1) can=true;
											}
										}
									}
								}
								if (!can) {
									has_changes = true;
									ext[j][i][k] = false;
								}
							}
						}
					}
				}
			}
		}

		if ((difficulty_level >= DIFF_VERY_HARD && !has_changes) || difficulty_level == DIFF_MAX_HARD) {

			// naked subsets: a set of cells whose candidates together count as many as the cells
			// removes those values from the other cells of the unit
			boolean found;			
			byte sj,si,sbl;

			//find on row+
			for (j=0;j<9;j++) {
				found = false;
				int q = 0;
				for (i=0;i<9;i++) {
					if (ar[j][i]==0) q++;
				}
				// Subsets of at most q-2 cells are tried, so only units with four or more empty
				// cells are searched, a start cell with more than q-2 candidates is skipped, and
				// the unit's last cell never starts one.
				if (q>=4) {
					for (i=0;i<9 && !found;i++) {
						if (ar[j][i]>0 || i==8) continue;
	
						int cnt=0;
						for (k=0;k<9;k++) {
							if (ext[j][i][k]) cnt++;
						}
						if (cnt + 2 > q) continue;

						st_cells_cnt = 0;
						st_fill_cnt = 0;

						for (k=0;k<9;k++) {
							st_cells[k]=-1;
							st_fill[k][0]=-1;
							values[k]=false;
						}

						// Depth-first search: the start cell opens the stack, later empty cells of
						// the unit are pushed in order, and a subset is found when its candidate
						// union has as many values as it has cells.
						st_cells[st_cells_cnt++] = i;

						for (k=0;k<9;k++) {
							if (ext[j][i][k] && !values[k]) { values[k] = true; st_fill[st_fill_cnt][0] = 0; st_fill[st_fill_cnt++][1] = k; }
						}

						si = (byte)(i+1);
						while (st_cells_cnt > 0) {

							if (si < 9) {
								if (ar[j][si]>0) { si++; continue; }

								st_cells[st_cells_cnt++] = si;

								for (k=0;k<9;k++) {
									if (ext[j][si][k] && !values[k]) { values[k] = true; st_fill[st_fill_cnt][0] = (byte) (st_cells_cnt-1); st_fill[st_fill_cnt++][1] = k; }
								}
							}

							// Past the unit's end, or when the stack exceeds q-2 cells, the top
							// cell is popped with the values it added and the search resumes after
							// it; popping the start cell ends the search.
							if (si==9 || st_cells_cnt + 2 > q) {

								for (k = (byte)(st_fill_cnt-1); k>=0; k--) {
									if (st_fill[k][0]==st_cells_cnt-1) { values[st_fill[k][1]] = false; st_fill[k][0]=-1; st_fill[k][1]=-1; st_fill_cnt--; }
								}
								si = (byte)(st_cells[--st_cells_cnt]+1);
								st_cells[st_cells_cnt] = -1;

								continue;
							}

							// A cell is pushed before this check, so pairs are the smallest size
							// tested. Example with five empty cells: two cells both holding {3,7}
							// give two cells and two values, so the pair is found.
							if (st_fill_cnt==st_cells_cnt) { found=true; break; }

							
							si++;

						}
					}

					// Only the first subset found in the row is used; its digits are removed from
					// every other empty cell of the row.
					if (found) {
						for (i=0;i<9;i++) {
							if (ar[j][i]>0) continue;
							boolean can = false;
							for (k=0; k<st_cells_cnt; k++) { if (st_cells[k]==i) can=true; }
							if (!can) {
								for (k=0;k<9;k++) {
									if (values[k] && ext[j][i][k]) {
										has_changes = true;
										ext[j][i][k] = false;
									}
								}
							}
						}
					}
				}
			}
			//look col+
			for (i=0;i<9;i++) {
				// Same subset search on columns, with positions held as row indices.
				found = false;
				int q = 0;
				for (j=0;j<9;j++) {
					if (ar[j][i]==0) q++;
				}
				if (q>=4) {
					for (j=0;j<9 && !found;j++) {
						if (ar[j][i]>0 || j==8) continue;
	
						int cnt=0;
						for (k=0;k<9;k++) {
							if (ext[j][i][k]) cnt++;
						}
						if (cnt + 2 > q) continue;

						st_cells_cnt = 0;
						st_fill_cnt = 0;

						for (k=0;k<9;k++) {
							st_cells[k]=-1;
							st_fill[k][0]=-1;
							values[k]=false;
						}

						st_cells[st_cells_cnt++] = j;

						for (k=0;k<9;k++) {
							if (ext[j][i][k] && !values[k]) { values[k] = true; st_fill[st_fill_cnt][0] = 0; st_fill[st_fill_cnt++][1] = k; }
						}

						sj = (byte)(j+1);

						while (st_cells_cnt > 0) {
							if (sj < 9) {
								if (ar[sj][i]>0) { sj++; continue; }

								st_cells[st_cells_cnt++] = sj;

								for (k=0;k<9;k++) {
									if (ext[sj][i][k] && !values[k]) { values[k] = true; st_fill[st_fill_cnt][0] = (byte) (st_cells_cnt-1); st_fill[st_fill_cnt++][1] = k; }
								}
							}

							if (sj==9 || st_cells_cnt + 2 > q) {

								for (k = (byte)(st_fill_cnt-1); k>=0; k--) {
									if (st_fill[k][0]==st_cells_cnt-1) { values[st_fill[k][1]] = false; st_fill[k][0]=-1; st_fill[k][1]=-1; st_fill_cnt--; }
								}
								sj = (byte)(st_cells[--st_cells_cnt]+1);
								st_cells[st_cells_cnt] = -1;

								continue;
							}

							if (st_fill_cnt==st_cells_cnt) { found=true; break; }

							
							sj++;

						}
					}

					if (found) {
						for (j=0;j<9;j++) {
							if (ar[j][i]>0) continue;
							boolean can = false;
							for (k=0; k<st_cells_cnt; k++) { if (st_cells[k]==j) can=true; }
							if (!can) {
								for (k=0;k<9;k++) {
									if (values[k] && ext[j][i][k]) {
										has_changes = true;
										ext[j][i][k] = false;
									}
								}
							}
						}
					}
				}
			}
			//look box
			for (byte bl=0; bl<9; bl++) { // 0 1 2 \ 3 4 5 \ 6 7 8

				found = false;

				int q = 0;
				for (j=(byte)(bl/3*3); j<=bl/3*3+2; j++) {
					for (i=(byte)(bl%3*3); i<=bl%3*3+2; i++) {
						if (ar[j][i]==0) q++;
					}
				}
				if (q>=4 && !found) {
					for (j=(byte)(bl/3*3); j<=bl/3*3+2 && !found; j++) {
						for (i=(byte)(bl%3*3); i<=bl%3*3+2 && !found; i++) {
							if (ar[j][i]>0 || (j==bl/3*3+2 && i==bl%3*3+2)) continue;
	
							int cnt=0;
							for (k=0;k<9;k++) {
								if (ext[j][i][k]) cnt++;
							}
							if (cnt + 2 > q) continue;

							st_cells_cnt = 0;
							st_fill_cnt = 0;

							for (k=0;k<9;k++) {
								st_cells[k]=-1;
								st_fill[k][0]=-1;
								values[k]=false;
							}

							// Box cells are numbered 0 to 8 row by row inside the box, so one
							// counter walks them; sbl/3 and sbl%3 give back the row and column
							// offsets.
							sbl = (byte) (( j - (bl/3)*3)*3 + (i - (bl%3)*3));
							st_cells[st_cells_cnt++] = sbl;

							for (k=0;k<9;k++) {
								if (ext[j][i][k] && !values[k]) {
									values[k] = true; st_fill[st_fill_cnt][0] = 0; st_fill[st_fill_cnt++][1] = k;
								}
							}

							sbl++;

							while (st_cells_cnt > 0) {

								// At sbl 9 these coordinates fall outside the box but are not
								// used, since the branch below checks sbl first.
								sj = (byte) ((bl/3)*3+sbl/3); si = (byte)((bl%3)*3+sbl%3);
								if (sbl < 9) {
									if (ar[sj][si]>0) { sbl++; continue; }

									st_cells[st_cells_cnt++] = sbl;

									for (k=0;k<9;k++) {
										if (ext[sj][si][k] && !values[k]) { values[k] = true; st_fill[st_fill_cnt][0] = (byte) (st_cells_cnt-1); st_fill[st_fill_cnt++][1] = k; }
									}
								}

								if (sbl==9 || st_cells_cnt + 2 > q) {

									for (k = (byte)(st_fill_cnt-1); k>=0; k--) {
										if (st_fill[k][0]==st_cells_cnt-1) { values[st_fill[k][1]] = false; st_fill[k][0]=-1; st_fill[k][1]=-1; st_fill_cnt--; }
									}
									sbl = (byte)(st_cells[--st_cells_cnt]+1);
									st_cells[st_cells_cnt] = -1;

									continue;
								}

								if (st_fill_cnt==st_cells_cnt) { found=true; break; }

								
								sbl++;

							}
						}
					}

					// As with rows and columns, the found digits are removed from the box's other
					// empty cells.
					if (found) {

						for (j=(byte)(bl/3*3); j<=bl/3*3+2; j++) {
							for (i=(byte)(bl%3*3); i<=bl%3*3+2; i++) {
								if (ar[j][i]>0 ) continue;
								boolean can=false;
								for (k=0; k<st_cells_cnt; k++) { if (st_cells[k] == (j - (bl/3)*3)*3 + (i - (bl%3)*3)) can=true; }
								if (!can) {
									for (k=0;k<9;k++) {
										if (values[k] && ext[j][i][k]) {
											has_changes = true;
											ext[j][i][k] = false;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return has_changes;
	}

	/**
	 * Sets is_correct false when any row, column or box repeats a digit or an empty cell has no
	 * candidate left, returning at the first problem; it relies on ext being current, so it runs
	 * after refresh_ext.
	 */
	private void refresh_correctness() {
		byte i,j,q;

		is_correct = true;
		if (count_filled>81) is_correct = false;
		else {
			for (j=0; j<9; j++) {
				for (q=0; q<9; q++) refresh_correctness_dupl[q] = false;
				for (i=0; i<9; i++) {
					if (ar[j][i]==0) continue;
					if (refresh_correctness_dupl[ar[j][i]-1]) { is_correct = false; return; }
					refresh_correctness_dupl[ar[j][i]-1] = true;
				}
			}
			for (i=0; i<9; i++) {
				for (q=0; q<9; q++) refresh_correctness_dupl[q] = false;
				for (j=0; j<9; j++) {
					if (ar[j][i]==0) continue;
					if (refresh_correctness_dupl[ar[j][i]-1]) { is_correct = false; return; }
					refresh_correctness_dupl[ar[j][i]-1] = true;
				}
			}
			for (byte bj=0; bj<3; bj++) {
				for (byte bi=0; bi<3; bi++) {

					for (q=0; q<9; q++) refresh_correctness_dupl[q] = false;
					for (j=(byte)(bj*3); j<=bj*3+2; j++) {
						for (i=(byte)(bi*3); i<=bi*3+2; i++) {
							if (ar[j][i]==0) continue;
							if (refresh_correctness_dupl[ar[j][i]-1]) { is_correct = false; return; }
							refresh_correctness_dupl[ar[j][i]-1] = true;
						}
					}

				}
			}

			// An empty cell with no candidates means the current placements already exclude every
			// digit there.
			for (j=0; j<9; j++) {
				for (i=0; i<9; i++) {
					if (ar[j][i]>0) continue;

					q = 0;
					for (byte k=0; k<9; k++) {
						if (ext[j][i][k]) q++;
					}
					if (q==0) {
						is_correct = false;
						return;
					}
				}
			}

		}
	}

}
