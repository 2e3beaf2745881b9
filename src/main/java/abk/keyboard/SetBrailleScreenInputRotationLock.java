/*
 * Carries one flag saying whether rotation lock is on.
 */
package abk.keyboard;

class SetBrailleScreenInputRotationLock {
    public boolean enabled;

    public SetBrailleScreenInputRotationLock(boolean enabled) {
        this.enabled = enabled;
    }
}
