/*
 * Carries one flag saying whether the privacy screen is on.
 */
package abk.keyboard;

class SetBrailleScreenInputPrivacyScreen {
    boolean enabled;

    public SetBrailleScreenInputPrivacyScreen(boolean enabled) {
        this.enabled = enabled;
    }
}
