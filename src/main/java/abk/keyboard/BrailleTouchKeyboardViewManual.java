/*
 * Lets the user place braille dots on the screen by tapping, then turns later touches into dot and
 * gesture events for onDotListener. A reset drag with reset_pointer_count fingers moves state to
 * PRE_ASSIGNMENT. Lifting the last finger moves it to ASSIGNING. Each later release drops a circle
 * until number_of_dot_to_assign are placed, and then state becomes ASSIGNMENT_COMPLETED. From then
 * on, presses send DOWN for the nearest circle, and releases go through translate_and_send_event,
 * which sends a swipe code or the dot's UP. Circles are saved to and reloaded from shared
 * preferences under a key built by get_type_name, and onDraw paints them with the current message.
 */
package abk.keyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Objects;

public class BrailleTouchKeyboardViewManual extends BrailleTouchKeyboardView {

    /**
     * Circles indexed by dot number minus one. init allocates this array, and the touch, drawing
     * and storage loops index it up to number_of_dot_to_assign, so the two sizes must match.
     */
    Circle[] circle_list;
    /**
     * Pointer count of the last release handled by translate_and_send_event. A lower count on the
     * next release marks it as a later finger of the same multi-finger release.
     */
    private int previous_release_pointer_count = 0;
    // Define our states
    State state = State.BEFORE_ASSIGNMENT;
    /**
     * Time in milliseconds of the latest press. The release branch subtracts it from the current
     * time to detect the long hold.
     */
    long press_time = 0;
    int RESET_HOLD_TIME = 2000;
    /**
     * Number of fingers for the reset drag and the minimum finger count for the long-hold 1002
     * release. It is also formatted into the welcome and completion messages.
     */
    int reset_pointer_count = 4;
    /**
     * Hold time in milliseconds: a release at least 10000 ms after the press, with enough fingers
     * down, sends code 1002.
     */
    int QUIT_HOLD_TIME = 10000;
    int number_of_dot_to_assign = 6;
    // Circle outer
    float circle_radius  = 20;
    /**
     * Count of circles placed so far. When it equals number_of_dot_to_assign, onTouchEvent starts
     * looking up the dot under each touch.
     */
    int current_dot_to_assign = 0;
    Paint paint_for_text = new Paint();
    Paint paint_for_circle = new Paint();
    Paint paint_for_circle_inner = new Paint();
    Paint paint_for_circle_inner_inner = new Paint();
    Paint paint_for_circle_inner_highlighted = new Paint();
    Paint paint_for_touchboard = new Paint();
    /**
     * Text that onDraw lays out near the top of the canvas, wrapped to the canvas width minus 100
     * px.
     */
    String text_to_draw_in_view = "";
    /**
     * The display's rotation is read by the swipe-angle rules, by store_circles and
     * load_stored_circles, and by onDraw.
     */
    WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    // Get screen orientation
    Display display = Objects.requireNonNull(window).getDefaultDisplay();
    TextPaint textPaint;
    float width, height, x, y, x_padding, y_padding;
    /**
     * Copy taken with MotionEvent.obtain on each press, because the system reuses the event passed
     * to onTouchEvent. It is the start event that release distances are measured from.
     */
    MotionEvent press_event;  // Stores the first touch
    private int press_dot;
    // save our apps data
    SharedPreferences preferences;
    SharedPreferences.Editor preferences_editor;
    /**
     * Number of move events since the last press or release. Both of those set it back to zero.
     */
    private int drag_event_count;
    /**
     * Minimum summed finger travel, in pixels, for a short swipe. set_gesture_drag_length sets it.
     */
    private int gesture_minimum_drag_length;
    /**
     * Move events required per pointer before a release counts as a swipe. set_gesture_sensitivity
     * sets it.
     */
    private int gesture_minimum_drag_event_count;

    protected View imeInputView;


    /**
     * Constructor
     *
     * @param context the context of the application
     */
    @SuppressLint({"CommitPrefEdits", "NewApi"})
    public BrailleTouchKeyboardViewManual(Context context) {
        // Default dot circle radius in pixels. Overlap checks and expand_circles compare against
        // it.
        super(context);
        // A View skips onDraw by default when it sets this flag, so it is cleared here to get the
        // circles and text painted.
        setWillNotDraw(false);
        paint_for_text.setTextAlign(Paint.Align.CENTER);
        paint_for_text.setFakeBoldText(true);
        paint_for_text.setAlpha(70);
        paint_for_circle.setColor(Color.BLACK);
        paint_for_circle.setStyle(Paint.Style.FILL);
        paint_for_circle.setAlpha(70);
        paint_for_circle_inner.setColor(Color.WHITE);
        paint_for_circle_inner.setStyle(Paint.Style.FILL);
        paint_for_circle_inner.setAlpha(70);
        paint_for_circle_inner_inner.setColor(Color.BLACK);
        paint_for_circle_inner_inner.setStyle(Paint.Style.FILL);
        paint_for_circle_inner_inner.setAlpha(70);
        paint_for_circle_inner_highlighted.setColor(Color.WHITE);
        paint_for_circle_inner_highlighted.setStyle(Paint.Style.FILL);
        paint_for_circle_inner_highlighted.setAlpha(70);
        paint_for_touchboard.setColor(Color.BLACK);
        paint_for_touchboard.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // Text size is 28 scaled by screen density. For example, a density of 2.0 gives 56 px.
        float fscale = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(fscale * 28.0f);
        textPaint.setColor(Color.GREEN);
        // A single editor is created here and reused. store_circles queues its values and calls
        // apply.
        preferences = getContext().getSharedPreferences("BrailleTocuch", Activity.MODE_PRIVATE);
        //Create the editor
        preferences_editor = preferences.edit();
        drag_event_count = 0;
        gesture_minimum_drag_length = 0;
        gesture_minimum_drag_event_count = 0;
    }

    @Override
    public void init(int dots_to_assign) {
        // The slots stay null until taps or load_stored_circles fill them.
        circle_list = new Circle[dots_to_assign];
        super.init(dots_to_assign);
    }

    @Override
    public View createImeInputViewInternal() {
        // The view is built on the first call and cached. API level P gets a plain View with
        // wrap-content window layout params, other levels get a FrameLayout, and both get a
        // minimum height of 1.
        if (imeInputView == null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                imeInputView = new View(getContext());
                imeInputView.setLayoutParams(new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT));
            } else {
                imeInputView = new FrameLayout(getContext());
            }
            imeInputView.setMinimumHeight(1);
        }
        return imeInputView;
    }

    @Override
    public void set_gesture_drag_length(int value) {
        // Adds 5 px to the setting. For example, a value of 10 requires more than 15 px of summed
        // travel.
        this.gesture_minimum_drag_length = value + 5;
    }

    @Override
    public void set_gesture_sensitivity(int progress) {
        // A higher progress needs fewer move events. Progress 1 needs 20 per pointer, and progress
        // 11 with two fingers needs 10 × 2 = 20 events.
        this.gesture_minimum_drag_event_count = 21 - progress;
    }

    @Override
    public void show_welcome_message(boolean from_shared_preference) {
        if (from_shared_preference) {
            // The flag picks one of two message strings, and both are formatted with
            // reset_pointer_count. The result is also copied into the inherited message field.
            text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_manual_welcome_message_first_time), reset_pointer_count);
        } else {
            text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_manual_welcome_message), reset_pointer_count);
        }
        message = text_to_draw_in_view;
    }

    /**
     * Resets the view to its initial state.
     */
    public void reset() {
        // Placed circles and circle_radius are left as they are. Only the state and the count
        // start over, so onDraw shows no circles.
        state = State.BEFORE_ASSIGNMENT;
        current_dot_to_assign = 0;
    }

    @Override
    public void refresh() {
        // The upper bound is capped at number_of_dot_to_assign, so a count above the array size
        // never indexes past the placed circles.
        for (int i = 0; i < Math.min(current_dot_to_assign, number_of_dot_to_assign); i++) {
            circle_list[i].highlight = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onSizeChanged(int new_width, int new_height, int old_width, int old_height) {
        // width and height feed the long-swipe threshold, the canvas background and the axis swap
        // in load_stored_circles. For example, a 1080×2340 portrait view gets x_padding 75.6 and
        // y_padding 93.6.
        width = new_width;
        height = new_height;
        if (new_width < new_height) {

            // Potrait mode
            x_padding = 7 * width / 100;
            y_padding = 4 * height / 100;
        } else {
            // Landscape mode
            x_padding = 4 * width / 100;
            y_padding = 7 * height / 100;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The action index selects the pointer going down or up, so x and y are the coordinates of
        // that finger rather than the first one.
        int index = motionEvent.getActionIndex();
        int pointer_count = motionEvent.getPointerCount();
        y = motionEvent.getY(index);
        x = motionEvent.getX(index);
        int dot_number = 0;
        // Dot lookup reads every slot of circle_list, so it runs only once all dots are placed.
        // Otherwise dot_number stays 0.
        if (current_dot_to_assign == number_of_dot_to_assign) {
            dot_number = get_over_which_dot(x, y, 100);
        }
        int action = motionEvent.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_HOVER_ENTER:
                this.press_time = System.currentTimeMillis();
                if (state == State.ASSIGNMENT_COMPLETED) {
                    // In this state dot_number is 1 or more, so highlighting index dot_number − 1
                    // stays in range.
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, dot_number);
                    circle_list[dot_number - 1].highlight = true;
                    invalidate();
                }
                this.drag_event_count = 0;

                this.press_dot = dot_number;
                // The previous copy is recycled before a new one is taken, so only one stored copy
                // is held at a time.
                if (this.press_event != null)
                    this.press_event.recycle();
                this.press_event = MotionEvent.obtain(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_HOVER_EXIT:
                // pointer_count on a pointer-up still includes the lifting finger. Four fingers
                // held for 10 s therefore trigger this branch, and translate_and_send_event is
                // skipped for that release.
                if (System.currentTimeMillis() - press_time >= QUIT_HOLD_TIME && pointer_count >= reset_pointer_count) {
                    // Long hold with enough fingers sends key 1002
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 1002);
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 1002);
                    press_time = System.currentTimeMillis();
                } else {
                    // If state is before assignment we do nothing since finger is already up
                    // If state is pre assignment then when first finger is released we change to state 2 of assignment
                    // If state in assignment state then we check if we have assigned the circle or not
                    switch (state) {
                        case PRE_ASSIGNMENT:
                            // Only the release of the last finger starts assignment, so fingers
                            // left over from the reset drag do not place a dot.
                            if (pointer_count == 1) {
                                state = State.ASSIGNING;
                                // And tell to press 1st Dot
                                text_to_draw_in_view = getContext().getString(R.string.braille_screen_input_manual_assignment_started_message);
                                show_messge(text_to_draw_in_view);
                                invalidate();
                            }
                            break;
                        case ASSIGNING:
                            // Now user is press the dot of braille
                            // Get the position of point pressed
                            if (current_dot_to_assign < number_of_dot_to_assign) {
                                // A new point is rejected when it lies closer than two radii to
                                // any placed centre. With the default radius of 20, a tap 30 px
                                // from dot 1 shows the overlap message.
                                boolean intersecting = false;
                                for (int i = 0; i < current_dot_to_assign; i++) {
                                    // Compare how close is the new point to previous point
                                    double distance = Math.abs(Math.sqrt(Math.abs(Math.pow(circle_list[i].x - x, 2) + Math.pow(circle_list[i].y - y, 2))));
                                    if (distance < circle_radius * 2) {
                                        intersecting = true;
                                    }
                                }
                                // Update the location of the i - 1th dot
                                if (!intersecting) {
                                    // The circle gets the current circle_radius. expand_circles
                                    // resizes it once every dot is placed.
                                    circle_list[current_dot_to_assign] = new Circle(x, y, circle_radius);

                                    // Keep track of which dots assigned
                                    current_dot_to_assign++;


                                    invalidate(); // Update the canvas with our circle
                                    vibrate(); // Make the phone vibrate to indicate that a circle was drawn

                                    // If all the dots are assigned
                                    if (current_dot_to_assign == number_of_dot_to_assign) {
                                        // Assignment completed successfully
                                        state = State.ASSIGNMENT_COMPLETED;
                                        // Code 12 is sent as a DOWN then UP pair to announce the
                                        // finished assignment. The circles are then grown to their
                                        // neighbour spacing before being saved.
                                        onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 12);
                                        onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 12);
                                        text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_manual_assignment_completed_message), reset_pointer_count);
                                        show_messge(text_to_draw_in_view);
                                        expand_circles();
                                        store_circles();

                                    } else {
                                        play_sound_dot_assigned();
                                        // Appends the number of the next dot to press. For
                                        // example, after two dots the message ends in 3.
                                        text_to_draw_in_view = getContext().getString(R.string.braille_screen_input_manual_assignment_press_dot_message) + (current_dot_to_assign + 1);
                                        show_messge(text_to_draw_in_view);
                                    }

                                } else {
                                    text_to_draw_in_view = getContext().getString(R.string.braille_screen_input_manual_assignment_overlap_message);
                                    show_messge(text_to_draw_in_view);
                                    vibrate();
                                }

                            }
                            break;
                        case ASSIGNMENT_COMPLETED:
                            break;
                    }
                    // Runs for every release the long hold did not take, in any state.
                    // translate_and_send_event itself decides whether a code is sent.
                    translate_and_send_event(state, drag_event_count, press_event, motionEvent, dot_number);
                }
                this.drag_event_count = 0;

                // When the last finger lifts, every slot up to number_of_dot_to_assign is
                // un-highlighted.
                if (pointer_count == 1) {
                    for (int i = 0; i < number_of_dot_to_assign; i++) {
                        circle_list[i].highlight = false;
                    }
                    invalidate();

                }
                // dot_number is the dot of the finger being lifted.
                if (pointer_count == 2 && dot_number > 0) {
                    circle_list[dot_number - 1].highlight = false;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                // A drag with reset_pointer_count fingers lasting more than 15 move events
                // restarts assignment from any state. It also resets the radius that later
                // placements use. The drag keeps re-applying this on each move while it continues.
                if (pointer_count == reset_pointer_count && drag_event_count > 15) {  // Wait for reseting the Assignment
                    circle_radius = 20;
                    current_dot_to_assign = 0;
                    state = State.PRE_ASSIGNMENT;
                    invalidate(); // Update the canvas with our default
                }
                drag_event_count++;
                break;
        }

        return true;
    }

    public void translate_and_send_event(State state, int drag_event_count, MotionEvent start_event, MotionEvent end_event, int dot_number) {
        // On the first release of a two-finger lift, pointer_count is 2 and previous is lower, so
        // the flag stays 0. The second release has 1 < 2 and is flagged, so only the first release
        // can trigger the long swipe.
        int pointer_count = end_event.getPointerCount();
        int is_on_multi_pointer_release = 0;
        if (this.previous_release_pointer_count > pointer_count) {
            is_on_multi_pointer_release = 1;
        }
        this.previous_release_pointer_count = pointer_count;
        // Check if it was dot keypress or gesture

        int distance_travelled_by_fingers = 0;
        // For each end pointer, adds its distance to the nearest start pointer, starting from a
        // 1000 px floor. For example, two fingers that each moved 300 px sum to 600.
        for (int i = 0; i < pointer_count; i++) {
            float current_x = end_event.getX(i);
            float current_y = end_event.getY(i);
            float min_distance = 1000;
            for (int j = 0; j < start_event.getPointerCount(); j++) {
                float previous_x = start_event.getX(j);
                float previous_y = start_event.getY(j);
                double distance = Math.sqrt(Math.pow(current_x - previous_x, 2) + Math.pow(current_y - previous_y, 2));
                if (distance < min_distance) {
                    min_distance = (float) distance;
                }
            }
            distance_travelled_by_fingers += min_distance;
        }

        System.out.println("\n\n###### Event Details ###### " +
                "\nDrag Event Count Req...: " + gesture_minimum_drag_event_count +
                "\nDrag Event Count Req*PC: " + gesture_minimum_drag_event_count * pointer_count +
                "\nDrag Event Count       : " + drag_event_count +
                "\nDrag Length Req...     : " + gesture_minimum_drag_length +
                "\nDrag Length            : " + distance_travelled_by_fingers);

        // A long swipe needs exactly two pointers, enough move events, and summed travel above
        // three quarters of the width (over 810 px for a width of 1080). The direction of the last
        // pointer's start-to-end movement picks the code: mostly rightward 1001, leftward 1002,
        // downward 1004, upward 1003, with y growing downward.
        if (drag_event_count >= gesture_minimum_drag_event_count * pointer_count && distance_travelled_by_fingers > 3 * this.width / 4 && is_on_multi_pointer_release == 0 && pointer_count == 2) {
            // Long two-finger swipe: direction of the last pointer picks the key
            int last_pointer_index = pointer_count - 1;
            float stageX = start_event.getX(last_pointer_index);
            float stageY = start_event.getY(last_pointer_index);
            float endX = end_event.getX(last_pointer_index);
            float endY = end_event.getY(last_pointer_index);
            int case_number;
            if (Math.abs(stageX - endX) > Math.abs(stageY - endY)) {
                if (stageX < endX) {
                    case_number = 1001;
                } else {
                    case_number = 1002;
                }
            } else {
                if (stageY < endY) {
                    case_number = 1004;
                } else {
                    case_number = 1003;
                }
            }
            System.out.println("CASE NUMBER = " + case_number + "  Distance = " + distance_travelled_by_fingers);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, case_number);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, case_number);
        } else if (drag_event_count >= gesture_minimum_drag_event_count * pointer_count && distance_travelled_by_fingers > gesture_minimum_drag_length && state == State.ASSIGNMENT_COMPLETED) {
            // Here let's check whether phone is in landscape mode or in potrait mode and invert the gesture according to it
            int orientation = this.display.getRotation();
            // Check last pointer direction
            int last_pointer_index = pointer_count - 1;
            float stageX = start_event.getX(last_pointer_index);
            float stageY = start_event.getY(last_pointer_index);
            float endX = end_event.getX(last_pointer_index);
            float endY = end_event.getY(last_pointer_index);

            // The angle is in screen coordinates, so an upward swipe gives about −90 degrees. With
            // rotation 0 that falls in the below −45 range and sets position_bit to true.
            double angle = Math.toDegrees(Math.atan2(endY - stageY, endX - stageX));

            boolean position_bit;
            if (((angle > 45 || angle < -135) && orientation != 0) || ((angle < -45 || angle > 135) && orientation == 0))
            {
                position_bit = true;
            } else {
                position_bit = false;
            }
            // Equivalent to an exclusive-or, so invert_gesture_direction flips the bit when it is
            // true.
            position_bit = !(invert_gesture_direction == position_bit);

            // Packs each finger's starting dot into one decimal digit, with the first pointer
            // highest. For example, two fingers starting on dots 3 and 5 give 3×100 + 5×10 = 350.
            int two_dot_priority = 0;
            for (int i = 0; i < pointer_count; i++) {
                float sX = start_event.getX(i);
                float sY = start_event.getY(i);
                int dot_pressed = get_over_which_dot(sX, sY, 100);
                two_dot_priority += dot_pressed * Math.pow(10, pointer_count - i);
            }

            // Put the higher dot number first
            if (two_dot_priority > 1000 && (two_dot_priority / 1000) < ((two_dot_priority % 1000) / 100)) {
                int two_dot_tens_place = two_dot_priority / 1000;
                int two_dot_ones_place = (two_dot_priority % 1000) / 100;
                System.out.println(two_dot_ones_place + " Exchanging with " + two_dot_tens_place);
                two_dot_priority = ((two_dot_tens_place * 100) + (two_dot_ones_place * 1000)) + (two_dot_priority % 100);
            }

            // The ones digit carries the direction: 0 when position_bit is true and 1 otherwise.
            // For example, 350 becomes 350 or 351.
            int case_number = two_dot_priority + (position_bit ? 0 : 1);
            System.out.println("CASE NUMBER = " + case_number);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, case_number);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, case_number);

        } else if (state == State.ASSIGNMENT_COMPLETED && dot_number > 0) {
            // The matching DOWN was sent on press, but this dot comes from where the finger was
            // released, so the two can differ. The release that places the last dot has no dot.
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, dot_number);
            store_circles();
        }
    }

    /**
     * Returns the 1-based number of the circle whose centre is closest to (x, y), with no distance
     * cutoff. On a tie the lower number wins because the comparison is strict.
     */
    public int get_over_which_dot(float x, float y,  int minimum_distance) {
        double min_distance_from_press_point = 10000;
        int dot_number = 0;
        for (int i = 0; i < number_of_dot_to_assign; i++) {
            double distance = Math.sqrt(Math.pow(circle_list[i].x-x, 2)+Math.pow(circle_list[i].y-y, 2));
            if (distance < min_distance_from_press_point) {
                min_distance_from_press_point = distance;
                dot_number = i+1;
            }
        }
        return dot_number;

    }

    /**
     * Each radius starts at circle_radius. The first pair it meets sets it to half their distance,
     * and later pairs only shrink it, so each circle ends at half the gap to its nearest
     * neighbour. For example, neighbours 200 and 120 px away leave a radius of 60.
     */
    public void expand_circles() {
        for (int i = 0; i < current_dot_to_assign; i++) {
            for (int j = i+1; j < current_dot_to_assign; j++) {
                double distance = Math.abs(Math.sqrt(Math.abs(Math.pow(circle_list[i].x - circle_list[j].x, 2) + Math.pow(circle_list[i].y - circle_list[j].y, 2))));
                if (circle_list[i].radius == circle_radius) {
                    circle_list[i].radius = (float) (distance / 2);
                } else if (circle_list[i].radius > (distance / 2) && circle_list[i].radius != circle_radius) {
                    circle_list[i].radius = (float) (distance / 2);
                }
                if (circle_list[j].radius == circle_radius) {
                    circle_list[j].radius = (float) (distance / 2);
                } else if (circle_list[j].radius > (distance / 2) && circle_list[j].radius != circle_radius) {
                    circle_list[j].radius = (float) (distance / 2);
                }
            }
        }
    }

    public String get_dots_order() {
        // Part of the preference key prefix. The value here is a fixed word.
        return "None";
    }

    String get_type_name() {
        // getClass gives the runtime class, so a subclass stores under its own keys. For six dots
        // here the prefix is "BrailleTouchKeyboardViewManual-6-None".
        return this.getClass().getSimpleName() + "-" + number_of_dot_to_assign + "-" + get_dots_order();
    }

    @Override
    public void set_number_of_dot_to_assign(int value) {
        // Only the count changes. circle_list keeps the size that init gave it.
        this.number_of_dot_to_assign = value;
    }

    /**
     * Writes the x, y and radius of each dot under the type prefix. Rotations 2 and 3 are folded
     * onto 0 and 1, so a device turned 180° shares the upright record.
     */
    public void store_circles() {
        String prefix_with_orientation = get_type_name();
        for (int i = 0; i < number_of_dot_to_assign; i++) {
            // For each orienation, store the X's and Y's separately
            preferences_editor.putFloat(prefix_with_orientation + "-dot-" + i + "-x", circle_list[i].x);
            preferences_editor.putFloat(prefix_with_orientation + "-dot-" + i + "-y", circle_list[i].y);
            preferences_editor.putFloat(prefix_with_orientation + "-dot-" + i + "-radius", circle_list[i].radius);
        }
        int currentRotation = display.getRotation();
        if (currentRotation >= 2)
            currentRotation -= 2;
        preferences_editor.putInt(prefix_with_orientation + "-previous_orientation", currentRotation);
        preferences_editor.apply();
    }

    /**
     * If the folded rotation matches the saved one, circles load as stored. Otherwise x becomes
     * height minus the stored x and the axes swap: with a height of 2000, a stored (300, 500)
     * becomes (500, 1700). With nothing saved, every value defaults to 0, so the radii are 0.
     */
    @Override
    public boolean load_stored_circles() {
        int currentRotation = this.display.getRotation();
        if (currentRotation >= 2)
            currentRotation -= 2;
        String prefix_with_orientation = get_type_name();
        if (currentRotation == this.preferences.getInt(prefix_with_orientation + "-previous_orientation", 0)) {
            for (int i = 0; i < number_of_dot_to_assign; i++) {
                // for each  orientatation, retriver the X's and Y's separately
                // Missing values default to 0
                float x = this.preferences.getFloat(prefix_with_orientation + "-dot-" + i + "-x", 0);
                float y = this.preferences.getFloat(prefix_with_orientation + "-dot-" + i + "-y", 0);
                float radius = this.preferences.getFloat(prefix_with_orientation + "-dot-" + i + "-radius", 0);

                circle_list[i] = new Circle(x, y, radius);
            }
        }
        else {
            // Stored in the other orientation: swap the axes
            for (int i = 0; i < number_of_dot_to_assign; i++){
                float x = this.height - this.preferences.getFloat(prefix_with_orientation + "-dot-" + i + "-x", 0);
                float y = this.preferences.getFloat(prefix_with_orientation + "-dot-" + i + "-y", 0);
                float radius = this.preferences.getFloat(prefix_with_orientation + "-dot-" + i + "-radius", 0);
                circle_list[i] = new Circle(y, x, radius);
            }
        }
        return true;
    }

    @Override
    public void set_welcome_message() {
        // A radius of 0 on dot 1 is what load_stored_circles returns when nothing was saved, and
        // it is taken to mean no layout exists yet.
        if (circle_list[0].radius == 0) {
            // No dots exists already so need to open in pre assignment mode.
            reset();
            show_welcome_message(false);
        } else {
            show_welcome_message(true);
            state = State.ASSIGNMENT_COMPLETED;
            play_sound_assigment_complete();
            // Marks every dot as placed so that touches resolve to dots right away.
            current_dot_to_assign = number_of_dot_to_assign;
        }
    }

    private float getTextHeight(String text, Paint paint) {
        Rect r = new Rect();
        // Measures the pixel bounds of the whole string with the given paint and returns their
        // height.
        paint.getTextBounds(text, 0, text.length(), r);
        return r.height();
    }

    @Override
    public void set_text(String result, int cursor_position) {
        invalidate();
        // Inserts a bar at the cursor, so "abc" with cursor 1 shows "a|bc". cursor_position must
        // lie between 0 and the length of result, or substring throws.
        text_to_draw_in_view = result.substring(0, cursor_position) + "|" + result.substring(cursor_position);
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In privacy mode nothing beyond the superclass drawing is painted.
        if (!privacy_mode) {
            int rotation = this.display.getRotation();
            canvas.drawRect(0, 0, width, height, paint_for_touchboard);
            canvas.save();
            // The combination of accelerometerRotation and display rotation turns the message by
            // 90°, −90° or 180°, or leaves it as is.
            if ((accelerometerRotation == 0 && rotation == 0) || (accelerometerRotation == 1 && rotation == 2))
                canvas.rotate(90);
            else if ((accelerometerRotation == 1 && rotation == 0) || (accelerometerRotation == 0 && rotation == 2)) {
                canvas.rotate(-90);
            } else if ((accelerometerRotation == 1 && rotation == 1) || (accelerometerRotation == 0 && rotation == 3)) {
                canvas.rotate(180);
            }
            Rect canvas_bounds = canvas.getClipBounds();
            int padding = 100;
            int top_bottom_padding = 100;
            int left_right_padding = 100;
            Layout mTextLayout = new StaticLayout(text_to_draw_in_view, textPaint, canvas_bounds.width() - padding, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
            float height = padding + getTextHeight(text_to_draw_in_view, textPaint) * mTextLayout.getLineCount();
            height = canvas_bounds.top + top_bottom_padding;
            // Moves the origin to 100 px in from the left and top of the clip bounds before the
            // layout draws there.
            canvas.translate(canvas_bounds.left + left_right_padding, height);
            mTextLayout.draw(canvas);
            canvas.restore();
            // Each circle is drawn as three discs at 100%, 90% and 85% of its radius. A
            // highlighted circle gets the white core and black label, and others get a black core
            // and white label.
            for (int i = 0; i < Math.min(current_dot_to_assign, number_of_dot_to_assign); i++) {
                canvas.drawCircle(circle_list[i].x, circle_list[i].y, circle_list[i].radius, paint_for_circle);
                canvas.drawCircle(circle_list[i].x, circle_list[i].y, circle_list[i].radius * 90 / 100, paint_for_circle_inner);
                if (circle_list[i].highlight) {
                    canvas.drawCircle(circle_list[i].x, circle_list[i].y, circle_list[i].radius * 85 / 100, paint_for_circle_inner_highlighted);
                    paint_for_text.setColor(Color.BLACK);
                } else {
                    canvas.drawCircle(circle_list[i].x, circle_list[i].y, circle_list[i].radius * 85 / 100, paint_for_circle_inner_inner);
                    paint_for_text.setColor(Color.WHITE);
                }
                // The label size is the radius, but at least 38 px.
                paint_for_text.setTextSize(Math.max(38, circle_list[i].radius));
                canvas.save();
                // Each label is turned around its own anchor by the same rules as the message,
                // shifted a third of the radius from the centre.
                if ((accelerometerRotation == 0 && rotation == 0) || (accelerometerRotation == 1 && rotation == 2)) {
                    canvas.rotate(90, circle_list[i].x - circle_list[i].radius / 3, circle_list[i].y);
                    canvas.drawText(String.valueOf(i + 1), circle_list[i].x - circle_list[i].radius / 3, circle_list[i].y, paint_for_text);
                } else if ((accelerometerRotation == 1 && rotation == 0) || (accelerometerRotation == 0 && rotation == 2)) {
                    canvas.rotate(-90, circle_list[i].x + circle_list[i].radius / 3, circle_list[i].y);
                    canvas.drawText(String.valueOf(i + 1), circle_list[i].x + circle_list[i].radius / 3, circle_list[i].y, paint_for_text);
                } else if ((accelerometerRotation == 1 && rotation == 1) || (accelerometerRotation == 0 && rotation == 3)) {
                    canvas.rotate(180, circle_list[i].x, circle_list[i].y - circle_list[i].radius / 3);
                    canvas.drawText(String.valueOf(i + 1), circle_list[i].x, circle_list[i].y - circle_list[i].radius / 3, paint_for_text);
                } else {
                    canvas.drawText(String.valueOf(i + 1), circle_list[i].x, circle_list[i].y + circle_list[i].radius / 3, paint_for_text);
                }
                canvas.restore();
            }
        }
    }

    @Override
    public void onPostureChanged(int posture, boolean flat, int rotation, boolean rotation_settings_are_autorotated) {

    }

    // Define our possible states
    enum State {
        /**
         * The order of the values follows the path that onTouchEvent moves through, from before
         * assignment to completed.
         */
        BEFORE_ASSIGNMENT, PRE_ASSIGNMENT, ASSIGNING, ASSIGNMENT_COMPLETED
    }

}
