/*
 * Manual keyboard view extended with a dot order string, a reset pointer count that follows the
 * number of dots to assign, and comparators that order circles by x or y truncated to int.
 */
package abk.keyboard;

import android.content.Context;

import java.util.Comparator;

public class BrailleTouchKeyboardViewAutomatic extends BrailleTouchKeyboardViewManual
{
	String dots_order = "123456";
	int reset_pointer_count = 6;
	int RESET_HOLD_TIME = 2000;
	/**
	 * The int cast truncates, so circles at x 3.2 and 3.9 compare as equal.
	 */
	Comparator x_comparator = new Comparator<Circle>()
	{
		@Override
		public int compare(Circle o1, Circle o2)
		{
			return Integer.compare((int)o1.x, (int)o2.x);
		}
	};

	Comparator y_comparator = new Comparator<Circle>()
	{
		@Override
		public int compare(Circle o1, Circle o2)
		{
			return Integer.compare((int)o1.y, (int)o2.y);
		}
	};

	public BrailleTouchKeyboardViewAutomatic(Context context)
	{
		super(context);
		setWillNotDraw(false);
	}

	public void set_dots_order(String dots_order) {
		this.dots_order = dots_order;
	}
	public String get_dots_order() {
		return dots_order;
	}
	/**
	 * init in the base class calls this, so init(8) also sets reset_pointer_count to 8.
	 */
	public void set_number_of_dot_to_assign(int number_of_dot_to_assign) {
		this.number_of_dot_to_assign = number_of_dot_to_assign;
		reset_pointer_count = this.number_of_dot_to_assign;
	}


}
