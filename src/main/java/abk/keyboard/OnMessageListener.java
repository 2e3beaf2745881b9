package abk.keyboard;

/**
 * Told when a touch view has a new message; the view's getMessage() holds it.
 */
public interface OnMessageListener {
    void onMessageChange();
}
