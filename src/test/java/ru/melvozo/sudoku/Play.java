package ru.melvozo.sudoku;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app the way a player does: from the start screen into a game. */
final class Play {
    /** A puzzle with a single solution, and that solution. */
    static final String PUZZLE =
            "53..7....6..195....98....6.8...6...34..8.3..17...2...6.6....28....419..5....8..79";
    static final String SOLUTION =
            "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

    static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps a difficulty (or Load) button and returns the game intent the start screen sends. */
    static Intent tap(Activity main, int buttonId) throws InterruptedException {
        main.findViewById(buttonId).performClick();
        for (int i = 0; i < 1200; i++) {
            idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        fail("no game started");
        return null;
    }

    /** The game screen as the start screen opens it for a new puzzle, after the start screen's defaults. */
    static ActivityController<SudokuActivity> game(String puzzle, int difficulty) {
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
        setPref("saved_game", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SudokuActivity.class)
                .putExtra(SudokuActivity.PARAM_SUDOKU_STRING, puzzle)
                .putExtra(SudokuActivity.PARAM_DIFFICULTY, difficulty);
        return Robolectric.buildActivity(SudokuActivity.class, intent).setup();
    }

    static ActivityController<SudokuActivity> game(String puzzle) {
        return game(puzzle, R.string.medium);
    }

    static ActivityController<SudokuActivity> open(Intent intent) {
        return Robolectric.buildActivity(SudokuActivity.class, intent).setup();
    }

    static TextView cell(Activity game, int j, int i) {
        return game.findViewById(314159 + j * 9 + i);
    }

    static String text(Activity a, int j, int i) {
        return cell(a, j, i).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void longClick(View v) {
        v.performLongClick();
    }

    static int digitButton(int digit) {
        int[] ids = {R.id.btnClear, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
                R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        return ids[digit];
    }

    /** Enters the solution's digit in every empty cell, the way a player taps them in. */
    static void solve(Activity game, String solution) {
        for (int k = 0; k < 81 && !game.isFinishing(); k++)
            if (text(game, k / 9, k % 9).isEmpty()) {
                cell(game, k / 9, k % 9).performClick();
                click(game, digitButton(solution.charAt(k) - '0'));
            }
    }

    /** The game menu, as the view on the game screen opens it (a menu left open is closed first). */
    static android.view.Menu menu(Activity game) {
        game.closeOptionsMenu();
        click(game, R.id.menuBtn);
        return shadowOf(game).getOptionsMenu();
    }

    /** The elapsed seconds that the game's timer writes next on the header. */
    static int seconds(Activity game) throws InterruptedException {
        TextView time = game.findViewById(R.id.elapsedTimeTxt);
        time.setText("");
        for (int i = 0; i < 300 && time.getText().length() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        String[] mmss = time.getText().toString().split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, value.toString());
        e.commit();
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void close(ActivityController<?> c) {
        c.pause().stop().destroy();
    }

    private Play() {}
}
