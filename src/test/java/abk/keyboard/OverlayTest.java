/*
 * Runs the accessibility overlay and the keyboard service side by side, joined only through the
 * default EventBus, and drives the overlay's touch view with synthetic MotionEvents. start writes
 * the touchboard type and table preferences, binds the keyboard to a new EditText and starts
 * input. The overlay then holds a view of the matching kind. Tests press or drag fingers on that
 * view and check the field text, the view's mode and dot positions, or its flags after bus events.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The screen overlay with the keyboard service, joined through EventBus as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    ABKAccessibilityService overlay;
    MyInputMethodService keyboard;
    EditText field;

    @Before
    public void connect() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        overlay = Robolectric.buildService(ABKAccessibilityService.class).create().get();
        // Robolectric's create only runs onCreate, so the connection callback is called here by
        // hand.
        overlay.onServiceConnected();
        keyboard = Robolectric.buildService(MyInputMethodService.class).create().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void disconnect() {
        keyboard.onDestroy();
        overlay.onDestroy();
    }

    /** The keyboard starts on a field with these settings, and the overlay shows its view. */
    void start(String touchboard_type) {
        // A grade-1 default table means dots 1 and 2 come out as the letter b rather than a
        // contraction.
        PreferenceManager.getDefaultSharedPreferences(keyboard).edit().putString("touchboard_type", touchboard_type)
                .putString("default_table", "Unified-English-Grade-1").commit();
        // Each call makes a new activity and field, so a later start binds to a fresh, empty
        // field.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        EditorInfo info = new EditorInfo();
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        ((InputMethod) keyboard.onCreateInputMethodInterface()).bindInput(new InputBinding(field.onCreateInputConnection(info), null, 0, 0));
        keyboard.onStartInputView(info, false);
        // overlay.view is read after input starts, so it is the view made for this start; laying
        // it out at 1080 by 1920 gives the synthetic touches real bounds.
        overlay.view.layout(0, 0, 1080, 1920);
    }

    /** A touch event of the given pointers, each an x, y pair. */
    static MotionEvent touch(int action, int index, float... xy) {
        // Pointer count is half the number of values, so four values give two fingers and an odd
        // trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal indices, so a finger keeps its id across the down, move and up events
            // built from growing prefixes of one array.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The acting pointer's index is packed into the pointer-index bits, so ACTION_POINTER_DOWN
        // with index 2 marks the third finger. The trailing arguments are metaState 0, buttonState
        // 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Fingers go down one by one at the given points, then come up in reverse order. */
    void press(float... xy) {
        BrailleTouchKeyboardView view = overlay.view;
        // The n-th event lists only the first n fingers, so each down adds one pointer:
        // ACTION_DOWN for the first, ACTION_POINTER_DOWN after.
        for (int n = 1; n <= xy.length / 2; n++)
            view.onTouchEvent(touch(n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, n - 1, java.util.Arrays.copyOf(xy, 2 * n)));
        release(xy);
    }

    void release(float... xy) {
        // Lifts from the last finger back to the first, each event still listing the lifting
        // finger. For three fingers that gives pointer-up index 2 with three pointers, pointer-up
        // index 1 with two, then ACTION_UP with one.
        for (int n = xy.length / 2; n >= 1; n--)
            overlay.view.onTouchEvent(touch(n == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, n - 1, java.util.Arrays.copyOf(xy, 2 * n)));
    }

    /**
     * Fingers go down one by one, all move down by dy in equal steps, then lift where the moves
     * ended.
     */
    void drag(int moves, float dy, float... xy) {
        BrailleTouchKeyboardView view = overlay.view;
        for (int n = 1; n <= xy.length / 2; n++)
            view.onTouchEvent(touch(n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, n - 1, java.util.Arrays.copyOf(xy, 2 * n)));
        float[] moved = xy.clone();
        for (int m = 1; m <= moves; m++) {
            for (int i = 1; i < moved.length; i += 2)
                moved[i] = xy[i] + dy * m / moves;
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, moved));
        }
        release(moved);
    }

    @Test
    public void eachTouchboardTypeGivesItsView() {
        start("Lap-Top-3-2-1-4-5-6");
        assertEquals(BrailleTouchKeyboardViewFullAutomatic.MODE.LAPTOP, ((BrailleTouchKeyboardViewFullAutomatic) overlay.view).mode);
        assertEquals("321456", ((BrailleTouchKeyboardViewFullAutomatic) overlay.view).get_dots_order());
        start("Two-Hand-Screen-Outward");
        assertEquals(BrailleTouchKeyboardViewFullAutomatic.MODE.TWOHAND_SCREEN_OUTWARD, ((BrailleTouchKeyboardViewFullAutomatic) overlay.view).mode);
        start("Automatic");
        assertEquals(BrailleTouchKeyboardViewFullAutomatic.MODE.AUTOMATIC, ((BrailleTouchKeyboardViewFullAutomatic) overlay.view).mode);
        start("Manual");
        assertEquals(BrailleTouchKeyboardViewManual.class, overlay.view.getClass());
        // With one_hand_mode set, the Manual type gives the one-hand view instead.
        PreferenceManager.getDefaultSharedPreferences(keyboard).edit().putBoolean("one_hand_mode", true).commit();
        start("Manual");
        assertEquals(BrailleTouchKeyboardViewAutomaticOneHand.class, overlay.view.getClass());
    }

    @Test
    public void manualDotsAreSetThenAChordTypes() {
        start("Manual");
        // The overlay announces the chosen mode through the keyboard's tts.
        assertTrue(shadowOf(keyboard.tts).getLastSpokenText().startsWith("Manual braille screen input"));
        drag(20, 200, 100, 500, 300, 500, 500, 500, 700, 500);     // four fingers: start setting the dots
        // One tap per dot in order 1 to 6: dots 1-3 down the left column at x 200, dots 4-6 down
        // the right at x 800.
        float[][] dots = {{200, 400}, {200, 800}, {200, 1200}, {800, 400}, {800, 800}, {800, 1200}};
        for (float[] dot : dots)
            press(dot);
        press(200, 400, 200, 800);                                 // dots 1 and 2
        assertEquals("B", field.getText().toString());

        PreferenceManager.getDefaultSharedPreferences(keyboard).edit()
                .putString("CustomGesture_two-finger-long-swipe-down", "12").commit();   // space
        // Two fingers near the top drag 1500 px down in ten steps, the gesture bound just above,
        // and the field gains a space after B.
        drag(10, 1500, 300, 200, 700, 200);
        assertEquals("B ", field.getText().toString());
    }

    @Test
    public void uprightRecalibrationPutsTheDotsUnderTheFingersOnEitherSide() {
        start("Two-Hand-Screen-Outward");
        BrailleTouchKeyboardViewFullAutomatic view = (BrailleTouchKeyboardViewFullAutomatic) overlay.view;
        ShadowLooper.idleMainLooper();
        view.layout(0, 0, 1080, 1920);
        float[] right = {600, 300, 700, 500, 800, 700, 900, 900, 1000, 1100, 1050, 1300};
        float[] left = {50, 300, 100, 500, 200, 700, 300, 900, 400, 1100, 500, 1300};
        float[] upper = {100, 100, 300, 200, 500, 300, 700, 400, 900, 500, 1000, 600};
        float[] lower = {100, 1100, 300, 1200, 500, 1300, 700, 1400, 900, 1500, 1000, 1600};
        // display rotation, side detected, auto-rotate, fingers
        Object[][] postures = {{0, 0, true, right}, {1, 1, false, left}, {0, 1, false, upper}, {0, 0, false, lower}};
        // Each posture sets the display rotation and reports it through onPostureChanged. It then
        // drags six fingers 50 px down, and the six dots must sit exactly where the fingers
        // lifted.
        for (Object[] posture : postures) {
            shadowOf(view.getDisplay()).setRotation((int) posture[0]);
            view.onPostureChanged((int) posture[1], false, (int) posture[0], (boolean) posture[2]);
            float[] fingers = (float[]) posture[3];
            drag(10, 50, fingers);
            // Positions are compared as sets of "x,y" strings, so dot order is ignored; the first
            // finger on the right must have a dot at 600.0,350.0.
            java.util.Set<String> dots = new java.util.HashSet<>(), moved = new java.util.HashSet<>();
            for (int i = 0; i < 6; i++) {
                dots.add(view.circle_list[i].x + "," + view.circle_list[i].y);
                moved.add(fingers[2 * i] + "," + (fingers[2 * i + 1] + 50));
            }
            assertEquals(moved, dots);
        }
    }

    @Test
    public void privacyRotationLockAndShutdownReachTheView() {
        start("Automatic");
        BrailleTouchKeyboardView view = overlay.view;
        ShadowLooper.idleMainLooper();
        // Idling first lets the view attach to its window before the bus events are posted.
        assertTrue(view.isAttachedToWindow());
        EventBus.getDefault().post(new SetBrailleScreenInputPrivacyScreen(true));
        EventBus.getDefault().post(new SetBrailleScreenInputRotationLock(true));
        assertTrue(view.privacy_mode);
        assertTrue(view.rotation_lock);
        keyboard.onFinishInputView(true);
        // Finishing input makes the overlay drop its view reference; the old view leaves the
        // window once the looper runs.
        assertNull(overlay.view);
        ShadowLooper.idleMainLooper();
        assertFalse(view.isAttachedToWindow());
    }
}
