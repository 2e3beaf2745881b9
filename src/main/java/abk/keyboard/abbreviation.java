package abk.keyboard;

/**
 * One user abbreviation; checked marks it for removal in the editor.
 */
class abbreviation {
    String key, value;
    boolean checked;

    abbreviation(String key, String value, boolean checked) {
        this.key = key;
        this.value = value;
        this.checked = checked;
    }
}
