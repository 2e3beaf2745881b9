package abk.keyboard;

/**
 * Receives what the braille engine reports while it types, with the text that goes with it.
 */
public interface NotificationListener {
    enum NOTIFICATION_TYPE {NEW_LINE, LANGUAGE_LOADED, DELETED, SPACE, ABBREVIATION_EXPANSION, CAPSLOCK_ON, CAPSLOCK_OFF, RESULT}

    void onNotificationEvent(NOTIFICATION_TYPE type, String text);
}
