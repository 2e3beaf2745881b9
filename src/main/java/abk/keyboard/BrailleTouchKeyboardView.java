/*
 * Abstract base view for a braille touch keyboard that provides audio cues, vibration, spoken
 * announcements and accelerometer posture tracking, and leaves circle loading, text display,
 * refreshing and touch handling to subclasses. The expected order is init, which stores the dot
 * count and then asks the subclass to load stored circles and set its welcome message, then start,
 * then shutdown. start registers for accelerometer events, plays the opening sound and refreshes,
 * and shutdown unregisters and plays the closing sound. The sound methods use the SoundPool given
 * through set_sound_attributes_session_id_and_sounds, and only the calibrated sound checks it for
 * null.
 */
package abk.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.Objects;

public abstract class BrailleTouchKeyboardView extends View implements SensorEventListener
{
	//VARIABLES FOR AUDIO FEEDBACK
	SoundPool soundPool;
	int soundID_opening;
	int soundID_calibrated;
	int soundID_dot_assigned;
	int soundID_closing;


	int number_of_dot_to_assign;

	/**
	 * Field initializers run after super(context), so getContext() is already usable here;
	 * requireNonNull throws NullPointerException at construction if the window service is absent.
	 */
	WindowManager window = ((WindowManager) Objects.requireNonNull(getContext().getSystemService(Context.WINDOW_SERVICE)));
	// VARIABLES FOR ROTATION LOCK OF KEYBOARD
	Display display = window.getDefaultDisplay();
	/**
	 * Last posture seen by onSensorChanged, compared against each new reading so that
	 * onPostureChanged fires only on a change; the rotation is 0 or 1.
	 */
	public boolean accelerometerFlat;
	public int accelerometerRotation;
	public boolean rotation_lock;

	//FOR PRIVACY SCREEN
	public boolean privacy_mode = false;
	public boolean register_initial_posture_change = false;

	// VARIABLES FOR SENSOR
	private SensorManager sensorManager;
	private Sensor sensorAccelerometer;

	// FOR ON MESSAGE EVENT
	public OnMessageListener onMessageListener = null;
	public OnDotListener onDotListener;


	/**
	 * Last text passed to show_messge, which listeners read through getMessage.
	 */
	String message = "";

	boolean invert_gesture_direction = false;

	Vibrator vibrator;

	public void vibrate ()
	{
		vibrator.vibrate(50);
	}


	public abstract View createImeInputViewInternal();

	public void setOnMessageListener(OnMessageListener onMessageListener) {
		this.onMessageListener = onMessageListener;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The message is stored before onMessageChange is called, so a listener that calls getMessage
	 * sees the new text; the announcement is sent only when accessibility is enabled.
	 */
	public void show_messge(String message)
	{
		AccessibilityManager my_AccessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (my_AccessibilityManager!=null)
		{
			if (my_AccessibilityManager.isEnabled()) {
				AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();
				accessibilityEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
				accessibilityEvent.setClassName(getClass().getName());
				accessibilityEvent.setPackageName(getContext().getPackageName());
				accessibilityEvent.getText().add(message);
				my_AccessibilityManager.sendAccessibilityEvent(accessibilityEvent);
			}
		}

		this.message = message;

		if (onMessageListener != null)
		{
			onMessageListener.onMessageChange();
		}
	}

	public void set_number_of_dot_to_assign(int number_of_dot_to_assign) {
		this.number_of_dot_to_assign = number_of_dot_to_assign;
	}

	public BrailleTouchKeyboardView(Context context)
	{
		super(context);
		setWillNotDraw(false);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setOnDotEventListener(OnDotListener onDotListener)
	{
		this.onDotListener = onDotListener;
	}

	protected abstract void set_welcome_message();

	protected abstract boolean load_stored_circles();

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	public abstract void set_text(String txt, int enter_text_time);
	public abstract void show_welcome_message(boolean reload);

	public void play_sound_opening()
	{
		soundPool.play(soundID_opening, 1, 1, 1, 0, 1);
	}

	public void play_sound_closing()
	{
		soundPool.play(soundID_closing, 1, 1, 1, 0, 1);
	}

	public void play_sound_assigment_complete()
	{
		if (soundPool != null)
		{
			soundPool.play(soundID_calibrated, 1, 1, 1, 0, 1);
		}
	}


	public void play_sound_dot_assigned()
	{
		soundPool.play(soundID_dot_assigned, 1, 1, 1, 0, 1);
	}



	public void set_sound_attributes_session_id_and_sounds(SoundPool soundPool, int soundID_opening, int soundID_calibrated, int soundID_dot_assigned, int soundID_closing)
	{
		this.soundPool = soundPool;
		this.soundID_opening = soundID_opening;
		this.soundID_calibrated = soundID_calibrated;
		this.soundID_dot_assigned = soundID_dot_assigned;
		this.soundID_closing = soundID_closing;
	}


	/**
	 * Both branches keep the view fully opaque; only privacy mode paints a black background, and
	 * turning it off leaves the current background unchanged.
	 */
	public void set_privacy(boolean privacy) {
		privacy_mode = privacy;
		if (privacy_mode)
		{
			setAlpha(1F);
			setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
		}
		else
		{
			setAlpha(1F);
		}
	}






	/**
	 * All three measure modes take the offered size, so the view fills whatever its parent allows;
	 * under UNSPECIFIED this may be 0.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		//Measure Width
		int width;
		if (widthMode == MeasureSpec.EXACTLY)
		{
			//Must be this size
			width = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST)
		{
			//Can't be bigger than...
			width = widthSize;
		}
		else
		{
			//Be whatever you want
			width = widthSize;
		}

		//Measure Height
		int height;
		if (heightMode == MeasureSpec.EXACTLY)
		{
			//Must be this size
			height = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST)
		{
			//Can't be bigger than...
			height = heightSize;
		}
		else
		{
			//Be whatever you want
			height = heightSize;
		}

		//MUST CALL THIS
		setMeasuredDimension(width, height);
	}


	public abstract void set_gesture_sensitivity(int value);

	public abstract void set_gesture_drag_length(int gesture_value);

	public void set_one_hand_position(boolean one_hand_position)
	{
	}



	public void set_invert_gesture_direction(boolean invert_gesture_direction) {
		this.invert_gesture_direction = invert_gesture_direction;
	}

	/**
	 * The dot count is set first so the subclass load and welcome steps can use it.
	 */
	public void init(int dots_to_assign)
	{
		set_number_of_dot_to_assign(dots_to_assign);
		load_stored_circles();
		set_welcome_message();
	}

	public void start()
	{
		sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		play_sound_opening();
		refresh();
	}

	public abstract void refresh();
	public void shutdown()
	{
		sensorManager.unregisterListener(this);
		play_sound_closing();
	}


	public void set_rotation_lock(boolean state) {
		rotation_lock = state;
	}


	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Working on a copy leaves event.values untouched while the vector is scaled to unit
		// length.
		float[] normalizedValues = event.values.clone();
		// Normalize so that a standing up position results in +1
		float g = (float) Math.sqrt(normalizedValues[0] * normalizedValues[0] + normalizedValues[1] * normalizedValues[1] + normalizedValues[2] * normalizedValues[2]);
		normalizedValues[0] /= g;
		normalizedValues[1] /= g;
		normalizedValues[2] /= g;

		// Inclination is the angle between the screen normal and gravity: lying face up, (0, 0,
		// 9.8) gives z = 1 and 0 degrees, which counts as flat, and face down gives 180.
		int inclination = (int) Math.round(Math.toDegrees(Math.acos(normalizedValues[2])));
		boolean flat = inclination < 45 || inclination > 135;

		// Angle of gravity within the screen plane: upright, (0, 9.8, 0) gives atan2(0, 1) = 0,
		// and turned sideways, (9.8, 0, 0) gives 90.
		int rotation = (int) Math.round(Math.toDegrees(Math.atan2(normalizedValues[0], normalizedValues[1])));
		int newRotation = accelerometerRotation;
		// Only re-evaluate the posture once the device is tilted enough
		if (inclination > 20) {
			// Angles in (-45, 45) or (45, 135) give posture 0 and all others give 1, including
			// exactly 45 and 135; for example, -90 or 180 gives 1.
			if ((rotation < 45 && -45 < rotation) || (45 < rotation && rotation < 135)) {
				newRotation = 0;
			} else {
				newRotation = 1;
			}
		}

		// Auto-rotate is read with a default of 0, so a missing setting counts as off.
		if (accelerometerRotation != newRotation || accelerometerFlat != flat) {
			boolean auto_Rotation_Settings = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
			int displayRotation = display.getRotation();
			if (!rotation_lock) {
				onPostureChanged(newRotation, flat, displayRotation, auto_Rotation_Settings);
			}
			// Stored even while rotation_lock is set, so a change made during the lock is absorbed
			// and not reported after unlocking.
			accelerometerFlat = flat;
			accelerometerRotation = newRotation;
		}

	}
	public abstract void onPostureChanged(int posture, boolean flat, int rotation, boolean rotation_settings_are_autorotated);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	@Override
	public abstract boolean onTouchEvent(MotionEvent event);
}
