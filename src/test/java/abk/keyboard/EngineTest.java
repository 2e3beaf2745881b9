/*
 * Runs AdaptedBrailleEngine2 the way the keyboard drives it, using real liblouis tables extracted
 * into app storage. For each chord, type() gives the engine the text before the cursor and feeds
 * it the keys. It then cuts get_deletion_offset characters from the end of the test's text and
 * appends the result. The listener logs each notification as "TYPE:text". The tests cover
 * translation in both grades, abbreviation expansion, backspaces, language cycling, one-hand mode
 * and user tables.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    Context context;
    AdaptedBrailleEngine2 engine;
    ArrayList<String> notifications = new ArrayList<>();
    StringBuilder text = new StringBuilder();

    @Before
    public void create() {
        context = RuntimeEnvironment.getApplication();
        // Any AsyncTask the engine starts runs at once, and idling the main looper delivers its
        // result, so the tables are in place before the first chord.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        engine = new AdaptedBrailleEngine2("liblouis_tables", context);
        ShadowLooper.idleMainLooper();
        engine.setNotificationListener((type, value) -> notifications.add(type + ":" + value));
        // Languages are named with hyphens here; the notifications show the same names with
        // spaces, for example "Unified English Grade 2".
        engine.set_selected_language_list(new ArrayList<>(Arrays.asList("Unified-English-Grade-1", "Unified-English-Grade-2")));
        engine.set_language("Unified-English-Grade-1");
    }

    /** One chord as the keyboard types it: the text before the cursor goes in, the result replaces the offset. */
    private void type(String... keys) {
        engine.set_surronding_text(text.toString());
        for (String key : keys)
            engine.insert_pressed_key(key);
        String result = engine.get_current_result();
        // The engine may rewrite the end of the text, so the offset tells how many characters to
        // drop before the result is appended.
        text.setLength(text.length() - engine.get_deletion_offset());
        text.append(result);
    }

    @Test
    public void tablesAreExtractedAndChordsTranslate() {
        assertTrue(new File(context.getDir("liblouis_tables", Context.MODE_PRIVATE), "liblouis/tables/en-ueb-g1.ctb").exists());
        engine.set_capitalise_first_character_of_sentence(false);
        // In Grade 1, dot 1 is a and dots 1-2 are b; capitalising is off, so "ab" stays in lower
        // case.
        type("1");
        type("1", "2");
        assertEquals("ab", text.toString());

        // In Grade 2, dots 1-2 standing alone as a word read as "but", so the second word comes
        // out that way.
        engine.set_language("Unified-English-Grade-2");
        type(BrailleEngine2.SPLKey.SPACE.toString());
        type("1", "2");
        assertEquals("ab but", text.toString());
    }

    @Test
    public void spaceExpandsAUserAbbreviation() {
        HashMap<String, String> abbreviations = new HashMap<>();
        abbreviations.put("ty", "thank you");
        engine.set_user_abbreviations(abbreviations);
        // The text already ends in "ty"; the space replaces it with the expansion plus a space,
        // and a notification carries the same text.
        text.append("so ty");
        type(BrailleEngine2.SPLKey.SPACE.toString());
        assertEquals("so thank you ", text.toString());
        assertTrue(notifications.contains("ABBREVIATION_EXPANSION:thank you "));
    }

    @Test
    public void abbreviationKeyEndsTheWord() {
        engine.set_capitalise_first_character_of_sentence(false);
        // Dots 1-4 give c, dot 1 gives a, and dots 2-3-4-5 give t, which spells "cat".
        type("1", "4");
        type("1");
        type("2", "3", "4", "5");
        type(BrailleEngine2.SPLKey.ABBREVIATIONS.toString());   // space expands: the key types a space
        assertEquals("cat ", text.toString());
        engine.set_space_to_expand_abbreviation(false);
        // Dots 1-3-5-6 are z. With space expansion off, the abbreviation key adds nothing, so the
        // a typed next lands beside z as "za".
        type("1", "3", "5", "6");
        type(BrailleEngine2.SPLKey.ABBREVIATIONS.toString());   // no expansion
        type("1");
        assertEquals("cat za", text.toString());
    }

    @Test
    public void backspacesDeleteALetterOrAWord() {
        text.append("one two");
        // A lone backspace removes one character. Together with capital switch in the same chord,
        // it removes back to the previous word: "one tw" becomes "one ", then "one " becomes "".
        type(BrailleEngine2.SPLKey.BACKSPACE.toString());
        assertEquals("one tw", text.toString());
        type(BrailleEngine2.SPLKey.BACKSPACE.toString(), BrailleEngine2.SPLKey.CAPITAL_SWITCH.toString());
        assertEquals("one ", text.toString());
        type(BrailleEngine2.SPLKey.BACKSPACE.toString(), BrailleEngine2.SPLKey.CAPITAL_SWITCH.toString());
        assertEquals("", text.toString());
    }

    @Test
    public void languageSwitchCyclesTheSelectedList() {
        // Each switch moves to the next selected language and reports it.
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        assertEquals("LANGUAGE_LOADED:Unified English Grade 2", notifications.get(notifications.size() - 1));
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        assertEquals("LANGUAGE_LOADED:Unified English Grade 1", notifications.get(notifications.size() - 1));
        // the list shrinks below the current language, the last one
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        engine.set_selected_language_list(new ArrayList<>(Arrays.asList("Spanish-Grade-2")));
        // The next switch lands on Spanish Grade 2, the only entry left.
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        assertEquals("LANGUAGE_LOADED:Spanish Grade 2", notifications.get(notifications.size() - 1));
        // with no table ticked the language stays
        engine.set_selected_language_list(new ArrayList<>());
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        assertEquals("LANGUAGE_LOADED:Spanish Grade 2", notifications.get(notifications.size() - 1));
    }

    @Test
    public void oneHandPassKeyTakesTheNextDotsAsFourToSix() {
        engine.set_one_hand_mode(true);
        engine.set_capitalise_first_character_of_sentence(false);
        // In one-hand mode the dots after the pass key count as 4 to 6, so 2 becomes 5.
        type("1", BrailleEngine2.SPLKey.ONE_HAND_PASS.toString(), "2");   // dots 1 and 5
        assertEquals("e", text.toString());
    }

    @Test
    public void enabledUserTableJoinsTheLanguages() throws IOException {
        // The user table includes the grade 1 table. The preferences mark it enabled and flag the
        // list as changed, after which the engine must have copied it among the liblouis tables.
        try (FileWriter writer = new FileWriter(context.getDir("", Context.MODE_PRIVATE) + "my-table.utb")) {
            writer.write("include en-ueb-g1.ctb\n");
        }
        context.getSharedPreferences("UserLiblouisTableList", Context.MODE_PRIVATE).edit()
                .putBoolean("my-table.utb", true).putBoolean("list_updated", true).commit();
        assertTrue(new File(context.getDir("liblouis_tables", Context.MODE_PRIVATE), "liblouis/tables/my-table.utb").exists());
        // Two switches from Grade 1 go through Grade 2 to the user table, whose hyphen is reported
        // as a space.
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        type(BrailleEngine2.SPLKey.SWITCH_LANGUAGE.toString());
        assertEquals("LANGUAGE_LOADED:my table.utb", notifications.get(notifications.size() - 1));
        // an empty field starts a sentence: its first letter is a capital
        text.setLength(0);
        type("1", "2");
        assertEquals("B", text.toString());
    }
}
