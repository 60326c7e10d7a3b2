package ru.melvozo.sudoku;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** A test on one game screen, opened for a new puzzle and closed (its timer too) after the test. */
abstract class GameScreenTest {
    ActivityController<SudokuActivity> controller;
    SudokuActivity a;

    @After
    public void close() {
        if (controller != null) Play.close(controller);
    }

    void start(String puzzle) {
        controller = Play.game(puzzle);
        a = controller.get();
    }
}
