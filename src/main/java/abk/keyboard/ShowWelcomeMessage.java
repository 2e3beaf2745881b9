/*
 * Carries whether the welcome message is shown for the first time.
 */
package abk.keyboard;

class ShowWelcomeMessage {
    public boolean first_time;

    public ShowWelcomeMessage(boolean first_time) {
        this.first_time = first_time;
    }
}
