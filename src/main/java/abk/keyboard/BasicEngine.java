package abk.keyboard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base engine whose methods do nothing and return neutral values (false, "", null, 0). Subclasses
 * override only what they support.
 */
class BasicEngine {

    /**
     * Resets the state of the engine. This erases any pending pressed keys.
     */
    void reset() {
    }

    /**
     * Adds a keypress in the current text editing buffer.
     *
     * @param keys The keys currently pressed
     */
    void insert_pressed_key(String keys) {
    }

    /**
     * Tells wheather or not the engine is in one-hand three-dot mode.
     */
    public boolean get_one_hand_three_dot_pos() {
        return false;
    }

    /**
     * Enable or disable one hand standard braille mode.
     */
    public void set_one_hand_mode(boolean val) {

    }

    /**
     * Enable or disable simple mode.
     */
    public void set_simple_mode(boolean val) {
    }

    /**
     * Enable or disable InsertSpaceAfterAbbreviation option.
     */
    public void set_auto_insert_space_after_abbreviation(boolean val) {
    }

    /**
     * Enable or disable InsertSpaceToExpandAbbreviation option.
     */
    public void set_space_to_expand_abbreviation(boolean val) {
    }

    /**
     * Enable or disable auto Capitalisation.
     */
    public void set_capitalise_first_character_of_sentence(boolean val) {
    }
    public void set_capitalise_first_character_of_line(boolean val) {
    }
    /**
     * Sets the language of the engine.
     *
     * @param language The language to set the engine to
     */
    void set_language(String language) {
    }
    public String get_language_readable_name() {
        return "";
    }


    /**
     * Notification Listener
     */
    public NotificationListener notificationListener;

    /**
     * Stored as given; nothing here calls it.
     */
    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }





    public void set_user_abbreviations(HashMap<String,String> abr){
    }
    public void set_selected_language_list(ArrayList<String> language_list) {
    }

    /**
     * Returns null here, so callers must handle having no result.
     */
    String get_current_result(){
        return null;
    }
    void set_surronding_text(String text){
    }

    /**
     * 0 means no characters are to be deleted before the result.
     */
    int get_deletion_offset(){
        return 0;
    }


}
