/*
 * Resolves the package's launch intent to its activity class, builds that activity through setup,
 * and checks the start screen's level and experience labels. It then prints the text of the
 * visible TextViews found by a recursive walk, checks that no other activity was started, and
 * renders the decor view into a PNG under target.
 */
package ru.melvozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as Android would: the launch intent's activity; prints its texts and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsStartScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.melvozo.sudoku");
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View root = a.getWindow().getDecorView();
        print(root);
        // Non-digits are stripped so only the number is compared; a label such as "Level 1"
        // compares as "1".
        assertEquals("1", ((TextView) a.findViewById(R.id.LevelTxt)).getText().toString().replaceAll("\\D", ""));
        assertEquals("0/10", ((TextView) a.findViewById(R.id.ExpTxt)).getText().toString());
        // Null means the launched activity did not at once start another activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The bitmap takes the decor view's size as laid out by setup, and with NATIVE graphics
        // mode drawing writes real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    /**
     * Depth-first walk that checks only each view's own visibility, so a visible TextView under a
     * hidden parent is still printed.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
