/*
 * Lets the user view, add, remove, export and import text abbreviations kept as key/value strings
 * in the "UserAbbreviations" preferences. The preferences come first: each change is written
 * there, then update_data_set rebuilds mDataset and a fresh AbbreviationAdapter from them, so
 * on-screen ticks are cleared after each change. Export writes one key===value line per entry to a
 * .ab file; import reads such a file, stores new or identical entries directly, and gathers
 * differing ones into a conflict dialog backed by AbbreviationConflictAdapter.
 */
package abk.keyboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public class AbbreviationEditorActivity extends AppCompatActivity {

    /**
     * Every entry of these preferences is shown and exported, with its value turned into text by
     * toString.
     */
    SharedPreferences preferences_abbreviations;

    RecyclerView recyclerView;
    AbbreviationAdapter mAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Filled only from the preferences with every checked flag false; the adapter writes ticks
     * into it and onClickRemoveButton reads them.
     */
    ArrayList<abbreviation> mDataset;

    /**
     * Appended to export names that lack it and used to pick which files the import dialog offers.
     */
    String FILE_EXTENSION = ".ab";

    boolean skipAll = false, replaceAll = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abbreviation_editor);
        preferences_abbreviations = getApplicationContext().getSharedPreferences("UserAbbreviations", MODE_PRIVATE);

        recyclerView = findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Rows follow whatever order the map from getAll iterates in; no sorting is done.
        mDataset =  new ArrayList<abbreviation>();
        for (Map.Entry<String, ?> entry : preferences_abbreviations.getAll().entrySet()) {
            mDataset.add(new abbreviation(entry.getKey(),entry.getValue().toString(),false));
        }

        mAdapter = new AbbreviationAdapter(mDataset);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Opens a dialog for a new key and value; OK stores them and refreshes the list, Cancel only
     * closes it.
     */
    public void onClickAddButton(View v){

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.dialog_title_add_abbreviation);
        dialog.setContentView(R.layout.dialog_layout_add_abbreviation);

        final EditText edit_text_key = dialog.findViewById(R.id.textview_key);
        final EditText edit_text_value = dialog.findViewById(R.id.textview_value);

        Button button_ok = dialog.findViewById(R.id.button_ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are lowercased, so "BRB" is stored as "brb"; values are kept exactly as
                // typed.
                String key = edit_text_key.getText().toString().toLowerCase();
                String value = edit_text_value.getText().toString();
                // An empty key or value stores nothing, but the dialog still closes.
                if(!key.equals("") && !value.equals("")) {
                    // putString replaces any value already stored under the same key without
                    // asking.
                    preferences_abbreviations.edit().putString(key, value).apply();
                    update_data_set();
                }
                dialog.dismiss();
            }
        });

        Button button_cancel = dialog.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The window's current attributes are copied and widened to full screen width, then set on
        // the window after show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        window.setAttributes(lp);

    }

    public void onClickRemoveButton(View v){
        // Removes every ticked entry through one editor and one apply, then rebuilds the list,
        // which clears all ticks.
        SharedPreferences.Editor editor = preferences_abbreviations.edit();
        for(abbreviation element : mDataset){
            if(element.checked){
                editor.remove(element.key);
            }
        }
        editor.apply();
        update_data_set();
    }
    /**
     * Asks for a file name and writes all stored abbreviations to it; nothing happens when
     * external storage is not mounted.
     */
    public void onClickExportButton(View v){

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.dialog_title_abbreviation_export_filename);

            final EditText input = new EditText(this);
            builder.setView(input);
            builder.setPositiveButton(R.string.button_label_export, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String file_name = input.getText().toString();
                    // E.g. "mine" becomes "mine.ab", while "mine.ab" is kept as is; an empty name
                    // gives just ".ab".
                    if (!file_name.endsWith(FILE_EXTENSION))
                        file_name += FILE_EXTENSION;

                    File dir = null;
                    // Same folder choice as onClickImportButton, the Documents folder from Android
                    // 11 (R) on and otherwise the storage root, so exported files show up in the
                    // import list.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        dir = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
                    }else{
                        dir = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                    }


                    File file = new File(dir, file_name);
                    FileOutputStream fos = null;
                    try {
                        // false truncates an existing file of the same name instead of appending
                        // to it.
                        fos = new FileOutputStream(file, false);
                        PrintWriter pw = new PrintWriter(fos);
                        for (Map.Entry<String, ?> entry : preferences_abbreviations.getAll().entrySet()) {
                            // Written in the key===value form that onClickImportButton splits on,
                            // one entry per line.
                            pw.println(entry.getKey()+"==="+entry.getValue().toString());
                        }
                        pw.flush();
                        pw.close();
                        fos.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // FileNotFoundException is an IOException, so a file that can't be opened
                        // also lands here and its path is shown in the toast.
                        Toast.makeText(getApplicationContext(), getString(R.string.message_export_failed, file.getPath()), Toast.LENGTH_LONG).show();

                    }
                }
            });
            builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Reloads mDataset in place from the preferences with all flags false and attaches a new
     * adapter, which drops any ticks.
     */
    void update_data_set(){
        mDataset.clear();
        for (Map.Entry<String, ?> entry : preferences_abbreviations.getAll().entrySet()) {
            mDataset.add(new abbreviation(entry.getKey(),entry.getValue().toString(),false));
        }

        mAdapter = new AbbreviationAdapter(mDataset);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Asks for confirmation, then clears every stored abbreviation and rebuilds the now empty
     * list.
     */
    public void onClickRemoveAllButton(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_delete_all_abbreviation);

        builder.setPositiveButton(R.string.button_label_delete_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                preferences_abbreviations.edit().clear().apply();

                update_data_set();
            }
        });
        builder.setNegativeButton(R.string.button_label_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Offers the .ab files of the export folder in a spinner and merges the chosen one into the
     * stored abbreviations.
     */
    public void onClickImportButton(View v){

        File dir = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            dir = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
        }else{
            dir = new File(String.valueOf(Environment.getExternalStorageDirectory()));
        }

        File[] list_of_files = dir.listFiles();
        final ArrayList<String> file_list = new ArrayList<String>();
        // listFiles() gives null when the folder is missing or can't be read; then nothing is offered.
        for(int i = 0;list_of_files != null && i<list_of_files.length;i++)
        {
            String file_name = list_of_files[i].getName();
            if(file_name.endsWith(FILE_EXTENSION)){
                file_list.add(file_name);
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_choose_file_to_import);

        final Spinner spinner = new Spinner(this);
        // Spinner rows are bare file names; the folder is added back from finalDir when the file
        // is opened.
        spinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,file_list));
        builder.setView(spinner);

        final File finalDir = dir;
        builder.setPositiveButton(R.string.button_label_import, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The spinner's adapter is built from file_list, so its position indexes file_list
                // directly. With no file there is nothing selected, and nothing to import.
                if (file_list.isEmpty())
                    return;
                String file_name = file_list.get(spinner.getSelectedItemPosition());
                File myFile = new File(finalDir, file_name);

                try{
                    FileInputStream fIn = new FileInputStream(myFile);
                    InputStreamReader isr = new InputStreamReader(fIn);

                    int size = 8192;
                    BufferedReader bufferedReader = new BufferedReader(isr,size);

                    String line = "";
                    // One editor collects all non-conflicting entries and is reused for the
                    // replacements chosen in the conflict dialog.
                    SharedPreferences.Editor preference_editor = preferences_abbreviations.edit();

                    try {

                        ArrayList<ConflictAbbreviation> conflictDataset = new ArrayList<ConflictAbbreviation>();
                        while ((line = bufferedReader.readLine()) != null) {
                            // Text before the first "===" is the key and the next part is the
                            // value, e.g. "brb===be right back" gives "brb" and "be right back".
                            // A line with no value, such as a blank one, is skipped.
                            String[] key_and_value = line.split("===");
                            if (key_and_value.length < 2)
                                continue;
                            // Keys from the file are stored as written, without the lowercasing
                            // the add dialog applies.
                            String key = key_and_value[0];
                            String value = key_and_value[1];
                            // A key not yet stored reads as the default "", which the next test
                            // treats as a new entry.
                            String prev_value = preferences_abbreviations.getString(key,"");
                            // New keys, and values equal to the stored one, are written at once;
                            // e.g. stored brb=be right back with file line brb===be back differs,
                            // so it becomes a conflict instead.
                            if(prev_value.equals("") || value.equals(prev_value)) {
                                preference_editor.putString(key,value);
                            }
                            else {
                                // Conflicts start ticked, so Replace Selected overwrites all of
                                // them unless the user unticks some.
                                conflictDataset.add(new ConflictAbbreviation(key,prev_value,value,true));
                            }
                        }

                        // The dialog is shown only when at least one conflict exists; its buttons
                        // run after this click handler has returned.
                        if(conflictDataset.size() > 0){
                            final Dialog dialog_question = new Dialog(AbbreviationEditorActivity.this);
                            dialog_question.setTitle(R.string.dialog_title_conflict_list);
                            dialog_question.setContentView(R.layout.dialog_layout_abbreviation_conflict_resolution);

                            final RecyclerView conflictedRecyclerView = dialog_question.findViewById(R.id.recyclerViewConflictedAbbreviation);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(dialog_question.getContext());
                            conflictedRecyclerView.setLayoutManager(layoutManager);
                            AbbreviationConflictAdapter mAdapter = new AbbreviationConflictAdapter(conflictDataset);
                            conflictedRecyclerView.setAdapter(mAdapter);

                            final Button button_skip_all = dialog_question.findViewById(R.id.button_skip_all);
                            // Skip All just closes the dialog; the non-conflicting entries were
                            // already applied below, so only the conflicting keys keep their old
                            // values.
                            button_skip_all.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog_question.dismiss();
                                }
                            });

                            Button button_replace_selected = dialog_question.findViewById(R.id.button_replace_selected);
                            button_replace_selected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the flags the conflict adapter wrote into
                                    // conflictDataset and queues the new value for each ticked
                                    // key.
                                    for(ConflictAbbreviation element : conflictDataset){
                                        if(element.checked){
                                            preference_editor.putString(element.key,element.value_new);
                                        }
                                    }
                                    dialog_question.dismiss();
                                    // Applies the replacements through the same editor and reloads
                                    // the list so they appear.
                                    preference_editor.apply();

                                    update_data_set();
                                }
                            });


                            dialog_question.show();
                        }
                        isr.close();
                        fIn.close();
                        bufferedReader.close();
                    } catch (IOException e) {
                        // A read error shows a toast naming the file, but the lines read before it
                        // are still applied below.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.message_import_failed, file_name), Toast.LENGTH_LONG).show();
                    }
                    // Runs before any conflict button is pressed, so new and identical entries are
                    // stored even if the conflict dialog is skipped.
                    preference_editor.apply();
                    update_data_set();
                }
                catch (FileNotFoundException e) {
                    // If the chosen file can't be opened, only a stack trace is printed and the
                    // stored abbreviations stay as they were.
                    e.printStackTrace();
                }


            }
        });
        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }
}
