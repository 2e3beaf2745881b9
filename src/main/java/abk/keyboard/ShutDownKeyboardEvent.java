/*
 * Has no fields; creating an instance carries no data at all.
 */
package abk.keyboard;

class ShutDownKeyboardEvent {
    public ShutDownKeyboardEvent() {
    }
}
