package abk.keyboard;

/**
 * Told of every selection change of an EditTextWithCursorChangeListener.
 */
public interface OnCursorChange {
    void onCursorChange(int selStart, int selEnd);
}
