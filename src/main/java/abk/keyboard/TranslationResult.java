package abk.keyboard;

/**
 * What LibLouisWrapper.translate returns: the braille cells, one dot pattern a byte, and the
 * cursor position among them. The native code fills both.
 */
public class TranslationResult {
    public byte[] cells;
    public int cursorPosition;

    public TranslationResult(byte[] cells, int cursorPosition) {
        this.cells = cells;
        this.cursorPosition = cursorPosition;
    }
}
