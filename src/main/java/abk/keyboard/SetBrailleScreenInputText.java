/*
 * Pairs a text value with a cursor position inside it.
 */
package abk.keyboard;

class SetBrailleScreenInputText {
    public String text;
    public int cursor_position;

    public SetBrailleScreenInputText(String text, int cursor_position) {
        this.text = text;
        this.cursor_position = cursor_position;
    }
}
