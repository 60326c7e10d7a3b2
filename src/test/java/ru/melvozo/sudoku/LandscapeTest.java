/*
 * Checks the game screen's landscape layout and what survives a rotation. assertSideBySide
 * measures the laid-out views after the looper idles. It expects a horizontal main layout, the
 * board and the landscape panel in an order set by the panel_left preference, and a square board.
 * The rotation test changes the configuration on the same controller and expects the running game,
 * its timer and its undo history to carry over.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LandscapeTest {

    private static void assertSideBySide(SudokuActivity a, boolean panelLeft) {
        LinearLayout main = a.findViewById(R.id.mainLay);
        View board = a.findViewById(R.id.SudokuLay);
        assertEquals(LinearLayout.HORIZONTAL, main.getOrientation());
        assertSame(board, main.getChildAt(panelLeft ? 1 : 0));
        assertSame(a.findViewById(R.id.mainPannelLand), main.getChildAt(panelLeft ? 0 : 1));
        // The board takes the shorter side of the main layout, and each cell is (side × 0.98 − 18)
        // / 9, truncated: a side of 480 gives (470.4 − 18) / 9 = 50.26, so 50.
        int side = Math.min(main.getWidth(), main.getHeight());
        assertEquals(side, board.getWidth());
        assertEquals(side, board.getHeight());
        assertEquals((int) ((side * 0.98 - 18) / 9), Play.cell(a, 4, 4).getWidth());
    }

    @Test
    public void landscapePutsThePanelBesideASquareBoardOnTheChosenSide() {
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<SudokuActivity> g = Play.game(Play.PUZZLE);
        Play.idle();
        assertSideBySide(g.get(), false);
        Play.close(g);

        Play.setPref("panel_left", true);
        g = Play.game(Play.PUZZLE);
        Play.idle();
        assertSideBySide(g.get(), true);
        Play.close(g);
    }

    @Test
    public void rotationKeepsTheRunningGame() throws Exception {
        ActivityController<SudokuActivity> g = Play.game(Play.PUZZLE);
        SudokuActivity a = g.get();
        Play.cell(a, 0, 3).performClick();
        Play.longClick(a.findViewById(R.id.btn6));
        Play.cell(a, 0, 2).performClick();
        Play.click(a, R.id.btn4);
        // Sleeping past one second lets the timer read at least 1 after rotation.
        Thread.sleep(1100);

        RuntimeEnvironment.setQualifiers("+land");
        g.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        SudokuActivity turned = g.get();
        Play.idle();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, turned.getResources().getConfiguration().orientation);
        assertEquals("4", Play.text(turned, 0, 2));
        // The rotated screen must keep the selected cell's background, the same 0xFF90E060 checked
        // after loading a save in MainActivityTest.
        assertEquals(0xFF90E060, ((ColorDrawable) Play.cell(turned, 0, 2).getBackground()).getColor());
        assertEquals(Play.text(a, 0, 3), Play.text(turned, 0, 3));
        assertEquals("5", Play.text(turned, 0, 0));
        assertTrue(Play.seconds(turned) >= 1);
        // the same game, not one loaded from the save: its undo history is still there
        assertNotSame(a, turned);
        Play.click(turned, R.id.btnUndo);
        assertEquals("", Play.text(turned, 0, 2));
        Play.close(g);
    }
}
