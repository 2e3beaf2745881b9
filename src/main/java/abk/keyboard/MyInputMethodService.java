/*
 * Turns braille chords into text in the focused field and runs gesture commands on that field.
 * Chords come from physical keys held together or from the overlay's DotEvents. Each finished
 * chord goes through type_keys, which edits the field as one batch. After each edit post_text
 * sends the whole text and cursor back to the overlay and records the cursor, so onUpdateSelection
 * can tell the keyboard's own edits from outside moves. The engine reports what it did through
 * onNotificationEvent, which turns this into speech and sounds under the echo settings.
 * onStartInputView prepares each field: it resets the engine, applies settings and asks the
 * overlay for a new touch view.
 */
package abk.keyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The keyboard. It owns the braille engine: every chord, from a physical keyboard or from the
 * overlay's DotEvents, goes through set_surronding_text, insert_pressed_key and
 * get_current_result, and the result replaces get_deletion_offset characters before the cursor.
 */
public class MyInputMethodService extends InputMethodService implements NotificationListener {

    /** Set while the launcher's setup tutorial runs. */
    static boolean isTutorialMode = false;

    /**
     * Folder name given to the engine's constructor for its tables.
     */
    static final String TABLES_DIR = "liblouis_tables";

    /** The dots of the letters a to j, in order. */
    static final List<String> EMOJI_LETTER_DOTS = java.util.Arrays.asList("1", "12", "14", "145", "15", "124", "1245", "125", "24", "245");

    AdaptedBrailleEngine2 engine;
    SharedPreferences prefs;
    TextToSpeech tts;
    /**
     * Kept here between 0.25 and 4 and set on the speech engine before each utterance; commands 50
     * and 51 change it by 0.25.
     */
    float speech_rate = 1.0f;
    SoundPool soundPool;
    /**
     * Sound ids by resource name, so each typing sound loads into the pool once.
     */
    HashMap<String, Integer> loaded_sounds = new HashMap<>();
    AudioManager audioManager;
    Vibrator vibrator;
    /**
     * The field being edited, from onStartInputView; it is null before the first field, which
     * is_password_field and send_editor_action allow for.
     */
    EditorInfo editor_info;
    /**
     * Length of the text before the cursor after the keyboard's last edit, or -1;
     * onUpdateSelection compares the new cursor with it.
     */
    int cursor_after_typing = -1;
    /**
     * Set once the default language is loaded, so later fields keep a language switched to unless
     * start_with_default_language is on.
     */
    boolean language_set = false;

    // A touch chord: the dots pressed since the first finger went down, and the fingers still down
    TreeSet<Integer> touch_chord = new TreeSet<>();
    int fingers_down = 0;
    /**
     * Uptime of the first finger down, used to tell a held chord from a typed one.
     */
    long chord_start_time;

    // A physical chord: the braille codes of the keys pressed together, and the keys still down
    TreeSet<String> key_chord = new TreeSet<>();
    TreeSet<Integer> keys_down = new TreeSet<>();

    /**
     * Kept across fields, so each new overlay view starts with the state last set by commands 43
     * to 46.
     */
    boolean rotation_lock = false;
    boolean privacy = false;
    /**
     * In action mode, cursor moves extend a selection from action_anchor, which is the cursor
     * position when the mode was last toggled.
     */
    boolean action_mode = false;
    int action_anchor;
    /**
     * In emoji mode, chords type favourite emojis instead of braille.
     */
    boolean emoji_mode = false;
    /**
     * Offset marked by command 35 for command 36 to select to; -1 until a mark is set.
     */
    int selection_mark = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        engine = new AdaptedBrailleEngine2(TABLES_DIR, this);
        engine.setNotificationListener(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        String tts_engine = get_string("touchboard_tts");
        // The setting "default" gives a null engine name, which makes TextToSpeech use the
        // system's default engine; the init status is ignored.
        tts = new TextToSpeech(this, status -> { }, "default".equals(tts_engine) ? null : tts_engine);
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        tts.shutdown();
        soundPool.release();
        super.onDestroy();
    }

    /** A list or text setting, with SettingsActivity's default. */
    String get_string(String key) {
        return prefs.getString(key, SettingsActivity.default_preferences.get(key));
    }

    /** A checkbox setting, with SettingsActivity's default (false when it has none). */
    boolean get_bool(String key) {
        Boolean default_value = SettingsActivity.default_preferences_bools.get(key);
        return prefs.getBoolean(key, default_value != null && default_value);
    }

    @Override
    public View onCreateInputView() {
        return new BrailleTouchKeyboardViewManual(this).createImeInputViewInternal();
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        editor_info = info;
        // Each field starts a fresh word in the engine.
        engine.reset();
        apply_settings();
        // EventBus's default posting delivers to the overlay on this thread before returning, so
        // its view exists before post_text sends the text below; transparency is fixed at 1.
        EventBus.getDefault().post(new SetBrailleScreenInputEvent(get_string("touchboard_type"), get_bool("one_hand_mode"),
                Integer.parseInt(get_string("braille_screen_input_type")), rotation_lock,
                Integer.parseInt(get_string("touchboard_gesture_sensitivity")), Integer.parseInt(get_string("touchboard_gesture_drag_length")),
                get_bool("invert_gesture_direction"), 1f, privacy, get_bool("always_announce_welcome_message"),
                Integer.parseInt(get_string("sound_opening")), Integer.parseInt(get_string("sound_calibrated")),
                Integer.parseInt(get_string("sound_dot_assigned")), Integer.parseInt(get_string("sound_closing"))));
        post_text();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        // The overlay removes its touch view when the field's input view closes.
        EventBus.getDefault().post(new ShutDownKeyboardEvent());
    }

    /** Hands the settings to the engine. */
    void apply_settings() {
        ArrayList<String> languages = new ArrayList<>();
        // Only the available languages whose selected_table_ checkbox is on are passed on.
        for (String language : BrailleEngine2.get_list_of_available_languages()) {
            if (get_bool("selected_table_" + language))
                languages.add(language);
        }
        engine.set_selected_language_list(languages);
        // The default table loads for the first field, and again for every field when
        // start_with_default_language is on.
        if (!language_set || get_bool("start_with_default_language")) {
            engine.set_language(get_string("default_table"));
            language_set = true;
        }
        engine.set_simple_mode(get_bool("simple_mode"));
        engine.set_space_to_expand_abbreviation(get_bool("space_to_expand_abbreviation"));
        engine.set_auto_insert_space_after_abbreviation(get_bool("auto_insert_space_after_abbreviation"));
        engine.set_capitalise_first_character_of_sentence(get_bool("capitalise_first_character_of_sentence"));
        engine.set_capitalise_first_character_of_line(get_bool("capitalise_first_character_of_line"));
        HashMap<String, String> abbreviations = new HashMap<>();
        // Every stored abbreviation is passed on, with its value as a string.
        for (Map.Entry<String, ?> entry : getSharedPreferences("UserAbbreviations", MODE_PRIVATE).getAll().entrySet())
            abbreviations.put(entry.getKey(), entry.getValue().toString());
        engine.set_user_abbreviations(abbreviations);
        load_sounds();
    }

    boolean is_password_field() {
        if (editor_info == null)
            return false;
        // Class and variation bits are kept together, as a variation number means password only
        // within its class.
        int variation = editor_info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    // {{ Typing }}

    /** The braille code (configuration_map's index 0) of a physical key, or null. */
    String braille_code_of_key(KeyEvent event) {
        // The character with no modifiers held, so a shifted key still matches its setting.
        String character = String.valueOf((char) event.getUnicodeChar(0));
        int configuration = Integer.parseInt(get_string("configuration"));
        for (Map.Entry<String, List<String>> entry : SettingsActivity.configuration_map.entrySet()) {
            // Each braille key is matched against its Key_ setting, which defaults to the mapping
            // of the chosen configuration; the first match wins.
            if (character.equals(prefs.getString("Key_" + entry.getKey(), entry.getValue().get(configuration))))
                return entry.getValue().get(0);
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String code = braille_code_of_key(event);
        // Keys that are not braille keys, and any key pressed with no field, go to the default
        // handling.
        if (code == null || getCurrentInputConnection() == null)
            return super.onKeyDown(keyCode, event);
        // The first key of a new chord clears the previous one; a key repeated while held adds
        // nothing new to either set.
        if (keys_down.isEmpty())
            key_chord.clear();
        keys_down.add(keyCode);
        key_chord.add(code);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key up with no matching down recorded here, such as a key passed on, goes to the
        // default handling.
        if (!keys_down.remove(keyCode))
            return super.onKeyUp(keyCode, event);
        // The chord is typed only when the last held key comes up.
        if (keys_down.isEmpty())
            type_keys(key_chord);
        return true;
    }

    /** Dots and codes from the overlay: 1 to 8 are dots, 0 no dot, 12 dots assigned, others gestures. */
    @Subscribe
    public void onDotEvent(DotEvent event) {
        if (event.dot >= 1 && event.dot <= 8) {
            if (event.type == OnDotListener.ACTION_TYPE.DOWN) {
                // The first finger down starts a new chord and its timer.
                if (fingers_down == 0) {
                    touch_chord.clear();
                    chord_start_time = SystemClock.uptimeMillis();
                }
                fingers_down++;
                touch_chord.add(event.dot);
                if (get_bool("haptic_feedback"))
                    vibrator.vibrate(30);
            } else if (fingers_down > 0 && --fingers_down == 0 && !touch_chord.isEmpty()) {
                finish_touch_chord();
            }
        } else if (event.dot == 12) {
            drop_chord();
        } else if (event.dot != 0 && event.type == OnDotListener.ACTION_TYPE.UP) {
            drop_chord();
            run_gesture(event.dot);
        }
    }

    /**
     * Forgets the chord and the finger count, so the next down starts fresh.
     */
    void drop_chord() {
        touch_chord.clear();
        fingers_down = 0;
    }

    void finish_touch_chord() {
        ArrayList<String> keys = new ArrayList<>();
        // touch_chord is sorted, so the dots come out in ascending order whatever the order of the
        // fingers: 4 then 1 gives "14".
        for (int dot : touch_chord)
            keys.add(String.valueOf(dot));
        touch_chord.clear();
        String dots = String.join("", keys);
        // A chord lasting at least touchboard_command_delay ms from first down to last up is
        // checked against the touch-hold commands, each matched on its TouchHold_ setting or its
        // default dots; a held chord with no match is typed like any other.
        if (SystemClock.uptimeMillis() - chord_start_time >= Integer.parseInt(get_string("touchboard_command_delay"))) {
            for (Map.Entry<String, List<String>> entry : SettingsActivity.touch_hold_configuration_map.entrySet()) {
                if (dots.equals(prefs.getString("TouchHold_" + entry.getKey(), entry.getValue().get(1)))) {
                    run_touch_hold(entry.getValue().get(0));
                    return;
                }
            }
        }
        type_keys(keys);
    }

    void run_touch_hold(String command) {
        switch (command) {
            case "Send":
                send_editor_action();
                break;
            case "Spell-out-last-word":
                // split("") gives one string per character, so "cat" is spoken as "c a t".
                speak(String.join(" ", last_word(text_before_cursor()).split("")), false);
                break;
            case "Raise-Volume":
            case "Lower-Volume":
                audioManager.adjustStreamVolume(speech_stream(), command.equals("Raise-Volume")
                        ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
                break;
            default:
                // Any other command is a key name passed straight to the engine.
                type_keys(java.util.Collections.singletonList(command));
        }
    }

    /** One chord through the engine into the focused field. */
    void type_keys(Iterable<String> keys) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null)
            return;
        if (emoji_mode) {
            // The letters a..j, braille's digits 1..0, type the favourites; nothing else is typed
            StringBuilder dots = new StringBuilder();
            for (String key : keys)
                dots.append(key);
            // The keys are joined in the order given; dots 1 and 4 give "14", index 2, which types
            // the third favourite.
            int index = EMOJI_LETTER_DOTS.indexOf(dots.toString());
            ArrayList<String> favorites = ManageFavoriteEmojis.get_favorite_emojis(this);
            // A chord that is not one of a to j, or that points past the end of the list, types
            // nothing.
            if (index >= 0 && index < favorites.size())
                ic.commitText(favorites.get(index), 1);
            // The engine is reset so that the next braille word starts fresh after an emoji.
            engine.reset();
            post_text();
            return;
        }
        // The engine gets the text before the cursor ahead of the keys, and the result is read
        // only after all the keys are in.
        engine.set_surronding_text(text_before_cursor());
        for (String key : keys)
            engine.insert_pressed_key(key);
        String result = engine.get_current_result();
        int offset = engine.get_deletion_offset();
        // Deletion and insertion form one batch edit, so the field applies them together; an
        // offset of 2 with result "the" removes the two characters before the cursor and puts
        // "the" in their place.
        ic.beginBatchEdit();
        if (offset > 0)
            ic.deleteSurroundingText(offset, 0);
        if (!result.isEmpty())
            ic.commitText(result, 1);
        ic.endBatchEdit();
        // post_text records the new cursor, so the onUpdateSelection that this edit causes doesn't
        // reset the engine.
        post_text();
    }

    String text_before_cursor() {
        InputConnection ic = getCurrentInputConnection();
        // Reads up to 100000 characters; no connection, or no text, gives the empty string.
        CharSequence text = ic == null ? null : ic.getTextBeforeCursor(100000, 0);
        return text == null ? "" : text.toString();
    }

    String text_after_cursor() {
        InputConnection ic = getCurrentInputConnection();
        CharSequence text = ic == null ? null : ic.getTextAfterCursor(100000, 0);
        return text == null ? "" : text.toString();
    }

    /** A cursor moved by anything but the keyboard ends the word being typed. */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // The new cursor is compared with cursor_after_typing, the length of the text before the
        // cursor read after the keyboard's own last edit.
        if (newSelStart != newSelEnd || newSelEnd != cursor_after_typing)
            engine.reset();
    }

    /** Lets the overlay draw the text and the cursor. */
    void post_text() {
        String before = text_before_cursor();
        // Recorded for onUpdateSelection; the overlay gets the whole text, with the cursor at the
        // end of the part before it.
        cursor_after_typing = before.length();
        EventBus.getDefault().post(new SetBrailleScreenInputText(before + text_after_cursor(), before.length()));
    }

    void send_editor_action() {
        InputConnection ic = getCurrentInputConnection();
        // The action bits of the field's imeOptions, or none when no field is known.
        int action = editor_info == null ? EditorInfo.IME_ACTION_NONE : editor_info.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (ic == null)
            return;
        // Fields with no action get an Enter key press; others get their own action, such as send
        // or go.
        if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED)
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        else
            ic.performEditorAction(action);
    }

    // {{ Speech and sounds }}

    int speech_stream() {
        // Speech goes to the accessibility volume when that setting is on, otherwise to the media
        // stream; the volume commands adjust the same stream.
        return get_bool("use_accessibility_volume") ? AudioManager.STREAM_ACCESSIBILITY : AudioManager.STREAM_MUSIC;
    }

    void speak(String text, boolean capital) {
        // Nothing is spoken when speech is off or the text is empty.
        if (!get_bool("speech") || text.isEmpty())
            return;
        // Capitals are raised by high_pitch tenths: a setting of 5 speaks them at pitch 1.5.
        tts.setPitch(capital ? 1f + Integer.parseInt(get_string("high_pitch")) / 10f : 1f);
        tts.setSpeechRate(speech_rate);
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, speech_stream());
        // QUEUE_FLUSH drops anything still being spoken, so each echo replaces the last one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, null);
    }

    /** The typing sound of the theme that the setting names ("0" is off). */
    int typing_sound(String setting) {
        // The setting name without "sound_" names the sound: sound_type_uppercase at theme 2 is
        // raw/theme2_type_uppercase.
        return sound_id(this, soundPool, loaded_sounds, Integer.parseInt(get_string(setting)), setting.replace("sound_", ""));
    }

    /** Loads the typing sounds ahead, so that they are ready when played. */
    void load_sounds() {
        for (String setting : new String[]{"sound_type", "sound_type_uppercase", "sound_type_new_line"})
            typing_sound(setting);
    }

    void play_sound(String setting) {
        int id = typing_sound(setting);
        // An id of 0 means the sound is off.
        if (id != 0)
            soundPool.play(id, 1, 1, 1, 0, 1);
    }

    /** raw/theme<n>_<name>, loaded into the pool the first time only; 0 for theme 0, which is off. */
    static int sound_id(Context context, SoundPool pool, Map<String, Integer> loaded, int theme, String name) {
        if (theme == 0)
            return 0;
        String resource = "theme" + theme + "_" + name;
        Integer id = loaded.get(resource);
        // The cache is keyed by the full resource name, so each theme's copy of a sound loads once
        // per pool and map.
        if (id == null) {
            id = pool.load(context, context.getResources().getIdentifier(resource, "raw", context.getPackageName()), 1);
            loaded.put(resource, id);
        }
        return id;
    }

    @Override
    public void onNotificationEvent(NOTIFICATION_TYPE type, String text) {
        // typing_echo is 0 for off, 1 for characters, 2 for words and 3 for both; password fields
        // echo only when speak_password is on.
        int echo = Integer.parseInt(get_string("typing_echo"));
        boolean echo_allowed = !is_password_field() || get_bool("speak_password");
        boolean characters = echo_allowed && (echo == 1 || echo == 3);
        boolean words = echo_allowed && (echo == 2 || echo == 3);
        switch (type) {
            case RESULT:
                // A result counts as capital when lowercasing changes it, as with "A"; this picks
                // the sound and raises the pitch.
                boolean capital = !text.equals(text.toLowerCase());
                if (get_bool("play_letter_typing_sound"))
                    play_sound(capital ? "sound_type_uppercase" : "sound_type");
                if (characters)
                    speak(text, capital);
                break;
            case DELETED:
                if (characters)
                    speak(text, false);
                break;
            case SPACE:
                // At a space, the last word of the text handed over is spoken.
                if (words)
                    speak(last_word(text), false);
                break;
            case NEW_LINE:
                if (get_bool("play_letter_typing_sound"))
                    play_sound("sound_type_new_line");
                // New-line and caps-lock messages are spoken whatever the echo setting, in
                // password fields too.
                speak(getString(R.string.message_new_line), false);
                break;
            case CAPSLOCK_ON:
                speak(getString(R.string.message_caps_lock_on), false);
                break;
            case CAPSLOCK_OFF:
                speak(getString(R.string.message_caps_lock_off), false);
                break;
            case ABBREVIATION_EXPANSION:
                // Expansions follow the password rule but not the echo level.
                if (echo_allowed)
                    speak(text, false);
                break;
            default:
                // LANGUAGE_LOADED
                speak(text, false);
        }
    }

    @Subscribe
    public void onKeyboardAnnouncementMessage(KeyboardAnnouncementMessage event) {
        speak(event.message, false);
    }

    // {{ Gesture commands }}

    /** A gesture code to its name (gesture_default_code_map's y), then to its command. */
    void run_gesture(int code) {
        for (Map.Entry<String, SettingsActivity.Tuple> entry : SettingsActivity.gesture_default_code_map.entrySet()) {
            // The overlay's number is matched to a gesture through each entry's y as a string; the
            // command index comes from the CustomGesture_ setting, or from the entry's x by
            // default. An unknown code does nothing.
            if (entry.getValue().y.equals(String.valueOf(code))) {
                run_command(Integer.parseInt(prefs.getString("CustomGesture_" + entry.getKey(), (String) entry.getValue().x)));
                return;
            }
        }
    }

    ExtractedText extracted_text() {
        InputConnection ic = getCurrentInputConnection();
        // The whole field with its selection, or null when there is no connection.
        return ic == null ? null : ic.getExtractedText(new ExtractedTextRequest(), 0);
    }

    /** Moves the cursor to the given offset of the text, selecting from the anchor in action mode; the next chord starts a new word. */
    void move_cursor(int position) {
        // In action mode the anchor stays fixed, and only the moving end of the selection goes to
        // the position.
        getCurrentInputConnection().setSelection(action_mode ? action_anchor : position, position);
        engine.reset();
        post_text();
    }

    /** The command at its index in SettingsActivity's gesture command labels. */
    void run_command(int command) {
        InputConnection ic = getCurrentInputConnection();
        ExtractedText extracted = extracted_text();
        // A command needs both the connection and the extracted text; without either, no command
        // runs.
        if (ic == null || extracted == null)
            return;
        String text = extracted.text.toString();
        // In action mode the cursor is the end of the selection away from the anchor: with the
        // anchor at 5, a selection of 5 to 9 gives 9 and one of 2 to 5 gives 2.
        int cursor = action_mode && extracted.selectionStart != action_anchor ? extracted.selectionStart : extracted.selectionEnd;
        String before = text.substring(0, cursor);
        String after = text.substring(cursor);
        switch (command) {
            case 1: {
                // The secondary_keyboard setting asks for the picker or the last keyboard; any
                // other value is an input method id to switch to.
                String secondary = get_string("secondary_keyboard");
                if (secondary.equals("show_keyboard_selector"))
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
                else if (secondary.equals("switch_to_last_used_keyboard"))
                    switchToPreviousInputMethod();
                else
                    switchInputMethod(secondary);
                break;
            }
            case 2: send_editor_action(); break;
            case 3: requestHideSelf(0); break;
            case 4: {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Switches to the first enabled input method that has a voice subtype; with none,
                // nothing happens.
                for (InputMethodInfo info : imm.getEnabledInputMethodList())
                    for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(info, true))
                        if ("voice".equals(subtype.getMode())) {
                            switchInputMethod(info.getId());
                            return;
                        }
                break;
            }
            case 5: type_key(BrailleEngine2.SPLKey.BACKSPACE_WORD); break;
            case 6: type_key(BrailleEngine2.SPLKey.SWITCH_LANGUAGE); break;
            case 7: move_cursor(Math.max(0, cursor - 1)); break;
            case 8: move_cursor(Math.min(text.length(), cursor + 1)); break;
            // Speaks the sentence so far: the text after the last '.', '?', '!' or newline before
            // the cursor.
            case 9: speak(before.substring(last_index_of(before, ".?!\n") + 1).trim(), false); break;
            case 10:
                action_mode = !action_mode;
                // The anchor is set on every toggle; turning the mode off collapses the selection
                // to the cursor.
                action_anchor = cursor;
                if (!action_mode)
                    ic.setSelection(cursor, cursor);
                speak(getString(action_mode ? R.string.message_action_mode_on : R.string.message_action_mode_off), false);
                break;
            case 11: type_key(BrailleEngine2.SPLKey.BACKSPACE); break;
            case 12: type_key(BrailleEngine2.SPLKey.SPACE); break;
            case 13:
                emoji_mode = !emoji_mode;
                speak(getString(emoji_mode ? R.string.message_emoji_mode_on : R.string.message_emoji_mode_off), false);
                break;
            case 14: type_key(BrailleEngine2.SPLKey.ABBREVIATIONS); break;
            case 15: type_key(BrailleEngine2.SPLKey.ENTER); break;
            case 16: type_key(BrailleEngine2.SPLKey.CAPITAL_SWITCH); break;
            case 17: move_cursor(word_start(text, cursor)); break;
            case 18: move_cursor(word_end(text, cursor)); break;
            case 19: {
                int i = cursor;
                // Spaces before the cursor are skipped and the character just before them is left
                // out, so a full stop that ends the current sentence isn't taken as the previous
                // end: in "Hi. Yo!" with the cursor at 7, the search covers "Hi. Yo", finds '.' at
                // 2, and moves to 4, past the space.
                while (i > 0 && Character.isWhitespace(text.charAt(i - 1)))
                    i--;
                move_cursor(skip_spaces(text, last_index_of(text.substring(0, Math.max(0, i - 1)), ".?!") + 1));
                break;
            }
            case 20: {
                int end = first_index_of(after, ".?!");
                // Moves past the next '.', '?' or '!' after the cursor and any spaces after it, or
                // to the end of the text when there is none.
                move_cursor(end < 0 ? text.length() : skip_spaces(text, cursor + end + 1));
                break;
            }
            case 21: case 22:
                // a held shift makes the field extend its selection instead of moving the cursor
                if (action_mode)
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
                sendDownUpKeyEvents(command == 21 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
                if (action_mode)
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
                break;
            // Start of the line: just after the last newline before the cursor, or 0.
            case 23: move_cursor(before.lastIndexOf('\n') + 1); break;
            case 24: {
                int end = after.indexOf('\n');
                // End of the line: the next newline after the cursor, or the end of the text.
                move_cursor(end < 0 ? text.length() : cursor + end);
                break;
            }
            case 25: move_cursor(0); break;
            case 26: move_cursor(text.length()); break;
            case 27: ic.performEditorAction(EditorInfo.IME_ACTION_PREVIOUS); break;
            case 28: ic.performEditorAction(EditorInfo.IME_ACTION_NEXT); break;
            case 29: speak(before, false); break;
            case 30: speak(after, false); break;
            case 31: speak(text.substring(word_start(text, cursor), cursor).trim(), false); break;
            case 32: speak(text.substring(cursor, word_end(text, cursor)).trim(), false); break;
            case 33: ic.performContextMenuAction(android.R.id.selectAll); break;
            case 34: speak(text, false); break;
            case 35:
                selection_mark = cursor;
                speak(getString(R.string.message_selection_point_marked), false);
                break;
            case 36:
                if (selection_mark >= 0)
                    ic.setSelection(Math.min(selection_mark, cursor), Math.max(selection_mark, cursor));
                break;
            case 37: ic.performContextMenuAction(android.R.id.cut); break;
            case 38: ic.performContextMenuAction(android.R.id.copy); break;
            case 39: ic.performContextMenuAction(android.R.id.paste); break;
            case 40:
                // Committing empty text replaces the selection, which deletes it; with no
                // selection nothing is done.
                if (extracted.selectionStart != extracted.selectionEnd)
                    ic.commitText("", 1);
                break;
            case 41: {
                ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0)
                    speak(clip.getItemAt(0).coerceToText(this).toString(), false);
                break;
            }
            case 42: {
                CharSequence selected = ic.getSelectedText(0);
                speak(selected == null ? "" : selected.toString(), false);
                break;
            }
            case 43: case 44:
                // 43 turns rotation lock off and 44 turns it on; the overlay view is told at once.
                rotation_lock = command == 44;
                EventBus.getDefault().post(new SetBrailleScreenInputRotationLock(rotation_lock));
                break;
            case 45: case 46:
                // 45 turns the privacy screen off and 46 turns it on.
                privacy = command == 46;
                EventBus.getDefault().post(new SetBrailleScreenInputPrivacyScreen(privacy));
                break;
            case 47: ic.performContextMenuAction(android.R.id.undo); break;
            case 48: ic.performContextMenuAction(android.R.id.redo); break;
            case 49: {
                // Cycles 0, 1, 2, 3 and back to 0, then speaks the new level's label, indexed the
                // same way.
                int echo = (Integer.parseInt(get_string("typing_echo")) + 1) % 4;
                prefs.edit().putString("typing_echo", String.valueOf(echo)).apply();
                int[] labels = {R.string.label_typing_echo_off, R.string.label_typing_echo_characters,
                        R.string.label_typing_echo_words, R.string.label_typing_echo_characters_and_words};
                speak(getString(labels[echo]), false);
                break;
            }
            case 50: case 51:
                // 50 is faster and 51 slower, by 0.25 within 0.25 to 4: at 4, command 50 leaves
                // the rate at 4. The new rate applies from the next utterance.
                speech_rate = Math.max(0.25f, Math.min(4f, speech_rate + (command == 50 ? 0.25f : -0.25f)));
                speak(getString(R.string.message_speech_rate), false);
                break;
            default:
                break;
        }
    }

    void type_key(BrailleEngine2.SPLKey key) {
        // Sent by name through type_keys, the same path a chord takes.
        type_keys(java.util.Collections.singletonList(key.toString()));
    }

    /** The last word of the text, after any trailing whitespace is dropped. */
    static String last_word(String text) {
        String before = text.replaceAll("\\s+$", "");
        // The word starts after the last space or newline: "hi there \n" becomes "hi there", then
        // "there".
        return before.substring(Math.max(before.lastIndexOf(' '), before.lastIndexOf('\n')) + 1);
    }

    static int last_index_of(String text, String characters) {
        // The largest index of any of the characters, or -1 when none occurs.
        int index = -1;
        for (char c : characters.toCharArray())
            index = Math.max(index, text.lastIndexOf(c));
        return index;
    }

    static int first_index_of(String text, String characters) {
        // The smallest index of any of the characters, or -1 when none occurs.
        int index = -1;
        for (char c : characters.toCharArray()) {
            int found = text.indexOf(c);
            if (found >= 0 && (index < 0 || found < index))
                index = found;
        }
        return index;
    }

    static int skip_spaces(String text, int i) {
        // Gives the index of the first non-whitespace character at or after i, or the length when
        // only whitespace remains.
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
            i++;
        return i;
    }

    /** The start of the word before the cursor, skipping spaces just before it. */
    static int word_start(String text, int cursor) {
        int i = cursor;
        // With "ab cd  " and the cursor at 7, this skips back to 5, then to 3, the start of "cd".
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1)))
            i--;
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1)))
            i--;
        return i;
    }

    /** The end of the word after the cursor, skipping spaces just after it. */
    static int word_end(String text, int cursor) {
        int i = cursor;
        // With "ab  cd" and the cursor at 2, this skips to 4, then to 6, the end of "cd".
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
            i++;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i)))
            i++;
        return i;
    }
}
