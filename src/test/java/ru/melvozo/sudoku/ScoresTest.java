/*
 * Checks scoring from solved games through to the stored statistics. Two tests solve games through
 * the screens and read Scores back, and one fills Scores directly and reads the scores screen. The
 * last checks levels, experience, the Base64 text kept in saved_scores and how damaged saves read.
 * solution supplies the single solution of a generated puzzle through Sudoku.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String solution(String puzzle) {
        Sudoku s = new Sudoku();
        s.load_string(puzzle);
        s.solve();
        return s.generate_string().replace("\n", "");
    }

    @Test
    public void solvingAGameRecordsItAndReturnsToTheStartScreen() throws Exception {
        ActivityController<MainActivity> mc = Play.main();
        MainActivity m = mc.get();
        ActivityController<SudokuActivity> g = Play.open(Play.tap(m, R.id.b_easy50));
        mc.pause().stop();
        SudokuActivity game = g.get();
        // Sleeping over a second makes the best time at least 00:01. An Easy 50 solve earns no
        // trick, counts at index 0, clears the save and gives 1 of 10 points on the start screen.
        Thread.sleep(1100);
        Play.solve(game, solution(g.get().getIntent().getStringExtra(SudokuActivity.PARAM_SUDOKU_STRING)));
        assertTrue(game.isFinishing());
        assertEquals("Solved!", ShadowToast.getTextOfLatestToast());
        Play.close(g);
        assertEquals("", Play.pref("saved_game"));
        assertEquals("0", Play.pref("tricks_count"));
        Scores scores = new Scores(app);
        assertEquals(1, scores.getCount(0));
        assertTrue(scores.getBestTime(0).matches("00:0[1-9]"));

        mc.restart().resume();
        assertEquals(View.INVISIBLE, m.findViewById(R.id.b_load).getVisibility());
        assertEquals("1/10", Play.text(m, R.id.ExpTxt));
    }

    @Test
    public void solvingBeyondTheEasyOnesEarnsATrick() {
        // A very hard solve adds a trick and counts at index 5, but its points still leave the
        // player at level 1.
        ActivityController<SudokuActivity> g = Play.game(Play.PUZZLE, R.string.very_hard);
        Play.solve(g.get(), Play.SOLUTION);
        Play.close(g);
        assertEquals("1", Play.pref("tricks_count"));
        assertEquals(1, new Scores(app).getCount(5));
        assertEquals("Level 1", Play.text(Play.main().get(), R.id.LevelTxt));
    }

    @Test
    public void scoresScreenShowsCountAndBestWithAverageInDifficultyOrder() {
        Scores s = new Scores(app);
        // Easy gets 100 s and 200 s, both as best-time candidates, so the best is 01:40 and the
        // average of 150 s shows as (02:30). Very hard gets 3725 s with no best time, which shows
        // as an empty best and (1:02:05).
        s.addTime(R.string.easy, 100);
        s.addUncheckedBestTime(R.string.easy, 100);
        s.addTime(R.string.easy, 200);
        s.addUncheckedBestTime(R.string.easy, 200);
        s.addTime(R.string.very_hard, 3725);
        s.save();
        MainActivity m = Play.main().get();
        Play.click(m, R.id.ScoresImg);
        ScoresActivity a = Robolectric.buildActivity(ScoresActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals("Easy 50", Play.text(a, R.id.Dif1));
        assertEquals("Easy", Play.text(a, R.id.Dif3));
        assertEquals("0", Play.text(a, R.id.Cnt1));
        assertEquals("", Play.text(a, R.id.Atm1));
        assertEquals("2", Play.text(a, R.id.Cnt3));
        assertEquals("01:40 (02:30)", Play.text(a, R.id.Atm3));
        assertEquals("1", Play.text(a, R.id.Cnt6));
        assertEquals(" (1:02:05)", Play.text(a, R.id.Atm6));
    }

    @Test
    public void scoresRules() throws Exception {
        Scores s = new Scores(app);
        assertEquals(1, s.getLevel());
        // Scores is addressed both by index (5, 2) and by resource id. The very hard best time
        // stored at index 5 is read by R.string.very_hard, and the 61 s candidate does not replace
        // 59.
        for (int i = 0; i < 9; i++) s.addTime(i % 2 == 0 ? 5 : R.string.easy, 59);
        s.addUncheckedBestTime(5, 59);
        s.addUncheckedBestTime(5, 61);
        s.save();
        // 5 very hard (6 points each) and 4 easy (3 each): 42 points, 10 + 15 used, 17 of 20
        Scores read = new Scores(app);
        assertEquals(3, read.getLevel());
        assertEquals(17, read.getExpNow());
        assertEquals(20, read.getExpToLevelup());
        assertEquals("17/20", read.getLevelExpInfo());
        assertEquals("00:59", read.getBestTime(R.string.very_hard));
        assertEquals(4, read.getCount(2));
        // The stored text holds 4 and 236 = 4 × 59 for easy, and 5, 59 and 295 = 5 × 59 for very
        // hard.
        assertEquals("0,0,0,0,0,0,4,0,236,0,0,0,0,0,0,5,59,295,",
                new String(Base64.decode(Play.pref("saved_scores"), Base64.DEFAULT), "UTF-8"));

        // Text that decodes but is too short reads as no games, and text that is not Base64 reads
        // as a fresh level 1.
        Play.setPref("saved_scores", Base64.encodeToString("1,2,3,".getBytes("UTF-8"), Base64.DEFAULT));
        assertEquals(0, new Scores(app).getCount(0));
        Play.setPref("saved_scores", "not base64 at all!");
        assertEquals(1, new Scores(app).getLevel());
    }
}
