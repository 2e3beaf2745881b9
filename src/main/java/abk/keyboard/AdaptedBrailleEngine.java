package abk.keyboard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class  AdaptedBrailleEngine extends BrailleEngine {


    private Context context;
    AdaptedBrailleEngine(String data_path, Context c){
        super();
        this.context = c;
        super.set_data_path(data_path);

    }


    @Override
    ArrayList<String> list_folders(String base_dir) {        // gets list of folders
        // Asset paths are given without a trailing slash, so one final slash is dropped:
        // "braille/en/" becomes "braille/en". Only one slash is removed.
        if (base_dir.endsWith("/")) {                       // if the path ends with a forward slash
            base_dir = base_dir.substring(0, base_dir.lastIndexOf("/"));    // trim the forward slash
        }
        ArrayList<String> list_of_folders = new ArrayList<>();
        String[] files_and_folders = new String[0];         // create empty array of Strings

        // If listing fails, the empty array stays and an empty list is returned rather than an
        // error.
        try {
            files_and_folders = context.getAssets().list(base_dir);
        } catch (IOException e) {
            e.printStackTrace();    // print error if there is one
        }
        if (files_and_folders != null) {
            for(String element : files_and_folders){
                // Any name containing ".txt" anywhere counts as a file, so "a.txt.bak" is treated
                // as a file and a folder named "x.txt" is skipped.
                if(!element.contains(".txt")){    // we likely have a folder
                    list_of_folders.add(element);
                }
            }
        }
        return list_of_folders;
    }

    @Override
    ArrayList<String> list_files(String base_dir) {        // gets list of files in a folder
        ArrayList<String> list_of_files = new ArrayList<>();
        String[] files_and_folders = new String[0];         // create empty array of Strings

        try {
            files_and_folders = context.getAssets().list(base_dir);
        } catch (IOException e) {
            e.printStackTrace();    // print error if there is one
        }
        if (files_and_folders != null) {
            for(String element : files_and_folders){
                if(element.contains(".txt")){    // we likely have a file
                    list_of_files.add(element);
                }
            }
        }
        return list_of_files;
    }

    @Override
    BufferedReader getBufferedReaderforFile(String file_name) {      // opens the file from the app's assets
        BufferedReader bufferedReader = null;
        try {
            // No charset is given, so the platform default decodes the file. The caller must close
            // the reader.
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(file_name)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bufferedReader;      // returns the reader, or null if the file could not be opened
    }

    /**  Static method to get a list of all available Languages with translation Data files */
    public static ArrayList<String> get_list_of_available_languages(Context current_context){
        ArrayList<String> list_of_folders = new ArrayList<>();
        String[] files_and_folders = new String[0];         // create empty array of Strings

        try {
            // Same folder filter as list_folders, fixed to the "braille" assets directory, where
            // each folder is one language.
            files_and_folders = current_context.getAssets().list("braille");
        } catch (IOException e) {
            e.printStackTrace();    // print error if there is one
        }
        if (files_and_folders != null) {
            for(String element : files_and_folders){
                if(!element.contains(".txt")){    // we likely have a folder
                    list_of_folders.add(element);
                }
            }
        }
        return list_of_folders;
    }
}
