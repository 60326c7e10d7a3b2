/*
 * Tests the board rules directly, with no screen. newGame sets preference defaults and builds a
 * fresh SudokuSettings on Play.PUZZLE before each test, and tests that vary a preference call it
 * again to start clean. Preferences written mid-test with Play.setPref take effect on the very
 * next call, which the tests rely on for block_overwrite, autoclear_comments and show_errors.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the game screen rests on: the board (Sudoku) and the game kept around it (SudokuSettings). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private SudokuSettings game;

    @Before
    public void newGame() {
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
        game = new SudokuSettings(RuntimeEnvironment.getApplication(), Play.PUZZLE);
    }

    private static Sudoku load(String s) {
        Sudoku sudoku = new Sudoku();
        sudoku.load_string(s);
        return sudoku;
    }

    @Test
    public void boardLoadsOnlyWholeValidGridsAndSolvesThem() {
        // A grid is correct only with exactly 81 cells and no clash. 80 cells, 82 cells and two 5s
        // in row 0 each fail, while '0' for empty and a line break after every nine cells are
        // accepted.
        assertFalse(load(Play.PUZZLE.substring(1)).is_correct());
        assertFalse(load("55" + Play.PUZZLE.substring(2)).is_correct());
        assertFalse(load(Play.PUZZLE + "1").is_correct());
        Sudoku spaced = load(Play.PUZZLE.replace('.', '0').replaceAll("(.{9})", "$1\n"));
        assertTrue(spaced.is_correct());
        assertEquals(30, spaced.count_filled());

        spaced.solve();
        assertTrue(spaced.is_solved() && spaced.is_correct() && !spaced.has_several_solutions());
        assertEquals(Play.SOLUTION, spaced.generate_string().replace("\n", ""));

        // rows 3 and 4 hold 1 and 3 in columns 5 and 8 either way round
        StringBuilder twice = new StringBuilder(Play.SOLUTION);
        for (int k : new int[] {32, 35, 41, 44}) twice.setCharAt(k, '.');
        Sudoku open = load(twice.toString());
        open.solve();
        assertTrue(open.has_several_solutions());

        Sudoku edited = load(Play.PUZZLE);
        // A 5 at (0,2) clashes with the given 5 at (0,0); writing 0 clears it, and the solver
        // still reaches SOLUTION.
        edited.setAr(0, 2, 5);
        assertFalse(edited.is_correct());
        edited.setAr(0, 2, 0);
        assertTrue(edited.is_correct());
        edited.solve();
        assertEquals(Play.SOLUTION, edited.generate_string().replace("\n", ""));
    }

    @Test
    public void digitsKeepGivensAndToggleAndOverwriteAsSet() {
        // setAr refuses a given and refuses clearing an already empty cell, while entering the
        // same digit twice toggles the cell back to empty. With block_overwrite on, a different
        // digit is refused but 0 still clears.
        assertFalse(game.setAr(0, 0, 1));
        assertFalse(game.setAr(0, 2, 0));
        assertTrue(game.setAr(0, 2, 4));
        assertTrue(game.setAr(0, 2, 4));
        assertEquals(0, game.ar(0, 2));
        game.setAr(0, 2, 4);
        Play.setPref("block_overwrite", true);
        assertFalse(game.setAr(0, 2, 6));
        assertTrue(game.setAr(0, 2, 0));
    }

    @Test
    public void marksTakeTheDigitAndLeaveWithTheLastOne() {
        game.setAr(0, 2, 4);
        // Adding a mark to a cell holding 4 turns it into a marks cell that keeps 4 as a mark.
        // getLonelyComment is 0 with two marks and gives the remaining digit with one, and
        // removing the last mark turns marks off.
        game.addComments(0, 2, 1);
        assertTrue(game.is_cell_comments_on(0, 2));
        assertEquals(0, game.ar(0, 2));
        assertTrue(game.comments(0, 2, 4) && game.comments(0, 2, 1));
        assertEquals(0, game.getLonelyComment(0, 2));
        game.addComments(0, 2, 4);
        assertEquals(1, game.getLonelyComment(0, 2));
        game.addComments(0, 2, 1);
        assertFalse(game.is_cell_comments_on(0, 2));
        assertFalse(game.addComments(0, 0, 2));
    }

    @Test
    public void autoclearClearsOnlyThePeersItsSettingNames() {
        int[][] peers = {{0, 3}, {1, 1}, {4, 2}};  // row, block, column of (0,2)
        String[] setting = {"0", "1", "2", "3"};
        // Rows are settings 0 to 3 and columns are the row, block and column peers: 0 clears none,
        // 1 the block, 2 the row and column, and 3 all three.
        boolean[][] cleared = {{false, false, false}, {false, true, false}, {true, false, true}, {true, true, true}};
        for (int s = 0; s < setting.length; s++) {
            newGame();
            Play.setPref("autoclear_comments", setting[s]);
            for (int[] p : peers) game.addComments(p[0], p[1], 4);
            game.setAr(0, 2, 4);
            for (int p = 0; p < peers.length; p++)
                assertEquals("setting " + setting[s] + " peer " + p, cleared[s][p],
                        !game.comments(peers[p][0], peers[p][1], 4));
        }
    }

    @Test
    public void undoReplaysDigitsMarksAndAutoclearStepByStep() {
        game.addComments(1, 2, 4);
        game.addComments(1, 2, 7);
        game.curr_j = 0;
        game.curr_i = 2;
        game.setAr(4);
        assertFalse(game.comments(1, 2, 4));
        // Undo pops the autoclear first, moving the selection back to row 1. It then pops the
        // digit with the selection on row 0, then the two marks, after which the stack is empty.
        assertTrue(game.changesStackPop());
        assertTrue(game.comments(1, 2, 4) && game.comments(1, 2, 7));
        assertEquals(1, game.curr_j);
        assertTrue(game.changesStackPop());
        assertEquals(0, game.ar(0, 2));
        assertEquals(0, game.curr_j);
        game.changesStackPop();
        game.changesStackPop();
        assertFalse(game.is_cell_comments_on(1, 2));
        assertFalse(game.changesStackPop());
    }

    @Test
    public void errorsShowRepeatsAndAtLevelTwoClashingMarks() {
        // The 5 at (0,2) repeats the given 5 at (0,0), so both are flagged. Level 2 also flags
        // marks that clash inside the block: the mark 3 at (1,2) with the given 3 at (0,1), and
        // the mark 5 at (1,1) with the given 5 at (0,0).
        game.setAr(0, 2, 5);
        game.addComments(1, 2, 3);
        assertTrue(game.isCellErrorHighlight(0, 2));
        assertTrue(game.isCellErrorHighlight(0, 0));
        assertFalse(game.isCellErrorHighlight(1, 2));
        assertFalse(game.isCellErrorHighlight(0, 1));
        Play.setPref("show_errors", "2");
        assertTrue(game.isCellErrorHighlight(1, 2));
        game.addComments(1, 1, 5);
        assertTrue(game.isCellErrorHighlight(1, 1));
        Play.setPref("show_errors", "0");
        assertFalse(game.isCellErrorHighlight(0, 2));
    }

    @Test
    public void tricksStayBetweenZeroAndNine() throws Exception {
        // Twelve increments stop at 9 and twelve uses stop at 0, even with the given (0,0)
        // selected. Each use fills an empty cell with its SOLUTION digit: 30 givens plus 9 tricks
        // make 39 filled cells, and afterwards canBeBestTime is false.
        for (int i = 0; i < 12; i++) game.trickPlus();
        assertEquals("9", Play.pref("tricks_count"));
        game.curr_j = 0;
        game.curr_i = 0;
        for (int i = 0; i < 12; i++) game.useTrick();
        assertEquals("0", Play.pref("tricks_count"));
        assertFalse(game.canUseTrick());
        assertFalse(game.canBeBestTime());
        int filled = 0;
        for (int k = 0; k < 81; k++)
            if (game.ar(k / 9, k % 9) > 0) {
                filled++;
                assertEquals(Play.SOLUTION.charAt(k) - '0', game.ar(k / 9, k % 9));
            }
        assertEquals(39, filled);

        // a full board with a wrong digit has no empty cell left for a trick
        newGame();
        for (int k = 0; k < 81; k++)
            if (game.ar(k / 9, k % 9) == 0) game.setAr(k / 9, k % 9, k == 2 ? 5 : Play.SOLUTION.charAt(k) - '0');
        game.trickPlus();
        // useTrick runs on a daemon thread behind a 10 s timeout, so a call that never returns
        // fails the test instead of hanging it.
        FutureTask<Boolean> trick = new FutureTask<>(game::useTrick);
        Thread thread = new Thread(trick);
        thread.setDaemon(true);
        thread.start();
        assertFalse(trick.get(10, TimeUnit.SECONDS));
        assertEquals("1", Play.pref("tricks_count"));
    }
}
