/*
 * Lists the user's liblouis tables with a tick for each enabled one, and imports or removes them.
 * The table names are the preference keys other than "list_updated", shown sorted. update_list
 * rebuilds the list and its ticks from the preferences after every change, and table_list is the
 * adapter's list, so a list position indexes it. Import and remove both go through choose, which
 * shows the choices in a dialog and passes the picked name to a callback.
 */
package abk.keyboard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * The user's own liblouis tables. Each is kept in the "UserLiblouisTableList" preferences under
 * its file name, true when enabled, and copied to the path that AdaptedBrailleEngine2 reads.
 * Every change sets "list_updated", which makes the engine reload its language list.
 */
public class ManageUserLiblouisTablesActivity extends AppCompatActivity {

    /**
     * A file is offered for import when its name ends with any of these.
     */
    static final String[] TABLE_EXTENSIONS = {".ctb", ".utb", ".tbl", ".dis", ".cti"};

    SharedPreferences preferences_liblouis_user_tables;
    ListView listView;
    ArrayList<String> table_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_user_liblouis_tables);
        preferences_liblouis_user_tables = getSharedPreferences("UserLiblouisTableList", MODE_PRIVATE);

        listView = findViewById(R.id.list_user_tables);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A tick enables the table, no tick disables it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isItemChecked already holds the state after the click, so it is stored as it is.
                preferences_liblouis_user_tables.edit()
                        .putBoolean(table_list.get(position), listView.isItemChecked(position))
                        .putBoolean("list_updated", true).apply();
            }
        });
        update_list();
    }

    /** Where a table of the given name is kept: the path AdaptedBrailleEngine2 copies from. */
    File table_file(String name) {
        return new File(getDir("", MODE_PRIVATE) + name);
    }

    void update_list() {
        // Cleared and refilled in place, as the click handler and the remove dialog hold this same
        // list.
        table_list.clear();
        for (String key : preferences_liblouis_user_tables.getAll().keySet()) {
            if (!key.equals("list_updated"))
                table_list.add(key);
        }
        Collections.sort(table_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, table_list));
        for (int i = 0; i < table_list.size(); i++)
            listView.setItemChecked(i, preferences_liblouis_user_tables.getBoolean(table_list.get(i), false));
    }

    /** Offers the table files of the folder that abbreviation files are imported from. */
    public void onClickImportButton(View v) {
        File dir;
        // Android 11 and later look in the public Documents folder; older versions look in the
        // root of external storage.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        else
            dir = Environment.getExternalStorageDirectory();

        final ArrayList<String> file_list = new ArrayList<>();
        File[] list_of_files = dir.listFiles();
        // listFiles gives null when the folder can't be read, which leaves no choices.
        if (list_of_files != null) {
            for (File file : list_of_files) {
                for (String extension : TABLE_EXTENSIONS) {
                    if (file.getName().endsWith(extension))
                        file_list.add(file.getName());
                }
            }
        }

        choose(R.string.dialog_title_choose_table_to_import, R.string.button_label_import, file_list, name -> {
            try {
                // A failed copy stops here, so no entry is stored for a table whose file wasn't
                // written.
                AdaptedBrailleEngine2.copy(new File(dir, name).getPath(), table_file(name).getPath());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // A new table starts enabled; importing the same name again re-enables it.
            preferences_liblouis_user_tables.edit().putBoolean(name, true)
                    .putBoolean("list_updated", true).apply();
            update_list();
        });
    }

    /** Removes the chosen table, its file too. */
    public void onClickRemoveButton(View v) {
        choose(R.string.dialog_title_choose_table_to_remove, R.string.button_label_remove_table, table_list, name -> {
            table_file(name).delete();
            // The entry is removed whatever delete returns.
            preferences_liblouis_user_tables.edit().remove(name)
                    .putBoolean("list_updated", true).apply();
            update_list();
        });
    }

    /** Asks for one of the choices in a spinner; the button hands the chosen one on. */
    void choose(int title, int button, final ArrayList<String> choices, final Consumer<String> action) {
        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, choices));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(spinner)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no choices the button does nothing, as there is no item to read.
                        if (!choices.isEmpty())
                            action.accept(choices.get(spinner.getSelectedItemPosition()));
                    }
                })
                .setNegativeButton(R.string.button_label_cancel, null)
                .show();
    }
}
