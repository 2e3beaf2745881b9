/*
 * Turns chords of braille dot keys and command keys into text edits for a keyboard,
 * back-translating the typed cells with a liblouis table picked by a readable language name. The
 * host passes the keys of one chord to insert_pressed_key, keeps the text before the cursor
 * current with set_surronding_text, then calls get_current_result for the string to insert and
 * afterwards get_deletion_offset for how many characters to remove before it. Each dot chord
 * appends one cell to a shared byte stream, and the whole stream is back-translated again, so each
 * new text replaces the previous translation. Space, enter, backspace, language, abbreviation and
 * caps chords end that sequence by clearing the stream. Capitalisation, abbreviation expansion and
 * the events sent to the inherited notificationListener depend on flags that these calls share.
 */
package abk.keyboard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class BrailleEngine2
        extends BasicEngine {
    /**
     * Maps each readable language name to a liblouis table file name. Being a TreeMap, its keys
     * come out in alphabetical order, which get_list_of_available_languages passes on.
     * set_language looks names up here and uses a name that is not here directly as the table
     * name.
     */
    static TreeMap<String, String> language_tablename_conversion_table = new TreeMap<>();

    static {
        language_tablename_conversion_table.put("Afrikaans-Grade-1", "afr-za-g1.ctb");
        language_tablename_conversion_table.put("Afrikaans-Grade-2", "afr-za-g2.ctb");
        language_tablename_conversion_table.put("Arabic-Computer-Braille", "ar-ar-comp8.utb");
        language_tablename_conversion_table.put("Arabic-Grade-1", "ar-ar-g1.utb");
        language_tablename_conversion_table.put("Arabic-Grade-2", "ar-ar-g2.ctb");
        language_tablename_conversion_table.put("Assamese-Grade-1", "as-in-g1.utb");
        language_tablename_conversion_table.put("Awadhi-Grade-1", "aw-in-g1.utb");
        language_tablename_conversion_table.put("Azerbaijani-Grade-1", "aze-g1.ctb");
        language_tablename_conversion_table.put("Bengali-Grade-1", "be-in-g1.utb");
        language_tablename_conversion_table.put("Bengali-Bangladesh-Grade-1", "be-bd-g1-abk.ctb");
        language_tablename_conversion_table.put("Bulgarian-Grade-1", "bg.ctb");
        language_tablename_conversion_table.put("Bihari-Grade-1", "bh.ctb");
        language_tablename_conversion_table.put("Tibetan-Grade-1", "bo.ctb");
        language_tablename_conversion_table.put("Box-Drowing-Braille", "boxes.ctb");
        language_tablename_conversion_table.put("Braj-Braille-Grade-1", "br-in-g1.utb");
        language_tablename_conversion_table.put("Catalan-Grade-1", "ca-g1.ctb");
        language_tablename_conversion_table.put("Cherokee-Grade-1", "chr-us-g1.ctb");
        language_tablename_conversion_table.put("Sorani-Kurdish-Grade-1", "ckb-g1.ctb");
        language_tablename_conversion_table.put("Czech-Computer-Braille", "cs-comp8.utb");
        language_tablename_conversion_table.put("Czech-Grade-1", "cs-g1.ctb");
        language_tablename_conversion_table.put("Welsh-Grade-1", "cy-cy-g1.utb");
        language_tablename_conversion_table.put("Welsh-Grade-2", "cy-cy-g2.ctb");
        language_tablename_conversion_table.put("Danish-Computer-Braille", "da-dk-g08.ctb");
        language_tablename_conversion_table.put("Danish-6-dots-Grade-1", "da-dk-g16.ctb");
        language_tablename_conversion_table.put("Danish-8-dots-Grade-1", "da-dk-g18.ctb");
        language_tablename_conversion_table.put("Danish-6-dots-Grade-2", "da-dk-g26.ctb");
        language_tablename_conversion_table.put("Danish-6-dots-Grade-1.5", "da-dk-g26l.ctb");
        language_tablename_conversion_table.put("Danish-8-dots-Grade-2", "da-dk-g28.ctb");
        language_tablename_conversion_table.put("Danish-8-dots-Grade-1.5", "da-dk-g28l.ctb");
        language_tablename_conversion_table.put("Danish-Log-Text-Braille", "da-lt.ctb");
        language_tablename_conversion_table.put("German-Chess-Braille", "de-chess.ctb");
        language_tablename_conversion_table.put("German-Computer-Braille", "de-de-comp8.ctb");
        language_tablename_conversion_table.put("German-Grade-0-Braille", "de-g0.utb");
        language_tablename_conversion_table.put("German-Grade-1-Braille", "de-g1.ctb");
        language_tablename_conversion_table.put("German-Grade-2-Braille", "de-g2.ctb");
        language_tablename_conversion_table.put("Dravidian-Braille", "dra.ctb");
        language_tablename_conversion_table.put("Greek-Braille", "el.ctb");
        language_tablename_conversion_table.put("English-Canada", "en_CA.ctb");
        language_tablename_conversion_table.put("English-Chess-Braille", "en-chess.ctb");
        language_tablename_conversion_table.put("English-UK-Computer-Braille", "en-gb-comp8.ctb");
        language_tablename_conversion_table.put("English-UK-Grade-1", "en-gb-g1.utb");
        language_tablename_conversion_table.put("English-UK-Grade-2", "en-GB-g2.ctb");
        language_tablename_conversion_table.put("English-India-Grade-1", "en-in-g1.ctb");
        language_tablename_conversion_table.put("English-US-NABCC", "en-nabcc.utb");
        language_tablename_conversion_table.put("Unified-English-Grade-1", "en-ueb-g1.ctb");
        language_tablename_conversion_table.put("Unified-English-Grade-2", "en-ueb-g2.ctb");
        language_tablename_conversion_table.put("Unified-English-Math", "en-ueb-math.ctb");
        language_tablename_conversion_table.put("English-US-6-dot-Computer-Braille", "en-us-comp6.ctb");
        language_tablename_conversion_table.put("English-US-8-dot-Computer-Braille", "en-us-comp8.ctb");
        language_tablename_conversion_table.put("English-US-Grade-1", "en-us-g1.ctb");
        language_tablename_conversion_table.put("English-US-Grade-2", "en-us-g2.ctb");
        language_tablename_conversion_table.put("English-US-Grade-3", "en-us-g3-abk.ctb");
        language_tablename_conversion_table.put("English-US-Mathtext", "en-us-mathtext.ctb");
        language_tablename_conversion_table.put("Esperanto", "eo-g1.ctb");
        language_tablename_conversion_table.put("Esperanto-X-System-Grade-1", "eo-g1-x-system.ctb");
        language_tablename_conversion_table.put("Spanish-Computer-Braille", "Es-Es-G0.utb");
        language_tablename_conversion_table.put("Spanish", "es-g1.ctb");
        language_tablename_conversion_table.put("Spanish-Grade-2", "es-g2.ctb");
        language_tablename_conversion_table.put("Estonian", "et.ctb");
        language_tablename_conversion_table.put("Estonian-Grade-0", "et-g0.utb");
        language_tablename_conversion_table.put("Ethiopic-Grade-1", "ethio-g1.ctb");
        language_tablename_conversion_table.put("Persian-Computer-Braille", "fa-ir-comp8.ctb");
        language_tablename_conversion_table.put("Persian", "fa-ir-g1.utb");
        language_tablename_conversion_table.put("Finnish", "fi1.ctb");
        language_tablename_conversion_table.put("Finnish-8-dot-Braille", "fi2.ctb");
        language_tablename_conversion_table.put("Finnish-Computer-Braille", "fi-fi-8dot.ctb");
        language_tablename_conversion_table.put("Finnish-Braille", "fi.utb");
        language_tablename_conversion_table.put("French-Grade-1", "fr-bfu-comp6.utb");
        language_tablename_conversion_table.put("French-Computer-Braille", "fr-bfu-comp8.utb");
        language_tablename_conversion_table.put("French-Grade-2", "fr-bfu-g2.ctb");
        language_tablename_conversion_table.put("Irish-Grade-1", "ga-g1.utb");
        language_tablename_conversion_table.put("Irish-Grade-2", "ga-g2.ctb");
        language_tablename_conversion_table.put("Gaelic", "gd.ctb");
        language_tablename_conversion_table.put("Gondi", "gon.ctb");
        language_tablename_conversion_table.put("Greek-Internationalized-Braille", "grc-international-en.utb");
        language_tablename_conversion_table.put("Gujarati-Grade-1", "gu-in-g1.utb");
        language_tablename_conversion_table.put("Hawaiian-Braille", "haw-us-g1.ctb");
        language_tablename_conversion_table.put("Hebrew", "he.ctb");
        language_tablename_conversion_table.put("Hindi-Grade-1", "hi-in-g1-abk.utb");
        language_tablename_conversion_table.put("Croatian-Computer-Braille", "hr-comp8.utb");
        language_tablename_conversion_table.put("Croatian-Grade-1", "hr-g1.ctb");
        language_tablename_conversion_table.put("Hungarian-Computer-Braille", "hu-hu-comp8.ctb");
        language_tablename_conversion_table.put("Hungarian-Grade-1", "hu-hu-g1.ctb");
        language_tablename_conversion_table.put("Hungarian-Grade-2", "hu-hu-g2.ctb");
        language_tablename_conversion_table.put("Armenian", "hy.ctb");
        language_tablename_conversion_table.put("International-Phonetic-Alphabet", "IPA.utb");
        language_tablename_conversion_table.put("Icelandic-8-dot", "is.ctb");
        language_tablename_conversion_table.put("Italian", "italian.ctb");
        language_tablename_conversion_table.put("Italian-Computer-Braille", "it-it-comp8.utb");
        language_tablename_conversion_table.put("Inuktitut-Grade-1", "iu-ca-g1.ctb");
        language_tablename_conversion_table.put("Indonesian-Grade-1", "id-id-g1.utb");
        language_tablename_conversion_table.put("Indonesian-Grade-2", "id-id-g2.utb");
        language_tablename_conversion_table.put("Kannada-Grade-1", "ka-in-g1.utb");
        language_tablename_conversion_table.put("Khasi-Grade-1", "kh-in-g1.utb");
        language_tablename_conversion_table.put("Korean-Grade-1-2006", "ko-2006-g1.ctb");
        language_tablename_conversion_table.put("Korean-Grade-2-2006", "ko-2006-g2.ctb");
        language_tablename_conversion_table.put("Korean-Grade-1", "ko-g1.ctb");
        language_tablename_conversion_table.put("Korean-Grade-2", "ko-g2.ctb");
        language_tablename_conversion_table.put("Konkani", "kok.ctb");
        language_tablename_conversion_table.put("Kurukh", "kru.ctb");
        language_tablename_conversion_table.put("Kashmiri-Grade-1", "ks-in-g1.utb");
        language_tablename_conversion_table.put("Lithuanian", "lt-6dot.utb");
        language_tablename_conversion_table.put("Lithuanian-8-dot-Braille", "lt.ctb");
        language_tablename_conversion_table.put("Latvian-Grade-1", "Lv-Lv-g1.utb");
        language_tablename_conversion_table.put("Maori-Braille-Table", "mao-nz-g1.ctb");
        language_tablename_conversion_table.put("Malay-Grade-1", "ms-my-g1-abk.ctb");
        language_tablename_conversion_table.put("Malay-Grade-2", "ms-my-g2-abk.ctb");
        language_tablename_conversion_table.put("Malayalam-Grade-1", "ml-in-g1-abk.utb");
        language_tablename_conversion_table.put("Malayalam-Grade-2", "ml-in-g2-abk.utb");
        language_tablename_conversion_table.put("Malayalam-Grade-3", "ml-in-g3-abk.utb");
        language_tablename_conversion_table.put("Manipuri-Grade-1", "mn-in-g1.utb");
        language_tablename_conversion_table.put("Mongolian-Grade-1", "mn-MN-g1.utb");
        language_tablename_conversion_table.put("Mongolian-Grade-2", "mn-MN-g2.ctb");
        language_tablename_conversion_table.put("Marathi-Grade-1", "mr-in-g1.utb");
        language_tablename_conversion_table.put("Maltese", "mt.ctb");
        language_tablename_conversion_table.put("Munda", "mun.ctb");
        language_tablename_conversion_table.put("Marwari", "mwr.ctb");
        language_tablename_conversion_table.put("Dutch-Belgium-Grade-0", "nl-BE-g0.utb");
        language_tablename_conversion_table.put("Dutch-Netherlands-Grade-0", "nl-NL-g0.utb");
        language_tablename_conversion_table.put("Nemeth-Math-Indian", "nemeth-math-in.ctb");
        language_tablename_conversion_table.put("Norwegian-Literary-Braille-8-dot", "no-no-8dot.utb");
        language_tablename_conversion_table.put("Norwegian-Computer-Braille", "no-no-comp8.ctb");
        language_tablename_conversion_table.put("Norwegian-Literary-Braille-Grade-0", "no-no-g0.utb");
        language_tablename_conversion_table.put("Norwegian-grade-1", "no-no-g1.ctb");
        language_tablename_conversion_table.put("Norwegian-grade-2", "no-no-g2.ctb");
        language_tablename_conversion_table.put("Norwegian-grade-3", "no-no-g3.ctb");
        language_tablename_conversion_table.put("Norwegian-Generic", "no-no-generic.ctb");
        language_tablename_conversion_table.put("Nepali-Grade-1", "np-in-g1-abk.ctb");
        language_tablename_conversion_table.put("Oriya-Grade-1", "or-in-g1.utb");
        language_tablename_conversion_table.put("Pali", "pi.ctb");
        language_tablename_conversion_table.put("Polish-Computer-Braille", "pl-pl-comp8.ctb");
        language_tablename_conversion_table.put("Polish-Grade-1", "Pl-Pl-g1.utb");
        language_tablename_conversion_table.put("Portuguese-Brazil-Computer-Braille", "pt-br-comp8.ctb");
        language_tablename_conversion_table.put("Portuguese-Brazil-Grade-1", "pt-br-g1.ctb");
        language_tablename_conversion_table.put("Portuguese-Computer-Braille", "pt-pt-comp8.ctb");
        language_tablename_conversion_table.put("Portuguese-Grade-1", "pt-pt-g1.utb");
        language_tablename_conversion_table.put("Portuguese-Grade-2", "pt-pt-g2.ctb");
        language_tablename_conversion_table.put("Punjabi-Grade-1", "pu-in-g1.utb");
        language_tablename_conversion_table.put("Romanian", "ro.ctb");
        language_tablename_conversion_table.put("Russian-Computer-Braille", "ru-compbrl.ctb");
        language_tablename_conversion_table.put("Russian", "ru.ctb");
        language_tablename_conversion_table.put("Russian-literary", "ru-litbrl.ctb");
        language_tablename_conversion_table.put("Russian-Grade-1", "ru-ru-g1.utb");
        language_tablename_conversion_table.put("Sanskrit-Grade-1", "sa-in-g1.utb");
        language_tablename_conversion_table.put("Swedish-1996-standard", "se-se.ctb");
        language_tablename_conversion_table.put("Swedish-Grade-1", "Se-Se-g1.utb");
        language_tablename_conversion_table.put("Sindhi-Grade-1", "si-in-g1.utb");
        language_tablename_conversion_table.put("Sinhala", "sin.utb");
        language_tablename_conversion_table.put("Slovak-official", "sk-g1.ctb");
        language_tablename_conversion_table.put("Slovak-Grade-1", "sk-sk-g1.utb");
        language_tablename_conversion_table.put("Slovenian-8-Dot-Computer-Braille", "sl-si-comp8.ctb");
        language_tablename_conversion_table.put("Slovene-Grade-1", "sl-si-g1.utb");
        language_tablename_conversion_table.put("Sotho-Grade-1", "sot-za-g1.ctb");
        language_tablename_conversion_table.put("Serbian-Grade-1", "sr-g1.ctb");
        language_tablename_conversion_table.put("Swedish-Computer-1989", "sv-1989.ctb");
        language_tablename_conversion_table.put("Swedish-Computer-1996", "sv-1996.ctb");
        language_tablename_conversion_table.put("Tamil-Grade-1", "ta-in-g1.ctb");
        language_tablename_conversion_table.put("Tamil-Grade-2", "ta-in-g2.ctb");
        language_tablename_conversion_table.put("Telugu-Grade-1", "te-in-g1.utb");
        language_tablename_conversion_table.put("Thai-Grade-1", "th-th-g1.ctb");
        language_tablename_conversion_table.put("Turkish-Grade-1", "tr-g1.ctb");
        language_tablename_conversion_table.put("Turkish-Grade-2", "tr-g2.ctb");
        language_tablename_conversion_table.put("Tswana-Grade-1", "tsn-za-g1.ctb");
        language_tablename_conversion_table.put("Ukrainian", "uk.utb");
        language_tablename_conversion_table.put("Unicode-Braille", "unicode-braille.utb");
        language_tablename_conversion_table.put("Urdu-Grade-1", "ur-pk-g1.utb");
        language_tablename_conversion_table.put("Urdu-Grade-2", "ur-pk-g2.ctb");
        language_tablename_conversion_table.put("Vietnamese-Computer", "vi.ctb");
        language_tablename_conversion_table.put("Vietnamese-Grade-1", "vi-g1.ctb");
        language_tablename_conversion_table.put("Vietnamese-SM-Grade-1", "vi-vn-g0.utb");
        language_tablename_conversion_table.put("Vietnamese-SM-Grade-2", "vi-vn-g1.ctb");
        language_tablename_conversion_table.put("Vietnamese-SM-Grade-3", "vi-vn-g2.ctb");
        language_tablename_conversion_table.put("Vietnamese-Southern-Grade-1", "vi-saigon-g1.ctb");
        language_tablename_conversion_table.put("Simplified-Chinese", "zh-chn.ctb");
        language_tablename_conversion_table.put("Chinese-Common-Grade-1", "zhcn-g1.ctb");
        language_tablename_conversion_table.put("Chinese-Common-Grade-2", "zhcn-g2.ctb");
        language_tablename_conversion_table.put("Hong-Kong-Cantonese", "zh-hk.ctb");
        language_tablename_conversion_table.put("Bopomofo-based-Chinese", "zh-tw.ctb");

    }

    /**
     * Text of the last back-translation, used to announce only what changed on the next cell. It
     * is emptied whenever a chord ends the cell sequence or the surrounding text is empty, so the
     * next result is announced whole.
     */
    private String previous_result_text = "";

    private ArrayList<String> available_language_list = new ArrayList<>();

    /**
     * Position of the current language in selected_language_list, or -1 when it is not there. The
     * language-switch chord moves it forward and wraps it.
     */
    private int current_language_index = 0;

    /**
     * Caps lock toggled by the C chord. While it is set, every back-translation and abbreviation
     * expansion is upper-cased in full.
     */
    private boolean capital_switch = false;

    /**
     * One-word capital flag: while it is set, the first character of each result is upper-cased.
     * It is cleared at every space and set again after a sentence end, an enter or an empty field,
     * according to the two options below.
     */
    private boolean capital_latch = false;

    /**
     * When set together with auto_capitalize_switch, an ENTER chord or an empty surrounding text
     * sets capital_latch.
     */
    private boolean capitalise_first_character_of_line = false;

    /**
     * When set together with auto_capitalize_switch, a space after text that ends in a sentence
     * mark, or an empty surrounding text, sets capital_latch.
     */
    private boolean capitalise_first_character_of_sentence = true;

    /**
     * Gates automatic capitalisation. Turning caps lock off clears it, and the next non-empty
     * back-translation sets it again, so no automatic capital is applied in between.
     */
    private boolean auto_capitalize_switch = true;

    private int punctuation_state = 0;

    /**
     * if this is true, next three dot will be pos 4,5,6 instead of pos 1, 2, 3
     */
    private boolean one_hand_three_dot_pos = false;

    /**
     * if true, a space will be automatically typed after abbreviation expansion
     */
    private boolean auto_insert_space_after_abbreviation = true;

    /**
     * Chooses which chord expands abbreviations. When true, SPACE expands the word before the
     * cursor and the A chord only types a space. When false, SPACE stays plain and the A chord
     * expands.
     */
    private boolean space_to_expand_abbreviation = true;

    /**
     * Key letters of the chord being built, in pressing order and possibly repeated.
     * get_current_result reads them in the fixed order of keys and clears them unless one-hand
     * mode is on.
     */
    private String current_pressed_keys = "";

    /**
     * Text before the cursor as last reported by the host. Abbreviation expansion, word deletion
     * and sentence-end detection all read its tail.
     */
    private String surrounding_text = "";

    /**
     * In simple mode neither SPACE nor the A chord expands abbreviations.
     */
    private boolean simple_mode = false;

    private Map<String, List<String>> map = new HashMap<>();

    private int current_map_pos = 0;

    private int old_map_pos = 0;

    /**
     * Number of characters the host should delete before inserting the next result.
     * get_deletion_offset hands it out once and zeroes it.
     */
    private int delete_offset = 0;

    /**
     * Table file name passed to LibLouisWrapper, not the readable name.
     */
    private String language;

    /**
     * Selected language name with dashes turned into spaces, sent in the language-loaded
     * notification.
     */
    private String language_readable_name;

    /**
     * In one-hand mode pressed keys stay gathered across results, and after the pass key, dots 1
     * to 3 are entered as 4 to 6.
     */
    private boolean one_hand_mode = false;

    private String conventional_pass_text = "";

    /**
     * Languages the switch chord cycles through, held by reference exactly as given to
     * set_selected_language_list.
     */
    private ArrayList<String> selected_language_list = new ArrayList<>();

    private String notification_text = "";

    private Hashtable abbreviations = new Hashtable();

    /**
     * User abbreviations, replaced as a whole by set_user_abbreviations and looked up by
     * get_expansion_for_abbreviation.
     */
    private Hashtable<String, String> abbreviations_user = new Hashtable<>();

    /**
     * Fixed order in which pressed keys are read: dots 1 to 8, then the letter codes the
     * constructor appends. Because pressed_keys is built in this order, each key appears in it
     * once, and a chord of B and C always yields "BC" whatever order they were pressed in.
     */
    StringBuilder keys = new StringBuilder("12345678");

    /**
     * Cells typed since the last sequence-ending chord, one byte per dot chord with bit n-1 set
     * for dot n. The whole stream is back-translated on every chord that reaches the typing
     * branch.
     */
    ByteArrayOutputStream pressed_braille_combinations_byteArrayOutputStream;

    /**
     * Length of the text last produced by back-translation, measured before any upper-casing, or
     * -1 once the sequence has ended. A positive value becomes the deletion offset for the next
     * chord, so the old translation is replaced.
     */
    int typing_text_length;

    private ArrayList<String> upper_case_enabled_language_list;

    /**
     * Builds the key order by adding every SPLKey code except BACKSPACE_WORD, whose two letters
     * are already present as BACKSPACE and CAPITAL_SWITCH. The result is "12345678XSEBMLPAC". Then
     * creates the empty cell stream.
     */
    BrailleEngine2() {


        for (SPLKey k : SPLKey.values()) {
            switch (k) {
                case BACKSPACE_WORD:
                    break;
                default:
                    keys.append(k.toString());
            }
        }

        pressed_braille_combinations_byteArrayOutputStream = new ByteArrayOutputStream();
    }

    /**
     * Returns a new list of every readable language name in the table, in alphabetical order.
     * Changing the list does not touch the table.
     */
    public static ArrayList<String> get_list_of_available_languages() {
        return new ArrayList<>(language_tablename_conversion_table.keySet());
    }

    ArrayList<String> get_available_languages() {
        return available_language_list;
    }

    /**
     * The list is kept without copying, and current_language_index is left as it is, so the next
     * switch chord works from the old index.
     */
    @Override
    public void set_selected_language_list(ArrayList<String> list) {
        selected_language_list = list;
    }

    @Override
    public void set_simple_mode(boolean simple_mode) {
        this.simple_mode = simple_mode;
    }

    /**
     * Turning the mode off does not clear the keys already gathered; the next get_current_result
     * or reset() clears them.
     */
    @Override
    public void set_one_hand_mode(boolean new_one_hand_mode) {
        one_hand_mode = new_one_hand_mode;
    }

    @Override
    public boolean get_one_hand_three_dot_pos() {
        return one_hand_three_dot_pos;
    }

    @Override
    public void set_auto_insert_space_after_abbreviation(boolean b) {
        auto_insert_space_after_abbreviation = b;
    }

    @Override
    public void set_space_to_expand_abbreviation(boolean b) {
        space_to_expand_abbreviation = b;
    }

    @Override
    public void set_capitalise_first_character_of_sentence(boolean b) {
        capitalise_first_character_of_sentence = b;
    }

    @Override
    public void set_capitalise_first_character_of_line(boolean b) {
        capitalise_first_character_of_line = b;
    }

    /**
     * Turns the readable name into a table file name, falling back to the given string when the
     * table has no such key, and builds the readable name by replacing dashes. For example,
     * "English-US-Grade-2" gives the table "en-us-g2.ctb" and the name "English US Grade 2".
     */
    @Override
    public void set_language(String language) {
        this.language = language_tablename_conversion_table.get(language);
        if (this.language == null)
            this.language = language;
        this.language_readable_name = language + "";
        this.language_readable_name = this.language_readable_name.replace("-", " ");
        // -1 when the language is not in the list, so that the next switch starts at the first.
        current_language_index = selected_language_list.indexOf(language);
    }

    @Override
    public String get_language_readable_name() {
        return language_readable_name;
    }

    /**
     * Replaces all user abbreviations with the entries of the given map. Hashtable.put throws on a
     * null key or value, so such an entry stops the copy part-way, after the clear has already
     * run.
     */
    @Override
    public void set_user_abbreviations(HashMap<String, String> user_abbreviations) {
        abbreviations_user.clear();
        Iterator<Map.Entry<String, String>> iter = user_abbreviations.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            abbreviations_user.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the distinct dots 1 to 6 present in keys, in ascending order; dots 7 and 8 and
     * letters are dropped. For example, "6318X" gives "136".
     */
    private String filter_keys(String keys) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < 6; i++)
            if (keys.indexOf("123456".charAt(i)) != -1)
                ret.append("123456".charAt(i));
        return ret.toString();
    }

    /**
     * Stores the text before the cursor. An empty text counts as the start of a field:
     * announcements restart, and when line or sentence capitalisation is on and not suppressed,
     * the next result gets a capital.
     */
    @Override
    public void set_surronding_text(String text) {
        surrounding_text = text;

        if (surrounding_text.equals("")) {
            previous_result_text = "";

            if ((capitalise_first_character_of_line || capitalise_first_character_of_sentence)
                    && auto_capitalize_switch) {
                capital_latch = true;
            }
        }
    }

    /**
     * Returns the pending deletion count and resets it to 0, so a second call before the next
     * result returns 0.
     */
    @Override
    public int get_deletion_offset() {
        int retValue = delete_offset;

        delete_offset = 0;

        return retValue;
    }

    /**
     * Consumes the current chord and returns the text to insert, leaving in delete_offset how many
     * characters to remove first. The chord is turned into pressed_keys and a cell byte, then
     * exactly one branch runs, checked in order. SPACE, ENTER and SWITCH_LANGUAGE match if their
     * letter is anywhere in the chord. The other commands match only if the chord is that key
     * alone. Everything else is treated as typing and back-translated.
     */
    @Override
    public String get_current_result() {
        String result = "";
        String pressed_keys = "";
        byte cell = 0x00;
        for (int i = 0; i < keys.length(); i++) {
            if (current_pressed_keys.indexOf(keys.charAt(i)) != -1) {
                pressed_keys += keys.charAt(i);
                if (Character.isDigit(keys.charAt(i)))
                    cell = (byte) (cell | (1 << Integer.parseInt(String.valueOf(keys.charAt(i))) - 1));
            }
        }
        try {
            // A chord with dots appends its cell before the chord is classified, so every branch
            // that ends the sequence must reset the stream. A chord without dots adds no cell.
            if (cell != 0)
                pressed_braille_combinations_byteArrayOutputStream.write(new byte[]{cell});
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail in practice; the catch only
            // satisfies the checked IOException.
            e.printStackTrace();
        }
        // The previous back-translation is about to be replaced, so it is marked for deletion.
        // Command branches below overwrite this value to keep the typed text, and BACKSPACE sets
        // it to 1.
        if (typing_text_length > 0)
            delete_offset = typing_text_length;

        // This uses contains rather than equals, so a chord of dots plus space counts as a space,
        // and the cell just written is discarded by the reset.
        if (pressed_keys.contains(SPLKey.SPACE.toString())) {
            previous_result_text = "";
            pressed_braille_combinations_byteArrayOutputStream.reset();
            // Ends the typing sequence: with -1, the next chord does not delete the text already
            // committed.
            typing_text_length = -1;
            delete_offset = 0;

            notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.SPACE, surrounding_text);

            boolean expanded_abbreviation = false;

            // Skipped in simple mode, or when the A chord is the one that expands.
            if (space_to_expand_abbreviation && !simple_mode) {
                int n = surrounding_text.length();

                // Runs only when the cursor follows a non-space character. The word is everything
                // after the last space or newline, e.g. "see u" gives "u". With neither present,
                // pos1 is -1 and the whole text is the word.
                if (n > 0 && surrounding_text.charAt(n - 1) != ' ') {
                    int pos1 = Math.max(surrounding_text.lastIndexOf(" "), surrounding_text.lastIndexOf("\n"));

                    String word = surrounding_text.substring(pos1 + 1);

                    String expanded_str = get_expansion_for_abbreviation(word);

                    if (!expanded_str.equals("")) {
                        expanded_abbreviation = true;

                        // Deletes the abbreviation itself so that the expansion takes its place.
                        delete_offset = word.length();

                        if (auto_insert_space_after_abbreviation) {
                            result = expanded_str + " ";
                        } else {
                            result = expanded_str;
                        }

                        previous_result_text = "";
                        pressed_braille_combinations_byteArrayOutputStream.reset();
                        typing_text_length = -1;

                        one_hand_three_dot_pos = false;

                        notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.ABBREVIATION_EXPANSION, result);
                    }
                }
            }

            // sentence end is looked for in the expansion, or else in the text before the cursor
            String sentence_text = expanded_abbreviation ? result.trim() : surrounding_text;

            if (!expanded_abbreviation) {
                // Without an expansion the chord simply types a space. With one, a space is part
                // of the result only when auto_insert_space_after_abbreviation is set.
                result = " ";
            }

            // The latch lasts one word. It is cleared here, after the expansion above has used it,
            // and set again just below if the text ends a sentence.
            capital_latch = false;

            if (capitalise_first_character_of_sentence
                    && auto_capitalize_switch) {
                // Sentence marks are the full stop, question mark and exclamation mark, plus the
                // escaped Devanagari danda, Sinhala kunddaliya and Arabic full stop. For example,
                // surrounding text "Hi." sets the latch, but "Hi. " does not because it ends in a
                // space.
                if (sentence_text.endsWith(String.valueOf('.'))
                        || sentence_text.endsWith(String.valueOf('\u0964'))
                        || sentence_text.endsWith(String.valueOf('\u0df4'))
                        || sentence_text.endsWith(String.valueOf('\u06d4'))
                        || sentence_text.endsWith(String.valueOf('?'))
                        || sentence_text.endsWith(String.valueOf('!'))) {
                    capital_latch = true;
                }

            }

        } else if (pressed_keys.contains(SPLKey.ENTER.toString())) {
            // ENTER capitalises the next line only when line capitalisation is on, and it does not
            // clear a latch that is already set.
            if (capitalise_first_character_of_line
                    && auto_capitalize_switch) {
                capital_latch = true;
            }

            result = "\n";
            previous_result_text = "";
            pressed_braille_combinations_byteArrayOutputStream.reset();

            notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.NEW_LINE, "");

            typing_text_length = -1;
            delete_offset = 0;

        } else if (pressed_keys.contains(SPLKey.SWITCH_LANGUAGE.toString())) {
            // Cycles through selected_language_list, wrapping from the last entry, or from an index
            // past the end of a list that shrank, back to the first. With an empty list the
            // language stays.
            if (selected_language_list.size() - 1 <= current_language_index) {
                // For example, with three languages and index 2 this wraps to index 0. With an
                // empty list the check is -1 <= index, so nothing is loaded.
                current_language_index = 0;
                if (!selected_language_list.isEmpty())
                    set_language(selected_language_list.get(current_language_index));
            } else {
                current_language_index++;
                set_language(selected_language_list.get(current_language_index));
            }

            one_hand_three_dot_pos = false;
            result = "";
            previous_result_text = "";

            typing_text_length = -1;
            delete_offset = 0;
            pressed_braille_combinations_byteArrayOutputStream.reset();

            // The notification carries the readable name even when the language did not change.
            notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.LANGUAGE_LOADED, language_readable_name);

        } else if (pressed_keys.equals(SPLKey.BACKSPACE_WORD.toString()) && surrounding_text.length() > 0) {
            // Matches only when the chord is exactly B and C and the text is not empty. With an
            // empty surrounding text, the chord goes on to the later branches and reaches the
            // back-translation branch.
            result = "";
            previous_result_text = "";
            pressed_braille_combinations_byteArrayOutputStream.reset();

            typing_text_length = -1;
            delete_offset = 0;

            // When the cursor ends a word, only that word is deleted, back to the last space or
            // newline. For example, "foo bar" deletes "bar", so the offset is 3.
            if (surrounding_text.charAt(surrounding_text.length() - 1) != ' ' && surrounding_text.charAt(surrounding_text.length() - 1) != '\n') {
                int pos1 = Math.max(surrounding_text.lastIndexOf(" "), surrounding_text.lastIndexOf("\n"));
                String deleted_string = surrounding_text.substring(pos1 + 1);

                delete_offset += deleted_string.length();
                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.DELETED, deleted_string);
            } else {
                // Otherwise the cursor follows a space or newline: the loop scans back to the
                // start of the preceding word and deletes from there, trailing separator included.
                // For example, "foo bar " stops at i = 4 and deletes the 4 characters "bar ". If i
                // reaches 0, everything is deleted.
                int i = surrounding_text.length() - 1;
                for (; i > 0; i--)
                    if (surrounding_text.charAt(i - 1) == ' '
                            || surrounding_text.charAt(i - 1) == '\n')
                        break;
                delete_offset = surrounding_text.length() - i;

                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.DELETED, surrounding_text.substring(i));
            }

        } else if (pressed_keys.equals(SPLKey.BACKSPACE.toString())) {
            result = "";
            // Overrides the offset set above, so only the last character is removed, not the whole
            // pending translation. The offset is 1 even when the surrounding text is empty.
            delete_offset = 1;
            previous_result_text = "";
            pressed_braille_combinations_byteArrayOutputStream.reset();

            typing_text_length = -1;
            if (surrounding_text.length() > 0)
                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.DELETED, surrounding_text.substring(surrounding_text.length() - 1, surrounding_text.length()));
            else
                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.DELETED, "");
        } else if (pressed_keys.equals(SPLKey.ABBREVIATIONS.toString()) && !simple_mode) {
            // Matches only when the chord is exactly the A key and simple mode is off; otherwise
            // the chord reaches the back-translation branch.
            result = "";
            // Like SPACE, this ends the cell sequence and deletes nothing unless a word is expanded.
            previous_result_text = "";
            pressed_braille_combinations_byteArrayOutputStream.reset();
            typing_text_length = -1;
            delete_offset = 0;

            one_hand_three_dot_pos = false;

            // When SPACE does the expanding, this chord behaves as a plain space, including the
            // SPACE notification.
            if (space_to_expand_abbreviation) {
                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.SPACE, surrounding_text);
                result = " ";
            } else {
                if (surrounding_text.length() > 0 && surrounding_text.charAt(surrounding_text.length() - 1) != ' ') {
                    int pos1 = Math.max(surrounding_text.lastIndexOf(" "), surrounding_text.lastIndexOf("\n"));
                    String word = surrounding_text.substring(pos1 + 1);
                    // Returns an empty string when the word has no abbreviation, so nothing is
                    // typed or deleted.
                    result = get_expansion_for_abbreviation(word);
                    if (!result.equals("")) {
                        delete_offset = word.length();

                        if (auto_insert_space_after_abbreviation) {
                            result += " ";
                        }
                        previous_result_text = "";
                        pressed_braille_combinations_byteArrayOutputStream.reset();

                        typing_text_length = -1;

                        notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.ABBREVIATION_EXPANSION, result);
                    }
                }
            }

        }
        else if (pressed_keys.equals(SPLKey.CAPITAL_SWITCH.toString())) {
            result = "";
            // The first C chord turns caps lock on. The second turns it off and clears both the
            // latch and auto_capitalize_switch, so no automatic capital follows until text is
            // typed again.
            if (!capital_switch) {
                capital_switch = true;

                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.CAPSLOCK_ON, "");

            } else {
                capital_switch = false;
                auto_capitalize_switch = false;
                capital_latch = false;

                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.CAPSLOCK_OFF, "");
            }

            previous_result_text = "";

            pressed_braille_combinations_byteArrayOutputStream.reset();

            typing_text_length = -1;
            delete_offset = 0;
        } else {

            // Every other chord lands here, including dot chords and single letters such as M or
            // P, and back-translates the whole cell sequence again. A chord without dots
            // re-translates the unchanged stream.
            String result_text = backTranslate(pressed_braille_combinations_byteArrayOutputStream);

            // Measured before upper-casing, because this is the count the next chord will delete.
            typing_text_length = result_text.length();

            if (capital_switch)
                result_text = result_text.toUpperCase();

            // The latch capitalises only the first character of the whole re-translated word, so
            // it keeps applying as the word grows.
            if (capital_latch && !result_text.equals(""))
                result_text = result_text.substring(0, 1).toUpperCase()
                        + result_text.substring(1);

            result = result_text;

            if (result.length() > 0)
                auto_capitalize_switch = true;

            // Announces only the new tail when the result grows from the previous one. Previous
            // "ca" and result "cat" give "t". Previous "ab" and result "xbc" differ at index 0 and
            // give "xbc". Equal strings give an empty announcement. A shorter result, or an empty
            // previous text, announces the whole result.
            if (result_text.length() >= previous_result_text.length()
                    && previous_result_text.length() != 0) {
                // only the part that differs from the previous result is announced
                int i = 0;
                String changed_text = "";
                for (; i < result_text.length(); i++) {
                    try {
                        // Throws once i passes the end of the previous text. Every earlier
                        // character matched, so the rest of result_text is the new part.
                        previous_result_text.charAt(i);
                    } catch (StringIndexOutOfBoundsException e) {
                        changed_text += result_text.substring(i);
                        break;
                    }
                    if (previous_result_text.charAt(i) != result_text.charAt(i)) {
                        changed_text = result_text.substring(i);
                        break;
                    }
                }

                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.RESULT, changed_text);
            } else {

                notificationListener.onNotificationEvent(NotificationListener.NOTIFICATION_TYPE.RESULT, result_text);
            }
            previous_result_text = result_text;
        }

        // In one-hand mode the keys keep accumulating across results; reset() is what clears them.
        if (!one_hand_mode)
            current_pressed_keys = "";

        return result;
    }

    /**
     * Lists the dots set in a cell byte as ascending digits, with bit 0 as dot 1. For example,
     * 0x09 gives "14", 0x00 gives "", and a negative byte includes dot 8.
     */
    private static String computeCellValue(byte packedDots) {
        StringBuilder ret = new StringBuilder();
        int dotno = 1;
        byte testbit = 1;
        while (dotno <= 8) {
            if ((testbit & packedDots) != 0) ret.append(String.valueOf(dotno));
            testbit = (byte) (testbit << 1);
            dotno++;
        }
        if (ret.length() > 0) return ret.toString();
        else return "";
    }

    /**
     * Removes every marker made of a backslash, a cell's dot digits and a slash, for each cell
     * passed. For example, cell 0x09 removes "\14/", and the zero padding cells remove "\/".
     */
    private String handleUnknownPatterns(String text, byte[] braille_combinations_byteArray) {
        String pattern;
        for (byte b : braille_combinations_byteArray) {
            pattern = "\\" + computeCellValue(b) + "/";
            if (text.contains(pattern)) {
                text = text.replace(pattern, "");
            }
        }
        return text;
    }

    /**
     * Back-translates the typed cells with the current table. The stream is copied with one empty
     * cell before and three after, passed to LibLouisWrapper, then trimmed and cleaned of dot
     * markers; the input stream itself is not changed. For example, cells 0x01 and 0x03 are sent
     * as 00 01 03 00 00 00.
     */
    private String backTranslate(ByteArrayOutputStream braille_combinations_byteArrayOutputStream) {

        String result_text = "";

        // the cells are padded with a leading empty cell and three trailing ones
        ByteArrayOutputStream padded_braille_combinations_byteArrayOutputStream = new ByteArrayOutputStream();
        padded_braille_combinations_byteArrayOutputStream.write(0);
        byte[] braille_combinations_byteArray = braille_combinations_byteArrayOutputStream.toByteArray();
        for (byte b : braille_combinations_byteArray) {
            padded_braille_combinations_byteArrayOutputStream.write(b);
        }
        padded_braille_combinations_byteArrayOutputStream.write(0);
        padded_braille_combinations_byteArrayOutputStream.write(0);
        padded_braille_combinations_byteArrayOutputStream.write(0);
        result_text = LibLouisWrapper.backTranslate(padded_braille_combinations_byteArrayOutputStream.toByteArray(), language);

        // Trimming runs before the markers are removed, so whitespace that sat next to a removed
        // marker can remain in the result.
        result_text = result_text.trim();

        result_text = handleUnknownPatterns(result_text, padded_braille_combinations_byteArrayOutputStream.toByteArray());


        return result_text;
    }

    /**
     * Looks the word up among the user abbreviations, first exactly and then in lower case, and
     * returns "" when neither matches. For example, "Tq" with only an entry "tq" uses that entry.
     * The expansion is then shaped like typed text: fully upper-cased under caps lock, and given a
     * capital first letter under the latch.
     */
    private String get_expansion_for_abbreviation(String str) {
        String expanded_str = "";

        if (abbreviations_user.containsKey(str)) {
            expanded_str = abbreviations_user.get(str);
        } else if(abbreviations_user.containsKey(str.toLowerCase())){
            expanded_str = abbreviations_user.get(str.toLowerCase());
        }

        if (expanded_str != null) {
            if (capital_switch)
                expanded_str = expanded_str.toUpperCase();
            if (capital_latch && !expanded_str.equals(""))
                expanded_str = expanded_str.substring(0, 1).toUpperCase()
                        + expanded_str.substring(1);
        }

        return expanded_str;
    }

    @Override
    public void insert_pressed_key(String key) {
        // Empty keys are ignored.
        if (!key.equals("")) {
            if (one_hand_mode) {
                // The pass key selects the second half for the dots that follow.
                if (key.equals(SPLKey.ONE_HAND_PASS.toString()))
                    one_hand_three_dot_pos = true;
                // After the pass key, dots 1 to 3 are stored as 4 to 6, so "2" becomes "5". The
                // pass key itself is appended too. The flag stays set until an expansion on SPACE,
                // a language switch or the A chord clears it.
                if (one_hand_three_dot_pos && (key.equals("1") || key.equals("2") || key.equals("3"))) {
                    current_pressed_keys += Integer.toString(Integer.parseInt(key) + 3);
                } else {
                    current_pressed_keys += key;
                }
            } else
                current_pressed_keys += key;
        }
    }

    /**
     * Drops the pending chord, the deletion count, the announced text and the cell sequence, so
     * the next chord starts a new word without deleting anything. Capitalisation, caps lock and
     * the one-hand pass state are kept.
     */
    @Override
    void reset() {
        current_pressed_keys = "";
        delete_offset = 0;
        previous_result_text = "";
        pressed_braille_combinations_byteArrayOutputStream.reset();
        typing_text_length = -1;
    }

    /**
     * Codes of the command keys as they appear in the pressed-key string. All are single letters
     * except BACKSPACE_WORD, which matches when B and C are pressed together.
     */
    public enum SPLKey {
        ONE_HAND_PASS("X"), SPACE("S"), ENTER("E"), BACKSPACE("B"), SWITCH_MAP("M"), SWITCH_LANGUAGE("L"), SWITCH_PUNCTUTATION("P"), ABBREVIATIONS("A"),
        BACKSPACE_WORD("BC"),
        CAPITAL_SWITCH("C");

        private String name;

        SPLKey(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
