package abk.keyboard;

/*
    An abbreviation whose old and new values conflict
 */

class ConflictAbbreviation {
    /**
     * One key with both competing values. checked is stored exactly as passed in.
     */
    String key, value_old, value_new;
    boolean checked;

    ConflictAbbreviation(String key, String value_old, String value_new, boolean checked) {
        this.key = key;
        this.value_old = value_old;
        this.value_new = value_new;
        this.checked = checked;
    }
}
