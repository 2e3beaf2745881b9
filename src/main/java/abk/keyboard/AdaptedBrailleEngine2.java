/*
 * Prepares the liblouis table folder for BrailleEngine2 and adds the user's own tables to the
 * language list it is given. The constructor extracts the built-in tables from a raw zip resource
 * when the folder is missing or older than the app's last update, and registers a preference
 * listener. set_selected_language_list copies enabled user tables into the built-in folder when
 * needed and passes the built-in names plus those user table names to the base class; the listener
 * repeats this with the last built-in list when list_updated is set.
 */
package abk.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

class AdaptedBrailleEngine2 extends BrailleEngine2 {

    File liblouisTablesDir;
    Context cont ;
    String table_path;
    SharedPreferences preferences_liblouis_user_tables;
    /**
     * Last list given to set_selected_language_list, reused when the user table list changes; null
     * until that first call.
     */
    ArrayList<String> builtin_list;



    /**
     * Kept in a field so the registered listener stays reachable for as long as this engine is.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listner;

    AdaptedBrailleEngine2(String tab_path, Context cont) {
        super();
        this.cont = cont;
        this.table_path = tab_path;

        // getDir creates the private folder when it does not exist; the built-in tables live under
        // its liblouis/tables subfolder.
        liblouisTablesDir = cont.getDir(table_path, Context.MODE_PRIVATE);
        LibLouisWrapper.setTablesDir(liblouisTablesDir.getPath());

        preferences_liblouis_user_tables = this.cont.getSharedPreferences("UserLiblouisTableList", Context.MODE_PRIVATE);

        File liblouisBuiltinTableFileDir = new File(liblouisTablesDir.getAbsolutePath()+"/liblouis/tables");
        if(liblouisBuiltinTableFileDir.exists()) {

            try {

                // If the app was updated after the tables folder last changed, the tables are
                // extracted again.
                long lastUpdateTime = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0).lastUpdateTime;
                // E.g. an app updated at time 2000 and a folder last modified at 1000 means the
                // tables predate the update and are replaced.
                if(lastUpdateTime > liblouisBuiltinTableFileDir.lastModified()) {
                    System.out.println("###################### Table directory OUTDATED   Installed : "+lastUpdateTime+"   Table modified : "+liblouisBuiltinTableFileDir.lastModified());
                    extract_liblouis_builtin_tables();
                }else{
                    System.out.println("###################### Table directory EXIST & UP TO DATE Installed : "+lastUpdateTime+"   Table modified : "+liblouisBuiltinTableFileDir.lastModified());
                }

            } catch ( PackageManager.NameNotFoundException e ) {
                e.printStackTrace();
            }
        }
        else{
            System.out.println("###################### Table directory DOES NOT EXIST");
            extract_liblouis_builtin_tables();
        }

        listner = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                System.out.println("###################### LLLLLLLIIIIISSSSSSSSTTTTTTTT UPDATED : "+key);
                // Setting list_updated back to false fires this listener once more, but that call
                // reads false and does nothing, so the rebuild runs once per change.
                if(key.equals("list_updated")){
                    if(prefs.getBoolean("list_updated",false)){
                        prefs.edit().putBoolean("list_updated",false).apply();
                        // Uses builtin_list, so the rebuild relies on set_selected_language_list
                        // having been called once before.
                        set_selected_language_list(builtin_list);
                        System.out.println("###################### LLLLLLLIIIIISSSSSSSSTTTTTTTT UPDATED - 2");
                    }
                }
            }
        };
        preferences_liblouis_user_tables.registerOnSharedPreferenceChangeListener(listner);
    }


    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }


    void extract_liblouis_builtin_tables( ) {

        // The whole folder is emptied first, including user tables copied into it;
        // set_selected_language_list copies them again because they are then missing.
        deleteRecursive(liblouisTablesDir);
        new ZipResourceExtractor(cont, R.raw.translationtables, liblouisTablesDir) {

            @Override
            protected void onPostExecute(Integer result) {

                synchronized (this) {

                    // A result of 0 is treated as success; either way only a message is printed.
                    if (result == 0) {
                        System.out.println("############## Files are extracted properly");
                        System.out.println(Arrays.toString(liblouisTablesDir.listFiles()));
                    } else {
                        System.out.println("############## Files are not extracted properly");
                    }
                }
            }
        }.execute();
    }

    /**
     * Overwrites dst if it exists; try-with-resources closes both streams even when a read or
     * write fails.
     */
    public static void copy(String src, String dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    @Override
    public void set_selected_language_list(ArrayList<String> language_list) {

        builtin_list = language_list;
        // A shallow copy, so user table names are added without changing the caller's list or
        // builtin_list.
        ArrayList<String> cpy = (ArrayList<String>) language_list.clone();
        System.out.println("AAAAAAAAAAAADDDDDDDDDMMM 1 : "+language_list);


        Map<String, ?> all_keys = preferences_liblouis_user_tables.getAll();
        File root = cont.getDir("", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : all_keys.entrySet()) {
            // Only user tables stored as true are used; list_updated is a flag, not a table name.
            if(preferences_liblouis_user_tables.getBoolean(entry.getKey(),false) && !entry.getKey().equals("list_updated")){
                File liblouisEquiFile = new File(liblouisTablesDir.getPath()+"/liblouis/tables/"+entry.getKey());
                File liblouisCustomFile = new File(root+entry.getKey());
                // Copies when the built-in folder has no file of that name or has one older than
                // the user's file, e.g. a user file edited after its last copy.
                if(!liblouisEquiFile.exists() || liblouisEquiFile.exists() && liblouisEquiFile.lastModified() < liblouisCustomFile.lastModified()) {
                    try {
                        copy(root+entry.getKey(), liblouisTablesDir.getPath() + "/liblouis/tables/" + entry.getKey());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A table that could not be copied is left out.
                        continue;
                    }
                }
                // User tables are appended after the built-in names.
                cpy.add(entry.getKey());
            }
        }
        // Points liblouis at the folder again before the base class receives the list.
        LibLouisWrapper.setTablesDir(liblouisTablesDir.getPath());
        super.set_selected_language_list(cpy);
        System.out.println("AAAAAAAAAAAADDDDDDDDDMMM 2 : "+cpy);
    }







}
