/*
 * Builds the keyboard's whole settings screen in code and keeps every value in the app's default
 * shared preferences. Static tables hold the factory defaults: physical key layouts,
 * touch-and-hold dot combinations, gesture command codes, and plain string and boolean defaults. A
 * static block folds the first three tables into default_preferences under prefixed keys. onCreate
 * builds nested preference screens from those tables, adds listeners that keep related values in
 * step or check for clashes, and adds restore, export and import buttons. Those buttons call
 * restore_values, export_values and import_values, which read prefs and preferenceScreen, so they
 * work only after onCreate has set both fields.
 */
package abk.keyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything on screen is built in onCreate from the framework android.preference classes. The
 * static tables are public and static, so they can be read without an instance. The instance
 * fields hold the root screen and the shared preferences that the export, import and restore
 * routines work on.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * Speech echo modes, each tied to a fixed int. The list preference stores the int as a string,
     * and default_preferences holds it the same way. CHARACTERS_AND_WORDS, for example, is stored
     * as "3", so stored values are digits rather than constant names.
     */
    public enum TypingEcho {
        OFF(0),
        CHARACTER(1),
        WORDS(2),
        CHARACTERS_AND_WORDS(3);

        /**
         * Reverse lookup from an int value to its constant, filled by the static block below. The
         * map is raw-typed, so keys go in as boxed Integers and valueOf has to cast on the way
         * out.
         */
        private static Map map = new HashMap<>();

        private final int value;

        TypingEcho(int value)
        {
            this.value = value;
        }

        /**
         * Enum constants exist before this block runs, so values() is complete here. Each
         * constant's value becomes a key, and because the four values 0 to 3 differ, no entry
         * overwrites another.
         */
        static
        {
            for (TypingEcho typing_echo : TypingEcho.values())
            {
                map.put(typing_echo.value, typing_echo);
            }
        }

        /**
         * Overloads the generated valueOf(String) by taking the int instead of a name. An int with
         * no constant, such as 7, finds no map entry and returns null rather than throwing. A
         * stored string like "2" must go through Integer.parseInt first, which gives WORDS.
         */
        public static TypingEcho valueOf(int type)
        {
            return (TypingEcho) map.get(type);
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Returns the number instead of the constant name. String concatenation and the typing
         * echo list entry values therefore see "0" to "3".
         */
        @Override
        public String toString()
        {
            return Integer.toString(value);
        }
    }

    /**
     * Physical keyboard layouts, keyed by the name that follows the "Key_" prefix. In each list,
     * index 0 holds the key's own code: a dot number, or a BrailleEngine2.SPLKey value for named
     * keys. Indices 1 to 4 hold the letter bound under configurations "1" to "4". Choosing
     * configuration "3", for example, gives Key_1 "r", Key_2 "e" and Key_3 "w", which matches the
     * label "r-1 e-2 w-3". As a TreeMap it iterates "1" to "8" first, because digits sort before
     * capitals, and then the named keys alphabetically.
     */
    public static final TreeMap<String, List<String>> configuration_map =
            new TreeMap<String, List<String>>()
            {{
                // Dot 1 is bound to f under configuration 1, s under 2, r under 3 and the digit 1
                // under 4. The other dot rows follow the same column order.
                put(
                        "1",
                        Arrays.asList(
                                "1",
                                "f",
                                "s",
                                "r",
                                "1"));
                put(
                        "2",
                        Arrays.asList(
                                "2",
                                "d",
                                "d",
                                "e",
                                "2"));
                put(
                        "3",
                        Arrays.asList(
                                "3",
                                "s",
                                "f",
                                "w",
                                "3"));
                put(
                        "4",
                        Arrays.asList(
                                "4",
                                "j",
                                "j",
                                "u",
                                "4"));
                put(
                        "5",
                        Arrays.asList(
                                "5",
                                "k",
                                "k",
                                "i",
                                "5"));
                put(
                        "6",
                        Arrays.asList(
                                "6",
                                "l",
                                "l",
                                "o",
                                "6"));
                put(
                        "7",
                        Arrays.asList(
                                "7",
                                "z",
                                "z",
                                "a",
                                "7"));
                put(
                        "8",
                        Arrays.asList(
                                "8",
                                ".",
                                ".",
                                "l",
                                "8"));
                // Named keys hold an SPLKey value at index 0 instead of a dot number. In this file
                // only indices 1 to 4 of these rows are read, by the static block and by the
                // configuration listener.
                put(
                        "Capital",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.CAPITAL_SWITCH.toString(),
                                "g",
                                "g",
                                "t",
                                "e"));
                put(
                        "Abbreviation",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.ABBREVIATIONS.toString(),
                                "a",
                                "a",
                                "q",
                                "q"));

                put(
                        "Letter-deletion",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.BACKSPACE.toString(),
                                "h",
                                "h",
                                "y",
                                "r"));
                put(
                        "Punctuation",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.SWITCH_PUNCTUTATION.toString(),
                                ";",
                                ";",
                                "p",
                                "y"));
                put(
                        "Language-switcher",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString(),
                                "q",
                                "q",
                                "z",
                                "z"));
                put(
                        "Map-switcher",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.SWITCH_MAP.toString(),
                                "w",
                                "w",
                                "g",
                                "w"));
                put(
                        "One-hand-skip",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.ONE_HAND_PASS.toString(),
                                "t",
                                "t",
                                "f",
                                "t"));
            }};

    /**
     * Touch-and-hold commands, keyed by the name that follows the "TouchHold_" prefix. Index 0
     * holds the command, and index 1 holds the default dot combination written as digits, such as
     * "12" for Letter-deletion or "4" for Space. Only index 1 is copied into default_preferences.
     * The touch-hold change listener refuses a combination that another TouchHold_ key already
     * stores, and the thirteen defaults here all differ, so none of them clash at first.
     */
    public static final TreeMap<String, List<String>> touch_hold_configuration_map =
            new TreeMap<String, List<String>>()
            {{
                put(
                        "Capital",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.CAPITAL_SWITCH.toString(),
                                "6"));
                put(
                        "Abbreviation",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.ABBREVIATIONS.toString(),
                                "1"));
                put(
                        "Letter-deletion",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.BACKSPACE.toString(),
                                "12"));
                put(
                        "Punctuation",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.SWITCH_PUNCTUTATION.toString(),
                                "36"));
                put(
                        "Language-switcher",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString(),
                                "3"));
                put(
                        "Map-switcher",
                        Arrays.asList(
                                BrailleEngine2.SPLKey.SWITCH_MAP.toString(),
                                "24"));
                put(
                        "Enter", Arrays.asList(
                                BrailleEngine2.SPLKey.ENTER.toString(),
                                "15"));
                put(
                        "Space", Arrays.asList(BrailleEngine2.SPLKey.SPACE.toString(),
                                "4"));
                // Send, Spell-out-last-word and the two volume rows hold their own name at index 0
                // rather than an SPLKey value.
                put(
                        "Send", Arrays.asList(
                                "Send", "13"));
                put(
                        "Word-deletion", Arrays.asList(
                                BrailleEngine2.SPLKey.BACKSPACE_WORD.toString(), "14"));
                put(
                        "Spell-out-last-word", Arrays.asList("Spell-out-last-word", "123"));
                put(
                        "Raise-Volume", Arrays.asList("Raise-Volume", "56"));
                put(
                        "Lower-Volume", Arrays.asList("Lower-Volume", "23"));
            }};

    /**
     * Immutable pair with public final fields. The gesture table uses it raw, so reading x needs a
     * cast to String.
     */
    public static class Tuple<X, Y>
    {
        public final X x;
        public final Y y;

        public Tuple(X x, Y y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Default command for each custom gesture, keyed by the gesture name that follows the
     * "CustomGesture_" prefix. x is the default command code, an index into gesture_command_labels
     * built in onCreate. For example, "1" on two-finger-long-swipe-left selects the label at index
     * 1, switching to the secondary keyboard. Across the 52 gestures the x values use each code
     * from 0 to 51 exactly once, so the defaults raise no duplicate warning. Iteration is
     * alphabetical, so the hold-dot rows come first on screen, then the swipe rows, then the
     * two-finger rows.
     */
    public static final TreeMap<String, Tuple> gesture_default_code_map = new TreeMap<String, Tuple>()
    {{
        put("two-finger-long-swipe-left",new Tuple("1","1002"));
        put("two-finger-long-swipe-right",new Tuple("2","1001"));
        put("two-finger-long-swipe-down",new Tuple("3","1004"));
        put("two-finger-long-swipe-up",new Tuple("4","1003"));

        put("swipe-from-dot-1-to-left",new Tuple("5","10"));
        put("swipe-from-dot-1-to-right",new Tuple("6","11"));
        put("swipe-from-dot-2-to-left",new Tuple("7","20"));
        put("swipe-from-dot-2-to-right",new Tuple("8","21"));
        put("swipe-from-dot-3-to-left",new Tuple("9","30"));
        put("swipe-from-dot-3-to-right",new Tuple("10","31"));
        put("swipe-from-dot-4-to-left",new Tuple("11","40"));
        put("swipe-from-dot-4-to-right",new Tuple("12","41"));
        put("swipe-from-dot-5-to-left",new Tuple("13","50"));
        put("swipe-from-dot-5-to-right",new Tuple("14","51"));
        put("swipe-from-dot-6-to-left",new Tuple("15","60"));
        put("swipe-from-dot-6-to-right",new Tuple("16","61"));

        // Hold-dot codes do not follow row order. Dot 1 with dot 4 takes 50 and 51, and dot 3 with
        // dot 6 takes 49 and 0, which fills the codes left over once 17 to 48 are assigned.
        put("hold-dot-1-and-swipe-dot-4-to-left",new Tuple("50","140"));
        put("hold-dot-1-and-swipe-dot-4-to-right",new Tuple("51","141"));
        put("hold-dot-1-and-swipe-dot-5-to-left",new Tuple("17","150"));
        put("hold-dot-1-and-swipe-dot-5-to-right",new Tuple("18","151"));
        put("hold-dot-1-and-swipe-dot-6-to-left",new Tuple("19","160"));
        put("hold-dot-1-and-swipe-dot-6-to-right",new Tuple("20","161"));

        put("hold-dot-2-and-swipe-dot-4-to-left",new Tuple("21","240"));
        put("hold-dot-2-and-swipe-dot-4-to-right",new Tuple("22","241"));
        put("hold-dot-2-and-swipe-dot-5-to-left",new Tuple("23","250"));
        put("hold-dot-2-and-swipe-dot-5-to-right",new Tuple("24","251"));
        put("hold-dot-2-and-swipe-dot-6-to-left",new Tuple("25","260"));
        put("hold-dot-2-and-swipe-dot-6-to-right",new Tuple("26","261"));

        put("hold-dot-3-and-swipe-dot-4-to-left",new Tuple("27","340"));
        put("hold-dot-3-and-swipe-dot-4-to-right",new Tuple("28","341"));
        put("hold-dot-3-and-swipe-dot-5-to-left",new Tuple("29","350"));
        put("hold-dot-3-and-swipe-dot-5-to-right",new Tuple("30","351"));
        put("hold-dot-3-and-swipe-dot-6-to-left",new Tuple("49","360"));
        put("hold-dot-3-and-swipe-dot-6-to-right",new Tuple("0","361"));

        put("hold-dot-4-and-swipe-dot-1-to-left",new Tuple("31","410"));
        put("hold-dot-4-and-swipe-dot-1-to-right",new Tuple("32","411"));
        put("hold-dot-4-and-swipe-dot-2-to-left",new Tuple("33","420"));
        put("hold-dot-4-and-swipe-dot-2-to-right",new Tuple("34","421"));
        put("hold-dot-4-and-swipe-dot-3-to-left",new Tuple("35","430"));
        put("hold-dot-4-and-swipe-dot-3-to-right",new Tuple("36","431"));

        put("hold-dot-5-and-swipe-dot-1-to-left",new Tuple("37","510"));
        put("hold-dot-5-and-swipe-dot-1-to-right",new Tuple("38","511"));
        put("hold-dot-5-and-swipe-dot-2-to-left",new Tuple("39","520"));
        put("hold-dot-5-and-swipe-dot-2-to-right",new Tuple("40","521"));
        put("hold-dot-5-and-swipe-dot-3-to-left",new Tuple("41","530"));
        put("hold-dot-5-and-swipe-dot-3-to-right",new Tuple("42","531"));

        put("hold-dot-6-and-swipe-dot-1-to-left",new Tuple("43","610"));
        put("hold-dot-6-and-swipe-dot-1-to-right",new Tuple("44","611"));
        put("hold-dot-6-and-swipe-dot-2-to-left",new Tuple("45","620"));
        put("hold-dot-6-and-swipe-dot-2-to-right",new Tuple("46","621"));
        put("hold-dot-6-and-swipe-dot-3-to-left",new Tuple("47","630"));
        put("hold-dot-6-and-swipe-dot-3-to-right",new Tuple("48","631"));

    }};

    /**
     * String defaults, keyed exactly as the preferences store them. The static block below adds
     * the Key_, TouchHold_ and CustomGesture_ entries. restore_values reads its string defaults
     * only from this map.
     */
    public static Map<String, String> default_preferences =
            new HashMap<String, String>()
            {{
                put("default_language", "english");
                put("default_table", "Unified-English-Grade-2");
                // onCreate parses the stored configuration with Integer.parseInt and uses it as a
                // list index into configuration_map rows. Valid values are therefore "1" to "4".
                put("configuration", "1");

                put("braille_engine", "2");
                // Matches the literary entry value "6" of the input type list; "8" is the only
                // other choice.
                put("braille_screen_input_type", "6");
                put("touchboard_gesture_drag_length", "35");
                put("touchboard_gesture_sensitivity", "18");
                // Must be one of the command delay entries built in onCreate, which run from 350
                // to 1000 in steps of 50. 500 is the fourth of those entries.
                put("touchboard_command_delay", "500");
                // This is the value onCreate and restore_values use when R.bool.isTab is true.
                // Otherwise restore_values replaces it with Two-Hand-Screen-Outward after its
                // loop.
                put("touchboard_type", "Lap-Top-3-2-1-4-5-6");
                // Equals the value of the fixed first entry of the text-to-speech list built in
                // onCreate.
                put("touchboard_tts", "default");

                // Stored as "3" because TypingEcho.toString returns the numeric value.
                put("typing_echo", TypingEcho.CHARACTERS_AND_WORDS.toString());
                put("high_pitch", "5");

                put("touchboard_color_combination", "Default");

                // Matches the first of the two fixed secondary keyboard options that precede the
                // installed input methods.
                put("secondary_keyboard", "show_keyboard_selector");

                // Sound values are theme indices from "0" to "4", where "0" is the off entry in
                // the sound list built in onCreate.
                put("user_sound_theme", "1");
                put("sound_opening", "1");
                put("sound_type", "1");
                put("sound_type_uppercase", "1");
                put("sound_type_new_line", "1");
                put("sound_calibrated", "1");
                put("sound_dot_assigned", "1");
                put("sound_closing", "1");
            }};

    /**
     * Static initializers run in textual order, so this block must stay below the three tables and
     * default_preferences that it reads. It adds one entry per table row. Key_ entries take list
     * index 1 (configuration 1), TouchHold_ entries take index 1 (the dot combination), and
     * CustomGesture_ entries take the tuple's x. For example, it adds Key_1 = "f",
     * TouchHold_Capital = "6" and CustomGesture_two-finger-long-swipe-left = "1".
     */
    static
    {
        for (Map.Entry<String, List<String>> entry : configuration_map.entrySet())
        {
            String key =  entry.getKey();
            List<String> value = entry.getValue();

            // Index 1 is the letter under configuration 1, which matches the "configuration"
            // default of "1".
            default_preferences.put("Key_" + key,value.get(1));
        }
        for (Map.Entry<String, List<String>> entry : touch_hold_configuration_map.entrySet())
        {
            String key =  entry.getKey();
            List<String> value = entry.getValue();
            default_preferences.put("TouchHold_" + key,value.get(1));
        }

        for(String key :  gesture_default_code_map.keySet())
        {
            // x is declared as Object on the raw Tuple, hence the cast; every x in the table is a
            // String.
            default_preferences.put("CustomGesture_" + key, (String) (gesture_default_code_map.get(key).x));
        }

    }

    /**
     * Boolean defaults for checkboxes. onCreate passes them to setDefaultValue, and restore_values
     * writes them back after a clear. The selected_table_ entries also decide, in the language
     * loops of onCreate, which tables are listed in the first group and start ticked.
     */
    public static Map<String, Boolean> default_preferences_bools = new HashMap<String, Boolean>()
    {{
        put("selected_language_english", true);
        put("selected_language_spanish", true);
        put("selected_language_numerical", true);
        // These three selected_table_ defaults place their tables in the first checkbox pass of
        // onCreate with a default of true.
        put("selected_table_Unified-English-Grade-2", true);
        put("selected_table_Unified-English-Grade-1", true);
        put("selected_table_Spanish-Grade-2", true);
        put("conventional_braille_mode", true);
        put("simple_mode", false);
        put("start_with_default_language", false);
        put("braille_screen_input_privacy", false);
        put("haptic_feedback", false);
        put("speech", true);
        put("speak_password", false);
        put("play_letter_typing_sound", false);
        put("invert_gesture_direction", false);
        put("always_announce_welcome_message", true);
        put("use_accessibility_volume", false);
        put("auto_insert_space_after_abbreviation", true);
        put("space_to_expand_abbreviation", true);
        put("capitalise_first_character_of_line", false);
        put("capitalise_first_character_of_sentence", true);

    }};

    /**
     * Root screen, set in onCreate. Every findPreference call here goes through its manager, so
     * restore, import and the listeners reach only preferences attached somewhere beneath it.
     */
    PreferenceScreen preferenceScreen;
    /**
     * Default shared preferences, assigned in onCreate. The key listener, the duplicate checks,
     * export and import all read it directly.
     */
    SharedPreferences prefs;
    /**
     * Export and import use the same name, so an import finds only a file that export_values wrote
     * in the same folder.
     */
    String SETTINGS_FILENAME = "ABK-Settings.abs";
    /**
     * Separator between key and value on each exported line. Under key k, a value "a===b" is
     * written as "k===a===b"; on import only "a" comes back, because just the first two pieces are
     * used.
     */
    String PREFERENCE_KEY_VALUE_SPLIT_MARK = "===";

    /**
     * Keys whose preferences are ListPreference objects. Import and restore use this list,
     * together with the CustomGesture test, to choose the preference class before casting. Any
     * other non-boolean key is cast to EditTextPreference. A new list preference therefore needs
     * its key added here, or that cast throws ClassCastException when the key is restored or
     * imported.
     */
    ArrayList<String> list_of_list_preferences = new ArrayList<String>(Arrays.asList
            (
                    "default_language",
                    "default_table",
                    "configuration",

                    "braille_engine",
                    "braille_screen_input_type",
                    "touchboard_type",
                    "touchboard_tts",

                    "typing_echo",
                    "high_pitch",

                    "user_sound_theme",
                    "sound_opening",
                    "sound_type",
                    "sound_type_uppercase",
                    "sound_type_new_line",
                    "sound_calibrated",
                    "sound_dot_assigned",
                    "sound_closing",

                    "touchboard_command_delay",
                    "touchboard_gesture_sensitivity",
                    "touchboard_gesture_drag_length",

                    "secondary_keyboard"
            ));

    /**
     * Writes every stored preference as one "key===value" line, overwriting the previous file.
     * From Android R onward the file goes to the public Documents folder; on older versions it
     * goes to the root of external storage. import_values reads from the same place, so the two
     * path choices must change together. A failure is printed and shown in a toast.
     */
    protected void export_values()
    {
        File path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            path = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
        else
            path = new File(String.valueOf(Environment.getExternalStorageDirectory()));
        // mkdirs returns false when the folder already exists, and the result is not checked. A
        // folder that cannot be created surfaces instead as the FileWriter exception below.
        path.mkdirs();

        File file = new File(path, SETTINGS_FILENAME);
        try
        {

            FileWriter file_writer = new FileWriter(file, false);
            PrintWriter print_writer = new PrintWriter(file_writer);

            // getAll returns each stored key with its typed value. toString turns booleans into
            // "true" or "false", which is how read_and_set_preference_from_line later recognises
            // checkbox values.
            for (Map.Entry<String,?> entry : prefs.getAll().entrySet())
            {
                print_writer.println(entry.getKey() + PREFERENCE_KEY_VALUE_SPLIT_MARK + entry.getValue().toString() );
            }
            // Closing the PrintWriter also closes the FileWriter beneath it, so the second close
            // has nothing left to do.
            print_writer.close();
            file_writer.close();

            Toast.makeText(getApplicationContext(), "Settings exported to " + file.getPath(), Toast.LENGTH_LONG).show();


        } catch (Exception exception)
        {
            System.out.println( "EXPORT FAILD \n" + exception);
            Toast.makeText(getApplicationContext(), "Settings not exported: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads the same file and folder that export_values writes, so the SDK check here must match
     * the one there. The stored preferences are cleared once the file is open. Values then come
     * back only through preferences found on the screen: each is set there and stored, also when
     * it equals the value shown, which the preference itself would not store again. An IOException
     * ends reading with a message, and lines already read stay applied.
     */
    protected void import_values()
    {
        // This editor is used only for the clear below. Values are written later through fresh
        // editors in read_and_set_preference_from_line.
        SharedPreferences.Editor editor = prefs.edit();

        File parent_dir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            parent_dir = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
        else
            parent_dir = new File(String.valueOf(Environment.getExternalStorageDirectory()));

        parent_dir.mkdirs();

        File settings_file = new File(parent_dir, SETTINGS_FILENAME);

        try
        {
            String file_line;
            // The reader is opened before the clear. A missing file therefore throws
            // FileNotFoundException, which is an IOException, and the current settings stay as
            // they were.
            BufferedReader buffer_reader = new BufferedReader(new FileReader(settings_file));
            editor.clear();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once. Later reads through prefs, including the duplicate checks, therefore already
            // see the empty state.
            editor.apply();
            // Lines are applied in file order, so a later line for the same key overrides an
            // earlier one.
            while ((file_line = buffer_reader.readLine()) != null)
            {
                System.out.println("PREFS KKKKKKKKKKKK "+file_line);
                read_and_set_preference_from_line(file_line);
            }
            buffer_reader.close();
        }
        catch (IOException exception)
        {
            Toast.makeText(getApplicationContext(), "Settings not imported: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Expects a line of the form key===value, as written by export_values. For example,
     * "configuration===2" gives the key "configuration" and the value "2", and "Key_1===" gives an
     * empty value. Only the first two pieces of the split are used. The type of preference is
     * chosen from the value and the key, and a key with no matching preference on screen is
     * skipped.
     */
    void read_and_set_preference_from_line(String preference_line)
    {

        // The limit of -1 keeps trailing empty strings, so a line ending in the mark still yields
        // a second, empty piece instead of a single piece.
        String[] key_and_value = preference_line.split(PREFERENCE_KEY_VALUE_SPLIT_MARK, -1);
        String preference_key = key_and_value[0];
        // Every line needs the mark. Without it the split yields one piece, and reading index 1
        // throws ArrayIndexOutOfBoundsException.
        String preference_value  = key_and_value[1];


        if (preference_key != null)
        {
            // Only the exact lowercase words "true" and "false" take the checkbox branch. Both
            // come from Boolean.toString in export_values.
            if(preference_value.equals("true") || preference_value.equals("false"))
            {
                // findPreference searches the whole tree under the root screen, nested screens
                // included, so keys on sub-screens are found too.
                CheckBoxPreference preference = (CheckBoxPreference)preferenceScreen.getPreferenceManager().findPreference(preference_key);
                if(preference != null) {
                    preference.setChecked(Boolean.parseBoolean(preference_value));
                    prefs.edit().putBoolean(preference_key, Boolean.parseBoolean(preference_value)).apply();
                }
            }
            else if(list_of_list_preferences.contains(preference_key) || preference_key.contains("CustomGesture"))
            {
                ListPreference preference = (ListPreference)preferenceScreen.getPreferenceManager().findPreference(preference_key);
                if(preference != null) {
                    preference.setValue(preference_value);
                    prefs.edit().putString(preference_key, preference_value).apply();
                }
            }
            else
            {
                // Everything else, such as Key_ and TouchHold_ entries, is treated as a text
                // field.
                EditTextPreference preference = (EditTextPreference)preferenceScreen.getPreferenceManager().findPreference(preference_key);
                if(preference != null) {
                    preference.setText(preference_value);
                    prefs.edit().putString(preference_key, preference_value).apply();
                }
            }
        }
    }

    /**
     * Resets to the defaults held in the static maps. Values are set through the on-screen
     * preference objects and stored, also when they equal the value shown, so a default whose key
     * has no preference on this screen is not written back after the clear. The routing between
     * list and text preferences follows the same rule as import.
     */
    protected void restore_values()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing first also drops keys that have no default here, such as selected_table_
        // entries for tables outside default_preferences_bools.
        editor.clear();
        editor.apply();

        // default_preferences is a HashMap, so these writes happen in no fixed order. Each key is
        // written once, so the order does not change the result.
        for (Map.Entry<String, String> entry : default_preferences.entrySet())
        {
            if(list_of_list_preferences.contains(entry.getKey()) || entry.getKey().contains("CustomGesture"))
            {
                ListPreference preference = (ListPreference)preferenceScreen.getPreferenceManager().findPreference(entry.getKey());
                if(preference != null) {
                    preference.setValue(entry.getValue());
                    prefs.edit().putString(entry.getKey(), entry.getValue()).apply();
                }
            }
            else
            {
                EditTextPreference preference = (EditTextPreference)preferenceScreen.getPreferenceManager().findPreference(entry.getKey());
                if(preference != null) {
                    preference.setText(entry.getValue());
                    prefs.edit().putString(entry.getKey(), entry.getValue()).apply();
                }
            }
        }

        for (Map.Entry<String, Boolean> entry : default_preferences_bools.entrySet())
        {
            CheckBoxPreference preference = (CheckBoxPreference)preferenceScreen.getPreferenceManager().findPreference(entry.getKey());
            if(preference != null) {
                preference.setChecked(entry.getValue());
                prefs.edit().putBoolean(entry.getKey(), entry.getValue()).apply();
            }
        }

        // Runs after the loop because the loop has just set touchboard_type to its table value,
        // Lap-Top-3-2-1-4-5-6. When R.bool.isTab is false, this step replaces it with
        // Two-Hand-Screen-Outward, matching the default chosen in onCreate.
        // ListPreference.setValue stores the value itself, so no editor is needed here.
        ListPreference preference_touchboard_type = (ListPreference) preferenceScreen.getPreferenceManager().findPreference("touchboard_type");
        if(preference_touchboard_type != null)
        {
            if (getResources().getBoolean(R.bool.isTab))
                preference_touchboard_type.setValue("Lap-Top-3-2-1-4-5-6");
            else
                preference_touchboard_type.setValue("Two-Hand-Screen-Outward");
        }


    }


    /**
     * Returns true for every change, so a preference given this listener stores any new value as
     * given.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();
            return true;
        }
    };



    /**
     * Builds the whole preference tree on top of the root screen loaded from a resource. Order
     * matters in places: prefs is fetched before the language checkboxes read it, and the stored
     * configuration is read before the key fields take their defaults. Every list and text
     * preference is attached under preferenceScreen, so the findPreference calls in the listeners,
     * restore and import can reach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Loads the root screen that all the code below fills; each preference after this point is
        // created in code.
        addPreferencesFromResource(R.xml.pref_empty);

        preferenceScreen = getPreferenceScreen();
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));

        // Preference Screen Categories

        PreferenceScreen preferenceScreen_languages = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen_languages.setTitle(R.string.preference_screen_title_languages);

        PreferenceScreen preferenceScreen_braille = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen_braille.setTitle(R.string.preference_screen_title_braille);

        //{{ Start - PHYSICAL }}
        PreferenceScreen preferenceScreen_physical_keyboard = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen_physical_keyboard.setTitle(R.string.preference_screen_title_physical_keyboard);
        // {{ End - PHYSICAL }}

        // {{ Start - BRAILLE INPUT }}

        PreferenceScreen preferenceScreen_braille_screen_input = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen_braille_screen_input.setTitle(R.string.preference_screen_title_braille_screen_input);

        // {{ End - BRAILLE INPUT }}

        // {{ Start - Other SETTINGS }}
        PreferenceScreen preferenceScreen_advanced = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen_advanced.setTitle(R.string.preference_screen_title_advanced_settings);
        // {{ End - Other SETTINGS }}



        // add preference screen categories
        preferenceScreen.addPreference(preferenceScreen_languages);
        // The category screens appear in the order they are added here. The sounds screen, the
        // secondary keyboard list, voice input and the three buttons are added to the root later,
        // so they follow after these.
        preferenceScreen.addPreference(preferenceScreen_braille);
        preferenceScreen.addPreference(preferenceScreen_braille_screen_input);
        preferenceScreen.addPreference(preferenceScreen_physical_keyboard);
        preferenceScreen.addPreference(preferenceScreen_advanced);


        // create preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // checkbox for start with default language
        CheckBoxPreference checkbox_start_with_default_language = new CheckBoxPreference(this);
        checkbox_start_with_default_language.setTitle(R.string.checkbox_preference_start_with_default_language);
        checkbox_start_with_default_language.setKey("start_with_default_language");
        checkbox_start_with_default_language.setDefaultValue(default_preferences_bools.get("checkbox_start_with_default_language"));
        preferenceScreen_languages.addPreference(checkbox_start_with_default_language);



        // List all available languages
        ArrayList<String> list_of_languages = AdaptedBrailleEngine2.get_list_of_available_languages();



        // List for selecting default language
        ListPreference list_preference_default_language = new ListPreference(this);
        list_preference_default_language.setTitle(R.string.list_preferences_title_default_language);
        list_preference_default_language.setKey("default_table");
        list_preference_default_language.setDefaultValue(default_preferences.get("default_table"));
        // The same list supplies both entries and values, so the stored default table is the table
        // name exactly as shown.
        list_preference_default_language.setEntries(list_of_languages.toArray(new CharSequence[list_of_languages.size()]));
        list_preference_default_language.setEntryValues(list_of_languages.toArray(new CharSequence[list_of_languages.size()]));





        PreferenceCategory category_preference_default_language = new PreferenceCategory(preferenceScreen.getContext());
        category_preference_default_language.setTitle(R.string.preferences_category_title_default_language);
        preferenceScreen_languages.addPreference(category_preference_default_language);
        category_preference_default_language.addPreference(list_preference_default_language);



        // Checkboxes for selected languages

        PreferenceCategory category_selected_tables = new PreferenceCategory(preferenceScreen.getContext());
        category_selected_tables.setTitle(R.string.preferences_category_title_tick_languages);
        preferenceScreen_languages.addPreference(category_selected_tables);

        // Two passes set the checkbox order. This pass lists tables that are already ticked or
        // have a default in default_preferences_bools, and the next pass lists the rest, each
        // keeping list order. For tables A, B and C, where only C is ticked and A has a default,
        // this pass adds A and then C, and the next adds B.
        for (int i = 0; i < list_of_languages.size(); i++)
        {
            // A ticked table needs no default value, because its stored true is used as it is.
            if (prefs.getBoolean("selected_table_" + list_of_languages.get(i), false))
            {
                CheckBoxPreference checkbox_language = new CheckBoxPreference(this);
                checkbox_language.setTitle(list_of_languages.get(i));
                checkbox_language.setKey("selected_table_" + list_of_languages.get(i));
                category_selected_tables.addPreference(checkbox_language);
            }
            else if (default_preferences_bools.get("selected_table_" + list_of_languages.get(i)) != null)
            {
                CheckBoxPreference checkbox_language = new CheckBoxPreference(this);
                checkbox_language.setTitle(list_of_languages.get(i));
                checkbox_language.setKey("selected_table_" + list_of_languages.get(i));
                // The default of true applies only while the key is not yet stored, so a table the
                // user has unticked stays unticked.
                checkbox_language.setDefaultValue(true);
                category_selected_tables.addPreference(checkbox_language);
            }
        }


        for (int i = 0; i < list_of_languages.size(); i++)
        {
            // Skips tables the first pass already added: ticked ones by the getBoolean test and
            // defaulted ones by the null test.
            if (!prefs.getBoolean("selected_table_" + list_of_languages.get(i), false))
            {
                if (default_preferences_bools.get("selected_table_" + list_of_languages.get(i)) == null)
                {
                    CheckBoxPreference checkbox_language = new CheckBoxPreference(this);
                    checkbox_language.setTitle(list_of_languages.get(i));
                    checkbox_language.setKey("selected_table_" + list_of_languages.get(i));
                    category_selected_tables.addPreference(checkbox_language);
                }
            }
        }

        //{{ Start - BRAILLE }}

        CheckBoxPreference checkBox_simple_mode = new CheckBoxPreference(this);
        // Each braille checkbox takes its default from default_preferences_bools under the same
        // key that it stores to.
        checkBox_simple_mode.setTitle(R.string.checkbox_preference_title_simple_mode);
        checkBox_simple_mode.setKey("simple_mode");
        checkBox_simple_mode.setDefaultValue(default_preferences_bools.get("simple_mode"));
        preferenceScreen_braille.addPreference(checkBox_simple_mode);

        CheckBoxPreference checkBox_space_to_expand_abbreviations = new CheckBoxPreference(this);
        checkBox_space_to_expand_abbreviations.setTitle(R.string.checkbox_preference_title_space_to_expand_abbreviations);
        checkBox_space_to_expand_abbreviations.setKey("space_to_expand_abbreviation");
        checkBox_space_to_expand_abbreviations.setDefaultValue(default_preferences_bools.get("space_to_expand_abbreviation"));
        preferenceScreen_braille.addPreference(checkBox_space_to_expand_abbreviations);


        CheckBoxPreference checkBox_auto_insert_space_after_abbreviation = new CheckBoxPreference(this);
        checkBox_auto_insert_space_after_abbreviation.setTitle(R.string.checkbox_preference_title_auto_insert_space_after_abbreviation);
        checkBox_auto_insert_space_after_abbreviation.setKey("auto_insert_space_after_abbreviation");
        checkBox_auto_insert_space_after_abbreviation.setDefaultValue(default_preferences_bools.get("auto_insert_space_after_abbreviation"));
        preferenceScreen_braille.addPreference(checkBox_auto_insert_space_after_abbreviation);


        CheckBoxPreference checkBox_capitalize_first_character_of_sentence = new CheckBoxPreference(this);
        checkBox_capitalize_first_character_of_sentence.setTitle(R.string.checkbox_preference_title_capitalize_first_character_of_sentence);
        checkBox_capitalize_first_character_of_sentence.setKey("capitalise_first_character_of_sentence");
        checkBox_capitalize_first_character_of_sentence.setDefaultValue(default_preferences_bools.get("capitalise_first_character_of_sentence"));
        preferenceScreen_braille.addPreference(checkBox_capitalize_first_character_of_sentence);

        CheckBoxPreference checkBox_capitalize_first_character_of_line = new CheckBoxPreference(this);
        checkBox_capitalize_first_character_of_line.setTitle(R.string.checkbox_preference_title_capitalize_first_character_of_line);
        checkBox_capitalize_first_character_of_line.setKey("capitalise_first_character_of_line");
        checkBox_capitalize_first_character_of_line.setDefaultValue(default_preferences_bools.get("capitalise_first_character_of_line"));
        preferenceScreen_braille.addPreference(checkBox_capitalize_first_character_of_line);




        //{{ Start - KEYBOARD-OPTION }}

        //OptionsForKeyboardConfig
        ArrayList<String> list_of_keyboard_configuration_labels = new ArrayList<String>();
        // Labels and values line up by index: label i describes configuration value i+1, and that
        // value selects list index i+1 of each configuration_map row.
        list_of_keyboard_configuration_labels.add("f-1 d-2 s-3 j-4 k-5 l-6");
        list_of_keyboard_configuration_labels.add("s-1 d-2 f-3 j-4 k-5 l-6");
        list_of_keyboard_configuration_labels.add("r-1 e-2 w-3 u-4 i-5 o-6");
        list_of_keyboard_configuration_labels.add("1-1 2-2 3-3 4-4 5-5 6-6");

        ArrayList<String> list_of_keyboard_configuration = new ArrayList<String>();
        list_of_keyboard_configuration.add("1");
        list_of_keyboard_configuration.add("2");
        list_of_keyboard_configuration.add("3");
        list_of_keyboard_configuration.add("4");

        // List for selecting configuration
        ListPreference list_preference_configuration = new ListPreference(this);
        list_preference_configuration.setTitle(R.string.list_preference_title_keyboard_configuration);
        list_preference_configuration.setKey("configuration");
        list_preference_configuration.setDefaultValue(default_preferences.get("configuration"));
        list_preference_configuration.setEntries(list_of_keyboard_configuration_labels.toArray(new CharSequence[list_of_keyboard_configuration_labels.size()]));
        list_preference_configuration.setEntryValues(list_of_keyboard_configuration.toArray(new CharSequence[list_of_keyboard_configuration.size()]));

        // Rewrites every Key_ field to the letters of the chosen configuration, reading index
        // Integer.parseInt(newValue) of each row. Choosing "2", for example, sets Key_1 to "s" and
        // Key_3 to "f". setText stores each value, so the assignments change at once, and
        // returning true then stores the new configuration itself.
        list_preference_configuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                for (Map.Entry<String, List<String>> entry : configuration_map.entrySet())
                {
                    String code = "Key_"+entry.getKey();
                    String value = entry.getValue().get(Integer.parseInt(newValue.toString()));
                    EditTextPreference edittext_preference = (EditTextPreference)preferenceScreen.getPreferenceManager().findPreference(code);
                    // A row whose field is not found on screen is skipped rather than stored.
                    if(edittext_preference != null)
                    {
                        edittext_preference.setText(value);
                    }
                }
                return true;
            }
        });
        preferenceScreen_physical_keyboard.addPreference(list_preference_configuration);

        // {{ Start - KEY ASSIGNMENT }}

        PreferenceCategory category_key_configuration = new PreferenceCategory(preferenceScreen.getContext());
        category_key_configuration.setTitle(R.string.preference_category_title_key_configuration);
        preferenceScreen_physical_keyboard.addPreference(category_key_configuration);

        // Physical keyboard settings

        Iterator<Map.Entry<String, List<String>>> it_custom_physical_keyboard = configuration_map.entrySet().iterator();
        // Read once when the screen is built. The configuration index picks each field's fallback
        // letter, so with "3" stored, Key_5 falls back to "i".
        int conf_pos = Integer.parseInt(prefs.getString("configuration", "1"));

        TreeMap<String, String> hardcoded_key_titles = new TreeMap<String, String>()
        {{
            put("1", getString(R.string.preference_title_physical_keyboard_dot_1));
            put("2", getString(R.string.preference_title_physical_keyboard_dot_2));
            put("3", getString(R.string.preference_title_physical_keyboard_dot_3));
            put("4", getString(R.string.preference_title_physical_keyboard_dot_4));
            put("5", getString(R.string.preference_title_physical_keyboard_dot_5));
            put("6", getString(R.string.preference_title_physical_keyboard_dot_6));
            put("7", getString(R.string.preference_title_physical_keyboard_dot_7));
            put("8", getString(R.string.preference_title_physical_keyboard_dot_8));
            put("Capital", getString(R.string.preference_title_physical_keyboard_capital_key));
            put("Abbreviation", getString(R.string.preference_title_physical_keyboard_abbreviation_key));
            put("Letter-deletion", getString(R.string.preference_title_physical_keyboard_letter_deletion_key));
            put("Punctuation", getString(R.string.preference_title_physical_keyboard_punctuation_key));
            put("Language-switcher", getString(R.string.preference_title_physical_keyboard_language_switching_key));
            put("Map-switcher", getString(R.string.preference_title_physical_keyboard_map_switching_key));
        }};

        // Adds one text field per configuration_map row in the map's sorted order: dots 1 to 8,
        // then Abbreviation, Capital, Language-switcher, Letter-deletion, Map-switcher,
        // One-hand-skip and Punctuation.
        while (it_custom_physical_keyboard.hasNext())
        {
            Map.Entry<String, List<String>> pair = it_custom_physical_keyboard.next();
            final EditTextPreference edittextPrefrence = new EditTextPreference(this);
            edittextPrefrence.setTitle(hardcoded_key_titles.get(pair.getKey()));
            edittextPrefrence.setKey("Key_" + pair.getKey());
            // A final copy, captured by the key listener so the duplicate check can skip this
            // field's own stored value.
            final String Key_ = "Key_" + pair.getKey();
            // Uses the stored letter when there is one; otherwise it uses the letter of the
            // configuration read above.
            edittextPrefrence.setDefaultValue(prefs.getString(Key_, pair.getValue().get(conf_pos)));

            // Replaces the dialog field's key handling, so a press on the physical keyboard
            // records the character of that key instead of typing it.
            edittextPrefrence.getEditText().setKeyListener(new KeyListener()
            {
                // Time of the last handled key down. It starts at -100, below any real event time,
                // so the first press always passes the repeat check.
                long event_time = -100;
                @Override
                public int getInputType()
                {
                    // The field asks for no soft keyboard and takes raw key events.
                    return InputType.TYPE_NULL;
                }

                @Override
                public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event)
                {
                    if (event.getEventTime() == event_time) // ignore a repeated key down with the same event time
                    {
                        return true;
                    }
                    event_time = event.getEventTime();


                    // Maps the key code through the source device's character map with no meta
                    // state, so the unshifted character is used. A key with no character gives
                    // char 0.
                    String key_pressed = String.valueOf((char) KeyCharacterMap.load(event.getDeviceId()).get(keyCode, 0));

                    // Compares only with stored values, so a letter typed in another dialog and
                    // never confirmed does not count. For example, with Key_1 stored as "f",
                    // pressing f in the Key_2 field shows the repeated-key message instead of the
                    // letter.
                    Map<String,?> keys= prefs.getAll();
                    for(Map.Entry<String,?> entry : keys.entrySet())
                    {
                        if(entry.getKey().contains("Key_") && entry.getKey().equals(Key_) == false)
                        {
                            if(entry.getValue().toString().equals(key_pressed))
                            {
                                text.clear();
                                text.insert(0, "Key repeated! set another key");
                                // Returning true marks the key as handled once the message has
                                // replaced the field text.
                                return true;
                            }
                        }
                    }

                    // Clearing first leaves the field holding only the one character; the false
                    // return then leaves the event unconsumed.
                    text.clear();
                    text.insert(0, key_pressed);
                    return false;
                }

                @Override
                public boolean onKeyOther(View view, Editable text, KeyEvent event)
                {
                    return false;
                }

                @Override
                public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event)
                {
                    return false;
                }

                @Override
                public void clearMetaKeyState(View view, Editable text, int states)
                {
                }
            });


            category_key_configuration.addPreference(edittextPrefrence);

        }

        // {{END - KEY ASSIGNMENT }}



        // {{ Start - Braille Screen Input }}

        // {{ Start - general }}

        PreferenceCategory category_braille_screen_input_general = new PreferenceCategory(preferenceScreen.getContext());
        category_braille_screen_input_general.setTitle(R.string.preference_category_title_braille_screen_input_general);
        preferenceScreen_braille_screen_input.addPreference(category_braille_screen_input_general);

        // touchboard_type
        ArrayList<String> list_of_touchboard_type_labels = new ArrayList<String>();
        list_of_touchboard_type_labels.add(getString(R.string.braille_screen_input_name_lap_top_321456));
        list_of_touchboard_type_labels.add(getString(R.string.braille_screen_input_name_two_hand_screen_outward));
        list_of_touchboard_type_labels.add(getString(R.string.braille_screen_input_name_automatic));
        list_of_touchboard_type_labels.add(getString(R.string.braille_screen_input_name_manual));

        ArrayList<String> list_of_touchboard_type = new ArrayList<String>();
        list_of_touchboard_type.add("Lap-Top-3-2-1-4-5-6");
        list_of_touchboard_type.add("Two-Hand-Screen-Outward");
        list_of_touchboard_type.add("Automatic");
        list_of_touchboard_type.add("Manual");


        ListPreference list_preference_touchboard_type = new ListPreference(this);
        list_preference_touchboard_type.setTitle(R.string.list_preference_title_braille_screen_input_type);
        list_preference_touchboard_type.setKey("touchboard_type");
        if (getResources().getBoolean(R.bool.isTab)) //if detect that running on a tablet set default braille-screen type to Lab-Top-3-2-1-4-5-6   else set to Two-Hand-Screen-Outward
            list_preference_touchboard_type.setDefaultValue("Lap-Top-3-2-1-4-5-6");
        else
            list_preference_touchboard_type.setDefaultValue("Two-Hand-Screen-Outward");

        list_preference_touchboard_type.setEntries(list_of_touchboard_type_labels.toArray(new CharSequence[list_of_touchboard_type.size()]));
        list_preference_touchboard_type.setEntryValues(list_of_touchboard_type.toArray(new CharSequence[list_of_touchboard_type.size()]));
        category_braille_screen_input_general.addPreference(list_preference_touchboard_type);


        // Preference list title = braille_screen_input preference
        ArrayList<String> list_of_braille_screen_input_type_list_names = new ArrayList<String>();
        list_of_braille_screen_input_type_list_names.add(getString(R.string.braille_screen_input_type_name_literary));
        list_of_braille_screen_input_type_list_names.add(getString(R.string.braille_screen_input_type_name_computer));

        ArrayList<String> list_of_braille_screen_input_types = new ArrayList<String>();
        // Entry values "6" and "8" pair with the literary and computer labels in that order, and
        // the default "6" comes from default_preferences.
        list_of_braille_screen_input_types.add("6");
        list_of_braille_screen_input_types.add("8");

        // List for selecting braille screen input configuration
        ListPreference list_preference_braille_screen_input_type_list = new ListPreference(this);
        list_preference_braille_screen_input_type_list.setTitle(R.string.list_preferences_title_braille_screen_input_type);
        list_preference_braille_screen_input_type_list.setKey("braille_screen_input_type");
        list_preference_braille_screen_input_type_list.setDefaultValue(default_preferences.get("braille_screen_input_type"));
        list_preference_braille_screen_input_type_list.setEntries(list_of_braille_screen_input_type_list_names.toArray(new CharSequence[list_of_braille_screen_input_type_list_names.size()]));
        list_preference_braille_screen_input_type_list.setEntryValues(list_of_braille_screen_input_types.toArray(new CharSequence[list_of_braille_screen_input_types.size()]));
        category_braille_screen_input_general.addPreference(list_preference_braille_screen_input_type_list);


        // Command delay values from 350 to 1000 in steps of 50
        ArrayList<String> list_of_braille_screen_input_command_delay = new ArrayList<String>();
        // Builds fourteen values, 350, 400 and so on up to 1000. The default "500" is among them,
        // so it shows as selected.
        for (int i = 350; i <= 1000; i += 50)
        {
            list_of_braille_screen_input_command_delay.add(Integer.toString(i));
        }

        // List for selecting braille screen input command delay
        ListPreference list_preference_braille_screen_input_command_delay = new ListPreference(this);
        list_preference_braille_screen_input_command_delay.setTitle(R.string.list_preference_title_braille_screen_input_command_delay);
        list_preference_braille_screen_input_command_delay.setKey("touchboard_command_delay");
        list_preference_braille_screen_input_command_delay.setDefaultValue(default_preferences.get("touchboard_command_delay"));
        list_preference_braille_screen_input_command_delay.setEntries(list_of_braille_screen_input_command_delay.toArray(new CharSequence[list_of_braille_screen_input_command_delay.size()]));
        list_preference_braille_screen_input_command_delay.setEntryValues(list_of_braille_screen_input_command_delay.toArray(new CharSequence[list_of_braille_screen_input_command_delay.size()]));
        category_braille_screen_input_general.addPreference(list_preference_braille_screen_input_command_delay);


        // Checkbox for Privacy Mode
        CheckBoxPreference checkbox_braille_screen_input_privacy_mode = new CheckBoxPreference(this);
        checkbox_braille_screen_input_privacy_mode.setTitle(R.string.checkbox_title_braille_screen_input_privacy);
        checkbox_braille_screen_input_privacy_mode.setKey("braille_screen_input_privacy");
        checkbox_braille_screen_input_privacy_mode.setDefaultValue(default_preferences_bools.get("braille_screen_input_privacy"));
        category_braille_screen_input_general.addPreference(checkbox_braille_screen_input_privacy_mode);

        // Checkbox for Play Letter Typing Sound
        CheckBoxPreference checkbox_play_letter_typing_sound = new CheckBoxPreference(this);
        checkbox_play_letter_typing_sound.setTitle(R.string.checkbox_title_play_letter_typing_sound);
        checkbox_play_letter_typing_sound.setKey("play_letter_typing_sound");
        checkbox_play_letter_typing_sound.setDefaultValue(default_preferences_bools.get("play_letter_typing_sound"));
        category_braille_screen_input_general.addPreference(checkbox_play_letter_typing_sound);


        // Checkbox for direction of gestures
        CheckBoxPreference checkbox_invert_directions = new CheckBoxPreference(this);
        checkbox_invert_directions.setTitle(R.string.checkbox_title_invert_gesture_direction);
        checkbox_invert_directions.setKey("invert_gesture_direction");
        checkbox_invert_directions.setDefaultValue(default_preferences_bools.get("invert_gesture_direction"));
        category_braille_screen_input_general.addPreference(checkbox_invert_directions);

        // Checkbox for Haptic Feedback
        CheckBoxPreference checkbox_braille_screen_input_haptic_feedback = new CheckBoxPreference(this);
        checkbox_braille_screen_input_haptic_feedback.setTitle(R.string.checkbox_title_braille_screen_input_haptic_feedback);
        checkbox_braille_screen_input_haptic_feedback.setKey("haptic_feedback");
        checkbox_braille_screen_input_haptic_feedback.setDefaultValue(default_preferences_bools.get("haptic_feedback"));
        category_braille_screen_input_general.addPreference(checkbox_braille_screen_input_haptic_feedback);

        // {{ End - general }}


        // {{ Start - speech}}

        PreferenceCategory category_braille_screen_input_speech = new PreferenceCategory(preferenceScreen.getContext());
        category_braille_screen_input_speech.setTitle(R.string.preference_category_title_braille_screen_input_speech);
        preferenceScreen_braille_screen_input.addPreference(category_braille_screen_input_speech);

        // Checkbox for Speech
        CheckBoxPreference checkbox_speech = new CheckBoxPreference(this);
        checkbox_speech.setTitle(R.string.checkbox_title_speech);
        checkbox_speech.setKey("speech");
        checkbox_speech.setDefaultValue(default_preferences_bools.get("speech"));
        category_braille_screen_input_speech.addPreference(checkbox_speech);

        // Installed text to speech engines
        ArrayList<String> list_of_tts_engine_names = new ArrayList<String>();
        ArrayList<String> list_of_tts_engine_labels = new ArrayList<String>();

        // Created only to list the installed engines. The init callback does nothing, and the
        // instance is shut down as soon as the list has been read.
        TextToSpeech mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {

            }
        });

        // The fixed "default" entry comes first, matching default_preferences for touchboard_tts.
        // Each installed engine then follows, with its name as the value and its label as the
        // entry.
        list_of_tts_engine_names.add("default");
        list_of_tts_engine_labels.add(getString(R.string.label_default_tts));
        for (TextToSpeech.EngineInfo engine : mTTS.getEngines())
        {
            list_of_tts_engine_names.add(engine.name);
            list_of_tts_engine_labels.add(engine.label);
        }

        mTTS.shutdown();


        // List for selecting text to speech engine
        ListPreference list_preference_tts_engine = new ListPreference(this);
        list_preference_tts_engine.setTitle(R.string.list_preferences_title_text_to_speech_engine);
        list_preference_tts_engine.setKey("touchboard_tts");
        list_preference_tts_engine.setDefaultValue(default_preferences.get("touchboard_tts"));
        list_preference_tts_engine.setEntries(list_of_tts_engine_labels.toArray(new CharSequence[list_of_tts_engine_labels.size()]));
        list_preference_tts_engine.setEntryValues(list_of_tts_engine_names.toArray(new CharSequence[list_of_tts_engine_names.size()]));
        category_braille_screen_input_speech.addPreference(list_preference_tts_engine);



        // Typing echo options
        ArrayList<String> list_of_typing_echo_label = new ArrayList<String>();
        ArrayList<String> list_of_typing_echo_name = new ArrayList<String>();

        // Entry values are TypingEcho.toString results, "0" to "3", in the same order as the
        // labels.
        list_of_typing_echo_label.add(getString(R.string.label_typing_echo_off));
        list_of_typing_echo_name.add(TypingEcho.OFF.toString());

        list_of_typing_echo_label.add(getString(R.string.label_typing_echo_characters));
        list_of_typing_echo_name.add(TypingEcho.CHARACTER.toString());

        list_of_typing_echo_label.add(getString(R.string.label_typing_echo_words));
        list_of_typing_echo_name.add(TypingEcho.WORDS.toString());

        list_of_typing_echo_label.add(getString(R.string.label_typing_echo_characters_and_words));
        list_of_typing_echo_name.add(TypingEcho.CHARACTERS_AND_WORDS.toString());


        // List for selecting typing echo
        ListPreference list_preference_typing_echo = new ListPreference(this);
        list_preference_typing_echo.setTitle(R.string.list_preferences_title_typing_echo);
        list_preference_typing_echo.setKey("typing_echo");
        list_preference_typing_echo.setDefaultValue(default_preferences.get("typing_echo"));
        list_preference_typing_echo.setEntries(list_of_typing_echo_label.toArray(new CharSequence[list_of_typing_echo_label.size()]));
        list_preference_typing_echo.setEntryValues(list_of_typing_echo_name.toArray(new CharSequence[list_of_typing_echo_name.size()]));
        category_braille_screen_input_speech.addPreference(list_preference_typing_echo);


        // Checkbox for Speak Password
        CheckBoxPreference checkbox_speak_password = new CheckBoxPreference(this);
        checkbox_speak_password.setTitle(R.string.checkbox_preference_title_speak_password);
        checkbox_speak_password.setKey("speak_password");
        checkbox_speak_password.setDefaultValue(default_preferences_bools.get("speak_password"));
        category_braille_screen_input_speech.addPreference(checkbox_speak_password);


        //{{ Start - HIGH PITCH }}

        ArrayList<String> list_of_high_pitches = new ArrayList<String>();
        // Eleven values from 0 to 10, each used as both entry and value; the default "5" is the
        // middle one.
        for (int i = 0; i <= 10; i += 1)
        {
            list_of_high_pitches.add(Integer.toString(i));
        }

        ListPreference list_preference_high_pitch = new ListPreference(this);
        list_preference_high_pitch.setTitle(R.string.list_preferences_title_high_pitch);
        list_preference_high_pitch.setKey("high_pitch");
        list_preference_high_pitch.setDefaultValue(default_preferences.get("high_pitch"));
        list_preference_high_pitch.setEntries(list_of_high_pitches.toArray(new CharSequence[list_of_high_pitches.size()]));
        list_preference_high_pitch.setEntryValues(list_of_high_pitches.toArray(new CharSequence[list_of_high_pitches.size()]));
        category_braille_screen_input_speech.addPreference(list_preference_high_pitch);


        // Checkbox always announce welcome message
        CheckBoxPreference checkbox_always_announce_welcome_message = new CheckBoxPreference(this);
        checkbox_always_announce_welcome_message.setTitle(R.string.checkbox_preference_title_always_announce_welcome_message);
        checkbox_always_announce_welcome_message.setKey("always_announce_welcome_message");
        checkbox_always_announce_welcome_message.setDefaultValue(default_preferences_bools.get("always_announce_welcome_message"));
        category_braille_screen_input_speech.addPreference(checkbox_always_announce_welcome_message);

        // Add Checkbox for use_accessibility_volume
        CheckBoxPreference checkbox_use_abk_volume = new CheckBoxPreference(this);
        checkbox_use_abk_volume.setTitle(R.string.checkbox_preference_title_use_accessibility_volume);
        checkbox_use_abk_volume.setKey("use_accessibility_volume");
        checkbox_use_abk_volume.setDefaultValue(default_preferences_bools.get("use_accessibility_volume"));
        category_braille_screen_input_speech.addPreference(checkbox_use_abk_volume);


        // {{ End - speech }}

        // {{ Start - touch-hold-customize }}

        PreferenceScreen prefscreen_touch_hold_commands;
        // A sub-screen for touch-and-hold combinations, nested later inside the braille screen
        // input screen.
        prefscreen_touch_hold_commands = getPreferenceManager().createPreferenceScreen(this);
        prefscreen_touch_hold_commands.setTitle(R.string.preference_screen_title_customize_touch_hold_commands);

        PreferenceCategory category_touch_hold_menu_title = new PreferenceCategory(preferenceScreen.getContext());
        category_touch_hold_menu_title.setTitle(R.string.preference_category_title_special_commands);
        prefscreen_touch_hold_commands.addPreference(category_touch_hold_menu_title);


        TreeMap<String, String> customize_keys_label = new TreeMap<String, String>()
        {{
            put("Capital", getString(R.string.preference_title_touch_hold_capital_combination));
            put("Abbreviation", getString(R.string.preference_title_touch_hold_abbreviation_combination));
            put("Letter-deletion", getString(R.string.preference_title_touch_hold_letter_deletion_combination));
            put("Punctuation", getString(R.string.preference_title_touch_hold_punctuation_combination));
            put("Language-switcher", getString(R.string.preference_title_touch_hold_language_switching_combination));
            put("Map-switcher", getString(R.string.preference_title_touch_hold_map_switching_combination));
            put("Enter", getString(R.string.preference_title_touch_hold_enter_combination));
            put("Space", getString(R.string.preference_title_touch_hold_space_combination));
            put("Send", getString(R.string.preference_title_touch_hold_send_combination));
            put("Word-deletion", getString(R.string.preference_title_touch_hold_word_deletion_combination));
            put("Spell-out-last-word", getString(R.string.preference_title_touch_hold_spell_out_last_word_combination));
            put("Raise-Volume", getString(R.string.preference_title_touch_hold_raise_volume));
            put("Lower-Volume", getString(R.string.preference_title_touch_hold_lower_volume));
        }};

        // Builds one field per TouchHold_ entry of default_preferences. That map is a HashMap, so
        // the fields appear in its iteration order rather than the sorted order of
        // touch_hold_configuration_map.
        for (Map.Entry<String, String> entry : default_preferences.entrySet())
        {
            if (entry.getKey().contains("TouchHold"))
            {
                final EditTextPreference edittextPrefrence = new EditTextPreference(this);
                // Strips the prefix to look up the title, so TouchHold_Space finds the Space
                // label.
                edittextPrefrence.setTitle(customize_keys_label.get(entry.getKey().replace("TouchHold_", "")));
                edittextPrefrence.setKey(entry.getKey());
                final String Key_ = entry.getKey();
                // A stored combination takes precedence over the table default.
                edittextPrefrence.setDefaultValue(prefs.getString(Key_, entry.getValue()));
                // Refuses a combination that another TouchHold_ key already stores; returning
                // false keeps the old value. With Space stored as "4", entering "4" for Enter
                // shows a toast naming TouchHold_Space, and nothing is saved. Only identical text
                // counts as a clash, so "21" and "12" are treated as different.
                edittextPrefrence.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Map<String,?> keys= prefs.getAll();
                            for(Map.Entry<String,?> entry : keys.entrySet())
                            {
                                // Skipping this field's own key lets the user confirm the
                                // unchanged value without a clash.
                                if(entry.getKey().contains("TouchHold") && !entry.getKey().equals(Key_))
                                {
                                    if(entry.getValue().toString().equals(newValue))
                                    {
                                        String message = newValue + " " + getString(R.string.customizing_message_already_assigned_to) + " " +entry.getKey();
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                }
                            }

                            return true;
                        }
                    }
                );
                prefscreen_touch_hold_commands.addPreference(edittextPrefrence);
            }
        }


        // The touch-hold screen follows the general and speech categories inside the braille
        // screen input screen.
        preferenceScreen_braille_screen_input.addPreference(prefscreen_touch_hold_commands);

        // {{ End - touch-hold-customize }}


        // {{ Start - Custom Gestures }}

        PreferenceScreen prefscreen_gesture_commands;
        prefscreen_gesture_commands = getPreferenceManager().createPreferenceScreen(this);
        prefscreen_gesture_commands.setTitle(R.string.preference_screen_title_customize_gesture_commands);

        PreferenceCategory category_gesture_menu_title = new PreferenceCategory(preferenceScreen.getContext());
        category_gesture_menu_title.setTitle(R.string.preference_category_title_customize_gestures);
        prefscreen_gesture_commands.addPreference(category_gesture_menu_title);


        // Titles by gesture name, using the same keys as gesture_default_code_map.
        TreeMap<String, String> customize_gesture_label = new TreeMap<String, String>()
        {{

            put("two-finger-long-swipe-right", getString(R.string.preference_title_customize_gesture_two_finger_long_swipe_right));
            put("two-finger-long-swipe-left", getString(R.string.preference_title_customize_gesture_two_finger_long_swipe_left));
            put("two-finger-long-swipe-up", getString(R.string.preference_title_customize_gesture_two_finger_long_swipe_up));
            put("two-finger-long-swipe-down", getString(R.string.preference_title_customize_gesture_two_finger_long_swipe_down));


            put("swipe-from-dot-1-to-left",  getString(R.string.preference_title_customize_gesture_swipe_from_dot_1_to_left));
            put("swipe-from-dot-1-to-right", getString(R.string.preference_title_customize_gesture_swipe_from_dot_1_to_right));

            put("swipe-from-dot-2-to-left",  getString(R.string.preference_title_customize_gesture_swipe_from_dot_2_to_left));
            put("swipe-from-dot-2-to-right", getString(R.string.preference_title_customize_gesture_swipe_from_dot_2_to_right));

            put("swipe-from-dot-3-to-right", getString(R.string.preference_title_customize_gesture_swipe_from_dot_3_to_right));
            put("swipe-from-dot-3-to-left",  getString(R.string.preference_title_customize_gesture_swipe_from_dot_3_to_left));

            put("swipe-from-dot-4-to-left",  getString(R.string.preference_title_customize_gesture_swipe_from_dot_4_to_left));
            put("swipe-from-dot-4-to-right", getString(R.string.preference_title_customize_gesture_swipe_from_dot_4_to_right));

            put("swipe-from-dot-5-to-right", getString(R.string.preference_title_customize_gesture_swipe_from_dot_5_to_right));
            put("swipe-from-dot-5-to-left",  getString(R.string.preference_title_customize_gesture_swipe_from_dot_5_to_left));

            put("swipe-from-dot-6-to-right", getString(R.string.preference_title_customize_gesture_swipe_from_dot_6_to_right));
            put("swipe-from-dot-6-to-left",  getString(R.string.preference_title_customize_gesture_swipe_from_dot_6_to_left));

            // hold dot 1
            put("hold-dot-1-and-swipe-dot-4-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_1_and_swipe_dot_4_to_right));
            put("hold-dot-1-and-swipe-dot-4-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_1_and_swipe_dot_4_to_left));

            put("hold-dot-1-and-swipe-dot-5-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_1_and_swipe_dot_5_to_right));
            put("hold-dot-1-and-swipe-dot-5-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_1_and_swipe_dot_5_to_left));

            put("hold-dot-1-and-swipe-dot-6-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_1_and_swipe_dot_6_to_right));
            put("hold-dot-1-and-swipe-dot-6-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_1_and_swipe_dot_6_to_left));

            // hold dot 2
            put("hold-dot-2-and-swipe-dot-4-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_2_and_swipe_dot_4_to_left));
            put("hold-dot-2-and-swipe-dot-4-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_2_and_swipe_dot_4_to_right));

            put("hold-dot-2-and-swipe-dot-5-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_2_and_swipe_dot_5_to_left));
            put("hold-dot-2-and-swipe-dot-5-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_2_and_swipe_dot_5_to_right));

            put("hold-dot-2-and-swipe-dot-6-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_2_and_swipe_dot_6_to_left));
            put("hold-dot-2-and-swipe-dot-6-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_2_and_swipe_dot_6_to_right));

            // hold dot 3
            put("hold-dot-3-and-swipe-dot-4-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_3_and_swipe_dot_4_to_right));
            put("hold-dot-3-and-swipe-dot-4-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_3_and_swipe_dot_4_to_left));

            put("hold-dot-3-and-swipe-dot-5-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_3_and_swipe_dot_5_to_left));
            put("hold-dot-3-and-swipe-dot-5-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_3_and_swipe_dot_5_to_right));

            put("hold-dot-3-and-swipe-dot-6-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_3_and_swipe_dot_6_to_left));
            put("hold-dot-3-and-swipe-dot-6-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_3_and_swipe_dot_6_to_right));

            // hold dot 4
            put("hold-dot-4-and-swipe-dot-1-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_4_and_swipe_dot_1_to_right));
            put("hold-dot-4-and-swipe-dot-1-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_4_and_swipe_dot_1_to_left));

            put("hold-dot-4-and-swipe-dot-2-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_4_and_swipe_dot_2_to_left));
            put("hold-dot-4-and-swipe-dot-2-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_4_and_swipe_dot_2_to_right));

            put("hold-dot-4-and-swipe-dot-3-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_4_and_swipe_dot_3_to_left));
            put("hold-dot-4-and-swipe-dot-3-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_4_and_swipe_dot_3_to_right));

            // hold dot 5
            put("hold-dot-5-and-swipe-dot-1-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_5_and_swipe_dot_1_to_left));
            put("hold-dot-5-and-swipe-dot-1-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_5_and_swipe_dot_1_to_right));

            put("hold-dot-5-and-swipe-dot-2-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_5_and_swipe_dot_2_to_left));
            put("hold-dot-5-and-swipe-dot-2-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_5_and_swipe_dot_2_to_right));

            put("hold-dot-5-and-swipe-dot-3-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_5_and_swipe_dot_3_to_right));
            put("hold-dot-5-and-swipe-dot-3-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_5_and_swipe_dot_3_to_left));

            // hold dot 6
            put("hold-dot-6-and-swipe-dot-1-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_6_and_swipe_dot_1_to_left));
            put("hold-dot-6-and-swipe-dot-1-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_6_and_swipe_dot_1_to_right));

            put("hold-dot-6-and-swipe-dot-2-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_6_and_swipe_dot_2_to_left));
            put("hold-dot-6-and-swipe-dot-2-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_6_and_swipe_dot_2_to_right));

            put("hold-dot-6-and-swipe-dot-3-to-left",  getString(R.string.preference_title_customize_gesture_hold_dot_6_and_swipe_dot_3_to_left));
            put("hold-dot-6-and-swipe-dot-3-to-right", getString(R.string.preference_title_customize_gesture_hold_dot_6_and_swipe_dot_3_to_right));
        }};

        // Label order fixes the command codes, because a label's index is the code stored for it.
        // New commands must be appended so that stored codes keep their meaning.
        ArrayList<String> gesture_command_labels = new ArrayList<String>();
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_do_nothing)); // 0
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_switch_to_secondary_keyboard));  // 1
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_go_send_search)); // 2
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_close_keyboard)); // 3
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_voice_input)); // 4

        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_backspace_word)); // 5
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_switch_language)); // 6
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_left)); // 7
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_right)); // 8

        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_typing_sentence_till_cursor));  // 9
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_toggle_action_mode));  // 10
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_backspace));  // 11
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_space));  // 12

        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_toggle_emoji_mode));  // 13
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_abbreviation_expansion_or_space));  // 14
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_insert_new_line));  // 15



        // 16
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_capital_switch));

        // 17
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_word_left));

        // 18
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_word_right));

        // 19
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_sentence_left));

        // 20
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_sentence_right));

        // 21
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_up));

        // 22
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_down));

        // 23
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_to_line_start));

        // 24
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_to_line_end));

        // 25
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_to_start));

        // 26
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_move_cursor_to_end));

        // 27
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_go_to_previous_edit_field));

        // 28
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_go_to_next_edit_field));

        // 29
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_entire_text_from_cursor_left));

        // 30
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_entire_text_from_cursor_right));

        // 31
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_previous_word));

        // 32
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_next_word));

        // 33
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_select_entire_text));

        // 34
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_entire_text));

        // 35
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_mark_selection_point));

        // 36
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_select_text_under_last_cursor_movement));

        // 37
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_cut_selected_text));

        // 38
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_copy_selected_text));

        // 39
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_paste_text));

        // 40
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_delete_selected_text));

        // 41
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_clipboard));

        // 42
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_read_selected_text));

        // 43
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_rotation_lock_off));

        // 44
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_rotation_lock_on));

        // 45
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_privacy_screen_off));

        // 46
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_privacy_screen_on));

        // 47
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_undo));

        // 48
        gesture_command_labels.add(getString(R.string.preference_title_customize_gesture_redo));

        // 49
        gesture_command_labels.add(getString(R.string.preference_title_change_typing_echo));

        // 50
        gesture_command_labels.add(getString(R.string.preference_title_increase_speech_rate));

        // 51
        gesture_command_labels.add(getString(R.string.preference_title_decrease_speech_rate));


        // Codes run from "0" to one less than the label count: 52 labels give "0" to "51", the
        // same range as the x values in gesture_default_code_map.
        ArrayList<String> gesture_command_code = new ArrayList<String>();

        for (int index = 0; index < gesture_command_labels.size(); index++)
        {
            gesture_command_code.add(Integer.toString(index));
        }


        // Creates one list per gesture, in the alphabetical key order of gesture_default_code_map.
        for (String key : gesture_default_code_map.keySet())
        {


                final ListPreference list_preference_custom_gesture = new ListPreference(this);
                list_preference_custom_gesture.setTitle(customize_gesture_label.get(key));

                // Captured by the listener so the duplicate check skips this gesture's own stored
                // command.
                final String Key_ = "CustomGesture_" + key;

                list_preference_custom_gesture.setKey(Key_);
                // Uses the stored command if there is one, otherwise the tuple's x code.
                list_preference_custom_gesture.setDefaultValue(prefs.getString(Key_, (String) gesture_default_code_map.get(key).x));
                list_preference_custom_gesture.setEntries(gesture_command_labels.toArray(new CharSequence[gesture_command_labels.size()]));
                list_preference_custom_gesture.setEntryValues(gesture_command_code.toArray(new CharSequence[gesture_command_code.size()]));
                // Unlike the touch-hold check, a duplicate here only shows a long toast and the
                // change is still accepted, so two gestures can hold the same command. The message
                // names the command by its label and the other gesture without its CustomGesture_
                // prefix.
                list_preference_custom_gesture.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Map<String,?> keys= prefs.getAll();
                            for(Map.Entry<String,?> entry : keys.entrySet())
                            {
                                if(entry.getKey().contains("CustomGesture") && !entry.getKey().equals(Key_))
                                {
                                    if(entry.getValue().toString().equals(newValue))
                                    {
                                        // newValue is a code string such as "12", parsed back into
                                        // an index into the labels.
                                        String message = gesture_command_labels.get(Integer.parseInt((String)newValue)) + " " + getString(R.string.customizing_message_already_assigned_to) + " " +entry.getKey().replace("CustomGesture_","");
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            return true;
                        }
                    }
                );
                prefscreen_gesture_commands.addPreference(list_preference_custom_gesture);

        }
        // Confirm dialog that resets only the CustomGesture_ lists to their defaults and leaves
        // other settings untouched. Each setValue stores its value directly.
        class button_gesture_restore extends DialogPreference
        {
            public button_gesture_restore(Context context)
            {
                super(context);
            }

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                super.onClick(dialog, which);
                // Only the positive button resets; dismissing the dialog or pressing the negative
                // button changes nothing.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    SharedPreferences.Editor editor = prefs.edit();

                    for (Map.Entry<String, String> entry : default_preferences.entrySet())
                    {
                        if(entry.getKey().contains("CustomGesture"))
                        {
                            ListPreference preference = (ListPreference)preferenceScreen.getPreferenceManager().findPreference(entry.getKey());
                            if(preference != null) {
                                preference.setValue(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
        // Placed after all 52 gesture lists, at the end of the gesture screen.
        button_gesture_restore button_preferences = new button_gesture_restore(this);
        button_preferences.setDialogTitle(R.string.dialog_title_restore_preferences);
        button_preferences.setDialogMessage(R.string.dialog_message_restore_preferences);
        button_preferences.setTitle(R.string.dialog_button_label_restore_preferences);
        prefscreen_gesture_commands.addPreference(button_preferences);

        // The gesture screen follows the touch-hold screen inside the braille screen input screen.
        preferenceScreen_braille_screen_input.addPreference(prefscreen_gesture_commands);

        // {{ End - Custom Gestures }}



        // {{Start -  SOUNDS PREFERENCES  }}

        PreferenceScreen preferenceScreen_sounds;
        // Added straight to the root screen, after the five category screens.
        preferenceScreen_sounds = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen_sounds.setTitle(R.string.preference_screen_title_sounds_settings);
        preferenceScreen.addPreference(preferenceScreen_sounds);

        // Labels and values pair by index, and each value equals its own index, from "0" for off
        // to "4".
        ArrayList<String> list_of_sound_themes = new ArrayList<String>();
        ArrayList<String> list_of_sound_themes_names = new ArrayList<String>();
        list_of_sound_themes.add(getString(R.string.label_sound_off));
        list_of_sound_themes_names.add("0");
        list_of_sound_themes.add(getString(R.string.label_sound_theme_1));
        list_of_sound_themes_names.add("1");
        list_of_sound_themes.add(getString(R.string.label_sound_theme_2));
        list_of_sound_themes_names.add("2");
        list_of_sound_themes.add(getString(R.string.label_sound_theme_3));
        list_of_sound_themes_names.add("3");
        list_of_sound_themes.add(getString(R.string.label_sound_theme_4));
        list_of_sound_themes_names.add("4");

        ListPreference list_preference_sound_opening = new ListPreference(this);
        list_preference_sound_opening.setTitle(R.string.list_preferences_title_opening_sound);
        list_preference_sound_opening.setKey("sound_opening");
        list_preference_sound_opening.setDefaultValue(default_preferences.get("sound_opening"));
        list_preference_sound_opening.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_opening.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_calibrated = new ListPreference(this);
        list_preference_sound_calibrated.setTitle(R.string.list_preferences_title_calibrated_sound);
        list_preference_sound_calibrated.setKey("sound_calibrated");
        list_preference_sound_calibrated.setDefaultValue(default_preferences.get("sound_calibrated"));
        list_preference_sound_calibrated.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_calibrated.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_dot_assigned = new ListPreference(this);
        list_preference_sound_dot_assigned.setTitle(R.string.list_preferences_title_dot_assigned_sound);
        list_preference_sound_dot_assigned.setKey("sound_dot_assigned");
        list_preference_sound_dot_assigned.setDefaultValue(default_preferences.get("sound_dot_assigned"));
        list_preference_sound_dot_assigned.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_dot_assigned.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_type = new ListPreference(this);
        list_preference_sound_type.setTitle(R.string.list_preferences_title_type_sound);
        list_preference_sound_type.setKey("sound_type");
        list_preference_sound_type.setDefaultValue(default_preferences.get("sound_type"));
        list_preference_sound_type.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_type.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_type_uppercase = new ListPreference(this);
        list_preference_sound_type_uppercase.setTitle(R.string.list_preferences_title_type_uppercase_sound);
        list_preference_sound_type_uppercase.setKey("sound_type_uppercase");
        list_preference_sound_type_uppercase.setDefaultValue(default_preferences.get("sound_type_uppercase"));
        list_preference_sound_type_uppercase.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_type_uppercase.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_type_new_line = new ListPreference(this);
        list_preference_sound_type_new_line.setTitle(R.string.list_preferences_title_type_new_line_sound);
        list_preference_sound_type_new_line.setKey("sound_type_new_line");
        list_preference_sound_type_new_line.setDefaultValue(default_preferences.get("sound_type_new_line"));
        list_preference_sound_type_new_line.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_type_new_line.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_closing = new ListPreference(this);
        list_preference_sound_closing.setTitle(R.string.list_preferences_title_closing_sound);
        list_preference_sound_closing.setKey("sound_closing");
        list_preference_sound_closing.setDefaultValue(default_preferences.get("sound_closing"));
        list_preference_sound_closing.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_closing.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));

        ListPreference list_preference_sound_theme = new ListPreference(this);
        list_preference_sound_theme.setTitle(R.string.list_preferences_title_sound_theme);
        list_preference_sound_theme.setKey("user_sound_theme");
        list_preference_sound_theme.setDefaultValue(default_preferences.get("user_sound_theme"));
        list_preference_sound_theme.setEntries(list_of_sound_themes.toArray(new CharSequence[list_of_sound_themes.size()]));
        list_preference_sound_theme.setEntryValues(list_of_sound_themes_names.toArray(new CharSequence[list_of_sound_themes_names.size()]));
        // Copies the chosen theme to all seven individual sounds. The parsed value is used as an
        // index into the value list, which works because value i sits at index i; choosing "2"
        // sets each of the seven lists to "2". Each setValue stores at once, and returning true
        // then stores user_sound_theme.
        list_preference_sound_theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                int theme_index = Integer.parseInt(newValue.toString());

                // Looked up through the root manager, which finds the list because all seven sound
                // lists are attached to the tree below before the user can open this list.
                ListPreference list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_opening");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_type");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_type_uppercase");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_type_new_line");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_calibrated");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_dot_assigned");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                list_preference_sound = (ListPreference)preferenceScreen.getPreferenceManager().findPreference("sound_closing");
                list_preference_sound.setValue(list_of_sound_themes_names.get(theme_index));

                return true;
            }
        });



        PreferenceCategory category_sound_theme_title = new PreferenceCategory(preferenceScreen.getContext());
        category_sound_theme_title.setTitle(R.string.preferences_category_title_set_sound_theme);
        preferenceScreen_sounds.addPreference(category_sound_theme_title);
        category_sound_theme_title.addPreference(list_preference_sound_theme);

        PreferenceCategory category_sound_settings = new PreferenceCategory(preferenceScreen.getContext());
        category_sound_settings.setTitle(R.string.preferences_category_title_set_each_sounds);
        preferenceScreen_sounds.addPreference(category_sound_settings);
        category_sound_settings.addPreference(list_preference_sound_opening);
        category_sound_settings.addPreference(list_preference_sound_calibrated);
        category_sound_settings.addPreference(list_preference_sound_dot_assigned);
        category_sound_settings.addPreference(list_preference_sound_type);
        category_sound_settings.addPreference(list_preference_sound_type_uppercase);
        category_sound_settings.addPreference(list_preference_sound_type_new_line);
        category_sound_settings.addPreference(list_preference_sound_closing);


        // {{Start -  ADVACED }}


        PreferenceCategory category_advanced = new PreferenceCategory(preferenceScreen.getContext());
        category_advanced.setTitle(R.string.preferences_category_title_advanced);
        preferenceScreen_advanced.addPreference(category_advanced);



        //{{ Start - GESTURE SENSITIVITY }}

        ArrayList<String> list_of_gesture_sensitivity = new ArrayList<String>();
        // Twenty-one values from 0 to 20, each used as both entry and value; the default is "18".
        for (int i = 0; i <= 20; i += 1)
        {
            list_of_gesture_sensitivity.add(Integer.toString(i));
        }

        ListPreference list_preference_gesture_sensitivity = new ListPreference(this);
        list_preference_gesture_sensitivity.setTitle(R.string.list_preferences_title_gesture_drag_sensitivity);
        list_preference_gesture_sensitivity.setKey("touchboard_gesture_sensitivity");
        list_preference_gesture_sensitivity.setDefaultValue(default_preferences.get("touchboard_gesture_sensitivity"));
        list_preference_gesture_sensitivity.setEntries(list_of_gesture_sensitivity.toArray(new CharSequence[list_of_gesture_sensitivity.size()]));
        list_preference_gesture_sensitivity.setEntryValues(list_of_gesture_sensitivity.toArray(new CharSequence[list_of_gesture_sensitivity.size()]));
        category_advanced.addPreference(list_preference_gesture_sensitivity);

        //{{ Start - GESTURE DRAG LENGTH }}

        ArrayList<String> list_of_gesture_drag_length = new ArrayList<String>();
        // 501 values from 0 to 500, each used as both entry and value; the default is "35".
        for (int i = 0; i <= 500; i += 1)
        {
            list_of_gesture_drag_length.add(Integer.toString(i));
        }

        ListPreference list_preference_gesture_drag_length = new ListPreference(this);
        list_preference_gesture_drag_length.setTitle(R.string.list_preferences_title_gesture_drag_length);
        list_preference_gesture_drag_length.setKey("touchboard_gesture_drag_length");
        list_preference_gesture_drag_length.setDefaultValue(default_preferences.get("touchboard_gesture_drag_length"));
        list_preference_gesture_drag_length.setEntries(list_of_gesture_drag_length.toArray(new CharSequence[list_of_gesture_drag_length.size()]));
        list_preference_gesture_drag_length.setEntryValues(list_of_gesture_drag_length.toArray(new CharSequence[list_of_gesture_drag_length.size()]));
        category_advanced.addPreference(list_preference_gesture_drag_length);



        //{{ Start - SECONDARY KEYBOARD }}

        ArrayList<String> list_of_all_available_input_method_labels = new ArrayList<String>();
        // The first two options are fixed actions, not input method ids; enabled keyboards are
        // appended after them.
        list_of_all_available_input_method_labels.add(getString(R.string.secondary_keyboard_option_label_show_keyboard_selector));
        list_of_all_available_input_method_labels.add(getString(R.string.secondary_keyboard_option_label_switch_to_last_used_keyboard));

        ArrayList<String> list_of_all_available_input_method_ids = new ArrayList<String>();
        list_of_all_available_input_method_ids.add("show_keyboard_selector");
        list_of_all_available_input_method_ids.add("switch_to_last_used_keyboard");


        InputMethodManager input_method_manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        PackageManager package_manager = getApplicationContext().getPackageManager();
        // Only input methods the user has enabled are listed, not every installed one.
        List<InputMethodInfo> input_methods_info_list = input_method_manager.getEnabledInputMethodList();
        int input_methods_size = input_methods_info_list.size();
        for (int i = 0; i < input_methods_size; i++)
        {
            InputMethodInfo input_method_info_manifest = input_methods_info_list.get(i);
            String package_name = input_method_info_manifest.getPackageName();
            // These two package names are left out of the list.
            if(!"com.google.android.googlequicksearchbox".equals(package_name) && !"abk.keyboard".equals(package_name))
            {
                try
                {
                    // Both lists grow only after the label lookup succeeds. A package that cannot
                    // be found is left out, and labels and ids stay paired by index.
                    ApplicationInfo application_info = package_manager.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                    String application_name = (String) package_manager.getApplicationLabel(application_info);
                    list_of_all_available_input_method_labels.add(application_name);
                    list_of_all_available_input_method_ids.add(input_method_info_manifest.getId());
                }
                catch (PackageManager.NameNotFoundException exception)
                {
                    exception.printStackTrace();
                }
            }
        }

        ListPreference list_preference_secondary_keyboard = new ListPreference(this);
        list_preference_secondary_keyboard.setTitle(R.string.list_preference_title_secondary_keyboard);
        list_preference_secondary_keyboard.setKey("secondary_keyboard");
        list_preference_secondary_keyboard.setDefaultValue(default_preferences.get("secondary_keyboard"));
        list_preference_secondary_keyboard.setEntries(list_of_all_available_input_method_labels.toArray(new CharSequence[list_of_all_available_input_method_ids.size()]));
        list_preference_secondary_keyboard.setEntryValues(list_of_all_available_input_method_ids.toArray(new CharSequence[list_of_all_available_input_method_ids.size()]));
        // Added straight to the root screen, after the sounds screen.
        preferenceScreen.addPreference(list_preference_secondary_keyboard);




        //{{ Start - VOICE INPUT }}
        Preference preference_voice_input = new Preference(SettingsActivity.this);
        preference_voice_input.setTitle(getString(R.string.list_preference_title_voice_input));
        // Opens the system voice input settings. Returning false reports the click as not handled
        // by this listener.
        preference_voice_input.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent voice_input_intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                startActivityForResult(voice_input_intent, 0);
                return false;
            }
        });
        preferenceScreen.addPreference(preference_voice_input);



        //{{* Restore Button }}

        class button_preference_restore extends DialogPreference
        {
            /**
             * A confirm dialog whose positive button restores every default through
             * restore_values.
             */
            public button_preference_restore(Context context)
            {
                super(context);
            }

            /**
             * super.onClick runs first so the dialog records which button closed it; only the
             * positive button restores.
             */
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                super.onClick(dialog, which);
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    restore_values();
                }
            }
        }
        // Restore, export and import are added to the root screen in that order, after voice
        // input.
        button_preference_restore button_restore_preferences = new button_preference_restore(this);
        button_restore_preferences.setDialogTitle(R.string.dialog_title_restore_preferences);
        button_restore_preferences.setDialogMessage(R.string.dialog_message_restore_preferences);
        button_restore_preferences.setTitle(R.string.dialog_button_label_restore_preferences);
        preferenceScreen.addPreference(button_restore_preferences);


        //{{* Export Button }}

        class button_preference_export extends DialogPreference
        {
            public button_preference_export(Context context)
            {
                super(context);
            }

            /**
             * Export runs only on the positive button, after super.onClick has recorded the
             * button.
             */
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                super.onClick(dialog, which);
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    export_values();
                }
            }
        }
        // The variable shares its class name. Java keeps type names and variable names apart, so
        // new button_preference_export still resolves to the class.
        button_preference_export button_preference_export = new button_preference_export(this);
        button_preference_export.setDialogTitle(getString(R.string.dialog_title_export_preferences));
        button_preference_export.setDialogMessage(getString(R.string.dialog_message_export_preferences));
        button_preference_export.setTitle(R.string.dialog_button_label_export_preferences);
        preferenceScreen.addPreference(button_preference_export);


        //{{* Import Button }}

        class button_preference_import extends DialogPreference
        {
            public button_preference_import(Context context)
            {
                super(context);
            }

            /**
             * Import runs only on the positive button, because it replaces the stored settings.
             */
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                super.onClick(dialog, which);
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    import_values();
                }
            }
        }
        button_preference_import button_preference_import = new button_preference_import(this);
        button_preference_import.setDialogTitle(getString(R.string.dialog_title_import_preferences));
        button_preference_import.setDialogMessage(getString(R.string.dialog_message_import_preferences));
        button_preference_import.setTitle(R.string.dialog_button_label_import_preferences);
        preferenceScreen.addPreference(button_preference_import);


    }


}
