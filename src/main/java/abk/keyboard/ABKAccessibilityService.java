/*
 * Shows a full-screen braille touch view as an accessibility overlay while the keyboard is in use,
 * and relays between that view and the keyboard over EventBus. A SetBrailleScreenInputEvent
 * replaces any current view with a new one, built and configured from the event's settings. Later
 * text, privacy, rotation-lock and welcome events act only on a view that exists, and a
 * ShutDownKeyboardEvent removes it. The view reports dots and gestures through onDotEvent and new
 * messages through onMessageChange, and both are reposted for the keyboard. onServiceConnected
 * must run first, since it creates the window manager and sound pool that the handlers use.
 */
package abk.keyboard;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;

/**
 * "ABK Screen Overlay": shows the braille screen input over the screen while the keyboard is up.
 * The keyboard sends it the settings and the text through EventBus; the touch view's dots go back
 * as DotEvents and its messages as KeyboardAnnouncementMessages.
 */
public class ABKAccessibilityService extends AccessibilityService implements OnDotListener, OnMessageListener {

    WindowManager windowManager;
    SoundPool soundPool;
    /**
     * Sound ids by resource name, filled by MyInputMethodService.sound_id, so each sound loads
     * into this pool only once for the service.
     */
    HashMap<String, Integer> loaded_sounds = new HashMap<>();
    /**
     * The one overlay view, or null when none is shown; the text, privacy, rotation-lock and
     * welcome handlers skip their work while it is null.
     */
    BrailleTouchKeyboardView view;
    /**
     * Set after the first welcome announcement, so later views announce only when the event asks
     * for it every time.
     */
    boolean welcome_announced = false;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // At most two streams, with sonification attributes, for the view's opening, calibrated,
        // dot and closing sounds.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters only when registered, as the service can be destroyed without having
        // connected.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        remove_view();
        if (soundPool != null)
            soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /** The touch view for the keyboard's touchboard_type, or the one-hand view. */
    BrailleTouchKeyboardView create_view(SetBrailleScreenInputEvent event) {
        if (event.one_hand_mode)
            return new BrailleTouchKeyboardViewAutomaticOneHand(this);
        // Created up front and shared by the three automatic cases; the manual default leaves it
        // unused.
        BrailleTouchKeyboardViewFullAutomatic full_automatic = new BrailleTouchKeyboardViewFullAutomatic(this);
        switch (event.type) {
            case "Lap-Top-3-2-1-4-5-6":
                full_automatic.set_mode(BrailleTouchKeyboardViewFullAutomatic.MODE.LAPTOP);
                // dots 7 and 8 sit beside 3 and 6
                full_automatic.set_dots_order(event.braille_screen_input_type == 8 ? "73214568" : "321456");
                return full_automatic;
            case "Two-Hand-Screen-Outward":
                full_automatic.set_mode(BrailleTouchKeyboardViewFullAutomatic.MODE.TWOHAND_SCREEN_OUTWARD);
                return full_automatic;
            case "Automatic":
                full_automatic.set_mode(BrailleTouchKeyboardViewFullAutomatic.MODE.AUTOMATIC);
                return full_automatic;
            default:
                return new BrailleTouchKeyboardViewManual(this);
        }
    }

    @Subscribe
    public void onSetBrailleScreenInputEvent(SetBrailleScreenInputEvent event) {
        // Any earlier view is shut down and taken off the screen first, so at most one overlay is
        // shown.
        remove_view();
        view = create_view(event);
        view.setOnDotEventListener(this);
        view.setOnMessageListener(this);
        view.set_rotation_lock(event.rotation_lock);
        view.set_gesture_sensitivity(event.gesture_sensitivity);
        view.set_gesture_drag_length(event.gesture_drag_length);
        view.set_invert_gesture_direction(event.invert_gesture_direction);
        view.setAlpha(event.transparency);
        view.set_privacy(event.braille_screen_input_privacy);
        view.set_sound_attributes_session_id_and_sounds(soundPool,
                MyInputMethodService.sound_id(this, soundPool, loaded_sounds, event.opening_sound, "opening"),
                MyInputMethodService.sound_id(this, soundPool, loaded_sounds, event.calibrated_sound, "calibrated"),
                MyInputMethodService.sound_id(this, soundPool, loaded_sounds, event.dot_assigned_sound, "dot_assigned"),
                MyInputMethodService.sound_id(this, soundPool, loaded_sounds, event.closing_sound, "closing"));
        // Initialised with the dot count from the event (8 selects the eight-dot order above),
        // after all settings are applied.
        view.init(event.braille_screen_input_type);

        // Covers the whole screen as an accessibility overlay, translucent so the view's alpha can
        // show what lies under it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        windowManager.addView(view, params);
        view.start();

        // The first view since the service started announces its message; later views do so only
        // when always_announce_welcome_message is set.
        if (!welcome_announced || event.always_announce_welcome_message) {
            welcome_announced = true;
            onMessageChange();
        }
    }

    void remove_view() {
        if (view != null) {
            // The view is shut down before it leaves the window, and the field is cleared so later
            // text and settings events are ignored until a new view is made.
            view.shutdown();
            windowManager.removeView(view);
            view = null;
        }
    }

    @Override
    public void onDotEvent(ACTION_TYPE type, int dot) {
        // Reposted unchanged for MyInputMethodService.onDotEvent, which tells dots, dot assignment
        // and gestures apart by the number.
        EventBus.getDefault().post(new DotEvent(dot, type));
    }

    @Override
    public void onMessageChange() {
        // Posts the view's current message for the keyboard to speak.
        EventBus.getDefault().post(new KeyboardAnnouncementMessage(view.getMessage()));
    }

    @Subscribe
    public void onSetBrailleScreenInputText(SetBrailleScreenInputText event) {
        if (view != null)
            view.set_text(event.text, event.cursor_position);
    }

    @Subscribe
    public void onSetBrailleScreenInputPrivacyScreen(SetBrailleScreenInputPrivacyScreen event) {
        if (view != null)
            view.set_privacy(event.enabled);
    }

    @Subscribe
    public void onSetBrailleScreenInputRotationLock(SetBrailleScreenInputRotationLock event) {
        if (view != null)
            view.set_rotation_lock(event.enabled);
    }

    @Subscribe
    public void onShowWelcomeMessage(ShowWelcomeMessage event) {
        if (view != null) {
            view.show_welcome_message(event.first_time);
            onMessageChange();
        }
    }

    @Subscribe
    public void onShutDownKeyboardEvent(ShutDownKeyboardEvent event) {
        remove_view();
    }
}
