package abk.keyboard;

/**
 * Receives the dots and codes that the touch views produce: 1 to 8 are dots, 12 marks that the
 * dots were assigned, and other codes are gestures.
 */
public interface OnDotListener {
    enum ACTION_TYPE {DOWN, UP}

    void onDotEvent(ACTION_TYPE type, int dot);
}
