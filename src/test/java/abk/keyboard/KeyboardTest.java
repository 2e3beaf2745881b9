/*
 * Drives the input method service through a real EditText under Robolectric. Each test sets the
 * field text, then either feeds key presses to onKeyDown and onKeyUp or posts DotEvents on the
 * default EventBus as the overlay does. It then checks the field text, the last text spoken
 * through the service's tts, or the overlay events the service posted. bind wires everything
 * before each test and unbind undoes it after. text must run before typing, so the service learns
 * through onUpdateSelection where the cursor stands.
 */
package abk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The keyboard service bound to a real EditText, as the system binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    /**
     * The service under test, built afresh by bind for every test.
     */
    MyInputMethodService service;
    EditText field;
    /**
     * Replaced on each start call; the field's input connection fills it in when created.
     */
    EditorInfo info;
    /**
     * Holds every SetBrailleScreenInputEvent and ShutDownKeyboardEvent the service posts, in
     * posting order, so a test can read the latest from the end.
     */
    ArrayList<Object> events = new ArrayList<>();

    @Before
    public void bind() {
        // Makes paused AsyncTasks run on the calling thread, so background work the service starts
        // is done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        service = Robolectric.buildService(MyInputMethodService.class).create().get();
        // Runs the main-looper tasks that the service queued while being created, before any test
        // step.
        ShadowLooper.idleMainLooper();
        // Registration comes before start, so the overlay event posted when input starts already
        // lands in events.
        EventBus.getDefault().register(this);
        start(InputType.TYPE_CLASS_TEXT);
    }

    @After
    public void unbind() {
        // Unregisters first so this test instance is not left subscribed on the process-wide
        // default bus when the next test runs.
        EventBus.getDefault().unregister(this);
        service.onDestroy();
    }

    /**
     * Binds the service the way the system does: set the input type, build an input connection
     * from the field (which fills info), pass it through bindInput, then start the input view with
     * that info. Tests call it again after changing preferences or the input type, so the service
     * is started anew with them.
     */
    void start(int input_type) {
        info = new EditorInfo();
        field.setInputType(input_type);
        InputMethod input_method = (InputMethod) service.onCreateInputMethodInterface();
        input_method.bindInput(new InputBinding(field.onCreateInputConnection(info), null, 0, 0));
        service.onStartInputView(info, false);
    }

    /**
     * Subscribe methods run on the posting thread by EventBus default, so events is filled before
     * post returns.
     */
    @Subscribe
    public void onEvent(SetBrailleScreenInputEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ShutDownKeyboardEvent event) {
        events.add(event);
    }

    void keys(int... codes) {
        keys(service, codes);
    }

    /** Presses the keys together, then releases them. */
    static void keys(MyInputMethodService service, int... codes) {
        // All downs go in before any up, so the service sees the keys held together as one chord;
        // F plus D gives one chord, not two letters.
        for (int code : codes)
            service.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        for (int code : codes)
            service.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Mimics an overlay touch chord: every dot down, the clock moved on by hold_millis, then every
     * dot up. Tests use 50 ms for a tap and 600 ms for a touch-hold.
     */
    void dots(long hold_millis, int... dots) {
        for (int dot : dots)
            EventBus.getDefault().post(new DotEvent(dot, OnDotListener.ACTION_TYPE.DOWN));
        // Moves the shadow system clock, so the service measures the hold without the test really
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(hold_millis));
        for (int dot : dots)
            EventBus.getDefault().post(new DotEvent(dot, OnDotListener.ACTION_TYPE.UP));
    }

    String spoken() {
        // Last text handed to the service's TextToSpeech shadow, or null when nothing was spoken.
        return shadowOf(service.tts).getLastSpokenText();
    }

    void text(String text) {
        field.setText(text);
        field.setSelection(text.length());
        // Tells the service the selection moved, for "so " from 0,0 to 3,3, with -1, -1 meaning no
        // composing region.
        service.onUpdateSelection(0, 0, text.length(), text.length(), -1, -1);
    }

    @Test
    public void physicalKeysTypeLettersAndAContraction() {
        text("so ");
        keys(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_D);  // grade 2: dots 1-2 alone are "but"
        assertEquals("so but", field.getText().toString());
        text("");
        keys(KeyEvent.KEYCODE_F);                      // dot 1: a
        // Dot 4 goes down before the physical chord and comes up after it, so it is held for the
        // whole chord.
        EventBus.getDefault().post(new DotEvent(4, OnDotListener.ACTION_TYPE.DOWN));
        keys(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_D);  // dots 1-2: ab, in grade 2 "about"; the overlay's dot does not mix in
        EventBus.getDefault().post(new DotEvent(4, OnDotListener.ACTION_TYPE.UP));
        // The single a and the chord after it end up as one capitalised word in the empty field.
        assertEquals("About", field.getText().toString());
    }

    @Test
    public void capitalKeyAndBackspace() {
        text("ok ");
        keys(KeyEvent.KEYCODE_G);                      // caps lock
        assertEquals("Caps lock on", spoken());
        keys(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_D);
        assertEquals("ok BUT", field.getText().toString());
        keys(KeyEvent.KEYCODE_H);                      // letter deletion
        assertEquals("ok BU", field.getText().toString());
        // The deleted letter, T, is what gets spoken.
        assertEquals("T", spoken());
    }

    @Test
    public void keysWithoutDotsLeaveTheWord() {
        text("x ");
        keys(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J);  // c
        keys(KeyEvent.KEYCODE_F);                      // a
        keys(KeyEvent.KEYCODE_SEMICOLON);              // Punctuation
        keys(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K);  // t
        // Three chords give c, a and t in turn; the semicolon press between them leaves no mark in
        // the field.
        assertEquals("x cat", field.getText().toString());
    }

    @Test
    public void otherKeysPassThrough() {
        // A key the keyboard does not handle is left to the system: onKeyDown returns false.
        assertEquals(false, service.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void touchChordAndTouchHoldSpaceExpandAnAbbreviation() {
        // The abbreviation is written first, and input is then started again on the next line.
        service.getSharedPreferences("UserAbbreviations", 0).edit().putString("brb", "be right back").commit();
        start(InputType.TYPE_CLASS_TEXT);
        text("x ");
        dots(50, 1, 2);
        assertEquals("x but", field.getText().toString());
        text("x brb");
        dots(600, 4);                                  // touch-hold Space
        // The 600 ms hold on dot 4 swaps brb for its expansion and adds a space, where the 50 ms
        // press of dots 1-2 before it typed a contraction.
        assertEquals("x be right back ", field.getText().toString());
        dots(50, 1, 2);                                // a short press is typed
        assertEquals("x be right back but", field.getText().toString());
    }

    @Test
    public void gestureDropsTheChordInProgress() {
        text("x ");
        // A DotEvent numbered 1003 goes down and up while dot 1 is still held; the field must stay
        // unchanged once dot 1 is released.
        EventBus.getDefault().post(new DotEvent(1, OnDotListener.ACTION_TYPE.DOWN));
        EventBus.getDefault().post(new DotEvent(1003, OnDotListener.ACTION_TYPE.DOWN));
        EventBus.getDefault().post(new DotEvent(1003, OnDotListener.ACTION_TYPE.UP));
        EventBus.getDefault().post(new DotEvent(1, OnDotListener.ACTION_TYPE.UP));
        assertEquals("x ", field.getText().toString());
    }

    @Test
    public void typingEchoFollowsTheSetting() {
        text("x ");
        // The setting is stored as a string; with "0" nothing is spoken, seen as a null result.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("typing_echo", "0").commit();
        keys(KeyEvent.KEYCODE_F);
        assertNull(spoken());
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("typing_echo", "1").commit();
        // The field is reset, so the second keystroke starts from the same text as the first.
        text("x ");
        keys(KeyEvent.KEYCODE_F);
        assertEquals("a", spoken());
    }

    @Test
    public void passwordFieldIsNotEchoed() {
        service.getSharedPreferences("UserAbbreviations", 0).edit().putString("pw", "Hunter2").commit();
        // The password variation reaches the service through start and its EditorInfo.
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keys(KeyEvent.KEYCODE_F);
        // The empty password field gets a capital A.
        assertEquals("A", field.getText().toString());
        text("pw");
        dots(600, 4);                                  // touch-hold Space expands
        assertEquals("Hunter2 ", field.getText().toString());
        // Neither the typed letter nor the expansion was spoken, so spoken returns null.
        assertNull(spoken());
    }

    @Test
    public void languageSwitchIsSpoken() {
        keys(KeyEvent.KEYCODE_Q);                      // from the default, the last ticked, back to the first
        assertEquals("Spanish Grade 2", spoken());
    }

    @Test
    public void overlayEventsOnStartAndFinish() {
        // start is run again, so the last recorded event comes from this call.
        start(InputType.TYPE_CLASS_TEXT);
        SetBrailleScreenInputEvent event = (SetBrailleScreenInputEvent) events.get(events.size() - 1);
        assertEquals("Lap-Top-3-2-1-4-5-6", event.type);
        assertEquals(6, event.braille_screen_input_type);
        // Finishing the input view posts a ShutDownKeyboardEvent as the latest event.
        service.onFinishInputView(true);
        assertTrue(events.get(events.size() - 1) instanceof ShutDownKeyboardEvent);
    }
}
