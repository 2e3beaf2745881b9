/*
 * An edit text that reports each selection change to an optional OnCursorChange listener. After
 * the base class handles the change it passes on the new start and end, and with no listener set
 * nothing extra happens.
 */
package abk.keyboard;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextWithCursorChangeListener extends AppCompatEditText {

    OnCursorChange onCursorChange;

    public EditTextWithCursorChangeListener(Context context) {
        super(context);
    }

    public void setOnCursorChangetListener(OnCursorChange onCursorChange) {
        this.onCursorChange = onCursorChange;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (this.onCursorChange != null)
            this.onCursorChange.onCursorChange(selStart, selEnd);
    }


}
