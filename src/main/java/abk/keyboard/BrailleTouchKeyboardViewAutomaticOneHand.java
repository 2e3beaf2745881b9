/*
 * Turns raw touches on the braille input surface into numbered dot events for onDotListener. A
 * drag with as many fingers as there are dots places the dot circles where the fingers rest, and
 * lifting the last finger ends assignment. After that, each press reports the dot under it, and
 * translate_and_send_event sorts each release into a two-finger coordinate swipe, a dot gesture or
 * a plain dot release. onTouchEvent shares press_event, drag_event_count and circle_list with
 * those methods, and onDraw paints the circles and the centred message from the same state.
 */
package abk.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.MotionEvent;

import java.util.Arrays;

public class BrailleTouchKeyboardViewAutomaticOneHand extends BrailleTouchKeyboardViewAutomatic {

    /**
     * Counts move events since the last press or release; both the reset drag and the gesture
     * thresholds read it.
     */
    private int drag_event_count;

    /**
     * Move events needed per finger before a release counts as a gesture.
     */
    private int gesture_minimum_drag_event_count;
    /**
     * Minimum summed finger travel, in pixels, for a dot gesture.
     */
    private int gesture_minimum_drag_length;
    private int press_dot;
    /**
     * Pointer count of the previous release, used to spot a release with fewer fingers than the
     * one before.
     */
    private int previous_release_pointer_count = 0;

    /**
     * When true, dot numbers in gesture commands and circle labels are shifted up by
     * number_of_dot_to_assign.
     */
    private boolean one_hand_position;

    public BrailleTouchKeyboardViewAutomaticOneHand(Context context) {
        super(context);
        // Lets onDraw run even if the view would otherwise skip drawing.
        setWillNotDraw(false);
    }

    @Override
    public void show_welcome_message(boolean first_time) {
        if (first_time) {
            // The finger count appears twice in the message, and QUIT_HOLD_TIME is compared with
            // millisecond differences in onTouchEvent, so dividing by 1000 gives seconds.
            text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_lap_top_welcome_message_first_time), reset_pointer_count, reset_pointer_count, QUIT_HOLD_TIME / 1000);
        } else {
            text_to_draw_in_view = String.format(getContext().getString(R.string.braille_screen_input_lap_top_welcome_message), reset_pointer_count, reset_pointer_count, QUIT_HOLD_TIME / 1000);
        }
        message = text_to_draw_in_view;
    }

    @Override
    public void set_number_of_dot_to_assign(int number_of_dot_to_assign) {
        this.number_of_dot_to_assign = number_of_dot_to_assign;
        // The reset drag needs exactly as many fingers as there are dots, so both counts follow
        // the same value.
        this.reset_pointer_count = number_of_dot_to_assign;
    }

    @Override
    public void set_one_hand_position(boolean one_hand_position) {
        this.one_hand_position = one_hand_position;
        System.out.println("One hand position      : " + one_hand_position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointer_index = event.getActionIndex();
        int pointer_count = event.getPointerCount();
        // Stays 0 until every circle is placed, because get_over_which_dot reads all
        // number_of_dot_to_assign entries of circle_list.
        int over_which_dot = 0;
        y = event.getY(pointer_index);
        x = event.getX(pointer_index);
        // Get a number of a dot that is currently touched by the user
        if (current_dot_to_assign == number_of_dot_to_assign) {
            over_which_dot = get_over_which_dot(x, y, 100);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Start of the hold that the quit check on release measures.
                press_time = System.currentTimeMillis();
                // Once assignment is complete, send the DOWN event and highlight the touched dot
                if (state == State.ASSIGNMENT_COMPLETED) {
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, over_which_dot);
                    if (over_which_dot != 0) {
                        circle_list[over_which_dot - 1].highlight = true;
                        invalidate();
                    }
                }
                drag_event_count = 0;
                // The framework reuses the MotionEvent it passes in, so a private copy is kept and
                // the previous copy is returned to the pool first; a later finger landing replaces
                // it, so it holds every pointer down at that moment.
                if (press_event != null)
                    press_event.recycle();
                press_event = MotionEvent.obtain(event);
                press_dot = over_which_dot;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // If the user has reached the quit condition then just send the quit action
                if (System.currentTimeMillis() - press_time >= QUIT_HOLD_TIME && pointer_count >= reset_pointer_count) {
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 1002);
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 1002);
                    press_time = System.currentTimeMillis();
                } else {
                    // On up events the pointer count still includes the finger that is leaving, so
                    // a count of 1 means the last finger has lifted and assignment is over.
                    if (state == State.ASSIGNING && pointer_count == 1) {
                        state = State.ASSIGNMENT_COMPLETED;
                        play_sound_assigment_complete();
                    }
                    // Receives the state just updated, so the release that ends assignment is
                    // already treated as completed.
                    translate_and_send_event(state, drag_event_count, press_event, event, over_which_dot);
                }
                drag_event_count = 0;
                // Highlights stay on until the last finger leaves.
                if (pointer_count == 1) {
                    for (int i = 0; i < number_of_dot_to_assign; i++) {
                        circle_list[i].highlight = false;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                // More than 10 moves with exactly the reset finger count rebuilds the layout from
                // the current finger positions and sends 12.
                if (pointer_count == reset_pointer_count && drag_event_count > 10) {
                    // Reset Keyboard
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 12);
                    onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 12);
                    state = State.ASSIGNING;
                    current_dot_to_assign = 0;
                    circle_radius = 20;
                    // pointer_count equals number_of_dot_to_assign here, so the loop fills every
                    // slot of the new array.
                    circle_list = new Circle[number_of_dot_to_assign];
                    for (int i = 0; i < pointer_count; i++) {
                        float x = event.getX(i);
                        float y = event.getY(i);
                        circle_list[current_dot_to_assign] = new Circle(x, y, circle_radius);
                        current_dot_to_assign++;
                    }
                    // After sorting with x_comparator, sorted circle i goes to the slot named by
                    // digit i of dots_order; if that digit were 3, it would become dot 3.
                    // dots_order needs at least number_of_dot_to_assign single-digit entries.
                    Arrays.sort(circle_list, x_comparator);
                    Circle[] temp_circle_list = new Circle[number_of_dot_to_assign];
                    for (int i = 0; i < number_of_dot_to_assign; i++) {
                        temp_circle_list[Integer.valueOf(dots_order.substring(i, (i + 1))) - 1] = circle_list[i];
                    }
                    circle_list = temp_circle_list;
                    expand_circles();
                    invalidate();
                }
                drag_event_count++;
                break;
            default:
                return true;
        }
        return true;
    }

    @Override
    public void set_gesture_drag_length(int gesture_minimum_drag_length) {
        // Adds a 5 pixel margin to the configured length.
        this.gesture_minimum_drag_length = gesture_minimum_drag_length + 5;
    }

    @Override
    public void set_gesture_sensitivity(int gesture_sensitivity) {
        // Higher sensitivity needs fewer moves: sensitivity 15 gives 6 per finger, so a two-finger
        // release needs 12.
        this.gesture_minimum_drag_event_count = 21 - gesture_sensitivity;
    }

    @Override
    public void translate_and_send_event(State current_state, int drag_event_count, MotionEvent press_event, MotionEvent release_event, int release_dot) {
        int pointer_count = release_event.getPointerCount();
        boolean low_pointer_count = false;
        // Set when fingers lift one by one: a release with 2 pointers followed by one with 1 flags
        // the second.
        if (previous_release_pointer_count > pointer_count) {
            low_pointer_count = true;
        }
        previous_release_pointer_count = pointer_count;
        int pointer_distance = 0;
        // Sums, over the releasing pointers, each one's distance to the nearest pressed pointer;
        // each term is at most 1000, and the compound add truncates it to int.
        for (int i = 0; i < pointer_count; i++) {
            float x = release_event.getX(i);
            float y = release_event.getY(i);
            float min = 1000;
            // Distance to the nearest press pointer
            for (int j = 0; j < press_event.getPointerCount(); j++) {
                float x2 = press_event.getX(j);
                float y2 = press_event.getY(j);
                double dist = Math.sqrt(Math.pow((x - x2), 2) + Math.pow((y - y2), 2));
                if (dist < min)
                    min = (float) dist;
            }
            pointer_distance += min;
        }

        System.out.println("\n\n###### Event Details ###### " +
                "\nDrag Event Count Req...: " + gesture_minimum_drag_event_count +
                "\nDrag Event Count Req*PC: " + (gesture_minimum_drag_event_count * pointer_count) +
                "\nDrag Event Count       : " + drag_event_count +
                "\nDrag Length Req...     : " + gesture_minimum_drag_length +
                "\nDrag Length            : " + (pointer_distance));

        // A long two-finger swipe with both fingers counted, travelling over three quarters of the
        // width, becomes a coordinate command from the second pointer's movement.
        if (drag_event_count >= gesture_minimum_drag_event_count * pointer_count && pointer_distance > width * 3.0F / 4.0F && !low_pointer_count && pointer_count == 2) {
            // COORDINATE event
            int last_pointer_index = pointer_count - 1;
            float press_event_x = press_event.getX(last_pointer_index);
            float press_event_y = press_event.getY(last_pointer_index);
            float release_event_x = release_event.getX(last_pointer_index);
            float release_event_y = release_event.getY(last_pointer_index);
            int action;
            // Screen y grows downward, and a tie goes to up/down. Press (100,500) to release
            // (700,520) gives dx 600 over dy 20, moving right, so 1001.
            if (Math.abs(press_event_x - release_event_x) > Math.abs(press_event_y - release_event_y)) {
                // Left/Right
                if (press_event_x < release_event_x) {
                    // RIGHT
                    action = 1001;
                } else {
                    // LEFT
                    action = 1002;
                }
            } else {
                // UP/DOWN
                if (press_event_y < release_event_y) {
                    // DOWN
                    action = 1004;
                } else {
                    // UP
                    action = 1003;
                }
            }
            // send coordinate action to the OnDotEvent listeners
            System.out.println("CASE NUMBER = " + action + "  Distance = " + pointer_distance);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, action);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, action);
        } else if (drag_event_count >= gesture_minimum_drag_event_count * pointer_count && pointer_distance > gesture_minimum_drag_length && current_state == State.ASSIGNMENT_COMPLETED) {
            // Check rotation
            int rotation = display.getRotation();
            // GESTURE EVENTS
            int last_pointer_index = pointer_count - 1;
            // Direction comes from the last pointer only.
            float x1 = press_event.getX(last_pointer_index);
            float y1 = press_event.getY(last_pointer_index);
            float x2 = release_event.getX(last_pointer_index);
            float y2 = release_event.getY(last_pointer_index);

            double deg = Math.atan2(y2 - y1, x2 - x1);
            deg = Math.toDegrees(deg);
            boolean is_up_down_gesture;

            // Direction of the gesture depends on the display rotation
            if (((deg > 45 || deg < -135) && rotation != 0) || ((deg < -45 || deg > 135) && rotation == 0)) {
                is_up_down_gesture = true;
            } else {
                is_up_down_gesture = false;
            }

            // Set when the gesture direction differs from the inversion setting
            int direction_flag = 0;
            if (invert_gesture_direction != is_up_down_gesture) {
                direction_flag = 1;
            }

            int execute_command = 0;
            int over_which_dot;
            // Packs the pressed dots into decimal digits, first pointer highest and the ones digit
            // left at 0: two fingers on dots 3 and 5 give 300 + 50 = 350.
            for (int i = 0; i < pointer_count; i++) {
                over_which_dot = get_over_which_dot(press_event.getX(i), press_event.getY(i), 100);
                if (over_which_dot != 0)
                    over_which_dot = over_which_dot + number_of_dot_to_assign * (one_hand_position ? 1 : 0);
                // Multiply the over_which_dot by the pow(10,n) to shift it to the left at nth position of 1's place in the number of presses
                execute_command += over_which_dot * Math.pow(10, pointer_count - i);
            }
            // Put the higher of the two leading dots first
            if (execute_command > 1000) {
                // With three fingers on dots 1, 4 and 2 the command is 1420: first_dot 1,
                // second_dot (420 - 20) / 100 = 4, so they swap to 4120.
                int first_dot = execute_command / 1000;
                int second_dot = execute_command % 100;
                second_dot = (execute_command % 1000 - second_dot) / 100;
                if (first_dot < second_dot) {
                    System.out.println(second_dot + " Exchanging with " + first_dot);
                    execute_command = (execute_command % 100) + ((first_dot * 100) + (second_dot * 1000));
                }
            }
            // No finger started on a dot: sends 0, then the command becomes 40 or 41.
            if (execute_command == 0) {
                execute_command = 40;
                onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, 0);
                onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, 0);
            }
            // Adds 1 when direction_flag is 0, so 350 becomes 351.
            int final_command = execute_command + (direction_flag ^ 1);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.DOWN, final_command);
            onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, final_command);
        } else {
            // Activate controls when assignment is complete.
            if (current_state == State.ASSIGNMENT_COMPLETED) {
                // A release that is neither swipe nor gesture reports the dot under the lifted
                // finger, then stores the circles.
                onDotListener.onDotEvent(OnDotListener.ACTION_TYPE.UP, release_dot);
                store_circles();
            }
        }
    }

    @Override
    public int get_over_which_dot(float x, float y, int circle_percent_radius) {
        // Returns the 1-based index of the highest-numbered circle whose radius, scaled by
        // circle_percent_radius percent, contains the point, or 0 if none does; with 100 the
        // radius is used as it is.
        int over_dot_number = 0;
        for (int i = 0; i < number_of_dot_to_assign; i++) {
            double dist = Math.sqrt(Math.pow((circle_list[i].x - x), 2) + Math.pow((circle_list[i].y - y), 2));
            if (dist < circle_list[i].radius * circle_percent_radius / 100.0f) {
                over_dot_number = i + 1;
            }
        }
        return over_dot_number;
    }

    private float getTextHeight(String text, Paint paint) {
        // Measures the whole string as one line; onDraw uses it as the height of each wrapped
        // line.
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!privacy_mode) {
            canvas.drawRect(0, 0, width, height, paint_for_touchboard);
            Rect clipBounds = canvas.getClipBounds();
            StaticLayout mTextLayout = new StaticLayout(
                    text_to_draw_in_view,
                    textPaint,
                    clipBounds.width(),
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f,
                    1.0f,
                    true);

            float textHeight = getTextHeight(text_to_draw_in_view, textPaint);
            int numberOfTextLines = mTextLayout.getLineCount();
            // Centres the block vertically: line count times single-line height, with half of that
            // above the clip centre.
            float textYCoordinate = clipBounds.exactCenterY() - ((numberOfTextLines * textHeight) / 2);
            float mTextOffsetX = clipBounds.left;
            canvas.save();
            canvas.translate(mTextOffsetX, textYCoordinate);
            mTextLayout.draw(canvas);
            canvas.restore();
            // Only circles placed so far are drawn, each as rings at 100, 90 and 85 percent of its
            // radius.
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
                // Shares the one-hand offset with gesture commands: with 3 dots in one-hand
                // position, the second circle is labelled 5.
                canvas.drawText(String.valueOf((i + 1) + (number_of_dot_to_assign * (one_hand_position ? 1 : 0))), circle_list[i].x, circle_list[i].y, paint_for_text);
            }
        }
    }
}
