/*
 * Holds every braille screen input setting in one object: type, one-hand mode, rotation lock,
 * gesture sensitivity, drag length and direction inversion, transparency, privacy, welcome
 * announcement and four sound choices. The constructor copies each argument to the public field of
 * the same name, so arguments must keep the declared order.
 */
package abk.keyboard;

public class SetBrailleScreenInputEvent {
    public String type;
    public boolean one_hand_mode;
    public int braille_screen_input_type;
    public boolean rotation_lock;
    public int gesture_sensitivity;
    public int gesture_drag_length;
    public boolean invert_gesture_direction;
    public float transparency;
    public boolean braille_screen_input_privacy;
    public boolean always_announce_welcome_message;
    public int opening_sound;
    public int calibrated_sound;
    public int dot_assigned_sound;
    public int closing_sound;

    public SetBrailleScreenInputEvent(String type, boolean one_hand_mode, int braille_screen_input_type, boolean rotation_lock, int gesture_sensitivity, int gesture_drag_length, boolean invert_gesture_direction, float transparency, boolean braille_screen_input_privacy, boolean always_announce_welcome_message, int opening_sound, int calibrated_sound, int dot_assigned_sound, int closing_sound) {
        this.type = type;
        this.one_hand_mode = one_hand_mode;
        this.braille_screen_input_type = braille_screen_input_type;
        this.rotation_lock = rotation_lock;
        this.gesture_sensitivity = gesture_sensitivity;
        this.gesture_drag_length = gesture_drag_length;
        this.invert_gesture_direction = invert_gesture_direction;
        this.transparency = transparency;
        this.braille_screen_input_privacy = braille_screen_input_privacy;
        this.always_announce_welcome_message = always_announce_welcome_message;
        this.opening_sound = opening_sound;
        this.calibrated_sound = calibrated_sound;
        this.dot_assigned_sound = dot_assigned_sound;
        this.closing_sound = closing_sound;
    }
}
