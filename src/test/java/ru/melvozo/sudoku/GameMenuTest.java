/*
 * Drives the game screen's options menu through player gestures and then invokes menu items by id
 * on the menu that Play.menu opens from the on-screen menu button. A gesture here means selecting
 * a cell and then tapping a digit button, or long-pressing it to set a mark. Each test starts a
 * fresh medium game of Play.PUZZLE through the inherited start. The tests cover restart with its
 * confirmation dialog, clearing all marks and undoing that, tricks, rollback of wrong entries in a
 * loaded save, and the settings item.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest extends GameScreenTest {
    private static final int ROLLBACK = 1, RESTART = 2, CLEAR_MARKS = 3, TRICK = 4, SETTINGS = 0;

    /**
     * The cell is selected first because the digit buttons act on the selected cell; mark true
     * long-presses the digit button to toggle a mark instead of entering the digit.
     */
    private void enter(int j, int i, int digit, boolean mark) {
        Play.cell(a, j, i).performClick();
        if (mark) Play.longClick(a.findViewById(Play.digitButton(digit)));
        else Play.click(a, Play.digitButton(digit));
    }

    private void answer(int button) {
        // The confirmation must be the newest alert dialog; idling the main looper after the click
        // lets the button's work reach the board before the caller asserts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        Play.idle();
    }

    @Test
    public void restartAfterYesEmptiesEntriesAndLosesTheBestTime() {
        start(Play.PUZZLE);
        enter(0, 2, 4, false);
        enter(0, 3, 6, true);
        Play.menu(a).performIdentifierAction(RESTART, 0);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("4", Play.text(a, 0, 2));
        assertTrue(Play.text(a, 0, 3).contains("6"));

        // After No the digit 4 and the mark 6 stay. After Yes the entries go but the given 5 at
        // (0,0) stays, and undo can no longer bring back the 4.
        Play.menu(a).performIdentifierAction(RESTART, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", Play.text(a, 0, 2));
        assertEquals("", Play.text(a, 0, 3));
        assertEquals("5", Play.text(a, 0, 0));
        Play.click(a, R.id.btnUndo);
        assertEquals("", Play.text(a, 0, 2));

        Play.solve(a, Play.SOLUTION);
        assertTrue(a.isFinishing());
        Scores scores = new Scores(RuntimeEnvironment.getApplication());
        assertEquals(1, scores.getCount(R.string.medium));
        assertEquals("", scores.getBestTime(R.string.medium));
    }

    @Test
    public void clearAllMarksCanBeUndone() {
        start(Play.PUZZLE);
        enter(0, 2, 1, true);
        enter(0, 3, 2, true);
        Play.menu(a).performIdentifierAction(CLEAR_MARKS, 0);
        assertEquals("", Play.text(a, 0, 2).trim().replace("\u00A0", ""));
        assertEquals("", Play.text(a, 0, 3).trim().replace("\u00A0", ""));
        Play.click(a, R.id.btnUndo);
        assertTrue(Play.text(a, 0, 3).contains("2"));
        Play.click(a, R.id.btnUndo);
        assertTrue(Play.text(a, 0, 2).contains("1"));
    }

    @Test
    public void trickIsOfferedOnlyWhileOneIsLeftAndFillsTheSelectedCell() {
        start(Play.PUZZLE);
        // With no tricks the item is disabled; the count of 2 written into the preference is
        // picked up when the menu is next opened.
        assertFalse(Play.menu(a).findItem(TRICK).isEnabled());
        Play.setPref("tricks_count", "2");
        Play.cell(a, 0, 2).performClick();
        Menu menu = Play.menu(a);
        assertTrue(menu.findItem(TRICK).isEnabled());
        menu.performIdentifierAction(TRICK, 0);
        assertEquals("4", Play.text(a, 0, 2));
        assertEquals("1", Play.pref("tricks_count"));
        assertEquals("Tricks: 1", Play.text(a, R.id.tricksCountTxt));
        // (0,0) holds a given, yet this second trick still spends one. The 32 filled cells below
        // are the 30 givens plus two cells filled by tricks, and each must match SOLUTION.
        Play.cell(a, 0, 0).performClick();
        Play.menu(a).performIdentifierAction(TRICK, 0);
        assertEquals("Tricks: 0", Play.text(a, R.id.tricksCountTxt));
        int filled = 0;
        for (int k = 0; k < 81; k++)
            if (!Play.text(a, k / 9, k % 9).isEmpty()) {
                filled++;
                assertEquals(Play.SOLUTION.charAt(k) + "", Play.text(a, k / 9, k % 9));
            }
        assertEquals(32, filled);
        assertFalse(Play.menu(a).findItem(TRICK).isEnabled());
    }

    @Test
    public void rollbackComesAfterTenMinutesAndEmptiesWrongEntriesOnce() throws Exception {
        start(Play.PUZZLE);
        assertFalse(Play.menu(a).findItem(ROLLBACK).isEnabled());
        Play.close(controller);
        // a game saved after 700 s of play, with a wrong 1 at (0,2) and a right 6 at (0,3)
        String givens = Play.PUZZLE.replace('.', '0');
        // Empty cells become '0'; the board copies the givens and puts 1 and 6 at indexes 2 and 3.
        String board = givens.substring(0, 2) + "16" + givens.substring(4);
        String marks = new String(new char[162]).replace('\0', '-');
        String saved = "2,0,1,1,700," + R.string.hard + "," + givens + "," + board + "," + marks + ",Y,";
        Play.setPref("saved_game", Base64.encodeToString(saved.getBytes("UTF-8"), Base64.DEFAULT));
        controller = Play.open(Play.tap(Play.main().get(), R.id.b_load));
        a = controller.get();
        Menu menu = Play.menu(a);
        // The loaded 700 s of play make rollback available; applying it empties only the wrong 1
        // and then disables the item.
        assertTrue(menu.findItem(ROLLBACK).isEnabled());
        menu.performIdentifierAction(ROLLBACK, 0);
        assertEquals("", Play.text(a, 0, 2));
        assertEquals("6", Play.text(a, 0, 3));
        assertFalse(Play.menu(a).findItem(ROLLBACK).isEnabled());
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() {
        start(Play.PUZZLE);
        Play.menu(a).performIdentifierAction(SETTINGS, 0);
        assertEquals(PrefActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
