/*
 * Copies every entry of a zipped raw resource into a folder on a background thread and rebuilds
 * its subfolders. The Integer result is 0 after the last entry and 1 when an IOException stops it.
 */
package abk.keyboard;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip held as a raw resource into a folder, in the background. The result is 0 when
 * every entry was extracted and 1 when something failed.
 */
class ZipResourceExtractor extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private final int rawResId;
    private final File dir;

    ZipResourceExtractor(Context context, int rawResId, File dir) {
        this.context = context;
        this.rawResId = rawResId;
        this.dir = dir;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Try-with-resources closes both streams, even when an entry fails partway through.
        try (InputStream in = context.getResources().openRawResource(rawResId);
             ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry name is resolved against dir, so nested paths keep their structure
                // under it.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created first because a file entry can come before its
                // directory entry, or have none at all.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int len;
                    // read returns -1 at the end of the current entry, so this loop copies one
                    // file and the outer loop moves on to the next entry.
                    while ((len = zip.read(buf)) > 0)
                        out.write(buf, 0, len);
                }
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }
}
