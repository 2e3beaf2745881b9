/*
 * Carries one flag saying whether the recovery view is shown.
 */
package abk.keyboard;

class SetRecoveryViewShown {

    public boolean shown;

    public SetRecoveryViewShown(boolean shown) {
        this.shown = shown;
    }
}
