/*
 * Lets the user add and remove favourite emojis, and gives the keyboard the stored list. The list
 * is stored as one newline-joined string. Both add and remove write through store, which reads it
 * back into emoji_list and rebuilds the checkable list view, so list positions match emoji_list.
 */
package abk.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ordered list of favourite emojis that the keyboard's emoji mode types: the first for "a",
 * the second for "b", and so on. It is kept in the "FavoriteEmojis" preferences, one line each.
 */
public class ManageFavoriteEmojis extends AppCompatActivity {

    ListView listView;
    /**
     * The list the adapter shows, so a list position is an index into it.
     */
    ArrayList<String> emoji_list;

    static ArrayList<String> get_favorite_emojis(Context context) {
        String stored = context.getSharedPreferences("FavoriteEmojis", MODE_PRIVATE).getString("emojis", "");
        ArrayList<String> list = new ArrayList<>();
        // An empty store gives an empty list; splitting the empty string would give one empty
        // entry.
        if (!stored.isEmpty())
            list.addAll(Arrays.asList(stored.split("\n")));
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_favorite_emojis);
        listView = findViewById(R.id.list_favorite_emojis);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        update_list();
    }

    void store(ArrayList<String> list) {
        getSharedPreferences("FavoriteEmojis", MODE_PRIVATE).edit().putString("emojis", TextUtils.join("\n", list)).apply();
        update_list();
    }

    void update_list() {
        emoji_list = get_favorite_emojis(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, emoji_list));
    }

    public void onClickAddButton(View v) {
        EditText edit_text = findViewById(R.id.edit_text_emoji);
        String emoji = edit_text.getText().toString().trim();
        // Blank input is ignored; an emoji already in the list is added again at the end.
        if (!emoji.isEmpty()) {
            ArrayList<String> list = get_favorite_emojis(this);
            list.add(emoji);
            store(list);
            edit_text.setText("");
        }
    }

    /** Removes the checked emojis; the others keep their order. */
    public void onClickRemoveButton(View v) {
        // Rebuilt from the unchecked items; with nothing checked the same list is stored.
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < emoji_list.size(); i++) {
            if (!listView.isItemChecked(i))
                list.add(emoji_list.get(i));
        }
        store(list);
    }
}
