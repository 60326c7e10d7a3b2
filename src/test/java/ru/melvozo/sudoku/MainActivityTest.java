/*
 * Exercises the start screen: its first look, the six difficulty buttons and the intents they
 * send, loading a left game, and the two image shortcuts. Play.tap clicks a button and then polls
 * the looper for up to 1200 rounds of 25 ms until an intent is started. Play.open then builds the
 * game from that intent. Each generated puzzle is checked with Sudoku: it must have a single
 * solution, and for the harder levels a solve one level down must fail.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenShowsTitleDifficultiesLevelAndNoLoad() {
        MainActivity m = Play.main().get();
        Typeface title = ((TextView) m.findViewById(R.id.TitleTxt)).getTypeface();
        assertNotNull(title);
        assertNotEquals(Typeface.DEFAULT, title);
        int[] ids = {R.id.b_easy50, R.id.b_easy40, R.id.b_easy, R.id.b_medium, R.id.b_hard, R.id.b_vhard};
        String[] names = {"Easy 50", "Easy 40", "Easy", "Medium", "Hard", "Very hard"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], Play.text(m, ids[i]));
            assertEquals(View.VISIBLE, m.findViewById(ids[i]).getVisibility());
        }
        // With no save the Load button is invisible. A new player is at level 1 with 0 of 10
        // points, and the current and estimated experience bars must differ in colour.
        assertEquals(View.INVISIBLE, m.findViewById(R.id.b_load).getVisibility());
        assertEquals("Level 1", Play.text(m, R.id.LevelTxt));
        assertEquals("0/10", Play.text(m, R.id.ExpTxt));
        assertNotEquals(((ColorDrawable) m.findViewById(R.id.ExpNowLay).getBackground()).getColor(),
                ((ColorDrawable) m.findViewById(R.id.ExpEstimatedLay).getBackground()).getColor());
    }

    @Test
    public void eachDifficultyGeneratesItsOwnPuzzleAndClearsTheSave() throws Exception {
        int[] ids = {R.id.b_easy50, R.id.b_easy40, R.id.b_easy, R.id.b_medium, R.id.b_hard, R.id.b_vhard};
        int[] names = SudokuSettings.difficultyIdArray;
        byte[] levels = {Sudoku.DIFF_EASY50, Sudoku.DIFF_EASY40, Sudoku.DIFF_EASY, Sudoku.DIFF_MEDIUM,
                Sudoku.DIFF_HARD, Sudoku.DIFF_VERY_HARD};
        MainActivity m = Play.main().get();
        for (int d = 0; d < ids.length; d++) {
            // A non-empty save is written before each tap so that the start screen emptying it can
            // be seen.
            Play.setPref("saved_game", "earlier game");
            Intent game = Play.tap(m, ids[d]);
            // The newest dialog must be a progress dialog that is already dismissed by the time
            // the intent arrives.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertFalse(progress.isShowing());
            assertEquals("", Play.pref("saved_game"));
            assertEquals(SudokuActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(names[d], game.getIntExtra(SudokuActivity.PARAM_DIFFICULTY, 0));

            // Dropping non-digits leaves 81 digits with 0 for empty. They are filled into an empty
            // Sudoku one cell at a time, without refresh, so that the givens can be counted.
            String digits = game.getStringExtra(SudokuActivity.PARAM_SUDOKU_STRING).replaceAll("\\D", "");
            Sudoku puzzle = new Sudoku();
            for (int k = 0; k < 81; k++)
                if (digits.charAt(k) > '0') puzzle.fillEmptyCellWithoutRefresh(k / 9, k % 9, digits.charAt(k) - '0', 0);
            // A negative level constant is read as a minimum number of givens, namely its
            // negation.
            if (levels[d] < 0) assertTrue(puzzle.count_filled() >= -levels[d]);
            Sudoku solved = new Sudoku();
            solved.load_string(digits);
            solved.solve();
            assertTrue(solved.is_solved() && solved.is_correct() && !solved.has_several_solutions());
            // Levels above easy must need their own solving level: the puzzle is reloaded and
            // solved at levels[d] − 1, which must leave it unsolved.
            if (levels[d] > Sudoku.DIFF_EASY) {
                solved.load_as(puzzle);
                solved.solve(levels[d] - 1);
                assertFalse("needs its own level", solved.is_solved());
            }
        }
        // Opening the Easy 40 game checks its header and that exactly 40 cells show digits.
        ActivityController<SudokuActivity> g = Play.open(Play.tap(m, R.id.b_easy40));
        assertEquals("Easy 40", Play.text(g.get(), R.id.difficultyTxt));
        int givens = 0;
        for (int j = 0; j < 9; j++)
            for (int i = 0; i < 9; i++)
                if (!Play.text(g.get(), j, i).isEmpty()) givens++;
        assertEquals(40, givens);
        Play.close(g);
    }

    @Test
    public void leftGameIsLoadedAsItWas() throws Exception {
        ActivityController<MainActivity> mc = Play.main();
        MainActivity m = mc.get();
        ActivityController<SudokuActivity> g = Play.open(Play.tap(m, R.id.b_medium));
        mc.pause().stop();
        SudokuActivity game = g.get();
        // The first four empty cells are found in row-major order. The first gets a 7. The second
        // gets marks 2 and 9, typed between two taps of the marks toggle. The third is left
        // selected.
        int[] empty = new int[4];
        for (int k = 0, n = 0; n < 4; k++)
            if (Play.text(game, k / 9, k % 9).isEmpty()) empty[n++] = k;
        Play.cell(game, empty[0] / 9, empty[0] % 9).performClick();
        Play.click(game, R.id.btn7);
        Play.cell(game, empty[1] / 9, empty[1] % 9).performClick();
        Play.click(game, R.id.btnComments);
        Play.click(game, R.id.btn2);
        Play.click(game, R.id.btn9);
        Play.click(game, R.id.btnComments);
        Play.cell(game, empty[2] / 9, empty[2] % 9).performClick();
        // The board is snapshotted after more than a second of play and before closing, so the
        // loaded game must reproduce it with a nonzero time.
        Thread.sleep(1100);
        String[] board = new String[81];
        for (int k = 0; k < 81; k++) board[k] = Play.text(game, k / 9, k % 9);
        Play.close(g);

        mc.restart().resume();
        assertEquals(View.VISIBLE, m.findViewById(R.id.b_load).getVisibility());
        Intent load = Play.tap(m, R.id.b_load);
        // A Load intent carries no extras, so the board, time, difficulty and selection must all
        // come from the save.
        assertNull(load.getExtras());
        g = Play.open(load);
        game = g.get();
        assertTrue(Play.seconds(game) >= 1);
        for (int k = 0; k < 81; k++) assertEquals(board[k], Play.text(game, k / 9, k % 9));
        assertEquals("Medium", Play.text(game, R.id.difficultyTxt));
        int chosen = ((ColorDrawable) Play.cell(game, empty[2] / 9, empty[2] % 9).getBackground()).getColor();
        assertEquals(0xFF90E060, chosen);
        Play.close(g);
    }

    @Test
    public void imagesOpenSettingsAndScores() {
        MainActivity m = Play.main().get();
        Play.click(m, R.id.PrefImg);
        assertEquals(PrefActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        Play.click(m, R.id.ScoresImg);
        assertEquals(ScoresActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
