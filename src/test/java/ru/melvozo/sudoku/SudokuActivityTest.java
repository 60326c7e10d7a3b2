/*
 * Robolectric tests that drive the game screen through the Play helpers and the start, controller
 * and a members inherited from GameScreenTest, checking cell text, text colors, backgrounds and
 * key handling. Each test sets preferences where it needs them, calls start with a puzzle string,
 * then plays steps and reads the views back. Preferences changed with setPref partway through a
 * test are expected to affect the taps and digits that follow. The private helpers wrap cell taps,
 * digit buttons, colors and paired key events so the tests read as moves.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.ImageButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SudokuActivityTest extends GameScreenTest {
    /**
     * Expected text colors: BLUE for digits the player enters, RED for conflicting cells, BLACK
     * for bold givens.
     */
    private static final int BLUE = 0xFF0000DD, RED = 0xFFBB0000, BLACK = 0xFF000000;
    /**
     * Expected backgrounds: CHOSEN for the selected cell, SAME for other cells holding its value,
     * LINEBLOCK for filled peers of an empty selected cell, PLAIN otherwise.
     */
    private static final int CHOSEN = 0xFF90E060, SAME = 0xFFFFC8A0, LINEBLOCK = 0xFFDDDDDD, PLAIN = 0xFFFFFFFF;

    private void tap(int j, int i) {
        Play.cell(a, j, i).performClick();
    }

    private void digit(int d) {
        Play.click(a, Play.digitButton(d));
    }

    private int color(int j, int i) {
        return Play.cell(a, j, i).getCurrentTextColor();
    }

    /**
     * Throws ClassCastException if a cell's background is not a plain ColorDrawable.
     */
    private int back(int j, int i) {
        return ((ColorDrawable) Play.cell(a, j, i).getBackground()).getColor();
    }

    /**
     * Sends a whole press, down then up, so the test holds whichever event the activity acts on.
     */
    private void key(int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void digitsGoInBlueGivensStayAndHighlightsFollowTheSettings() {
        start(Play.PUZZLE);
        assertEquals(Typeface.BOLD, Play.cell(a, 0, 0).getTypeface().getStyle());
        assertEquals(BLACK, color(0, 0));
        tap(0, 0);
        // A digit on the given (0,0) leaves its 5 in place.
        digit(1);
        assertEquals("5", Play.text(a, 0, 0));
        tap(0, 2);
        digit(4);
        assertEquals("4", Play.text(a, 0, 2));
        assertEquals(BLUE, color(0, 2));
        assertEquals(Typeface.NORMAL, Play.cell(a, 0, 2).getTypeface().getStyle());
        // Entering the digit already in the cell clears it, and 0 below clears it as well.
        digit(4);
        assertEquals("", Play.text(a, 0, 2));
        digit(6);
        digit(0);
        assertEquals("", Play.text(a, 0, 2));
        // show_errors 1: a 5 beside the given 5 turns both red
        digit(5);
        assertEquals(RED, color(0, 2));
        assertEquals(RED, color(0, 0));
        assertEquals(CHOSEN, back(0, 2));
        // show_same_values 1: the other 5s of the board
        assertEquals(SAME, back(0, 0));
        assertEquals(SAME, back(1, 5));
        digit(0);
        // show_lineblocks 1: filled peers of the empty selected cell
        assertEquals(LINEBLOCK, back(0, 1));
        assertEquals(LINEBLOCK, back(2, 2));
        assertEquals(LINEBLOCK, back(0, 4));
        // (0,6) shares the first index with (0,2) yet stays PLAIN, and (1,5), SAME while 5 was
        // chosen, shares neither index with (0,2).
        assertEquals(PLAIN, back(0, 6));
        assertEquals(PLAIN, back(1, 5));
        Play.setPref("show_lineblocks", "0");
        Play.setPref("show_errors", "0");
        // With show_errors off, the 5 beside the given 5 stays BLUE.
        digit(5);
        assertEquals(BLUE, color(0, 2));
        digit(0);
        assertEquals(PLAIN, back(0, 1));
    }

    @Test
    public void inputTypeOnePlacesThePickedDigitInEachTappedCell() {
        Play.setPref("input_type", "1");
        start(Play.PUZZLE);
        // With input_type 1 the digit is picked first, and each tapped cell then receives it.
        digit(4);
        tap(0, 2);
        tap(1, 1);
        assertEquals("4", Play.text(a, 0, 2));
        assertEquals("4", Play.text(a, 1, 1));
        Play.setPref("curr_v_overwrite", true);
        // With curr_v_overwrite on, tapping the given 5 makes 5 the picked digit, so (0,3) gets 5
        // rather than 4.
        tap(0, 0);
        tap(0, 3);
        assertEquals("5", Play.text(a, 0, 0));
        assertEquals("5", Play.text(a, 0, 3));
        Play.setPref("curr_v_overwrite", false);
        Play.setPref("block_overwrite", true);
        digit(6);
        // block_overwrite keeps the 4 already in (0,2); once it is off, the same tap replaces it
        // with 6.
        tap(0, 2);
        assertEquals("4", Play.text(a, 0, 2));
        Play.setPref("block_overwrite", false);
        tap(0, 2);
        assertEquals("6", Play.text(a, 0, 2));
    }

    @Test
    public void marksToggleInMarkModeAndLongPressDoesTheOtherMode() {
        start(Play.PUZZLE);
        ImageButton notes = a.findViewById(R.id.btnComments);
        tap(0, 3);
        notes.performClick();
        assertEquals(R.drawable.btn_comments_on, shadowOf(notes.getDrawable()).getCreatedFromResId());
        digit(1);
        digit(4);
        digit(8);
        assertEquals("1\u00A0\u00A0\u00A0\u00A0\n4\u00A0\u00A0\u00A0\u00A0\n\u00A0\u00A08\u00A0\u00A0\n",
                Play.text(a, 0, 3));
        digit(8);
        assertTrue(!Play.text(a, 0, 3).contains("8"));
        tap(0, 2);
        // In mark mode a long press on a digit button enters a full digit instead of a mark.
        Play.longClick(a.findViewById(R.id.btn4));
        assertEquals("4", Play.text(a, 0, 2));
        // the 4 clears the 4 marked beside it (autoclear_comments 3)
        assertEquals("1\u00A0\u00A0\u00A0\u00A0\n\u00A0\u00A0\u00A0\u00A0\u00A0\n\u00A0\u00A0\u00A0\u00A0\u00A0\n",
                Play.text(a, 0, 3));
        notes.performClick();
        assertEquals(R.drawable.btn_comments_off, shadowOf(notes.getDrawable()).getCreatedFromResId());
        tap(1, 1);
        // With mark mode off, a long press adds a mark, and 2 lands at offset 2 of the first line.
        Play.longClick(a.findViewById(R.id.btn2));
        assertTrue(Play.text(a, 1, 1).startsWith("\u00A0\u00A02"));
    }

    @Test
    public void undoRestoresEachChangeAndSelectsItsCell() {
        start(Play.PUZZLE);
        tap(0, 3);
        Play.longClick(a.findViewById(R.id.btn6));
        // This 2 replaces the mark 6, so the second undo must bring the mark back.
        digit(2);
        tap(0, 2);
        digit(4);
        Play.click(a, R.id.btnUndo);
        assertEquals("", Play.text(a, 0, 2));
        Play.click(a, R.id.btnUndo);
        // Undo also moves the selection to the cell it restores.
        assertEquals(CHOSEN, back(0, 3));
        assertTrue(Play.text(a, 0, 3).contains("6"));
        Play.click(a, R.id.btnUndo);
        assertEquals("", Play.text(a, 0, 3));
    }

    @Test
    public void autoFillCompletesALineOrCopiesThePreviousDigit() {
        // Blanks indexes 0, 40 and 80 of the 81-character solution (1+39+1+39+1), leaving one gap
        // each at (0,0), (4,4) and (8,8).
        String puzzle = "0" + Play.SOLUTION.substring(1, 40) + "0" + Play.SOLUTION.substring(41, 80) + "0";
        start(puzzle);
        // A long press on the only gap in its lines fills in the missing 5, and SPACE below copies
        // that 5 into (4,4).
        Play.longClick(Play.cell(a, 0, 0));
        assertEquals("5", Play.text(a, 0, 0));
        tap(4, 4);
        key(KeyEvent.KEYCODE_SPACE);
        assertEquals("5", Play.text(a, 4, 4));
        // Tears down the first activity before a second one is started.
        controller.pause().stop().destroy();

        start(Play.PUZZLE);
        tap(0, 0);
        // After selecting the given 5, a long press on (0,2) is expected to copy 5.
        Play.longClick(Play.cell(a, 0, 2));
        assertEquals("5", Play.text(a, 0, 2));
    }

    @Test
    public void keysEnterDigitsMarksClearAndMoveTheSelection() {
        start(Play.PUZZLE);
        tap(0, 2);
        key(KeyEvent.KEYCODE_4);
        assertEquals("4", Play.text(a, 0, 2));
        key(KeyEvent.KEYCODE_P);
        assertEquals("", Play.text(a, 0, 2));
        key(KeyEvent.KEYCODE_W);
        assertEquals("2", Play.text(a, 0, 2));
        key(KeyEvent.KEYCODE_DEL);
        key(KeyEvent.KEYCODE_NUMPAD_9);
        assertEquals("9", Play.text(a, 0, 2));
        key(KeyEvent.KEYCODE_0);
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7, 0);
        a.dispatchKeyEvent(down);
        // A repeat event flagged FLAG_LONG_PRESS makes 7 a mark instead of a digit.
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0));
        assertEquals("\u00A0\u00A0\u00A0\u00A0\u00A0\n\u00A0\u00A0\u00A0\u00A0\u00A0\n7\u00A0\u00A0\u00A0\u00A0\n",
                Play.text(a, 0, 2));
        // Moves wrap around the grid: up from (0,2) lands on (8,2), and right then down from there
        // reaches (0,3).
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(CHOSEN, back(8, 2));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(CHOSEN, back(0, 3));
        tap(0, 0);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Left from (0,0) wraps to (0,8).
        assertEquals(CHOSEN, back(0, 8));
    }

    @Test
    public void headerShowsDifficultyTricksAndTicksOnlyInFront() throws Exception {
        start(Play.PUZZLE);
        assertEquals("Medium", Play.text(a, R.id.difficultyTxt));
        assertEquals("Tricks: 0", Play.text(a, R.id.tricksCountTxt));
        // Sleeping past one second lets the clock show at least 1.
        Thread.sleep(1200);
        int shown = Play.seconds(a);
        assertTrue(shown >= 1);
        controller.pause();
        Thread.sleep(2500);
        controller.resume();
        // Allows one extra tick around the reads, so the 2.5 seconds spent paused must not be
        // counted.
        assertTrue(Play.seconds(a) < shown + 2);
    }
}
