/*
 * Holds one dot or key code together with its DOWN or UP action.
 */
package abk.keyboard;

public class DotEvent {
    public int dot;
    public OnDotListener.ACTION_TYPE type;

    public DotEvent(int dot, OnDotListener.ACTION_TYPE type) {
        this.dot = dot;
        this.type = type;
    }
}
