/*
 * Checks the settings screen opened from the start screen's settings image. change calls a
 * preference's change listener directly with a new value. shows looks for a key among the direct
 * children of a category. Screen options are first checked on the settings screen after changing
 * them there. They are then set through SharedPreferences and checked on the start, scores and
 * game screens as each is built.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
    private static final String[] KEYS = {"input_type", "block_overwrite", "autoclear_comments", "show_errors",
            "show_same_values", "brightness", "full_screen", "orientation", "keep_screen_on", "panel_left"};

    private static ActivityController<PrefActivity> openFromStart() {
        MainActivity m = Play.main().get();
        Play.click(m, R.id.PrefImg);
        return Robolectric.buildActivity(PrefActivity.class, shadowOf(m).getNextStartedActivity()).setup();
    }

    @SuppressWarnings("deprecation")
    private static void change(PrefActivity p, String key, Object value) {
        Preference pref = p.findPreference(key);
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    @SuppressWarnings("deprecation")
    private static boolean shows(PrefActivity p, String category, String key) {
        PreferenceGroup group = (PreferenceGroup) p.findPreference(category);
        for (int i = 0; i < group.getPreferenceCount(); i++)
            if (key.equals(group.getPreference(i).getKey())) return true;
        return false;
    }

    /**
     * Brightness is compared as a window fraction within 0.001, full screen must be set in the
     * window flags, and the requested orientation must match.
     */
    private static void assertWindow(Activity a, float brightness, int orientation) {
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        assertEquals(brightness, lp.screenBrightness, 0.001f);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(orientation, a.getRequestedOrientation());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void showsEveryOptionButTheTricksCount() {
        PrefActivity p = openFromStart().get();
        for (String key : KEYS) assertNotNull(key, p.findPreference(key));
        assertTrue(shows(p, "category_highlights", "show_lineblocks"));
        // tricks_count has no option on the screen, yet its stored value reads "0" once the
        // screens have started.
        assertNull(p.findPreference("tricks_count"));
        assertEquals("0", Play.pref("tricks_count"));
    }

    @Test
    public void inputTypeSwapsTheOptionItNeeds() {
        PrefActivity p = openFromStart().get();
        assertTrue(shows(p, "category_highlights", "show_lineblocks"));
        assertTrue(!shows(p, "category_controls", "curr_v_overwrite"));
        // Input type 1 adds curr_v_overwrite to the controls and drops show_lineblocks from the
        // highlights; 0 reverses both.
        change(p, "input_type", "1");
        assertTrue(shows(p, "category_controls", "curr_v_overwrite"));
        assertTrue(!shows(p, "category_highlights", "show_lineblocks"));
        change(p, "input_type", "0");
        assertTrue(shows(p, "category_highlights", "show_lineblocks"));
        assertTrue(!shows(p, "category_controls", "curr_v_overwrite"));
    }

    @Test
    public void screenOptionsApplyAtOnceAndOnEveryScreen() {
        PrefActivity p = openFromStart().get();
        // Changes made on the settings screen apply to its own window at once, so "50" becomes
        // 0.5f.
        change(p, "brightness", "50");
        change(p, "full_screen", true);
        change(p, "orientation", "land");
        assertWindow(p, 0.5f, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Values written straight into the preferences must be applied by each screen as it is
        // built. "25" gives 0.25f and "port" gives sensor portrait, and the game screen also keeps
        // the screen on.
        Play.setPref("brightness", "25");
        Play.setPref("full_screen", true);
        Play.setPref("orientation", "port");
        Play.setPref("keep_screen_on", true);
        int portrait = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        assertWindow(Play.main().get(), 0.25f, portrait);
        assertWindow(Robolectric.buildActivity(ScoresActivity.class).setup().get(), 0.25f, portrait);
        ActivityController<SudokuActivity> g = Play.game(Play.PUZZLE);
        assertWindow(g.get(), 0.25f, portrait);
        assertTrue((g.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Play.close(g);
    }

    @Test
    public void comingBackToTheSettingsWorks() {
        ActivityController<PrefActivity> c = openFromStart();
        // A full stop and restart must neither bring back the hidden tricks option nor lose the
        // option that depends on input type.
        c.pause().stop().restart().resume();
        assertNull(c.get().findPreference("tricks_count"));
        assertTrue(shows(c.get(), "category_highlights", "show_lineblocks"));
    }
}
