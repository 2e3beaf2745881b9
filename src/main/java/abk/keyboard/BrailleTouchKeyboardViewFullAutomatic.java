/*
 * Drives a braille touch keyboard that lays its dot circles out in one row (flat, laptop-style
 * posture) or in two columns (upright, two-hand posture) and turns touches into dot, reset and
 * swipe events for onDotListener. Accelerometer readings go to onSensorChanged, which on a change
 * of tilt or detected hold side calls onPostureChanged; that sets actual_rotation and
 * flat_posture, then restores the saved circles (transformed to the current screen rotation) or
 * builds and saves defaults. onTouchEvent reports and highlights dots on press, re-places every
 * circle where the fingers are when reset_pointer_count fingers drag, and on release either sends
 * the hold code 1002 or calls translate_and_send_event to classify swipes. Preferences are keyed
 * by get_type_name() plus flat_posture, so store_circles and load_stored_circles must agree on
 * flat_posture and on the display rotation when they run.
 */
package abk.keyboard;

import android.content.Context;
import android.hardware.SensorEvent;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Comparator;

public class BrailleTouchKeyboardViewFullAutomatic extends BrailleTouchKeyboardViewAutomatic {

    /**
     * LAPTOP forces the flat layout and, with system auto-rotate off, hold side 0;
     * TWOHAND_SCREEN_OUTWARD forces the upright layout; AUTOMATIC takes both from the
     * accelerometer.
     */
    enum MODE{LAPTOP, TWOHAND_SCREEN_OUTWARD, AUTOMATIC}

    /**
     * Hold side, 0 or 1, combined with display.getRotation() (0 to 3) to pick the layout
     * direction, the sort order on reset and the flipping of swipe direction.
     */
    int actual_rotation;
    /**
     * Copy of the system auto-rotate setting, refreshed only by onPostureChanged while rotation is
     * not locked; when true, layouts and sorting follow screen rotation and ignore actual_rotation
     * in most branches.
     */
    private boolean device_rotation_enabled;
    /**
     * True for the single-row layout, false for two columns; it is also part of every preference
     * key, so the flat and upright layouts are saved separately.
     */
    private boolean flat_posture;
    private int previous_rotation;

    MODE mode = MODE.AUTOMATIC;

    /**
     * Orders circles from largest x to smallest; Arrays.sort on objects is stable, so circles with
     * equal x keep their relative order.
     */
    Comparator x_comparator_reverse = new Comparator<Circle>() {
        @Override
        public int compare(Circle a, Circle b) {
            if (a.x > b.x)
                return -1;
            if (a.x < b.x)
                return 1;
            return 0;
        }
    };

    /**
     * Orders circles from largest y to smallest, that is from the bottom of the screen up.
     */
    Comparator y_comparator_reverse = new Comparator<Circle>() {
        @Override
        public int compare(Circle a, Circle b) {
            if (a.y > b.y)
                return -1;
            if (a.y < b.y)
                return 1;
            return 0;
        }
    };

    /**
     * Pointer count at the previous release; a drop between two releases marks a later finger of
     * the same lift, so only the first release of a two-finger lift can count as a full-width
     * swipe.
     */
    private int previous_release_pointer_count = 0;

    /**
     * Minimum summed drag distance in pixels for a dot swipe; set_gesture_drag_length stores the
     * setting plus 5.
     */
    private int gesture_minimum_drag_length;
    /**
     * Minimum move events per pointer before a release counts as a swipe; set_gesture_sensitivity
     * stores 21 minus the sensitivity.
     */
    private int gesture_minimum_drag_event_count;

    private int press_dot;

    /**
     * Move events since the last down or up; used both to trigger a reset and to tell a swipe from
     * a tap.
     */
    private int drag_event_count;

    /**
     * With both thresholds at 0 any drag longer than 0 px qualifies until the setters run;
     * register_initial_posture_change makes the first sensor event after the view is measured
     * apply the posture even when rotation is locked.
     */
    public BrailleTouchKeyboardViewFullAutomatic(Context context) {
        super(context);
        setWillNotDraw(false);
        drag_event_count = 0;
        gesture_minimum_drag_length = 0;
        gesture_minimum_drag_event_count = 0;
        register_initial_posture_change = true;

    }

    public void set_mode(MODE mode) {
        this.mode = mode;
    }

    /**
     * Saves the current layout at the moment of locking, provided the view already has a width
     * above 10 px, so that load_stored_circles under the lock restores exactly this layout,
     * posture and hold side.
     */
    @Override
    public void set_rotation_lock(boolean rotation_lock) {
        if (rotation_lock && width > 10) {
            store_circles();
        }

        this.rotation_lock = rotation_lock;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Works on a copy so the normalisation below does not change the event's own array.
        float[] sensorValues = sensorEvent.values.clone();


        // Scales the reading to a unit vector; an all-zero reading divides 0 by 0, giving NaN,
        // which Math.round turns into a theta of 0 and therefore a flat reading.
        float magnitude = (float) Math.sqrt((sensorValues[0] * sensorValues[0]) + (sensorValues[1] * sensorValues[1]) + (sensorValues[2] * sensorValues[2]));
        sensorValues[0] /= magnitude; sensorValues[1] /= magnitude; sensorValues[2] /= magnitude;

        // Theta is the angle between the reading and the screen's z axis: about 0 lying face up,
        // 90 upright, 180 face down, so flat means within 45 degrees of lying either way. Example:
        // unit vector (0, 0.5, 0.87) gives acos(0.87) ≈ 30, which is flat.
        int theta = (int)Math.round(Math.toDegrees(Math.acos(sensorValues[2])));
        boolean theta_boolean_flat = !(theta >= 45 && theta <= 135);
        // In-plane direction of the reading in degrees, from -180 to 180; for example (0.71, 0.71,
        // 0) gives 45.
        int actual_value = (int)Math.round(Math.toDegrees(Math.atan2( sensorValues[0], sensorValues[1])));
        // Starts from the last known hold side, so a tilt too small to judge leaves it unchanged.
        int accelerometer_rotation_detected = this.accelerometerRotation;



        // Screen-outward mode needs more than 50 degrees of tilt, picks side 0 for a positive
        // in-plane angle and 1 otherwise, and never reports flat, so this mode cannot change
        // posture.
        if (mode == MODE.TWOHAND_SCREEN_OUTWARD) {
            if (theta > 50) {
                accelerometer_rotation_detected = actual_value > 0 ? 0 : 1;
            }
            theta_boolean_flat = false;
        } else {
            // Side 0 for angles strictly inside -45..45 or 45..135, side 1 for everything else,
            // including exactly 45, -45 and 135. Example: 90 gives 0, -90 gives 1, 180 gives 1.
            if (theta > 20) {
                accelerometer_rotation_detected = (actual_value < 45 && -45 < actual_value) || (45 < actual_value && actual_value < 135) ? 0 : 1;
            }
        }



        // Reacts only to a change in hold side or flatness, or once at start after the view is
        // wider than 10 px.
        if ((register_initial_posture_change && width > 10) || this.accelerometerRotation != accelerometer_rotation_detected || accelerometerFlat != theta_boolean_flat) {
            // Reads the system auto-rotate setting each time, treating a missing value as off.
            boolean device_rotation_enabled = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
            int device_orientation = display.getRotation();

            // Under rotation lock a change is only recorded, except for the initial one, which
            // still lays out the circles.
            if (!rotation_lock || (register_initial_posture_change && width > 10)) {
                onPostureChanged(accelerometer_rotation_detected, theta_boolean_flat, device_orientation, device_rotation_enabled);
            }

            // The initial pass happens once; cleared even when the call above was skipped.
            register_initial_posture_change = false;

            // Recording the new readings even while locked means unlocking later does not replay
            // changes made during the lock; only the next difference triggers.
            this.accelerometerFlat = theta_boolean_flat;
            this.accelerometerRotation = accelerometer_rotation_detected;
        }
    }

    @Override
    public void onPostureChanged(int accelerometer_rotation_detected, boolean theta_boolean_flat, int device_orientation, boolean device_rotation_enabled) {

        // While locked the hold side and auto-rotate copy stay as they were; load_stored_circles
        // then restores them from preferences.
        if (!rotation_lock) {
            this.device_rotation_enabled = device_rotation_enabled;

            if (device_rotation_enabled) {
                // With auto-rotate on the hold side follows the screen: rotations 2 and 3 give 0,
                // rotations 0 and 1 give 1.
                actual_rotation = device_orientation >= 2 ? 0 : 1;
            } else {
                if (mode == MODE.LAPTOP)
                    actual_rotation = 0;
                else
                    actual_rotation = accelerometer_rotation_detected;
            }
        }

        // The posture is fixed by LAPTOP and TWOHAND_SCREEN_OUTWARD and taken from the sensor only
        // in AUTOMATIC mode.
        if (mode == MODE.LAPTOP) {
            flat_posture = true;
        } else if (mode == MODE.TWOHAND_SCREEN_OUTWARD) {
            flat_posture = false;
        } else {
            flat_posture = theta_boolean_flat;
        }


        // Saved circles win; defaults are built only when nothing usable is stored for this
        // posture. Under rotation lock this call also overwrites flat_posture and actual_rotation
        // with the saved values.
        boolean circles_loaded = load_stored_circles();

        if (!circles_loaded) {
            store_circles_with_default_values(device_orientation);
        }

        expand_circles();

        invalidate();

        // Only AUTOMATIC and screen-outward modes set a message; the listener is told only while
        // the view is shown, and screen-outward mode stays silent in tutorial mode.
        if (mode == MODE.AUTOMATIC) {
            if (flat_posture) {
                message = getContext().getString(R.string.braille_screen_input_full_automatic_mode_changed_to_lap_top);
                // Hold side 0 appends the left-hand hint, side 1 the right-hand hint.
                if (actual_rotation == 0)
                    message = message.concat(" " + getContext().getString(R.string.braille_screen_input_lap_top_mode_info_for_the_user_on_left));
                else
                    message = message.concat(" " + getContext().getString(R.string.braille_screen_input_lap_top_mode_info_for_the_user_on_right));
            } else {
                message = getContext().getString(R.string.braille_screen_input_full_automatic_mode_changed_to_two_palm);
            }

            if (onMessageListener != null && isShown()) {
                onMessageListener.onMessageChange();
            }
        } else if (mode == MODE.TWOHAND_SCREEN_OUTWARD) {
            message = getContext().getString(R.string.braille_screen_input_two_hand_screen_outward_rotated);

            if (onMessageListener != null && isShown() && !MyInputMethodService.isTutorialMode) {
                onMessageListener.onMessageChange();
            }
        }
    }

    /**
     * Builds a default layout for the current posture, screen rotation and hold side, then marks
     * assignment complete and saves it. The flat layout is one row through the centre with
     * neighbouring dots about 1/1.4 inch apart (dpi divided by 1.4 gives pixels, e.g. 420 dpi
     * gives 300 px); the upright layout is two columns or rows at one and two thirds of the view.
     */
    private void store_circles_with_default_values(int device_orientation) {
        if (flat_posture) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            int y_adjacent_spacing = (int)(displayMetrics.ydpi / 1.4);
            int x_adjacent_spacing = (int)(displayMetrics.xdpi / 1.4);

            // With auto-rotate off, every pair of rotation 0 to 3 and hold side 0 or 1 matches
            // exactly one of the four branches; with auto-rotate on the first branch is used.
            if (device_rotation_enabled || (device_orientation == 1 && actual_rotation == 0) || (device_orientation == 3 && actual_rotation == 1)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    // The first half lies before the centre, the second after it, leaving a
                    // two-spacing gap at the centre. Example: 6 dots, width 2000, spacing 200
                    // gives x = 400, 600, 800, 1200, 1400, 1600.
                    if (i < number_of_dot_to_assign / 2) {
                        x = (int) ((this.width / 2) - (number_of_dot_to_assign / 2 - i) * x_adjacent_spacing);
                        y = (int) (this.height / 2) ;
                    } else {
                        x = (int) ((this.width / 2) + (i - number_of_dot_to_assign / 2 + 1) * x_adjacent_spacing);
                        y = (int) (this.height / 2);
                    }
                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            } else if ((device_orientation == 1 && actual_rotation == 1) || (device_orientation == 3 && actual_rotation == 0)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    if (i < number_of_dot_to_assign / 2) {
                        x = (int) ((this.width / 2) + (number_of_dot_to_assign / 2 - i) * y_adjacent_spacing);
                        y = (int) (this.height / 2);
                    } else {
                        x = (int) ((this.width / 2) - (i - number_of_dot_to_assign / 2 + 1) * y_adjacent_spacing);
                        y = (int) (this.height / 2);
                    }
                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            } else if ((device_orientation == 2 && actual_rotation == 0) || (device_orientation == 0 && actual_rotation == 1)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    if (i < number_of_dot_to_assign / 2) {
                        y = (int) ((this.height / 2) + (number_of_dot_to_assign / 2 - i) * y_adjacent_spacing);
                        x = (int) (this.width / 2) ;
                    } else {
                        y = (int) ((this.height / 2) - (i - number_of_dot_to_assign / 2 + 1) * y_adjacent_spacing);
                        x = (int) (this.width / 2);
                    }
                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            } else if ((device_orientation == 2 && actual_rotation == 1) || (device_orientation == 0 && actual_rotation == 0)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    if (i < number_of_dot_to_assign / 2) {
                        y = (int) ((this.height / 2) - (number_of_dot_to_assign / 2 - i) * y_adjacent_spacing);
                        x = (int) (this.width / 2);
                    } else {
                        y = (int) ((this.height / 2) + (i - number_of_dot_to_assign / 2 + 1) * y_adjacent_spacing);
                        x = (int) (this.width / 2);
                    }
                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            }

            // Character i of dots_order is the 1-based dot number the i-th placed circle becomes;
            // e.g. a '3' at position 0 moves circle 0 to slot 2. A repeated digit leaves a slot
            // null, and a non-digit throws NumberFormatException.
            Circle[] temp = new Circle[number_of_dot_to_assign];

            for (int i = 0; i < number_of_dot_to_assign; i++) {
                temp[Integer.valueOf(dots_order.substring(i, i + 1)) - 1] = circle_list[i];
            }

            circle_list = temp;
        } else {
            // Two columns: the first half at two thirds of the width, the rest at one third, each
            // spaced evenly over the height. Example: 6 dots, height 1200 gives y = 300, 600, 900
            // in each column.
            if (device_rotation_enabled || (device_orientation == 1 && actual_rotation == 0) || (device_orientation == 3 && actual_rotation == 1)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;
                    if (i < number_of_dot_to_assign / 2) {
                        x = (int) ((this.width) - (this.width) / 3);
                        y = (int) (this.height * (i + 1)) / (number_of_dot_to_assign / 2 + 1);
                    } else {
                        x = (int) ((this.width) - (this.width * 2) / 3);
                        y = (int) ((this.height * (i - number_of_dot_to_assign / 2 + 1)) / (number_of_dot_to_assign / 2 + 1));
                    }

                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            } else if ((device_orientation == 1 && actual_rotation == 1) || (device_orientation == 3 && actual_rotation == 0)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    if (i < number_of_dot_to_assign / 2) {
                        y = (int) ((this.height) - (this.height * (i + 1)) / (number_of_dot_to_assign / 2 + 1));
                        x = (int) (this.width / 3);
                    } else {
                        y = (int) ((this.height) - (this.height * (i - number_of_dot_to_assign / 2 + 1)) / (number_of_dot_to_assign / 2 + 1));
                        x = (int) (this.width * 2) / 3;
                    }

                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            } else if ((device_orientation == 2 && actual_rotation == 0) || (device_orientation == 0 && actual_rotation == 1)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    if (i < number_of_dot_to_assign / 2) {
                        x = (int) (this.width * (i + 1)) / (number_of_dot_to_assign / 2 + 1);
                        y = (int) ((this.height) - ((this.height) * 2) / 3);
                    } else {
                        x = (int) ((this.width * (i - number_of_dot_to_assign / 2 + 1)) / (number_of_dot_to_assign / 2 + 1));
                        y = (int) ((this.height) - (this.height) / 3);
                    }
                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            } else if ((device_orientation == 2 && actual_rotation == 1) || (device_orientation == 0 && actual_rotation == 0)) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    float x, y;

                    if (i < number_of_dot_to_assign / 2) {
                        x = (int) ((this.width) - (this.width * (i + 1)) / (number_of_dot_to_assign / 2 + 1));
                        y = (int) ((this.height) - (this.height) / 3);
                    } else {
                        x = (int) ((this.width) - (this.width * (i - number_of_dot_to_assign / 2 + 1)) / (number_of_dot_to_assign / 2 + 1));
                        y = (int) ((this.height) - ((this.height) * 2) / 3);
                    }
                    circle_list[i] = new Circle(x, y, circle_radius);
                }
            }


            // For 8 dots moves the fourth placed circle to index 6 and shifts indexes 4 to 6 down
            // one: [a0..a7] becomes [a0, a1, a2, a4, a5, a6, a3, a7].
            if (number_of_dot_to_assign == 8) {
                Circle temp = circle_list[3];

                for (int i = 3; i < 6; i++) {
                    circle_list[i] = circle_list[i + 1];
                }

                circle_list[6] = temp;
            }
        }

        // Leaves the keyboard ready to type and persists the layout so later posture changes can
        // restore it.
        current_dot_to_assign = number_of_dot_to_assign;
        state = State.ASSIGNMENT_COMPLETED;
        expand_circles();
        store_circles();
    }

    /**
     * Picks the welcome text by mode and first launch and fills in the number of fingers a reset
     * needs; message repeats it for the listener.
     */
    @Override
    public void show_welcome_message(boolean first_time) {
        if (mode == MODE.TWOHAND_SCREEN_OUTWARD) {
            if (first_time) {
                text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_two_hand_screen_outward_welcome_message_first_time), reset_pointer_count);
            } else {
                text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_two_hand_screen_outward_welcome_message), reset_pointer_count);
            }
        } else if (mode == MODE.LAPTOP) {
            if (first_time) {
                text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_lap_top_welcome_message_first_time), reset_pointer_count);
            } else {
                text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_lap_top_welcome_message), reset_pointer_count);
            }
        } else  {
            if (first_time) {
                text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_full_automatic_welcome_message_first_time), reset_pointer_count);
            } else {
                text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_full_automatic_welcome_message), reset_pointer_count);
            }
        }

        message = text_to_draw_in_view;
    }

    @Override
    public void set_number_of_dot_to_assign(int number_of_dot_to_assign) {
        // A reset needs as many fingers as there are dots.
        this.number_of_dot_to_assign = number_of_dot_to_assign;
        reset_pointer_count = number_of_dot_to_assign;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action index points at the pointer that just went down or up, so the dot lookup uses
        // that finger; for moves it is 0.
        int pointer_index = event.getActionIndex();
        int pointer_count = event.getPointerCount();

        y = event.getY(pointer_index);
        x = event.getX(pointer_index);

        // 0 stands for no dot; the lookup only runs once every dot has a circle.
        int over_which_dot = 0;

        if (current_dot_to_assign == number_of_dot_to_assign) {
            over_which_dot = get_over_which_dot(x, y, 100);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_HOVER_ENTER:
                press_time = System.currentTimeMillis();

                // Reports the dot under the new finger at once and highlights it; before
                // assignment is complete the press is only recorded.
                if (state == State.ASSIGNMENT_COMPLETED) {
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, over_which_dot);
                    circle_list[over_which_dot - 1].highlight = true;
                    invalidate();
                }

                drag_event_count = 0;
                // Returns the earlier copy to the pool before keeping a copy of this press, which
                // translate_and_send_event later measures drags against; each extra finger down
                // replaces it.
                if (press_event != null)
                    press_event.recycle();
                press_event = MotionEvent.obtain(event);
                press_dot = over_which_dot;
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                // A reset fires once exactly reset_pointer_count fingers are down and more move
                // events than dots have arrived; code 12 is sent as a down/up pair and every
                // circle is re-placed where a finger is.
                if (pointer_count == reset_pointer_count && drag_event_count > number_of_dot_to_assign) {
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 12);
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 12);

                    state = State.ASSIGNING;
                    current_dot_to_assign = 0;

                    circle_radius = 20;

                    for (int i = 0; i < pointer_count; i++) {
                        float x = event.getX(i);
                        float y = event.getY(i);

                        circle_list[current_dot_to_assign] = new Circle(x, y, circle_radius);
                        current_dot_to_assign++;
                    }


                    // The same orientation and hold-side rules as the default layout decide how
                    // the touches are ordered into dots.
                    int orientation = getDisplay().getRotation();

                    // Flat posture: touches are sorted along the row direction, then mapped to dot
                    // numbers through dots_order as in the default layout.
                    if (flat_posture) {
                        if ((device_rotation_enabled && orientation == 1) || (device_rotation_enabled && orientation == 3) || (!device_rotation_enabled && orientation == 1 && actual_rotation == 0) || (!device_rotation_enabled && orientation == 3 && actual_rotation == 1)) {
                            Arrays.sort(circle_list, x_comparator);
                        } else if ((!device_rotation_enabled && orientation == 0 && actual_rotation == 1) || (!device_rotation_enabled && orientation == 2 && actual_rotation == 0)) {
                            Arrays.sort(circle_list, y_comparator_reverse);

                        } else if ((device_rotation_enabled && orientation == 0) || (!device_rotation_enabled && orientation == 0 && actual_rotation == 0) || (!device_rotation_enabled && orientation == 2 && actual_rotation == 1)) {
                            Arrays.sort(circle_list, y_comparator);

                        } else if ((device_rotation_enabled && orientation == 2) || (!device_rotation_enabled && orientation == 1 && actual_rotation == 1) || (!device_rotation_enabled && orientation == 3 && actual_rotation == 0)) {
                            Arrays.sort(circle_list, x_comparator_reverse);
                        }

                        Circle[] temp = new Circle[number_of_dot_to_assign];

                        for (int i = 0; i < number_of_dot_to_assign; i++) {
                            temp[Integer.valueOf(dots_order.substring(i, i + 1)) - 1] = circle_list[i];
                        }

                        circle_list = temp;
                    } else {
                        // Sorted by x from right to left; split_pos counts touches right of the
                        // centre line, which form one column. Each column is then bubble-sorted
                        // top to bottom. Example: three touches right of centre give split_pos 3,
                        // indexes 0 to 2 and 3 to 5 each ordered by y. The split follows the
                        // screen half, not the count, so a 4-to-2 split gives columns of 4 and 2.
                        if (device_rotation_enabled || (orientation == 1 && actual_rotation == 0) || (orientation == 3 && actual_rotation == 1)) {
                            Arrays.sort(circle_list, x_comparator_reverse);
                            int split_pos = 0;

                            while (split_pos < number_of_dot_to_assign && circle_list[split_pos].x > ((float) width / 2))
                                split_pos++;

                            for (int k = 0; k <= split_pos; k++) {
                                for (int i = 1; i < split_pos; i++) {
                                    if (circle_list[i].y < circle_list[i - 1].y) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i - 1];
                                        circle_list[i - 1] = temp;
                                    }
                                }
                            }

                            for (int k = split_pos; k < number_of_dot_to_assign; k++) {
                                for (int i = split_pos; i < number_of_dot_to_assign - 1; i++) {
                                    if (circle_list[i].y > circle_list[i + 1].y) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i + 1];
                                        circle_list[i + 1] = temp;
                                    }
                                }
                            }
                        } else if ((orientation == 1 && actual_rotation == 1) || (orientation == 3 && actual_rotation == 0)) {
                            // Touches sorted with x_comparator; the column left of centre and the
                            // column right of it are each ordered bottom to top.
                            Arrays.sort(circle_list, x_comparator);
                            int split_pos = 0;

                            while (split_pos < number_of_dot_to_assign && circle_list[split_pos].x < ((float) width / 2))
                                split_pos++;

                            for (int k = 0; k <= split_pos; k++) {
                                for (int i = 1; i < split_pos; i++) {
                                    if (circle_list[i].y > circle_list[i - 1].y) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i - 1];
                                        circle_list[i - 1] = temp;
                                    }
                                }
                            }

                            for (int k = split_pos; k < number_of_dot_to_assign; k++) {
                                for (int i = split_pos; i < number_of_dot_to_assign - 1; i++) {
                                    if (circle_list[i].y < circle_list[i + 1].y) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i + 1];
                                        circle_list[i + 1] = temp;
                                    }
                                }
                            }
                        } else if ((orientation == 2 && actual_rotation == 0) || (orientation == 0 && actual_rotation == 1)) {
                            // Touches sorted with y_comparator; the upper half and the lower half
                            // are each ordered left to right.
                            Arrays.sort(circle_list, y_comparator);

                            int split_pos = 0;

                            while (split_pos < number_of_dot_to_assign && circle_list[split_pos].y < ((float) height / 2))
                                split_pos++;

                            for (int k = 0; k <= split_pos; k++) {
                                for (int i = 1; i < split_pos; i++) {
                                    if (circle_list[i].x < circle_list[i - 1].x) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i - 1];
                                        circle_list[i - 1] = temp;
                                    }
                                }
                            }

                            for (int k = split_pos; k < number_of_dot_to_assign; k++) {
                                for (int i = split_pos; i < number_of_dot_to_assign - 1; i++) {
                                    if (circle_list[i].x > circle_list[i + 1].x) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i + 1];
                                        circle_list[i + 1] = temp;
                                    }
                                }
                            }
                        } else if ((orientation == 2 && actual_rotation == 1) || (orientation == 0 && actual_rotation == 0)) {
                            // Sorted by y from bottom to top; the lower half and the upper half
                            // are each ordered right to left.
                            Arrays.sort(circle_list, y_comparator_reverse);

                            int split_pos = 0;

                            while (split_pos < number_of_dot_to_assign && circle_list[split_pos].y > ((float) height / 2))
                                split_pos++;

                            for (int k = 0; k <= split_pos; k++) {
                                for (int i = 1; i < split_pos; i++) {
                                    if (circle_list[i].x > circle_list[i - 1].x) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i - 1];
                                        circle_list[i - 1] = temp;
                                    }
                                }
                            }

                            for (int k = split_pos; k < number_of_dot_to_assign; k++) {
                                for (int i = split_pos; i < number_of_dot_to_assign - 1; i++) {
                                    if (circle_list[i].x < circle_list[i + 1].x) {
                                        Circle temp = circle_list[i];
                                        circle_list[i] = circle_list[i + 1];
                                        circle_list[i + 1] = temp;
                                    }
                                }
                            }
                        }

                        // Same 8-dot reordering as the default layout.
                        if (number_of_dot_to_assign == 8) {
                            Circle temp = circle_list[3];

                            for (int i = 3; i < 6; i++) {
                                circle_list[i] = circle_list[i + 1];
                            }

                            circle_list[6] = temp;
                        }
                    }

                    // The new layout is saved at once, but the state stays ASSIGNING until the
                    // last finger lifts.
                    expand_circles();
                    store_circles();
                    invalidate();
                }

                drag_event_count++;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_HOVER_EXIT:
                // Lifting a finger while at least reset_pointer_count are down, after holding for
                // QUIT_HOLD_TIME since the last press, sends code 1002 instead of a dot.
                if (pointer_count >= reset_pointer_count && System.currentTimeMillis() - press_time >= QUIT_HOLD_TIME) {
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 1002);
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 1002);
                    press_time = System.currentTimeMillis();
                } else {
                    // Assignment ends, with its sound, when the last finger of the reset gesture
                    // leaves.
                    if (state == State.ASSIGNING) {
                        if (pointer_count == 1) {
                            state = State.ASSIGNMENT_COMPLETED;
                            play_sound_assigment_complete();
                        }
                    }

                    translate_and_send_event(state, drag_event_count, press_event, event, over_which_dot);
                }

                // Counting restarts at each release, so a later swipe is measured only from the
                // last down or up.
                drag_event_count = 0;


                // Clear all the highlighted dots
                if (pointer_count == 1) {
                    for (int i = 0; i < number_of_dot_to_assign; i++) {
                        circle_list[i].highlight = false;
                    }
                    invalidate();
                }

                // Clear just one highlighted
                if (pointer_count == 2 && over_which_dot > 0) {
                    circle_list[over_which_dot - 1].highlight = false;
                    invalidate();
                }

                break;
            default:
                break;
        }

        // Every event is consumed.
        return true;
    }

    @Override
    public void set_gesture_drag_length(int length) {
        // The added 5 px keeps a setting of 0 from accepting any tiny drag.
        this.gesture_minimum_drag_length = length+5;
    }

    @Override
    public void set_gesture_sensitivity(int sensitivity) {
        // Sensitivity 20 needs 1 move event per finger, 1 needs 20; e.g. 16 gives 5, so a
        // two-finger swipe needs 10 move events.
        this.gesture_minimum_drag_event_count = 21 - sensitivity;
    }

    @Override
    public void translate_and_send_event(State state, int drag_event_count, MotionEvent press_event, MotionEvent event, int release_dot) {
        int pointer_count = event.getPointerCount();

        // check if a key is released
        boolean is_key_released = previous_release_pointer_count > pointer_count;
        previous_release_pointer_count = pointer_count;

        // check drag distance of pointers
        int drag_distance = 0;

        // Each current finger is matched to its nearest press position, starting from a cap of
        // 1000 px, and the distances are summed and truncated to whole pixels. Example: two
        // fingers each 300 px from their press points give 600.
        for (int i = 0; i < pointer_count; i++) {
            float x = event.getX(i);
            float y = event.getY(i);

            float min_distance = 1000;

            for (int j = 0; j < press_event.getPointerCount(); j++) {
                float p_x = press_event.getX(j);
                float p_y = press_event.getY(j);

                double distance = Math.sqrt(Math.pow((x - p_x), 2) + Math.pow((y - p_y), 2));

                if (distance < min_distance) {
                    min_distance = (float) distance;
                }
            }

            drag_distance += min_distance;
        }

        // A two-finger swipe across more than three quarters of the width, on the first release of
        // the lift: a mostly horizontal move sends 1001 to the right or 1002 to the left, a
        // vertical one 1004 downward or 1003 upward. Example: press (100, 500), release (700, 520)
        // gives 1001.
        if (drag_event_count >= (gesture_minimum_drag_event_count * pointer_count) && drag_distance > (float)(width * 3) / 4 && !is_key_released && pointer_count == 2) {
            int case_number;
            float x_p = press_event.getX(pointer_count - 1);
            float y_p = press_event.getY(pointer_count - 1);
            float x_r = event.getX(pointer_count - 1);
            float y_r = event.getY(pointer_count - 1);

            if (Math.abs(x_p - x_r) > Math.abs(y_p - y_r)) {
                case_number = x_p < x_r ? 1001 : 1002;
            } else {
                case_number = y_p < y_r ? 1004 : 1003;
            }

            System.out.println("CASE NUMBER = " + case_number + "  Distance = " + drag_distance);

            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, case_number);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, case_number);


        } else if (drag_event_count >= (gesture_minimum_drag_event_count * pointer_count) && drag_distance > (gesture_minimum_drag_length) && state == State.ASSIGNMENT_COMPLETED) {
            int orientation = display.getRotation();

            float x_p = press_event.getX(pointer_count - 1);
            float y_p = press_event.getY(pointer_count - 1);
            float x_r = event.getX(pointer_count - 1);
            float y_r = event.getY(pointer_count - 1);

            boolean left_right_screen = false;

            // Flat posture: the angle uses screen coordinates, where y grows downward, so 90 means
            // straight down. In rotations 1 and 3, angles above 45 or below -135 count as one
            // direction; in 0 and 2, angles below -45 or above 135 do. Example: rotation 1, a drag
            // straight down gives 90, so true.
            if (flat_posture) {
                double angle = Math.toDegrees(Math.atan2(y_r - y_p, x_r - x_p));

                if (((angle > 45 || angle < -135) && orientation != 0 && orientation != 2) || ((angle < -45 || angle > 135) && (orientation == 0 || orientation == 2))) {
                    left_right_screen = true;
                }
            } else {
                // Upright posture: the travel is upward movement in rotations 0 and 2, leftward
                // movement in 1 and 3, and a travel no longer than the minimum drag length counts
                // as the other direction. Example: minimum 25, 100 px upward gives false.
                int distance_travelled = 0;

                if (orientation == 0 || orientation == 2)
                    distance_travelled = (int) (y_p - y_r);
                else if (orientation == 1 || orientation == 3)
                    distance_travelled = (int) (x_p - x_r);

                left_right_screen = distance_travelled <= gesture_minimum_drag_length;
            }

            boolean left_right_physical = false;

            // For these rotation and hold-side pairs the screen direction is flipped so that it
            // refers to the physical side of the device.
            if (orientation == 0 && actual_rotation == 1 || (orientation == 1 && actual_rotation == 1))
                left_right_physical = !left_right_screen;
            else if (orientation == 3 && actual_rotation == 0 || (orientation == 2 && actual_rotation == 0 && !device_rotation_enabled))
                left_right_physical = !left_right_screen;
            else
                left_right_physical = left_right_screen;

            // The user's inversion setting flips the result once more.
            boolean physical_case_decider = invert_gesture_direction != left_right_physical;

            int pressed_dots = 0;

            // build the number of the dots under the press positions
            for (int i = 0; i < pointer_count; i++) {
                float x = press_event.getX(i);
                float y = press_event.getY(i);
                int dot = get_over_which_dot(x, y, 100);
                pressed_dots += dot * Math.pow(10, pointer_count - i);
            }

            // Put the larger of the two leading dots first
            if (pressed_dots > 1000) {
                int first = pressed_dots / 1000;
                int second = (pressed_dots % 1000) / 100;

                if (first < second) {
                    System.out.println(second + " Exchanging with " + first);
                    pressed_dots = (first * 100 + second * 1000) + pressed_dots % 100;
                }
            }

            // The units digit carries the direction: 0 when physical_case_decider is true, 1
            // otherwise, e.g. 350 becomes 351.
            pressed_dots += physical_case_decider ? 0 : 1;

            System.out.println("CASE NUMBER = " + pressed_dots);

            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, pressed_dots);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, pressed_dots);

        } else {
            // Not a swipe: a normal release reports the dot under the lifted finger, but only once
            // assignment is complete.
            if (state == State.ASSIGNMENT_COMPLETED) {
                onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, release_dot);
            }
        }
    }

    @Override
    public void store_circles() {
        // Keys join the type name, the posture boolean as "true" or "false" and the field, e.g.
        // type_name + "true-dot-0-x"; the hold side and display rotation are saved with the
        // circles so load_stored_circles can rotate them later.
        String type_name = get_type_name();

        int orientation = display.getRotation();

        for (int i = 0; i < number_of_dot_to_assign; i++) {
            preferences_editor.putFloat(type_name + flat_posture + "-dot-" + i + "-x", circle_list[i].x);
            preferences_editor.putFloat(type_name + flat_posture + "-dot-" + i + "-y", circle_list[i].y);
            preferences_editor.putFloat(type_name + flat_posture + "-dot-" + i + "-radius", circle_list[i].radius);
        }

        preferences_editor.putInt(type_name + flat_posture + "-previous_actual_rotation", actual_rotation);
        preferences_editor.putInt(type_name + flat_posture + "-previous_device_orientation", orientation);
        // The last posture is stored without the posture in its key, so it can be read before the
        // posture is known.
        preferences_editor.putBoolean(type_name + "-previous_flat_posture", flat_posture);

        // apply() queues the write to disk in the background and updates the in-memory values at
        // once.
        preferences_editor.apply();
    }

    @Override
    public boolean load_stored_circles() {
        float x, y, radius;
        boolean stored_flat_posture = flat_posture;

        String type_name = get_type_name();
        int orientation = display.getRotation();

        int previous_orientation;
        int previous_actual_rotation;

        // Under rotation lock the saved posture, hold side and rotation are adopted, so the
        // comparison below finds no change and the layout loads unchanged.
        if (rotation_lock) {
            stored_flat_posture = preferences.getBoolean(type_name + "-previous_flat_posture", false);
            flat_posture = stored_flat_posture;

            previous_orientation = preferences.getInt(type_name + stored_flat_posture + "-previous_device_orientation", 0);
            previous_actual_rotation = preferences.getInt(type_name + stored_flat_posture + "-previous_actual_rotation", 0);

            actual_rotation = previous_actual_rotation;
            orientation = previous_orientation;
        } else {
            previous_orientation = preferences.getInt(type_name + stored_flat_posture + "-previous_device_orientation", 0);
            previous_actual_rotation = preferences.getInt(type_name + stored_flat_posture + "-previous_actual_rotation", 0);
        }

        // orientation_difference is the saved rotation minus the current one, from -3 to 3.
        if ((previous_actual_rotation != actual_rotation || previous_orientation != orientation)) {
            int orientation_difference = previous_orientation - orientation;

            // A half-turn of the screen together with a change of hold side cancels out, so the
            // saved positions are copied as they are.
            if (Math.abs(orientation_difference) == 2 && previous_actual_rotation != actual_rotation) {
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    x = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-x", 0);
                    y = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-y", 0);
                    radius = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-radius", 0);
                    circle_list[i] = new Circle(x, y, radius);
                }
            } else if ((previous_actual_rotation != actual_rotation && previous_orientation == orientation) || (Math.abs(orientation_difference) == 2 && previous_actual_rotation == actual_rotation)) {
                // rotated by 180 degrees
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    y = height - preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-y", 0);
                    x = width - preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-x", 0);
                    radius = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-radius", 0);
                    circle_list[i] = new Circle(x, y, radius);
                }
            } else if ((Math.abs(orientation_difference) != 3 && previous_orientation < orientation && previous_actual_rotation != actual_rotation)
                    || (Math.abs(orientation_difference) != 3 && previous_orientation > orientation && previous_actual_rotation == actual_rotation)
                    || (Math.abs(orientation_difference) == 3 && previous_actual_rotation != actual_rotation)) {
                // rotated by 90 degrees one way
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    y = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-x", 0);
                    x = width - preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-y", 0);
                    radius = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-radius", 0);
                    circle_list[i] = new Circle(x, y, radius);
                }
            } else {
                // rotated by 90 degrees the other way
                for (int i = 0; i < number_of_dot_to_assign; i++) {
                    y = height - preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-x", 0);
                    x = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-y", 0);
                    radius = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-radius", 0);
                    circle_list[i] = new Circle(x, y, radius);
                }
            }
        } else {
            // Nothing changed since saving, so the positions are loaded as they are; missing keys
            // read as 0.
            for (int i = 0; i < number_of_dot_to_assign; i++) {
                x = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-x", 0);
                y = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-y", 0);
                radius = preferences.getFloat(type_name + stored_flat_posture + "-dot-" + i + "-radius", 0);
                circle_list[i] = new Circle(x, y, radius);
            }
        }

        // Missing keys read as 0, which after the transforms above leaves the first circle at x 0
        // or x equal to the width, so either value is taken as no saved layout. On success
        // assignment is marked complete; on failure the caller builds defaults.
        if (circle_list[0] != null && circle_list[0].x != 0 && circle_list[0].x != width) {
            state = State.ASSIGNMENT_COMPLETED;
            current_dot_to_assign = number_of_dot_to_assign;
            return true;
        }

        return false;
    }

}
