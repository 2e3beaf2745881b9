/*
 * Robolectric tests for the settings screen. Each test builds a fresh SettingsActivity and reads
 * results back from the default shared preferences. Changes go through the preference's change
 * listener, as the screen would, so refusals and side effects such as rewritten keys show up. The
 * import, export and restore tests drain the main looper before they check stored values or
 * toasts.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.widget.EditText;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SettingsActivity activity;
    SharedPreferences prefs;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so the preference screen is
        // built and findPreference works.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preferences store the values here, so the tests read results from this store rather
        // than from the preference objects.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Returns true when there is no listener or the listener accepts the value, which is the same
     * check a preference makes before it saves a change.
     */
    private static boolean asks(Preference preference, String value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        return listener == null || listener.onPreferenceChange(preference, value);
    }

    /**
     * Stores the value only if the listener accepts it, so a refused value leaves the old one in
     * place. The cast means the key must belong to a ListPreference.
     */
    private void change(String key, String value) {
        Preference preference = activity.findPreference(key);
        if (asks(preference, value))
            ((ListPreference) preference).setValue(value);
    }

    @Test
    public void configurationRewritesTheKeys() {
        // Checks the default for dot 1 before any change, so the rewrite below is seen as a real
        // change.
        assertEquals("f", prefs.getString("Key_1", null));
        change("configuration", "3");
        assertEquals("r", prefs.getString("Key_1", null));
        assertEquals("u", prefs.getString("Key_4", null));
        assertEquals("t", prefs.getString("Key_Capital", null));
    }

    @Test
    public void soundThemeSetsAllSevenSounds() {
        change("user_sound_theme", "3");
        for (String key : new String[]{"sound_opening", "sound_type", "sound_type_uppercase", "sound_type_new_line",
                "sound_calibrated", "sound_dot_assigned", "sound_closing"})
            assertEquals(key, "3", prefs.getString(key, null));
    }

    @Test
    public void touchHoldRefusesACombinationInUse() {
        EditTextPreference space = (EditTextPreference) activity.findPreference("TouchHold_Space");
        // "6" is the capital combination
        assertFalse(asks(space, "6"));
        // The refusal toast names the key that already holds the combination, which ties the
        // refusal to the capital setting.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("TouchHold_Capital"));
        assertTrue(asks(space, "2456"));
    }

    @Test
    public void gestureInUseIsOnlyReportedAndGesturesRestore() {
        ListPreference gesture = (ListPreference) activity.findPreference("CustomGesture_swipe-from-dot-1-to-left");
        // 6, switch language, is the command of swipe-from-dot-1-to-right
        assertTrue(asks(gesture, "6"));
        // A gesture already in use is only reported. The listener still returns true, so the value
        // can be saved.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("swipe-from-dot-1-to-right"));
        gesture.setValue("6");

        PreferenceGroup gestures = gesture.getParent();
        // Assumes the restore dialog is the last entry in the gesture group.
        DialogPreference restore = (DialogPreference) gestures.getPreference(gestures.getPreferenceCount() - 1);
        // Acts as a press on the dialog's positive button, which restores the gestures; the left
        // swipe goes back to "5".
        restore.onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5", prefs.getString("CustomGesture_swipe-from-dot-1-to-left", null));
    }

    @Test
    public void keyCaptureTakesTheKeyAndRefusesOneInUse() {
        EditTextPreference dot_1 = (EditTextPreference) activity.findPreference("Key_1");
        EditText field = dot_1.getEditText();
        // Sending the key through the field's key listener captures the pressed key as text, so X
        // becomes "x".
        field.getKeyListener().onKeyDown(field, field.getText(), KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals("x", field.getText().toString());
        // d is dot 2's key
        field.getKeyListener().onKeyDown(field, field.getText(), KeyEvent.KEYCODE_D, new KeyEvent(5, 5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D, 0));
        // A key that another dot already uses replaces the field text with this warning instead of
        // the letter.
        assertEquals("Key repeated! set another key", field.getText().toString());
    }

    @Test
    public void importKeepsTheSettingsWithoutAFileAndTakesAnEmptyValue() throws Exception {
        change("typing_echo", "1");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), activity.SETTINGS_FILENAME);
        // Deleting the file makes sure the first import finds no file to read.
        file.delete();
        activity.import_values();
        // Runs the work queued on the main looper, so the import's result and toast exist before
        // the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getString("typing_echo", null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Settings not imported"));

        // One entry per line as key===value; an empty value after the separator is stored as an
        // empty string.
        Files.write(file.toPath(), "typing_echo===2\nTouchHold_Space===\n".getBytes());
        activity.import_values();
        ShadowLooper.idleMainLooper();
        assertEquals("2", prefs.getString("typing_echo", null));
        assertEquals("", prefs.getString("TouchHold_Space", null));
    }

    @Test
    public void exportImportAndRestore() {
        change("typing_echo", "1");
        change("sound_opening", "4");
        ((EditTextPreference) activity.findPreference("Key_1")).setText("x");
        activity.export_values();

        change("typing_echo", "2");
        ((EditTextPreference) activity.findPreference("Key_1")).setText("y");
        activity.import_values();
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getString("typing_echo", null));
        assertEquals("x", prefs.getString("Key_1", null));
        // values that the screen already showed are stored too
        assertEquals("4", prefs.getString("sound_opening", null));
        // Key_Capital was never changed, yet it appears after the import, because the export wrote
        // the shown value too.
        assertEquals("g", prefs.getString("Key_Capital", null));
        assertTrue(prefs.getBoolean("speech", false));

        activity.restore_values();
        ShadowLooper.idleMainLooper();
        assertEquals("3", prefs.getString("typing_echo", null));
        assertEquals("f", prefs.getString("Key_1", null));
        // defaults that the screen already showed are stored too
        assertEquals("g", prefs.getString("Key_Capital", null));
        assertTrue(prefs.getBoolean("speech", false));
        // Restore puts back defaults, for example typing_echo "3" and dot 1 "f", and also writes
        // defaults such as the touchboard type.
        assertEquals("Two-Hand-Screen-Outward", prefs.getString("touchboard_type", null));
    }
}
