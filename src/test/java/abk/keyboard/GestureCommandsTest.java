/*
 * Runs MyInputMethodService under Robolectric against an EditText in a bare activity, with the
 * input connection bound by hand. gesture() stores a command number as the setting for the
 * two-finger long swipe up, then posts a down and an up DotEvent with code 1003 on EventBus, which
 * the service handles as that gesture. The checks read the field's text and selection, the
 * clipboard, what the service's TextToSpeech last spoke, editor actions from the field's listener,
 * and the EventBus events this test subscribes to.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * The gesture commands, each bound to the long swipe up as in the settings, on a real EditText.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureCommandsTest {

    MyInputMethodService service;
    EditText field;
    EditorInfo info;
    ArrayList<Object> events = new ArrayList<>();
    ArrayList<Integer> editor_actions = new ArrayList<>();

    @Before
    public void bind() {
        // Runs AsyncTasks inline, so the service's setup work finishes during create.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        // Records each editor action the service sends, in order.
        field.setOnEditorActionListener((view, action, event) -> editor_actions.add(action));
        activity.setContentView(field);
        service = Robolectric.buildService(MyInputMethodService.class).create().get();
        ShadowLooper.idleMainLooper();
        info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).bindInput(new InputBinding(field.onCreateInputConnection(info), null, 0, 0));
        info.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        service.onStartInputView(info, false);
        // Registering lets the @Subscribe methods below log the rotation-lock and privacy events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unbind() {
        // The default EventBus is shared across tests, so the subscriber is removed and the
        // service destroyed after each test.
        EventBus.getDefault().unregister(this);
        service.onDestroy();
    }

    @Subscribe
    public void onEvent(SetBrailleScreenInputRotationLock event) {
        events.add("rotation lock " + event.enabled);
    }

    @Subscribe
    public void onEvent(SetBrailleScreenInputPrivacyScreen event) {
        events.add("privacy " + event.enabled);
    }

    /**
     * The command is stored before the events are posted, so each call can bind the swipe to a
     * different command; idling then runs the posted work.
     */
    void gesture(int command) {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("CustomGesture_two-finger-long-swipe-up", String.valueOf(command)).commit();
        EventBus.getDefault().post(new DotEvent(1003, OnDotListener.ACTION_TYPE.DOWN));
        EventBus.getDefault().post(new DotEvent(1003, OnDotListener.ACTION_TYPE.UP));
        ShadowLooper.idleMainLooper();
    }

    /**
     * setSelection with one argument puts a plain cursor at that offset.
     */
    void text(String text, int cursor) {
        field.setText(text);
        field.setSelection(cursor);
    }

    void keys(int... codes) {
        KeyboardTest.keys(service, codes);
    }

    String spoken() {
        return shadowOf(service.tts).getLastSpokenText();
    }

    @Test
    public void cursorMovements() {
        text("One two. Three\nfour", 13);
        // Each pair is a command and the cursor end expected after it, applied in turn starting at
        // 13. For example, 7 then 8 step back and forth by one character (12, then 13), while 26
        // and 25 jump to the end (19) and the start (0).
        int[][] moves = {{7, 12}, {8, 13}, {17, 9}, {18, 14}, {19, 9}, {19, 0}, {20, 9}, {24, 14}, {23, 0}, {26, 19}, {25, 0}};
        for (int[] move : moves) {
            gesture(move[0]);
            assertEquals("command " + move[0], move[1], field.getSelectionEnd());
        }
    }

    @Test
    public void typingAfterACursorMoveStartsANewWord() {
        text("dogs ", 5);
        // As the chord comments show, F is dot 1, D dot 2, S dot 3, J dot 4 and K dot 5.
        keys(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J);  // c
        keys(KeyEvent.KEYCODE_F);                      // a
        keys(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K);  // t
        // Command 25 moves the cursor to the start. The a typed there forms a new, capitalised
        // word instead of joining "cat".
        gesture(25);
        keys(KeyEvent.KEYCODE_F);
        assertEquals("Adogs cat", field.getText().toString());
    }

    @Test
    public void actionModeSelectsFromWhereItWasTurnedOn() {
        field.requestFocus();
        text("one two three", 13);
        // Command 10 turns action mode on with 13 as the anchor. Each 17 moves back one word, and
        // the selection runs from there to 13, so after two moves it covers "two three" (4 to 13).
        gesture(10);
        gesture(17);
        field.setSelection(8, 13);      // fields may report the selection in order
        gesture(17);
        gesture(38);                    // copy
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("two three", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Turning action mode off leaves the cursor where the moving end was, at 4.
        gesture(10);
        assertEquals(4, field.getSelectionStart());
        assertEquals(4, field.getSelectionEnd());
    }

    @Test
    public void readingCommandsSpeakTheText() {
        text("One two. Three four", 14);
        // Each pair is a command and the text it must speak, with the cursor at 14, the end of
        // "Three".
        String[][] reads = {{"9", "Three"}, {"29", "One two. Three"}, {"30", " four"}, {"31", "Three"},
                {"32", "four"}, {"34", "One two. Three four"}};
        for (String[] read : reads) {
            gesture(Integer.parseInt(read[0]));
            assertEquals("command " + read[0], read[1], spoken());
        }
    }

    @Test
    public void selectionAndClipboard() {
        field.requestFocus();
        text("hello world", 0);
        gesture(35);                    // mark
        field.setSelection(5);
        gesture(36);                    // select from the mark
        // Command 42 speaks "hello" while it is selected; after the cut, 41 speaks "hello" as
        // well.
        gesture(42);
        assertEquals("hello", spoken());
        gesture(37);                    // cut
        assertEquals(" world", field.getText().toString());
        gesture(41);
        assertEquals("hello", spoken());
        // Command 26 moves to the end first, so the paste appends.
        gesture(26);
        gesture(39);                    // paste
        assertEquals(" worldhello", field.getText().toString());
        gesture(33);                    // select all
        gesture(38);                    // copy
        // The text copied before the delete stays on the clipboard, as the last check shows.
        gesture(33);
        gesture(40);                    // delete the selection
        assertEquals("", field.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(" worldhello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void editorActions() {
        // Commands 2, 28 and 27 send the field's own action (SEARCH, taken from imeOptions), then
        // next, then previous.
        gesture(2);
        gesture(28);
        gesture(27);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, (int) editor_actions.get(0));
        assertEquals(EditorInfo.IME_ACTION_NEXT, (int) editor_actions.get(1));
        assertEquals(EditorInfo.IME_ACTION_PREVIOUS, (int) editor_actions.get(2));
        text("ab", 2);
        gesture(11);                    // backspace through the engine
        gesture(12);                    // space
        assertEquals("a ", field.getText().toString());
    }

    @Test
    public void modeToggles() {
        // Command 49 turns typing echo off; the setting is stored as "0" and the change is
        // announced.
        gesture(49);
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(service).getString("typing_echo", null));
        assertEquals("Off", spoken());
        gesture(44);
        gesture(43);
        gesture(46);
        gesture(45);
        // The order of events shows that 44 then 43 switch rotation lock on then off, and 46 then
        // 45 do the same for privacy.
        assertEquals("[rotation lock true, rotation lock false, privacy true, privacy false]", events.toString());
        gesture(10);
        assertEquals("Selection mode on", spoken());

        // Two favourite emojis, separated by a newline.
        service.getSharedPreferences("FavoriteEmojis", Context.MODE_PRIVATE).edit().putString("emojis", "\uD83D\uDE00\n\uD83D\uDC4D").commit();
        text("x ", 2);
        // Types a after "x " before emoji mode is switched on.
        keys(KeyEvent.KEYCODE_F);
        gesture(13);
        assertEquals("Emoji mode on", spoken());
        // In emoji mode this chord inserts the second favourite right after the a.
        keys(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_D);
        assertEquals("x a\uD83D\uDC4D", field.getText().toString());
        gesture(13);
        keys(KeyEvent.KEYCODE_F);       // the engine forgot the word before the emoji
        assertEquals("x a\uD83D\uDC4Da", field.getText().toString());
    }

    @Test
    public void speechRate() {
        gesture(50);
        gesture(50);
        gesture(51);
        assertEquals(1.25f, service.speech_rate, 0.001f);
    }
}
