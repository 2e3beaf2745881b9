/*
 * Starts MainActivity, walks its view tree from the main layout, prints each visible button's
 * label and checks that the enable button is among them.
 */
package abk.keyboard;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the launcher under Robolectric and prints its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launcherShowsItsButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        collect(activity.findViewById(R.id.ConstrainedLayout_main), shown);
        System.out.println("Launcher buttons:\n" + shown);
        assertTrue(shown.toString().contains("[Enable Braille Keyboard]"));
    }

    /**
     * Depth-first walk: it adds a visible button's label in brackets, then descends into every
     * child of a view group, so nested buttons are found too.
     */
    private static void collect(View view, StringBuilder shown) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE)
            shown.append("  [").append(((Button) view).getText()).append("]\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
