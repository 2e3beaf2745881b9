/*
 * Lets the user browse braille map text files bundled in the assets. Every entry under the braille
 * folder without ".txt" in its name is listed as a language; choosing a language fills map_list
 * with that folder's .txt names, and choosing a map loads that file into the scrolling text box.
 * Both listeners share language_list and map_list, and the map listener reads whichever language
 * is selected at that moment.
 */
package abk.keyboard;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MapViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_viewer);
        // Flips the window's input method focus behaviour so the text box does not bring up the
        // keyboard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        final EditText text_view = findViewById(R.id.editText_map_viewer);
        final ArrayList<String> language_list = new ArrayList<>();
        String[] list = {};
        try {
            list = getAssets().list("braille");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Guarded because the list can be absent; a failed listing leaves the language spinner
        // empty.
        if (list != null) {
            for (String file_name : list) {
                if (!file_name.contains(".txt")) {
                    language_list.add(file_name);
                }
            }
        }
        final ArrayList<String> map_list = new ArrayList<>();
        final Spinner spinner_language = findViewById(R.id.spinner_map_viewer_language);
        spinner_language.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, language_list));
        final Spinner spinner_map = findViewById(R.id.spinner_map_viewer_map);

        spinner_map.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                StringBuilder text = new StringBuilder();
                // The path rebuilds the file name from the language folder and the map name with
                // ".txt" put back.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("braille/" + language_list.get(spinner_language.getSelectedItemPosition()) + "/" + map_list.get(position) + ".txt")))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                } catch (IOException e) {
                    // Do nothing
                }
                text_view.setText(text);
                text_view.setMovementMethod(new ScrollingMovementMethod());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                map_list.clear();
                String[] list = {};
                try {
                    list = getAssets().list("braille/" + language_list.get(position));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (list != null) {
                    for (String file_name : list) {
                        if (file_name.contains(".txt")) {
                            // replace removes every ".txt" in the name, not just the ending.
                            map_list.add(file_name.replace(".txt", ""));
                        }
                    }
                }
                // Replacing the adapter makes the map spinner select again, which loads the first
                // map of the new language.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, map_list);
                spinner_map.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
